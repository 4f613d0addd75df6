/*
 * Records smoothed speed over elapsed time and charts it, with labels for minimum, average,
 * maximum and current speed. An elapsed-time label cycles between total, rest and moving time when
 * tapped. Raw fix speeds go through the static updateFromLocation, which averages the last five
 * readings before updating class-wide statistics and sample arrays. updateLocation renders that
 * shared state, toggleMode picks which time the label shows and reset restarts the recording. The
 * bundle methods carry the state across view recreation under tag-prefixed keys.
 */
package sollerix.toponavigator.maps.views;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import sollerix.toponavigator.maps.R;
import sollerix.toponavigator.maps.data.PlaceRecord;
import sollerix.toponavigator.maps.projection.GeoMath;

public class SpeedFragment extends Fragment implements TabPage {

	
	static double totalTime = 0;
	/**
	 * Seconds between consecutive recorded samples whose previous and current smoothed speeds were
	 * both exactly 0.
	 */
	static double restTime = 0;
	static double totalDistance = 0;
	static double minSpeed = 0;
	static double maxSpeed = 0;
	static double avgSpeed = 0;
	static double curSpeed = 0;
	static double lastLatitude = 0;
	static double lastLongitude = 0;
	static long startTime = 0;
	static long lastTime = 0;
	
	static double previousSpeed = 0;
	
	public static float[] yValues = new float[100];
	public static float[] xValues = new float[100];
	public static int valuesCount = 0;
	
	ChartViewRawData chart;
	
