/*
 * Hosts a two-tab screen: a search tab running FindPlace and a routes tab running RoutesManager.
 * Switching to the routes tab hides the soft keyboard opened for FindPlace's search field, using
 * the window token of that field from the shared FindPlace instance.
 */
package sollerix.toponavigator.maps;

import sollerix.toponavigator.maps.data.TrackDatabase;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;

public class SearchRouteMng extends TabActivity {
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);     
        
        LocalizedApp.applyLocale(this);
        
        setContentView(R.layout.tabs_data);

        TabHost tabHost = getTabHost();

        TabHost.TabSpec spec;
        Intent intent;

        intent = new Intent(this, FindPlace.class);
        spec = tabHost.newTabSpec("Search").setIndicator("", getResources().getDrawable(R.drawable.search)).setContent(intent);
        tabHost.addTab(spec);
        
        // Registered before the routes tab exists, so adding that tab later also goes through this
        // listener.
        tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				if ("Search".equals(tabId))
				{
				}
				if ("Routings".equals(tabId)) 
				{
					 InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					 // Requires FindPlace.getInstance() to be set by then, which holds once the
					 // search tab, added first, has been created.
					 imm.hideSoftInputFromWindow(FindPlace.getInstance().getSearchEdit().getWindowToken(), 0);           
				}				
			}
		});
        
        TrackDatabase.getInstance().getRoutes(false);
        intent = new Intent(this,RoutesManager.class);	        
        spec =  tabHost.newTabSpec("Routings").setIndicator("",getResources().getDrawable(R.drawable.navigation)).setContent(intent);
        tabHost.addTab(spec);
	}
}
