/*
 * Registers for the orientation sensor and forwards its azimuth to a MapView while GpsTracker
 * reports no movement. start replaces the shared instance, stopping the previous one first, and
 * stop releases the sensor.
 */
package sollerix.toponavigator.maps.data;

import sollerix.toponavigator.maps.views.MapView;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

public class OrientationListener implements SensorEventListener {
	
	/**
	 * Static, so each new instance overwrites the one manager that all instances use.
	 */
	private static SensorManager sensorManager;
	private MapView mapView = null;
	private float azimuth = 0;
    private boolean registered = false;
    
    private static OrientationListener instance = null;

    public static OrientationListener getInstance() {
		return instance;
	}
    
    public static void start(Context context) {
    	if (instance != null) instance.stop();
    	instance = new OrientationListener(context);
    }
    
	public OrientationListener(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Only the first orientation sensor is used; with none, registered stays false and stop
        // does nothing, not even clearing instance.
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
        
        if (sensors.size() > 0) {
        	sensorManager.registerListener(this, sensors.get(0), SensorManager.SENSOR_DELAY_NORMAL);
        	registered = true;
        }
    }
	
	public void setMapView(MapView v) {
		mapView = v;
	}
	
	public void stop() {
		if (registered){
            sensorManager.unregisterListener(this);
            instance = null;
        }
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// nothing to do here
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// For this sensor type values[0] is the azimuth in degrees.
		azimuth = event.values[0];

		if (mapView != null) {
			if (!GpsTracker.getInstance().isMoving()) mapView.onOrientationChanged(azimuth);
		}
	}
}
