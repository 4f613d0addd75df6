/*
 * Checks how a photo gets attached to a new waypoint in the map screen's waypoint dialog, run
 * under Robolectric. Each test opens the dialog with showMarker and taps the photo view and a
 * popup menu item through choose. It then feeds back an activity result and checks the path kept
 * as the image view's tag, and the caption stored once the dialog's negative button is clicked.
 * The setup registers a camera activity and the media documents provider, so the capture and pick
 * intents resolve. On the camera path the MediaScanner provider records the file path the app
 * hands over and answers with a fixed content URI.
 */
package sollerix.toponavigator.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.PopupMenu;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import sollerix.toponavigator.maps.data.TrackDatabase;
import sollerix.toponavigator.maps.data.Waypoint;

/** A photo on a waypoint: taken with the camera app or picked, and kept over the camera run in photo.cache. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY) // BitmapFactory.decodeFile of the NATIVE mode needs java.io opened to it
public class WaypointPhotoTest {
	/**
	 * JUnit makes a new test instance per method, so each test gets its own rule instance; the
	 * survey test instead shares one rule across its class.
	 */
	@Rule
	public StubServerRule stubs = new StubServerRule();

	/**
	 * Kept beside the activity so the restart test can pause, stop and destroy the first screen
	 * while a shot is pending.
	 */
	private ActivityController<MapActivity> controller;
	private MapActivity activity;

	@Before
	public void openMapScreen() {
		// Runs before buildActivity, so MapActivity's setup already sees the application as the
		// rule has left it.
		stubs.pointAppAt(RuntimeEnvironment.getApplication());
		// setup() creates, starts and resumes the activity, and visible() attaches its window, so
		// dialogs opened from it can be found and clicked.
		controller = Robolectric.buildActivity(MapActivity.class).setup().visible();
		activity = controller.get();
		// Registered so that a package manager query for ACTION_IMAGE_CAPTURE finds a handling
		// activity.
		ResolveInfo camera = new ResolveInfo(); // a camera app
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera";
		camera.activityInfo.name = "camera.Shoot";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		// DocumentsContract treats a URI as a document only if some provider answering
		// PROVIDER_INTERFACE has its authority. This entry makes the media documents URIs count,
		// while the downloads authority used later has no such provider.
		ResolveInfo documents = new ResolveInfo(); // the media store's documents provider
		documents.providerInfo = new ProviderInfo();
		documents.providerInfo.packageName = "com.android.providers.media";
		documents.providerInfo.name = "com.android.providers.media.MediaDocumentsProvider";
		documents.providerInfo.authority = "com.android.providers.media.documents";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), documents);
	}

	@Test
	public void cameraPhotoIsStoredWithTheWaypoint() throws Exception {
		AlertDialog dialog = newWaypointDialog();
		IntentForResult shot = choose(dialog, R.id.action_take_picture);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		// The capture request code is 1024; the pick test expects 1025, and the restart test
		// passes 1024 by hand.
		assertEquals(1024, shot.requestCode);
		File photo = cameraWrites(shot);
		// Null data: a camera given EXTRA_OUTPUT returns no intent, so the path has to come from
		// what the app kept when it started the shot.
		shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);
		assertEquals(photo.getPath(), dialog.findViewById(R.id.imageViewWpt).getTag());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(photo.getPath(), TrackDatabase.getInstance().getPoints(false).get(0).getCaption());
	}

	@Test
	public void cancelledShotLeavesTheWaypointWithoutPhoto() throws Exception {
		AlertDialog dialog = newWaypointDialog();
		IntentForResult shot = choose(dialog, R.id.action_take_picture);
		shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_CANCELED, null);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// A cancelled shot leaves an empty caption, not null.
		assertEquals("", TrackDatabase.getInstance().getPoints(false).get(0).getCaption());
	}

	@Test
	public void pickedPictureIsStoredWithTheWaypoint() throws Exception {
		AlertDialog dialog = newWaypointDialog();
		IntentForResult pick = choose(dialog, R.id.action_select_picture);
		// The started activity is a chooser, with the real GET_CONTENT request carried in its
		// EXTRA_INTENT extra.
		Intent content = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
		assertEquals("image/*", content.getType());
		assertEquals(1025, pick.requestCode);
		// Robolectric's media store fills the DATA column of an inserted row with a file path, and
		// jpeg writes decodable bytes there.
		ContentValues values = new ContentValues(); // a picture in the media store, as a gallery keeps it
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "pic42.jpg");
		Uri row = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Cursor data = activity.getContentResolver().query(row, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		data.moveToFirst();
		File picture = jpeg(new File(data.getString(0)));
		// A media documents id of the form "image:" plus the row id; the app must map it back to
		// that row's DATA path, as the tag assert checks.
		Uri document = DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:" + ContentUris.parseId(row));
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(document));
		assertEquals(picture.getPath(), dialog.findViewById(R.id.imageViewWpt).getTag());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(picture.getPath(), TrackDatabase.getInstance().getPoints(false).get(0).getCaption());

		// a document without a media id, as the waypoint list hands it on, then the media store's own address
		ShadowLooper.idleMainLooper();
		dialog = newWaypointDialog();
		document = DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "42");
		// Called directly on the dialog, bypassing the shadow's request matching. A downloads
		// document with the bare id "42" yields no file path, so the tag stays "".
		WayPointDialog.instance.onActivityResult(1025, Activity.RESULT_OK, new Intent().setData(document));
		assertEquals("", dialog.findViewById(R.id.imageViewWpt).getTag());
		// A plain media store row URI, with no document wrapper, resolves to the same picture
		// path.
		shadowOf(activity).receiveResult(choose(dialog, R.id.action_select_picture).intent, Activity.RESULT_OK, new Intent().setData(row));
		assertEquals(picture.getPath(), dialog.findViewById(R.id.imageViewWpt).getTag());
	}

	@Test
	public void waypointEnteredBeforeTheShotComesBackAfterARestart() throws Exception {
		AlertDialog dialog = newWaypointDialog();
		field(dialog, R.id.inputText).setText("Spring");
		field(dialog, R.id.inputTextComment).setText("cold water");
		File photo = cameraWrites(choose(dialog, R.id.action_take_picture));
		// The cache file exists once the shot has started, before any result arrives, which is
		// what lets the entries survive the restart.
		File cache = new File(TrackDatabase.getExternalCacheDir(), "photo.cache");
		assertTrue(cache.exists());
		controller.pause().stop().destroy(); // the system ends the map screen while the camera runs

		MapActivity again = Robolectric.buildActivity(MapActivity.class).setup().visible().get();
		// Called by hand because the new activity never started the shot itself, so the shadow
		// holds no pending request to answer.
		again.onActivityResult(1024, Activity.RESULT_OK, null); // the camera's answer to the new screen
		AlertDialog reopened = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Spring", field(reopened, R.id.inputText).getText().toString());
		assertEquals("cold water", field(reopened, R.id.inputTextComment).getText().toString());
		// With a photo set, a tap on the image starts a viewer instead of opening the popup menu
		// used by choose.
		reopened.findViewById(R.id.imageViewWpt).performClick(); // a tap on the photo shows it
		Intent view = shadowOf(again).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(photo), view.getData());
		assertEquals("image/*", view.getType());
		reopened.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Waypoint stored = TrackDatabase.getInstance().getPoints(false).get(0);
		assertEquals("Spring", stored.getLabel());
		assertEquals("cold water", stored.getDescription());
		assertEquals(photo.getPath(), stored.getCaption());
		// The cache file is removed once the waypoint has been saved.
		assertFalse(cache.exists());
	}

	/** The waypoint item of the map's long-press menu (MapView) opens the dialog this way */
	private AlertDialog newWaypointDialog() {
		// The dialog is posted to the main looper, so it only exists after the looper is idled.
		activity.showMarker(38.0, 23.7, 0);
		ShadowLooper.idleMainLooper();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps the dialog's image and the popup menu's item; returns what the app starts for a result */
	private IntentForResult choose(AlertDialog dialog, int item) {
		// MediaScanner is registered only for the camera path. Registered under the media store
		// authority, its insert and query return null, which would break the row insert and lookup
		// that the pick test makes.
		if (item == R.id.action_take_picture)
			Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		dialog.findViewById(R.id.imageViewWpt).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		menu.getMenu().performIdentifierAction(item, 0);
		// Returns the most recent start-for-result and removes it from the shadow's queue.
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/** Checks the camera's output file and writes a photo there, as the camera app does */
	private static File cameraWrites(IntentForResult shot) throws Exception {
		assertEquals(MediaScanner.CONTENT, shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// The file path the app passed to the scanner as call's argument.
		File photo = new File(MediaScanner.scanned);
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), photo.getParentFile());
		// Name pattern: eight digits, an underscore, six digits, then .jpg.
		assertTrue(photo.getName(), photo.getName().matches("\\d{8}_\\d{6}\\.jpg"));
		return jpeg(photo);
	}

	/**
	 * Creates missing parent directories, then writes a 200×150 JPEG at quality 80 so the app's
	 * decodeFile in legacy graphics mode gets a real image; returns the same file.
	 */
	private static File jpeg(File file) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
		return file;
	}

	/**
	 * The device's media scanner, which Robolectric lacks: for an app below API 30 the framework hands it the camera's
	 * file:// output and passes the content:// address it answers on to the camera.
	 */
	public static class MediaScanner extends ContentProvider {
		/**
		 * The media store's external images URI with "/1" appended; cameraWrites compares the
		 * camera intent's output extra with it.
		 */
		static final Uri CONTENT = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
		/**
		 * Static and never reset, so it holds the path from the latest call in any test.
		 */
		static String scanned;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			scanned = arg; // the file's path
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, CONTENT);
			return out;
		}

		/**
		 * Returning true marks the provider as started; the data operations below do nothing and
		 * return null or 0.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String where, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}

	/**
	 * The inputs are looked up by id in the dialog and cast to EditText.
	 */
	private static EditText field(AlertDialog dialog, int id) {
		return (EditText) dialog.findViewById(id);
	}
}
