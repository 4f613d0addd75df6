/*
 * Draws a compass of two triangles, a red north arrow above the centre and a blue south arrow
 * below it, into a bitmap the size of the bounds, then shows it turned by the current heading.
 * buildBitmap redraws only when there is no bitmap or the bounds size changed, so setRotation and
 * setBounds may call it freely; the heading is applied at draw time by rotating the canvas.
 */
package sollerix.toponavigator.maps.views;

import sollerix.toponavigator.maps.Preferences;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class CompassOverlay extends MapButton
{
	/**
	 * Heading in degrees; draw turns the canvas by its negative around the bounds centre.
	 */
	float rotation = 0;
	float cachedHeight = -1;
	float cachedWidth = -1;
	private final int strokeWidth = 2;
	private final float arrowWidthRatio = 0.1f;
	Paint southPaint;
	Paint northPaint;
	
	Path arrowPath;
	
	public CompassOverlay(float left, float top, float right, float bottom)
	{
		super(12, left, top, right, bottom, null, null);
		arrowPath = new Path();
		
		northPaint = new Paint();
		northPaint.setColor(Color.argb(200, 150, 0, 0));
		
		southPaint = new Paint();
		southPaint.setColor(Color.argb(200, 0, 0, 255));
		
		buildBitmap();
	}
	
	private void buildBitmap()
	{
		RectF bounds = getBounds();
		if (this.bitmap == null || cachedWidth != bounds.width() || cachedHeight != bounds.height())
		{
			cachedWidth = bounds.width();
			cachedHeight = bounds.height();
			if (this.bitmap != null && !this.bitmap.isRecycled())
			{
				// Frees the old pixels before the reference is replaced.
				this.bitmap.recycle();
			}
			this.bitmap = null;
			// Width and height are truncated to int and must each be at least 1, or createBitmap
			// throws.
			this.bitmap = Bitmap.createBitmap((int)bounds.width(), (int)bounds.height(), Bitmap.Config.ARGB_8888);
			
			Canvas canvas = new Canvas(bitmap);
			
			float cx = bounds.width() / 2;
			float cy = bounds.height() / 2;
			float w = bounds.width();
			float h = bounds.height();
			
			
			// NORTH
			arrowPath.reset();
			// Example: 100x100 bounds give a north tip at (50,1), a base from (40,50) to (60,50)
			// and a south tip at (50,99), so the tips sit 1 px inside the edges.
			arrowPath.moveTo(cx, 1);
			arrowPath.lineTo(cx - w*arrowWidthRatio, cy);
			arrowPath.lineTo(cx + w*arrowWidthRatio, cy);
			arrowPath.lineTo(cx, 1);
			arrowPath.close();
			canvas.drawPath(arrowPath, northPaint);
			
			// SOUTH
			arrowPath.reset();
			arrowPath.moveTo(cx, h-1);
			arrowPath.lineTo(cx - w*arrowWidthRatio, cy);
			arrowPath.lineTo(cx + w*arrowWidthRatio, cy);
			arrowPath.lineTo(cx, h-1);
			arrowPath.close();
			canvas.drawPath(arrowPath, southPaint);
		}
	}
	
	public void setRotation(float degrees)
	{
		rotation = degrees;
		buildBitmap();
	}
	
	@Override
	public void setBounds(float left, float top, float right, float bottom)
	{
		super.setBounds(left, top, right, bottom);
		
		buildBitmap();
	}
	
	@Override
	public void draw(Canvas canvas)
	{
		if (!visible || bitmap==null) return;
		
		canvas.save();
		
		RectF bounds = getBounds();
		
		// Outside a drag, rotatable follows the north-up preference for this draw only; it is set
		// back to true after super.draw.
		if (!dragging)
			rotatable = !Preferences.isNorthUp();
		
		canvas.rotate(-rotation, bounds.centerX(), bounds.centerY());
		
		super.draw(canvas);
		rotatable = true;
		
		canvas.restore();
	}
}
