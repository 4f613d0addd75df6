/*
 * Hosts a full-screen WebView that loads the activation page. Each time the screen starts, it
 * copies the encoded install id to the clipboard, sets up JavaScript, progress, zoom and error
 * toasts, and loads the activation URL with its host taken from Preferences.getServerHost.
 */
package sollerix.toponavigator.maps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

@SuppressLint("SetJavaScriptEnabled")
public class Activate_Web extends Activity {
	
	WebView webView = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		LocalizedApp.applyLocale(this);

    	// requestFeature must come before setContentView, or Android throws an exception.
    	getWindow().requestFeature(Window.FEATURE_PROGRESS);
    	
		webView = new WebView(this);
		
		setContentView(webView);
		
    }
    
    @SuppressLint({ "NewApi", "DefaultLocale" })
	@Override
    public void onStart() {
    	super.onStart();

    	final Activate_Web activity = this;

    	setTitle(getString(R.string.activate_prompt_title));
    	
    	webView.getSettings().setJavaScriptEnabled(true);
    	// Page progress runs from 0 to 100 and is scaled to the window progress range of 0 to
    	// 10000. For example, 50 becomes 5000, a half-filled bar.
    	webView.setWebChromeClient(new WebChromeClient() {
    		  public void onProgressChanged(WebView view, int progress) {
    			  ((Activity)activity).setProgress(progress * 1000 );
    		    }
    		});
    	
    	webView.getSettings().setUseWideViewPort(true);
    	webView.getSettings().setBuiltInZoomControls(true);
    	webView.setWebViewClient(new WebViewClient() {
    		
    		 // This older callback, with an integer error code, shows the failure description in a
    		 // short toast.
    		 public void onReceivedError(WebView view, int errorCode, String description,
    				    String failingUrl) {
    				  Toast.makeText((Activity)activity, "Oh no! " + description, Toast.LENGTH_SHORT).show();
    				 }

    	});

		// This runs in onStart, so every return to the foreground overwrites the clipboard and
		// reloads the page.
		String id = LicenseManager.getUuidEncoded();
		ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Activity.CLIPBOARD_SERVICE);
		clipboard.setText(id);		    		
		Toast.makeText(this, this.getString(R.string.id_copied_to_clip), Toast.LENGTH_LONG).show();

    	Uri activateUri = Uri.parse(getString(R.string.activate_url));
    	// Keeps the path of the configured URL and replaces only its authority.
    	String urlString = activateUri.buildUpon().encodedAuthority(Preferences.getServerHost(activateUri.getEncodedAuthority())).build().toString(); 

    	webView.loadUrl(urlString);
    }

}
