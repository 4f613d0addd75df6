/*
 * Holds one on-screen map button: its bounds, two bitmaps, and flags that decide which bitmap and
 * paint draw uses. Callers set the flags, and draw reads them on every call. The bitmap is chosen
 * from altMode, pulsing and pinned. normalPaint is used when the button is disabled, and
 * pressedPaint when it is blinking or in the highlight state. setPulsing and blink start
 * background threads that call the listener or set MapView's redraw flag, so these flags are also
 * written off the drawing thread.
 */
package sollerix.toponavigator.maps.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Encapsulates drawing engine and button logic
 */
public class MapButton {
	int id;
	
	Bitmap normalBitmap = null;
	Bitmap pressedBitmap = null;
	RectF bounds = null;
	boolean enabled = true;
	volatile boolean pulsing = false;
	boolean altMode = false;
	boolean visible = true;
	boolean blinking = false;
	boolean pinned = false;
	Bitmap bitmap = null;
	boolean rotatable = true;
	boolean dragging = false;

	MapButtonListener listener = null;

	public interface MapButtonListener {
		void onPulse(MapButton btn);
	}

	LightingColorFilter pressedFilter = new LightingColorFilter(0xffffff00, 0xffff0000);
	LightingColorFilter normalFilter = null;
	Paint pressedPaint = new Paint();
	Paint normalPaint = new Paint();

	private float offsetY = 0;

	public MapButton(int id, float left, float top, float width, float height, Bitmap pressed, Bitmap normal) {
		super();
		
		this.id = id;
		this.normalBitmap = normal;
		this.pressedBitmap = pressed;

		bounds = new RectF(left, top, left + width, top + height);

		// Button id 12 gets the same multiplier as the pressed filter, and every other id gets a
		// different one. This filter is applied only to disabled buttons.
		int color = 0xffffff00;
		if (id != 12)
			color = 0xff888888;
		normalFilter = new LightingColorFilter(color, 0xff000000);

		pressedPaint.setColorFilter(pressedFilter);
		normalPaint.setColorFilter(normalFilter);
	}

	public int getId() {
		return id;
	}

	public void setBounds(float left, float top, float width, float height) {
		bounds = new RectF(left, top, left + width, top + height);
	}
	
	public void setId(int id) {
		this.id = id;
	}

	public void setListener(MapButtonListener listener) {
		this.listener = listener;
	}

	Rect tempRect = new Rect();


	public void setNormalBitmap(Bitmap normal) {
		// Setting a new bitmap recycles the old one, so a bitmap must not be shared with another
		// button or still be drawn elsewhere.
		if (normalBitmap != null && !normalBitmap.isRecycled())
			normalBitmap.recycle();
		
		this.normalBitmap = normal;
		
	}
	
	/**
	 * Draws the button bitmap into its bounds, shifted by the vertical offset
	 */
	public void draw(Canvas canvas) {
		if (!visible) return;
		// The pressed bitmap is the default. Only pulsing with a non-null normal bitmap, or
		// altMode with pinned, switches to normalBitmap.
		Bitmap bm = pressedBitmap;
		
		boolean highlight = true;
		if (!altMode) {
			if (pulsing) {
				if (this.normalBitmap != null){
					bm = normalBitmap;
					highlight = false;
				} else
					highlight = true;
			} else {
				highlight = false;
			}
			// Outside altMode, pinned always selects the pressed paint, even when pulsing chose
			// the normal bitmap.
			if (pinned) {
				highlight = true;
			}

		} else {
			if (pinned) {
				bm = normalBitmap;
			} else {
				bm = pressedBitmap;
			}

			// In altMode the paint choice follows pulsing alone.
			highlight = pulsing;
		}
		if (bitmap != null)
			bm = bitmap;

		// The source rectangle covers the whole bitmap, which is then scaled into the bounds. A
		// null bitmap at this point throws.
		tempRect.set(0, 0, bm.getWidth(), bm.getHeight());

		Paint paint = null;
		// A null paint draws the bitmap without a filter. That happens for an enabled button that
		// is neither blinking nor in the highlight state.
		if (!this.enabled) {
			paint = normalPaint;
		} else if (blinking || highlight) {
			paint = pressedPaint;
		}

		canvas.drawBitmap(bm, tempRect, getBounds(), paint);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean containsPoint(float x, float y) {
		return !visible ? false : getBounds().contains(x, y);
	}

	public boolean containsPoint(int ptrId, float x, float y) {
		return !visible ? false : getBounds().contains(x, y);
	}

	public RectF getBounds() {
		// With a nonzero offset, a new shifted RectF is returned, so editing it does not move the
		// button. With a zero offset, the stored bounds object itself is returned.
		return offsetY == 0 ? bounds : new RectF(bounds.left, bounds.top + offsetY, bounds.right, bounds.bottom + offsetY);
	}
	public void setOffsetY(float offsetY){
		this.offsetY = offsetY;
	}

	public void setPressedBitmap(Bitmap pressed) {
		if (pressedBitmap != null && !pressedBitmap.isRecycled())
			pressedBitmap.recycle();

		this.pressedBitmap = pressed;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;		
	}

	public synchronized void setPulsing(boolean pulse) {
		this.pulsing = pulse;

		final MapButton self = this;
		if (pulse && listener != null) {
			// Every 200 ms the thread calls onPulse while the button is pulsing and enabled. Once
			// either is false, it clears pulsing and exits, so stopPulsing ends it within one
			// tick. Each call with true starts another thread.
			new Thread() {
				public void run() {
					while (true) {
						try {
							Thread.sleep(200);
							synchronized (self) {
								if (pulsing && enabled)
									listener.onPulse(self); // callback to view for
															// redraw
								else {
									pulsing = false;
									break;
								}
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}.start();
		}

	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void setAltMode(boolean altMode) {
		this.altMode = altMode;
	}
	
	public boolean isToggled(){
		return this.pinned;
	}

	public void stopPulsing() {
		setPulsing(false);
	}

	public void setPinned(boolean pinned) {
		this.pinned = pinned;
	}
	
	public void toggle(){
		this.pinned = ! pinned;
	}

	public void recycleBitmaps() {
		if (normalBitmap != null && !normalBitmap.isRecycled())
			normalBitmap.recycle();

		if (pressedBitmap != null && !pressedBitmap.isRecycled())
			pressedBitmap.recycle();

	}

	public void blink() {
		if (enabled) {
			blinking = true;
			// After one second the thread clears blinking and sets MapView's redraw flag, so the
			// next frame is drawn without the blink filter.
			new Thread() {
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					blinking = false;
					MapView.getInstance().redraw = true;
				}
			}.start();
		}

	}
}
