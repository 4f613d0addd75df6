/*
 * Records altitude against distance travelled and shows it as a chart. Labels show the minimum,
 * average, maximum and current altitude and the distance so far. Fixes come in through the static
 * updateFromLocation, which updates class-wide statistics and the shared sample arrays, so every
 * instance sees the same recording. updateLocation copies that state into the views and reset
 * starts a new recording. onSaveInstanceState and onCreateView carry the state across view
 * recreation under keys prefixed with the fragment tag.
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
import sollerix.toponavigator.maps.projection.GeoMath;

public class AltitudeFragment extends Fragment implements TabPage {

	
	/**
	 * Sum of GeoMath.distance between consecutive accepted fixes; the labels and chart treat it as
	 * metres.
	 */
	static double totalDistance = 0;
	static double minAltitude = 0;
	static double maxAltitude = 0;
	static double avgAltitude = 0;
	static double curAltitude = 0;
	static double lastLatitude = 0;
	static double lastLongitude = 0;
	static long startTime = 0;
	
	/**
	 * altitudeSum and sampleCount count every accepted fix, apart from valuesCount, which takes
	 * whatever addSample returns; their ratio is the average.
	 */
	static double altitudeSum = 0;
	static int sampleCount = 0;
	
	/**
	 * Chart points, with x as cumulative distance and y as altitude; being static, one pair of
	 * arrays backs every instance.
	 */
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
	 * Fixes with speed zero or less are dropped, so standing still adds no sample and no distance.
	 * The first accepted fix after a reset (valuesCount 0) seeds min, max, average and sum with
	 * its altitude. Example: altitudes 100, 110 and 120 give a sum of 330 over 3 samples, average
	 * 110.
	 */
	public static void updateFromLocation(Location l) {
		
		float speed = l.getSpeed();
		if (speed <= 0)
			return;
		
		if (valuesCount == 0)
			startTime = PlaceRecord.currentTimeMillis();
		
		
		curAltitude = l.getAltitude();
		
		
		double lat  = l.getLatitude();
		double lon  = l.getLongitude();
		
		
		if (valuesCount == 0) {
			totalDistance = 0;
			minAltitude = curAltitude;
			maxAltitude = curAltitude;
			avgAltitude = curAltitude;
			altitudeSum = curAltitude;
			sampleCount = 1;
		} else {
			sampleCount++;
			altitudeSum += curAltitude;
			// Measured from the previous accepted fix, which is why lastLatitude and lastLongitude
			// are only updated at the end of the method.
			double dst = GeoMath.distance(lat, lon, lastLatitude, lastLongitude);
			totalDistance += dst;
			avgAltitude = altitudeSum / sampleCount;
			if (curAltitude < minAltitude)
				minAltitude = curAltitude;
			if (curAltitude > maxAltitude)
				maxAltitude = curAltitude;
		}

		// The returned count decides whether the next fix takes the first-sample branch.
		valuesCount = RecordingTabsFragment.addSample(xValues, yValues, (float)totalDistance, (float)curAltitude, valuesCount);
		
		lastLatitude = lat;
		lastLongitude = lon;
		
	}
	
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.tab_rec_alt, container, false);
		
		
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
		
		// Without a bundle the statics keep what the process already holds, so a running recording
		// survives a fresh view.
		if (savedInstanceState != null) {
			xValues = savedInstanceState.getFloatArray(getTag()+":XVALUES");
			yValues = savedInstanceState.getFloatArray(getTag()+":YVALUES");
			valuesCount = savedInstanceState.getInt(getTag()+":VALUESCOUNT");
			totalDistance = savedInstanceState.getDouble(getTag()+":TOTALDISTANCE");
			minAltitude = savedInstanceState.getDouble(getTag()+":MINALTITUDE");
			maxAltitude = savedInstanceState.getDouble(getTag()+":MAXALTITUDE");
			altitudeSum = savedInstanceState.getDouble(getTag()+":ALTITUDESUM");
			sampleCount = savedInstanceState.getInt(getTag()+":SAMPLECOUNT");
			lastLatitude = savedInstanceState.getDouble(getTag()+":LASTLATITUDE");
			lastLongitude = savedInstanceState.getDouble(getTag()+":LASTLONGITUDE");
		}
		chart.setColor(RecordingTabsFragment.tabColors[1]);
		chart.setAxisLabels(10, 10, "m", "m");
		chart.setFallbackRange(0, 500);
		if (valuesCount > 0)
			chart.setValues(xValues, yValues, valuesCount);
		
		return view;
	}
	
	
	@Override
	public void reset() {
		
		// Zeroing the counts is enough to restart, because the next accepted fix reseeds every
		// statistic; old array contents stay but the chart is told to draw none.
		valuesCount = 0;
		sampleCount = 0;
		
		chart.setValues(xValues, yValues, valuesCount);
			
		maxText.setText("");
		avgText.setText("");
		minText.setText("");
		curText.setText("");
		distText.setText("");
		
	}
	

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		// Keys must match those read in onCreateView; the tag prefix keeps them apart from
		// fragments with other tags in the same bundle.
		outState.putFloatArray(getTag()+":XVALUES", xValues);
		outState.putFloatArray(getTag()+":YVALUES", yValues);
		outState.putInt(getTag()+":VALUESCOUNT", valuesCount);
		outState.putDouble(getTag()+":TOTALDISTANCE", totalDistance);
		outState.putDouble(getTag()+":MINALTITUDE", minAltitude);
		outState.putDouble(getTag()+":MAXALTITUDE", maxAltitude);
		outState.putDouble(getTag()+":ALTITUDESUM", altitudeSum);
		outState.putInt(getTag()+":SAMPLECOUNT", sampleCount);
		outState.putDouble(getTag()+":LASTLATITUDE", lastLatitude);
		outState.putDouble(getTag()+":LASTLONGITUDE", lastLongitude);
		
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
			maxText.setText(String.format("%.0f m", maxAltitude));
			avgText.setText(String.format("%.0f m", avgAltitude));
			minText.setText(String.format("%.0f m", minAltitude));
			curText.setText(String.format("%.0f m", curAltitude));
			// Above 5000 the distance switches to whole kilometres: 7340 shows "7 km", 4800 shows
			// "4800 m".
			if (totalDistance > 5000)
				distText.setText(String.format("%.0f km", totalDistance / 1000.0));
			else
				distText.setText(String.format("%.0f m", totalDistance));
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
