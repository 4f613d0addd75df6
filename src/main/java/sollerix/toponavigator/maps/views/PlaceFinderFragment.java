/*
 * Lists places near a map position and lets the user pick a route start and destination from them,
 * then compare and compute routes between the two. loadPlaces queries PlacesDatabaseHelper on a
 * worker thread and hands the array to PlaceAdapter on the UI thread; taps on rows move the shared
 * MapView and set its navigation start or destination. Once both ends are set, startRoute asks
 * RouteFetcher for lengths only, and the answer comes back through onKeyValue, which fills the six
 * RouteOption rows. Selecting rows shows the route button, whose calculateRoutes fetches each
 * selected profile in turn. onCreateView must run first, since the other methods use the views it
 * looks up.
 */
package sollerix.toponavigator.maps.views;

import sollerix.toponavigator.maps.LicenseManager;
import sollerix.toponavigator.maps.MapActivity;
import sollerix.toponavigator.maps.Preferences;
import sollerix.toponavigator.maps.R;
import sollerix.toponavigator.maps.data.KeyValueListener;
import sollerix.toponavigator.maps.data.Place;
import sollerix.toponavigator.maps.data.PlacesDatabaseHelper;
import sollerix.toponavigator.maps.data.RouteFetcher;
import sollerix.toponavigator.maps.data.Waypoint;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;

public class PlaceFinderFragment extends Fragment implements KeyValueListener
{
	/**
	 * Static, so it is shared by every instance of this fragment; a worker thread loads only while
	 * it is false, and it is cleared on the UI thread after the results are shown.
	 */
	private static boolean placesLoading = false;
	ProgressDialog progressDialog;
	
	/**
	 * Position of the last loadPlaces request, compared so a repeated call with the same
	 * coordinates does no work; Double.MIN_VALUE marks that nothing has been requested yet.
	 */
	private double lastLat;
	private double lastLon;
	/**
	 * Search box size and result limit, passed straight to findCitiesNear.
	 */
	final int maxResults = 50;
	final double searchWidth = 0.25;
	final double searchHeight = 0.25;
	
	PlaceAdapter adapter;
	Place[] places;
	Place lastPlace;
	ListView listView;
	TextView noRecsText;
	LinearLayout routingLayout;
	LinearLayout actionLayout;
	/**
	 * One row per routing profile, indexed 0 to 5; the index is the profile index given to
	 * RouteFetcher and the entry position in the key read by onKeyValue. Filled in onCreateView.
	 */
	RouteOption routeOptions[];
	String routeTitle;
	
	ImageButton setStartGpsButton;
	ImageButton setStartButton;
	ImageButton setDestButton;
	ImageButton clearRouteButton;
	ImageButton getRouteButton;
	
	public PlaceFinderFragment()
	{
		lastLat = Double.MIN_VALUE;
		lastLon = Double.MIN_VALUE;
		routeOptions = new RouteOption[6];
		adapter = null;
		places = null;
		lastPlace = null;
		listView = null;
		noRecsText = null;
		routingLayout = null;
		actionLayout = null;
		routeTitle = "";
		setStartGpsButton = null;
		setStartButton = null;
		setDestButton = null;
		clearRouteButton = null;
		getRouteButton = null;
	}
	
	/**
	 * Does nothing unless MapView holds both a start and a destination. The fetcher runs on its
	 * own thread with lengthOnly set and reports back to this fragment through onKeyValue, which
	 * then fills and shows the route options.
	 */
	private void startRoute()
	{
		Waypoint start, dest;
		
		start = MapView.getInstance().get_nav_start();
		dest = MapView.getInstance().get_nav_dest();
		
		if (start == null || dest == null)
			return;
		
		routeTitle = start.getLabel() + " -> " + dest.getLabel();
		RouteFetcher rf = new RouteFetcher(routeTitle);
		rf.startLon = start.getLongitude();
		rf.endLon = dest.getLongitude();
		rf.startLat = start.getLatitude();
		rf.endLat = dest.getLatitude();
		rf.callback = this;
		rf.lengthOnly = true;
		rf.start();
	}
	
