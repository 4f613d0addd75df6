package sollerix.toponavigator.maps;

import sollerix.toponavigator.maps.crash.CrashLogHandler;
import sollerix.toponavigator.maps.analytics.LocationTracker;
import sollerix.toponavigator.maps.analytics.RecordingCache;
import sollerix.toponavigator.maps.data.TrackDatabase;
import sollerix.toponavigator.maps.data.PlacesDatabaseHelper;
import sollerix.toponavigator.maps.herrco.HerrcoLicense;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.File;
import java.io.IOException;

/*
 * This is an instance of the application-level object. This will always have onCreate() called once. So
 * this can be used by any component to find any location and context
 */
public class App extends LocalizedApp {
	/*
	 * this instance will contain the app initialization code and in Android will be used by the components of
	 * the application to obtain a instance of the current context
	 */

	private static App instance = null;

	private static ClientType clientType = ClientType.Normal; 
	private static int licenseNumber = 0; 

	public static Context getContext() {
		return instance.getApplicationContext();
	}

	@SuppressLint("DefaultLocale")
	public static void setLicense(String licenseString) {
		if (licenseString == null || licenseString.length() < 8)
			return;

		clientType = ClientType.fromName(licenseString.substring(0, 6));
		try {
			licenseNumber = Integer.parseInt(licenseString.substring(6));
		} catch (Exception e) {
		}

		if (clientType == ClientType.Herrco) {
			HerrcoLicense.setLicenseType(licenseNumber);
		}
	}

	public static ClientType getClientType() {
		return clientType;
	}

	public static int getLicenseNumber() {
		return licenseNumber;
	}
	
	private void initialize() {
		TrackDatabase.init(this);
		
		Thread.setDefaultUncaughtExceptionHandler(new CrashLogHandler(this, TrackDatabase.getRootDir() + File.separator + "log", false));
				
		LicenseManager.init(this);
		Preferences.loadSettings();

		try {
			new PlacesDatabaseHelper(this).prepareDatabase();
		} catch (IOException e) {
		}

		LocationTracker.init();
		LocationTracker.start();

		RecordingCache.init();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		initialize();
	}
	
	public enum ClientType {
		Normal(0, ""),
		Herrco(1, "HERRCO");

		private int code;
		private String name;

		private ClientType(int code, String name) {
			this.code = code;
			this.name = name;
		}

		public static ClientType fromCode(int code) {
			for (ClientType type : ClientType.values()) {
				if (type.code == code)
					return type;
			}
			return Normal;
		}

		@SuppressLint("DefaultLocale")
		public static ClientType fromName(String name) {
			if (name != null) {
				name = name.trim().toUpperCase();
				for (ClientType type : ClientType.values()) {
					if (type.name.equals(name))
						return type;
				}
			}
			return Normal;
		}

		public int getCode() {
			return code;
		}

		public String getName() {
			return name;
		}
		
	}

}
