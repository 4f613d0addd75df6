/*
 * Handles a two-finger gesture for the TwoFingerGestureDetector base class, which calls onBegin
 * and onUpdate with the action code, and reports progress to a RotationDetectorListener. A second
 * finger going down stores a copy of that event as the start event. Each later move offers the
 * listener a step while the inherited pressure ratio stays above 0.67, and an accepted step
 * replaces the start event. The sloppyGesture flag, set from isSloppyGesture, decides whether the
 * begin and end callbacks are sent.
 */
package sollerix.toponavigator.maps.views;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Tracks Rotation touch events to allow propagation to map model
 * */
public class RotationDetector extends TwoFingerGestureDetector {

	private final RotationDetectorListener listener;
	private boolean sloppyGesture;

	public RotationDetector(Context context, RotationDetectorListener listener) {
		super(context);
		this.listener = listener;
	}

	static public interface RotationDetectorListener {
		boolean onRotate(RotationDetector detector);
		boolean onRotateBegin(RotationDetector detector);
		void onRotateEnd(RotationDetector detector);
	}

	/** A listener class that implements the {@link RotationDetectorListener} interface with default methods for each of
	 * the event handlers. */
	public static class DefaultRotationDetectorListener implements RotationDetectorListener {

		public boolean onRotate(RotationDetector d) {
			return false;
		}

		public boolean onRotateBegin(RotationDetector d) {
			return true;
		}

		public void onRotateEnd(RotationDetector d) {
		}
	}

	@Override
	protected void reset(){
		super.reset();
		this.sloppyGesture = false;
	}
	
	@Override
	protected void onBegin(int actionCode, MotionEvent event) {
		switch (actionCode){
			case MotionEvent.ACTION_POINTER_DOWN:
				reset();
				startEvent = MotionEvent.obtain(event);
				timeDelta = 0;
				updateLastEvent(event);
				// When the touch is not sloppy, the listener's onRotateBegin decides
				// whether the detector becomes active.
				sloppyGesture = isSloppyGesture(event);
				if (!sloppyGesture){
					active = listener.onRotateBegin(this);
				} 
				break;
			case MotionEvent.ACTION_MOVE:
				// a start held back by the touch check is retried while moving
				if (sloppyGesture){
					this.sloppyGesture = isSloppyGesture(event);
					if (!sloppyGesture){
						active = listener.onRotateBegin(this);
					}
				}
				break;
		}
	}

	@Override
	protected void onUpdate(int actionCode, MotionEvent event) {
		switch (actionCode){
			case MotionEvent.ACTION_MOVE:
				updateLastEvent(event);
				if (currentPressure / startPressure > 0.67f){
					if (listener.onRotate(this)){
						// the listener consumed the event: it becomes the new start event
						startEvent.recycle();
						startEvent = MotionEvent.obtain(event);
					}
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				updateLastEvent(event);
				// onRotateEnd is sent only when sloppyGesture is false, the same case in which
				// onRotateBegin was asked at the start.
				if (!sloppyGesture)
					listener.onRotateEnd(this);
				reset();
				break;
			case MotionEvent.ACTION_CANCEL:
				if (!sloppyGesture)
					listener.onRotateEnd(this);
				reset();
				break;
		}
	}

	/**
	 * Simple helper function to extract signed rotation angle
	 * */
	public float getRotationAngle() {
		// Start angle minus end angle, converted from radians to degrees, so the result lies
		// between -360 and 360. For example, a start vector along +x and an end vector along +y
		// give 0 - 90 = -90 degrees.
		return (float)((Math.atan2(startDeltaY, startDeltaX) - Math.atan2(endDeltaY, endDeltaX)) * 180.0 / Math.PI); 
	}

}