	private void calculateRoutes()
	{
		// Created here on the calling thread, the UI thread when reached from a click, so
		// handleMessage runs there and can touch the map after the worker finishes.
		final Handler handler = new Handler()
		{
		    @Override
		    public void handleMessage(Message msg)
		    {
		        	MapActivity.getInstance().showFindOnMapAt(false, 0, 0);
		        	MapView.getInstance().redraw = true;
		    }
		};
		
		final Context ctx = getActivity();
		// Not cancelable, so it stays until the worker thread dismisses it on either of its exit
		// paths.
		progressDialog = ProgressDialog.show(ctx, 
				ctx.getString(R.string.route_calculation), ctx.getString(R.string.please_wait), true, false);
		
		new Thread(){				
			public void run()
			{
				Waypoint start, dest;
				
				start = MapView.getInstance().get_nav_start();
				dest = MapView.getInstance().get_nav_dest();
				
				if (start == null || dest == null)
				{
					progressDialog.dismiss();
					return;
				}
				
				routeTitle = start.getLabel() + " -> " + dest.getLabel();
				// Each selected profile is fetched with run(), not start(), so the fetches go one
				// after another on this worker thread and the handler message is sent only after
				// all of them have returned.
				for (int idx = 0; idx < 6; idx++)
				{
					if (routeOptions[idx].isSelected())
					{
						RouteFetcher rf = new RouteFetcher(routeTitle);
						rf.startLon = start.getLongitude();
						rf.endLon = dest.getLongitude();
						rf.startLat = start.getLatitude();
						rf.endLat = dest.getLatitude();
						rf.profileIndex = idx;
						rf.timeIndex = 0;
						rf.run();
					}
				}

				handler.sendEmptyMessage(0);
				progressDialog.dismiss();
			}
		}.start();
	}
	
	/**
	 * Icon type 0 marks a start and 1 a destination. The place's ordinal becomes the group id,
	 * which updateButtons reads back and PlaceAdapter compares with each row's ordinal to
	 * highlight the chosen places.
	 */
	private Waypoint toNavPoint(Place p, boolean start)
	{
		Waypoint w;
		
		w = new Waypoint(p.longitude, p.latitude);
		w.setIconType(start ? 0 : 1);
		w.setLabel(p.name);
		w.setGroupId(p.ordinal);
		w.labelColor = 0xFF00A2E8;
		
		return w;
	}
	
	public static PlaceFinderFragment newInstance()
	{
		return new PlaceFinderFragment();
	}
	
	/**
	 * Splits the value into whole minutes and remaining whole seconds, with no hour part. For
	 * 125.7, secs is 5 and minutes is (125.7 - 5) / 60 truncated to 2, giving "2", the localized
	 * separator and "05"; 3700 gives 61 and 40.
	 */
	private String formatTime(double time)
	{
		double secs = (int)(time % 60);
		double minutes = (int)((time - secs) / 60);
		return String.format("%d%s%02d", 
				(int)minutes, getResources().getString(R.string.route_time_fmt), (int)secs);
	}
	
	/**
	 * Below 1500 the value is truncated to whole metres, otherwise shown in kilometres with one
	 * decimal: 1499.9 gives "1499m", 2345 gives "2.3km".
	 */
	private String formatDistance(double dist)
	{
		if (dist < 1500)
			return String.format("%dm", (int)(dist));
		else
			return String.format("%.1fkm", dist / 1000.0);
	}
	
