/*
 * Draws a line chart of float (x, y) pairs with grid lines, tick labels and optional axis titles.
 * setValues finds the data extremes and calls computeScale, which widens them to round grid steps.
 * onSizeChanged sets the plot size and tick density and rescales. onDraw then draws grid and axes,
 * then the data path, then the labels that drawAxes collected. The toPixel mappings, computeScale
 * and drawAxes all read the same fields: xMin/xMax/yMin/yMax, plotWidth/plotHeight, marginLeft and
 * labelHeight.
 */
package sollerix.toponavigator.maps.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class ChartViewRawData extends View
{
	final int axisColor = Color.LTGRAY;
	final int gridColor = 0xff808080;
	
	boolean dirty = false;

	int lastIndex = 0;
	float initialSize = 200.0f;
	float plotWidth = 0.0f;
	float plotHeight = 0.0f;
	
	RectF bounds = new RectF(0,0,initialSize,initialSize);

	Paint axisPaint = null;
	Paint textPaint = null;
	Paint dataPaint = null;
	Paint gridPaint = null;
	Paint highlightPaint = null;
	
	float[] xValues;
	float[] yValues;
	
	double xMin = 0;
	double xMax = 0;
	double yMin = 0;
	double yMax = -1;
	double dataMinX = 0;
	double dataMaxX = 0;
	double dataMinY = 0;
	double dataMaxY = 0;
	double yLimitMin = 0.0;
	double yLimitMax = 0.0;
	double fallbackMin = 0;
	double fallbackMax = 1;
	/**
	 * Desired number of grid steps across each axis; niceStep divides the range by these, and
	 * onSizeChanged overwrites targetXTicks from the view's aspect ratio.
	 */
	float targetXTicks = 30;
	float targetYTicks = 30;
	/**
	 * marginLeft is the pixel column where the plot starts; labelHeight is the strip kept free at
	 * the bottom for x tick labels.
	 */
	float marginLeft = 0;
	float labelHeight = 0;
			
	int color = Color.RED;
	/**
	 * A unit of zero or less turns off the extra rounding of that axis's ends in computeScale.
	 */
	int xUnit = -1;
	int yUnit = -1;
	String xLabel = "";	
	String yLabel = "";	
	/**
	 * Once setYLimits turns this on, nothing in this class turns it off again.
	 */
	boolean yLimitEnabled = false;
	boolean xAxisIsTime = false;
	private int maxCount = 100;
	int valuesCount = 0;
	
	@SuppressLint("NewApi")
	public ChartViewRawData(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		// Uses a hardware layer only on Honeycomb and later, and not in the layout editor's
		// preview.
		if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && !isInEditMode())
			setLayerType(LAYER_TYPE_HARDWARE, null);
		
	    axisPaint = new Paint();
	    axisPaint.setDither(true);
	    axisPaint.setStyle(Paint.Style.STROKE);
	    axisPaint.setStrokeJoin(Paint.Join.BEVEL);
	    axisPaint.setStrokeCap(Paint.Cap.BUTT);
	    axisPaint.setStrokeWidth(3);
	    axisPaint.setColor(axisColor);
	    
	    gridPaint = new Paint();
	    gridPaint.setDither(true);
	    gridPaint.setStyle(Paint.Style.STROKE);
	    gridPaint.setStrokeJoin(Paint.Join.BEVEL);
	    gridPaint.setStrokeCap(Paint.Cap.BUTT);
	    gridPaint.setStrokeWidth(1);
	    gridPaint.setColor(gridColor);

	    textPaint = new Paint();
	    textPaint.setColor(Color.BLACK);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setTextSize(20.0f);

	    dataPaint = new Paint();
	    dataPaint.setDither(true);
	    dataPaint.setStyle(Paint.Style.STROKE);
	    dataPaint.setStrokeJoin(Paint.Join.BEVEL);
	    dataPaint.setStrokeCap(Paint.Cap.BUTT);
	    
        // Thicker data line on denser screens
        final float baseDensity = 150.0f;
        final float baseDensityRange = 50.0f;
        float density = getResources().getDisplayMetrics().xdpi;
	    float dataStrokeWidth = 3.0f;
	    // Adds 2 px of stroke for each started 50 dpi above 150: xdpi 320 gives ceil(3.4) = 4
	    // steps and a width of 11; xdpi 160 gives 1 step and a width of 5; 150 or less keeps 3.
	    float stepsFromBaseValue = (float)Math.ceil((density - baseDensity) / baseDensityRange);
        if(stepsFromBaseValue > 0) dataStrokeWidth += stepsFromBaseValue * 2.0f;
	    
	    dataPaint.setStrokeWidth(dataStrokeWidth);
	    
		highlightPaint = new Paint();
		highlightPaint.setColor(0x80ffffff);

		// This local Rect shadows the bounds field; it measures a run of digits so the bottom
		// label strip fits one line of tick text.
		Rect bounds = new Rect();
		textPaint.getTextBounds("123456", 0, 6, bounds);
		
		marginLeft = 5;
		labelHeight = bounds.height() * 1.1f;
	}
	
	/**
	 * Maps xMin to marginLeft and xMax to plotWidth, linearly.
	 */
	private float toPixelX(double x) 
	{
	  return marginLeft + (float)((x - xMin) * (plotWidth - marginLeft) / (xMax - xMin));
	}
	
	/**
	 * Maps yMin to the top of the label strip and yMax to pixel 0, so larger values are drawn
	 * higher.
	 */
	private float toPixelY(double y) 
	{
	  return plotHeight - labelHeight - 
	      (float)((y - yMin) * (plotHeight - labelHeight) / (yMax - yMin));
	}
	
	/**
	 * Returns a round step of 1, 2, 5 or 10 times a power of ten near range / targetTicks. For
	 * range 95 and 30 ticks the raw step is 3.17, the order is 1, and the rounded fraction 3
	 * becomes 5, giving 5. For range 1000 the raw step is 33.3, the order is 10, and the result is
	 * 50.
	 */
	static float niceStep(float range, float targetTicks) 
	{
	    float step = range / targetTicks;
	    float order = (float)Math.pow(10.f, (float)Math.floor(Math.log10(step)));
	    // step / order lies in [1, 10), so this rounds it to an integer from 1 to 10.
	    int intFraction = (int)(step / order + 0.5);
	    float fraction;
	    if (intFraction > 5) 
	    {
	    	fraction = 10;
	    }
	    else if (intFraction > 2) 
	    {
	      fraction = 5;
	    }
	    else 
	    {
	    	if(intFraction > 1)
	    		fraction = 2;
	    	else
	    		fraction = intFraction;
	    }
	    return fraction * order;
	}	
	
	/**
	 * Sizes the rect to the text and places its top-left at (x, y - height), so its bottom edge
	 * sits at y.
	 */
	Rect createLabelRect(String text, Paint paint, float x, float y)
	{
		Rect bounds = new Rect();
	    paint.getTextBounds(text, 0, text.length(), bounds);
	    bounds.offsetTo((int)x, (int)y - bounds.height());
	    return bounds;
	}
	
	/**
	 * Sets the visible range from the data extremes, then snaps its ends outward to multiples of
	 * the nice step for each axis. It must run again whenever the data, the size or targetXTicks
	 * change, because drawAxes recomputes the same steps from the result.
	 */
	void computeScale()
	{
		xMin = dataMinX;
		xMax = dataMaxX;
	
	    // Flat or single-valued y data uses the fallback y range and returns early. The x range
	    // then stays at the raw data extremes, without snapping or unit rounding.
	    if (dataMaxY <= dataMinY) 
	    {
	      yMin = fallbackMin;
	      yMax = fallbackMax;
	      return;
	    }
	    else
	    {
	    	
	      yMin = dataMinY;
	      yMax = dataMaxY;

	      // The limits clamp the data range before snapping, and the snapping that follows can
	      // still push either end out to the next step multiple.
	      if(yLimitEnabled)
	      {
		      if(yMax > yLimitMax) yMax = yLimitMax;
		      if(yMin < yLimitMin) yMin = yLimitMin;
	      }
	    }
	    // Widening the range can change the nice step, so snapping repeats until nothing moves, at
	    // most five times. For x data from 3 to 98, the step is 5 and the range becomes 0 to 100;
	    // the step stays 5, so the second pass ends the loop.
	    int iteration = 0;
		boolean changed = false;
	    do
	    {
	    	++iteration;
	    	
		    // Adjust the range to have nice round tick values.
			final float xStep = niceStep((float)(xMax - xMin), targetXTicks);
			final float yStep = niceStep((float)(yMax - yMin), targetYTicks);

			final double newXMin = xMin - (xMin % xStep);
			final double newXMax = xMax + (xMax % xStep > 0 ? xStep - (xMax % xStep) : 0);
			// Java's % keeps the dividend's sign, so a negative yMin is moved further down. For
			// yMin -7 and step 5, -7 % 5 is -2, so 3 is subtracted, giving -10.
			final double newYMin = yMin - (yMin % yStep < 0 ? yStep + yMin % yStep : yMin % yStep);
			final double newYMax = yMax + (yMax % yStep > 0 ? yStep - (yMax % yStep) : 0);
			
			changed = newXMin != xMin || newXMax != xMax || newYMin != yMin || newYMax != yMax;

			xMin = newXMin;
			xMax = newXMax;
			yMin = newYMin;
			yMax = newYMax;
	    }
	    while(changed && iteration < 5);
		
		// A second rounding to whole units; only positive remainders move the ends. For yUnit 10,
		// a yMin of 3 becomes 0 and a yMax of 47 becomes 50.
		if(yUnit > 0)
		{
			if(yMin % yUnit > 0) yMin -= (yMin % yUnit);
			if(yMax % yUnit > 0) yMax += (yUnit - (yMax % yUnit));
		}
		if(xUnit > 0)
		{
			if(xMin % xUnit > 0) xMin -= (xMin % xUnit);
			if(xMax % xUnit > 0) xMax += (xUnit - (xMax % xUnit));
		}
	    
	    Rect textBounds = new Rect();

	    
		final String maxYStr = String.format("%.0f", yMax);
	    textPaint.getTextBounds(maxYStr, 0, maxYStr.length(), textBounds);
	    marginLeft = 5;
	}
	
	public void setColor(int color)
	{
		this.color = color;
	}
	
	public void setYLimits(double min, double max)
	{
		yLimitEnabled = true;
		this.yLimitMax = max;
		this.yLimitMin = min;
	}

	public void setXAxisIsTime(boolean isTime)
	{
		xAxisIsTime = isTime;
	}
	
	public void setAxisLabels(int xUnit, int yUnit, String xLabel, String yLabel)
	{
		this.xLabel = xLabel;
		this.yLabel = yLabel;
		this.xUnit = xUnit;
		this.yUnit = yUnit;
	}
	
	/**
	 * Keeps the given arrays themselves and scans the first count entries for the extremes, then
	 * rescales and requests a redraw.
	 */
	public void setValues(float[] xValues, float[] yValues, int count)
	{
		this.xValues = xValues;
		this.yValues = yValues;
		valuesCount = count;
		// Element 0 is read even when count is 0, so each array needs at least one element, and
		// both need at least count elements.
		dataMinY = dataMaxY = yValues[0];
		dataMinX = dataMaxX = xValues[0];
		for(int i = 1; i < valuesCount; ++i)
		{
			if(yValues[i] < dataMinY) dataMinY = yValues[i];
			if(yValues[i] > dataMaxY) dataMaxY = yValues[i];
			if(xValues[i] < dataMinX) dataMinX = xValues[i];
			if(xValues[i] > dataMaxX) dataMaxX = xValues[i];
		}
		computeScale();
		invalidate();
	}
	
	/**
	 * A piece of text with a pixel rect, used so labels can be checked for overlap before any of
	 * them are drawn.
	 */
	class TextLabel
	{
		Paint paint;
		Rect bounds;
		String text;
		int backgroundColor = 0x80EFE4B0;
		int textColor = Color.BLACK;
		boolean hasBackground = true;
		
		void draw(Canvas canvas)
		{
			paint.setColor(textColor);
			if(hasBackground)
			{
				// Changes the color of the view's shared highlightPaint on every draw that has a
				// background, padding the rect by 5 px on each side.
				highlightPaint.setColor(backgroundColor);
				canvas.drawRect(new RectF(bounds.left - 5, bounds.top - 5, bounds.right + 5, bounds.bottom + 5), highlightPaint);
			}
			// The rect's bottom is used as the text baseline, which matches how createLabelRect
			// placed it.
			canvas.drawText(text, bounds.left, bounds.bottom, paint);
		}
		
		boolean intersects(TextLabel other)
		{
			return Rect.intersects(bounds, other.bounds);
		}

		boolean intersectsWithMargin(TextLabel other, int margin)
		{
			// Rect.intersect overwrites its receiver with the intersection, so both rects are
			// grown on copies to leave the stored bounds unchanged.
			Rect thisBounds = new Rect(bounds);
			thisBounds.inset(-margin, -margin);
			Rect otherBounds = new Rect(other.bounds);
			otherBounds.inset(-margin, -margin);
			return thisBounds.intersect(otherBounds);
		}
	};
	
	/**
	 * Needs at least two points; it joins them in array order, so x values that are not sorted
	 * fold the line back on itself.
	 */
	private void drawSeries(Canvas canvas, ArrayList<TextLabel> existingLabels)
	{
		if(xValues == null || yValues == null || valuesCount < 2) return;
		
		dataPaint.setColor(color);
		
	    Path path = new Path();
	    path.moveTo(toPixelX(xValues[0]), toPixelY(yValues[0]));
	    
	    for(int i = 1; i < valuesCount; ++i)
	    {
	        path.lineTo(toPixelX(xValues[i]), toPixelY(yValues[i]));
	    }

	    canvas.drawPath(path, dataPaint);
	}
	
	private void drawLabels(Canvas canvas, ArrayList<TextLabel> labels)
	{
	    for(int i = 0; i < labels.size(); ++i)
	    	labels.get(i).draw(canvas);
	}

	/**
	 * Draws one vertical grid line per x step and one horizontal line per y step, plus closing
	 * lines at xMax and yMax. It queues axis-title and tick labels in the list. Titles are queued
	 * first, so a tick label that would overlap them is dropped.
	 */
	private void drawAxes(Canvas canvas, ArrayList<TextLabel> labels) 
	{
		final float xStep = niceStep((float)(xMax - xMin), targetXTicks);
		final float yStep = niceStep((float)(yMax - yMin), targetYTicks);
	    int xCount = (int)Math.ceil((xMax - xMin) / xStep);
	    int yCount = (int)Math.ceil((yMax - yMin) / yStep);
	    
	    if(xLabel.length() > 0)
	    {
	    	TextLabel textLabel = new TextLabel();
	        textLabel.text = xLabel;
	        textLabel.paint = textPaint;
	        textLabel.textColor = 0xFFFFFF00;
	        textLabel.backgroundColor = 0x80FFFFFF;
	        textLabel.hasBackground = true;
	        // Right-aligns the x title at the bottom-right corner, shifted left by 110% of its
	        // width.
	        textLabel.bounds = createLabelRect(textLabel.text, textPaint, plotWidth, plotHeight);
	        textLabel.bounds.offset(-(int)(textLabel.bounds.width() * 1.1), 0);
	        addLabel(textLabel, labels, 0);
	    }

	    if(yLabel.length() > 0)
	    {
	    	TextLabel textLabel = new TextLabel();
	        textLabel.text = yLabel;
	        textLabel.paint = textPaint;
	        textLabel.textColor = 0xFFFFFF00;
	        textLabel.backgroundColor = 0x80FFFFFF;
	        textLabel.hasBackground = true;
	        // The y title starts at the top-left, moved down by 110% of its height so it lies
	        // inside the view.
	        textLabel.bounds = createLabelRect(textLabel.text, textPaint, 0.0f, 0.0f);
	        textLabel.bounds.offset(0, (int)(textLabel.bounds.height() * 1.1));
	        addLabel(textLabel, labels, 0);
	    }

	    boolean integralX = Math.floor(xStep) == xStep;
	    boolean integralY = Math.floor(yStep) == yStep;
	    
	    for (int i = 0; i < xCount; ++i) 
	    {
	      float x = toPixelX(xMin + i * xStep);
	      // The first line on each axis is drawn darker, and every fifth line uses the thicker
	      // axis stroke, while the rest use the thin grid stroke.
	      if (i == 0)
	        axisPaint.setColor(0xFF404040);
	      else
	    	axisPaint.setColor(axisColor);
	      canvas.drawLine(x, 0, x, plotHeight - labelHeight, i % 5 == 0 ? axisPaint : gridPaint);
	      
	      // Only every tenth x line gets a label. A label that overlaps an earlier one or leaves
	      // the view is dropped by addLabel.
	      if (i % 10 == 0) 
	      {
	    	  TextLabel textLabel = new TextLabel();
	    	  float v;
		      if(integralX)
		    	  v = (int)(xMin + i * xStep);
		      else 
		    	  v = (int)((xMin + i * xStep) * 10) / 10.0f;
		      if(xAxisIsTime)
		    	  textLabel.text = RecordingTabsFragment.formatDuration((long)(int)v);
		      else 
		    	  textLabel.text = String.valueOf(v);
	          textLabel.paint = textPaint;
	          textLabel.textColor = 0xFFFFFF00;
	          textLabel.backgroundColor = 0x80FFFFFF;
	          textLabel.hasBackground = false;
	          textLabel.bounds = createLabelRect(textLabel.text, textPaint, x, plotHeight);
	          // Centres each label on its line, except the first, which starts at the line so it
	          // is not cut off at the left edge.
	          textLabel.bounds.offset(i > 0 ? -textLabel.bounds.width() / 2 : 0, 0);
	          addLabel(textLabel, labels, 0);
	      }
	    }
	    // The loop stops one step short of xMax, so the right border is drawn here. The horizontal
	    // border at yMax is drawn the same way below.
	    float x = toPixelX(xMax);
	    axisPaint.setColor(0xFF404040);
	    canvas.drawLine(x, 0, x, plotHeight - labelHeight, axisPaint);
	    for (int i = 0; i < yCount; ++i) 
	    {
	      float y = toPixelY(yMin + i * yStep);
	      if (i == 0)
	        axisPaint.setColor(0xFF404040);
	      else
	    	axisPaint.setColor(axisColor);
	      canvas.drawLine(marginLeft, y, plotWidth, y, i % 5 == 0 ? axisPaint : gridPaint);
	      
	      // Y tick labels go on every fifth horizontal line, starting at marginLeft with their
	      // bottom edge on the line.
	      if (i % 5 == 0) 
	      {
	    	  TextLabel textLabel = new TextLabel();
	    	  if(integralY)
		          textLabel.text = String.valueOf((int)(yMin + i * yStep));
		      else 
		          textLabel.text = String.valueOf((int)((yMin + i * yStep) * 10) / 10.0f);
	          textLabel.paint = textPaint;
	          textLabel.textColor = 0xFFFFFF00;
	          textLabel.backgroundColor = 0x80FFFFFF;
	          textLabel.hasBackground = false;
	          textLabel.bounds = createLabelRect(textLabel.text, textPaint, 0.0f, y);
	          textLabel.bounds.offset((int)marginLeft, 0);
	          addLabel(textLabel, labels, 0);
	      }
	    }
	    float y = toPixelY(yMax);
	    axisPaint.setColor(0xFF404040);
	    canvas.drawLine(marginLeft, y, plotWidth, y, axisPaint);
	}

	/**
	 * Adds the label and returns true only if it fits the allowed area and overlaps no label
	 * already in the list; otherwise the list is left unchanged. With a positive margin, the area
	 * is the plot without the left margin and the bottom strip, and the labels must also be margin
	 * pixels apart. With margin 0, the area is the whole drawing area and plain overlap is tested.
	 */
	boolean addLabel(TextLabel textLabel, ArrayList<TextLabel> labels, int margin)
	{
		int count = labels.size();
		
		if(margin > 0)
		{
			if(	textLabel.bounds.left   < marginLeft 
			|| 	textLabel.bounds.right  > plotWidth 
			|| 	textLabel.bounds.top    < 0
			|| 	textLabel.bounds.bottom > (plotHeight - labelHeight)) return false;
	    
	    
			for(int i = 0; i < count; ++i)
			{
				if(labels.get(i).intersectsWithMargin(textLabel, margin))
					return false;
			}
		}
		else
		{
			if(	textLabel.bounds.left < 0 
			|| 	textLabel.bounds.right > plotWidth 
			|| 	textLabel.bounds.top < 0 
			||  textLabel.bounds.bottom > plotHeight) return false;
			for(int i = 0; i < count; ++i)
			{
				if(labels.get(i).intersects(textLabel)) return false;
			}

		}
		labels.add(textLabel);
		return true;
	}
	
	public void setFallbackRange(double min, double max)
	{
		fallbackMin = min;
		fallbackMax = max;
	}
		
	public int getColor()
	{
		return color;
	}
	
	
	/**
	 * Order sets the layering: the grid goes under the data line, and labels are drawn last so
	 * they sit on top.
	 */
	@Override
	protected void onDraw(Canvas canvas) 
	{
  		super.onDraw(canvas);

  		ArrayList<TextLabel> labels = new ArrayList<TextLabel>();

		// draw scales
  		drawAxes(canvas, labels);
		// draw data
  		drawSeries(canvas, labels);
		// draw labels
  		drawLabels(canvas, labels);
  	}

	/**
	 * Without an exact size, the view asks for the screen size minus its padding, reduced to the
	 * parent's limit under AT_MOST.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		final int maxWidth = getContext().getResources().getDisplayMetrics().widthPixels
				- getPaddingLeft() - getPaddingRight();
		final int maxHeight = getContext().getResources().getDisplayMetrics().heightPixels
				- getPaddingTop() - getPaddingBottom();
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int width = maxWidth;
		int height = maxHeight;
		if (widthMode == MeasureSpec.EXACTLY) 
		{
			width = widthSize;
		}
		else if (widthMode == MeasureSpec.AT_MOST) 
		{
			width = Math.min(maxWidth, widthSize);
		}
		if (heightMode == MeasureSpec.EXACTLY) 
		{
			height = heightSize;
		}
		else if (heightMode == MeasureSpec.AT_MOST) 
		{
			height = Math.min(maxHeight, heightSize);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		final float horizontalPadding = getPaddingLeft() + getPaddingRight();
		final float verticalPadding = getPaddingTop() + getPaddingBottom();
		
		// Subtracts the padding plus 3 px so the 3 px axis strokes at the far edges are not
		// clipped.
		plotWidth = w - horizontalPadding - 3.0f;
		plotHeight =  h - verticalPadding - 3.0f;
		bounds = new RectF(0.0f, 0.0f, w, h);
		
		// Scales x ticks by the aspect ratio so grid cells stay about square: a 600 x 300 view
		// without padding gives 597 / 297 * 30, about 60 x ticks.
		targetXTicks = plotWidth / plotHeight * targetYTicks;
		computeScale();
	}

	public int getMaxCount()
	{
		return maxCount;
	}

	/**
	 * Swaps in new zero-filled arrays of this size; valuesCount and the data extremes keep their
	 * old values until setValues runs.
	 */
	public void setMaxCount(int maxCount)
	{
		xValues = new float[maxCount];
		yValues = new float[maxCount];
		this.maxCount = maxCount;
	}
	
	public int getValuesCount()
	{
		return valuesCount;
	}
	
	public float[] getXValues()
	{
		return xValues;
	}
	
	public float[] getYValues()
	{
		return yValues;
	}
}
