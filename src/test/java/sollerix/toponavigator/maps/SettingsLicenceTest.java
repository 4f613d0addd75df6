/*
 * Robolectric tests of the settings screen, the map-type dialog, the licence activation screens,
 * the about screen and the GPS-info menu item. Each test opens MapActivity with its outside hosts
 * pointed at the local server from StubServerRule. It then reaches the next screen by clicking a
 * menu item or a setting and building that activity from the intent the previous one started.
 * Effects are checked through the static Preferences and LicenseManager getters, TrackDatabase and
 * the window and dialog shadows. Work that finishes later, such as clearing the cache, is awaited
 * by draining the main looper for a fixed time.
 */
package sollerix.toponavigator.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import sollerix.toponavigator.maps.data.TrackDatabase;
import sollerix.toponavigator.maps.views.MapTypeDialog;

/** Settings, licence screens, about and the GPS-info item (jobs 44-48, 53), started from their menu items. */
@RunWith(RobolectricTestRunner.class)
public class SettingsLicenceTest {
	@Rule
	public StubServerRule stubs = new StubServerRule();

	/**
	 * The controller is kept so a test can pause and resume the map screen.
	 */
	private ActivityController<MapActivity> mapScreen;
	private MapActivity map;

	@Before
	public void openMap() {
		// Done before the map is built, so every request it sends goes to the local server.
		stubs.pointAppAt(RuntimeEnvironment.getApplication());
		mapScreen = Robolectric.buildActivity(MapActivity.class).setup();
		map = mapScreen.get();
	}

	/** Main menu "settings" → the Preferences screen */
	private Preferences openSettings() {
		shadowOf(map).clickMenuItem(R.id.mnu_main_id_Settings);
		// Building Preferences from the started intent gives it the extras the map sent.
		return Robolectric.buildActivity(Preferences.class, shadowOf(map).getNextStartedActivity()).setup().get();
	}

