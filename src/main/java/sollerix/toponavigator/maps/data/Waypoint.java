/*
 * Represents one map point: position in micro-degrees, altitude in quarter metres, speed, bearing,
 * time and accuracy. It also keeps absolute pixel coordinates at zoom 28, which drawing and hit
 * tests shift down to the current zoom. setIconType or setCaption load the bitmap and sizes that
 * draw then uses, either as a full icon with a label box or as a small coloured square chosen by
 * styleIndex. Paints for markers and highlighting are static and created lazily, so all waypoints
 * share them.
 */
package sollerix.toponavigator.maps.data;

import sollerix.toponavigator.maps.App;
import sollerix.toponavigator.maps.MapActivity;
import sollerix.toponavigator.maps.R;
import sollerix.toponavigator.maps.projection.GeoMath;
import sollerix.toponavigator.maps.views.MapView;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.util.DisplayMetrics;

public class Waypoint {

	private long time;
	/**
	 * Degrees times one million, truncated toward zero: 23.7275 is stored as 23727500.
	 */
	private int lonMicro;
	private int latMicro;
	/**
	 * Pixel coordinate equal to 256 times the tile coordinate; at zoom 28 it reaches 2^36, beyond
	 * int range, so it is a long.
	 */
	private long tileX; // absolute coordinate at zoom level 28
	private long tileY; // absolute coordinate at zoom level 28
	/**
	 * updateFromLocation fills this with GpsTracker.pdop, and setRotation sets it directly.
	 */
	private float rotation;
	private float accuracy;
	private short bearing;
	private short speedKmh;
	/**
	 * Altitude times four in a short, giving quarter-metre steps from -8192 to 8191.75 m: 123.4 m
	 * is stored as 493 and read back as 123.25.
	 */
	private short altitudeQuarters;
	/**
	 * When false, setLatitude and setLongitude update only the micro-degree values and leave tileX
	 * and tileY unchanged.
	 */
	public boolean autoUpdate = true;
	public long createdAt;
	public long modifiedAt;
	public boolean flagged;
	public long rowId;
	public long dbPointId;
	public boolean hasBin;
	private int groupId = -1;
	/**
	 * -1 means no icon, and draw then skips the waypoint.
	 */
	private int iconType = -1;
	private boolean showLabel = true;
	private String label = "";
	private String description = "";
	private String caption = "";
	/**
	 * The four marker paints are static and shared by all instances; initPaints creates each one
	 * only once.
	 */
	private static Paint redPaint;
	private static Paint bluePaint;
	private static Paint greenPaint;
	private static Paint yellowPaint;
	/**
	 * Created by the first setHighlighted call and reused for every highlighted waypoint.
	 */
	private static Paint highlightPaint = null;
	private boolean highlighted = false;
	private boolean textIcon = false;
	/**
	 * Read only when labelBoxPaint is first created in draw, so a later change does not affect a
	 * box that has already been drawn.
	 */
	public int labelColor = 0xFFEFE4B0;
	private int styleIndex = 3; // default style uses bluePaint
	private App.ClientType clientType = App.ClientType.Normal;

	boolean selected = false;
	Bitmap icon = null; // set by setIconType for non-textIcon mode or setCaption for textIcon mode
	int iconResId = 0;
	/**
	 * Source size of the bitmap in pixels, used as the source rectangle in draw.
	 */
	float iconHeight = 10;
	float iconWidth = 10;
	float drawHeight = 10; // set from baseHeight by draw
	float drawWidth = 10; // set from baseWidth by draw
	/**
	 * On-screen icon size in pixels, set by setIconType or setCaption; it stays zero until one of
	 * them runs.
	 */
	float baseHeight = 0;
	float baseWidth = 0;
	/**
	 * Created lazily in draw's icon branch, and hitsLabel uses labelPaint, so draw must have run
	 * with drawIcon true before hitsLabel is called.
	 */
	private Paint labelPaint = null;
	private Paint labelBoxPaint = null;

	public Waypoint() {
		lonMicro = 0;
		latMicro = 0;
		tileX = 0; // absolute coordinate at zoom level 28
		tileY = 0; // absolute coordinate at zoom level 28
		bearing = 0;
		speedKmh = 0;
		altitudeQuarters = 0;
		time = 0;
		initPaints();
	}

