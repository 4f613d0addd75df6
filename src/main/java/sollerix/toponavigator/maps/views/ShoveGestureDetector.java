/*
 * Tracks a two-finger vertical drag, measured as the change in the Y midpoint of the two pointers,
 * and reports it through ShoveListener. When a second pointer goes down, a pending start
 * begins. The listener's onShoveBegin is called, and its result stored in active, once
 * isSloppyGesture returns false, either at once or on a later move. During moves, onShove fires when
 * the midpoint has moved more than half a pixel while pressure holds, and a true return makes the
 * current event the new reference.
 */
package sollerix.toponavigator.maps.views;

import android.content.Context;
import android.view.MotionEvent;

public class ShoveGestureDetector extends TwoFingerGestureDetector {
	/**
	 * Accepts the start; because onShove returns false the reference event is never replaced, so
	 * getDeltaY keeps growing from the gesture start.
	 */
	public static class DefaultShoveListener implements ShoveListener {

		@Override
		public boolean onShove(ShoveGestureDetector detector) {
			return false;
		}

		@Override
		public boolean onShoveBegin(ShoveGestureDetector detector) {
			return true;
		}

		@Override
		public void onShoveEnd(ShoveGestureDetector detector) {
		}
	}

	public interface ShoveListener {
		boolean onShove(ShoveGestureDetector detector);

		boolean onShoveBegin(ShoveGestureDetector detector);

		void onShoveEnd(ShoveGestureDetector detector);
	}

	private final ShoveListener listener;
	/**
	 * Y midpoint of pointers 0 and 1 in startEvent and in the latest event.
	 */
	private float	startCenterY, endCenterY;
	/**
	 * True while the start is still pending.
	 */
	private boolean	sloppyGesture;

	public ShoveGestureDetector(Context context, ShoveListener listener) {
		super(context);
		this.listener = listener;
	}

	@Override
	protected void reset() {
		super.reset();
		sloppyGesture = false;
		startCenterY = endCenterY = 0;
	}

	@Override	
	protected void onBegin(int actionCode, MotionEvent event) {
		switch (actionCode) {
			case MotionEvent.ACTION_POINTER_UP:
				if (!sloppyGesture) {
				}
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				reset();
				// MotionEvent.obtain gives a copy that outlives the dispatched event; it is
				// recycled when replaced in onUpdate.
				startEvent = MotionEvent.obtain(event);
				timeDelta = 0;

				updateLastEvent(event);

				sloppyGesture = isSloppyGesture(event);
				if (!sloppyGesture) {
					active = listener.onShoveBegin(this);
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (sloppyGesture) {
					// Re-check the touch on each update; the gesture begins once it is accepted.
					sloppyGesture = isSloppyGesture(event);
					if (!sloppyGesture) {
						active = listener.onShoveBegin(this);
					}
				}
				break;
		}
	}
	@Override	protected void onUpdate(int actionCode, MotionEvent event) {
		switch (actionCode){
			case MotionEvent.ACTION_MOVE:
				updateLastEvent(event);

				// Pressure must stay above two thirds of its start value: 0.5 against 0.6 passes,
				// 0.3 fails.
				boolean validTouch = currentPressure / startPressure > 0.67f;
				boolean validMove = Math.abs(getDeltaY()) > 0.5f;
				boolean validShove = validTouch && validMove;
				if (validShove) {
					if (listener.onShove(this)) {
						startEvent.recycle();
						startEvent = MotionEvent.obtain(event);
					}
				}
				break;

			case MotionEvent.ACTION_POINTER_UP:
				updateLastEvent(event);
				// The end is reported only for a gesture whose start was accepted; the state is
				// reset either way.
				if (!sloppyGesture) {
					listener.onShoveEnd(this);
				}
				reset();
				break;

			case MotionEvent.ACTION_CANCEL:
				if (!sloppyGesture) {
					listener.onShoveEnd(this);
				}
				reset();
				break;
		}
	}


	@Override	protected void updateLastEvent(MotionEvent event) {
		super.updateLastEvent(event);
		@SuppressWarnings("all")
		MotionEvent ev = startEvent;
		// Reads pointer index 1, so both startEvent and event need at least two pointers.
		float py0 = ev.getY(0);
		float py1 = ev.getY(1);
		startCenterY = (py0 + py1) / 2;
		endCenterY = ((event.getY(0) + event.getY(1)) / 2);
	}

	/* Déplacement vertical du centre des deux pointeurs depuis l'événement de départ. */
	public float getDeltaY() {
		return endCenterY - startCenterY;
	}

	/* Vrai si un pointeur est près du bord ou si les pointeurs ne sont pas presque alignés horizontalement. */
	@Override	protected boolean isSloppyGesture(MotionEvent event) {

		if (super.isSloppyGesture(event)) {
			return true;
		}

		// The angle of the line between the pointers; a touch within about 0.35 rad of horizontal
		// passes, an exactly level pair (angle 0 or pi) too.
		double angle = Math.abs(Math.atan2(endDeltaY, endDeltaX));

		return !((0.0 <= angle && angle < 0.35f) || (2.79f < angle && angle <= Math.PI));
	}
}