	/**
	 * Unset ends keep -2 as id. Both group ids must be at least 0 and the network available for
	 * the pair to count as ready.
	 */
	private void updateButtons()
	{
		Waypoint start, dest;
		int startId, destId;
		
		startId = -2;
		destId = -2;
		start = MapView.getInstance().get_nav_start();
		dest = MapView.getInstance().get_nav_dest();
		
		if (start != null)
			startId = start.getGroupId();
		if (dest != null)
			destId = dest.getGroupId();
		
		adapter.setHighlightIds(startId, destId);
		
		boolean networkAvailable = MapActivity.getInstance().isNetworkAvailable();
		boolean ready = (startId > -1 && destId > -1) & networkAvailable;
		// The route button is only hidden here, never shown; showing it is left to
		// RouteOption.setSelected once an option is picked.
		if (!ready)
		{
			getRouteButton.setVisibility(ready ? View.VISIBLE : View.GONE);
			routingLayout.setVisibility(View.GONE);
		}
		
		actionLayout.setVisibility(networkAvailable ? 
				View.VISIBLE : View.GONE);
		
		setStartGpsButton.setVisibility(Preferences.isGpsEnabled() ? 
				View.VISIBLE : View.GONE);
	
	}
	
	private View.OnClickListener buttonClickListener = new View.OnClickListener() 
	{
		
		@Override
		public void onClick(View v) 
		{
			int cid = v.getId();
			if (adapter == null)
				return;
			
			// The row last tapped in the list; getPlace returns null when selectedIndex is outside
			// the array.
			Place place = adapter.getPlace(adapter.selectedIndex);
			switch (cid)
			{
				case R.id.btnSetStartGPS:
					
					// Setting either end refetches route lengths, but startRoute returns early
					// until both ends exist.
					MapView.getInstance().setNavStartFromGps();
					updateButtons();
					startRoute();
					break;
				case R.id.btnSetStart:
					
					MapView.getInstance().set_nav_start(
							toNavPoint(place, true));
					updateButtons();
					startRoute();
					break;
				case R.id.btnSetDest:
					MapView.getInstance().set_nav_dest(
							toNavPoint(place, false));
					updateButtons();
					startRoute();
					break;
				// Clearing both ends does not fetch; updateButtons then sees two unset ids and
				// hides the routing controls.
				case R.id.btnClearRoute:
					MapView.getInstance().set_nav_start(null);
					MapView.getInstance().set_nav_dest(null);
					updateButtons();
					break;
				case R.id.btnGetRoute:
					calculateRoutes();
					break;
			}
		}
	};
	
	/**
	 * Draws each place with an icon by category, its distance from the search position and a
	 * background for selection, start and destination.
	 */
	private static class PlaceAdapter extends ArrayAdapter
	{
		protected Place places[];
		protected Context context;
		protected int layoutResId;
		/**
		 * Starts at 0, so the first row is drawn as selected until a row is tapped.
		 */
		protected int selectedIndex = 0;
		private double searchLat, searchLon;
		/**
		 * Ordinals of the places used as route start and destination, -1 until setHighlightIds is
		 * called.
		 */
		private int startAreaId = -1;
		private int destAreaId = -1;
		
		protected static class PlaceViewHolder
		{
			public ImageView icon;
			public TextView descText;
			public TextView dimosText;
			public TextView distanceText;
		}
		
		public PlaceAdapter(Context context, int resourceId, Place[] items, double lat, double lon)
		{
			super(context, resourceId, items);
			places = items;
			searchLon = lon;
			searchLat = lat;
			layoutResId = resourceId;
			this.context = context;
		}
		
		/**
		 * Rounds under 1500 to whole metres, otherwise kilometres with one decimal, and turns a
		 * comma decimal separator into a point: 1234.6 gives "1235 m", 2345 gives "2.3 km" even in
		 * a locale that writes "2,3".
		 */
		private CharSequence formatDistanceLabel(Place p)
		{
			double dist = p.distanceTo(searchLat, searchLon);
			
			if (dist < 1500)
				return String.format("%.0f m", dist).replace(',', '.');
			else
				return String.format("%.1f km", dist / 1000.0).replace(',', '.');
		}
		
		/**
		 * Bounds-checked, so out-of-range indices give null instead of an exception.
		 */
		public Place getPlace(int index)
		{
			if (index >= 0 && index < places.length)
				return places[index];
			
			return null;
		}

		/**
		 * Redraws the list so the new start and destination rows are coloured.
		 */
		public void setHighlightIds(int startId, int destId)
		{
			startAreaId = startId;
			destAreaId = destId;
			notifyDataSetChanged();
		}
		
