/*
 * Runs the main map screen. It wires the MapView, a side-panel fragment and a place-finder
 * fragment into the main layout, and drives the options menu. It also routes elevation lookups,
 * track imports and waypoint dialogs back into the map. A static instance pointer and static
 * import state let a worker thread and later callbacks reach the live activity. Elevation requests
 * leave through ElevationFetcher and return in onHeightResult, where the fetcher's zoom value (1
 * or 2) decides whether a new waypoint dialog opens or an altitude is applied. Panels are shown
 * and hidden with TranslateAnimation or the inner ResizeAnimation, which rewrites layout params on
 * every frame.
 */
package sollerix.toponavigator.maps;

import sollerix.toponavigator.maps.analytics.RecordingCache;
import sollerix.toponavigator.maps.data.ElevationCallback;
import sollerix.toponavigator.maps.data.ElevationFetcher;
import sollerix.toponavigator.maps.data.ExportWriter;
import sollerix.toponavigator.maps.data.GpsTracker;
import sollerix.toponavigator.maps.data.OrientationListener;
import sollerix.toponavigator.maps.data.PlacesDatabaseHelper;
import sollerix.toponavigator.maps.data.TrackDatabase;
import sollerix.toponavigator.maps.data.Waypoint;
import sollerix.toponavigator.maps.herrco.HerrcoTrackDatabase;
import sollerix.toponavigator.maps.herrco.HerrcoTracksActivity;
import sollerix.toponavigator.maps.views.MapMotionListener;
import sollerix.toponavigator.maps.views.MapView;
import sollerix.toponavigator.maps.views.PlaceFinderFragment;
import sollerix.toponavigator.maps.views.RecordingTabsFragment;
import sollerix.toponavigator.maps.views.StateButton;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Implements ElevationCallback so that every ElevationFetcher started here reports back through
 * onHeightResult.
 */
public class MapActivity extends FragmentActivity implements ElevationCallback {
    
