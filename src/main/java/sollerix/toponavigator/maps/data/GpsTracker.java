package sollerix.toponavigator.maps.data;

import sollerix.toponavigator.maps.App;
import sollerix.toponavigator.maps.MapActivity;
import sollerix.toponavigator.maps.Preferences;
import sollerix.toponavigator.maps.herrco.HerrcoTrackDatabase;
import sollerix.toponavigator.maps.views.MapView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Wraps the LocationManager: starts and stops the GPS (and, with the Wi-Fi option, the network) position
 * updates, reads the DOP values and the geoid separation from the NMEA sentences, and hands each fix to
 * MapActivity, the map view and the Herrco recording.
 */
@SuppressWarnings("deprecation")
public class GpsTracker implements LocationListener {

	/** Latest position dilution of precision (NMEA GSA), 0 while unknown */
	public static volatile double pdop = 0;

	private static GpsTracker instance = null;

	/** Speed (m/s) above which the device counts as moving */
	private static final float movingSpeed = 1.0f;

	/** Age (ms) after which a fix no longer tells whether the device moves */
	private static final long fixMaxAge = 10000;

	private final LocationManager locationManager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile Location lastLocation = null;
	private volatile long lastFixTime = 0;

	// Geoid height above the WGS84 ellipsoid at the position (NMEA GGA), for the "gpsGeoidFix" setting
	private volatile double geoidSeparation = 0;
	private volatile boolean hasGeoidSeparation = false;

	private Object nmeaListener = null;

	public static synchronized GpsTracker getInstance() {
		if (instance == null)
			instance = new GpsTracker(App.getContext());
		return instance;
	}

	private GpsTracker(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** True when the device's GPS provider is switched on */
	public boolean isGpsEnabled() {
		return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * (Re)starts the updates: GPS when it is switched on in the app (Preferences.isGpsEnabled), the network
	 * provider too with the Wi-Fi option, both at the GPS time/distance settings. Returns false when the GPS
	 * is wanted but the device's GPS is off (or the location permission is missing).
	 */
	@SuppressLint("MissingPermission")
	public boolean startUpdates() {
		stopUpdates();
		if (locationManager == null)
			return false;
		long minTime = Preferences.getGpsTimeAccuracy();
		float minDistance = Preferences.getGpsDistAccuracy();
		try {
			if (Preferences.isGpsEnabled()) {
				if (!isGpsEnabled())
					return false;
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, this, Looper.getMainLooper());
				addNmeaListener();
			}
			if (Preferences.isGpsEnableWiFi() && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, this, Looper.getMainLooper());
		} catch (SecurityException e) {
			stopUpdates();
			return false;
		}
		return true;
	}

	public void stopUpdates() {
		if (locationManager == null)
			return;
		locationManager.removeUpdates(this);
		removeNmeaListener();
	}

	/** True while recent fixes report a walking speed or more */
	public boolean isMoving() {
		Location location = lastLocation;
		return location != null && location.hasSpeed() && location.getSpeed() > movingSpeed
				&& SystemClock.elapsedRealtime() - lastFixTime < fixMaxAge;
	}

	@Override
	public void onLocationChanged(Location location) {
		if (Preferences.isGpsGeoidFix() && hasGeoidSeparation && location.hasAltitude()
				&& LocationManager.GPS_PROVIDER.equals(location.getProvider()))
			location.setAltitude(location.getAltitude() - geoidSeparation);
		lastLocation = location;
		lastFixTime = SystemClock.elapsedRealtime();

		MapActivity activity = MapActivity.getInstance();
		if (activity != null)
			activity.onLocationChanged(location);
		MapView mapView = MapView.getInstance();
		if (mapView != null)
			mapView.onLocationChanged(location);
		if (App.getClientType() == App.ClientType.Herrco)
			HerrcoTrackDatabase.addLocation(location);
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/** Reads PDOP/VDOP (GSA) and the geoid separation (GGA) */
	private void onNmea(String sentence) {
		if (sentence == null)
			return;
		NmeaData nmea = new NmeaData(sentence.trim());
		String[] fields = nmea.getFields();
		switch (nmea.getType()) {
		case GSA:
			// mode, fix type, 12 satellite ids, PDOP, HDOP, VDOP
			if (fields.length > 16) {
				double p = NmeaData.parseDoubleOrMinusOne(fields[14]);
				double v = NmeaData.parseDoubleOrMinusOne(fields[16]);
				if (p >= 0) {
					pdop = p;
					MapActivity activity = MapActivity.getInstance();
					if (activity != null && v >= 0)
						activity.setHercoButtonEnabled(p, v);
				}
			}
			break;
		case GGA:
			// time, lat, N/S, lon, E/W, fix quality, satellites, HDOP, altitude, M, geoid separation, M
			if (fields.length > 10 && fields[10].length() > 0 && !"0".equals(fields[5])) {
				try {
					geoidSeparation = Double.parseDouble(fields[10]);
					hasGeoidSeparation = true;
				} catch (NumberFormatException e) {
				}
			}
			break;
		default:
			break;
		}
	}

	@SuppressLint("MissingPermission")
	private void addNmeaListener() {
		if (nmeaListener != null)
			return;
		if (Build.VERSION.SDK_INT >= 24) {
			OnNmeaMessageListener listener = new OnNmeaMessageListener() {
				@Override
				public void onNmeaMessage(String message, long timestamp) {
					onNmea(message);
				}
			};
			locationManager.addNmeaListener(listener, handler);
			nmeaListener = listener;
		} else {
			GpsStatus.NmeaListener listener = new GpsStatus.NmeaListener() {
				@Override
				public void onNmeaReceived(long timestamp, String nmea) {
					onNmea(nmea);
				}
			};
			locationManager.addNmeaListener(listener);
			nmeaListener = listener;
		}
	}

	private void removeNmeaListener() {
		if (nmeaListener == null)
			return;
		if (Build.VERSION.SDK_INT >= 24)
			locationManager.removeNmeaListener((OnNmeaMessageListener) nmeaListener);
		else
			locationManager.removeNmeaListener((GpsStatus.NmeaListener) nmeaListener);
		nmeaListener = null;
	}
}