	public Waypoint(double longDegrees, double latDegrees) {
		lonMicro = degreesToMicro(longDegrees);
		latMicro = degreesToMicro(latDegrees);
		// lonToTileX gives a fractional tile number at zoom 28, and multiplying by 256 turns it
		// into a pixel coordinate.
		tileX = (long)(256.0 * GeoMath.lonToTileX(28, longDegrees)); // degrees to absolute tile coordinate
		tileY = (long)(256.0 * GeoMath.latToTileY(28, latDegrees)); // degrees to absolute tile coordinate
		bearing = 0;
		speedKmh = 0;
		altitudeQuarters = 0;
		time = 0;
		initPaints();
	}

	/**
	 * Copies only time, position, motion, accuracy and tile coordinates; label, icon, style, ids
	 * and flags keep their defaults.
	 */
	public Waypoint(Waypoint other) {
		this.time = other.time;
		this.lonMicro = other.lonMicro;
		this.latMicro = other.latMicro;
		this.rotation = other.getRotation();
		this.accuracy = other.accuracy;
		this.speedKmh = other.speedKmh;
		this.bearing = other.bearing;
		this.altitudeQuarters = other.altitudeQuarters;
		this.tileX = other.tileX;
		this.tileY = other.tileY;
		initPaints();
	}

	public Waypoint(Location location) {
		updateFromLocation(location);
		initPaints();
	}

    public static double microToDegrees(int microDegrees) {
        return microDegrees / 1000000.0;
    }

    public static int degreesToMicro(double degrees) {
        return (int) (1000000.0 * degrees);
    }

	/**
	 * Creates only the paints that are still null, so after the first waypoint the call just
	 * checks the four fields.
	 */
	private void initPaints() {
		if (bluePaint == null) {
			bluePaint = new Paint();
			bluePaint.setColor(0xFF0000FF); // blue
			bluePaint.setStyle(Paint.Style.FILL);
			bluePaint.setStrokeWidth(1);
		}

		if (greenPaint == null) {
			greenPaint = new Paint();
			greenPaint.setARGB(255, 0, 150, 0); // green
			greenPaint.setStyle(Paint.Style.FILL);
			greenPaint.setStrokeWidth(1);
		}

		if (redPaint == null) {
			redPaint = new Paint();
			redPaint.setColor(0xFFFF0000); // red
			redPaint.setStyle(Paint.Style.FILL);
			redPaint.setStrokeWidth(1);
		}
		if (yellowPaint == null) {
			yellowPaint = new Paint();
			yellowPaint.setARGB(255, 255, 255, 0); // yellow
			yellowPaint.setStyle(Paint.Style.FILL);
			yellowPaint.setStrokeWidth(1);
		}
	}

	public App.ClientType getClientType() {
		return clientType;
	}

	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setClientType(App.ClientType clientType) {
		this.clientType = clientType;
	}

