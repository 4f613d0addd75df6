/*
 * Hosts two tabs, waypoints first and tracks second, each running its manager activity through an
 * intent. The tab indicators carry an icon and an empty label, and the locale is applied before
 * the layout is set.
 */
package sollerix.toponavigator.maps;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

public class MngTrackWpts extends TabActivity
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LocalizedApp.applyLocale(this);		
		setContentView(R.layout.tabs_data);
		
	    TabHost tabHost = getTabHost();
	    Intent intent;
	    TabHost.TabSpec tabSpec;

	    // Tab for way points
	    intent = new Intent(this, WayPointsManager.class);
	    // The tag strings identify the tabs within the TabHost.
	    tabSpec = tabHost.newTabSpec("WayPoints");
	    tabSpec.setIndicator("", getResources().getDrawable(R.drawable.waypoints_management));
	    tabSpec.setContent(intent);
	    tabHost.addTab(tabSpec);

	    // Tab for tracks
	    intent = new Intent(this, TracksManager.class);
	    tabSpec = tabHost.newTabSpec("Tracks");
	    tabSpec.setIndicator("", getResources().getDrawable(R.drawable.tracks_management));
	    tabSpec.setContent(intent);
	    tabHost.addTab(tabSpec);
	}
}
