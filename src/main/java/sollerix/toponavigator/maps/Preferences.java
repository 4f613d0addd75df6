/*
 * Keeps the app's settings in static fields and also serves as the settings screen that edits
 * them. loadSettings fills the fields from the default SharedPreferences, and the rest of the
 * program reads them through static getters; setters commit each value straight back. As a screen,
 * onCreate builds the preference widgets, onResume refreshes their summaries from the static
 * fields and registers the change listener, and onPause unregisters it. Several list settings are
 * stored as indexes into resource string arrays and are turned into real values only when read.
 * The map type selects, through applyMapType, the zoom range, directory name and server list from
 * parallel resource arrays.
 */
package sollerix.toponavigator.maps;

import sollerix.toponavigator.maps.storage2.CacheDirectoryList;
import sollerix.toponavigator.maps.data.TrackDatabase;
import sollerix.toponavigator.maps.views.MapView;
import sollerix.toponavigator.maps.views.MapTypeDialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Locale;

public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Only the starting values; applyMapType replaces both from the comma-separated
	 * MapTypesZoomLimits entry of the current map type.
	 */
	private static int minZoom = 2;
	private static int maxZoom = 18;
	/**
	 * Replaced by applyMapType with the current type's MapTypesServers entry split on commas.
	 */
	private static String mapServers[] = { "0", "1", "2", "3" };

	/**
	 * Taken from the data directory when the class loads; loadSettings sets it again and lets a
	 * stored "cache_path" override it.
	 */
	private static String cachePath = TrackDatabase.getDataDir();
	private static int maxCache = 5;
	private static int clearPercent = 1;
	private static boolean mapRotate = true;
	private static boolean mapsHideControls = false;
	private static boolean gpsEnableStartup = false;
	private static boolean keepScreenOn = false;
	private static boolean gpsEnabled = false;
	/**
	 * -1 marks "not yet read"; getChartsWidthPrc loads the stored fraction on first use.
	 */
	static float chartsWidthPrc = -1;
	private static String curIcon = "arrows1_blue";
	private static boolean guiInitialized = true;
	/**
	 * May be -1; every summary lookup indexes OrientTypes at orientation + 1, so -1 selects the
	 * first entry.
	 */
	private static int orientation = -1;

	/**
	 * These ...Index fields hold positions in resource string arrays, not the values themselves;
	 * the getters resolve them.
	 */
	private static int gpsTimeAccuIndex = 1;
	private static boolean zoomDoubled = false;
	private static int zoomScaleModeIndex = 0;
	private static int gpsDistAccuIndex = 2;
	private static int generalizeModeIndex = 0;
	private static boolean gpsEnableWiFi = true;
	private static boolean gpsGeoidFix = true;
	/**
	 * Index into the MapTypes* resource arrays, kept in 0..10 and, after clampMapType, limited to
	 * a type whose bit is set in mapTypeMask.
	 */
	private static int mapType = 5;
	/**
	 * -1 or more; negative disables auto zoom, and the AutoZoomTypes labels are indexed at
	 * autoZoomOption + 1.
	 */
	private static int autoZoomOption = 0;
	private static int controlsMode = 1;
	/**
	 * Bit n set allows map type n; 0x3fffc sets bits 2 through 17, so types 0 and 1 are refused
	 * until loadSettings or setMapMask loads the mask from LicenseManager.
	 */
	private static int mapTypeMask = 0x3fffc;
	/**
	 * "_" stands for the device's default locale.
	 */
	public static String guiLang = "_";

	/**
	 * Set by applyMapType from MapTypesDirNames; empty until a map type has been applied.
	 */
	private static String mapDirName = "";

	/**
	 * Widgets looked up by key in initPreferences; onResume and onSharedPreferenceChanged
	 * dereference them, so they depend on onCreate having run.
	 */
	ListPreference autoZoomPref;
	ListPreference zoomScalePref;
	CheckBoxPreference geoidFixPref;
	CheckBoxPreference mapRotatePref;
	CheckBoxPreference hideControlsPref;
	CheckBoxPreference startupPref;
	CheckBoxPreference keepScreenOnPref;
	CheckBoxPreference wifiPref;
	Preference mapTypePref;
	Preference curIconPref;
	ListPreference orientationPref;
	ListPreference gpsTimePref;
	ListPreference gpsDistPref;
	ListPreference generalizePref;
	ListPreference guiLangPref;
	Preference clearCachePref;
	Preference aboutPref;
	ListPreference cachePathPref;

	public static String getMapDirName() {
		return mapDirName;
	}

	public static void setPlacesDbVersion(int placesDBVersion) {
		Editor ed = PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit();
		ed.putInt("placesDBVersion", placesDBVersion);
		ed.commit();
	}

	/**
	 * An option of -1 turns auto zoom off; 0 and above turn it on.
	 */
	public static boolean isAutoZoomEnabled() {
		return autoZoomOption >= 0;
	}

	public static int getAutoZoomOption() {
		return autoZoomOption;
	}

	/**
	 * Reports the mode after the current one in the cycle 1, 2, 3, 4 without changing state, e.g.
	 * 2 gives 3 and 4 gives 1.
	 */
	public static int nextControlsMode() {
		return controlsMode == 4 ? 1 : (controlsMode + 1);
	}

	public static void cycleControlsMode() {
		// Counts modulo 4, so 3 becomes 0, then stores the result through setControlsMode.
		controlsMode = (controlsMode + 1) % 4;
		setControlsMode(controlsMode);
	}

	public static boolean isFullVersion() {
		// Unconditionally false.
		return false;
	}

	// Falls back to map type 3 when the requested type is out of range or not enabled in the mask
	public static int clampMapType(int tmpType) {
		if (tmpType > 10)
			tmpType = 3;
		// << binds tighter than &, so this tests bit tmpType: type 5 checks 0x20, set in 0x3fffc,
		// so 5 is kept; type 1 checks 0x2, clear, so 3 is returned.
		if ((1 << tmpType & mapTypeMask) == 0) {
			return 3;
		}

		return tmpType;
	}

	// Host (and port) that stands in for an outside host the code names, e.g. "127.0.0.1:8080"; default: that host itself
	public static String getServerHost(String host) {
		return PreferenceManager.getDefaultSharedPreferences(App.getContext()).getString("server_" + host, host);
	}

	public static String getMapMask() {
		return PreferenceManager.getDefaultSharedPreferences(App.getContext()).getString("mapMask", "");
	}

	public static void setMapMask(String mapMask) {
		Editor ed = PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit();
		ed.putString("mapMask", mapMask);
		ed.commit();
		// After the new mask is stored, mapTypeMask is reloaded from LicenseManager; the current
		// mapType is not re-clamped here.
		mapTypeMask = LicenseManager.getLicenseValue();
		LicenseManager.computeLimits();
	}

	public static String getEmptyString() {
		return "";
	}

	public static boolean isNorthUp() {
		// North-up is simply the opposite of map rotation.
		return !mapRotate;
	}

	public static int getPlacesDbVersion() {
		return PreferenceManager.getDefaultSharedPreferences(App.getContext()).getInt("placesDBVersion", 0);
	}

	public static int getLastZoomLevel() {
		return PreferenceManager.getDefaultSharedPreferences(App.getContext()).getInt("lastZoomLevel", 15);
	}

	public static void setLastZoomLevel(int level) {
		Editor ed = PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit();
		ed.putInt("lastZoomLevel", level);
		ed.commit();
		// Saving a zoom level also drops any doubling, so getZoomScaleValue returns the plain
		// scale again.
		zoomDoubled = false;
	}

	public static void setLastWptName(String name) {
		Editor ed = PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit();
		ed.putString("lastWptName", name);
		ed.commit();
	}

	@SuppressLint("DefaultLocale")
	public static String nextWptName() {
		// Next number after the stored waypoint counter, zero-padded to four digits: counter 41
		// gives "WPT0042"; the counter itself is not advanced here.
		return String.format("WPT%04d", getLastTrackWayPtNo() + 1);
	}

	public static int getLastWptIcon() {
		return PreferenceManager.getDefaultSharedPreferences(App.getContext()).getInt("lastWptIcon", 1);
	}

	public static void setLastWptIcon(int iconIdx) {
		Editor ed = PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit();
		ed.putInt("lastWptIcon", iconIdx);
		ed.commit();
	}

	public static void setLastTrackName(String name) {
		Editor ed = PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit();
		ed.putString("lastTrackName", name);
		ed.commit();
	}

	public static void setLastTrackRecNo(int recno) {
		Editor ed = PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit();
		ed.putInt("lastTrackRecNo", recno);
		ed.commit();
	}

	@SuppressLint("DefaultLocale")
	public static String nextTrackName() {
		// Counter 7 gives "Track0008"; numbers wider than four digits are printed in full, not
		// cut.
		return String.format("Track%04d", getLastTrackRecNo() + 1);
	}

	public static void setLastTrackColor(int color) {
		Editor ed = PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit();
		ed.putInt("lastTrackColor", color);
		ed.commit();
	}

	public static int getLastTrackColor() {
		// Default colour is opaque magenta in ARGB form.
		return PreferenceManager.getDefaultSharedPreferences(App.getContext()).getInt("lastTrackColor", 0xffff00ff);
	}

	public static void setLastTrackSize(int size) {
		Editor ed = PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit();
		ed.putInt("lastTrackSize", size);
		ed.commit();
	}

	public static int getLastTrackSize() {
		return PreferenceManager.getDefaultSharedPreferences(App.getContext()).getInt("lastTrackSize", 5);
	}

	public static void setLastTrackWayPtNo(int wayPtNo) {
		Editor ed = PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit();
		ed.putInt("lastTrackWayPtNo", wayPtNo);
		ed.commit();
	}

	public static int getLastTrackRecNo() {
		return PreferenceManager.getDefaultSharedPreferences(App.getContext()).getInt("lastTrackRecNo", 0);
	}

	public static int getLastTrackWayPtNo() {
		return PreferenceManager.getDefaultSharedPreferences(App.getContext()).getInt("lastTrackWayPtNo", 0);
	}

	/**
	 * Must run before the static getters reflect stored values; it reads every setting, migrates
	 * the map type numbering once and then applies the map type.
	 */
	public static void loadSettings() {

		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());

		// The licence mask is loaded first because clampMapType below tests mapType against it.
		mapTypeMask = LicenseManager.getLicenseValue();
		LicenseManager.computeLimits();

		guiInitialized = true;
		mapRotate = mPrefs.getBoolean("mapRotate", true);
		mapsHideControls = mPrefs.getBoolean("mapsHideControls", false);
		// A missing key means GPS starts on launch, though the field starts out false.
		gpsEnableStartup = mPrefs.getBoolean("gpsEnableStartup", true);
		keepScreenOn = mPrefs.getBoolean("keepScreenOn", false);
		guiLang = mPrefs.getString("guiLang", "_");

		// The map type is stored as text; the default "-1" marks a missing entry, and isInvalid
		// records that so a fresh install skips the migration below.
		mapType = Integer.parseInt(mPrefs.getString("mapType", "-1"));
		boolean isInvalid = mapType < 0;
		if (mapType < 0)
			mapType = 3;
		if (mapType > 10)
			mapType = 10;

		// One-time migration of stored map type numbering
		if (!isInvalid && mPrefs.getInt("mapsTnVersion", 0) < 1) {
			// Old 0 and 2 become 0, old 1 and 3 become 1, and 4 or more shift down by one, e.g. 7
			// becomes 6; mapsTnVersion 1 then stops this from running again.
			switch (mapType) {
			case 0:
			case 2:
				mapType = 0;
				break;
			case 1:
			case 3:
				mapType = 1;
				break;
			default:
				mapType = mapType - 1;
			}
			Editor e = mPrefs.edit();
			e.putInt("mapsTnVersion", 1);
			e.putString("mapType", Integer.toString(mapType));
			e.putBoolean("mapsTnDelete", true);
			e.commit();
		}
		// Clamped after migration, so a migrated type that the mask disallows falls back to 3.
		mapType = clampMapType(mapType);
		curIcon = mPrefs.getString("curIcon", "arrows1_blue");
		try {
			// Only this parse is guarded; the other Integer.parseInt calls below throw
			// NumberFormatException on non-numeric stored text.
			autoZoomOption = Integer.parseInt(mPrefs.getString("mapAutoZoomOption", "0"));
		} catch (Exception e) {
			autoZoomOption = 0;
		}
		// A missing key keeps the current orientation, -1 on first load.
		orientation = Integer.parseInt(mPrefs.getString("orientation", Integer.toString(orientation)));
		maxCache = Integer.parseInt(mPrefs.getString("maxCache", "5"));
		clearPercent = Integer.parseInt(mPrefs.getString("clearPrc", "1"));
		gpsTimeAccuIndex = Integer.parseInt(mPrefs.getString("gpsTimeAccu", "1"));
		// Stored as the actual scale value and turned into an index; an unknown value maps to
		// index 0.
		zoomScaleModeIndex = indexOfArrayValue(R.array.ZoomScaleModeValuesUse, mPrefs.getString("zoomScaleMode", "100"));
		gpsDistAccuIndex = Integer.parseInt(mPrefs.getString("gpsDistAccu", "2"));
		generalizeModeIndex = Integer.parseInt(mPrefs.getString("gpsGeneralizeMode", "1"));
		gpsEnableWiFi = mPrefs.getBoolean("gpsEnableWiFi", true);
		// GPS is reset to off on every load, whatever setGpsEnabled last stored.
		gpsEnabled = false;

		cachePath = TrackDatabase.getDataDir();
		cachePath = mPrefs.getString("cache_path", cachePath);
		gpsGeoidFix = mPrefs.getBoolean("gpsGeoidFix", true);
		// A missing key gives mode 0, unlike the field's starting value 1.
		controlsMode = mPrefs.getInt("controlsMode", 0);
		try {
			// Any failure here is swallowed, leaving the zoom range and servers as they were
			// before.
			applyMapType();
		} catch (Exception e) {
		}
	}

	/**
	 * A positive array value is used as is; 0 or less derives the scale from screen density as
	 * ydpi * 100 / 192, e.g. 288 dpi gives 150 and 192 dpi gives 100.
	 */
	private static float getZoomScale() {
		int zsmIn = Integer.parseInt(App.getContext().getResources()
				.getStringArray(R.array.ZoomScaleModeValuesUse)[zoomScaleModeIndex]);
		return (zsmIn > 0) ? zsmIn : App.getContext().getResources().getDisplayMetrics().ydpi * 100.0f / 192.0f;
	}

	public static float getZoomScaleValue() {
		float zoomScale = getZoomScale();
		if (zoomDoubled) {
			// Doubling applies on top of either source: 150 becomes 300.
			zoomScale = zoomScale * 2.0f;
		}
		return zoomScale;
	}

	public static boolean isZoomDoubled() {
		return zoomDoubled;
	}

	public static void setZoomDoubled(boolean zoomDoubled) {
		Preferences.zoomDoubled = zoomDoubled;
	}

	/**
	 * The stored index is resolved against the resource array on every call; an index past the
	 * array's end throws.
	 */
	public static float getGpsDistAccuracy() {
		return Float.parseFloat(App.getContext().getResources()
				.getStringArray(R.array.GPSDistanceAccuracyValuesUse)[gpsDistAccuIndex]);
	}

	public static int getGpsTimeAccuracy() {
		return Integer.parseInt(App.getContext().getResources()
				.getStringArray(R.array.GPSTimeAccuracyValuesUse)[gpsTimeAccuIndex]);
	}

	public static int getGeneralizeMode() {
		return Integer.parseInt(App.getContext().getResources()
				.getStringArray(R.array.GeneralizeModeValuesUse)[generalizeModeIndex]);
	}

	public static boolean isGpsEnableWiFi() {
		return gpsEnableWiFi;
	}

	public static boolean isGpsGeoidFix() {
		return gpsGeoidFix;
	}

	public static int getMapType() {
		return mapType;
	}

	/**
	 * Reads three parallel arrays at mapType. The directory name is set before the zoom entry is
	 * parsed, so an entry with fewer than two parts returns after updating the name but before
	 * changing zoom or servers. "2,18" gives min 2 and max 18, and a live MapView's zoom is pulled
	 * into that range.
	 */
	private static void applyMapType() {
		String mapsZoomLimit = App.getContext().getResources().getStringArray(R.array.MapTypesZoomLimits)[mapType];
		if (mapsZoomLimit == null)
			return;
		mapDirName = App.getContext().getResources().getStringArray(R.array.MapTypesDirNames)[mapType];
		String[] zoomLevels = mapsZoomLimit.split(",");
		if (zoomLevels.length < 2)
			return;
		minZoom = Integer.parseInt(zoomLevels[0]);
		maxZoom = Integer.parseInt(zoomLevels[1]);
		if (MapView.getInstance() != null) {
			if (MapView.getInstance().getZoom() > maxZoom)
				MapView.getInstance().setZoom(maxZoom);
			if (MapView.getInstance().getZoom() < minZoom)
				MapView.getInstance().setZoom(minZoom);
		}
		mapServers = App.getContext().getResources().getStringArray(R.array.MapTypesServers)[mapType].split(",");
	}

	public static boolean isHideControls() {
		return mapsHideControls;
	}

	public static boolean isGpsEnableStartup() {
		return gpsEnableStartup;
	}

	public static boolean toggleMapRotate() {
		mapRotate = !mapRotate;
		Editor ed = PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit();
		ed.putBoolean("mapRotate", mapRotate);
		ed.commit();
		// Returns the new north-up state, true when rotation has just been switched off.
		return !mapRotate;
	}

	public static boolean isKeepScreenOn() {
		return keepScreenOn;
	}

	public static boolean isGpsEnabled() {
		return gpsEnabled;
	}

	private void initPreferences() {
		addPreferencesFromResource(R.xml.preferences);
		PreferenceScreen prefScr = getPreferenceScreen();

		autoZoomPref = (ListPreference) prefScr.findPreference("mapAutoZoomOption");
		// Shifted by one because the option can be -1, which selects entry 0.
		autoZoomPref.setValueIndex(autoZoomOption + 1);
		zoomScalePref = (ListPreference) prefScr.findPreference("zoomScaleMode");
		// Screens at 192 dpi or more get other scale choices; the lookups elsewhere still use
		// ZoomScaleModeValuesUse.
		if (App.getContext().getResources().getDisplayMetrics().ydpi >= 192) {
			zoomScalePref.setEntries(R.array.ZoomScaleModeValuesLargeDPIs);
			zoomScalePref.setEntryValues(R.array.ZoomScaleModeValuesLargeDPIsUse);
		}
		guiLangPref = (ListPreference) prefScr.findPreference("guiLang");
		mapRotatePref = (CheckBoxPreference) prefScr.findPreference("mapRotate");
		hideControlsPref = (CheckBoxPreference) prefScr.findPreference("mapsHideControls");
		startupPref = (CheckBoxPreference) prefScr.findPreference("gpsEnableStartup");
		keepScreenOnPref = (CheckBoxPreference) prefScr.findPreference("keepScreenOn");
		wifiPref = (CheckBoxPreference) prefScr.findPreference("gpsEnableWiFi");
		mapTypePref = prefScr.findPreference("mapType");
		curIconPref = prefScr.findPreference("curIcon");
		orientationPref = (ListPreference) prefScr.findPreference("orientation");
		gpsTimePref = (ListPreference) prefScr.findPreference("gpsTimeAccu");
		gpsDistPref = (ListPreference) prefScr.findPreference("gpsDistAccu");
		generalizePref = (ListPreference) prefScr.findPreference("gpsGeneralizeMode");
		cachePathPref = (ListPreference) prefScr.findPreference("cache_path");

		// Offers only writable cache locations; with several matches the loop leaves the last one
		// whose directory hasWritableDir accepts selected.
		CacheDirectoryList cdl = new CacheDirectoryList(cachePath);
		String[] vals = cdl.getWritablePaths();
		String[] labs = cdl.getWritableLabels();
		cachePathPref.setEntryValues(vals);
		cachePathPref.setEntries(labs);
		for (int i = 0; i < labs.length; i++)
			if (cdl.hasWritableDir(vals[i]))
				cachePathPref.setValueIndex(i);

		clearCachePref = prefScr.findPreference("buttonClearCache");
		aboutPref = prefScr.findPreference("buttonAbout");
		geoidFixPref = (CheckBoxPreference) prefScr.findPreference("gpsGeoidFix");
		// Ticked from the static field rather than relying on the widget's own stored state.
		geoidFixPref.setChecked(gpsGeoidFix);
		String[] langValues = getString(R.string.settings_langsVals).split(";");
		String[] langNames = getString(R.string.settings_langs).split(";");
		guiLangPref.setEntries(langNames);
		guiLangPref.setEntryValues(langValues);
		guiLangPref.setValue(guiLang); // must be AFTER setting labels&values
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initPreferences();
	}

	@Override
	protected void onPause() {
		super.onPause();

		SharedPreferences prefs = this.getPreferenceScreen().getSharedPreferences();
		// Pairs with the registration at the end of onResume, so the listener is active only while
		// the screen is in front.
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {

		// Preferences without a key go to the default handling before any equals call.
		if (preference.getKey() == null) {
			return super.onPreferenceTreeClick(preferenceScreen, preference);
		}

		// Clearing the cache and choosing an icon consume the click; About and map type open their
		// screens and then still fall through to the default handling.
		if (preference.getKey().equals("buttonClearCache")) {
			DeleteTilesDialog cacheDlg = new DeleteTilesDialog(Preferences.this);
			cacheDlg.showDialog();
			return true;
		} else if (preference.getKey().equals("buttonAbout")) {
			startActivity(new Intent(this, AboutTN6.class));
		} else if (preference.getKey().equals("mapType")) {

			MapTypeDialog mapDialog = new MapTypeDialog(Preferences.this);
			mapDialog.show();
		} else if (preference.getKey().equals("curIcon")) {
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(Preferences.this);

			dlgBuilder.setTitle(R.string.settings_icontype);
			LayoutInflater inflater;
			View view;
			inflater = getLayoutInflater();
			LinearLayout vg = new LinearLayout(Preferences.this);
			view = inflater.inflate(R.layout.curtypepicker, vg, false);
			vg.setBackgroundColor(Color.WHITE);
			vg.setOrientation(LinearLayout.VERTICAL);

			GridView imagegrid = (GridView) view.findViewById(R.id.imagegrid);
			// Create an array of images
			String[] imageNames;
			String[] images = getResources().getStringArray(R.array.curIconImages);
			imageNames = getResources().getStringArray(R.array.curIconNames);

			Log.i("Koko", images.length + " - " + imageNames.length);
			// Uses the shorter of the two arrays so a mismatch in length cannot index past either
			// one.
			int cnt = Math.min(images.length, imageNames.length);
			imagegrid.setBackgroundColor(Color.WHITE);
			imagegrid.setVerticalSpacing(5);
			imagegrid.setHorizontalSpacing(5);
			imagegrid.setColumnWidth(300);
			PlaceInfo pis[] = new PlaceInfo[cnt];
			for (int iIdx = 0; iIdx < cnt; iIdx++) {
				pis[iIdx] = new PlaceInfo(iIdx, images[iIdx], imageNames[iIdx]);
				// Pre-ticks the entry whose searchKey equals the icon currently in use.
				pis[iIdx].checked = pis[iIdx].searchKey.compareTo(curIcon) == 0;
			}
			final ImageGridAdapter adapter = new ImageGridAdapter(Preferences.this, R.layout.waypt_grid_item, pis,
					imagegrid);
			imagegrid.setAdapter(adapter);
			dlgBuilder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Confirming stores the adapter's current choice and switches the live icon at
					// once.
					String newIcon = adapter.selectedValue;
					Editor ed = PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit();
					ed.putString("curIcon", newIcon);
					ed.commit();
					curIcon = newIcon;
				}
			});
			dlgBuilder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					return;
				}
			});

			Dialog dialog = dlgBuilder.setView(view).create();

			// The size is copied from the dialog's own attributes and set to wrap content; it is
			// applied after show().
			WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
			wmlp.copyFrom(dialog.getWindow().getAttributes());
			wmlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
			wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;

			dialog.show();
			dialog.getWindow().setAttributes(wmlp);
			return true;
		}

		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	public static void saveLastCoords(double lon, double lat) {
		Editor ed = PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit();
		// Stored as whole millionths of a degree: 12.3456789 becomes 12345678, and digits past the
		// sixth decimal are dropped toward zero.
		ed.putInt("lastCoordX", (int) (lon * 1000000));
		ed.putInt("lastCoordY", (int) (lat * 1000000));
		ed.commit();
	}

	public static void setChartsWidthPrc(float prc) {
		chartsWidthPrc = prc;
		Editor ed = PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit();
		ed.putFloat("chartsWidthPrc", chartsWidthPrc);
		ed.commit();
	}

	public static float getChartsWidthPrc() {
		// Lazy read: the first call loads the stored fraction, default 0.33, and later calls use
		// the cached field.
		if (chartsWidthPrc < 0)
			chartsWidthPrc = PreferenceManager.getDefaultSharedPreferences(App.getContext()).getFloat("chartsWidthPrc",
					0.33f);
		return chartsWidthPrc;
	}

	public static void setControlsMode(int ctlsMode) {
		controlsMode = ctlsMode;
		Editor ed = PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit();
		ed.putInt("controlsMode", controlsMode);
		ed.commit();
	}

	public static void setGpsEnabled(boolean gpsEnabled) {
		Preferences.gpsEnabled = gpsEnabled;
		Editor ed = PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit();
		ed.putBoolean("gpsEnabled", gpsEnabled);
		ed.commit();
	}

	/**
	 * Puts txt first, drops earlier copies of it and keeps at most 10 older entries, 11 in all:
	 * stored "b~a" plus "a" gives "a~b". With nothing stored, split yields one empty entry, saved
	 * as a trailing "~" that split drops when read back. A "~" inside txt becomes an entry
	 * boundary.
	 */
	public static void addSearchHistory(String txt) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		String[] lines = prefs.getString("lastSearch", "").split("~");
		StringBuilder res = new StringBuilder();
		res.append(txt);
		if (lines != null && lines.length > 0) {
			int cnt = 0;
			for (int i = 0; i < lines.length && cnt < 10; i++)
				if (lines[i].compareTo(txt) != 0) {
					res.append("~" + lines[i]);
					cnt++;
				}
		}
		Editor ed = prefs.edit();
		ed.putString("lastSearch", res.toString());
		ed.commit();
	}

	public static String[] getSearchHistory() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		// With no history this returns an array holding one empty string, not an empty array.
		return prefs.getString("lastSearch", "").split("~");
	}

	/**
	 * Joins the ids with "~", e.g. {4, 9} becomes "4~9"; null or an empty array stores "".
	 */
	public static void saveSelectionWpt(int[] lastWpts) {
		StringBuilder res = new StringBuilder();
		if (lastWpts != null)
			for (int i = 0; i < lastWpts.length; i++) {
				if (i != 0)
					res.append('~');
				res.append(lastWpts[i]);
			}
		Editor ed = PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit();
		ed.putString("lastSelectionWPT", res.toString());
		ed.commit();
	}

	public static int[] getSelectionWpt() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		String[] lines = prefs.getString("lastSelectionWPT", "").split("~");
		int[] res = null;
		// An empty stored string gives null rather than an empty array; a non-numeric part makes
		// Integer.valueOf throw.
		if (lines != null && lines.length > 0 && lines[0].length() > 0) {
			res = new int[lines.length];
			for (int i = 0; i < res.length; i++) {
				res[i] = Integer.valueOf(lines[i]);
			}
		}
		return res;
	}

	/**
	 * Same "~" format as saveSelectionWpt, under its own key.
	 */
	public static void saveSelectionRoutes(int[] lastRoutes) {
		StringBuilder res = new StringBuilder();
		if (lastRoutes != null)
			for (int i = 0; i < lastRoutes.length; i++) {
				if (i != 0)
					res.append('~');
				res.append(lastRoutes[i]);
			}
		Editor ed = PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit();
		ed.putString("lastSelectionRoutes", res.toString());
		ed.commit();
	}

	public static int[] getSelectionRoutes() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		String[] lines = prefs.getString("lastSelectionRoutes", "").split("~");
		int[] res = null;
		if (lines != null && lines.length > 0 && lines[0].length() > 0) {
			res = new int[lines.length];
			for (int i = 0; i < res.length; i++) {
				res[i] = Integer.valueOf(lines[i]);
			}
		}
		return res;
	}

	/**
	 * Same "~" format as saveSelectionWpt, under its own key.
	 */
	public static void saveSelectionTracks(int[] lastTracks) {
		StringBuilder res = new StringBuilder();
		if (lastTracks != null)
			for (int i = 0; i < lastTracks.length; i++) {
				if (i != 0)
					res.append('~');
				res.append(lastTracks[i]);
			}
		Editor ed = PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit();
		ed.putString("lastSelectionTracks", res.toString());
		ed.commit();
	}

	public static int[] getSelectionTracks() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		String[] lines = prefs.getString("lastSelectionTracks", "").split("~");
		int[] res = null;
		if (lines != null && lines.length > 0 && lines[0].length() > 0) {
			res = new int[lines.length];
			for (int i = 0; i < res.length; i++) {
				res[i] = Integer.valueOf(lines[i]);
			}
		}
		return res;
	}

	/**
	 * Reverses saveLastCoords: the default 23732100 becomes 23.7321.
	 */
	public static double getLastCoordX() {
		return (double) PreferenceManager.getDefaultSharedPreferences(App.getContext()).getInt("lastCoordX", 23732100)
				/ 1000000;
	}

	public static double getLastCoordY() {
		return (double) PreferenceManager.getDefaultSharedPreferences(App.getContext()).getInt("lastCoordY", 37984300)
				/ 1000000;
	}

	public static String[] getMapServers() {
		return mapServers;
	}

	public static int getMinZoom() {
		return minZoom;
	}

	public static int getMaxZoom() {
		return maxZoom;
	}

	public static int getCurIconResId() {
		// getIdentifier returns 0 when no drawable has that name.
		return App.getContext().getResources().getIdentifier(curIcon, "drawable", App.getContext().getPackageName());
	}

	public static boolean isGuiInitialized() {
		return guiInitialized;
	}

	public static String getCachePath() {
		return cachePath;
	}

	public static int getOrientation() {
		return orientation;
	}

	/**
	 * A value that is not found also yields 0, the same as a match at the first position.
	 */
	public static int indexOfArrayValue(int resArray, String value) {
		String[] vals = App.getContext().getResources().getStringArray(resArray);
		for (int i = 0; i < vals.length; i++)
			if (vals[i].compareTo(value) == 0)
				return i;
		return 0;
	}

	protected String yesNoLabel(boolean value) {
		return value ? getBaseContext().getString(R.string.label_yes) : getBaseContext().getString(R.string.label_no);
	}

	@Override
	protected void onResume() {

		PreferenceManager.getDefaultSharedPreferences(this);
		// The locale is applied before super.onResume so the screen is shown in the chosen
		// language.
		LocalizedApp.applyLocale(this);
		super.onResume();
		// Refresh the cache directory list
		CacheDirectoryList cdl = new CacheDirectoryList(cachePath);
		String[] vals = cdl.getWritablePaths();
		String[] labs = cdl.getWritableLabels();
		cachePathPref.setEntryValues(vals);
		cachePathPref.setEntries(labs);
		// setValueIndex persists the value, and the listener is registered only at the end of this
		// method, so this write does not reach onSharedPreferenceChanged.
		for (int i = 0; i < labs.length; i++)
			if (cdl.hasWritableDir(vals[i]))
				cachePathPref.setValueIndex(i);

		SharedPreferences prefs = this.getPreferenceScreen().getSharedPreferences();

		autoZoomPref.setSummary(getBaseContext().getResources().getStringArray(R.array.AutoZoomTypes)[autoZoomOption + 1]);
		mapRotatePref.setChecked(mapRotate);
		hideControlsPref.setSummary(yesNoLabel(mapsHideControls));
		startupPref.setSummary(yesNoLabel(gpsEnableStartup));
		keepScreenOnPref.setSummary(yesNoLabel(keepScreenOn));
		wifiPref.setSummary(yesNoLabel(gpsEnableWiFi));
		geoidFixPref.setSummary(yesNoLabel(gpsGeoidFix));
		wifiPref.setChecked(gpsEnableWiFi);
		mapTypePref.setSummary(getBaseContext().getResources().getStringArray(R.array.MapTypesNames)[mapType]);
		orientationPref.setSummary(getBaseContext().getResources().getStringArray(R.array.OrientTypes)[orientation + 1]);
		gpsTimePref.setSummary(getBaseContext().getResources().getStringArray(R.array.GPSTimeAccuracy)[gpsTimeAccuIndex]);
		gpsDistPref.setSummary(getBaseContext().getResources().getStringArray(R.array.GPSDistanceAccuracy)[gpsDistAccuIndex]);
		generalizePref.setSummary(getBaseContext().getResources().getStringArray(R.array.GeneralizeMode)[generalizeModeIndex]);
		String zoomScaleVal = getBaseContext().getResources().getStringArray(R.array.ZoomScaleModeValues)[zoomScaleModeIndex];

		zoomScalePref.setSummary(zoomScaleVal);
		// Points back to the data directory in case the preference has no stored value.
		cachePathPref.setDefaultValue(TrackDatabase.getDataDir());

		cachePathPref.setSummary(cachePath);
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Each branch copies the changed value into its static field and refreshes that widget's
		// summary.
		if (key.equals("gpsGeoidFix")) {
			gpsGeoidFix = sharedPreferences.getBoolean(key, false);
			geoidFixPref.setSummary(yesNoLabel(gpsGeoidFix));
		} else if (key.equals("mapRotate")) {
			mapRotate = sharedPreferences.getBoolean(key, true);
			mapRotatePref.setSummary(yesNoLabel(mapRotate));
		} else if (key.equals("mapsHideControls")) {
			mapsHideControls = sharedPreferences.getBoolean(key, true);
			hideControlsPref.setSummary(yesNoLabel(mapsHideControls));
		} else if (key.equals("gpsEnableStartup")) {
			gpsEnableStartup = sharedPreferences.getBoolean(key, true);
			startupPref.setSummary(yesNoLabel(gpsEnableStartup));
		} else if (key.equals("gpsEnableWiFi")) {
			gpsEnableWiFi = sharedPreferences.getBoolean(key, true);
			wifiPref.setSummary(yesNoLabel(gpsEnableWiFi));
		} else if (key.equals("keepScreenOn")) {
			// The window flag on MapActivity is changed only when the value really differs.
			boolean tmpKeepScreenOn = sharedPreferences.getBoolean(key, true);
			if (tmpKeepScreenOn != keepScreenOn) {
				Window w = MapActivity.getInstance().getWindow();
				if (tmpKeepScreenOn)
					w.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				else
					w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			keepScreenOn = tmpKeepScreenOn;
			keepScreenOnPref.setSummary(yesNoLabel(keepScreenOn));
		} else if (key.equals("mapType")) {
			// The clamped type is written back, which fires this listener again; that second pass
			// finds tmpMapType equal to mapType and stops.
			int tmpType = Integer.parseInt(sharedPreferences.getString("mapType", "5"));
			int tmpMapType = clampMapType(tmpType);
			// A type the mask refuses shows the full-version notice and is replaced by 3.
			if (tmpMapType != tmpType)
				Toast.makeText(Preferences.this, getString(R.string.available_only_in_fullVer), Toast.LENGTH_LONG).show();

			if (tmpMapType != mapType) {
				mapType = tmpMapType;
				Editor ed = sharedPreferences.edit();
				ed.putString("mapType", String.valueOf(mapType));
				ed.commit();
				mapTypePref.setSummary(getBaseContext().getResources().getStringArray(R.array.MapTypesNames)[mapType]);
				applyMapType();
			}
		} else if (key.equals("orientation")) {
			orientation = Integer.parseInt(sharedPreferences.getString("orientation", String.valueOf(orientation)));
			orientationPref.setSummary(getBaseContext().getResources().getStringArray(R.array.OrientTypes)[orientation + 1]);
		} else if (key.equals("cache_path")) {
			cachePath = sharedPreferences.getString("cache_path", cachePath);
			cachePathPref.setSummary(cachePath);
		} else if (key.equals("gpsTimeAccu")) {
			// These list widgets hold index strings, so the value parses straight to an array
			// position.
			gpsTimeAccuIndex = Integer.parseInt(gpsTimePref.getValue());
			gpsTimePref.setSummary(getBaseContext().getResources().getStringArray(R.array.GPSTimeAccuracy)[gpsTimeAccuIndex]);
		} else if (key.equals("gpsDistAccu")) {
			gpsDistAccuIndex = Integer.parseInt(gpsDistPref.getValue());
			gpsDistPref.setSummary(getBaseContext().getResources().getStringArray(R.array.GPSDistanceAccuracy)[gpsDistAccuIndex]);
		} else if (key.equals("gpsGeneralizeMode")) {
			generalizeModeIndex = Integer.parseInt(generalizePref.getValue());
			generalizePref.setSummary(getBaseContext().getResources().getStringArray(R.array.GeneralizeMode)[generalizeModeIndex]);
		} else if (key.equals("mapAutoZoomOption")) {
			autoZoomOption = Integer.parseInt(autoZoomPref.getValue());
			autoZoomPref.setSummary(getBaseContext().getResources().getStringArray(R.array.AutoZoomTypes)[autoZoomOption + 1]);
		} else if (key.equals("zoomScaleMode")) {
			// The scale list holds values, so it goes through indexOfArrayValue like in
			// loadSettings.
			zoomScaleModeIndex = indexOfArrayValue(R.array.ZoomScaleModeValuesUse, zoomScalePref.getValue());
			zoomScalePref.setSummary(getBaseContext().getResources().getStringArray(R.array.ZoomScaleModeValues)[zoomScaleModeIndex]);
		} else if (key.equals("guiLang")) {
			guiLang = guiLangPref.getValue();
			Locale locale;
			Configuration config = new Configuration();
			if (guiLang.compareTo("_") == 0)
				locale = Locale.getDefault();
			else
				locale = new Locale(guiLang);

			getBaseContext().getResources().updateConfiguration(config,
					getBaseContext().getResources().getDisplayMetrics());
			// Closes the settings screen after the language change.
			finish();
		}
	}

}