	/*
	 * Draws this waypoint on the map canvas, either as icon with label or as a compact colored marker.
	 */
	public void draw(MapView mapView, Canvas canvas, float mapRotation, float scale, boolean drawIcon) {
		if (iconType >= 0 && this.isOnScreen(mapView)) { //  don't draw if no image is associated to this waypoint or if waypoint is not on screen
            PointF point;
            Rect sourceRect;
            // Shifting the zoom-28 pixel coordinates right by 28 minus zoom gives pixels at the
            // current zoom; at zoom 15 that divides by 2^13 = 8192.
            int zoomDiff = 28 - mapView.getZoom();
            point = mapView.pixelToScreen(this.tileXAtZoom(zoomDiff), this.tileYAtZoom(zoomDiff), false);
            sourceRect = new Rect(0, 0, (int) iconWidth, (int) iconHeight);
            drawHeight = baseHeight;
            drawWidth = baseWidth;
			// undo pinch scaling and apply map rotation around the waypoint position
			if (mapRotation != 0 || scale != 1) {
				// This save pairs with the restore in whichever branch below runs, under the same
				// condition.
				canvas.save();
				// Scaling by 1/scale around the point keeps the icon the same size while the map
				// is pinch-zoomed.
				canvas.scale(1 / scale, 1 / scale, point.x, point.y); // point supplied is the position of the waypoint
				canvas.rotate(mapRotation, point.x, point.y);
			}

			// destination rect to be drawn
			RectF destRect = null;
			if (drawIcon) {
				destRect = new RectF(point.x - drawWidth / 2, point.y - drawHeight / 2, point.x + drawWidth / 2, point.y + drawHeight / 2);
				if (icon != null) {
					canvas.drawBitmap(icon, sourceRect, destRect, highlighted ? highlightPaint : null);
				}

				if (labelPaint == null) {
                    labelPaint = new Paint();
                    labelPaint.setColor(Color.BLACK);
                    labelPaint.setTextAlign(Paint.Align.LEFT);
                    labelPaint.setTextSize(20);
				}

				if (labelBoxPaint == null) {
					labelBoxPaint = new Paint();
					labelBoxPaint.setColor(labelColor);
					labelBoxPaint.setShadowLayer(5.0f, 3.0f, 3.0f, Color.argb(128, 64, 64, 64));
				}

				// Text-icon labels are centred under the bitmap. Other labels start at the icon
				// centre, or at its right edge and vertically centred for icon types above 6.
				if (this.label != null && this.label.length() > 0) {
					Rect symBounds = new Rect();
					labelPaint.getTextBounds(this.label, 0, this.label.length(), symBounds);
					final int labelHeight = symBounds.height();
					final int labelWidth = symBounds.width();
					float labelLeft;
					float labelTop;
                    if (textIcon) {
                        labelLeft = destRect.centerX() - labelWidth / 2;
                        labelTop = destRect.bottom;
                    }
                    else {
                        labelLeft = destRect.centerX();
                        labelTop = destRect.centerY();
                        if (this.iconType > 6) {
                            labelLeft = destRect.right; // for pictured icons the label is shifted to right of waypoint
                            labelTop -= labelHeight / 2; // and also vertically centered
                        }
                    }
					// The box adds 10 px to the text size, 5 on each side, and the baseline sits 5
					// px plus the text height below the box top.
					RectF labelRect = new RectF(labelLeft, labelTop, labelLeft + labelWidth + 10.0f, labelTop + labelHeight + 10.0f);
					canvas.drawRect(labelRect, highlighted ? highlightPaint : labelBoxPaint);
					canvas.drawText(this.label, labelLeft + 5.0f, labelTop + 5.0f + labelHeight, labelPaint);
				}

				if (mapRotation != 0 || scale != 1) {
					canvas.restore();
				}
			}
			else {
				// draw compact marker
				destRect = new RectF(point.x - drawWidth / 8, point.y - drawHeight / 8, point.x + drawWidth / 8, point.y + drawHeight / 8);
                // The square is a quarter of the icon size, so baseWidth 40 gives a 10 px square.
                // Styles 4, 5 and 6 pick green, red and yellow, and any other style picks blue.
                Paint usePaint;
                switch (this.styleIndex) {
                    case 4:
                        usePaint = greenPaint;
                        break;
                    case 5:
                        usePaint = redPaint;
                        break;
                    case 6:
                        usePaint = yellowPaint;
                        break;
                    default:
                        usePaint = bluePaint;
                        break;
                }
                canvas.drawRect(destRect, usePaint);

				if (mapRotation != 0 || scale != 1) {
					canvas.restore();
				}
			}
		}
	}

	public void updateFromLocation(Location location) {
		this.time = location.getTime();
		this.setLongitude(location.getLongitude());
		this.setLatitude(location.getLatitude());
		this.accuracy = location.getAccuracy();
		// Location speed is in m/s, so 10 m/s becomes 36 km/h, and the cast truncates any
		// fraction.
		this.speedKmh = (short) (3.6 * location.getSpeed());
		this.bearing = (short) location.getBearing(); // angle between direction of movement and north direction in degrees
		this.tileX = (long)(256.0 * GeoMath.lonToTileX(28, location.getLongitude())); // degrees to absolute tile coordinate
		this.tileY = (long)(256.0 * GeoMath.latToTileY(28, location.getLatitude())); // degrees to absolute tile coordinate
		this.rotation = (float)GpsTracker.pdop;
		this.setAltitude(location.getAltitude());
	}

