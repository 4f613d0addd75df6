/*
 * Draws altitude or speed against cumulative distance for stored tracks or routes, with a gridded
 * axis frame and non-overlapping labels. setData loads each entry through TrackDatabase, gathers the
 * extremes of the chosen metric and the longest distance, and computeRange rounds them to
 * grid-friendly limits. onSizeChanged sets the plot extent and recomputes the range. Each onDraw
 * builds a fresh label list and fills it in order: axes first, then route paths, then the accepted
 * labels on top. Because of that order, axis labels win over route names when they compete for
 * space.
 */
package sollerix.toponavigator.maps.views;

import sollerix.toponavigator.maps.R;
import sollerix.toponavigator.maps.data.TrackDatabase;
import sollerix.toponavigator.maps.data.PointStyle;
import sollerix.toponavigator.maps.data.Track;
import sollerix.toponavigator.maps.data.Waypoint;
import sollerix.toponavigator.maps.projection.GeoMath;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.ArrayList;

public class ChartView extends View {
	boolean drawLabels = false;
	int mode = 0;
	float size = 200;
	float plotRight = 0, plotBottom = 0;
	RectF bounds = new RectF(0, 0, 200, 200);
	Paint labelPaint = null;
	Paint axisLabelPaint = null;
	Paint gridPaint = null;
	Paint labelBackgroundPaint = null;

	/**
	 * Display range after computeRange has rounded it to grid steps; xToPixel and yToPixel scale
	 * against these values.
	 */
	double xRange = 0;
	double yMin = 0;
	double yMax = -1;
	/**
	 * Raw extremes gathered by setData before rounding: the longest total distance and the lowest
	 * and highest value of the selected metric.
	 */
	double xMaxData = 0;
	double yMinData = 0;
	double yMaxData = -1;
	float xStep = 30;// target max grid steps horizontally
	float yStep = 30;// target max grid steps vertically

	float leftMargin = 0;
	float bottomMargin = 0;
	/**
	 * Selects the plotted metric: 0 is altitude and 1 is speed in km/h; any other value makes
	 * every value 0.
	 */
	int metric = 0;

	/**
	 * A piece of text placed by its pixel rectangle, so it can be tested for collisions before
	 * anything is drawn.
	 */
	class ChartLabel {
		String text;
		Paint paint;
		int color;
		int backgroundColor = 0x80EFE4B0;
		boolean drawBackground = true;
		Rect bounds;

		/**
		 * Draws the text with its baseline on bounds.bottom, over a background rectangle padded by
		 * 5 pixels on each side when enabled.
		 */
		void draw(Canvas canvas) {
			paint.setColor(color);
			if (drawBackground) {
				labelBackgroundPaint.setColor(backgroundColor);
				RectF rectf = new RectF(bounds.left - 5, bounds.top - 5,
						bounds.right + 5, bounds.bottom + 5);
				canvas.drawRect(rectf, labelBackgroundPaint);
			}

			canvas.drawText(text, bounds.left, bounds.bottom, paint);
		}

		boolean overlaps(ChartLabel l) {
			// non-mutating test, so the stored label keeps its position
			return Rect.intersects(bounds, l.bounds);
		}

		/**
		 * Works on copies so the stored rectangles are not grown. Each copy grows by margin, so
		 * two labels collide when their gap is under twice the margin, e.g. under 100 pixels for
		 * margin 50.
		 */
		boolean overlapsWithMargin(ChartLabel l, int margin) {
			Rect r1 = new Rect(bounds);
			r1.inset(-margin, -margin);
			Rect r2 = new Rect(l.bounds);
			r2.inset(-margin, -margin);
			return r1.intersect(r2);
		}
	}

	boolean alternate = false;
	Paint strongPaint;
	PointStyle[] routes;

	/**
	 * Returns the track's overall minimum or maximum of the chosen metric; setData uses
	 * it for the y extremes.
	 */
	private double routeValue(Track track, boolean max) {
		double ret = 0;
		switch (metric) {
		case 0:
			ret = max ? track.getMaxAltitude() : track.getMinAltitude();
			break;
		case 1:
			ret = max ? track.getMaxSpeed() : track.getMinSpeed();
			break;
		}
		return ret;
	}

