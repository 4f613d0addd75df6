/*
 * Derives a slope profile in percent from altitude and position fixes and charts it against
 * distance. Labels show minimum, average, maximum and current slope and the distance. Each moving
 * fix goes through the static updateFromLocation, which smooths altitude over a five-fix window
 * and takes the slope between consecutive smoothed points. It then updates the statistics and
 * smooths the charted value again against earlier points. All recording state is static and
 * shared: updateLocation renders it, reset restarts it, and the bundle methods save and restore
 * it, the altitude window included.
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

public class SlopeFragment extends Fragment implements TabPage {

	
	static double totalDistance = 0;
	static double minSlope = 0;
	static double maxSlope = 0;
	static double avgSlope = 0;
	static double curSlope = 0;
	static double lastAverageAltitude = 0;
	static double lastLatitude = 0;
	static double lastLongitude = 0;
	static long startTime = 0;
	
	/**
	 * Smoothed altitude at the second recorded sample, the baseline for the overall average slope.
	 */
	static double previousAverageAltitude = 0;
	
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
	 * altitudeWindow holds up to the last five raw altitudes; windowCount is how many slots are
	 * filled and stays at 5 once full.
	 */
	static int windowCount = 0;
	static float [] altitudeWindow = new float[5];
	
	
	public static void updateFromLocation(Location lo) {
		
		float speed = lo.getSpeed();
		if (speed <= 0 )
			return;
		
		double alt = lo.getAltitude();
		double lat = lo.getLatitude();
		double lon = lo.getLongitude();
	
		// On the first fix after a reset the previous point is the current one, so dh and dr are 0
		// and the slope stays 0.
		if (valuesCount == 0) {
			lastLatitude = lat;
			lastLongitude = lon;
			lastAverageAltitude = alt;
			curSlope = 0;
		}
		
		
		if (windowCount < altitudeWindow.length) {
			altitudeWindow[windowCount] = (float) alt;
			windowCount++;
		} else {
			// Once full, the oldest altitude is shifted out and the newest goes into the last
			// slot, giving a moving average of the latest five.
			for (int i = 1; i < altitudeWindow.length; i++)
				altitudeWindow[i-1] = altitudeWindow[i];
			altitudeWindow[windowCount-1] = (float) alt;
		}
		
		// Average altitude
		double sum = 0;
		for (int i = 0; i < windowCount; i++)
			sum += altitudeWindow[i];
		double averageAltitude = sum / windowCount;

		// Compute slope
		double dh = averageAltitude - lastAverageAltitude;
		double dr = GeoMath.distance(lat, lon, lastLatitude, lastLongitude);
		double dd = Math.sqrt(dr*dr + dh*dh);
		// Rise over the slanted step length, times 100, so the result lies between −100 and 100.
		// For example, dh 3 m over dr 4 m gives dd 5 and 60 %. When neither altitude nor position
		// changed, dd is 0 and the previous slope is kept rather than dividing by zero.
		double slope = dd > 0 ? 100 * dh / dd : curSlope;
		
		curSlope = slope;
		
		lastAverageAltitude = averageAltitude;
		lastLatitude = lat;
		lastLongitude = lon;
		
		// The first two samples only seed the statistics; the second overwrites the baseline set
		// by the first, so averaging starts from the second point.
		if (valuesCount < 2) {
			previousAverageAltitude = averageAltitude;
			startTime = PlaceRecord.currentTimeMillis();
			totalDistance = 0;
			minSlope = curSlope;
			maxSlope = curSlope;
			avgSlope = curSlope;
		} else {
			// Distance grows by the slanted step dd, not the horizontal dr.
			totalDistance += dd;
			// The magnitude reaches 100 only when dr is 0 and dh is not, a purely vertical step;
			// such samples are still charted but kept out of min, max and average.
			if (Math.abs(curSlope) < 100) {
				// Net climb over distance since the baseline: 200 m to 230 m over 600 m gives 5 %.
				avgSlope = 100 * (averageAltitude - previousAverageAltitude) / totalDistance;
				if (curSlope < minSlope)
					minSlope = curSlope;
				if (curSlope > maxSlope)
					maxSlope = curSlope;
			}
		}
		
		valuesCount = RecordingTabsFragment.addSample(xValues, yValues, (float)totalDistance, (float)slope, valuesCount);
		
		// smooth the new one with the two before it
		for (int i = valuesCount-1; i < valuesCount; i++) {
			float smoothSum = 0;
			int div = 0;
			// The outer loop runs once, for the newest index, and j > 0 always falls outside
			// valuesCount. So the newest value is averaged with up to two earlier values that were
			// already smoothed: 4, 6 and 11 become 7.
			for (int j = -2; j <= 2; j++) {
				if (i+j >= 0 && i+j < valuesCount) {
				smoothSum += yValues[i+j];
				div++;
				}
			}
			yValues[i] = smoothSum / div;
			
		}
		
		
	}
	
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.tab_rec_slope, container, false);
		
		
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
			totalDistance = savedInstanceState.getDouble(getTag()+":TOTALDISTANCE");
			minSlope = savedInstanceState.getDouble(getTag()+":MINSLOPE");
			maxSlope = savedInstanceState.getDouble(getTag()+":MAXSLOPE");
			avgSlope = savedInstanceState.getDouble(getTag()+":AVGSLOPE");
			curSlope = savedInstanceState.getDouble(getTag()+":CURSLOPE");
			lastAverageAltitude = savedInstanceState.getDouble(getTag()+":LASTAVERAGEALTITUDE");
			previousAverageAltitude = savedInstanceState.getDouble(getTag()+":PREVIOUSAVERAGEALTITUDE");
			lastLatitude = savedInstanceState.getDouble(getTag()+":LASTLATITUDE");
			lastLongitude = savedInstanceState.getDouble(getTag()+":LASTLONGITUDE");
			altitudeWindow = savedInstanceState.getFloatArray(getTag()+":ALTITUDEWINDOW");
			windowCount = savedInstanceState.getInt(getTag()+":WINDOWCOUNT");
		}
		chart.setColor(RecordingTabsFragment.tabColors[3]);
		chart.setAxisLabels(10, 5, "m", "%");
		chart.setFallbackRange(-20, 20);
		chart.setYLimits(-100, 100);
		if (valuesCount > 0)
			chart.setValues(xValues, yValues, valuesCount);
		
		return view;
	}
	
	
	@Override
	public void reset() {
		
		valuesCount = 0;
		// The window is emptied as well, so altitude smoothing after a reset uses only new fixes.
		windowCount = 0;
		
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
		outState.putDouble(getTag()+":TOTALDISTANCE", totalDistance);
		outState.putDouble(getTag()+":MINSLOPE", minSlope);
		outState.putDouble(getTag()+":MAXSLOPE", maxSlope);
		outState.putDouble(getTag()+":AVGSLOPE", avgSlope);
		outState.putDouble(getTag()+":CURSLOPE", curSlope);
		outState.putDouble(getTag()+":LASTAVERAGEALTITUDE", lastAverageAltitude);
		outState.putDouble(getTag()+":PREVIOUSAVERAGEALTITUDE", previousAverageAltitude);
		outState.putDouble(getTag()+":LASTLATITUDE", lastLatitude);
		outState.putDouble(getTag()+":LASTLONGITUDE", lastLongitude);
		outState.putFloatArray(getTag()+":ALTITUDEWINDOW", altitudeWindow);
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
			// "%%" prints a literal percent sign after a one-decimal value.
			maxText.setText(String.format("%.1f %%", maxSlope));
			avgText.setText(String.format("%.1f %%", avgSlope));
			minText.setText(String.format("%.1f %%", minSlope));
			curText.setText(String.format("%.1f %%", curSlope));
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