	public void setLabel(String newValue) {
		this.label = newValue;
	}

    public void setSpeedKmh(short newValue) {
        this.speedKmh = newValue;
    }

	public void setHighlighted(boolean value) {
		this.highlighted = value;
		if (highlightPaint == null) {
			highlightPaint = new Paint();
			LightingColorFilter highlightFilter = new LightingColorFilter(0xFFFFFF00, 0xFFFF0000);
			highlightPaint.setColorFilter(highlightFilter);
		}
	}

	/*
	 * Returns true if this waypoint lies within the visible screen bounds.
	 */
	public boolean isOnScreen(MapView mapView) {
		// Uses the same zoom shift as draw and tests only the point, so an icon that is partly on
		// screen but has its centre outside is not drawn.
		int zoomDiff = 28 - mapView.getZoom();
		PointF point = mapView.pixelToScreen(this.tileXAtZoom(zoomDiff), this.tileYAtZoom(zoomDiff), false);
		RectF viewRect = mapView.getScreenBounds();
		return viewRect.contains(point.x, point.y);
	}

	public boolean hitsLabel(MapView mapView, float pointerX, float pointerY) {
		PointF point;
		int zoomDiff = 28 - mapView.getZoom();
		// Rebuilds the label box the way draw does for icons that are not text icons, using half
		// the drawn size around the point.
		point = mapView.pixelToScreen(this.tileXAtZoom(zoomDiff), this.tileYAtZoom(zoomDiff), true);
		final float iconRange = drawWidth / 2.0f;
		final float iconHeight = drawHeight / 2.0f;
		RectF spotRect = new RectF(point.x - iconRange, point.y - iconHeight,
				point.x + iconRange, point.y + iconHeight);

		Rect symBounds = new Rect();
		labelPaint.getTextBounds(label, 0, label.length(), symBounds);
		final int height = symBounds.height();
		final int width = symBounds.width();
		float labelLeft = spotRect.centerX();
		float labelTop = spotRect.centerY();
		if (this.iconType > 6) {
			labelLeft = spotRect.right; // for pictured icons the label is shifted to right of waypoint
			labelTop -= height / 2; // and also vertically centered
		}
		RectF labelRect = new RectF(labelLeft, labelTop,
				width + labelLeft + 10.0f,
				height + labelTop + 10.0f);
		return labelRect.contains(pointerX, pointerY);
	}

	public String getLabel() {
		return label;
	}

	public void setAltitude(double altitude) {
		this.altitudeQuarters = (short) (altitude * 4.0);  
	}

	public void setRotation(float rotation) {
		this.rotation = rotation;
	}

	public void setGroupId(int value) {
		groupId = value;
	}

	public void setDescription(String newValue) {
		description = newValue;
	}

	public void setShowLabel(boolean newValue) {
		showLabel = newValue;
	}

	public boolean hitsIcon(MapView mapView, float pointerX, float pointerY) {
		float[] point = new float[2];
		// Projects from the micro-degree values rather than from the tile coordinates.
		mapView.latLonToScreenInto(this.getLongitude(), this.getLatitude(), true, point);
		// rough hit test against the icon bounds
		final float iconRange = drawWidth;
		final float iconHeight = drawHeight;
		RectF spotRect = new RectF(point[0] - iconRange, point[1] - iconHeight,
				point[0] + iconRange, point[1] + iconHeight);
		return spotRect.contains(pointerX, pointerY);
	}

	public String getDescription() {
		return description;
	}

	public void setLatitude(double latitude) {
		this.latMicro = degreesToMicro(latitude);
		if (this.autoUpdate) {
			tileY = (long)(256.0 * GeoMath.latToTileY(28, latitude)); // degrees to absolute tile coordinate
		}
	}