		@Override
		public Object getItem(int index) 
		{
			return getPlace(index);
		}
		
		@Override
		public View getView(int position, View cnv, ViewGroup grp)
		{
			PlaceViewHolder holder = null;
			
			// A new row view gets its child views looked up once and stored as its tag; a recycled
			// view reuses that holder.
			if (cnv == null)
			{
				Activity act = (Activity)context;
				LayoutInflater inflater = act.getLayoutInflater();
				cnv = inflater.inflate(layoutResId, grp, false);
				holder = new PlaceViewHolder();
				holder.descText = (TextView) cnv.findViewById(R.id.place_desc);
				holder.dimosText = (TextView) cnv.findViewById(R.id.place_dimos);
				holder.icon = (ImageView) cnv.findViewById(R.id.place_icon);
				holder.distanceText = (TextView) cnv.findViewById(R.id.distance);
				holder.descText.setTextColor(Color.WHITE);
				holder.descText.setTypeface(null, Typeface.BOLD);
				holder.dimosText.setTextColor(0xFFFFFF7F);
				holder.distanceText.setTypeface(null, Typeface.BOLD);
				
				cnv.setTag(holder);
			}
			else
			{
				holder = (PlaceViewHolder)cnv.getTag();
			}
			
			Place p = places[position];
			// Both branches set the background and distance colour, since a recycled view still
			// carries the colours of the row it showed before. The selected row's colour wins over
			// start and destination highlighting.
			if (position == selectedIndex)
			{
				holder.distanceText.setTextColor(Color.WHITE);
				cnv.setBackgroundColor(0x800000FF);
			}
			else
			{
				if (p.ordinal == startAreaId)
				{
					cnv.setBackgroundColor(0x8000FFFF);
				}
				else if (p.ordinal == destAreaId)
				{
					cnv.setBackgroundColor(-R.attr.showText);
				}
				else
				{
					cnv.setBackgroundColor(0);
				}
				holder.distanceText.setTextColor(0xFF0000FF);
			}
			
			// The category packs a group in the hundreds and a variant in the rest: 204 gives
			// group 2, variant 4, so monuments_4. Group 1 or 2 with an unknown variant, and any
			// group other than 1, 2 or 3, keep city_1.
			int cat = p.category / 100;
			int subCat = p.category % 100;
			int id = R.drawable.city_1;
			switch (cat)
			{
				case 1:
					switch (subCat)
					{
						case 1:
							id = R.drawable.city_1;
							break;
						case 2:
							id = R.drawable.city_2;
							break;
						case 3:
							id = R.drawable.city_3;
							break;
						case 4:
							id = R.drawable.city_4;
							break;
						case 5:
							id = R.drawable.city_5;
							break;
						case 6:
							id = R.drawable.city_6;
							break;
						default:
							id = R.drawable.city_1;
							break;
					}
					break;
				case 2:
					switch (subCat)
					{
						case 1:
							id = R.drawable.monuments_1;
							break;
						case 2:
							id = R.drawable.monuments_2;
							break;
						case 3:
							id = R.drawable.monuments_3;
							break;
						case 4:
							id = R.drawable.monuments_4;
							break;
						case 5:
							id = R.drawable.monuments_5;
							break;
						case 6:
							id = R.drawable.monuments_6;
							break;
					}
					break;
				case 3:
					id = R.drawable.moni;
					break;
			}
	        Drawable image = context.getResources().getDrawable(id);
			holder.icon.setImageDrawable(image);
			holder.descText.setText(p.name);
			holder.dimosText.setText(p.getDisplayName());
			// Only the first row shows the second name line.
			holder.dimosText.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
			holder.distanceText.setText(formatDistanceLabel(p));
			
			return cnv;
		}
	
	}
	