	private double pointValue(Waypoint p) {
		double ret = 0;
		switch (metric) {
		case 0:
			ret = p.getAltitude();
			break;
		case 1:
			ret = p.getSpeedKmh();
			break;
		}
		return ret;
	}

	/**
	 * Maps yMin to plotBottom - bottomMargin and yMax to 0. For example, with plotBottom 500,
	 * bottomMargin 22 and a range of 0..1000, a value of 500 gives 478 - 239 = 239.
	 */
	private float yToPixel(double value) {
		return plotBottom - bottomMargin - (float) ((value - yMin)
				* (plotBottom - bottomMargin) / (yMax - yMin));
	}

	/**
	 * Rounds range/targetSteps to 1, 2, 5 or 10 times a power of ten. For example, range 1000 and
	 * target 30 give 33.3, magnitude 10 and digit 3, which is raised to 5, so the step is 50.
	 */
	static float niceStep(float range, float targetSteps) {
		float tempStep = range / targetSteps;
		float mag = (float) Math.pow(10, (float) Math.floor(Math.log10(tempStep)));
		// Leading digit of the raw step, rounded to the nearest integer.
		float magMsd = (int) (tempStep / mag + 0.5);

		if (magMsd > 5.0) {
			magMsd = 10.0f;
		} else if (magMsd > 2.0) {
			magMsd = 5.0f;
		} else if (magMsd > 1.0) {
			magMsd = 2.0f;
		}
		return magMsd * mag;
	}

