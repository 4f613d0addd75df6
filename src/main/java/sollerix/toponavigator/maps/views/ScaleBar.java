/*
 * Draws a map scale bar: a checkerboard strip whose width matches a round distance, with a label
 * such as "200 m (" then the zoom level and ")". updateScale must run after the view moves or
 * zooms; it measures the ground distance across the bar's rectangle through the owning MapView and
 * picks the largest 1-2-5 step that fits. draw then centres the strip and label inside the current
 * rectangle. Up to two candidate rectangles can be stored, and selectIndex picks which one is
 * used.
 */
package sollerix.toponavigator.maps.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

public class ScaleBar {
	
	// The components coordinates on the map
	RectF bounds = null;
	
	// Colors
	int fillColor = 0x80E87877;
	/**
	 * Candidate rectangles; slot 0 starts as the constructor bounds and slot 1 stays null until
	 * set.
	 */
	RectF[] zoomRects = new RectF[2];
	int textColor = Color.BLACK;
	
	// State, visibility, etc...
	boolean enabled = true;
	
	// Paints and fonts
	Paint barPaint = new Paint();
	Paint textPaint = new Paint();
	Paint accentPaint = new Paint();
	int textSize = 24;
	Paint.Align textAlign = Paint.Align.CENTER;
	
	// Cached texts: 
	String distanceLabel = "";
	String suffixText = ")";
	String zoomLabel = "";
	
	// Width of the drawn scale bar
	private float scaleWidth = 0;
	
	// True if no scale can be displayed because we can't calculate distances
	private boolean empty = false;

	// The currently selected rectangle
	int selectedIndex = 0;

	// Temporary objects used to draw the labels and the checkerboard
	Rect labelBounds = new Rect();
	Rect zoomBounds = new Rect();
	Rect suffixBounds = new Rect();
	RectF blackBox = new RectF();
	RectF whiteBox = new RectF();
	
	// The owner
	MapView mapView;
	
