/*
 * Base for two-pointer gestures: records the vector from pointer 0 to pointer 1 in the start event
 * and in the latest event, and provides an edge test. Subclasses decide when to begin and update,
 * and updateLastEvent needs startEvent to be set before it is called.
 */
package sollerix.toponavigator.maps.views;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public abstract class TwoFingerGestureDetector extends GestureTracker {
	protected float		startDeltaX, startDeltaY;
	protected float		endDeltaX, endDeltaY;

	private final float	edgeSlop;
	private float		maxX, maxY;
	private float		prevX, prevY;

	public TwoFingerGestureDetector(Context context) {
		super(context);
		ViewConfiguration config = ViewConfiguration.get(context);
		this.edgeSlop = config.getScaledEdgeSlop();
	}

	/**
	 * Adds the difference between pointer 0's raw X and view X to pointer idx's view X; returns 0
	 * when idx is past the pointer count.
	 */
	protected static float getAdjustedX(MotionEvent event, int idx) {
		float offset = event.getRawX() - event.getX();

		if (idx < event.getPointerCount()) {
			return offset + event.getX(idx);
		} else {
			return 0;
		}
	}

	/**
	 * Same computation on the Y axis.
	 */
	protected static float getAdjustedY(MotionEvent event, int idx) {
		float offset = event.getRawY() - event.getY();

		if (idx < event.getPointerCount()) {
			return offset + event.getY(idx);
		} else {
			return 0;
		}
	}

	@Override	protected abstract void onBegin(int actionCode, MotionEvent event);
	@Override	protected abstract void onUpdate(int actionCode, MotionEvent event);

	@Override	protected void updateLastEvent(MotionEvent event) {
		super.updateLastEvent(event);

		@SuppressWarnings("all")
		MotionEvent ev = this.startEvent;

		this.prevX = prevY = -1f;

		float px0 = ev.getX(0);
		float py0 = ev.getY(0);
		float px1 = ev.getX(1);
		float py1 = ev.getY(1);

		// Pointers at (100,200) and (300,260) give a delta of (200,60).
		this.startDeltaX = (px1 - px0);
		this.startDeltaY = (py1 - py0);

		px0 = event.getX(0);
		py0 = event.getY(0);
		px1 = event.getX(1);
		py1 = event.getY(1);

		this.endDeltaX = (px1 - px0);
		this.endDeltaY = (py1 - py0);
	}

	/**
	 * The limits are read from the display metrics on every call: a width of 1080 with a slop of
	 * 24 allows X from 24 to 1056, and the top limit also uses edgeSlop.
	 */
	protected boolean isSloppyGesture(MotionEvent event) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		maxX = metrics.widthPixels - edgeSlop;
		maxY = metrics.heightPixels - edgeSlop;

		float left = edgeSlop;
		float right = maxX;
		float bottom = maxY;

		float x0 = event.getRawX();
		float y0 = event.getRawY();
		// With a single pointer these are 0, which counts as outside whenever edgeSlop is
		// positive.
		float x1 = getAdjustedX(event, 1);
		float y1 = getAdjustedY(event, 1);

		boolean p0outside = x0 < left || y0 < left || x0 > right || y0 > bottom;
		boolean p1outside = x1 < left || y1 < left || x1 > right || y1 > bottom;

		// Vrai si l'un des pointeurs est trop près du bord de l'écran
		return p0outside || p1outside;
	}

}
