/*
 * Provides a search screen that turns typed text into a list of places and lets the user pick
 * start and end points for a route. search() normalizes the text, adds it to the search history
 * and first tries parseCoordinates. Otherwise a background thread queries either
 * PlacesDatabaseHelper or GeocodeService, depending on MapView.isIgnArea(), and posts the result
 * to the list on the UI thread. The places array is shared state: both search paths replace it,
 * and the list's click handler indexes into it to set selectedPlace. The options menu then acts on
 * selectedPlace, startPlace and endPlace, either moving the map or launching Routing with both
 * points.
 */
package sollerix.toponavigator.maps;

import sollerix.toponavigator.maps.data.GeocodeService;
import sollerix.toponavigator.maps.data.Place;
import sollerix.toponavigator.maps.data.PlacesDatabaseHelper;
import sollerix.toponavigator.maps.projection.CoordinateConverter;
import sollerix.toponavigator.maps.projection.CoordinateConverter.GeoPoint;
import sollerix.toponavigator.maps.views.MapView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FindPlace extends Activity implements TextWatcher
{
	/**
	 * Substitution table used by removeAccents; any character that is not a key passes through
	 * unchanged.
	 */
	private static Map<Character, Character> accentMap;
	
	static
	{
		accentMap = new HashMap<Character, Character>();
		accentMap.put('\u03AC', '\u03B1');
		accentMap.put('\u03AD', '\u03B5');
		accentMap.put('\u03AF', '\u03B9');
		accentMap.put('\u03CC', '\u03BF');
		accentMap.put('\u03CD', '\u03C5');
		accentMap.put('\u03AE', '\u03B7');
		accentMap.put('\u03C2', '\u03c3');
		accentMap.put('\u03CE', '\u03C9');
		accentMap.put('\u0386', '\u03B1');
		accentMap.put('\u0388', '\u03B5');
		accentMap.put('\u038A', '\u03B9');
		accentMap.put('\u038C', '\u03BF');
		accentMap.put('\u038E', '\u03C5');
		accentMap.put('\u0389', '\u03B7');
		accentMap.put('\u038F', '\u03C9');
	}
	
	/**
	 * Replaces each mapped character in a copy of s, so the length and positions stay the same;
	 * null input returns null.
	 */
	public static String removeAccents(String s)
    {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s);
		for(int i = 0; i < s.length(); i++)
		{
			Character c = accentMap.get(sb.charAt(i)); 
			if (c != null)
				sb.setCharAt(i, c);			
		}
        return sb.toString();
    }
	
	/**
	 * Runs a search for any editor action, whatever its actionId, and reports the event as
	 * consumed.
	 */
	class SearchActionListener implements TextView.OnEditorActionListener
	{
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
		{
			search();
			return true;
		}
	}
	
	/**
	 * Tries to read the text as two numbers, x then y, and shows them as a single result. Returns
	 * false only when the text is not exactly two tokens or a token fails to parse; search() then
	 * falls back to a name lookup. Returns true with an empty list when the numbers parse but fall
	 * outside longitude and latitude ranges.
	 */
	private boolean parseCoordinates(String s) 
	{
		// Commas become spaces, and double spaces are collapsed until the string stops changing,
		// so "23.7, 37.9N" becomes "23.7 37.9N" and splits into two tokens.
		s = s.replace(',', ' ');
		String t = s.replace("  ", " ");
		while (s.compareTo(t) != 0)
		{
			s = t;
			t = t.replace("  ", " ");
		}
		// A leading space leaves an empty first token, which gives three tokens, so such text
		// falls through to the name search.
		String[] sp = s.split(" ");
		if (sp.length != 2)
			return false;
		sp[0] = sp[0].trim();
		sp[1] = sp[1].trim();
		// An east suffix on the first token is simply dropped; a west suffix, checked below,
		// negates it, so "12W" gives x = -12.
		if (sp[0].endsWith("E") || sp[0].trim().endsWith(/* GR Greek E*/"\u0395")|| sp[0].trim().endsWith("e") || sp[0].trim().endsWith(/* GR Greek Alpha (for E)*/"\u0391") || sp[0].trim().endsWith(/* GR Greek alpha (for e)*/"\u03B1"))
			sp[0] = sp[0].substring(0, sp[0].length() - 1);
		double fx = 1;
		if (sp[0].endsWith("W") || sp[0].endsWith("w") || sp[0].endsWith(/* GR Greek Delta (for W)*/"\u0394")|| sp[0].endsWith(/* GR Greek delta (for w)*/"\u03B4"))
		{
			fx = -1;
			sp[0] = sp[0].substring(0, sp[0].length() - 1);
		}
		// The second token follows the same pattern: a north suffix is dropped and a south suffix
		// negates y.
		if (sp[1].endsWith("N") || sp[1].endsWith("n") || sp[1].endsWith(/* GR Greek beta (for N)*/"\u03B2") || sp[1].endsWith(/* GR Greek Beta (for N)*/"\u0392"))
			sp[1] = sp[1].substring(0, sp[1].length() - 1);
		double fy = 1;
		if (sp[1].endsWith("S") || sp[1].endsWith("s") || sp[1].endsWith(/* GR Greek Nu (for S)*/"\u039D") || sp[1].endsWith(/* GR Greek nu (for S)*/"\u03BD"))
		{
			fy = -1;
			sp[1] = sp[1].substring(0, sp[1].length() - 1);
		}
		double x;
		double y;
		try
		{
			x = fx * Double.parseDouble(sp[0]);
			y = fy * Double.parseDouble(sp[1]);
		} catch (NumberFormatException e)
		{
			return false;
		}
		// When the converter returns a point, the parsed pair is treated as grid coordinates and
		// replaced by that point's longitude and latitude; otherwise the numbers are used as
		// degrees, as entered.
		GeoPoint gp = (new CoordinateConverter()).gridToWgs84(x, y);
		if (gp != null)
		{
			x = gp.longitude;
			y = gp.latitude;
		}
		ListView resultList = getResultList();
		// The range check runs on the final values, so a converted grid pair is tested as degrees
		// after conversion.
		if (x < -180 || x > 180 || y < -90 || y > 90)
		{
			resultList.setAdapter(null);
			return true;
		}
		places = new Place[1];
		places[0] = new Place();
		places[0].name = String.format("λ=%.06f , φ=%.06f ", x, y);
		places[0].longitude = x;
		places[0].latitude = y;
		// postCode sets the zoom for the view action: 12 + 2 gives zoom 14, capped by
		// Preferences.getMaxZoom().
		places[0].postCode = 12;
		resultAdapter = new PlaceAdapter(this, R.layout.find_place_list_item, places);
		resultList.setAdapter(resultAdapter);
				
		return true;
	}

	/**
	 * The most recently created FindPlace; onCreate sets it and nothing here clears it.
	 */
	static FindPlace instance = null;
	public static FindPlace getInstance()
	{return instance;}
	
	/**
	 * Mirrors the search box text through onTextChanged.
	 */
	private String lastText = "";
	ImageButton findButton = null;
	AutoCompleteTextView searchEdit = null;
	PlaceAdapter resultAdapter = null;
	Place[] places = null;
	Place selectedPlace = null;
	TextView startText = null;
	TextView endText = null;
	Place startPlace = null;
	String startLabel = "";
	Place endPlace = null;
	
	public void openMenu ()
	{
		try
		{
			super.openOptionsMenu();
		} catch (Exception ex)
		{
			// Failures to open the menu are ignored
		}
	}

	ListView resultList = null;
	ListView getResultList()
	{
		return resultList;
	}
	
	/**
	 * Clears any earlier selection before searching, so the menu items that need a selection stay
	 * hidden until a new result is tapped.
	 */
	private View.OnClickListener findClickListener = new View.OnClickListener ()
	{
		@Override
		public void onClick(View arg0) 
		{
			selectedPlace = null;
			search();
		}
	};
	
	/**
	 * Wires up the search box, the find button and the menu button, then sets startPlace from the
	 * GPS fix if there is one, otherwise from the map centre. MapView.getInstance() is used
	 * without a null check, so it must already exist.
	 */
	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		LocalizedApp.applyLocale(this);
		instance = this;
		
		setContentView(R.layout.find_place);
		resultList = (ListView) this.findViewById(R.id.listViewResults);
		
		findButton = (ImageButton) this.findViewById(R.id.buttonFind);
		searchEdit = (AutoCompleteTextView) this.findViewById(R.id.editSrchText);
		// A threshold of 1 shows history suggestions from the first typed character.
		searchEdit.setThreshold(1);
		searchEdit.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, Preferences.getSearchHistory()));
		searchEdit.setText(lastText);
		searchEdit.addTextChangedListener(this);
		findButton.setOnClickListener(findClickListener);
		searchEdit.setOnEditorActionListener(new SearchActionListener());
						
		startText = (TextView) this.findViewById(R.id.startText);
		endText = (TextView) this.findViewById(R.id.endText);
		
		ImageButton bt = (ImageButton) super.findViewById(R.id.trackList_menu);
		bt.setOnClickListener(new View.OnClickListener ()
		{
			@Override
			public void onClick(View v)
			{
				openMenu ();
			}
		});

		startPlace = new Place();
		double mapLon = MapView.getInstance().getLongitude();
		double mapLat = MapView.getInstance().getLatitude();
		Location gpsLocation = MapView.getInstance().getGPSLocation ();
		if (gpsLocation != null)
		{
			double gpsLon = gpsLocation.getLongitude();
			double gpsLat = gpsLocation.getLatitude();
			startPlace.longitude = gpsLon;
			startPlace.latitude = gpsLat;
			// Label example: longitude 23.72 and latitude 37.98 give " (23.72000E , 37.98000N)". A
			// value of exactly 0 is labelled W or S, because the tests use > 0.
			startPlace.name = getResources().getString(R.string.route_curGPSLocation) + String.format(" (%.5f%s , %.5f%s)", 
												 Math.abs(gpsLon),
												 gpsLon > 0 ? "E" : "W",
												 Math.abs(gpsLat),
												 gpsLat > 0 ? "N" : "S");
			startText.setText(startPlace.name);
			startLabel = startPlace.name;
			// With a GPS start and a map that is not auto-centring, the map centre becomes the end
			// point, and the menu is opened 500 ms later on the UI thread.
			if (!MapView.getInstance().getAutoCenter())
			{
				endPlace = new Place();
				endPlace.longitude = mapLon;
				endPlace.latitude = mapLat;
				endPlace.name = getResources().getString(R.string.route_curMapLocation) + String.format(" (%.5f%s , %.5f%s)", 
												 Math.abs(mapLon),
												 mapLon > 0 ? "E" : "W",
												 Math.abs(mapLat),
												 mapLat > 0 ? "N" : "S");
				endText.setText(endPlace.name);
				Handler handler = new Handler();
				handler.postDelayed(new Runnable () 
				{
					@Override
					public void run()
					{
						runOnUiThread(new Runnable ()
						{
							@Override
							public void run()
							{
								openOptionsMenu();
							}
						});
					}
				}, 500);
			}
		}
		else
		{
			startPlace.longitude = mapLon;
			startPlace.latitude = mapLat;
			startPlace.name = getResources().getString(R.string.route_curMapLocation) + String.format(" (%.5f%s , %.5f%s)", 
											 Math.abs(mapLon),
											 mapLon > 0 ? "E" : "W",
											 Math.abs(mapLat),
											 mapLat > 0 ? "N" : "S");
			startText.setText(startPlace.name);
			startLabel = startPlace.name;
		}
				
		resultList.setAdapter(null);
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
						int position, long id)
			{
				// Stores the tapped result, hides the keyboard and opens the menu, whose items
				// depend on selectedPlace.
				selectedPlace = places[position];
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
				runOnUiThread(new Runnable ()
				{
					@Override
					public void run()
					{
						openOptionsMenu();
					}
				});
			}
		});
		
	}
	
	/**
	 * Normalizes the query through removeAccents and upper-casing; empty input does nothing. Each
	 * non-empty query is added to the history, and the suggestion adapter is rebuilt so the new
	 * entry shows at once.
	 */
	@SuppressLint("DefaultLocale")
	public void search()
	{
		String enteredText = removeAccents(searchEdit.getText().toString()).toUpperCase();
		if (enteredText.length() == 0)
			return;
		
		Preferences.addSearchHistory(enteredText);
		searchEdit.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, Preferences.getSearchHistory()));

		// Coordinate input is handled synchronously and skips the name lookup.
		if (parseCoordinates(enteredText))
			return;
		
		// The query counts as Greek when it holds no Latin capital letters
		boolean t = true;
		for (int j = 0; j < enteredText.length(); j++)
		{
			if (enteredText.charAt(j) >= 'A' && enteredText.charAt(j) <= 'Z')
			{
				t = false;
				break;
			}
		}
		
		final boolean greek = t;
		final String query = enteredText;
		final FindPlace self = this;
		// The lookup runs off the UI thread. Its result goes into the shared places field, and the
		// list is rebuilt through runOnUiThread.
		new Thread(new Runnable ()
		{
			@Override
			public void run()
			{
				// When isIgnArea() is false the local places database is searched with the greek
				// flag; otherwise the query goes to GeocodeService.
				if (!MapView.isIgnArea())
				{
					try
					{
						PlacesDatabaseHelper db = new PlacesDatabaseHelper(self);
						places = db.searchCities(query, greek);
					} catch (IOException e)
					{
						e.printStackTrace();
					} catch (Error e)
					{
						// An Error raised while creating the database helper or searching it shows
						// an alert whose single OK button only dismisses it.
						runOnUiThread(new Runnable ()
						{
							@Override
							public void run()
							{
								AlertDialog.Builder adb = new AlertDialog.Builder(FindPlace.this);
								adb.setTitle(getString(R.string.find_place));
								adb.setMessage(getString(R.string.placesdb_creation_error));
								adb.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
									}
								});
								adb.show();
							}
						});
					}
				}
				else
				{
					GeocodeService g = new GeocodeService();
					places = g.geocode(query);
				}

				runOnUiThread(new Runnable ()
				{
					@Override
					public void run()
					{
						ListView resultList = getResultList();
						// A null result clears the list; otherwise a new adapter is built over the
						// array.
						if (places != null)
						{
							resultAdapter = new PlaceAdapter(self, R.layout.find_place_list_item, places);
					        resultList.setAdapter(resultAdapter);
						} else
						{
							resultList.setAdapter(null);
						}
					}
				});
			}
		}).start();
        
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater =getMenuInflater();
		menuInflater.inflate(R.menu.mnu_routing, menu);
		return true;
	}	
	
	/**
	 * Items are addressed by position in mnu_routing, so reordering that menu changes which rule
	 * governs which item. Items 0, 1 and 3 need a selected result, and item 2 needs both route
	 * ends.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		menu.getItem(0).setVisible(selectedPlace != null);
		menu.getItem(1).setVisible(selectedPlace != null);
		menu.getItem(2).setVisible(startPlace != null && endPlace != null);
		menu.getItem(3).setVisible(selectedPlace != null);
		return true;
	}	
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{	
		int id = item.getItemId();
		switch (id)
		{
        	// Setting the start clears the search box; startLabel keeps the value set in onCreate.
        	case R.id.mnu_route_setstart:
        		if (selectedPlace != null)
        		{
        			startPlace = selectedPlace;
        			startText.setText(selectedPlace.name);
        			searchEdit.setText("");
        		}
        		break;
        	case R.id.mnu_route_setend:
        		if (selectedPlace != null)
        		{
        			searchEdit.setText("");
        			endPlace = selectedPlace;
        			endText.setText(selectedPlace.name);
            		// Reopens the menu after 10 ms. The route item is now visible, because
            		// startPlace is always set after onCreate and endPlace has just been set.
            		Handler handler = new Handler();
					handler.postDelayed(new Runnable () 
					{
						@Override
						public void run()
						{
							openOptionsMenu();
						}
					}, 10);        			
        		}
        		break;
        	case R.id.mnu_route_view:
        		if (selectedPlace != null)
        		{
        			// The zoom is the place's postCode plus 2, capped at the maximum; the map
        			// moves and this screen closes.
        			MapView.getInstance().moveTo(selectedPlace.latitude, selectedPlace.longitude, Math.min(selectedPlace.postCode + 2, Preferences.getMaxZoom()));
        			finish();
        		}
        		break;
        	case R.id.mnu_route_route:
        	{
        		// Passes both ends as longitude (X), latitude (Y) and name, plus the initial start
        		// label, then closes this screen. endPlace cannot be null here only because menu
        		// item 2 stays hidden until both ends exist.
        		Intent intent = new Intent(this, Routing.class);
                Bundle b = new Bundle();
                b.putDouble("Place1_X", startPlace.longitude);
                b.putDouble("Place1_Y", startPlace.latitude);
                b.putString("Place1_Name", startPlace.name);
                b.putDouble("Place2_X", endPlace.longitude);
                b.putDouble("Place2_Y", endPlace.latitude);
                b.putString("Place2_Name", endPlace.name);
                b.putString("Place1_Init", startLabel);
        		intent.putExtras(b);
                startActivity(intent);
                this.finish();
        		break;
        	}
        	default:
        		return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	public void afterTextChanged(Editable s)
	{
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3)
	{
	}
	
	@Override
	public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3)
	{
		// Keeps the latest text; the other two TextWatcher callbacks do nothing.
		lastText = s.toString();
	}
		
	public AutoCompleteTextView getSearchEdit ()
	{
		return searchEdit;
	}
	
	/**
	 * Adapter over the result array that reuses row views through a ViewHolder stored in each
	 * row's tag.
	 */
	private static class PlaceAdapter extends ArrayAdapter
	{
        protected Place[] places;
        protected int layoutResId;
        protected Context context;

        
        public PlaceAdapter(Context context, int textViewResourceId, Place[] places)
        {
            super(context, textViewResourceId, places);
            this.places = places;         
            this.layoutResId = textViewResourceId;
            this.context = context;
        }

        /**
         * Returns null instead of throwing for positions outside the array; getItem relies on
         * this.
         */
        public Place getPlace(int position)
        {
            if (position < 0 || position >= places.length)
            {
                return null;
            }
            return places[position];
        }
        
        
        @Override
        public Object getItem(int position)
        {
            return getPlace(position);
        }

        @Override
        public View getView(final int position, View row, final ViewGroup parent)
        {
            ViewHolder holder;

            // Inflate the view
            if(row == null)
            {
                // The cast requires the adapter's context to be an Activity. Views are looked up
                // and styled only when a row is new, then cached in the holder.
                row = ((Activity)context).getLayoutInflater().inflate(layoutResId, parent, false);

                holder = new ViewHolder();
                holder.descView = (TextView) row.findViewById(R.id.place_desc);
                holder.dimosView = (TextView) row.findViewById(R.id.place_dimos);
                holder.nomosView = (TextView) row.findViewById(R.id.place_nomos);
                holder.countryView = (TextView) row.findViewById(R.id.place_country);
                holder.icon = (ImageView)row.findViewById(R.id.place_icon);

                holder.descView.setTextColor(Color.WHITE);
                holder.descView.setTypeface(null, Typeface.BOLD);
                holder.dimosView.setTextColor(0xFF7F7F7F);
                holder.nomosView.setTextColor(0xFF7F7F7F);
                holder.countryView.setTextColor(0xFF7F7F7F);
                
                row.setTag(holder);
            }
            else
            {
               holder = (ViewHolder)row.getTag();
            }

            final Place place = places[position];
            
            // The category is the place type times 100 plus a subtype
        	int res = R.drawable.city_1;  
        	// Example: category 102 gives subtype 2 and type 1, so city_2. Type 3 always uses
        	// moni, and any other type, or a type-2 subtype outside 1 to 6, keeps city_1.
        	int subtype = place.category % 100;
        	int type = (place.category - subtype) / 100;
        	switch (type)
        	{
        		case 1:
		        	switch (subtype)
		        	{
		        		case 1: res = R.drawable.city_1; break;
		        		case 2: res = R.drawable.city_2; break;
		        		case 3: res = R.drawable.city_3; break;
		        		case 4: res = R.drawable.city_4; break;
		        		case 5: res = R.drawable.city_5; break;
		        		case 6: res = R.drawable.city_6; break;
		        		default: res = R.drawable.city_1; break;
		        	}
        			break;
        		case 3:
        			res = R.drawable.moni;
        			break;
        		case 2:
		        	switch (subtype)
		        	{
		        		case 1: res = R.drawable.monuments_1; break;
		        		case 2: res = R.drawable.monuments_2; break;
		        		case 3: res = R.drawable.monuments_3; break;
		        		case 4: res = R.drawable.monuments_4; break;
		        		case 5: res = R.drawable.monuments_5; break;
		        		case 6: res = R.drawable.monuments_6; break;
		        		default: break;
		        	}
		        	break;
        		default:
        			break;        			
        	}
            holder.icon.setImageDrawable(context.getResources().getDrawable(res));
            
            holder.descView.setText(place.name);
            holder.dimosView.setText(place.getDisplayName());

            return row;
        }

        static protected class ViewHolder
        {
            public ImageView icon;
            public TextView descView;
            public TextView dimosView;
            public TextView nomosView;
            public TextView countryView;
        }
	}
}