	@SuppressLint("NewApi")
	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			// Reads the attributes by index 0 and 1 of the ChartView styleable; the array is
			// recycled even if reading fails.
			TypedArray a = context.getTheme().obtainStyledAttributes(
					attrs, R.styleable.ChartView, 0, 0);
			try {
				// get the drawLabels attribute value (default is false)
				drawLabels = a.getBoolean(0, false);
				// get the mode attribute value (default is 0)
				mode = a.getInteger(1, 0);
			} finally {
				a.recycle();
			}
		}

		// The hardware layer is skipped in the layout editor and on API levels below HONEYCOMB.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				&& !isInEditMode()) {
			// Draw into a hardware layer
			setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}

		strongPaint = new Paint();
		strongPaint.setDither(true);
		strongPaint.setStyle(Paint.Style.STROKE);
		strongPaint.setStrokeJoin(Paint.Join.BEVEL);
		strongPaint.setStrokeCap(Paint.Cap.BUTT);
		strongPaint.setStrokeWidth(3);
		strongPaint.setColor(0xFF606060);

		gridPaint = new Paint();
		gridPaint.setDither(true);
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setStrokeJoin(Paint.Join.BEVEL);
		gridPaint.setStrokeCap(Paint.Cap.BUTT);
		gridPaint.setStrokeWidth(1);
		gridPaint.setColor(0xFF444444);

		labelPaint = new Paint();
		labelPaint.setColor(0xFF000000);
		labelPaint.setTextAlign(Paint.Align.LEFT);
		labelPaint.setTextSize(20);

		axisLabelPaint = new Paint();
		axisLabelPaint.setColor(0xFFCCCCCC);
		axisLabelPaint.setTextAlign(Paint.Align.LEFT);
		axisLabelPaint.setTextSize(24);

		labelBackgroundPaint = new Paint();
		labelBackgroundPaint.setColor(0x80FFFFFF);

		{
			// Margins are sized from six digits in the label font, with 10% extra and a 5-pixel
			// gap on the left, so y labels fit beside the plot.
			Rect r = new Rect();

			labelPaint.getTextBounds("123456", 0, 6, r);
			leftMargin = r.width() * 1.1f + 5;
			bottomMargin = r.height() * 1.1f;
		}
	}

	public static void showChart(Context context, PointStyle[] routes,
			boolean showRoutes) {
		GraphDialog gd = new GraphDialog(context, routes, showRoutes);
		gd.show();
	}

	/**
	 * Traces each entry as a path whose x is the distance walked so far and whose y is the metric
	 * at that point. Entries are reloaded from TrackDatabase on each draw, so this relies on setData
	 * having run with the same routes and alternate flag.
	 */
	private void drawRoutes(Canvas canvas, ArrayList<ChartLabel> labels) {
		int i, j;

		if (routes == null)
			return;

		for (j = 0; j < routes.length; j++) {
			Track route = null;

			if (alternate) {
				route = TrackDatabase.getInstance().loadRoute(routes[j].index);
			} else {
				route = TrackDatabase.getInstance().loadTrack(routes[j].index);
			}

			if (route == null) {
				continue;
			}
			Paint p = new Paint();
			p.setDither(true);
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeJoin(Paint.Join.BEVEL);
			p.setStrokeCap(Paint.Cap.BUTT);
			// Stroke is three quarters of the style size but at least 3 pixels: size 8 gives 6,
			// size 2 gives 3.
			float lineWidth = routes[j].size * 0.75f;
			if (lineWidth < 3.0f)
				lineWidth = 3.0f;
			p.setStrokeWidth(lineWidth);
			p.setColor(routes[j].color);
			ArrayList<Waypoint> points = route.getPoints();
			Path pp = new Path();
			pp.moveTo(leftMargin, yToPixel(pointValue(points.get(0))));
			boolean firstLabel = false;
			double prevLat = points.get(0).getLatitude();
			double prevLon = points.get(0).getLongitude();
			double distance = 0;
			for (i = 1; i < points.size(); i++) {
				Waypoint wp = points.get(i);
				double wpLat = wp.getLatitude();
				double wpLon = wp.getLongitude();
				// Accumulates segment lengths between consecutive points, so x is distance along
				// the track, not along a straight line.
				distance += GeoMath.distanceBetween(wpLat, wpLon, prevLat, prevLon);
				float x = xToPixel(distance);
				float y = yToPixel(pointValue(wp));
				pp.lineTo(x, y);
				// Tries each point in turn until a name label fits, centred on that point and kept
				// 50 pixels from other labels. Once one is accepted, no further labels are tried
				// for this entry.
				if (firstLabel == false) {
					ChartLabel label = new ChartLabel();
					label.text = routes[j].label;
					label.paint = axisLabelPaint;
					label.color = 0xFF000000;
					label.bounds = textRect(label.text, label.paint, x, y);
					label.bounds.offset(-label.bounds.width() / 2, 0);
					firstLabel = addLabel(label, labels, 50);
				}
				prevLat = wpLat;
				prevLon = wpLon;
			}
			canvas.drawPath(pp, p);
		}
	}

	private float xToPixel(double value) {
		return leftMargin
				+ (float) ((plotRight - leftMargin) * value / xRange);
	}

	private void drawLabelsOnCanvas(Canvas canvas, ArrayList<ChartLabel> labels) {
		for (int i = 0; i < labels.size(); i++) {
			ChartLabel label = labels.get(i);
			label.draw(canvas);
		}
	}

	/**
	 * Draws the grid lines from the nice steps of the current range. Every fifth line uses the
	 * strong paint, and the first line in each direction gets a darker colour. Labels go on every
	 * tenth vertical line and every fifth horizontal line. Closing lines are drawn at xRange and
	 * yMax.
	 */
	private void drawAxes(Canvas canvas, ArrayList<ChartLabel> labels) {
		int i;

		float xGridStep = niceStep((float) xRange, xStep);
		float yGridStep = niceStep((float) (yMax - yMin), yStep);
		int xMaxStep = (int) Math.ceil(xRange / xGridStep);
		int yMaxStep = (int) Math.ceil((yMax - yMin) / yGridStep);
		int colorSave = strongPaint.getColor();
		boolean xIntegers = Math.floor(xGridStep) == xGridStep;
		boolean yIntegers = Math.floor(yGridStep) == yGridStep;

		for (i = 0; i < xMaxStep; i++) {
			float x = xToPixel(i * xGridStep);
			if (i == 0) {
				strongPaint.setColor(0xFF404040);
			} else {
				strongPaint.setColor(colorSave);
			}
			canvas.drawLine(x, 0, x, plotBottom - bottomMargin, i % 5 == 0 ? strongPaint
					: gridPaint);
			if (i % 10 == 0) {
				ChartLabel label = new ChartLabel();

				// Integer steps give integer labels; otherwise the value is truncated to one
				// decimal, e.g. step 0.5 at i = 3 gives (int) 15 / 10 = 1.5.
				float value = xIntegers ? (int) xGridStep * i : (int) (i
						* xGridStep * 10) / 10.0f;
				label.text = value < 2000 ? String.valueOf(value)
						: String.valueOf((int) (value / 1000.0f) + "k");
				label.text = xIntegers ? String.valueOf((int) xGridStep * i)
						: String.valueOf((int) (i * xGridStep * 10) / 10.0f);
				label.paint = labelPaint;

				label.color = 0xFFFFFF00;
				label.backgroundColor = 0xFFFFFFFF;
				label.drawBackground = false;
				label.bounds = textRect(label.text, labelPaint, x, plotBottom);
				// The first x label starts at the axis instead of centring on it, so it does not
				// extend left of the plot.
				label.bounds.offset(i > 0 ? -label.bounds.width() / 2 : 0, 0);
				addLabel(label, labels, 0);
			}
		}

		float rx = xToPixel(xRange);
		strongPaint.setColor(0xFF404040);
		canvas.drawLine(rx, 0, rx, plotBottom - bottomMargin, strongPaint);

		for (i = 0; i < yMaxStep; i++) {
			float y = yToPixel(yMin + i * yGridStep);
			if (i == 0) {
				strongPaint.setColor(0xFF404040);
			} else {
				strongPaint.setColor(colorSave);
			}
			canvas.drawLine(leftMargin, y, plotRight, y, i % 5 == 0 ? strongPaint
					: gridPaint);
			if (i % 5 == 0) {
				ChartLabel label = new ChartLabel();
				label.text = yIntegers ? String.valueOf((int) (yMin + i
						* yGridStep)) : String
						.valueOf((int) ((yMin + i * yGridStep) * 10) / 10.0f);
				label.paint = labelPaint;
				label.color = 0xFFFFFF00;
				label.backgroundColor = 0x80FFFFFF;
				label.drawBackground = false;
				label.bounds = textRect(label.text, labelPaint, 0, y);
				// Right-aligns the y label 5 pixels before the plot. Labels after the first are
				// shifted down half their height so they are centred on their line.
				label.bounds.offset((int) (leftMargin - label.bounds.width())
						- 5, i > 0 ? label.bounds.height() / 2 : 0);
				addLabel(label, labels, 0);
			}
		}
		float y = yToPixel(yMax);
		strongPaint.setColor(0xFF404040);
		canvas.drawLine(leftMargin, y, plotRight, y, strongPaint);
	}

	/**
	 * Measures the text and moves the rectangle so its left edge is at x and its bottom at y.
	 */
	Rect textRect(String text, Paint paint, float x, float y) {
		Rect r = new Rect();
		paint.getTextBounds(text, 0, text.length(), r);
		r.offsetTo((int) x, (int) y - r.height());
		return r;
	}

	/**
	 * The loop repeats because a new range can change the nice step. For example, altitude data
	 * 123..987 with yStep 30 gives step 50 and a range of 100..1000; the next pass finds 100..1000
	 * unchanged, so it stops. It runs at most five passes.
	 */
	void computeRange() {
		xRange = xMaxData;
		// Negative minima are raised to 0, so the y axis never goes below zero.
		if (yMinData < 0)
			yMinData = 0;
		// An empty or flat range falls back to 0..1 and leaves xRange unrounded.
		if (yMaxData <= yMinData) {
			yMin = 0;
			yMax = 1;
		} else {
			yMin = yMinData;
			yMax = yMaxData;
			int i = 0;
			boolean more = true;
			do {
				i++;
				float xGridStep = niceStep((float) xRange, xStep);
				float yGridStep = niceStep((float) (yMax - yMin), yStep);
				double newXRange = xRange
						+ ((xRange % xGridStep > 0) ? (xGridStep - xRange
								% xGridStep) : 0);
				double newYMin = yMin - (yMin % yGridStep);
				double newYMax = yMax
						+ ((yMax % yGridStep > 0) ? (yGridStep - yMax
								% yGridStep) : 0.0);
				more = !(newXRange == xRange && newYMin == yMin && newYMax == yMax);

				xRange = newXRange;
				yMin = newYMin;
				yMax = newYMax;
			} while (more && i < 5);
			// Finally snaps the y limits outward to multiples of 50 for altitude or 10 for speed.
			int yMinorTicStep = metric == 0 ? 50 : 10;
			if ((yMin % yMinorTicStep) > 0) {
				yMin = yMin - (yMin % yMinorTicStep);
			}
			if ((yMax % yMinorTicStep) > 0) {
				yMax = yMax + (yMinorTicStep - (yMax % yMinorTicStep));
			}
		}
	}

	/**
	 * metric is assigned before routeValue runs, because routeValue reads it. The first entry that
	 * loads seeds the extremes, and later entries only widen them. Entries that fail to load are
	 * skipped.
	 */
	public void setData(PointStyle[] inRoutes, boolean isAlternate, int metric) {
		alternate = isAlternate;
		this.metric = metric;
		routes = inRoutes;
		int i;
		boolean firstRoute = false;
		for (i = 0; i < routes.length; i++) {
			Track route = null;

			if (alternate) {
				route = TrackDatabase.getInstance().loadRoute(routes[i].index);
			} else {
				route = TrackDatabase.getInstance().loadTrack(routes[i].index);
			}

			if (route != null) {
				route.recalculateStats();
				if (!firstRoute) {
					yMinData = routeValue(route, false);
					yMaxData = routeValue(route, true);
					xMaxData = route.getTotalDistance();
					firstRoute = true;
				} else {
					double yRouteMin = routeValue(route, false);
					double yRouteMax = routeValue(route, true);

					if (yRouteMin < yMinData) {
						yMinData = yRouteMin;
					}
					if (yRouteMax > yMaxData) {
						yMaxData = yRouteMax;
					}
					if (route.getTotalDistance() > xMaxData) {
						xMaxData = route.getTotalDistance();
					}
				}
			}
		}
		computeRange();
		invalidate(); // request redraw with new settings
	}

	/**
	 * Returns true only when the label is added. With a positive margin, which route labels use,
	 * the label must sit inside the plot area and keep that margin from all labels. With margin 0,
	 * which axis labels use, it may reach into the margins but must not touch another label.
	 */
	boolean addLabel(ChartLabel label, ArrayList<ChartLabel> labels, int margin) {
		int labelsSize = labels.size();
		if (margin > 0) {
			if (label.bounds.left < leftMargin || label.bounds.right > plotRight
					|| label.bounds.top < 0
					|| label.bounds.bottom > (plotBottom - bottomMargin)) {
				return false;
			}
			for (int i = 0; i < labelsSize; i++) {
				if (labels.get(i).overlapsWithMargin(label, margin)) {
					return false;
				}
			}
		} else {
			if (label.bounds.left < 0 || label.bounds.right > plotRight
					|| label.bounds.top < 0
					|| label.bounds.bottom > plotBottom) {
				return false;
			}
			for (int i = 0; i < labelsSize; i++) {
				if (labels.get(i).overlaps(label)) {
					return false;
				}
			}
		}
		labels.add(label);
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		ArrayList<ChartLabel> labels = new ArrayList<ChartLabel>();
		drawAxes(canvas, labels);
		drawRoutes(canvas, labels);
		drawLabelsOnCanvas(canvas, labels);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		DisplayMetrics displayMetrics = this.getContext().getResources().getDisplayMetrics();
		int currentMeasureWidth = displayMetrics.widthPixels - getPaddingLeft() - getPaddingRight();
		int currentMeasureHeight = displayMetrics.heightPixels - getPaddingTop() - getPaddingBottom();
		int width;
		int height;

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// EXACTLY takes the given size, AT_MOST caps the screen size minus padding by the given
		// size, and UNSPECIFIED uses the screen size minus padding.
		if (widthMode == MeasureSpec.EXACTLY) {
			width = widthSize;
		} else if (widthMode == MeasureSpec.AT_MOST) {
			width = Math.min(currentMeasureWidth, widthSize);
		} else {
			width = currentMeasureWidth;
		}

		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			height = Math.min(currentMeasureHeight, heightSize);
		} else {
			height = currentMeasureHeight;
		}

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		float xpad = getPaddingLeft() + getPaddingRight();
		float ypad = getPaddingTop() + getPaddingBottom();

		// Leaves 3 pixels so the outer lines are not clipped at the edge.
		plotRight = w - xpad - 3;
		plotBottom = h - ypad - 3;
		bounds = new RectF(0, 0, w, h);
		// Scales the horizontal step target by the aspect ratio, so grid cells come out roughly
		// square. For example, a plot of 897 by 447 pixels turns 30 into about 60. The range is
		// then recomputed, since its rounding depends on xStep.
		xStep = yStep * plotRight / plotBottom;
		computeRange();
	}
	
	
}
