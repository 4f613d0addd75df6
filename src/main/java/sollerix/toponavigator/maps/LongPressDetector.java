/*
 * Detects a finger held down without moving far for a timeout, then calls the listener's
 * onLongPress on the UI thread with a copy of the down event. handleTouch starts a sleeping
 * background thread on ACTION_DOWN. Moving more than 30 pixels or lifting the finger cancels it by
 * interrupting that thread and dropping the stored event. pending and downEvent are shared between
 * the UI thread and the timer thread, and the context must be an Activity so the callback can be
 * posted with runOnUiThread.
 */
package sollerix.toponavigator.maps;

import android.app.Activity;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Детектор длинных нажатий.
 *
 */
public class LongPressDetector {

	private volatile boolean pending = false;
	private int timeoutMs = 2000;
	
	Thread timer = null;
	volatile MotionEvent downEvent = null;

	Context context = null;	
	GestureDetector.OnGestureListener listener;

	public LongPressDetector(Context context,
			GestureDetector.OnGestureListener listener) {

		this.listener = listener;
		this.context = context;
	}
	
	/**
	 * Recycles and clears the stored copy, and interrupts a pending timer. The interrupted sleep
	 * makes the timer return without firing.
	 */
	private void cancelPending() {
		
		if ( downEvent != null ) {
			downEvent.recycle();
		}		
		downEvent = null;
		
		if ( pending ) {
			pending = false;
			if ( timer.isAlive() )
				timer.interrupt();
			
			pending = false;
		}
	}

	public void setTimeoutMs(int timeoutMs) {
		this.timeoutMs = timeoutMs;
	}

	public boolean handleTouch(MotionEvent event) {

		boolean result = true;

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// A second DOWN while a press is pending returns false and starts no new timer.
			if ( !pending ) {
				
				// Keeps a copy of the event, because it is read later from another thread and
				// recycled when done.
				downEvent = MotionEvent.obtain(event);
				pending = true;
				
				// Создаём таймер
				timer = new Thread(new Runnable() {

					@Override
					public void run() {
						// Ждём завершения таймера
						try {
							Thread.sleep(LongPressDetector.this.timeoutMs);
						} catch (InterruptedException e) {
							e.printStackTrace();
							return;
						}

						if (LongPressDetector.this.pending) {

							// Событие длинного нажатия
							if (LongPressDetector.this.downEvent != null) {

								((Activity) context).runOnUiThread(new Runnable() {
											public void run() {
												// Checked again on the UI thread because a cancel
												// may have recycled and cleared the event after the
												// post was queued.
												if (LongPressDetector.this.downEvent != null) {
													listener.onLongPress(LongPressDetector.this.downEvent);
													LongPressDetector.this.downEvent.recycle();
													LongPressDetector.this.downEvent = null;
												}
											}
										});
								LongPressDetector.this.pending = false;
							}

						}
					}
				});
				timer.start();

			} else {
				// Предыдущее нажатие ещё не отработано
				return false;
			}

		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

			// Определяем безопасный диаметр
			if (downEvent != null) {
				float dx = Math.abs(downEvent.getX() - event.getX());
				float dy = Math.abs(downEvent.getY() - event.getY());

				// Each axis is tested on its own. Example: a 31-pixel move to the right cancels
				// even with no vertical motion.
				if ( dx > 30.0f || dy > 30.0f )
					cancelPending();
			}

			// Only a DOWN that starts a timer returns true; MOVE, UP and every other action return
			// false.
			result = false;

		} else if (event.getAction() == MotionEvent.ACTION_UP) {

			cancelPending();

			result = false;

		} else {
			result = false;
		}

		return result;
	}
	
}