	/**
	 * Set in onCreate to the most recently created activity. It stays null until the first
	 * onCreate, and showImportResult dereferences it.
	 */
	private static MapActivity instance = null;
    /**
     * Gates showActiveNotification: while it is false, pausing posts no notification. Nothing in
     * this class changes it.
     */
    public static boolean notifyEnabled = false;
	/**
	 * Import state shared between importTrackFile's worker thread and showImportResult. The path
	 * is written before the thread starts. importResult stays null until a parser returns, and it
	 * also stays null when the extension matches none of the three handled ones.
	 */
	private static String importFilePath = "";
	private static ExportWriter.ImportResult importResult = null;
	/**
	 * A Handler built with no arguments binds to the looper of the thread that runs this static
	 * initializer. The import thread only sends it an empty message, so showImportResult's toast
	 * and reload run on that looper thread instead of the worker.
	 */
	private static Handler importHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
	        showImportResult();
		}
	};
	/**
	 * Kept as a field so the import worker thread can dismiss the dialog when parsing ends.
	 */
	private ProgressDialog progressDialog;
	/**
	 * True between startHerrcoRecording and stopHerrcoRecording. It changes exitApp's cleanup
	 * path, the back-button behaviour, and which start or stop menu item is visible.
	 */
	private boolean herrcoRecording; 
	/**
	 * Looked up in onCreate only for the Herrco client type and otherwise left null, which is why
	 * every use checks for null.
	 */
	StateButton hercoAddButton;
	RecordingTabsFragment sidePanelFragment;
	private PlaceFinderFragment findOnMapFragment;
	/**
	 * The last orientation seen; onConfigurationChanged closes the open panels only when the new
	 * value differs. -1 means nothing has been recorded yet.
	 */
	public int lastOrientation = -1;
	/**
	 * The visibility last requested through toggleSidePanel or showFindOnMapAt. It is recorded
	 * when the animation is started, not when it ends.
	 */
	private boolean findOnMapVisible = false, sidePanelVisible = false;
	/**
	 * finishing is set by exitApp so that onPause does not post the notification while the
	 * activity is shutting down.
	 */
	boolean created = false, finishing = false;
	/**
	 * The same id is used to post and to cancel, so at most one notification from this activity is
	 * live at a time.
	 */
	int notificationId = 1;
	MapView mapView = null;
	/**
	 * When true, showImportResult ends the activity with RESULT_CANCELED after an import instead
	 * of reloading tracks. Nothing in this class sets it.
	 */
	boolean calledForResult = false;
	/**
	 * When true, showFindOnMapAt adds the height of the titleMain view to the vertical margin.
	 */
	private boolean hasTitleBar = false;
	/**
	 * Holds the GPS and WiFi preferences encoded as a sum (GPS adds 1, WiFi adds 2, so the range
	 * is 0 to 3). The starting value of -1 matches no mode, so the first onResume always calls
	 * startLocationUpdates.
	 */
	private int lastNetworkMode = -1;
	/**
	 * Set once stopSplashService has run, so that later scheduleSplashStop calls post nothing.
	 */
	private boolean splashStopped = false;
	
	private void openKeyActivation() {
		Intent gpsIntent = new Intent(this, Activate_Key.class);
		startActivity(gpsIntent);
	}

	/**
	 * Runs on the handler's looper after the import thread finishes. Only a non-null, successful
	 * result formats the path, track count and point count into the OK message; any other outcome
	 * shows the failure text with the path on a second line. The activity then either ends, if it
	 * was started for a result, or reloads the map's tracks.
	 */
	private static void showImportResult() {
		String msg;
		if ((importResult != null) && (importResult.hasChanges()))
			msg = MessageFormat.format(App.getContext().getString(R.string.traces_import_OK), new Object[] {
					importFilePath, importResult.addedTracks, importResult.addedWaypoints});
		else
			msg = App.getContext().getString(R.string.traces_import_Failed) + "\n" + importFilePath;
		Toast info = Toast.makeText(App.getContext(), msg, Toast.LENGTH_LONG);
		info.setGravity(Gravity.CENTER, 0, 0);
		info.show();
		if (instance.calledForResult) {
			Intent data = new Intent();
			instance.setResult(RESULT_CANCELED, data);
			instance.exitApp();
		} else
			MapView.getInstance().reloadTracks();
	}
	
	/**
	 * Returns the text between the last '/' and the last '.'. For example,
	 * "/sdcard/tracks/walk.gpx" gives "walk", and "walk.gpx" with no slash starts at index 0 and
	 * also gives "walk". The input needs a '.' after the last '/'; otherwise the end index is -1
	 * or lies before the start, and substring throws.
	 */
	public static String fileBaseName(String pathname) {
		return pathname.substring(pathname.lastIndexOf('/') + 1, pathname.lastIndexOf('.'));
    }

	/**
	 * On the first call it creates the side-panel fragment sized by offset, attaches it under
	 * fragment_holder and runs a second chain of calls on it, and then returns false. On later
	 * calls, a show value of 1 or -1 selects one of two call chains on the fragment, and 0 does
	 * nothing.
	 */
	private boolean toggleSidePanelAt(float offset, int show) {
		boolean result = false;
		if (sidePanelFragment == null) {
        	sidePanelFragment = RecordingTabsFragment.newInstance((int) offset);
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_holder, sidePanelFragment).commitAllowingStateLoss();
			getSupportFragmentManager().beginTransaction().hide(sidePanelFragment).commitAllowingStateLoss();
		} else if (show != 0) {
			android.support.v4.app.FragmentTransaction t = (show == 1) ? 
			        getSupportFragmentManager().beginTransaction().show(sidePanelFragment) :
					getSupportFragmentManager().beginTransaction().hide(sidePanelFragment);
			if (t != null) {
				t.disallowAddToBackStack();
				t.commitAllowingStateLoss();
				getSupportFragmentManager().executePendingTransactions();
	        }
			// True when the requested state already equals sidePanelVisible, which still holds the
			// value from before this call.
			result = sidePanelVisible == (show == 1); 
        }
		
		return result;
	}
	
	/**
	 * Works depth-first, deleting each child before its parent. The first failed deletion stops
	 * the walk and returns false, leaving the remaining entries in place. A plain file skips the
	 * loop and is deleted directly.
	 */
	public static boolean deleteRecursive(File f) {
	    if (f != null && f.isDirectory()) {
	        String[] children = f.list();
	        for (int i = 0; i < children.length; i++) {
	            if (!deleteRecursive(new File(f, children[i])))
	            	return false;
	        }
	    }
	    return f.delete();    // a directory is empty by now
	}

	public static MapActivity getInstance() {
		return instance;
	}
	
	/**
	 * Mirrors toggleSidePanelAt for the place-finder fragment under findonmap_holder. On API 11
	 * and later it adds the platform fade animators when findOnMapFragment.isHidden() is true while
	 * showing, or false while hiding.
	 */
	@SuppressLint("InlinedApi")
	private boolean toggleFindOnMap(int show) {
		boolean result = false;

		if (findOnMapFragment == null) {
        	findOnMapFragment = PlaceFinderFragment.newInstance();
			getSupportFragmentManager().beginTransaction().add(R.id.findonmap_holder, findOnMapFragment).commitAllowingStateLoss();
			getSupportFragmentManager().beginTransaction().hide(findOnMapFragment).commitAllowingStateLoss();
		} else if (show != 0) {
			android.support.v4.app.FragmentTransaction t;
			if (show == 1) {
				t = getSupportFragmentManager().beginTransaction().show(findOnMapFragment);
				if ((Build.VERSION.SDK_INT >= 11) && findOnMapFragment.isHidden())
					t = t.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
			} else {
				t = getSupportFragmentManager().beginTransaction().hide(findOnMapFragment);
				if ((Build.VERSION.SDK_INT >= 11) && !findOnMapFragment.isHidden())
					t = t.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
			}
			if (t != null) {
				t.disallowAddToBackStack();
				t.commitAllowingStateLoss();
				getSupportFragmentManager().executePendingTransactions();
	        }
			result = findOnMapVisible == (show == 1);
		}
		
		return result;
	}

	/**
	 * Any parse failure, including null text, yields 0, so a malformed coordinate in a saved
	 * record becomes 0 rather than an exception.
	 */
	private double parseDoubleSafe(String text) {
		double result = 0;
		try {
			result = Double.parseDouble(text);
		} catch (Exception e) {}
		return result;
	}
	
	/**
	 * INVISIBLE keeps the button's layout space, so hiding it does not shift neighbouring views.
	 */
	private void setHercoButtonVisible(boolean visibleState) {
		if (hercoAddButton != null)
			hercoAddButton.setVisibility(visibleState ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * GPS is switched on, navigation started and the map centred before the track begins, and the
	 * view's onResume then runs before the flag is set. The add button starts disabled;
	 * setHercoButtonEnabled enables it later from DOP values. The method always returns true, so
	 * the menu treats the item as handled.
	 */
	private boolean startHerrcoRecording() {
		mapView.enableGpsIfOff();
		mapView.startNavigate();
		mapView.centerOnLocation();
		HerrcoTrackDatabase.startTrack();
		mapView.onResume();
		herrcoRecording = true;
		setHercoButtonVisible(true);
		if (hercoAddButton != null)
			hercoAddButton.setEnabled(false);
		return true;
	}
	
	/**
	 * Does nothing when no recording is running. It always returns true for the menu.
	 */
	private boolean stopHerrcoRecording() {
		if (herrcoRecording) {
			HerrcoTrackDatabase.stopTrack();
			mapView.refreshTracks();
			herrcoRecording = false;
			setHercoButtonVisible(false);
			mapView.onResume();
		}
		return true;
	}
	
	/**
	 * Passes this activity as the argument when adding a point to the current track.
	 */
	private void onHercoAddClicked() {
		HerrcoTrackDatabase.showTrackDialog(this);
	}
	
	private void openActivateWeb() {
		Intent gpsIntent = new Intent(this, Activate_Web.class);
		startActivity(gpsIntent);
	}

	/**
	 * If the companion package is installed, launches it with the map's degrees unit as
	 * COORDINATES and 0 as METRICS. Otherwise it opens the package's store listing with an
	 * ACTION_VIEW intent.
	 */
	private void openGpsInfo() {
		int coordMode = MapView.getInstance().getDegreesUnit();
		Intent gpsIntent = getPackageManager().getLaunchIntentForPackage("sollerix.toponavigator.gpsinfo");
		if (gpsIntent != null) {
			gpsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Bundle extras = new Bundle();
			extras.putInt("COORDINATES", coordMode);
			extras.putInt("METRICS", 0);
			gpsIntent.putExtras(extras);
			startActivity(gpsIntent);
		} else {
			gpsIntent = new Intent(Intent.ACTION_VIEW);
			gpsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			gpsIntent.setData(Uri.parse("market://details?id=sollerix.toponavigator.gpsinfo"));
		    startActivity(gpsIntent);
		}
	}
	
	/**
	 * Shows the notice only while the mapsTnDelete preference is true, and clears the preference
	 * with commit() right after showing, so the notice appears once each time the flag is set.
	 */
	private void showDeleteOldFilesDialog() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    	boolean show = settings.getBoolean("mapsTnDelete", false);

    	if (show) {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage(getString(R.string.msg_delete_old_files))
	               .setPositiveButton(getString(R.string.label_ok), null);
	        AlertDialog alert = builder.create();
	        alert.show();
	        SharedPreferences.Editor editor = settings.edit();
	        editor.putBoolean("mapsTnDelete", false);
	        editor.commit();
    	}
	}

    /**
     * Rebuilds a waypoint from the record kept by RecordingCache and offers it prefilled in
     * WayPointDialog. Coordinate texts that fail to parse become 0. Saving adds the dialog's
     * waypoint to the map and stores the reserved waypoint number.
     */
    private void showSavedMarker() {
        RecordingCache.PhotoRecord r = RecordingCache.getPhotoRecord();
        if (r != null) {
        	Waypoint wpt = new Waypoint();
        	wpt.setLabel(r.name);
        	wpt.setDescription(r.description);
        	wpt.setLatitude(parseDoubleSafe(r.latitude));
        	wpt.setLongitude(parseDoubleSafe(r.longitude));
        	wpt.setAltitude(parseDoubleSafe(r.altitude));
        	wpt.setCaption(r.filePath);
        	wpt.setIconType(r.iconType);
        	
        	// The next number is computed when the dialog opens but stored only when the user
        	// saves, so cancelling leaves the counter unchanged.
        	final int trackWayPtNo = Preferences.getLastTrackWayPtNo() + 1;
        	WayPointDialog wayPtDlg = new WayPointDialog(wpt.getLatitude(), wpt.getLongitude(), wpt.getAltitude());
        	wayPtDlg.setSaveListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The dialog hands back the edited waypoint as the clicked view's tag, so the
					// values the user typed win over the saved record.
					Waypoint wpt = (Waypoint) v.getTag();
		        	MapView.getInstance().addWaypoint(wpt.getIconType(), wpt.getLabel(), wpt.getDescription(), wpt.getLongitude(), wpt.getLatitude(), wpt.getAltitude(), wpt.getCaption());
		        	Preferences.setLastTrackWayPtNo(trackWayPtNo);
				}
			});
        	wayPtDlg.showDialog(this, wpt);
        }
	}
    
    /**
     * Posts an ongoing notification that cannot be swiped away. Tapping it relaunches this
     * activity as a launcher intent with REORDER_TO_FRONT, which brings the existing task forward.
     */
    private void showActiveNotification() {
		if (notifyEnabled) {
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager notificationManager = (NotificationManager) getSystemService(ns);
			String tickerText = getString(R.string.app_name); 
			Notification.Builder builder = new Notification.Builder(this).setSmallIcon(R.drawable.tn6).setTicker(tickerText).setWhen(System.currentTimeMillis());

			Intent notificationIntent = new Intent(this, MapActivity.class);
			notificationIntent.setAction(Intent.ACTION_MAIN);
			notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			Notification notification = builder.setContentTitle(tickerText).setContentText(getString(R.string.app_active)).setContentIntent(contentIntent).build();
			// Plain assignment replaces any flags already on the notification instead of OR-ing
			// into them.
			notification.flags = Notification.FLAG_NO_CLEAR;
			notificationManager.notify(notificationId, notification);
		}
    }

    /**
     * Cancels by the same notificationId used when posting; if nothing is posted, the call has no
     * effect.
     */
    private void cancelNotification() {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager notificationManager = (NotificationManager) getSystemService(ns);
		notificationManager.cancel(notificationId);
    }
	
    // Fetches the elevation of the point; the result offers to add a waypoint there
    public void addWaypointAt(double latitude, double longitude) {
		// Zoom 1 tags this request so that onHeightResult opens a new waypoint dialog when the
		// result arrives.
		ElevationFetcher elevationFetcher = new ElevationFetcher(this, longitude, latitude);
		elevationFetcher.setZoom(1);
		elevationFetcher.start();
    }

    /**
     * Opens the waypoint dialog at the given point with no prefilled waypoint (null), and reserves
     * the next waypoint number the same way showSavedMarker does.
     */
    public void showMarker(double lat, double lon, double alt) {
		final int trackWayPtNo = Preferences.getLastTrackWayPtNo() + 1;
    	WayPointDialog wayPtDlg = new WayPointDialog(lon, lat, alt);
    	wayPtDlg.setSaveListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Waypoint wpt = (Waypoint) v.getTag();
	        	MapView.getInstance().addWaypoint(wpt.getIconType(), wpt.getLabel(), wpt.getDescription(), wpt.getLongitude(), wpt.getLatitude(), wpt.getAltitude(), wpt.getCaption());
	        	Preferences.setLastTrackWayPtNo(trackWayPtNo);
			}
		});
    	wayPtDlg.showDialog(this, null);
    }
    
    /**
     * Per Vibrator.vibrate(long), the length is in milliseconds.
     */
    public void vibrate(int length) {
    	Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    	v.vibrate(length);
    }
    
    /**
     * With waitMore set, the points go to an ElevationFetcher created with zoom 1, so its result
     * later takes case 1 in onHeightResult. Otherwise they are inserted straight into
     * TrackDatabase. Note that insertTrackPoints takes currSeg before firstSeg.
     */
    public void storeTrackPoints(long trackId, 
						    ArrayList<Waypoint> points, boolean[] set,
						    int firstSeg, int currSeg, boolean waitMore) {
    	if (waitMore) {
    		ElevationFetcher fetcher = new ElevationFetcher(this, trackId, points, set, firstSeg, currSeg);
    		fetcher.setZoom(1);
    		fetcher.start();
    	} else 
    		TrackDatabase.getInstance().insertTrackPoints(trackId, points, set, currSeg, firstSeg);
	}
	
	/**
	 * Zoom 2 tags this request so that onHeightResult writes the height into the open waypoint
	 * dialog or into TrackDatabase. The map type and client type travel with the fetcher and are
	 * read back in the callback.
	 */
	public void fetchAltitude(App.ClientType clientType, int mapType, double latitude, double longitude) {
		ElevationFetcher elevationFetcher = new ElevationFetcher(this, longitude, latitude);
		elevationFetcher.setZoom(2);
		elevationFetcher.setMapType(mapType);
		elevationFetcher.setClientType(clientType);
		elevationFetcher.start();
	}

	/**
	 * The fetcher's zoom picks the branch: 1 opens a new waypoint dialog, 2 applies an altitude,
	 * and any other value does nothing. UI work is posted through runOnUiThread, so it runs on the
	 * main thread whichever thread delivers the result.
	 */
	@Override
	public void onHeightResult(final ElevationFetcher fetcher, boolean isOK, final double height) {
		switch (fetcher.getZoom()) {
		case 1:
			// Computed when the result arrives and captured by the save listener, which stores it
			// only if the user saves.
			final int trackWayPtNo = Preferences.getLastTrackWayPtNo() + 1;
			final MapActivity activity = this;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WayPointDialog wayPtDlg = new WayPointDialog(fetcher.getLon(), fetcher.getLat(), fetcher.getHeight());
		        	wayPtDlg.setSaveListener(new android.view.View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Waypoint wpt = (Waypoint) v.getTag();
				        	MapView.getInstance().addWaypoint(wpt.getIconType(), wpt.getLabel(), wpt.getDescription(), wpt.getLongitude(), wpt.getLatitude(), wpt.getAltitude(), wpt.getCaption());
				        	Preferences.setLastTrackWayPtNo(trackWayPtNo);
						}
					});
		        	wayPtDlg.showDialog(activity, null);
					
				}
			});
			break;

		case 2:
			// When a waypoint dialog is open, the height goes into its altitude field. Otherwise
			// the altitude is updated in TrackDatabase, keyed by the fetcher's client and map
			// type.
			if (WayPointDialog.instance != null) {
        		runOnUiThread(new Runnable() {
					@Override
					public void run() {
						WayPointDialog.instance.showAltitude(height);
					}
				});
            } else
            	TrackDatabase.getInstance().updatePointAltitude(fetcher.getClientType(), fetcher.getMapType(), fetcher.getHeight());
			break;
		}
	}

	public void openImageFile(Context context, String fName) {
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		Uri uri = Uri.fromFile(new File(fName));
		intent.setDataAndType(uri, "image/*");
		super.startActivity(intent);
	}

	/**
	 * Forwards to the side-panel fragment, so onCreate must already have created it, which it does
	 * through toggleSidePanelAt.
	 */
	public void onLocationChanged(Location location) {
		sidePanelFragment.onLocationChanged(location);
	}

	/**
	 * Stores the shared import state and shows a cancelable progress dialog whose abort button and
	 * back-cancel both set ExportWriter.aborted. It then parses on a new thread. The worker picks
	 * the parser by extension, clears the abort flag, signals importHandler, dismisses the dialog,
	 * and asks a calling TracksManager or WayPointsManager to refresh on its own UI thread.
	 */
	public void importTrackFile(final String pathName, final Context context) {
		importFilePath = pathName;
		importResult = null;

		// show progress dialog
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(R.string.importing_title);
		progressDialog.setMessage(context.getString(R.string.please_wait));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setButton(context.getString(R.string.mnu_DnldTiles_abortButton), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ExportWriter.aborted = true;
			}
		});
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				ExportWriter.aborted = true;
			}
		});
		progressDialog.show();
		// launch import thread
		new Thread() {
			public void run() {
				String path = importFilePath;
				// fillSegment is true only when the import was started from a TracksManager
				// screen.
				boolean fillSegment = context instanceof TracksManager;
				// Extensions are compared in lower case, so "WALK.GPX" takes the first branch. Any
				// other extension leaves importResult null, and the report then shows failure.
				if (importFilePath.toLowerCase().endsWith(".gpx"))
					importResult = ExportWriter.importGpx(path, fillSegment);
				else if (importFilePath.toLowerCase().endsWith(".kml")) {
					importResult = ExportWriter.parseTrackFile(path, fillSegment);
				} else if (importFilePath.toLowerCase().endsWith(".tml")) {
					importResult = ExportWriter.parseGpxFile(path, fillSegment);
				} 
				// Cleared after parsing so that a cancel during this import does not carry over
				// and abort the next one.
				ExportWriter.aborted = false;
				importHandler.sendEmptyMessage(0);
				progressDialog.dismiss();
				if (context instanceof TracksManager)
					((TracksManager) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							TracksManager.getCurrent().reloadTracks();
						}
					});
		        else if (context instanceof WayPointsManager) {
					((WayPointsManager) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							WayPointsManager.getInstance().refreshList();
						}
					});
				}
			}
		}.start();
	}
	
	/**
	 * The width is the map width times the stored fraction; for example, 1000 px × 0.3 gives 300.
	 * Opening while hidden slides the panel in from -width. Showing while already shown resizes
	 * the holder from its current layout width to the new one. Hiding slides the panel out and
	 * sets it to GONE at the end. While any animation runs, the map's button side is -1;
	 * afterwards it becomes the panel width, or 0 when hidden.
	 */
	public void toggleSidePanel(boolean show) {
		// width and offset hold the same product, one truncated to int and one kept as a float.
		int width = (int) (mapView.getWidth() * Preferences.getChartsWidthPrc());
		float offset = mapView.getWidth() * Preferences.getChartsWidthPrc();
		toggleSidePanelAt(offset, (show) ? 1 : -1);
		// The fragment's view is fetched only after toggleSidePanelAt, which creates the fragment
		// on first use.
		final View view = sidePanelFragment.getView();
		final LinearLayout sidePanel = (LinearLayout) findViewById(R.id.fragment_holder);
		int refWidth = sidePanel.getLayoutParams().width;
		final int newWidth = width;
		if (show) {
			// sidePanelVisible still holds the previous state here; it is only updated at the end
			// of the method.
			if (show != sidePanelVisible) {
				TranslateAnimation anim = new TranslateAnimation( 
							(float) (-newWidth), (float) 0,
		                    (float) 0, (float) 0
				);
				anim.setDuration(500);
				
				anim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationEnd(Animation animation) {
						mapView.setButtonSide(newWidth);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
						mapView.setButtonSide(-1);
					}});
		
				view.startAnimation(anim);
			} else {
        		// Created without an anchor (mode 0), so only the width changes; the height delta
        		// of 0 leaves the height untouched. The size listener copies each frame's width
        		// into the width and keeps the left margin at 0.
        		final ResizeAnimation resize = new ResizeAnimation(sidePanel, refWidth, newWidth, 0, 0);
        		resize.setDuration(500);
        		resize.setSizeListener(new SizeListener() {
					@Override
					public void onSizeChanged(int newWidth, int newHeight) {
						ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) sidePanel.getLayoutParams();
						params.leftMargin = 0;
						params.width = newWidth;
						sidePanel.setLayoutParams(params);
					}
				});
        		resize.setAnimationListener(new Animation.AnimationListener() {

        			@Override
        			public void onAnimationEnd(Animation animation) {
        				MapActivity.this.mapView.setButtonSide(newWidth);
        			}
            		
        			@Override
        			public void onAnimationRepeat(Animation animation) {}

        			@Override
        			public void onAnimationStart(Animation animation) {
        				MapActivity.this.mapView.setButtonSide(-1);
        			}});
        		view.startAnimation(resize);
			}
			view.setVisibility(View.VISIBLE);
		} else if (view.getVisibility() == View.GONE) {
			mapView.setButtonSide(0);
			return;
		} else {
			TranslateAnimation anim = new TranslateAnimation( 
					(float) 0, (float) (-newWidth),
		            (float) 0, (float) 0
			);
			anim.setDuration(500);
			anim.setAnimationListener(new Animation.AnimationListener() {
	
				@Override
				public void onAnimationEnd(Animation animation) {
					view.setVisibility(View.GONE);
					MapActivity.this.mapView.setButtonSide(0);
				}
	
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
	
				@Override
				public void onAnimationStart(Animation animation) {
					MapActivity.this.mapView.setButtonSide(-1);
				}});
	
			view.startAnimation(anim);
		}
		// Recorded at once, so a second call during the 500 ms animation already sees the new
		// state.
		sidePanelVisible = show;
	}
	
	/**
	 * Empty hook; onCreate calls it with true.
	 */
	public void onSidePanelChanged(boolean visible) {
	}
    
	/**
	 * The new fraction is saved first because toggleSidePanel reads it back to size the panel.
	 */
	public void setSidePanelWidth(boolean wVisible, float widthPrc) {
		Preferences.setChartsWidthPrc(widthPrc);
		toggleSidePanel(wVisible);
	}

	/**
	 * Returns early for the Herrco client type, and also unless the low 16 bits of the license
	 * value are all set. Opening converts the tap point to latitude and longitude and loads places
	 * there, while closing resets the route options. The holder then grows from 10×10 to a size
	 * limited by the screen and orientation, or shrinks back to 10×10 around its current centre.
	 */
	public void showFindOnMapAt(boolean fVisible, float offsetX, float offsetY) {
		if (App.getClientType() == App.ClientType.Herrco)
			return;
		if ((LicenseManager.getLicenseValue() & 0xFFFF) != 0xFFFF)
			return;

		toggleFindOnMap((fVisible) ? 1 : -1);
		// The fragment's view can still be null right after the fragment is created, and in that
		// case nothing is laid out.
		View view = findOnMapFragment.getView();
		if (view == null)
			return;
		boolean oldVisible = findOnMapVisible;
		if (fVisible) {
        	double[] pos = new double[2];
        	MapView.getInstance().screenToLatLon(offsetX, offsetY, pos);
        	findOnMapFragment.loadPlaces(pos[1], pos[0]);
        } else
        	findOnMapFragment.resetRouteOptions();			
		findOnMapVisible = fVisible;

		FrameLayout findOnMap = (FrameLayout) findViewById(R.id.findonmap_holder);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findOnMap.getLayoutParams();

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// DPI is half a centimetre in pixels: densityDpi / 2.54 gives pixels per centimetre, which
		// is then halved. For example, 320 dpi gives (int) 125.98 = 125, and 125 / 2 = 62. W and H
		// start at 2 and 5 inches' worth of pixels.
		int DPI = (int) (metrics.densityDpi / 2.54) / 2;
		int W = metrics.densityDpi * 2;
		int H = metrics.densityDpi * 5;
		// The buttons' width serves as a margin on the right and at the top, with the title bar's
		// height added to the top margin when there is one.
		final float shiftX = MapView.getInstance().getButtonsWidth();
		float shiftY = (hasTitleBar) ? shiftX + ((LinearLayout) getWindow().findViewById(R.id.titleMain)).getHeight() :
							           shiftX;
		int anchorX, anchorY, mode, boundX, boundY, space;
		// Landscape places the panel beside the tap. A tap on the left half uses mode 2, anchored
		// DPI to the right of the tap, with space measured to the right edge minus the buttons. A
		// tap on the right half uses mode 4, with space measured to the left of the tap. The width
		// is capped by the space and by half the screen width.
		if (metrics.widthPixels > metrics.heightPixels) {
			if (offsetX <= metrics.widthPixels / 2) {
				anchorX = (int) (DPI + offsetX);
				space = (int) (metrics.widthPixels - shiftX - anchorX);
				mode = 2;
			} else {
				anchorX = 0;
				space = (int) (offsetX - DPI);
				mode = 4;
			}
			boundY = (int) (metrics.heightPixels - shiftY);
			boundX = (int) (metrics.widthPixels - shiftX);
			anchorY = (int) (offsetY - shiftY);
			W = Math.min(W, Math.min(space, metrics.widthPixels / 2));
			H = Math.min(H, (int) (metrics.heightPixels - shiftY));
		} else {
			if (offsetY <= metrics.heightPixels / 2) {
				anchorY = (int) (DPI + offsetY);
				space = (int) (metrics.heightPixels - anchorY - shiftY);
				mode = 3;
			} else {
				anchorY = 0;
				space = (int) (offsetY - DPI);
				mode = 1;
			}
			boundY = (int) (metrics.heightPixels - shiftY);
			boundX = (int) (metrics.widthPixels);
			anchorX = (int) offsetX;
			W = Math.min(W, (int) (metrics.widthPixels));
			H = Math.min(H, space);
		}
    	// Showing again while already visible uses duration 0, which jumps straight to the new
    	// size and position.
    	final int duration = (oldVisible == fVisible) ? 0 : 500;
        if (fVisible) {
    		if (oldVisible != fVisible) {
    			// Opening from hidden first shrinks the holder to the 10×10 start size so that the
    			// first frame matches the animation.
    			params.width = 10;
    			params.height = 10;
    			findOnMap.setLayoutParams(params);
    		}
    		final ResizeAnimation resize = new ResizeAnimation(findOnMap, 10, W, 10, H);
    		resize.setDuration(duration);
    		resize.setAnchor(anchorX, anchorY, boundX, boundY, mode);
    		resize.setSizeListener(new SizeListener() {
				@Override
				public void onSizeChanged(int newWidth, int newHeight) {
				}
			});
    		resize.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationStart(Animation animation) {}});
    		findOnMap.startAnimation(resize);
        } else {
    		final ResizeAnimation resize = new ResizeAnimation(findOnMap, params.width, 10, params.height, 10);
    		resize.setDuration(500);
    		// Mode 5 makes setAnchor take the holder's current centre and size from its layout
    		// params, overriding the offsets passed here.
    		resize.setAnchor((int) offsetX, (int) offsetY, (int) metrics.widthPixels, (int) (metrics.heightPixels), 5);
    		resize.setSizeListener(new SizeListener() {
				@Override
				public void onSizeChanged(int newWidth, int newHeight) {
				}
			});
    		resize.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationStart(Animation animation) {}});
    		view.startAnimation(resize);
        }
    }

	public boolean isFindOnMapVisible() {
		return findOnMapVisible;
	}
	
	/**
	 * Lists the track files, sorts them, and shows them relative to the external storage root in a
	 * full-screen chooser; picking one imports the file by its full path. With no files, it shows
	 * an information dialog and returns false.
	 */
	public boolean chooseImportFile(final Context context) {
		boolean result = false;
		final CharSequence[] files = TrackDatabase.listTrackFiles();
		if ((files != null) && (files.length != 0)) {
			Arrays.sort(files);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.traces_import_select_file);
			String[] items = new String[files.length];
			// Each entry drops the storage-root prefix; for example, with root "/sdcard",
			// "/sdcard/tracks/a.gpx" is shown as "/tracks/a.gpx". This assumes every listed file
			// lies under that root.
			int skipLen = Environment.getExternalStorageDirectory().getAbsolutePath().length();
			for (int i = 0; i < files.length; i++)
				items[i] = String.format("%s", files[i]).substring(skipLen);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					importTrackFile((String) files[item], context);
				}
			});
			final AlertDialog alert = builder.create();
			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
			final Window window = alert.getWindow();
		    layoutParams.copyFrom(window.getAttributes());
		    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		    layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
			// The attributes are copied before show() and applied after it, which makes the shown
			// dialog fill the screen.
			alert.show();
		    window.setAttributes(layoutParams);
			result = true;
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.no_traces_to_import_title);
			builder.setMessage(R.string.no_traces_to_import_message);
			builder.setPositiveButton(getString(android.R.string.ok), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}
			);
	        builder.show();
		}
		return result;
	}

	/**
	 * The button is enabled only while PDOP is below 8.0 and VDOP below 10.0. For example, 7.9 and
	 * 9.9 enable it, while a PDOP of exactly 8.0 disables it.
	 */
	public void setHercoButtonEnabled(double pdop, double vdop) {
		if (hercoAddButton != null)
			hercoAddButton.setEnabled((pdop < 8.0) && (vdop < 10.0));
	}

    /**
     * Not cancelable by back or outside taps: Yes opens the system location source settings, and
     * No just closes the dialog.
     */
    private void showGpsDisabledDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.gps_not_enabled))
               .setCancelable(false)
               .setPositiveButton(getString(R.string.label_yes), 
            		   new DialogInterface.OnClickListener() 
            		   		{ public void onClick(DialogInterface dialog, int id) 
	            		   		{ startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)); 
	            		   		}})
               .setNegativeButton(getString(R.string.label_no), 
            		   new DialogInterface.OnClickListener() 
            		   		{ public void onClick(DialogInterface dialog, int id) 
	            		   		{dialog.cancel(); 
	            		   		}});
        AlertDialog alert = builder.create();
        alert.show();
    }
    
	/**
	 * onPause passes true and onResume passes false; nothing happens before the map view exists.
	 */
	public void setMapActive(boolean yes) {
		if (mapView != null)
			mapView.setLocationHold(yes);
	}
		
	/**
	 * Returns false, after offering the location settings, whenever GPS is off.
	 */
	public boolean checkGpsEnabled() {
		boolean result = true;
		if (!GpsTracker.getInstance().isGpsEnabled()) {
			showGpsDisabledDialog();
			result = false;
		}
		return result;
	}
	
	public void refreshSidePanel() {
		sidePanelFragment.resetTabs();
	}

	/**
	 * If GPS updates fail to start, it offers the location settings; otherwise it starts the
	 * orientation listener. onResume calls it whenever the encoded GPS and WiFi preference mode
	 * changes.
	 */
	public void startLocationUpdates() {
		if (!GpsTracker.getInstance().startUpdates()) {
			showGpsDisabledDialog();
		} else {
			OrientationListener.start(this);
		}
	}
	
	/**
	 * Clears keep-screen-on only when the preference is set, matching onResume. Any exception
	 * while stopping updates is swallowed so that shutdown continues.
	 */
	public void stopLocationUpdates() {
		if (Preferences.isKeepScreenOn())
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		try {
			GpsTracker.getInstance().stopUpdates();
			OrientationListener.getInstance().stop();
		} catch (Exception e) {}
	}
	
	/**
	 * Shutdown order: set finishing, cancel the notification, destroy the map view, then either
	 * end the running recording or stop GPS and orientation updates, finish, and kill the process.
	 * While recording, stopHerrcoRecording runs and stopLocationUpdates does not. Killing the process
	 * also ends any running threads, such as an import in progress.
	 */
	public void exitApp() {
		finishing = true;
		cancelNotification();
		if (mapView != null)
			mapView.onDestroy();
		if (herrcoRecording)
			stopHerrcoRecording();
		else
			stopLocationUpdates();
		finish();
	    int pid = android.os.Process.myPid();
	    android.os.Process.killProcess(pid);
	}

	/**
	 * True only when an active network exists and reports itself as connected.
	 */
	public boolean isNetworkAvailable() {
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
	    return (networkInfo != null) && networkInfo.isConnected();
	}

	public void openSearchRoute() {
		Intent searchRouteIntent = new Intent(this, SearchRouteMng.class);
		startActivity(searchRouteIntent);
	}
	
	/**
	 * Reads the configuration at call time, so the result follows the current rotation.
	 */
	public boolean isLandscape() {
		return super.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Posts the stop one second later on the calling thread's looper. Each call made before the
	 * first stop has run posts another stop.
	 */
	public void scheduleSplashStop() {
		if (!splashStopped)
			new Handler().postDelayed(new Runnable() {
		        public void run() {
		            stopSplashService();
		        }
		    }, 1000);
	}

	/**
	 * Stops the service through an implicit action intent. Any exception is ignored, and the flag
	 * is set either way.
	 */
	private void stopSplashService() {
		try {
			Intent splashIntent = new Intent("sollerix.toponavigator.maps.notification.SPLASH_SCREEN");
			super.stopService(splashIntent);
		} catch (Exception e) {}
		splashStopped = true;
	}
	
	/**
	 * Receives each frame's width and height right after ResizeAnimation has written them.
	 */
	abstract class SizeListener {
		
		public abstract void onSizeChanged(int newWidth, int newHeight);
		
	}
	
	/**
	 * Resizes a view by rewriting its layout params on every frame. In anchor mode 0 only the size
	 * changes. Modes 1 to 5 also position a RelativeLayout child through its margins so that a
	 * chosen edge or centre stays at the anchor, clamped inside the bounds.
	 */
	private class ResizeAnimation extends Animation {
	    private int startWidth, startHeight, anchorX, anchorY, boundsRight, boundsBottom;
	    private final int widthDelta, heightDelta;
	    private final View target;
	    private int anchorMode = 0;
	    private SizeListener listener = null;
		 
	    /**
	     * Only the deltas are fixed here; a mode-5 setAnchor can later replace the start size,
	     * which then shifts the end size by the same amount.
	     */
	    public ResizeAnimation(View target, int startWidth, int endWidth, int startHeight, int endHeight) {
	        this.startWidth = startWidth;
	        this.startHeight = startHeight;
	        this.target = target;
	        this.widthDelta = endWidth - startWidth;
	        this.heightDelta = endHeight - startHeight; 
	    }
	    
	    /**
	     * Mode 5 ignores x and y and uses the view's current centre (leftMargin + width / 2,
	     * topMargin + height / 2) and current size. It must therefore be called before the
	     * animation starts.
	     */
	    public void setAnchor(int x, int y, int right, int bottom, int mode) {
	    	anchorX = x;
	    	anchorY = y;
	    	boundsRight = right;
	    	boundsBottom = bottom;
	    	anchorMode = mode;
	        if (anchorMode == 5) {
	            RelativeLayout.LayoutParams params = 
	            		(RelativeLayout.LayoutParams) target.getLayoutParams();
	            	anchorX = params.leftMargin + params.width / 2;
	            	anchorY = params.topMargin + params.height / 2;
	            	startWidth = params.width;
	            	startHeight = params.height;
	        }
	    }
	    
	    public void setSizeListener(SizeListener l) {
			listener = l; 
		}
	 
	    /**
	     * The size at time t is start + delta × t; for example, start 10, end 400 and t 0.5 give
	     * 205. The height is written only when it changes, so a width-only resize keeps whatever
	     * height the params already held.
	     */
	    @Override
	    protected void applyTransformation(float interpolatedTime, Transformation t) {
            int left, top; 
	        if (anchorMode > 0) {
	            RelativeLayout.LayoutParams params = 
	            		(RelativeLayout.LayoutParams) target.getLayoutParams();
	            params.width = (int) (startWidth + widthDelta * interpolatedTime);
	            if (heightDelta != 0)
	            	params.height = (int) (startHeight + heightDelta * interpolatedTime);
	            if (listener != null)
	            	listener.onSizeChanged(params.width, params.height);
	            // Each mode puts a different edge or the centre of the view at the anchor, as the
	            // trailing sketches show.
	            switch (anchorMode) {
		            case 1: left = anchorX - params.width / 2; top = anchorY - params.height; break;      //        X
		            case 2: left = anchorX; top = anchorY - params.height / 2; break;		              //  X
		            case 3: left = anchorX - params.width / 2; top = anchorY; break;                      //        X
		            case 4: left = anchorX - params.width; top = anchorY - params.height / 2; break;      // X
		            case 5: left = anchorX - params.width / 2; top = anchorY - params.height / 2; break;  //    [ X ]
		            default: left = 0; top = 0; break;
	            }
	            // Clamps to the top-left first and then to the right and bottom bounds. For
	            // example, bounds 800, width 300 and left 600 give left 500. If the view is larger
	            // than the bounds, the second clamp wins.
	            if (left < 0) 
	            	left = 0;
	            if (top < 0) 
	            	top = 0;
	            if (left + params.width > boundsRight) 
	            	left = boundsRight - params.width;
	            if (top + params.height > boundsBottom) 
	            	top = boundsBottom - params.height; 
	            params.leftMargin = left;
	            params.topMargin = top;
	            target.setLayoutParams(params);
	        } else {
	            final ViewGroup.LayoutParams params = target.getLayoutParams();
	            params.width = (int) (startWidth + widthDelta * interpolatedTime);
	            if (heightDelta != 0)
	            	params.height = (int) (startHeight + heightDelta * interpolatedTime);
	            if (listener != null)
	            	listener.onSizeChanged(params.width, params.height);
	            target.setLayoutParams(params);
	        }
	    }
	 
	    /**
	     * Tells the framework that this animation changes the view's layout bounds.
	     */
	    @Override
	    public boolean willChangeBounds() {
	        return true;
	    }
	}

	/**
	 * Swallows any exception thrown while opening the options menu.
	 */
	public void openOptionsMenuSafe() {
		try {
			super.openOptionsMenu();
		} catch (Exception e) {}
	}
	
	/**
	 * Other request codes are ignored. Any exception, including the one raised when no waypoint
	 * dialog is open, is swallowed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // picture requests made by the waypoint dialog
	    if ((requestCode == 1024) || 
	    	(requestCode == 1025)) {
	    	try {
	    		WayPointDialog.instance.onActivityResult(requestCode, resultCode, data);
	    	} catch (Exception e) {}
	    }
	}
	
	/**
	 * Back is handled in order of priority. A running recording shows a notice and keeps the
	 * screen. An open place finder is closed. Otherwise setAutoCenter(true) is called, and only
	 * when it returns false does the exit prompt appear, titled by whether the map is recording.
	 */
	@Override
	public void onBackPressed() {
		if (herrcoRecording) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.promptExit_Recordinge);
			builder.setMessage(R.string.msg_close_external_tracking);
			builder.setPositiveButton(getString(R.string.label_ok), null);
			builder.show();
		} else if (findOnMapVisible)
			showFindOnMapAt(false, 0, 0);
		else if (!MapView.getInstance().setAutoCenter(true)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this);
        	builder.setTitle(MapView.getInstance().isRecording() ? R.string.promptExit_Recordinge : R.string.promptExit_Normal);
        	builder.setMessage(R.string.promptExit_Message);
        	builder.setPositiveButton(getString(android.R.string.yes), 
        			new DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface dialog, int whichButton) {
		        			exitApp();
		        		}
		        	}
		    );
        	builder.setNegativeButton(getString(android.R.string.cancel), null);
        	builder.show();
		}
	}

	/**
	 * Reacts only when the map exists and the orientation value differs from the last one. It then
	 * closes open panels, whose sizes were computed from the old screen dimensions.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mapView != null) {
			if (newConfig.orientation != lastOrientation) {
				lastOrientation = newConfig.orientation;
				if (sidePanelVisible)
					toggleSidePanel(false);
				if (findOnMapVisible)
					showFindOnMapAt(false, 0, 0);
			}
		}
	}
	

    @SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalizedApp.applyLocale(this);
		DisplayMetrics metrics = getResources().getDisplayMetrics();

        instance = this;
        try {
        	// Constructed only for its effect; an IOException is printed and startup continues.
        	new PlacesDatabaseHelper(this);
        } catch (IOException e) {
			e.printStackTrace();
		}
        created = true;
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
    	// Acts on the MapView registered by an earlier activity instance, before the line below
    	// replaces it.
    	if (MapView.getInstance() != null)
			MapView.getInstance().rebuildTiles();
        mapView = (MapView) findViewById(R.id.mainmapview);
        LinearLayout sidePanel = (LinearLayout) findViewById(R.id.fragment_holder);
        ViewGroup.LayoutParams params = sidePanel.getLayoutParams();
        // Uses the longer screen side, so the same width fits both orientations; for example,
        // max(1080, 1920) × 0.3 = 576 px.
        params.width = (int) (Math.max(metrics.widthPixels, metrics.heightPixels) * Preferences.getChartsWidthPrc());
        sidePanel.setLayoutParams(params);
        toggleSidePanelAt(params.width, 0);
        toggleFindOnMap(0);
        mapView.initialize(this);
        if (Build.VERSION.SDK_INT >= 12)
        	mapView.setOnGenericMotionListener(new MapMotionListener());
        MapView.setInstance(mapView);
        onSidePanelChanged(true);
        showSavedMarker();
    	if (App.getClientType() == App.ClientType.Herrco) {
    		hercoAddButton = (StateButton) super.findViewById(R.id.imgHercoAdd);
    		hercoAddButton.setImages(R.drawable.ic_recycle_bin_green, R.drawable.ic_recycle_bin_disabled, 0);
    		hercoAddButton.setBackgroundResource(R.drawable.herrco_button_background);
    		hercoAddButton.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
    				onHercoAddClicked();
				}
			});
   		}
    	showDeleteOldFilesDialog();
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
	
    /**
     * Puts the map's location on hold, posts the notification unless exitApp is running, and
     * deactivates the map.
     */
    @Override
    public void onPause() {
        super.onPause();
        setMapActive(true);
        if (!finishing)
        	showActiveNotification();
        MapView.getInstance().setActive(false);
    }
    
    /**
     * The locale is reapplied before super.onResume. GPS and orientation are restarted only when
     * the encoded mode changes; for example, GPS and WiFi both on give 1 + 2 = 3. The map is
     * reactivated 500 ms later, and a pending import stored in preferences is started once.
     */
    @Override
    public void onResume() {
    	LocalizedApp.applyLocale(this);
        super.onResume();
        setMapActive(false);
        cancelNotification();
        if (Preferences.isKeepScreenOn())
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        lastOrientation = getWindow().getAttributes().screenOrientation;
    	int newMode = (Preferences.isGpsEnabled() ? 1 : 0) +
    				  (Preferences.isGpsEnableWiFi() ? 2 : 0);
    	if (lastNetworkMode != newMode) {
        	startLocationUpdates();
        	lastNetworkMode = newMode;
    	}

        TextView title = (TextView) getWindow().findViewById(R.id.myTitle);
		int licenseVal = LicenseManager.getLicenseValue();
		// The top byte picks the title variant. Types other than 0 and 5 to 9 keep the default
		// name, but it is still shown in red.
		int type = licenseVal >> 24;
		int strId = R.string.app_full_name;
  		if ((licenseVal & 0xFFFF) == 0xFFFF) {
	  		switch(type){
	  			case 0 : strId = R.string.app_full_name_full; break;
	  			case 5 : strId = R.string.app_full_name_5; break;
	  			case 6 : strId = R.string.app_full_name_6; break;
	  			case 7 : strId = R.string.app_full_name_7; break;
	  			case 8 : strId = R.string.app_full_name_8; break;
	  			case 9 : strId = R.string.app_full_name_9; break;
	  		}
	  		title.setTextColor(Color.RED);
	  		title.setText(getString(strId));
  		} else {
	  		title.setText(getString(R.string.app_full_name));
  			title.setTextColor(Color.BLUE);
  		}

        setRequestedOrientation(Preferences.getOrientation());
        new Handler().postDelayed(new Runnable() {
            public void run() {
                MapView.getInstance().setActive(true);
            }
        }, 500);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    	String fileToImport = settings.getString("fileToImport", "");
    	// The key is cleared and committed before importing, so the next resume does not import
    	// the same file again.
    	if (fileToImport.length() > 0) {
    		SharedPreferences.Editor editor = settings.edit();
    		editor.putString("fileToImport", "");
    		editor.commit();
    		importTrackFile(fileToImport, this);
    	}
    }

	/**
	 * The Herrco client type inflates its own menu resource instead of the main one.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate((App.getClientType() == App.ClientType.Herrco) ? R.menu.mnu_hercco : R.menu.mnu_main, menu);
		return true;
	}
	
	/**
	 * Runs before each display of the menu. It shows only the start or stop item that matches
	 * herrcoRecording and relabels items from the current strings. The activate item is shown only
	 * while the low 16 bits of the license value are not all set. Every id looked up here must
	 * exist in whichever menu resource was inflated.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean visible = false;
		menu.findItem(R.id.mnu_herco_start).setVisible((App.getClientType() == App.ClientType.Herrco) && (!herrcoRecording));
		menu.findItem(R.id.mnu_herco_stop).setVisible((App.getClientType() == App.ClientType.Herrco) && (herrcoRecording));
		menu.findItem(R.id.mnu_herco_data).setVisible((App.getClientType() == App.ClientType.Herrco));
		menu.findItem(R.id.mnu_main_id_Settings).setTitle(getString(R.string.mnu_main_settings));
		menu.findItem(R.id.mnu_find).setTitle(getString(R.string.mnu_Routing));
		menu.findItem(R.id.mnu_main_id_RoutesMng).setTitle(getString(R.string.mnu_tracks));
		menu.findItem(R.id.mnu_main_id_Tracks).setTitle(getString(R.string.mnu_tracks));
		menu.findItem(R.id.mnu_main_id_MngWaypoints).setTitle(getString(R.string.mnu_tracks));
		menu.findItem(R.id.mnu_download_tiles).setTitle(getString(R.string.mnu_GetTiles));
		menu.findItem(R.id.mnu_gps_info).setTitle(getString(R.string.mnu_GPSInfo));
		menu.findItem(R.id.mnu_main_activate).setTitle(getString(R.string.mnu_Activate));
		menu.findItem(R.id.mnu_main_id_RoutesMng).setVisible(false);
		menu.findItem(R.id.mnu_main_id_Tracks).setVisible(false);
		menu.findItem(R.id.mnu_main_id_MngWaypoints).setVisible(true);
		visible = (LicenseManager.getLicenseValue() & 0xFFFF) != 0xFFFF;
		menu.findItem(R.id.mnu_main_activate).setVisible(visible);
		return true;
	}
	
	/**
	 * Import and tile download break out and return true at the end; the other known items return
	 * directly, and unknown ids go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.mnu_import:
				chooseImportFile(this);
				break;
	        case R.id.mnu_download_tiles:
	        	if (isNetworkAvailable()) 
	        		new DownloadTilesDialog(this, MapView.getInstance()).showDownloadDialog();
	        	else {
	    			Toast info = Toast.makeText(App.getContext(), getString(R.string.Download_Not_available), Toast.LENGTH_LONG);
	    			info.setGravity(Gravity.CENTER, 0, 0);
	    			info.show();
	        	}
	        	break;
			case R.id.mnu_herco_start:
				return startHerrcoRecording();
			case R.id.mnu_herco_stop:
				return stopHerrcoRecording();
			case R.id.mnu_herco_data:
				Intent herrcoActivityIntent = new Intent(this, HerrcoTracksActivity.class);
				startActivity(herrcoActivityIntent);
				return true;
			case R.id.mnu_main_id_Settings:
				startActivity(new Intent(this, Preferences.class));
				return true;
			case R.id.mnu_find:
				openSearchRoute();
				return true;
			// Starts a zoom-1 elevation request from the map's current position, so the result
			// opens a waypoint dialog.
			case R.id.mnu_main_id_RoutesMng:
		        if (mapView != null) 
		        	addWaypointAt(mapView.getLatitude(), mapView.getLongitude());
		        return true;
			case R.id.mnu_main_id_Tracks:
				startActivity(new Intent(this, MngTrackWpts.class));
			    return true;
			case R.id.mnu_main_id_MngWaypoints:
				startActivity(new Intent(this, MngTrackWpts.class));
			    return true;
			case R.id.mnu_gps_info:
				openGpsInfo();
			    return true;
			// Three-way prompt: activate on the web, enter a key, or cancel.
			case R.id.mnu_main_activate:
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        builder.setTitle(R.string.activate_prompt_title);
		        builder.setMessage(R.string.activate_prompt_message);
		        builder.setPositiveButton(getString(R.string.activate_prompt_ok), 
	        			new DialogInterface.OnClickListener() {
			        		public void onClick(DialogInterface dialog, int whichButton) {
			        			openActivateWeb();
			        		}
		        		}
		        );
		        builder.setNeutralButton(getString(R.string.activate_prompt_neutral), 
	        			new DialogInterface.OnClickListener() {
			        		public void onClick(DialogInterface dialog, int whichButton) {
			        			openKeyActivation();
			        		}
		        		}
		        );
		        builder.setNegativeButton(getString(android.R.string.cancel), 
	        			new DialogInterface.OnClickListener() {
			        		public void onClick(DialogInterface dialog, int whichButton) {
			        		}
		        		}
		        );
		        builder.show();
			    return true;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Starts MapActivity as a launcher intent in a new task only when this activity is the root of
	 * its task, and always finishes itself right away.
	 */
	public class NotificationActivity extends Activity {

		@Override
		protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
			if (isTaskRoot()) {
				final Intent intent = new Intent(getApplicationContext(), MapActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				intent.setAction(Intent.ACTION_MAIN); 
				intent.addCategory(Intent.CATEGORY_LAUNCHER); 
				startActivity(intent);
			}
			finish();
		}
		
	}

}
