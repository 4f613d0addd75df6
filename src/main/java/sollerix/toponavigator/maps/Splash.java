/*
 * Shows the splash layout without a title bar, then finishes itself after 3000 ms by sending a
 * delayed message 0 to its handler; each resume reapplies the orientation chosen in Preferences.
 */
package sollerix.toponavigator.maps;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

public class Splash extends Activity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);                
        
        LocalizedApp.applyLocale(this);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.splash);
        
        Message msg = new Message();
        msg.what = 0;
        handler.sendMessageDelayed(msg, 3000);              
    }
	
	/**
	 * Only message 0 has an effect; it closes the splash screen.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){			
				case 0:
					finish();
					break;			
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onResume() {
		super.onResume();    	
    	setRequestedOrientation(Preferences.getOrientation());
	}	
}
