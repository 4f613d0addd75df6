/*
 * Lists the routes stored in TrackDatabase and lets the user check, show or hide, edit, delete and
 * chart them, export them to GPX or KML, download map tiles for them, and import online adventures
 * through AdventureLoader callbacks. The checked state is saved in Preferences as the ids of
 * unchecked routes. onCreate and reloadList mark each route checked unless its id is in that list,
 * and saveHiddenRoutes writes the list back. Each menu action first saves that list and then fills
 * selectedIds through collectSelectedIds. Export runs on a worker thread and passes its work
 * through static fields and a static Handler, which shows the result toast.
 */
package sollerix.toponavigator.maps;

import sollerix.toponavigator.maps.data.AdventureLoader;
import sollerix.toponavigator.maps.data.ExportWriter;
import sollerix.toponavigator.maps.data.JsonResultListener;
import sollerix.toponavigator.maps.data.PlaceRecord;
import sollerix.toponavigator.maps.data.PointStyle;
import sollerix.toponavigator.maps.data.Track;
import sollerix.toponavigator.maps.data.TrackDatabase;
import sollerix.toponavigator.maps.data.Waypoint;
import sollerix.toponavigator.maps.views.ChartView;
import sollerix.toponavigator.maps.views.MapView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;

@SuppressLint("SimpleDateFormat")
public class RoutesManager extends Activity implements JsonResultListener {
	/**
	 * Set in onCreate. Dialogs, the export code and the adapter listeners get their Context
	 * through getInstance, so all of them assume onCreate has already run.
	 */
	static RoutesManager instance = null; 
	public ImageButton checkToggle;
	public ImageButton visibleToggle;
	public ImageButton chartButton;
	public TextView headerText;
	/**
	 * Set true by onCreate and reloadList when any route is checked. onPrepareOptionsMenu reads it
	 * to choose between menu items 3 and 4, and the visibility toggle flips it.
	 */
	public boolean allChecked = false;
	/**
	 * Filled by collectSelectedIds with the checked route ids in list order, or with every id when
	 * nothing is checked. It stays null until the first menu action.
	 */
	int[] selectedIds = null;
	private ProgressDialog progressDialog;
	ListView listView = null;
	RouteListAdapter adapter = null;
	View headerView = null;
	boolean initialized = true;
	/**
	 * 1 selects GPX and 2 selects KML in runExport's worker. The worker sets it back to 0 when it
	 * finishes. It is static so the thread and the listeners share it.
	 */
	private static int exportMode = 0;
	private static String exportStamp = "";
	/**
	 * showExportResult treats null as success and any other value as failure.
	 */
	private static String exportResult = null;
	private static String exportPath = null;