    public ScaleBar(MapView v, float x, float y, float w, float h)
    {
    	bounds = new RectF(x,y,x+w,y+h);
    	mapView = v;
    	// Starts as the full width until updateScale works out the real one.
    	scaleWidth = bounds.width();
    	
		barPaint.setColor(fillColor);
		
		textPaint.setColor(textColor);
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		
		accentPaint.setColor(0xFFFF0000);
		accentPaint.setTextSize(textSize);
		accentPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC));
		barPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		barPaint.setStrokeWidth(1);
    	
		zoomRects[0] = new RectF(bounds);
    }
    
    public RectF getArea() {
    	
    	return bounds;
    }
    
    public void setSegment(float x, float y, float w, float h, int i) {
    	
    	if (i >= 0 && i < zoomRects.length) {
    		zoomRects[i] = new RectF(x,y,x+w,y+h);
    		// Re-applying the selection copies the new rectangle into bounds at once.
    		if (i == selectedIndex) selectIndex(i);
    	}
    }
    
    public void selectIndex(int i) {
    	
    	// Null or out-of-range slots are ignored and the current bounds stay as they are.
    	if (i>=0 && i<zoomRects.length && zoomRects[i] != null) {
    		
    		selectedIndex= i;
    		bounds = new RectF(zoomRects[i]);
    	}
    }
    
    /** Called to draw the scale to the canvas */
    public void draw(Canvas c)
    {
    	if (empty) return;
       	if (!enabled) return;
    	if (distanceLabel.length()==0) return;
    	
    	textPaint.getTextBounds(distanceLabel, 0, distanceLabel.length(), labelBounds);
    	accentPaint.getTextBounds(zoomLabel, 0, zoomLabel.length(), zoomBounds);
    	textPaint.getTextBounds(suffixText, 0, suffixText.length(), suffixBounds);
    	
    	// The three text pieces plus the 1 px gaps placed between them in the drawText calls, with
    	// one pixel spare.
    	float totalWidth = 3 + labelBounds.width() + zoomBounds.width() + suffixBounds.width();

    	// Offset that centres the shorter strip inside the bounds.
    	float xo = (bounds.width() - scaleWidth) / 2;
    	
    	// Draw the checkerboard of squares which makes up the scale
    	blackBox = new RectF(bounds.left+xo,         bounds.bottom-5, bounds.left+scaleWidth/2+xo, bounds.bottom);
    	whiteBox = new RectF(bounds.left+scaleWidth/2+xo, bounds.bottom-5, bounds.left+scaleWidth+xo,   bounds.bottom);
    	
    	drawBox(c, Color.BLACK, Color.WHITE, blackBox);
    	drawBox(c, Color.WHITE, Color.BLACK, whiteBox);

    	blackBox.set(bounds.left+xo,              bounds.bottom-10, bounds.left+scaleWidth/4+xo, bounds.bottom-5);
    	whiteBox.set(bounds.left+scaleWidth/4+xo, bounds.bottom-10, bounds.left+scaleWidth/2+xo, bounds.bottom-5);

    	drawBox(c, Color.BLACK, Color.WHITE, blackBox);
    	drawBox(c, Color.WHITE, Color.BLACK, whiteBox);

    	blackBox.set(bounds.left+scaleWidth/2+xo,   bounds.bottom-10, bounds.left+3*scaleWidth/4+xo, bounds.bottom-5);
    	whiteBox.set(bounds.left+3*scaleWidth/4+xo, bounds.bottom-10, bounds.left+scaleWidth+xo,     bounds.bottom-5);
    	
    	drawBox(c, Color.BLACK, Color.WHITE, blackBox);
    	drawBox(c, Color.WHITE, Color.BLACK, whiteBox);
    	
    	// Draw a white box to hide the line crossing the labels
    	float xf = bounds.left + scaleWidth / 2 + xo - totalWidth / 2;
    	float yf = bounds.bottom - 10;
    			
    	whiteBox.set(xf-2,yf-labelBounds.height()-6,xf+totalWidth+4,yf);
    	
    	// drawBox leaves the paint in stroke style, so fill is set again here.
    	barPaint.setStyle(Paint.Style.FILL);
    	barPaint.setColor(0xDD000000 + Color.WHITE);
    	c.drawRect(whiteBox, barPaint);
    	
    	c.drawText(distanceLabel, xf, yf-4, textPaint);
    	c.drawText(zoomLabel, xf+1+labelBounds.width(), yf-4, accentPaint);
    	c.drawText(suffixText, xf+2+labelBounds.width()+zoomBounds.width(), yf-4, textPaint);
    }
    
    void drawBox(Canvas c, int fill, int stroke, RectF r)
    {
    	barPaint.setStyle(Paint.Style.FILL);
    	barPaint.setColor(fill);
    	c.drawRect(r, barPaint);
    	barPaint.setStyle(Paint.Style.STROKE);
    	barPaint.setColor(stroke);
    	c.drawRect(r, barPaint);
    }
    
    public void setSegmentRect(RectF r, int i) {
    	
		if (i >= 0 && i < zoomRects.length) {
    		// Unlike setSegment, this keeps the caller's rectangle object itself rather than a new
    		// one.
    		zoomRects[i] = r;
    		if (i == selectedIndex) selectIndex(i);
    	}
    }
    
    public void setEnabled(boolean b) {
		
    	enabled = b;
    }

    /** Updates the displayed scale from the current map view */
    public void updateScale()
    {
    	double[] pt = new double[2];
    	
    	// Both points lie on the top edge, so d is the distance spanned by the full bounds width;
    	// pt holds latitude at index 0 and longitude at index 1.
    	mapView.screenToLatLon(bounds.left, bounds.top, pt);
    	double x1 = pt[1];
    	double y1 = pt[0];

    	mapView.screenToLatLon(bounds.right, bounds.top, pt);
    	double x2 = pt[1];
    	double y2 = pt[0];
    	
    	double d = sollerix.toponavigator.maps.projection.GeoMath.distance(x1, y1, x2, y2);
    	
    	// A zero distance means no scale can be shown, and draw returns early.
    	if (d == 0.0) {
    		empty = true; 
    	}else {
    		empty = false;
    	}
    	
    	if (!empty) {
    		
    		int mult=1;
    		int m = 1;
    		double r = -1.0;
    		double prev = 1.0;
    		// Find the first 1-2-5 step reaching the bar width, keep the ratio of the one before
    		for (int n=0; n<10 && r<0; n++) {
    			for (int k : new int[]{1,2,5}) {
    				double dm = k*mult / d;
    				if (dm < 1.0) {
    					prev = dm;
    					m = k*mult;
    				}else {
    					r = prev;
    					break;
    				}
    			}
    			mult *= 10;
    		}
    		scaleWidth = (float)(r*bounds.width());
    		
    		// The label reads the step in metres; from 2000 upward it switches to Km, e.g. 5000
    		// becomes "5 Km (".
    		if (m < 2000) distanceLabel = String.format("%d m (", m);
    		else distanceLabel = String.format("%d Km (", m / 1000);
    		zoomLabel = String.format("%d", mapView.getZoom());
    	}
    }
}
