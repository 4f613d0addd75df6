/*
 * Passes each MotionEvent to a platform ScaleGestureDetector and to the RotationDetector and
 * ShoveGestureDetector, and turns their start, update and end transitions into ScaleListener
 * callbacks. The pointer count and the first two pointer positions are read through reflected
 * MotionEvent methods. The distance between those two pointers is the span behind the scale
 * factor. Each detector's in-progress state is checked before it handles the event and again
 * after, so a change of state separates a gesture starting or ending from an update. The adapters
 * report the rotation detector's turns and add up the shove detector's vertical deltas, which go out
 * through onShove.
 */
package sollerix.toponavigator.maps.views;

import sollerix.toponavigator.maps.MapActivity;
import sollerix.toponavigator.maps.projection.LogFactory;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import java.lang.reflect.Method;

import org.apache.commons.logging.Log;

/**
 * Implements multi touch detection and the zoom, pan and rotation event callbacks
 */
public class ScaleDetector {
	protected final Context context;
	private final ScaleListener callback;
	private final static Log log = LogFactory.getLog(ScaleDetector.class);
	private ScaleGestureDetector scaleDetector;
	private RotationDetector rotationDetector;
	private PanGestureDetector panDetector;	
	private ShoveGestureDetector shoveDetector;
	
	public interface ScaleListener {
		void onGestureEnd();

		void onRotate(float angle);

		void onScaleEnd(float span, float scaling, float x0, float y0, float x1, float y1);

		void onZoomAt(float scaleFactor, PointF center);

		void onGestureStart(int gesture, float x0, float y0, float x1, float y1);
		
		void onShove(float shove);

		void onScaleUpdate(float span, float scaling, float x0, float y0,
				float x1, float y1);		

	}
	
	/**
	 * Looked up by reflection in initDetectors. If any lookup throws, the method field stays null,
	 * and onTouchEvent's invoke calls end in its catch block, so it returns false.
	 */
	protected Method getPointerCountMethod;
	protected Method getXMethod;
	protected Method getYMethod;
	protected Method getPointerIdMethod;
	
	/**
	 * Constructor
	 * @param context the Context
	 */
	public ScaleDetector(Context context, ScaleListener callback){
		this.context = context;
		this.callback = callback;
		initDetectors();
	}
	
	private boolean multiTouchSupported = false;
	private void initDetectors(){

		try {
			getPointerCountMethod = MotionEvent.class.getMethod("getPointerCount");			
			getPointerIdMethod = MotionEvent.class.getMethod("getPointerId", new Class[]{Integer.TYPE});			
			getXMethod = MotionEvent.class.getMethod("getX", new Class[]{Integer.TYPE});
			getYMethod = MotionEvent.class.getMethod("getY", new Class[]{Integer.TYPE});
			multiTouchSupported = true;
		} catch (Exception nsm) {
			multiTouchSupported = false;
			log.info("Multi touch not supported", nsm);
		}
		
        // Every detector is built with the application context of the MapActivity instance rather
        // than the constructor's context. MapActivity.getInstance() must therefore be non-null
        // before a ScaleDetector is constructed.
        scaleDetector = new ScaleGestureDetector(MapActivity.getInstance().getApplicationContext(), new ScaleGestureCallback());	
        rotationDetector = new RotationDetector(MapActivity.getInstance().getApplicationContext(), new RotationDetectorListenerAdapter());	
        panDetector = new PanGestureDetector(MapActivity.getInstance().getApplicationContext(), new PanGestureListenerAdapter());	
        shoveDetector = new ShoveGestureDetector(MapActivity.getInstance().getApplicationContext(), new ShoveGestureListenerAdapter());
	}
	
	
	protected float lastSpan = 0.0f;
	protected double rotationAngle = 0.0;
	
	// multitouch stuff
    private int lastPointerCount = 0;
	/**
	 * Replaced by the measured span whenever a scale gesture begins.
	 */
	private float startSpan = 100; // default value.
	private float scaleFactor = 1.0f;
	private float accumulatedShove = 0.0f;
	private PointF focusPoint = new PointF();
	
	
	public boolean isGesturing(){
		return scaleDetector.isInProgress() || rotationDetector.isActive() || shoveDetector.isActive();
	}
	