	public static RoutesManager getInstance() {
		return instance;
	}
	/**
	 * The stored time is in seconds and is multiplied by 1000 because SimpleDateFormat.format
	 * takes a Number as milliseconds. The result becomes the base name of the export file.
	 */
	private View.OnClickListener kmlExportListener = new View.OnClickListener() { 
		@Override
		public void onClick(View v) {
			long timestamp = PlaceRecord.currentTimeSeconds();
			String tmStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(timestamp * 1000L);
			exportMode = 2; 
			exportStamp = tmStamp;
			runExport();
		}
	};
	private View.OnClickListener gpxExportListener = new View.OnClickListener() { 
		@Override
		public void onClick(View v) {
			long timestamp = PlaceRecord.currentTimeSeconds();
			String tmStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(timestamp * 1000L);
			exportMode = 1; 
			exportStamp = tmStamp;
			runExport();
		}
	};
	/**
	 * Writes nothing and leaves exportResult and exportPath unchanged when the database returns no
	 * file or buildExportDocument returns null. Only the routes in selectedIds are included, or
	 * all routes when selectedIds is null.
	 */
	private void exportKml(String timeStamp) {
		File kmlFile = TrackDatabase.getInstance().getKmlFile(timeStamp + ".kml");
		if (kmlFile != null) {
			ExportWriter.ExportDocument exDoc = buildExportDocument(timeStamp, selectedIds);
			if (exDoc != null) {
				exportResult = ExportWriter.exportKml(kmlFile, exDoc, App.getContext(), timeStamp);
				exportPath = kmlFile.getAbsolutePath(); 
			}
		}
	}
	/**
	 * Follows the same flow as exportKml, but the GPX writer takes no timestamp argument.
	 */
	private void exportGpx(String timeStamp) {
		File gpxFile = TrackDatabase.getInstance().getGpxFile(timeStamp + ".gpx");
		if (gpxFile != null) {
			ExportWriter.ExportDocument exDoc = buildExportDocument(timeStamp, selectedIds);
			if (exDoc != null) { 
				exportResult = ExportWriter.exportGpx(gpxFile, exDoc, App.getContext());
				exportPath = gpxFile.getAbsolutePath(); 
			}
		}
	}
	/**
	 * Shows an indeterminate progress dialog that cannot be cancelled, then does the file work on
	 * a new thread so the UI stays responsive. The format comes from exportMode and the file name
	 * from exportStamp, both set by the calling listener.
	 */
	private void runExport() {
		Context instance = RoutesManager.getInstance();
		progressDialog = ProgressDialog.show(
				instance, 
				instance.getString(R.string.exporting_title),  
				instance.getString(R.string.please_wait), 
				true, false);
		new Thread() {
			@Override
			public void run() {
				switch (exportMode) {
				case 1: exportGpx(exportStamp); break;
				case 2: exportKml(exportStamp); break;
				}
				// The message goes to resultHandler, which runs showExportResult on the Looper it
				// was bound to when the class was initialized rather than on this worker thread.
				resultHandler.sendEmptyMessage(0);
				progressDialog.dismiss();
				exportMode = 0;
			}
		}.start();
	}
	/**
	 * The message content is ignored, so any message shows the latest export result.
	 */
	private static Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			showExportResult();
		}
	};
	/**
	 * The text is the OK or Failed string, a newline, and the absolute path of the last export
	 * file.
	 */
	private static void showExportResult() {
		String msg = (exportResult == null ? App.getContext().getString(R.string.export_OK) : App.getContext().getString(R.string.export_Failed)) 
		+ "\n" + 
		exportPath;
		Toast toast = Toast.makeText(App.getContext(), msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);		
		toast.show();
	}
	/**
	 * Asks for confirmation first. Only the positive button deletes anything; cancel just closes
	 * the dialog.
	 */
	private View.OnClickListener deleteAllListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(RoutesManager.getInstance());
			builder.setTitle(R.string.warn_route_delete_all_Title);
			builder.setMessage(R.string.warn_route_delete_all_Message);
			builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					deleteAllRoutes();
				}
			});
			builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			builder.show();
		}
	};
	/**
	 * Recounts checkedCount from the item flags before choosing what to chart. With nothing
	 * checked, every route is charted. Otherwise only the checked routes are, in list order. For
	 * example, with five items where items 1 and 3 are checked, the chart gets {items[1],
	 * items[3]}.
	 */
	private View.OnClickListener chartListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (adapter != null) {
				PointStyle[] checkedRoutes = null;
				adapter.checkedCount = 0;
				for (int i = 0; i < adapter.items.length; i++) if (adapter.items[i].selected) adapter.checkedCount++;
				if (adapter.checkedCount < 1) {
					checkedRoutes = new PointStyle[adapter.items.length];
					for (int i = 0, j = 0; i < adapter.items.length; i++, j++) checkedRoutes[j] = adapter.items[i];
				}
				else {
					checkedRoutes = new PointStyle[adapter.checkedCount];
					for (int i = 0, j = 0; i < adapter.items.length; i++) 
					if (adapter.items[i].selected) checkedRoutes[j++] = adapter.items[i]; 
				}
				// An empty adapter gives a zero-length array, so no chart is opened.
				if (checkedRoutes != null && checkedRoutes.length > 0) ChartView.showChart(RoutesManager.this, checkedRoutes, true);
			}
		}
	};
	/**
	 * Inverts the checked state of each enabled route and counts the routes that end up checked.
	 * Disabled rows keep their flag and are not counted. notifyDataSetChanged fires the observer
	 * registered in reloadList, which shows or hides the chart button.
	 */
	private View.OnClickListener toggleCheckListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (adapter == null) return;
			adapter.checkedCount = 0;
			for (int i = 0; i < adapter.items.length; i++) {
				if (adapter.items[i].enabled) {
					adapter.items[i].selected = !adapter.items[i].selected;
					if (adapter.items[i].selected) adapter.checkedCount++;
				}
			}
			adapter.notifyDataSetChanged();
			// Sets the flag that makes the map repaint.
			MapView.getInstance().redraw = true;
		}
	};
	/**
	 * Flips the visibility of each enabled route and stores each new value through
	 * setRouteVisible. Because every route is inverted on its own, routes that were mixed stay
	 * mixed rather than all becoming the same.
	 */
	private View.OnClickListener toggleVisibleListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (adapter != null) {
				allChecked = !allChecked;
				for (int i = 0; i < adapter.items.length; i++) {
					if (adapter.items[i].enabled) {
						adapter.items[i].visible = !adapter.items[i].visible;
						TrackDatabase.getInstance().setRouteVisible(adapter.items[i].index, adapter.items[i].visible);
					}
				}
				adapter.notifyDataSetChanged();
				MapView.getInstance().redraw = true;
			}
		}
	};
	/**
	 * Any exception from opening the options menu is swallowed.
	 */
	public void openMenu() {
		try {
			super.openOptionsMenu();
		} catch (Exception ex) {
		}
	}
	/**
	 * Reads the route list again from the database instead of the adapter, so routes that are not
	 * shown are deleted too. It then closes the activity.
	 */
	private void deleteAllRoutes() {
		PointStyle[] routes = TrackDatabase.getInstance().getRoutes(false);
		int	n = routes.length;
		if (n > 0)
			for (int i = 0; i < n; i++) TrackDatabase.getInstance().deleteRoute(routes[i].index);
		MapView.getInstance().redraw = true;
		finish();
	}
	/**
	 * Returns null when the database has no routes. A null cIds exports every route; otherwise
	 * only routes whose index appears in cIds are exported. For example, cIds {4, 9} with stored
	 * indexes 2, 4 and 7 exports only route 4. Routes whose track or placemark comes back null are
	 * skipped.
	 */
	ExportWriter.ExportDocument buildExportDocument(String fileTitle, int[] cIds) {
		PointStyle[] routes = TrackDatabase.getInstance().getRoutes(false);
		int	n = routes == null ? 0 : routes.length;
		if (n <= 0) return null;
		ExportWriter.ExportDocument doc = new ExportWriter.ExportDocument();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (int i = 0; i < n; i++) {
			boolean liveCheck =  cIds == null;
			if (!liveCheck) for (int j = 0; j < cIds.length; j++) {
				if (cIds[j] == routes[i].index) {
					liveCheck = true;
					break;
				}
			}
			if (liveCheck) {
				Track t = TrackDatabase.getInstance().loadTrack(routes[i].index);
				if (t != null) {
					// Each placemark is named after the route's timestamp, which is in seconds and
					// is scaled to milliseconds for the formatter.
					ExportWriter.ExportPlacemark exMark = t.toPlacemark(sdf.format(routes[i].timestamp * 1000L));
					if (exMark != null) doc.tracks.add(exMark);
				}
			}
		}
		doc.creator = "TopNavigator Android";
		return doc;
	}
	/**
	 * Param 0 carries the adventure list from the bounds query started in onOptionsItemSelected.
	 * Param 1 carries one adventure's track, with the RouteInfo that requested it passed back as
	 * questContext. An empty error string means success.
	 */
	@Override
	public void onResult(JsonObject jContent, int param, String error, Object questContext) {
		if (error.length() == 0 && jContent != null) {
			if (param == 0) {
				// Entries are read under the keys "0", "1" and so on, and the scan stops at the
				// first missing key. If the keys are 0, 1 and 3, only entries 0 and 1 are read.
				for (int i = 0; i < 1000000; i++) {
					String key = String.valueOf(i);
					if (jContent.has(key)) {
						JsonObject jRoute = (JsonObject)jContent.get(key);
						RouteInfo route = new RouteInfo(jRoute);
						// Each accepted entry starts its own loader. That loader's result comes
						// back here with param 1 and is passed to RouteInfo.loadTrack.
						if (route.valid && route.activityType < 199) {
							AdventureLoader load = new AdventureLoader(RoutesManager.this, route.path, route);
							load.start();
						}
					}
					else break;
				}
				// The progress dialog belongs to the UI thread, so it is dismissed and the
				// activity is closed there once every per-route loader has been started.
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (progressDialog != null) progressDialog.dismiss();
						finish();
					}
				});
			}
			else if (param == 1) {
				((RouteInfo)questContext).loadTrack(jContent);
			}
		}
	}
	/**
	 * Sets the flag on every item, disabled ones included, so checkedCount can be set straight to
	 * either the item count or zero.
	 */
	public void setAllChecked(boolean param) {
		allChecked = param;
		if (adapter != null) {
			for (int i = 0; i < adapter.items.length; i++) adapter.items[i].selected = param;
			adapter.checkedCount =param ? adapter.items.length : 0;
			adapter.notifyDataSetChanged();
		}
	}
	/**
	 * Sleeps for 500 ms on the calling thread, which is the UI thread when called from onResume.
	 * It then builds a new adapter from the database and the saved selection. Dialogs that
	 * captured the old adapter keep using the old items.
	 */
	public void reloadList() {
		try {
			Thread.sleep(500);
		} catch (InterruptedException ignore) { ignore.printStackTrace();
		}
		PointStyle[] routes = TrackDatabase.getInstance().getRoutes(false);
		if (routes != null) {
			int	n = routes.length;
			// The saved ids are the hidden ones. For example, with routes 1, 2 and 3 and saved ids
			// {2}, routes 1 and 3 are checked, checkedCount becomes 2 and allChecked becomes true.
			int[] ids = Preferences.getSelectionRoutes();
			headerText.setText(getString(R.string.routes_list_heading) + " (" + String.valueOf(n) + ")");
			for (int i = 0; i < n; i++) {
				routes[i].selected = true;
				if (ids != null) 
				for (int j = 0; j < ids.length; j++) {
					if (routes[i].index == ids[j]) {
						routes[i].selected = false;
						break;
					}
				}
			}
			adapter = new RouteListAdapter(this, R.layout.route_list_item, routes);
			// Keeps the chart button visible only while at least one route is checked, after every
			// notifyDataSetChanged on this adapter.
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					chartButton.setVisibility(adapter.checkedCount > 0 ? View.VISIBLE : View.GONE);
				}

				@Override
				public void onInvalidated() {
					chartButton.setVisibility(adapter.checkedCount > 0 ? View.VISIBLE : View.GONE);
				}
			});
			// This local variable shadows the field; getListView returns the field, which was set
			// in onCreate.
			ListView listView = getListView();
			allChecked = false;
			adapter.checkedCount = 0;
			for (int i = 0; i < n; i++) {
				if (routes[i].selected) {
					allChecked = true;
					adapter.checkedCount++;
				}
			}
			chartButton.setVisibility(adapter.checkedCount > 0 ? View.VISIBLE : View.GONE);
			listView.setAdapter(adapter);
		}else {
			headerText.setText(getString(R.string.routes_list_heading) + " (0)");
			ListView listView = getListView();
			allChecked = false;
			chartButton.setVisibility(View.GONE);
			listView.setAdapter(null);
			adapter = null;
		}

	}
	public ListView getListView() {
		return listView;
	}
	/**
	 * Depends on collectSelectedIds having run first. The first selected id is matched to its
	 * adapter item and its track is loaded. With several ids, the dialog edits them together; with
	 * one id, it edits that route's PointStyle directly. firstRoute stays null if the id is not in
	 * the adapter.
	 */
	public void editRoute() {
		if (adapter == null) return;
		final RouteListAdapter routeAdapter = adapter;			
		if (selectedIds == null || selectedIds.length == 0)
		return;
		
		PointStyle firstRoute = null;
		for (int i = 0; i < routeAdapter.items.length; i++)
		if (routeAdapter.items[i].index == selectedIds[0]) {
			firstRoute = routeAdapter.items[i];
			break;
		}
		Track firstTrack = TrackDatabase.getInstance().loadRoute(selectedIds[0]);
		if (selectedIds.length > 1) {
			TrackPropertiesDialog dlg = new TrackPropertiesDialog();
			dlg.setTrackIds(selectedIds);
			dlg.setTrack(firstTrack, firstRoute, false);
			dlg.setSaveListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PointStyle tag = (PointStyle)v.getTag();
					for (int i = 0; i < routeAdapter.items.length; i++) {
						// Uses the same rule as collectSelectedIds: when nothing is checked, the
						// edit applies to every route.
						if (routeAdapter.checkedCount == 0 || routeAdapter.items[i].selected) {
							routeAdapter.items[i].color = tag.color;
							routeAdapter.items[i].size = tag.size;
							// An empty label leaves each route's own name unchanged, so a batch
							// edit can change color and width without clearing names.
							if (tag.label.length() > 0) routeAdapter.items[i].label = tag.label;
							TrackDatabase.getInstance().updateRoute(routeAdapter.items[i]);
						}
					}
					MapView.getInstance().redraw = true;
					routeAdapter.notifyDataSetChanged();
				}
			});
			dlg.show(getInstance(), null, true);
		}
		else {
			TrackPropertiesDialog dlg = new TrackPropertiesDialog();
			dlg.setTrack(firstTrack, firstRoute, false);
			dlg.setSaveListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PointStyle tag = (PointStyle)v.getTag(); 
					TrackDatabase.getInstance().updateRoute(tag);
					MapView.getInstance().redraw = true;
					routeAdapter.notifyDataSetChanged();
				}
			});
			dlg.show(getInstance(), firstRoute, true);
		}
	}
	/**
	 * The wording depends on checkedCount. Zero or all checked uses the delete-all text, one
	 * checked names that route, and any other count shows the number. The positive button deletes
	 * every id in selectedIds, so collectSelectedIds must have run first. When nothing is checked,
	 * that means every route.
	 */
	public void confirmDelete() {
		AlertDialog.Builder builder = new AlertDialog.Builder(RoutesManager.getInstance());
		if (adapter != null) {
			final RouteListAdapter routeAdapter = adapter;
			if (routeAdapter.checkedCount == 0 || routeAdapter.checkedCount == routeAdapter.items.length) {
				builder.setTitle(R.string.warn_route_delete_all_Title);
				builder.setMessage(R.string.warn_route_delete_all_Message);
			}
			else if (routeAdapter.checkedCount == 1) {
				String label = "";
				// With exactly one route checked, the loop finds that route's label.
				for (int i = 0; i < routeAdapter.items.length; i++) {
					if (routeAdapter.items[i].selected) {
						label = routeAdapter.items[i].label;
					}
				}
				builder.setTitle(R.string.warn_route_delete_Title);
				builder.setMessage(String.format(RoutesManager.this.getResources().getString(R.string.warn_route_delete_Message), label));
			}
			else {
				builder.setTitle(R.string.warn_route_delete_N_Title);
				builder.setMessage(String.format(RoutesManager.this.getResources().getString(R.string.warn_route_delete_N_Message), routeAdapter.checkedCount));
			}
			builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					for (int i = 0; i < selectedIds.length; i++) 
					TrackDatabase.getInstance().deleteRoute(selectedIds[i]);
					routeAdapter.notifyDataSetChanged();
					// Rebuilds the list from the database so the deleted routes disappear from it.
					RoutesManager.this.reloadList();
					MapView.getInstance().redraw = true;
				}
			});
			builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			builder.show();
		}
	}
	/**
	 * For example, four items with none checked give all four indexes. If only items 0 and 2 are
	 * checked, the result is {items[0].index, items[2].index}. checkedCount is recounted first so
	 * the array size matches the flags.
	 */
	public void collectSelectedIds() {
		if (adapter != null) {
			adapter.checkedCount = 0;
			for (int i = 0; i < adapter.items.length; i++) if (adapter.items[i].selected) adapter.checkedCount++;
			if (adapter.checkedCount < 1) {
				selectedIds = new int[adapter.items.length];
				for (int i = 0, j = 0; i < adapter.items.length; i++, j++) selectedIds[j] = adapter.items[i].index;
			}
			else {
				selectedIds = new int[adapter.checkedCount];
				for (int i = 0, j = 0; i < adapter.items.length; i++) 
				if (adapter.items[i].selected) selectedIds[j++] = adapter.items[i].index; 
			}
		}
	}
	/**
	 * Stores the indexes of the unchecked routes. The array is sized from checkedCount, so
	 * checkedCount must equal the number of checked items; for example, five items with three
	 * checked give an array of two. When nothing is hidden, null is stored instead of an empty
	 * array.
	 */
	public void saveHiddenRoutes() {
		if (adapter != null) {
			int hiddenCount = adapter.items.length - adapter.checkedCount;
			int[] hiddenItems = null;
			if (hiddenCount < 1) 
				hiddenItems = null;
			else {
				hiddenItems = new int[hiddenCount];
				for (int i = 0, j = 0; i < adapter.items.length; i++) 
				if (!adapter.items[i].selected) hiddenItems[j++] = adapter.items[i].index;			
			}
			Preferences.saveSelectionRoutes(hiddenItems);
		}
	}
	/**
	 * Sets the shared instance, marks each route checked unless its id was saved as hidden, and
	 * builds the header, its buttons and the list. No observer is registered on this adapter;
	 * onResume then runs reloadList, which replaces it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocalizedApp.applyLocale(this);
		instance = this;
		PointStyle[] routes = TrackDatabase.getInstance().getRoutes(false);
		int[] ids = Preferences.getSelectionRoutes();
		int	n = routes == null ? 0 : routes.length;
		for (int i = 0; i < n; i++) {
			routes[i].selected = true;
			if (ids != null) 
			for (int j = 0; j < ids.length; j++) {
				if (routes[i].index == ids[j]) {
					routes[i].selected = false;
					break;
				}
			}
		}
		// One inflated layout holds both the header controls and the list, and it becomes the
		// whole content view.
		headerView = getLayoutInflater().inflate(R.layout.route_list_head, null);


		
		headerText = (TextView)headerView.findViewById(R.id.txtHeader);
		checkToggle = (ImageButton)headerView.findViewById(R.id.trackList_track_check_toggle);  
		checkToggle.setOnClickListener(toggleCheckListener);
		chartButton = (ImageButton)headerView.findViewById(R.id.trackList_alt_chart);  
		chartButton.setOnClickListener(chartListener);
		visibleToggle = (ImageButton)headerView.findViewById(R.id.trackList_track_visible_toggle);
		visibleToggle.setOnClickListener(toggleVisibleListener);

		// The field must be set before any RouteListAdapter is built, because the adapter
		// constructor reads it through getListView.
		listView = (ListView)headerView.findViewById(R.id.listViewItems);  
		setContentView(headerView);

		ListView listView = getListView();
		if (routes != null) {
			adapter = new RouteListAdapter(this, R.layout.route_list_item, routes);
			adapter.checkedCount = 0;
			for (int i = 0; i < n; i++) {
				if (routes[i].selected) {
					allChecked = true;
					adapter.checkedCount++;
				}
			}
		}
		
		// n is 0 when the database returned no routes.
		headerText.setText(getString(R.string.routes_list_heading) + " (" + String.valueOf(n) + ")");

		ImageButton btnMenu = (ImageButton)headerView.findViewById(R.id.trackList_menu); 
		btnMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openMenu();
			}

		}); 
		  
		
		
		listView.setAdapter(adapter);
		
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mnu_data, menu);
		return true;
	}
	/**
	 * Saving the hidden ids and collecting selectedIds before the switch means every action sees
	 * the current selection, and that selection is also persisted.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean state = true;
		saveHiddenRoutes();
		collectSelectedIds();
		switch (item.getItemId()) { 
		case R.id.data_set_check: 
		case R.id.data_set_uncheck:
			setAllChecked(item.getItemId() == R.id.data_set_check);
			break;
		case R.id.data_prop:
			editRoute();
			break;
		case R.id.data_delete:
			confirmDelete();
			break;
		// Queries adventures inside the map's visible bounds in latitude and longitude. The dialog
		// is dismissed later, in onResult with param 0.
		case R.id.mnuDnldAdventures: 
			progressDialog = ProgressDialog.show(
					this, 
					getString(R.string.importing_title), 
					getString(R.string.please_wait), 
					true, false);

			RectF bnds = MapView.getInstance().getScreenBoundsinLatLng();
			AdventureLoader load = new AdventureLoader(this, bnds.left, bnds.top, bnds.right, bnds.bottom, null);
			load.start();
			break;
		// The tile download needs the network and covers the routes in selectedIds.
		case R.id.mnu_download_tiles:
			if (MapActivity.getInstance().isNetworkAvailable()) {
				new DownloadTrackTilesDialog(this, MapView.getInstance(), selectedIds, true).showDownloadDialog();
			}
			else {
				Toast toast = Toast.makeText(App.getContext(), getString(R.string.Download_Not_available), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);		
				toast.show();
			}
			break;
		default:
			state = super.onOptionsItemSelected(item);
			break;
		}
		return state;
	}
	@Override
	public void onPause() {
		super.onPause();
		saveHiddenRoutes();
	}
	/**
	 * Items are addressed by their position in the mnu_data menu resource, so reordering that
	 * resource changes which entries these lines affect. Item 3 is shown only when there are
	 * routes and allChecked is false, and item 4 only when allChecked is true.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean haveTracks = adapter != null && adapter.items != null && adapter.items.length > 0;
		menu.getItem(0).setTitle(getResources().getString(R.string.titleSaveRoute));
		menu.getItem(1).setVisible(false);
		menu.getItem(2).setVisible(false);
		menu.getItem(3).setVisible(haveTracks && !allChecked);
		menu.getItem(4).setVisible(haveTracks && allChecked);
		menu.getItem(5).setVisible(true);
		menu.getItem(6).setVisible(MapActivity.getInstance().isNetworkAvailable());
		menu.getItem(6).setTitle(getResources().getString(R.string.data_getRouteTiles));
		menu.getItem(7).setVisible(false);
		return true;
	}
	/**
	 * Also runs right after onCreate, so the list shown always comes from reloadList.
	 */
	@Override
	public void onResume() {
		super.onResume();
		reloadList();
	}
	/**
	 * Shares its PointStyle array with the list, so changes to item flags show on the next
	 * notifyDataSetChanged. checkedCount is kept by checkClick and by the activity's own recounts.
	 */
	private static class RouteListAdapter extends ArrayAdapter {
		protected int layoutId;
		protected PointStyle[] items;
		public int checkedCount = 0;
		protected static class ViewHolder {
			public TextView description;
			public ImageButton checkButton;
			public ImageButton visibleButton;
			public ImageButton locateButton;
			public ImageButton lineButton;
			public ImageView typeIcon;
		}
		protected Context context;
		protected ListView listView;

		/**
		 * Reads a static int field by name through reflection and returns -1 if the lookup fails.
		 * The object passed to getInt is ignored for a static field such as an R.drawable
		 * constant.
		 */
		public static int getIntConstant(String classKey, Class<?> cReference) {
			int fieldValue = -1;
			try {
				Field field = cReference.getDeclaredField(classKey);
				fieldValue = field.getInt(field);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return fieldValue;
		}
		/**
		 * The context must be a RoutesManager whose list view is already set, because the
		 * constructor casts it and keeps that list for finding row positions.
		 */
		public RouteListAdapter (Context context, int textViewResourceId, PointStyle[] objects) {
			super(context, textViewResourceId, objects);
			RoutesManager manager= (RoutesManager)context;
			items = objects;
			layoutId = textViewResourceId;
			this.context = context;
			listView = manager.getListView();
		}
		/**
		 * Returns null for any position outside the array, which the click handlers use as a
		 * guard.
		 */
		public PointStyle getRoute(int position) {
			if (position < 0 || position >= items.length) return null;
			return items[position];
		}
		@Override
		public Object getItem(int position) {
			return this.getRoute(position);
		}
		/**
		 * The tapped button's parent is the row view, and the list maps that row to a position.
		 * The new visibility is stored in the database straight away.
		 */
		private View.OnClickListener visibleClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = listView.getPositionForView((View) v.getParent());
				PointStyle route = getRoute(position);
				if (route != null) {
					route.visible = !route.visible;
					TrackDatabase.getInstance().setRouteVisible(route.index, route.visible);
					notifyDataSetChanged();
				}
			}
		};
		/**
		 * Adjusts checkedCount before flipping the flag so the count stays equal to the number of
		 * checked items.
		 */
		private View.OnClickListener checkClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = listView.getPositionForView((View) v.getParent());
				PointStyle route = getRoute(position);
				if (route != null) {
					if (route.selected) checkedCount--;
					else checkedCount++;
					route.selected = !route.selected;
					notifyDataSetChanged();
				}
			}
		};
		/**
		 * After the user confirms, the route is deleted from the database and marked disabled, so
		 * its row stays in the list with its controls disabled until the next reload.
		 */
		private View.OnClickListener deleteClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = listView.getPositionForView((View) v.getParent());
				final PointStyle route = getRoute(position - 1);
				if (route != null) {
					final RouteListAdapter routeAdapter = RouteListAdapter.this;
					final RoutesManager localParent = RoutesManager.getInstance();
					AlertDialog.Builder builder = new AlertDialog.Builder(localParent);
					builder.setTitle(localParent.getString(R.string.warn_route_delete_Title));
					builder.setMessage(String.format(localParent.getString(R.string.warn_route_delete_Message), route.label));
					builder.setPositiveButton(localParent.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							TrackDatabase.getInstance().deleteRoute(route.index);
							route.enabled = false;
							routeAdapter.notifyDataSetChanged();
						}
					});
					builder.setNegativeButton(localParent.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
					builder.show();
				}
			}
		};
		/**
		 * Attached to the description text and all three line buttons. It opens the properties
		 * dialog for that row's route and saves the edited style when the dialog calls back.
		 */
		private View.OnClickListener editClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final RouteListAdapter routeAdapter = RouteListAdapter.this;
				int position = listView.getPositionForView((View) v.getParent());
				final PointStyle route = getRoute(position);
				if (route != null) {
					TrackPropertiesDialog dlg = new TrackPropertiesDialog();
					dlg.setTrack(TrackDatabase.getInstance().loadRoute(route.index), route, false);
					dlg.setSaveListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							PointStyle tag = (PointStyle)v.getTag();
							TrackDatabase.getInstance().updateRoute(tag);
							MapView.getInstance().redraw = true;
							routeAdapter.notifyDataSetChanged();
						}
					});
					dlg.show(RoutesManager.getInstance(), route, true);
				}
			}
		};
		/**
		 * Closes this screen first and then adds the route's track as a layer on the map.
		 */
		private View.OnClickListener locateClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = listView.getPositionForView((View) v.getParent());
				PointStyle route = getRoute(position);
				if (route != null) {
					RoutesManager.getInstance().finish();
					Track track = TrackDatabase.getInstance().loadRoute(route.index);
					if (track != null) {
						MapView.getInstance().addTrackLayer(track.toLayer());
						MapView.getInstance().redraw = true;
					}
				}
			}
		};
		/**
		 * Listeners are attached only when a row is first inflated, because they read the position
		 * at click time; recycled rows reuse them through the ViewHolder.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = null;
			ViewHolder holder;
			if (convertView == null) {
				row = ((Activity)context).getLayoutInflater().inflate(layoutId, parent, false);

				holder = new ViewHolder();

				holder.checkButton = (ImageButton)row.findViewById(R.id.trackList_track_btn_Check);
				holder.visibleButton = (ImageButton)row.findViewById(R.id.trackList_track_btn_Visible);

				holder.description = (TextView)row.findViewById(R.id.trackList_desc);
				holder.typeIcon = (ImageView)row.findViewById(R.id.imageRouteType);

				holder.checkButton.setOnClickListener(checkClick);
				holder.visibleButton.setOnClickListener(visibleClick);
				holder.description.setOnClickListener(editClick);

				holder.locateButton = (ImageButton)row.findViewById(R.id.trackList_track_btn_locate);
				holder.locateButton.setOnClickListener(locateClick);
				holder.lineButton= (ImageButton)row.findViewById(R.id.trackList_track_btn_line);
				holder.lineButton.setOnClickListener(editClick);
				((ImageButton)row.findViewById(R.id.trackList_track_btn_line1)).setOnClickListener(editClick);
				((ImageButton)row.findViewById(R.id.trackList_track_btn_line2)).setOnClickListener(editClick);
				row.setTag(holder);
			} else {
				row = convertView;
				holder = (ViewHolder)row.getTag();
			}

			PointStyle route = items[position];
			holder.visibleButton.setImageDrawable(context.getResources().getDrawable(route.visible ? R.drawable.visible : R.drawable.invisible));
			holder.checkButton.setImageDrawable(context.getResources().getDrawable(route.selected ? R.drawable.checked : R.drawable.unchecked)); 

			// Levels 0 to 9 are built-in routing modes, and 0 or any unlisted value uses the
			// faster icon. Levels of 10 and above name a drawable resource. For example, level
			// 2513 gives 2503, so main is 25 and rem is 3, and the key is "activity_25_3". A
			// missing resource gives -1.
			int icon = R.drawable.routing_faster;

			if (route.level < 10) {
				switch (route.level) {
				case 0:
				default: icon = R.drawable.routing_faster; break;
				case 1: icon = R.drawable.routing_shorter; break;
				case 2: icon = R.drawable.routing_suv; break;
				case 3: icon = R.drawable.routing_4x4; break;
				case 4: icon = R.drawable.routing_extreme4x4; break;
				case 5: icon = R.drawable.routing_hiking; break;
				}
			}
			else  {
				// Downloaded adventures: icon resource is looked up by activity type and difficulty
				icon = route.level - 10;
				int rem = icon % 100;
				int main = (icon - rem) / 100;
				String key = String.format("activity_%d_%d", main, rem);
				icon = getIntConstant(key, R.drawable.class);
			}
			holder.typeIcon.setImageResource(icon);

			holder.description.setText(route.label);
			// colorMode 0 paints the line swatch in the route's color; any other mode shows the
			// color ramp drawable.
			if (route.colorMode == 0) {
				holder.lineButton.setBackgroundColor(route.color);
			}
			else holder.lineButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.color_ramp));
			// LayoutParams heights are in pixels, so the route size sets the swatch thickness
			// directly.
			holder.lineButton.getLayoutParams().height = route.size;
			holder.lineButton.requestLayout();
			// Rows marked disabled by deleteClick can no longer be checked, hidden or edited from
			// their text.
			holder.checkButton.setEnabled(route.enabled);
			holder.visibleButton.setEnabled(route.enabled);
			holder.description.setEnabled(route.enabled);

			return row;
		}
	}

	/**
	 * Holds one adventure entry from the online list. It is valid only when name_GR and path are
	 * non-empty and both difficulty and activity_type are non-negative. Any parse exception marks
	 * it invalid.
	 */
	public class RouteInfo {
		public boolean valid = false;
		public String nameGr = "";
		public String nameEn = "";
		public String descriptionGr = "";
		public String descriptionEn = "";
		public String path = "";
		public int activityType = -1;
		public int difficulty = -1;
		/**
		 * Starts as opaque black so the header's RGB parts can be OR-ed into the low bytes.
		 */
		public int color = 0xFF000000;

		public RouteInfo(JsonObject json) {
			try {
				if (json.has("name_GR")) nameGr = json.get("name_GR").getAsString();
				if (json.has("name_EN")) nameEn = json.get("name_EN").getAsString();
				if (json.has("description_GR")) descriptionGr = json.get("description_GR").getAsString();
				if (json.has("description_EN")) descriptionEn = json.get("description_EN").getAsString();
				if (json.has("path")) path = json.get("path").getAsString();
				if (json.has("activity_type")) activityType = json.get("activity_type").getAsInt();
				if (json.has("difficulty")) difficulty = json.get("difficulty").getAsInt();
				valid = nameGr.length() > 0 && path.length() > 0 && difficulty > -1 && activityType > -1; 
				
			} catch(Exception ex) {
				valid = false;
			}
		}
		/**
		 * Does nothing without header, data and data.coor. For example, colorR 255, colorG 128 and
		 * colorB 0 give 0xFFFF8000. A known activity group then replaces that color completely.
		 */
		public void loadTrack(JsonObject json) {
			if (!json.has("header") || !json.has("data")) return;
			JsonObject header = json.get("header").getAsJsonObject();
			JsonObject data = json.get("data").getAsJsonObject();
			if (!data.has("coor")) return;
			JsonObject coords = data.get("coor").getAsJsonObject();
			
			if (header.has("colorR")) color |= header.get("colorR").getAsInt() * 0x00010000;
			if (header.has("colorG")) color |= header.get("colorG").getAsInt() * 0x00000100;
			if (header.has("colorB")) color |= header.get("colorB").getAsInt();
			
			// For a non-negative type this is the tens group. For example, activityType 37 gives
			// group 3 and the color 0xFF004000.
			switch ((activityType - (activityType % 10)) / 10) {
			case 1: color = 0xFFFF00FF; break;
			case 3: color = 0xFF004000; break;
			case 4: color = 0xFF804000; break;
			case 7: color = 0xFF008000; break;
			case 10: color = 0xFF00FFFF; break;
			};
			Track track = null;
			// Points are read under the keys "0", "1" and so on until the first missing key. x is
			// longitude, y is latitude and z is altitude. A point missing any of these is skipped
			// without ending the scan. The first valid point creates the track.
			for (int i = 0; i < 1000000; i++) {
				String key = String.valueOf(i);
				if (coords.has(key)) {
					JsonObject point = (JsonObject)coords.get(key);
					Waypoint tp = new Waypoint();
					if (point.has("x") && point.has("y") && point.has("z")) {
						tp.setLatitude(point.get("y").getAsDouble());
						tp.setLongitude(point.get("x").getAsDouble());
						tp.setAltitude(point.get("z").getAsDouble());
						if (track != null) track.appendPoint(tp);
						else track = new Track(tp);
					}
				}
				else break;
			} 
			if (track != null) {
				track.setLineColor(color);
				track.setName(nameGr + "|" + path);
				// Type code packs activity type and difficulty
				track.setType(activityType * 100 + 10 + difficulty);
				// The finished track is added straight to the map under the name "nameGr|path".
				// For example, activityType 25 with difficulty 3 gives the type 2513.
				MapView.getInstance().addTrack(track);
			}
		}
	}
}
