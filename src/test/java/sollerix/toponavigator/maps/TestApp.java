package sollerix.toponavigator.maps;

import android.provider.Settings;

/** The app as Robolectric's host device runs it: a device has an ANDROID_ID, which Robolectric leaves unset. */
public class TestApp extends App {
	@Override
	public void onCreate() {
		Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f00d0c0ffee42");
		super.onCreate();
	}
}