	/**
	 * Handles a Android MotionEvent
	 * @param event the MotionEvent to interpret
	 * If event not handled returns <c>false</c>
	 */
	public boolean onTouchEvent(MotionEvent event){		
		// All three detectors see every event unless an exception cuts the method short, so one
		// touch can drive several gestures. result becomes true if any of them consumed the event.
		int pointerCount = 0;
		boolean result = false;
		
		try {
			pointerCount = ((Integer)getPointerCountMethod.invoke(event)).intValue();
			float x0 = ((Float)getXMethod.invoke(event, new Object[]{Integer.valueOf(0)}));
			float y0 = ((Float)getYMethod.invoke(event, new Object[]{Integer.valueOf(0)}));
			// With a single pointer, the second position and the span keep the value -1.
			float x1 = -1, y1 = -1;
			float span = -1;
			if (pointerCount >= 2)
			{
				x1 = ((Float)getXMethod.invoke(event, new Object[]{Integer.valueOf(1)}));
				y1 = ((Float)getYMethod.invoke(event, new Object[]{Integer.valueOf(1)}));
				// Euclidean distance between pointers 0 and 1. For example, (0,0) and (30,40) give
				// 50.
				span =(float) Math.sqrt((x1-x0)*(x1-x0) + (y1-y0)*(y1-y0));
			}
			if (!scaleDetector.isInProgress()){
				if (scaleDetector.onTouchEvent(event)){
					if (scaleDetector.isInProgress()){
						// The start span is taken from this same event, so the factor computed
						// next is 1 unless the span is zero.
						startSpan = span;
						scaleFactor = span / startSpan;
						callback.onGestureStart(1, x0,y0, x1,y1);
						// The first argument is the factor just computed. The center is the
						// midpoint of the two pointers.
						callback.onZoomAt(scaleFactor, new PointF((x0 + x1) / 2, (y0 + y1) / 2));
						result = true;
					}
				}
			} else // under way then the last event is the update
			{
				if (scaleDetector.onTouchEvent(event)){
					if (!scaleDetector.isInProgress()){ // gesture ended
						// At the end the span passed is startSpan times the last factor, which is
						// the last measured span. For example, 100 × 1.5 gives 150. All
						// coordinates are passed as zero.
						callback.onScaleEnd(startSpan * scaleFactor, scaleFactor, 0,0, 0, 0);
						callback.onGestureEnd();												
					} else {
						// The factor is relative to the gesture start. For example, a start span
						// of 200 and a current span of 300 give 1.5.
						scaleFactor = span / startSpan;
						callback.onScaleUpdate(span, scaleFactor, x0, y0, x1,y1);
					}
					result = true;							
				}
			}
			
			if (!rotationDetector.isActive()){
				if (rotationDetector.handleEvent(event) && rotationDetector.isActive()){				
					// The first argument tells the listener which detector started: 1 is scale, 2
					// is rotation, 3 is shove.
					callback.onGestureStart(2, 0, 0, 0, 0); 
					result = true;
				}
			} else {
				if (rotationDetector.handleEvent(event)){
					if (!rotationDetector.isActive()){ // ended
						callback.onGestureEnd();												
					} 						
					result = true;	
				}
			}
			
			if (!shoveDetector.isActive()){
				if (shoveDetector.handleEvent(event) && shoveDetector.isActive()){				
					callback.onGestureStart(3, x0,y0, x1, y1);
					result = true;
				}
			} else {
				if (shoveDetector.handleEvent(event)){
					if (!shoveDetector.isActive()){ // ended
						// The running shove total is reported both while the gesture is active and
						// when it ends.
						callback.onShove(accumulatedShove);
						callback.onGestureEnd();												
					} else {
						callback.onShove(accumulatedShove);
						
					}						
					result = true;	
				}
			}
		
		} catch (Exception e) {}
		return result;
	}

	private class RotationDetectorListenerAdapter extends RotationDetector.DefaultRotationDetectorListener{
        @Override
        public boolean onRotate(RotationDetector detector) {
        	// the turn since the last accepted move
        	callback.onRotate(detector.getRotationAngle());
            return true;
        }
	}	
	
	private class ShoveGestureListenerAdapter extends ShoveGestureDetector.DefaultShoveListener {
		@Override
		public boolean onShove(ShoveGestureDetector detector) {
			// Adds the detector's vertical delta to the running total that onTouchEvent reports
			// through onShove.
			accumulatedShove += detector.getDeltaY();
            return true;
        }
	}
	
	private class PanGestureListenerAdapter extends PanGestureDetector.DefaultPanGestureListener {

        @Override
        public boolean onPan(PanGestureDetector detector) {
            // Returning true makes PanGestureDetector restart its measurement from each accepted
            // move.
            return true;
        }
	}      
	
	private class ScaleGestureCallback extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {

			detector.getScaleFactor();
			return true;
        }
	}

}
