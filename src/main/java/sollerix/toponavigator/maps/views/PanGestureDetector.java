/*
 * Tracks a touch gesture's movement as the centroid of all its pointers, measured against a stored
 * start event, and reports it to a PanGestureListener. The GestureTracker base class calls onBegin
 * and onUpdate with an action code. ACTION_DOWN keeps a copy of the first event as the start
 * event. Each later ACTION_MOVE recomputes both centroids through updateLastEvent, which relies on
 * startEvent already being set. Whenever the listener's onPan returns true, the current move
 * replaces the start event, so later deltas are measured from there. ACTION_UP or ACTION_CANCEL
 * ends the pan and resets.
 */
package sollerix.toponavigator.maps.views;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * As its name suggests, this detector is responsible for recognizing when a pan gesture has begun.
 */
public class PanGestureDetector extends GestureTracker {

	private final PanGestureListener listener;
	/**
	 * Shared zero vector used as the delta when the pointer counts differ. The shown code only
	 * reads its fields and never writes them.
	 */
	private static final PointF zeroPoint = new PointF();

	/** Centroids of the current and the start event, and the translation derived from them. */
	private PointF previousCentroid;
	private PointF currentCentroid;
	private PointF totalTranslation = new PointF();
	private PointF translationDelta = new PointF();
	
	public PanGestureDetector(Context context, PanGestureListener listener) {
		super(context);
		this.listener = listener;

	}
	
	/**
	 * Averages the x and y of every pointer. For example, pointers at (10,20) and (30,40) give
	 * (20,30). A pointer count of zero would divide 0 by 0 and yield NaN.
	 */
	private PointF computeCentroid(MotionEvent event){
		float centroidX = 0;
		float centroidY = 0;
		int pointerCount = event.getPointerCount();
		for (int i = 0; i < pointerCount; i++){
			centroidX += event.getX(i);
			centroidY += event.getY(i);
		}
		centroidX /= pointerCount;
		centroidY /= pointerCount;
		return new PointF(centroidX, centroidY);
	}
	
	@Override
	protected void onBegin(int actionCode, MotionEvent event) {
		switch (actionCode){
			case MotionEvent.ACTION_DOWN:
				reset();
				// A copy is taken with obtain, because the framework may reuse the passed event
				// after this call. The copy is recycled when onUpdate replaces it.
				startEvent = MotionEvent.obtain(event);
				timeDelta = 0;
				// startEvent must be assigned first, because updateLastEvent computes the centroid
				// of startEvent.
				updateLastEvent(event);
				break;
			case MotionEvent.ACTION_MOVE:
				active = listener.onPanBegin(this);
				break;
		}
	}	
	@Override
	protected void onUpdate(int actionCode, MotionEvent event) {
		switch (actionCode){
			case MotionEvent.ACTION_MOVE:
				updateLastEvent(event);
				// A move counts only while the inherited pressure ratio exceeds 0.67. For example,
				// a start pressure of 0.9 and a current pressure of 0.6 give 0.667, so that move
				// is skipped.
				if (currentPressure / startPressure > 0.67f){
					if (listener.onPan(this)){
						// the listener consumed the event: it becomes the new start event
						startEvent.recycle();
						startEvent = MotionEvent.obtain(event);
					}
				}			
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				listener.onPanEnd(this);
				reset();
				break;
		}
	}
	
	/** Gets called whenever a new event is being tracked. 
	 */
	@Override
	protected void updateLastEvent(MotionEvent event){
		super.updateLastEvent(event);
		// compute centroid
		
		MotionEvent prev = startEvent;
		
		currentCentroid = computeCentroid(event);
		previousCentroid = computeCentroid(prev);
		// update the delta 
		if (prev.getPointerCount() != event.getPointerCount()){
			translationDelta = zeroPoint;
		} else {
			// The delta is measured from the start event's centroid, not from the previous move.
			translationDelta = new PointF(currentCentroid.x - previousCentroid.x,
					currentCentroid.y - previousCentroid.y);	
		}
		totalTranslation.x += translationDelta.x;
		totalTranslation.y += translationDelta.y;		
	}	
	
	
	public static interface PanGestureListener {
		boolean onPan(PanGestureDetector detector);
		boolean onPanBegin(PanGestureDetector detector);
		
		void onPanEnd(PanGestureDetector detector);									
	}
	

	/**
	 * Default callbacks never restart the pan from the current move, keep the tracker active on
	 * begin, and ignore the end.
	 */
	public static class DefaultPanGestureListener implements PanGestureListener {

		public boolean onPan(PanGestureDetector detector) {
			return false;
		}
		public boolean onPanBegin(PanGestureDetector detector) {
			return true;
		}

		public void onPanEnd(PanGestureDetector detector) {
		}

	}


}
