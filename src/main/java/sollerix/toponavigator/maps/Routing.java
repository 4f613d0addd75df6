/*
 * Shows distance and travel time for up to six route profiles between two places passed in the
 * launching intent, and lets the user pick which ones to calculate. Changing the toll checkbox or
 * the time spinner calls computeRoute, which runs a RouteFetcher with this activity as callback;
 * onKeyValue then fills the six result rows and enables only the profiles that returned a
 * distance. The route checkboxes set anyRouteChecked, which onPrepareOptionsMenu reads to show the
 * calculate item. Choosing that item runs startRouteCalculation, which fetches each checked
 * profile on a background thread and then finishes the activity.
 */
package sollerix.toponavigator.maps;

import sollerix.toponavigator.maps.data.KeyValueListener;
import sollerix.toponavigator.maps.data.RouteFetcher;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class Routing extends Activity implements KeyValueListener {
	
	/**
	 * Built once in onCreate and given to every RouteFetcher, both the preview in computeRoute and
	 * the full calculation.
	 */
	String routeName;
	ProgressDialog progressDialog;
	
	TextView startText, endText;
	CheckBox tollsCheckBox;
	Spinner altSpinner;
			
	CheckBox routeCheck1;
	CheckBox routeCheck2;
	CheckBox routeCheck3;
	CheckBox routeCheck4;
	CheckBox routeCheck5;
	CheckBox routeCheck6;
	
	TextView distance1;
	TextView distance2;
	TextView distance3;
	TextView distance4;
	TextView distance5;
	TextView distance6;
	
	TextView time1;
	TextView time2;
	TextView time3;
	TextView time4;
	TextView time5;
	TextView time6;
	
	/**
	 * Written by the route checkbox listener and read by refreshOptionsMenu and
	 * onPrepareOptionsMenu to decide whether the calculate item is offered.
	 */
	boolean anyRouteChecked = false;
		
	/**
	 * X values are passed to the fetcher as longitudes and Y values as latitudes.
	 */
	double startX = 0;
	double startY = 0;
	double endX = 0;
	double endY = 0;
	
	String startName = "";
	String endName = "";
	
	/**
	 * -1 means the license value has not been read yet; the first route checkbox change loads it
	 * and later changes reuse it.
	 */
	int featureFlags = -1;

	/**
	 * Truncates to whole seconds and formats as minutes, a resource separator, then two-digit
	 * seconds: 135.7 gives seconds 15 and minutes 2, so "2" + separator + "15".
	 */
	private String formatTime(double time)
	{
		int seconds =  (int)time % 60;
		int minutes = ((int)time - seconds) / 60;
		return String.format("%d%s%02d",minutes,getResources().getString(R.string.route_time_fmt), seconds);
	}
	
	private OnCheckedChangeListener checkedListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			CheckBox []checkBoxes = {routeCheck1, routeCheck2, routeCheck3, routeCheck4, routeCheck5, routeCheck6};
			if (featureFlags == -1)
				featureFlags = LicenseManager.getLicenseValue();
			// Stays -1 for a button not in the array, which makes the index test below false so
			// nothing is refused.
			int checkedIndex = -1;
			for ( int i=0; i<checkBoxes.length; i++)
				if (buttonView == checkBoxes[i])
				{
					checkedIndex = i;
					break;
				}
			// Only the first two routes are available without the full version flag
			if (isChecked && checkedIndex > 1 && 
				((featureFlags & 2) != 0 ? 1 : 5) != 1)
			{
				// Unchecking fires this listener again with isChecked false; that nested call only
				// recounts and refreshes the menu.
				buttonView.setChecked(false);
				Toast fullVersionMsg = Toast.makeText(Routing.this,
						Routing.this.getString(R.string.available_only_in_fullVer), Toast.LENGTH_LONG);
				fullVersionMsg.show();
			}
			// Recomputed from every checkbox, not just the one that changed, so it stays right
			// after refused checks and after setViewEnabled unchecks disabled rows.
			anyRouteChecked = false;
			for (int i=0; i<checkBoxes.length; i++)
				if (checkBoxes[i].isChecked())
				{
					anyRouteChecked = true;
					break;
				}
			refreshOptionsMenu();
		}
	};
	
	/**
	 * Waits 100 ms, then on the UI thread opens or closes the options menu so the menu is shown
	 * again with onPrepareOptionsMenu applied to the current anyRouteChecked.
	 */
	private void refreshOptionsMenu()
	{
		Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
            	Routing.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (anyRouteChecked)
							Routing.this.openOptionsMenu();
						else
							Routing.this.closeOptionsMenu();
					}
				});
            }
        }, 100);
	}
	
	/**
	 * Posting to the view's queue makes the change on the UI thread, whichever thread calls it.
	 * Disabling a checkbox also unchecks it, which runs checkedListener and so updates
	 * anyRouteChecked.
	 */
	private void setViewEnabled(final View view, final boolean enabled)
	{
		view.post(new Runnable() {
			
			@Override
			public void run() {
				view.setEnabled(enabled);
				if (!enabled && (view instanceof CheckBox))
				{
					((CheckBox)view).setChecked(enabled);
				}
			}
		});
	}
	
	/**
	 * Hidden rows use INVISIBLE rather than GONE, so the table keeps its layout.
	 */
	private void setTextAndVisibility(final TextView view, final String text, final boolean visible)
	{
		view.post(new Runnable() {
			
			@Override
			public void run() {
				view.setText(text);
				view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
			}
		});
	}
	
	/**
	 * Below 1500 the metres are truncated to an integer, otherwise kilometres with one decimal in
	 * the default locale: 1499.9 gives "1499m", 2345 gives "2.3km".
	 */
	private String formatDistance(double distance)
	{
		if (distance < 1500)
			return String.format("%dm", (int)distance);
		return String.format("%.1fkm",distance/1000.0);
	}
	
	/**
	 * Preview fetch for the current toll and time settings; results arrive through onKeyValue
	 * because callback is this activity.
	 */
	private void computeRoute()
	{
		RouteFetcher rf = new RouteFetcher(routeName);		
		rf.startLon = startX;
		rf.endLon = endX;
		rf.startLat = startY;
		rf.endLat = endY;
		rf.noTolls = tollsCheckBox.isChecked();
		// Positions 0 to 3 map to the same time index; any other position, such as -1 when nothing
		// is selected, leaves the fetcher's own default.
		switch( altSpinner.getSelectedItemPosition()){
			case 1: rf.timeIndex = 1; break;
			case 2: rf.timeIndex = 2; break;
			case 3: rf.timeIndex = 3; break;
			case 0: rf.timeIndex = 0; break;
			default:
				break;
		}
		rf.callback = this;
		// The preview asks only for lengths, unlike startRouteCalculation, which leaves this at
		// its default.
		rf.lengthOnly = true;
		rf.start();
	}
	
	/**
	 * Handler is created here, so on the thread that chose the menu item; the finish message is
	 * therefore handled there once all fetches are done.
	 */
	private void startRouteCalculation()
	{
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Routing.this.finish();
			}
		};
		progressDialog = ProgressDialog.show(this, getString(R.string.route_calculation), getString(R.string.please_wait), true, false);
		// Read before the thread starts, so the fetches use the toll setting in force when the
		// calculation was requested.
		final boolean noTolls = tollsCheckBox.isChecked();
		new Thread() {
	        public void run() {
	        	CheckBox []checkBoxes = {routeCheck1, routeCheck2, routeCheck3, routeCheck4, routeCheck5, routeCheck6};
	        	int timeIndex = altSpinner.getSelectedItemPosition();
				// getSelectedItemPosition returns -1 with no selection; 0 is used instead.
				if (timeIndex < 0)
					timeIndex = 0;
	        	for (int i=0; i<checkBoxes.length; i++)
	        		if (checkBoxes[i].isChecked())
	        		{
	        			// One fetcher per checked box, with profileIndex equal to the box's
	        			// position 0 to 5.
	        			RouteFetcher rf = new RouteFetcher(routeName);
	        			rf.startLon = startX;
	        			rf.endLon = endX;
	        			rf.startLat = startY;
	        			rf.noTolls = noTolls;
	        			rf.endLat = endY;
	        			rf.profileIndex = i;
	        			rf.timeIndex = timeIndex;
	        			// Calls run directly, so the profiles are fetched one after another on
	        			// this thread rather than in parallel.
	        			rf.run();
	        		}
	        	handler.sendEmptyMessage(0);
	        	progressDialog.dismiss();
	        }
		}.start();
	}

	@Override
	public void onKeyValue(String key, String value) {
		// Key holds one "distance-time" pair per profile, separated by commas, in checkbox order;
		// the value argument is not read. Example "2345-600,-": row 0 shows "2.3km" and "10" +
		// separator + "00" and is enabled; row 1 has no pair, so it is hidden and its checkbox is
		// disabled and unchecked.
		String profileValues[] = key.split(",");
		int nonZeroCount = 0;
		TextView distanceViews[] = {distance1, distance2, distance3, distance4, distance5, distance6};
		TextView timeViews[] = {time1, time2, time3, time4, time5, time6};
		CheckBox checkBoxes[] = {routeCheck1, routeCheck2, routeCheck3, routeCheck4, routeCheck5, routeCheck6};
		for (int i=0; i<profileValues.length; i++)
		{
			String distTime[] = profileValues[i].split("-");
			String timeStr = "---"; String distStr = "---";
			double distVal = 0;
			if (distTime.length == 2)
			{
				distVal = Double.parseDouble(distTime[0]);
				double timeVal = Double.parseDouble(distTime[1]);
				distStr = formatDistance(distVal);
				timeStr = formatTime(timeVal);
				if (distVal > 0) nonZeroCount++;
			}
			// A row counts as available only when its distance is greater than zero; a pair with
			// distance 0 is formatted but hidden.
			setViewEnabled(checkBoxes[i], distVal > 0);
			setTextAndVisibility(distanceViews[i], distStr, distVal > 0);
			setTextAndVisibility(timeViews[i], timeStr, distVal > 0);
		}
	}
	
	/**
	 * Finds the views, wires the listeners and reads the endpoints from the intent extras; the
	 * extras must be present, since b and Place1_Init are used without null checks.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.route);
        startText = (TextView)findViewById(R.id.startText);
        endText = (TextView)findViewById(R.id.endText);
        tollsCheckBox =  (CheckBox)findViewById(R.id.checkTolls);
        // Any toll or time-spinner change refreshes the preview distances and the menu.
        tollsCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {		
				Routing.this.computeRoute();
				Routing.this.refreshOptionsMenu();
			}
		 });
		 
		altSpinner = (Spinner)findViewById(R.id.spinnerAlt);
		altSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Routing.this.computeRoute();
				Routing.this.refreshOptionsMenu();
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}		
		});
        
        routeCheck1 = (CheckBox)findViewById(R.id.check_1);
        routeCheck2 = (CheckBox)findViewById(R.id.check_2);
        routeCheck3 = (CheckBox)findViewById(R.id.check_3);
        routeCheck4 = (CheckBox)findViewById(R.id.check_4);
        routeCheck5 = (CheckBox)findViewById(R.id.check_5);
        routeCheck6 = (CheckBox)findViewById(R.id.check_6);
        routeCheck1.setOnCheckedChangeListener(checkedListener);
        routeCheck2.setOnCheckedChangeListener(checkedListener);
        routeCheck3.setOnCheckedChangeListener(checkedListener);
        routeCheck4.setOnCheckedChangeListener(checkedListener);
        routeCheck5.setOnCheckedChangeListener(checkedListener);
        routeCheck6.setOnCheckedChangeListener(checkedListener);
        
        distance1 = (TextView)findViewById(R.id.textTable12); 
        distance2 = (TextView)findViewById(R.id.textTable22); 
        distance3 = (TextView)findViewById(R.id.textTable32); 
        distance4 = (TextView)findViewById(R.id.textTable42); 
        distance5 = (TextView)findViewById(R.id.textTable52); 
        distance6 = (TextView)findViewById(R.id.textTable62); 
        
        time1 = (TextView)findViewById(R.id.textTable13); 
        time2 = (TextView)findViewById(R.id.textTable23); 
        time3 = (TextView)findViewById(R.id.textTable33); 
        time4 = (TextView)findViewById(R.id.textTable43); 
        time5 = (TextView)findViewById(R.id.textTable53); 
        time6 = (TextView)findViewById(R.id.textTable63); 
                
        Bundle b =  getIntent().getExtras();
        startName = b.getString("Place1_Name"); 
        endName = b.getString("Place2_Name");
        startText.setText(startName);
        endText.setText(endName);
        startX = b.getDouble("Place1_X");
        endX = b.getDouble("Place2_X");
        startY = b.getDouble("Place1_Y");
        endY = b.getDouble("Place2_Y");
        // When the start name still equals Place1_Init, the name is built from coordinates
        // instead: startX -3.7 and startY 40.4 give "(3.70000W , 40.40000N)->" plus the end name.
        // Zero counts as W or S because the tests are strictly greater than 0.
        if (b.getString("Place1_Init").compareTo(startName) == 0)
        {
        	routeName = new StringBuilder().append(String.format("(%.5f%s , %.5f%s)", Math.abs(startX),
        			startX > 0 ? "E" : "W", Math.abs(startY), startY > 0 ? "N" : "S")).append("->").append(endName).toString();
        } 
        else
        	routeName = startName + "->" + endName;        
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mnu_routing, menu);
		return true;
	}
	
	/**
	 * Only the calculate item acts here; every selection is still passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.mnu_route_route:
				startRouteCalculation();
				break;
			}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Of the first four items from mnu_routing, only the one at index 2 can be shown, and only
	 * while some route is checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.getItem(0).setVisible(false);
		menu.getItem(1).setVisible(false);
		menu.getItem(2).setVisible(anyRouteChecked);
		menu.getItem(3).setVisible(false);
		return true;
	} 
}
