/*
 * Tracks the reported horizontal accuracy of location fixes over elapsed time. It charts accuracy
 * against seconds since recording began and labels its minimum, mean, maximum, current value and
 * the elapsed time. Fixes arrive through the static updateFromLocation, which keeps class-wide
 * statistics and sample arrays; updateLocation renders them and reset restarts the recording. The
 * bundle methods carry the state across view recreation under tag-prefixed keys.
 */
package sollerix.toponavigator.maps.views;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import sollerix.toponavigator.maps.R;
import sollerix.toponavigator.maps.data.PlaceRecord;

public class PdopFragment extends Fragment implements TabPage {

	
	static double totalTime = 0;
	static double minAccuracy = 0;
	static double maxAccuracy = 0;
	static double avgAccuracy = 0;
	static double curAccuracy = 0;
	static double lastLatitude = 0;
	static double lastLongitude = 0;
	static long startTime = 0;
	static long lastTime = 0;
	static int sampleCount = 0;
	
	public static float[] yValues = new float[100];
	public static float[] xValues = new float[100];
	public static int valuesCount = 0;
	
	ChartViewRawData chart;
	
	TextView avgText;
	TextView maxText;
	TextView minText;
	TextView curText;
	TextView distText;

	
	

	/**
	 * Every fix is accepted, with no speed check. Time is taken from PlaceRecord.currentTimeMillis
	 * when the call is made, not from the fix.
	 */
	public static void updateFromLocation(Location l) {

		long curTime = PlaceRecord.currentTimeMillis();
		double dTime = 0;
		if (valuesCount == 0) {
			startTime = curTime;
			lastTime = curTime;
		}
		curAccuracy = l.getAccuracy();
		double lat = l.getLatitude();
		double lon = l.getLongitude();
		
		if (valuesCount == 0) {
			totalTime = 0;
			minAccuracy = curAccuracy;
			maxAccuracy = curAccuracy;
			avgAccuracy = curAccuracy;
			sampleCount = 1;
		} else {
			// Seconds since the previous call, e.g. 2500 ms gives 2.5.
			dTime = (curTime - lastTime) / 1000.0;
			totalTime += dTime;
			// Incremental mean; the pre-increment makes sampleCount the new count before dividing.
			// Example: mean 4 over one sample plus a new value 6 gives 4 + (6 − 4) / 2 = 5.
			avgAccuracy += (curAccuracy - avgAccuracy) / ++sampleCount;
			if (curAccuracy < minAccuracy)
				minAccuracy = curAccuracy;
			if (curAccuracy > maxAccuracy)
				maxAccuracy = curAccuracy;
		}

		// x is seconds since the first sample and y the accuracy in metres, as the axis labels
		// state.
		valuesCount = RecordingTabsFragment.addSample(xValues, yValues, (float)totalTime, (float)curAccuracy, valuesCount);
			
		lastLatitude = lat;
		lastLongitude = lon;
		lastTime = curTime;
		
	}
	
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.tab_rec_pdop, container, false);
		
		
		chart = (ChartViewRawData) view.findViewById(R.id.chart);
		chart.setMaxCount(100);
		
		avgText = (TextView) view.findViewById(R.id.avgValue);
		maxText = (TextView) view.findViewById(R.id.maxValue);
		minText = (TextView) view.findViewById(R.id.minValue);
		curText = (TextView) view.findViewById(R.id.curValue);
		distText = (TextView) view.findViewById(R.id.distValue);
		
		maxText.setText("");
		avgText.setText("");
		minText.setText("");
		curText.setText("");
		distText.setText("");
		
		if (savedInstanceState != null) {
			xValues = savedInstanceState.getFloatArray(getTag()+":XVALUES");
			yValues = savedInstanceState.getFloatArray(getTag()+":YVALUES");
			valuesCount = savedInstanceState.getInt(getTag()+":VALUESCOUNT");
			totalTime = savedInstanceState.getDouble(getTag()+":TOTALTIME");
			minAccuracy = savedInstanceState.getDouble(getTag()+":MINACCURACY");
			maxAccuracy = savedInstanceState.getDouble(getTag()+":MAXACCURACY");
			// The average is read and written under the AVGSPEED key; both sides must keep that
			// name.
			avgAccuracy = savedInstanceState.getDouble(getTag()+":AVGSPEED");
			sampleCount = savedInstanceState.getInt(getTag()+":SAMPLECOUNT");
			lastTime = savedInstanceState.getLong(getTag()+":LASTTIME");
		}
		chart.setAxisLabels(30, 5, "secs", "m");
		chart.setColor(RecordingTabsFragment.tabColors[2]);
		chart.setFallbackRange(0, 5);
		chart.setXAxisIsTime(true);
		if (valuesCount > 0)
			chart.setValues(xValues, yValues, valuesCount);
		
		return view;
	}
	
	
	@Override
	public void reset() {
		
		// Only valuesCount is cleared, because the first-sample branch reinitialises time, min,
		// max, mean and sampleCount on the next fix.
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
		outState.putDouble(getTag()+":MINACCURACY", minAccuracy);
		outState.putDouble(getTag()+":MAXACCURACY", maxAccuracy);
		outState.putDouble(getTag()+":AVGSPEED", avgAccuracy);
		outState.putInt(getTag()+":SAMPLECOUNT", sampleCount);
		outState.putLong(getTag()+":LASTTIME", lastTime);
		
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
			maxText.setText(String.format("%.0f m", maxAccuracy));
			avgText.setText(String.format("%.0f m", avgAccuracy));
			minText.setText(String.format("%.0f m", minAccuracy));
			curText.setText(String.format("%.0f m", curAccuracy));
			// The elapsed seconds are truncated before formatting, so 12.8 s is passed as 12.
			distText.setText(RecordingTabsFragment.formatDuration((long)totalTime));
		} else {
			maxText.setText("");
			avgText.setText("");
			minText.setText("");
			curText.setText("");
			distText.setText("");
		}	
		
		chart.setValues(xValues, yValues, valuesCount);
		
	}

}