	/** A tap on the setting, as the preference list hands it on */
	private static void tap(Preferences settings, String key) {
		// The click is handed straight to onPreferenceTreeClick with the screen and the preference
		// found by key; idling then runs anything the handler posted.
		settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.getPreferenceScreen().findPreference(key));
		ShadowLooper.idleMainLooper();
	}

	private static void idleFor(int millis) throws InterruptedException {
		// millis / 50 rounds down: idleFor(1000) is 20 rounds of 50 ms, and it never stops early.
		for (int i = 0; i < millis / 50; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void settingsTakeEffectAsTheirHandlersSay() {
		Preferences settings = openSettings();
		((ListPreference) settings.findPreference("orientation")).setValue("0");
		((CheckBoxPreference) settings.findPreference("keepScreenOn")).setChecked(true);
		((ListPreference) settings.findPreference("gpsTimeAccu")).setValue("3");
		((CheckBoxPreference) settings.findPreference("gpsEnableWiFi")).setChecked(false);
		((CheckBoxPreference) settings.findPreference("mapRotate")).setChecked(false);
		// The list value "3" must read back as 5000.
		assertEquals(5000, Preferences.getGpsTimeAccuracy());
		assertFalse(Preferences.isGpsEnableWiFi());
		// With map rotation off, the map is north up.
		assertTrue(Preferences.isNorthUp());
		assertTrue((map.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// The orientation is checked only after the map screen is paused and resumed; 0 is
		// Android's landscape orientation constant.
		mapScreen.pause().resume();
		assertEquals(0, map.getRequestedOrientation());
	}

	@Test
	public void theLanguageChoiceClosesSettingsAndTheNextScreensUseIt() {
		Preferences settings = openSettings();
		((ListPreference) settings.findPreference("guiLang")).setValue("el");
		// Choosing a language finishes the settings screen at once.
		assertTrue(settings.isFinishing());
		// A screen built after the change must use the chosen "el" locale.
		AboutTN6 next = Robolectric.buildActivity(AboutTN6.class).setup().get();
		assertEquals("el", next.getResources().getConfiguration().getLocales().get(0).getLanguage());
	}

	/** The map-type dialog opened from the setting, with the given type chosen and OK pressed */
	private static void chooseMapType(Preferences settings, int type) {
		tap(settings, "mapType");
		MapTypeDialog dialog = (MapTypeDialog) ShadowDialog.getLatestDialog();
		// The spinner position is the map type number.
		dialog.mapTypeSpinner.setSelection(type);
		// Idling lets the spinner's selection be handled before OK is pressed.
		ShadowLooper.idleMainLooper();
		dialog.okButton.performClick();
	}

	@Test
	public void theMapTypeDialogKeepsToTheLicenceMapTypeMask() {
		Preferences settings = openSettings();
		chooseMapType(settings, 2);
		// Type 2 is refused without a licence, and the type stays 3.
		assertEquals("types 0-3 need a licence", 3, Preferences.getMapType());
		assertEquals(settings.getString(R.string.available_only_in_fullVer), ShadowToast.getTextOfLatestToast());
		chooseMapType(settings, 6);
		assertEquals(6, Preferences.getMapType());
		// Choosing type 6 also sets the maximum zoom, here 18.
		assertEquals(18, Preferences.getMaxZoom());
		assertEquals(settings.getResources().getStringArray(R.array.MapTypesDirNames)[6], Preferences.getMapDirName());

		// behind the check: the mask as Preferences.setMapMask sets it from a full licence value
		ReflectionHelpers.setStaticField(Preferences.class, "mapTypeMask", 0xFFFF);
		// With all 16 mask bits set, type 2 is taken.
		chooseMapType(settings, 2);
		assertEquals(2, Preferences.getMapType());
	}

	@Test
	public void theOldMapFilesNoticeShowsOnceAfterTheMapTypeNumbersChange() {
		// An old installation: map type "2" and no "mapsTnVersion" key.
		PreferenceManager.getDefaultSharedPreferences(map).edit().putString("mapType", "2").remove("mapsTnVersion").commit();
		Preferences.loadSettings(); // as at the start of the app
		// Loading migrates the stored type "2" to "0".
		assertEquals("0", PreferenceManager.getDefaultSharedPreferences(map).getString("mapType", ""));
		assertEquals("the migrated type 0 needs a licence", 3, Preferences.getMapType());
		// The first map screen after the migration shows the old-files notice.
		Robolectric.buildActivity(MapActivity.class).setup();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(map.getString(R.string.msg_delete_old_files), shadowOf(notice).getMessage().toString());
		Robolectric.buildActivity(MapActivity.class).setup();
		// A second map screen shows no new notice, so the latest dialog is still the same object.
		assertEquals(notice, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void theCacheFolderChoiceMovesTheTileCacheAndClearCacheEmptiesIt() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a device with its shared storage in place
		Preferences settings = openSettings();
		ListPreference cachePath = (ListPreference) settings.findPreference("cache_path");
		CharSequence[] folders = cachePath.getEntryValues();
		assertTrue(folders.length > 0);
		// The last folder on offer is chosen.
		String folder = folders[folders.length - 1].toString();
		cachePath.setValue(folder);
		assertEquals(folder, Preferences.getCachePath());

		int type = Preferences.getMapType();
		// A three-byte tile is written at zoom 12, x 2330, y 1585.
		TrackDatabase.getInstance().writeTile(new byte[] {1, 2, 3}, type, 12, 2330, 1585, 0);
		assertTrue(TrackDatabase.getInstance().hasTile(type, 12, 2330, 1585));
		// Tiles are kept in a folder named after the map type's directory inside the chosen cache
		// folder.
		assertTrue(new File(folder, Preferences.getMapDirName()).isDirectory());

		tap(settings, "buttonClearCache");
		// The positive button confirms the clear.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The tiles are deleted after the click returns, so the test waits a full second before
		// checking.
		idleFor(1000);
		assertFalse(TrackDatabase.getInstance().hasTile(type, 12, 2330, 1585));
	}

	@Test
	public void withoutALicenceTheTitleIsPlainAndActivateOffersWebAndKey() {
		TextView title = (TextView) map.findViewById(R.id.myTitle);
		// Without a licence the title shows the full app name in blue.
		assertEquals(map.getString(R.string.app_full_name), title.getText().toString());
		assertEquals(Color.BLUE, title.getCurrentTextColor());
		// Item visibility is set when the menu is prepared, so a RoboMenu is created and prepared
		// by hand before it is read.
		RoboMenu menu = new RoboMenu(map);
		map.onCreateOptionsMenu(menu);
		map.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.mnu_main_activate).isVisible());

		shadowOf(map).clickMenuItem(R.id.mnu_main_activate);
		// The neutral button of the activate dialog leads to key entry.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Activate_Key.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		// Each menu click opens a new dialog; this time the positive button leads to web
		// activation.
		shadowOf(map).clickMenuItem(R.id.mnu_main_activate);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Activate_Web.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anEmptyOrInvalidKeyIsRefusedAndNoLicenceIsStored() {
		Activate_Key activate = Robolectric.buildActivity(Activate_Key.class).setup().get();
		// The device id field shows the encoded UUID.
		assertEquals(LicenseManager.getUuidEncoded(), activate.devIdEdit.getText().toString());
		// Both the empty key and the malformed one must get the failure message.
		for (String key : new String[] {"", "ABCDEFG-HIJKLMN"}) {
			((EditText) activate.findViewById(R.id.edit_key)).setText(key);
			activate.findViewById(R.id.btn_activate).performClick();
			assertEquals(activate.getString(R.string.actication_result_messageFail),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
		assertFalse(activate.isFinishing());
		assertEquals("", Preferences.getMapMask());
		// 0xFFFF << 4 is 0xFFFF0, or 1048560, which the test expects when no licence is stored.
		assertEquals(0xFFFF << 4, LicenseManager.getLicenseValue());
	}

	@Test
	public void webActivationCopiesTheDeviceIdAndOpensTheActivationPageWhichRefuses() throws Exception {
		Activate_Web activate = Robolectric.buildActivity(Activate_Web.class).setup().get();
		// Opening web activation copies the encoded device id to the clipboard.
		assertEquals(LicenseManager.getUuidEncoded(),
				((ClipboardManager) activate.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		String page = shadowOf(activate.webView).getLastLoadedUrl();
		assertEquals("http://" + stubs.host() + "/activate/", page);
		// A real HTTP request to that page on the local server must be refused with 403.
		assertEquals(403, ((HttpURLConnection) new URL(page).openConnection()).getResponseCode());
	}

	@Test
	public void aboutFromSettingsShowsTheLicenceAndIdsAndOpensTheCompanySite() {
		Preferences settings = openSettings();
		tap(settings, "buttonAbout");
		AboutTN6 about = Robolectric.buildActivity(AboutTN6.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		// The version line starts with the full app name followed by ", ver".
		assertTrue(((TextView) about.findViewById(R.id.appVer)).getText().toString().startsWith(about.getString(R.string.app_full_name) + ", ver"));
		assertEquals(LicenseManager.getUuidEncoded(), ((TextView) about.findViewById(R.id.install_id)).getText().toString());
		// Tapping the company line starts a view intent for the server's root page.
		about.findViewById(R.id.company).performClick();
		Intent site = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://" + stubs.host() + "/", site.getDataString());
	}

	@Test
	public void gpsInfoOpensTheCompanionAppOrElseItsStorePage() {
		shadowOf(map).clickMenuItem(R.id.mnu_gps_info);
		// With the companion app absent, the item opens its store page.
		assertEquals(Uri.parse("market://details?id=sollerix.toponavigator.gpsinfo"), shadowOf(map).getNextStartedActivity().getData());

		ComponentName companion = new ComponentName("sollerix.toponavigator.gpsinfo", "sollerix.toponavigator.gpsinfo.Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// The companion activity is registered with a launcher filter, so the package manager can
		// find it.
		shadowOf(map.getPackageManager()).addActivityIfNotPresent(companion);
		shadowOf(map.getPackageManager()).addIntentFilterForActivity(companion, launcher);
		shadowOf(map).clickMenuItem(R.id.mnu_gps_info);
		Intent started = shadowOf(map).getNextStartedActivity();
		assertEquals(companion, started.getComponent());
		// The default -1 shows whether an extra is missing; both extras must be present and 0.
		assertEquals(0, started.getIntExtra("COORDINATES", -1));
		assertEquals(0, started.getIntExtra("METRICS", -1));
	}
}