	public void setIconType(int newValue) {
		// icon types 3 to 6, 18 and 19 select the compact marker style
		if (newValue > 2 && newValue < 7) {
			styleIndex = newValue;
		}
		// 18 maps to the blue style 3 and 19 to the green style 4; other values leave styleIndex
		// as it was.
		if (newValue == 18) {
			styleIndex = 3;
		}
		if (newValue == 19) {
			styleIndex = 4;
		}
		iconType = newValue;
		Context context = App.getContext();
		// newValue indexes the wptImages array directly, so it must lie within that array's
		// bounds.
		String iconNames[] = context.getResources().getStringArray(R.array.wptImages);
		String iconName = MapActivity.fileBaseName(iconNames[newValue]);
		iconResId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// The previous bitmap is recycled before decoding, so it must not still be drawn
		// elsewhere.
		if (icon != null && !icon.isRecycled()) {
			icon.recycle();
		}
		try {
			icon = BitmapFactory.decodeResource(context.getResources(), iconResId);
		} catch (Exception e) {
		}
		// When decoding gives no bitmap, a square of 0.20 inch is used: ydpi 400 gives 80 px.
		if (icon == null) {
			baseHeight = dm.ydpi * 0.20f;
			baseWidth = baseHeight;
			iconHeight = baseWidth;
			iconWidth = baseWidth;
		}
		else {
			baseWidth = icon.getWidth();
			baseHeight = icon.getHeight();
			iconHeight = baseHeight;
			iconWidth = baseWidth;
		}
	}

	public void setCaption(String text) {
		caption = text != null ? text : "";
		// Null becomes an empty caption, and an empty caption leaves the icon and textIcon
		// unchanged.
		if (caption.length() > 0) {
			Context context = App.getContext();
			Resources res = context.getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			Bitmap captionIcon = null;
			// Example: ydpi 400 gives a 60 px box, and a 120 by 80 bitmap is then drawn 60 px high
			// and 90 px wide.
			final int height = (int) (dm.ydpi * 0.15f); // height of icon in pixels
			final int width = height;
			captionIcon = TrackDatabase.decodeScaledBitmap(caption, width, height);
			// If decoding fails, the previous icon is kept and textIcon is not set.
			if (captionIcon != null) {
				if (icon != null && !icon.isRecycled()) {
					icon.recycle();
				}
				icon = captionIcon;
				textIcon = true;
				iconWidth = icon.getWidth(); // bitmap size in pixels
				iconHeight = icon.getHeight();

				baseHeight = height;
				baseWidth = baseHeight * iconWidth / iconHeight;
			}
		}
	}

	public void setSelected(boolean newValue) {
		selected = newValue;
	}

	/**
	 * zoomDiff is 28 minus the target zoom, and the shift drops the finer pixel bits.
	 */
	public int tileYAtZoom(int zoomDiff) {
		return (int) (tileY >> zoomDiff);
	}

	public String getCaption() {
		if (caption == null) {
			caption = "";
		}
		return caption;
	}

	public void setLongitude(double longitude) {
		this.lonMicro = degreesToMicro(longitude);
		if (this.autoUpdate) {
			tileX = (long)(256.0 * GeoMath.lonToTileX(28, longitude)); // degrees to absolute tile coordinate
		}
	}

	public int tileXAtZoom(int zoomDiff) {
		return (int) (tileX >> zoomDiff);
	}

	public Bitmap getIcon() {
		return icon;
	}

	public int getGroupId() {
		return groupId;
	}

	public boolean getShowLabel() {
		return showLabel;
	}

	public boolean getSelected() {
		return selected;
	}

	public int getIconType() {
		return iconType;
	}

	public float getAccuracy() {
		return accuracy;
	}

	public float getRotation() {
		return rotation;
	}

	public double getAltitude() {
		return this.altitudeQuarters / 4.0;
	}

	public double getLatitude() {
		return microToDegrees(latMicro);
	}

	public double getLongitude() {
		return microToDegrees(lonMicro);
	}

	public int getLatMicro() {
		return latMicro;
	}

	public int getLonMicro() {
		return lonMicro;
	}

	public short getSpeedKmh() {
		return speedKmh;
	}

	public long getTime() {
		return time;
	}
}
