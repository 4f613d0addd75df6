/*
 * Base class for touch-gesture recognizers. handleEvent sends each event to onBegin while no
 * gesture is active and to onUpdate once one is. Subclasses set active and startEvent. The event
 * copies they hold are released by reset.
 */
package sollerix.toponavigator.maps.views;

import android.content.Context;
import android.view.MotionEvent;

public abstract class GestureTracker
{
	protected MotionEvent startEvent;
	protected MotionEvent lastEvent;
	protected float currentPressure;
	protected float startPressure;
	protected long timeDelta;
	protected boolean active;
	protected final Context context;

	public GestureTracker(Context context)
	{
		this.context = context;
	}

	protected void reset()
	{
		if (startEvent != null)
		{
			startEvent.recycle();
			startEvent = null;
		}
		if (lastEvent != null)
		{
			lastEvent.recycle();
			lastEvent = null;
		}

		active = false;
	}

	protected abstract void onBegin(int action, MotionEvent ev);

	/**
	 * Returns true if a gesture was active before this event or became active during it, so the
	 * event that ends a gesture still counts as handled.
	 */
	public boolean handleEvent(MotionEvent ev)
	{
		final int action = ev.getAction() & MotionEvent.ACTION_MASK;

		final boolean wasActive = active;

		if (!active)
			onBegin(action, ev);
		else
			onUpdate(action, ev);

		return wasActive || active;
	}

	protected abstract void onUpdate(int action, MotionEvent ev);

	/**
	 * Stores a copy of the event in place of the previous one and updates the elapsed time and
	 * both pressures. startEvent must already be set, because it is read without a null check.
	 */
	protected void updateLastEvent(final MotionEvent ev)
	{
		final MotionEvent startEv = startEvent;
		if (lastEvent != null)
		{
			lastEvent.recycle();
			lastEvent = null;
		}

		lastEvent = MotionEvent.obtain(ev);
		this.timeDelta = ev.getEventTime() - startEv.getEventTime();
		currentPressure = ev.getPressure(ev.getActionIndex());
		startPressure = startEv.getPressure(startEv.getActionIndex());
	}
	
	public boolean isActive()
	{
		return active;
	}
}
