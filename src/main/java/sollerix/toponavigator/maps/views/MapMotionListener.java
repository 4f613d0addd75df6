/*
 * Passes generic motion events on to the MapView they arrive at and returns its handled flag;
 * attach it only to a MapView, because the view is cast without a check.
 */
package sollerix.toponavigator.maps.views;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

@SuppressLint("NewApi")
public class MapMotionListener implements View.OnGenericMotionListener {

	@Override
	public boolean onGenericMotion(View v, MotionEvent event) 
	{
	   return ((MapView) v).handleMotion(event);
	}
}