	TextView avgText;
	TextView maxText;
	TextView minText;
	TextView curText;
	TextView distText;
	ImageView distImage;

	
	/**
	 * Selects the elapsed label: 0 total, 1 rest, 2 total minus rest; as an instance field it is
	 * not saved in the bundle.
	 */
	int mode = 0;

	
	static float[] speedWindow = new float[5];
	static int windowCount = 0;
	
	
	public static void updateFromLocation(Location l) {
		
		// getSpeed is metres per second, so 5 m/s becomes 18 kph. There is no speed check here, so
		// zero readings are smoothed and recorded too.
		float curSpeedMS = l.getSpeed();
		float curSpeedKPH = curSpeedMS * 3.6f;
		
		// Nothing is recorded until the speed window has been filled
		if (windowCount < speedWindow.length-1) {
			// The pre-increment fills slots 1 to 4 over the first four fixes and leaves slot 0
			// unset; windowCount then stays at 4.
			speedWindow[++windowCount] = curSpeedKPH;
		} else {
			float sum = 0;
			// Slots 1–4 shift down to 0–3 while being summed, and the new reading fills slot 4.
			// The sum therefore covers the four previous readings plus this one: 10, 12, 14, 16
			// then 18 average to 14.
			for (int i = 0; i < speedWindow.length-1; i++) {
				sum += speedWindow[i+1]; 
				speedWindow[i] = speedWindow[i+1];
			}	
			speedWindow[speedWindow.length-1] = curSpeedKPH;
			sum += curSpeedKPH;
			
			curSpeedKPH = sum / speedWindow.length;
			long curTime = PlaceRecord.currentTimeMillis();
			if (valuesCount == 0) {
				startTime = curTime;
				lastTime = curTime;
			}
			curSpeed = curSpeedKPH;
			double lat = l.getLatitude();
			double lon = l.getLongitude();
			
			if (valuesCount == 0) {
				restTime = 0;
				totalTime = 0;
				totalDistance = 0;
				minSpeed = curSpeed;
				maxSpeed = curSpeed;
				avgSpeed = curSpeed;
				previousSpeed = curSpeed;
			} else {
				// Measured between recorded samples, so the four fixes that only fill the window
				// add no time.
				double dt = (curTime - lastTime) / 1000.0;
				totalTime += dt;
				if (previousSpeed == 0 && curSpeed == 0)
					restTime += dt;
				double dst = GeoMath.distance(lat, lon, lastLatitude, lastLongitude);
				totalDistance += dst;
				double timeSpan = (curTime - startTime) / 1000.0;
				// Average speed is covered ground over wall-clock time since the first recorded
				// sample, not a mean of readings: 1500 m in 600 s is 2.5 m/s, shown as 9 kph.
				avgSpeed = totalDistance / timeSpan * 3.6;
				if (curSpeed < minSpeed)
					minSpeed = curSpeed;
				if (curSpeed > maxSpeed)
					maxSpeed = curSpeed;
			}

			valuesCount = RecordingTabsFragment.addSample(xValues, yValues, (float)totalTime, (float)curSpeed, valuesCount);
		
			
			lastLatitude = lat;
			lastLongitude = lon;
			lastTime = curTime;
			previousSpeed = curSpeed;
			
		}
		
	}
	
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.tab_rec_speed, container, false);
		
		
		chart = (ChartViewRawData) view.findViewById(R.id.chart);
		chart.setMaxCount(100);
		
		avgText = (TextView) view.findViewById(R.id.avgValue);
		maxText = (TextView) view.findViewById(R.id.maxValue);
		minText = (TextView) view.findViewById(R.id.minValue);
		curText = (TextView) view.findViewById(R.id.curValue);
		
		distImage = (ImageView) view.findViewById(R.id.distImage);
		// Tapping either the icon or the value cycles the mode.
		distImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { toggleMode(); }
		});
		distText = (TextView) view.findViewById(R.id.distValue);
		distText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { toggleMode(); }
		});
		
		
		maxText.setText("");
		avgText.setText("");
		minText.setText("");
		curText.setText("");
		distText.setText("");
		
		chart.setFallbackRange(0, 5);
		chart.setAxisLabels(30, 5, "secs", "kph");
		chart.setXAxisIsTime(true);
		
		if (savedInstanceState != null) {
			xValues = savedInstanceState.getFloatArray(getTag()+":XVALUES");
			yValues = savedInstanceState.getFloatArray(getTag()+":YVALUES");
			valuesCount = savedInstanceState.getInt(getTag()+":VALUESCOUNT");
			totalTime = savedInstanceState.getDouble(getTag()+":TOTALTIME");
			// restTime is kept under the MOVINGTIME key; save and restore must use the same name.
			restTime = savedInstanceState.getDouble(getTag()+":MOVINGTIME");
			totalDistance = savedInstanceState.getDouble(getTag()+":TOTALDISTANCE");
			minSpeed = savedInstanceState.getDouble(getTag()+":MINSPEED");
			maxSpeed = savedInstanceState.getDouble(getTag()+":MAXSPEED");
			previousSpeed = savedInstanceState.getDouble(getTag()+":PREVIOUSSPEED");
			lastLatitude = savedInstanceState.getDouble(getTag()+":LASTLATITUDE");
			lastLongitude = savedInstanceState.getDouble(getTag()+":LASTLONGITUDE");
			startTime = savedInstanceState.getLong(getTag()+":STARTTIME");
			lastTime = savedInstanceState.getLong(getTag()+":LASTTIME");
			speedWindow = savedInstanceState.getFloatArray(getTag()+":SPEEDWINDOW");
			windowCount = savedInstanceState.getInt(getTag()+":WINDOWCOUNT");
		}
		chart.setColor(RecordingTabsFragment.tabColors[0]);
		if (valuesCount > 0)
			chart.setValues(xValues, yValues, valuesCount);
		
		return view;
	}
	
	
	@Override
	public void reset() {
		
		// Only valuesCount is cleared. The window keeps its readings and windowCount stays at 4,
		// so the first fix after a reset is recorded at once, averaged with earlier readings.
		valuesCount = 0;
		
		chart.setValues(xValues, yValues, valuesCount);
			
		maxText.setText("");
		avgText.setText("");
		minText.setText("");
		curText.setText("");
		distText.setText("");
		
	}
	

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		outState.putFloatArray(getTag()+":XVALUES", xValues);
		outState.putFloatArray(getTag()+":YVALUES", yValues);
		outState.putInt(getTag()+":VALUESCOUNT", valuesCount);
		outState.putDouble(getTag()+":TOTALTIME", totalTime);
		outState.putDouble(getTag()+":MOVINGTIME", restTime);
		outState.putDouble(getTag()+":TOTALDISTANCE", totalDistance);
		outState.putDouble(getTag()+":MINSPEED", minSpeed);
		outState.putDouble(getTag()+":MAXSPEED", maxSpeed);
		outState.putDouble(getTag()+":PREVIOUSSPEED", previousSpeed);
		outState.putDouble(getTag()+":LASTLATITUDE", lastLatitude);
		outState.putDouble(getTag()+":LASTLONGITUDE", lastLongitude);
		outState.putLong(getTag()+":STARTTIME", startTime);
		outState.putLong(getTag()+":LASTTIME", lastTime);
		outState.putFloatArray(getTag()+":SPEEDWINDOW", speedWindow);
		outState.putInt(getTag()+":WINDOWCOUNT", windowCount);
		
		super.onSaveInstanceState(outState);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	

	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	
	@Override
	public void updateLocation() {
		
		
		if (valuesCount > 0) {
			maxText.setText(String.format("%.0f kph", maxSpeed));
			avgText.setText(String.format("%.0f kph", avgSpeed));
			minText.setText(String.format("%.0f kph", minSpeed));
			curText.setText(String.format("%.0f kph", curSpeed));
			distText.setText(formatElapsed());
		} else {
			maxText.setText("");
			avgText.setText("");
			minText.setText("");
			curText.setText("");
			distText.setText("");
		}	
		
		chart.setValues(xValues, yValues, valuesCount);
		
	}

	
	void toggleMode() {
		
		// Cycles 0, 1, 2 and back to 0, swaps the icon to match and calls updateLocation so the
		// label changes at once.
		mode = (mode + 1) % 3;
		
		int resource = 0;
		switch(mode) {
		case 0: resource = R.drawable.total_time; break;
		case 1: resource = R.drawable.rest_time; break;
		case 2: resource = R.drawable.graphs_time_duration; break;
		}
		distImage.setImageResource(resource);
		
		updateLocation();
		
	}
	
	
	String formatElapsed() {
		
		double time = 0;
		switch (mode) {
		case 0: time = totalTime; break;
		case 1: time = restTime; break;
		// Moving time: a total of 900 s with 120 s of rest gives 780 s, truncated to whole seconds
		// before formatDuration.
		case 2: time = totalTime - restTime; break;
		}

		return RecordingTabsFragment.formatDuration((long) time);
		
	}
	
	
	
}