	/**
	 * Centres the map on the tapped place and marks its row as selected; does nothing while the
	 * list has no adapter, as during a load.
	 */
	private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() 
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) 
		{
			PlaceAdapter pa;
			
			if (listView.getAdapter() != null)
			{
				pa = (PlaceAdapter) listView.getAdapter();
				Place place = pa.getPlace(position);
				MapView.getInstance().moveTo(place.latitude, place.longitude, place.postCode);
				pa.selectedIndex = position;
				pa.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * Returns at once if the coordinates equal the last request. Otherwise the list is emptied and
	 * a worker thread queries the database; if another load is still running, that thread does
	 * nothing, and the running load's UI step later sees the changed lastLat and lastLon and
	 * starts a load for them.
	 */
	public void loadPlaces(double latitude, double longitude)
	{
		if (lastLat != latitude || lastLon != longitude)
		{
			lastLat = latitude;
			lastLon = longitude;
			
			final double lat = latitude;
			final double lon = longitude;
			// Captured for the runnables that run later on the UI thread.
			final ListView list = listView;
			listView.setAdapter(null);
			
			final Activity activity = getActivity();
			new Thread()
			{
				public void run()
				{
					if (!placesLoading)
					{
						placesLoading = true;
						try
						{
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
							Configuration conf = activity.getResources().getConfiguration();
							// "_" means follow the device locale; Greek names are asked for when
							// that locale's language is "el", or when the stored language ends
							// with "el".
							String lang = prefs.getString("guiLang", "_");
							boolean greek = (("_".equals(lang) && conf.locale.getLanguage().equals("el") ||
								lang.endsWith("el")) ? true : false);
							PlacesDatabaseHelper db = new PlacesDatabaseHelper(getActivity());
							places = db.findCitiesNear(lon, lat, searchWidth, searchHeight, maxResults, greek);
						}
						catch (IOException e)
						{
							// On an IOException nothing is shown and places keeps what it held
							// before.
							e.printStackTrace();
						}
						catch (Error e)
						{
							// An Error, which is not an Exception, during database access is
							// reported in a dialog; the list update below still runs.
							activity.runOnUiThread(new Runnable()
							{
								@Override public void run()
								{
									AlertDialog.Builder builder = new AlertDialog.Builder(activity);
									builder.setTitle(getString(R.string.find_place));
									builder.setMessage(getString(R.string.placesdb_creation_error));
									builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() 
									{
										public void onClick(DialogInterface dialog, int nothing) 
										{
										}
									});
									builder.show();
								}
							});
						}
						
						activity.runOnUiThread(new Runnable()
						{
							@Override public void run()
							{
								// Start and destination buttons are made invisible, keeping their
								// space, when nothing was found.
								boolean hasData = (places != null && places.length > 0);
								setStartButton.setVisibility(
										hasData ? View.VISIBLE : View.INVISIBLE);
								setDestButton.setVisibility(
										hasData ? View.VISIBLE : View.INVISIBLE);
								if (hasData)
								{
									adapter = new PlaceAdapter(activity, R.layout.map_find_list_item, places, lat, lon);
									list.setAdapter(adapter);
									noRecsText.setVisibility(View.GONE);
									listView.setVisibility(View.VISIBLE);
									updateButtons();
								}
								else
								{
									list.setAdapter(null);
						        	noRecsText.setVisibility(View.VISIBLE);
									listView.setVisibility(View.GONE);
								}
								placesLoading = false;
								// a position asked for while this load ran, and dropped by its thread, is loaded now
								if (lastLat != lat || lastLon != lon)
								{
									double newLat = lastLat;
									// Reset so the equality check at the top of loadPlaces cannot
									// skip this call.
									lastLat = Double.MIN_VALUE;
									loadPlaces(newLat, lastLon);
								}
							}
						});
					}
				}
			}.start();
		}
	}
	
	//android callbacks
	@Override public void onSaveInstanceState(Bundle savedInstanceState) 
	{
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
	{
		// With no container there is nothing to attach to, so no view is created.
		if (parent == null)
			return null;

		View ret = inflater.inflate(R.layout.map_find_frag, parent, false);
		// Touches that reach the root are consumed, so they do not fall through to views behind
		// the fragment.
		ret.setOnTouchListener(new View.OnTouchListener() 
		{
			@Override public boolean onTouch(View v, MotionEvent evt) { return true; }
		});
		
		listView = (ListView)ret.findViewById(R.id.listView1);
		listView.setOnItemClickListener(itemListener);
		noRecsText = (TextView)ret.findViewById(R.id.textNoRecs);
		
		noRecsText.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		
		actionLayout = (LinearLayout)ret.findViewById(R.id.actionButtons);
		routingLayout = (LinearLayout)ret.findViewById(R.id.routingButtons);
		
		// The fast and short profiles are always enabled; the other four only when the low 16 bits
		// of the license value are all set.
		boolean noRoadCheck = ((LicenseManager.getLicenseValue() & 0x0000FFFF) == 0x0000FFFF);
		routeOptions[0] = new RouteOption(ret, R.id.routing_fast, R.id.routing_fast_dist, R.id.routing_fast_time, true);
		routeOptions[1] = new RouteOption(ret, R.id.routing_short, R.id.routing_short_dist, R.id.routing_short_time, true);
		routeOptions[2] = new RouteOption(ret, R.id.routing_suv, R.id.routing_suv_dist, R.id.routing_suv_time, noRoadCheck);
		routeOptions[3] = new RouteOption(ret, R.id.routing_4x4, R.id.routing_4x4_dist, R.id.routing_4x4_time, noRoadCheck);
		routeOptions[4] = new RouteOption(ret, R.id.routing_extreme4x4, R.id.routing_extreme4x4_dist, R.id.routing_extreme4x4_time, noRoadCheck);
		routeOptions[5] = new RouteOption(ret, R.id.routing_hiking, R.id.routing_hiking_dist, R.id.routing_hiking_time, noRoadCheck);
		
		setStartGpsButton = (ImageButton)ret.findViewById(R.id.btnSetStartGPS);
		setStartGpsButton.setClickable(true);
		setStartButton = (ImageButton)ret.findViewById(R.id.btnSetStart);
		setStartButton.setClickable(true);
		setDestButton = (ImageButton)ret.findViewById(R.id.btnSetDest);
		setDestButton.setClickable(true);
		clearRouteButton = (ImageButton)ret.findViewById(R.id.btnClearRoute);
		clearRouteButton.setClickable(true);
		getRouteButton = (ImageButton)ret.findViewById(R.id.btnGetRoute);
		getRouteButton.setClickable(true);
		
		setStartButton.setOnClickListener(buttonClickListener);
		setDestButton.setOnClickListener(buttonClickListener);
		clearRouteButton.setOnClickListener(buttonClickListener);
		getRouteButton.setOnClickListener(buttonClickListener);
		setStartGpsButton.setOnClickListener(buttonClickListener);
		
		return ret;
	}
	
	@Override public void onResume()
	{
		super.onResume();
	}
	
	@Override public void onPause()
	{
		super.onPause();
	}
	
	/**
	 * Parses the length-only answer from RouteFetcher; the data are in key, a comma-separated list
	 * whose position is the profile index, and value is not read. Called on the fetcher's thread,
	 * so views are updated through runOnUiThread.
	 */
	@Override
	public void onKeyValue(String key, String value)
	{
		String keys[] = key.split(",");
		int validCount = 0;
		double routeLen[] = new double[6];
		String routeDistances[] = new String[6];
		String routeTimes[] = new String[6];
		
		// each entry is "distance-time" for one routing profile
		for (int idx = 0; idx < keys.length; idx++)
		{
			String keyVals[] = keys[idx].split("-"); 
			routeDistances[idx] = "---";
			routeTimes[idx] = "---";
			routeLen[idx] = 0;
			// An entry not made of exactly two parts shows "---" and length 0. For "12345.6-900",
			// the distance reads "12.3km" and the time 15 minutes and 00 seconds. Only entries
			// with a positive length count as valid.
			if (keyVals.length == 2)
			{
				routeLen[idx] = Double.parseDouble(keyVals[0]);
				double time = Double.parseDouble(keyVals[1]);
				 
				routeDistances[idx] = formatDistance(routeLen[idx]);
				routeTimes[idx] = formatTime(time);
		    	if (routeLen[idx] > 0)
		    		validCount++;
			}
		}
		final boolean hasAny = (validCount > 0);
		final String routeDistancesFinal[] = routeDistances;
		final String routeTimesFinal[] = routeTimes;
		final double routeLenFinal[] = routeLen;
		getActivity().runOnUiThread(new Runnable()
		{

			@Override public void run() 
			{
				// The routing area appears only if some profile has a length; each answer
				// deselects all options and hides rows without a length with INVISIBLE, which
				// keeps their place in the layout.
				routingLayout.setVisibility(hasAny ? View.VISIBLE : View.GONE);
				for (int idx = 0; idx < 6; idx++)
				{
					routeOptions[idx].setSelected(false);
					routeOptions[idx].setValues(routeDistancesFinal[idx], routeTimesFinal[idx]);
					routeOptions[idx].layout.setVisibility(
							(routeLenFinal[idx] > 0) ? 
									View.VISIBLE : View.INVISIBLE);
				}
				
			}});
	}
	
	/**
	 * Deselects all six options; the last call hides the route button because none is then
	 * selected.
	 */
	public void resetRouteOptions()
	{
		for (int idx = 0; idx < 6; idx++)
			routeOptions[idx].setSelected(false);
	}

	/**
	 * Inner, non-static class so setSelected can read the fragment's routeOptions and
	 * getRouteButton. Colours: opaque yellow when selected, translucent yellow when unselected,
	 * translucent red when disabled.
	 */
	class RouteOption
	{
		LinearLayout layout;
		TextView distanceText;
		TextView timeText;
		boolean enabled = false;
		boolean selected = false;

		
		public RouteOption(View parentView, int btnId, int distTextId, int timeTextId, boolean enabled)
		{
			this.layout = (LinearLayout)parentView.findViewById(btnId);
			this.distanceText = (TextView)parentView.findViewById(distTextId);
			this.timeText = (TextView)parentView.findViewById(timeTextId);
			this.layout.setClickable(true);
		    this.enabled = enabled;
			if (this.enabled)
			{
				this.layout.setOnClickListener(
				        new View.OnClickListener() 
				        {
				        	@Override public void onClick(View v) 
				        	{
				        		setSelected(!selected);
				        	}
				        }
				);
				// Returns false, so the click listener still gets the event; it only flashes cyan
				// on press and restores the state colour on release.
				this.layout.setOnTouchListener(
						new View.OnTouchListener() 
				        {			
							@Override public boolean onTouch(View cnv, MotionEvent evt)
							{
								switch (evt.getAction())
								{
									case MotionEvent.ACTION_DOWN: 
										layout.setBackgroundColor(0xFF00FFFF);
										break;
									case MotionEvent.ACTION_UP:
										layout.setBackgroundColor(
												enabled ? (selected ? 0xFFFFFF00 :0x40FFFF00) : 0x40FF0000);
										break;
								}
								return false;
							}
				        }
				);
			}
			
	        // Disabled options get no listeners and are also disabled as views.
	        layout.setBackgroundColor(enabled ? (selected ? 0xFFFFFF00 :0x40FFFF00) : 0x40FF0000);
			this.layout.setEnabled(enabled);
		}
		
		public void setValues(String distance, String time)
		{
			this.distanceText.setText(distance);
			this.timeText.setText(time);	
		}
		
		/**
		 * Stores this option's own state first, so the scan below includes it; the route button
		 * then shows while any of the six options is selected and is INVISIBLE otherwise.
		 */
		public void setSelected(boolean selected)
		{
			this.selected = selected; 
			// from here on, "selected" tells whether any option is selected
			if (!selected)
			{
				selected = false;
				for (int i = 0; i < 6; i++)
				{
					if (routeOptions[i].isSelected())
					{
						selected = true;
						break;
					}
				}
			}
			else
			{
				selected = true;
			}
	        layout.setBackgroundColor(enabled ? (this.selected ? 0xFFFFFF00 :0x40FFFF00) : 0x40FF0000);
			getRouteButton.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
		}
		
		public boolean isSelected()
		{ return selected; }
	}
}
