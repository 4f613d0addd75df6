/*
 * The main map screen: a SurfaceView drawn by MapRenderThread through drawFrame. The map centre is
 * kept as longitude/latitude and the zoom as a Web-Mercator level; "world pixels" are the
 * 256 * 2^zoom pixel coordinates of that level. Content is drawn on a canvas that is shifted so that
 * the centre sits at the middle of the view ("canvas coordinates"), then scaled (display scale and
 * pinch), rotated (compass, GPS course or fingers) and tilted about that middle by one matrix.
 * pixelToScreen and latLonToScreen give canvas coordinates with rotated false and real screen
 * coordinates with rotated true; screenToLatLon takes screen coordinates. Every (lon, lat) pair is
 * passed and returned in that order.
 */
package sollerix.toponavigator.maps.views;

import sollerix.toponavigator.maps.App;
import sollerix.toponavigator.maps.LongPressDetector;
import sollerix.toponavigator.maps.MapActivity;
import sollerix.toponavigator.maps.Preferences;
import sollerix.toponavigator.maps.R;
import sollerix.toponavigator.maps.TrackPropertiesDialog;
import sollerix.toponavigator.maps.WayPointDialog;
import sollerix.toponavigator.maps.data.GpsTracker;
import sollerix.toponavigator.maps.data.OrientationListener;
import sollerix.toponavigator.maps.data.PointStyle;
import sollerix.toponavigator.maps.data.TileDownloader;
import sollerix.toponavigator.maps.data.Track;
import sollerix.toponavigator.maps.data.TrackDatabase;
import sollerix.toponavigator.maps.data.Waypoint;
import sollerix.toponavigator.maps.herrco.HerrcoTrackDatabase;
import sollerix.toponavigator.maps.projection.GeoMath;
import sollerix.toponavigator.maps.projection.ZoomLevelSelector;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends SurfaceView implements SurfaceHolder.Callback, ScaleDetector.ScaleListener,
		ContextMenu.ContextMenuListener, MapButton.MapButtonListener {

	private static MapView instance = null;

	/** Set to ask the render thread for a frame; it clears it after drawing */
	public volatile boolean redraw = true;
	/** The render thread draws only while the view is active */
	public volatile boolean active = false;

	// On-map buttons (id 12 is taken by CompassOverlay)
	private static final int BTN_ZOOM_IN = 1, BTN_ZOOM_OUT = 2, BTN_GPS = 3, BTN_LOCATE = 4, BTN_RECORD = 5,
			BTN_CHARTS = 6, BTN_CONTROLS = 7, BTN_MENU = 8;

	// Context menu actions
	private static final int ACT_WAYPOINT = 1, ACT_FIND = 2, ACT_DIGITIZE = 3, ACT_DEL_VERTEX = 4, ACT_SPLIT = 5,
			ACT_VERTEX_TO_WPT = 6, ACT_UNION = 7, ACT_DEL_LINES = 8, ACT_DEL_NAV = 9;

	/** Track.hitTest adds this to the index of the vertex after a hit midpoint */
	private static final int MIDPOINT = 10000000;

	private MapActivity activity = null;
	private MapRenderThread renderThread = null;

	// View state
	private volatile double centerLon = 0, centerLat = 0;
	private volatile double centerWorldX = 0, centerWorldY = 0;
	private volatile int zoom = 15;
	private volatile float pinchScale = 1, rotation = 0, tilt = 0, scaleDraw = 1;
	private volatile Matrix matrix = new Matrix(), inverse = new Matrix();
	private volatile RectF screenBounds = new RectF(), latLngBounds = new RectF();
	private volatile boolean pathsDirty = true;

	// GPS, recording and navigation
	private volatile Location gpsLocation = null;
	private volatile boolean autoCenter = true, locationHold = false, recording = false;
	private volatile Track liveTrack = null;
	private volatile Waypoint navStart = null, navDest = null;
	private ZoomLevelSelector zoomSelector = new ZoomLevelSelector();

	// Content: visible tracks and routes of TrackDatabase, added layers, visible points
	private volatile CopyOnWriteArrayList<Track> tracks = new CopyOnWriteArrayList<Track>();
	private final CopyOnWriteArrayList<Track> layers = new CopyOnWriteArrayList<Track>();
	private volatile CopyOnWriteArrayList<Waypoint> points = new CopyOnWriteArrayList<Waypoint>();

	// Tiles on screen by x, y at tilesZoom and tilesType; tiles whose loader found no image
	private final HashMap<Long, MapTile> tiles = new HashMap<Long, MapTile>();
	private final Set<MapTile> missingTiles = Collections.synchronizedSet(new HashSet<MapTile>());
	private int tilesZoom = -1, tilesType = -1;
	private final Paint tilePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	// Overlays
	private MapButton zoomIn, zoomOut, gps, locate, record, charts, controls, menu;
	private CompassOverlay compass;
	private MapButton[] buttons;
	/** Controls mode from which on each of buttons is hidden (see updateButtons) */
	private int[] buttonLevels;
	private ScaleBar scaleBar;
	private MapLabel label;
	private float buttonSize = 48, margin = 12;
	private int buttonSide = 0;
	private Bitmap cursor = null;
	private int cursorResId = 0;
	private final Paint accuracyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	// Touch
	private ScaleDetector scaleDetector;
	private LongPressDetector longPressDetector;
	private MapButton pressedButton = null;
	private float downX, downY, lastX, lastY, touchSlop = 8;
	private boolean moved, multiTouch, longPressed, vertexMoved;
	private long lastTouchTime = 0;
	private PointF lastMid = new PointF();
	private float gestureScale = 1, tiltStart = 0, shoveStart = Float.NaN;

	// Track editing: the highlighted track, the vertex being dragged, the context menu's targets
	private volatile Track editTrack = null;
	private boolean digitizing = false;
	private int dragVertex = -1, menuVertex = -1;
	private Track menuTrack = null, menuOther = null;
	private float menuX, menuY;

	private final Runnable requestRedraw = new Runnable() {
		@Override
		public void run() {
			redraw = true;
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public static MapView getInstance() {
		return instance;
	}

	public static void setInstance(MapView view) {
		instance = view;
	}

	/** True when the map centre lies in metropolitan France, where places are searched through IGN */
	public static boolean isIgnArea() {
		MapView view = instance;
		return view != null && view.centerLon > -5.2 && view.centerLon < 9.6 && view.centerLat > 41.3 && view.centerLat < 51.1;
	}

	/** Builds the overlays and gesture detectors and restores the last centre and zoom */
	public void initialize(MapActivity activity) {
		this.activity = activity;
		float density = getResources().getDisplayMetrics().density;
		buttonSize = 48 * density;
		margin = buttonSize / 4;
		touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();

		zoomIn = newButton(BTN_ZOOM_IN, R.drawable.zoom_in_n, 0);
		zoomOut = newButton(BTN_ZOOM_OUT, R.drawable.zoom_out_n, 0);
		gps = newButton(BTN_GPS, R.drawable.gps_off, R.drawable.gps_on);
		locate = newButton(BTN_LOCATE, R.drawable.locate_n, 0);
		record = newButton(BTN_RECORD, R.drawable.data_track, R.drawable.data_track_p);
		charts = newButton(BTN_CHARTS, R.drawable.graphs_button_open, R.drawable.graphs_close);
		controls = newButton(BTN_CONTROLS, R.drawable.hide_toolbar, R.drawable.show_toolbar);
		menu = newButton(BTN_MENU, R.drawable.ic_menu_normal, 0);
		gps.setAltMode(true);
		charts.setAltMode(true);
		controls.setAltMode(true);
		record.setListener(this);
		compass = new CompassOverlay(0, 0, buttonSize, buttonSize);
		buttons = new MapButton[] { zoomIn, zoomOut, gps, locate, record, charts, compass, menu, controls };
		buttonLevels = new int[] { 1, 1, 1, 1, 1, 1, 2, 3, 4 };
		scaleBar = new ScaleBar(this, 0, 0, buttonSize * 3, buttonSize / 2);
		label = new MapLabel("", "", 0, 0, buttonSize * 5, buttonSize * 0.6f);
		label.setCentered(true);
		label.setTimed(true);
		accuracyPaint.setColor(0x302060FF);

		scaleDetector = new ScaleDetector(activity, this);
		longPressDetector = new LongPressDetector(activity, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public void onLongPress(MotionEvent e) {
				if (moved || multiTouch || pressedButton != null || scaleDetector.isGesturing())
					return;
				longPressed = true;
				MapView.this.activity.vibrate(50);
				openContextMenu(e.getX(), e.getY());
			}
		});
		longPressDetector.setTimeoutMs(1000);

		centerLon = Preferences.getLastCoordX();
		centerLat = Preferences.getLastCoordY();
		zoom = Math.max(Preferences.getMinZoom(), Math.min(Preferences.getMaxZoom(), Preferences.getLastZoomLevel()));
		if (Preferences.isGpsEnableStartup())
			Preferences.setGpsEnabled(true);
		updateView();
	}

	private MapButton newButton(int id, int pressedRes, int normalRes) {
		return new MapButton(id, 0, 0, buttonSize, buttonSize, BitmapFactory.decodeResource(getResources(), pressedRes),
				normalRes == 0 ? null : BitmapFactory.decodeResource(getResources(), normalRes));
	}

	/** Refreshes the content after it changed elsewhere (recording start/stop, Herrco bins) */
	public void onResume() {
		reloadTracks();
		redraw = true;
	}

	public void onDestroy() {
		Preferences.saveLastCoords(centerLon, centerLat);
		stopRenderThread();
		rebuildTiles();
		for (MapButton b : buttons)
			b.recycleBitmaps();
	}

	/** Activating reloads the content (it may have been changed by the managers) and the settings */
	public void setActive(boolean value) {
		active = value;
		if (value) {
			attachOrientation();
			int resId = Preferences.getCurIconResId();
			if (resId != cursorResId) {
				cursorResId = resId;
				cursor = BitmapFactory.decodeResource(getResources(), resId);
			}
			reloadTracks();
			updateView();
		} else
			Preferences.saveLastCoords(centerLon, centerLat);
	}

	/** While held (activity in the background) fixes are recorded but do not move the map */
	public void setLocationHold(boolean hold) {
		locationHold = hold;
	}

	/** Draws one frame: tiles, tracks, points, navigation points, position, then the overlays */
	public void drawFrame(Canvas canvas) {
		canvas.drawColor(0xFFF2EFE9);
		canvas.save();
		canvas.concat(matrix);
		drawTiles(canvas);
		Track live = liveTrack;
		if (pathsDirty) {
			pathsDirty = false;
			for (Track t : tracks)
				t.rebuildPaths(this);
			for (Track t : layers)
				t.rebuildPaths(this);
			if (live != null)
				live.rebuildPaths(this);
		}
		float px1m = pixelsPerMeter();
		for (Track t : tracks)
			t.draw(this, canvas, rotation, px1m);
		for (Track t : layers)
			t.draw(this, canvas, rotation, px1m);
		if (live != null)
			live.draw(this, canvas, rotation, px1m);
		for (Waypoint p : points)
			if (p.getShowLabel())
				p.draw(this, canvas, rotation, getScaleDraw(), true);
		Waypoint nav = navStart;
		if (nav != null)
			nav.draw(this, canvas, rotation, getScaleDraw(), true);
		nav = navDest;
		if (nav != null)
			nav.draw(this, canvas, rotation, getScaleDraw(), true);
		drawPosition(canvas, px1m);
		canvas.restore();

		updateButtons();
		for (MapButton b : buttons)
			b.draw(canvas);
		if (compass.visible) {
			scaleBar.updateScale();
			scaleBar.draw(canvas);
		}
		label.draw(canvas);
	}

	private void drawTiles(Canvas canvas) {
		int type = Preferences.getMapType();
		int z = zoom;
		float w = getWidth(), h = getHeight();
		float[] c = { 0, 0, w, 0, w, h, 0, h };
		inverse.mapPoints(c);
		double ox = centerWorldX - w / 2, oy = centerWorldY - h / 2;
		int x0 = (int) Math.floor((Math.min(Math.min(c[0], c[2]), Math.min(c[4], c[6])) + ox) / 256);
		int x1 = (int) Math.floor((Math.max(Math.max(c[0], c[2]), Math.max(c[4], c[6])) + ox) / 256);
		int y0 = (int) Math.floor((Math.min(Math.min(c[1], c[3]), Math.min(c[5], c[7])) + oy) / 256);
		int y1 = (int) Math.floor((Math.max(Math.max(c[1], c[3]), Math.max(c[5], c[7])) + oy) / 256);
		int count = (int) GeoMath.tileCount(z);
		boolean online = activity != null && activity.isNetworkAvailable();
		synchronized (tiles) {
			if (z != tilesZoom || type != tilesType) {
				rebuildTiles();
				tilesZoom = z;
				tilesType = type;
			}
			HashMap<Long, MapTile> shown = new HashMap<Long, MapTile>();
			for (int x = Math.max(x0, 0); x <= Math.min(x1, count - 1); x++)
				for (int y = Math.max(y0, 0); y <= Math.min(y1, count - 1); y++) {
					Long key = Long.valueOf(((long) x << 32) | y);
					MapTile tile = tiles.remove(key);
					if (tile == null)
						tile = new MapTile(z, x, y, false);
					shown.put(key, tile);
					Bitmap bitmap = tile.bitmap;
					if (bitmap != null && !bitmap.isRecycled()) {
						float left = (float) (256.0 * x - ox), top = (float) (256.0 * y - oy);
						canvas.drawBitmap(bitmap, null, new RectF(left, top, left + 256, top + 256), tilePaint);
					} else if (tile.loaderThread == null && !missingTiles.contains(tile) && TileDownloader.activeCount < 6)
						loadTile(tile, online);
				}
			for (MapTile tile : tiles.values())
				dropTile(tile);
			tiles.clear();
			tiles.putAll(shown);
		}
	}

	/** Reads the tile from the cache or, when online, downloads it, in the tile's loader thread */
	private void loadTile(final MapTile tile, boolean download) {
		tile.loaderThread = new TileDownloader(tile, download) {
			@Override
			public void run() {
				super.run();
				if (!loaded && tile.getTileX() >= 0)
					missingTiles.add(tile);
				redraw = true;
			}
		};
		TileDownloader.activeCount++;
		tile.loaderThread.start();
	}

	/** Stops the tile's loader and recycles its image */
	private void dropTile(MapTile tile) {
		tile.updateTile(tile.getMapType(), tile.getZoom(), -1, -1, 0, 0);
		missingTiles.remove(tile);
	}

	/** Position cursor, turned to the course, over a circle of the fix accuracy */
	private void drawPosition(Canvas canvas, float px1m) {
		Location location = gpsLocation;
		if (location == null || cursor == null)
			return;
		PointF p = latLonToScreen(location.getLongitude(), location.getLatitude(), false);
		canvas.drawCircle(p.x, p.y, location.getAccuracy() * px1m, accuracyPaint);
		canvas.save();
		canvas.rotate(location.getBearing(), p.x, p.y);
		canvas.scale(1 / getScaleDraw(), 1 / getScaleDraw(), p.x, p.y);
		canvas.drawBitmap(cursor, p.x - cursor.getWidth() / 2f, p.y - cursor.getHeight() / 2f, null);
		canvas.restore();
	}

	/** World pixels per meter at the map centre */
	private float pixelsPerMeter() {
		return (float) (256.0 * GeoMath.tileCount(zoom) / (40075016.686 * Math.cos(Math.toRadians(centerLat))));
	}

	/** Mouse wheel: one zoom level per notch */
	@SuppressLint("NewApi")
	public boolean handleMotion(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_SCROLL) {
			float v = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
			if (v != 0) {
				zoomBy(v > 0 ? 1 : -1);
				return true;
			}
		}
		return false;
	}

	/** Compass azimuth (sent while not moving): turns the map unless it is kept north up */
	public void onOrientationChanged(float azimuth) {
		if (Preferences.isNorthUp() || activity == null)
			return;
		float a = activity.isLandscape() ? azimuth + 90 : azimuth;
		if (Math.abs((a - rotation + 540) % 360 - 180) > 2) {
			rotation = a;
			updateView();
			redraw = true;
		}
	}

	/** A position fix from GpsTracker */
	public void onLocationChanged(Location location) {
		gpsLocation = location;
		Track live = liveTrack;
		if (recording && live != null && live.addLocation(location, false))
			pathsDirty = true;
		if (locationHold)
			return;
		if (autoCenter) {
			centerLon = location.getLongitude();
			centerLat = location.getLatitude();
			if (Preferences.isAutoZoomEnabled()) {
				float z = zoomSelector.selectZoom(location.getSpeed() * 3.6f);
				if (z > 0 && (int) z != zoom)
					setZoom((int) z);
			}
		}
		if (!Preferences.isNorthUp() && location.hasBearing() && GpsTracker.getInstance().isMoving())
			rotation = location.getBearing();
		updateView();
		redraw = true;
	}

	/** Herrco recording start: GPS on */
	public void enableGpsIfOff() {
		if (!Preferences.isGpsEnabled()) {
			Preferences.setGpsEnabled(true);
			activity.startLocationUpdates();
			attachOrientation();
		}
	}

	/** Herrco recording start: records the driven track */
	public void startNavigate() {
		if (!recording)
			startRecording();
	}

	/** Follows the GPS position (now, if there is a fix) */
	public void centerOnLocation() {
		setAutoCenter(true);
	}

	/** Herrco recording stop: saves the driven track and shows the stored content again */
	public void refreshTracks() {
		Track live = liveTrack;
		if (recording && live != null) {
			recording = false;
			record.setPulsing(false);
			live.setFrozen(true);
			saveNewTrack(live);
			liveTrack = null;
		}
		reloadTracks();
	}

	public boolean isRecording() {
		return recording;
	}

	public boolean getAutoCenter() {
		return autoCenter;
	}

	/** Returns false when nothing changed */
	public boolean setAutoCenter(boolean value) {
		boolean changed = autoCenter != value;
		autoCenter = value;
		Location location = gpsLocation;
		if (value && location != null) {
			zoomSelector.markChange(false);
			centerLon = location.getLongitude();
			centerLat = location.getLatitude();
			updateView();
		}
		redraw = true;
		return changed;
	}

	public Location getGPSLocation() {
		return gpsLocation;
	}

	public Waypoint get_nav_start() {
		return navStart;
	}

	public Waypoint get_nav_dest() {
		return navDest;
	}

	public void set_nav_start(Waypoint start) {
		navStart = start;
		redraw = true;
	}

	public void set_nav_dest(Waypoint dest) {
		navDest = dest;
		redraw = true;
	}

	/** Navigation start at the GPS position, drawn and labelled as PlaceFinderFragment.toNavPoint does */
	public void setNavStartFromGps() {
		Location location = gpsLocation;
		if (location == null)
			return;
		Waypoint start = new Waypoint(location.getLongitude(), location.getLatitude());
		start.setIconType(0);
		start.setLabel(getContext().getString(R.string.route_curGPSLocation));
		// not a place of the list: any id above -1 marks the point as set
		start.setGroupId(Integer.MAX_VALUE);
		start.labelColor = 0xFF00A2E8;
		set_nav_start(start);
	}

	public int getZoom() {
		return zoom;
	}

	/** Sets the zoom level within the map type's limits */
	public void setZoom(int level) {
		int z = Math.max(Preferences.getMinZoom(), Math.min(Preferences.getMaxZoom(), level));
		if (z != zoom) {
			zoom = z;
			Preferences.setLastZoomLevel(z);
			showZoomLabel("");
		}
		updateView();
		redraw = true;
	}

	/** Zoom buttons and wheel; past the highest level the display scale is doubled once */
	private void zoomBy(int step) {
		zoomSelector.markChange(true);
		if (step > 0 && zoom >= Preferences.getMaxZoom()) {
			if (!Preferences.isZoomDoubled())
				Preferences.setZoomDoubled(true);
			else
				showZoomLabel(getContext().getString(R.string.msg_zoom_level_max));
		} else if (step < 0 && Preferences.isZoomDoubled())
			Preferences.setZoomDoubled(false);
		else if (step < 0 && zoom <= Preferences.getMinZoom())
			showZoomLabel(getContext().getString(R.string.msg_zoom_level_min));
		else
			setZoom(zoom + step);
		updateView();
		redraw = true;
	}

	private void showZoomLabel(String note) {
		if (label == null)
			return;
		label.setSubtitle(getContext().getString(R.string.msg_zoom_level) + " " + zoom);
		label.setValue(note.length() > 0 ? "  " + note : "");
		label.setVisible(true);
		postDelayed(requestRedraw, 1600);
	}

	public double getLatitude() {
		return centerLat;
	}

	public double getLongitude() {
		return centerLon;
	}

	/** Centres the map on the point; a zoom of 0 or less keeps the zoom */
	public void moveTo(double lat, double lon, float newZoom) {
		autoCenter = false;
		centerLon = lon;
		centerLat = lat;
		if (newZoom > 0)
			setZoom((int) newZoom);
		updateView();
		redraw = true;
	}

	public void centerOn(double lat, double lon) {
		moveTo(lat, lon, -1);
	}

	/** Shows the area (micro-degrees: left/right longitude, top/bottom latitude) at the closest zoom that holds it */
	public void zoomToRect(Rect area) {
		double left = Waypoint.microToDegrees(area.left), right = Waypoint.microToDegrees(area.right);
		double top = Waypoint.microToDegrees(area.top), bottom = Waypoint.microToDegrees(area.bottom);
		float scale = Preferences.getZoomScaleValue() / 100f;
		int z = Preferences.getMaxZoom();
		while (z > Preferences.getMinZoom()
				&& (256 * scale * (GeoMath.lonToTileX(z, right) - GeoMath.lonToTileX(z, left)) > getWidth()
				|| 256 * scale * Math.abs(GeoMath.latToTileY(z, top) - GeoMath.latToTileY(z, bottom)) > getHeight()))
			z--;
		moveTo((top + bottom) / 2, (left + right) / 2, z);
	}

	public void zoomToArea(Rect area) {
		zoomToRect(area);
	}

	/** Tilt in degrees; above 0 the map is drawn in perspective */
	public float getTilt() {
		return tilt;
	}

	/** Scale of the map drawing (display scale times pinch); icons undo it */
	public float getScaleDraw() {
		return scaleDraw;
	}

	public float getCenterPointX() {
		return getWidth() / 2f;
	}

	public float getCenterPointY() {
		return getHeight() / 2f;
	}

	/** The view rect in tile coordinates, given the tile coordinates (tileX, tileY) of the screen point (cx, cy) */
	public void computeTileBounds(Rect view, float cx, float cy, float tileX, float tileY, RectF out) {
		float tileSize = 256 * getScaleDraw();
		out.set(tileX + (view.left - cx) / tileSize, tileY + (view.top - cy) / tileSize,
				tileX + (view.right - cx) / tileSize, tileY + (view.bottom - cy) / tileSize);
	}

	/** The visible area in canvas coordinates, joined with the view rect */
	public RectF getScreenBounds() {
		return new RectF(screenBounds);
	}

	/** The visible area: left/right longitude, top the lowest and bottom the highest latitude */
	public RectF getScreenBoundsinLatLng() {
		return new RectF(latLngBounds);
	}

	/** World pixel (px, py) at the current zoom to canvas coordinates, or to screen coordinates when rotated */
	public PointF pixelToScreen(int px, int py, boolean rotated) {
		float[] p = { (float) (px - centerWorldX + getWidth() / 2f), (float) (py - centerWorldY + getHeight() / 2f) };
		if (rotated)
			matrix.mapPoints(p);
		return new PointF(p[0], p[1]);
	}

	public PointF latLonToScreen(double lon, double lat, boolean rotated) {
		float[] p = new float[2];
		latLonToScreenInto(lon, lat, rotated, p);
		return new PointF(p[0], p[1]);
	}

	public void latLonToScreenInto(double lon, double lat, boolean rotated, float[] out) {
		out[0] = (float) (256.0 * GeoMath.lonToTileX(zoom, lon) - centerWorldX + getWidth() / 2f);
		out[1] = (float) (256.0 * GeoMath.latToTileY(zoom, lat) - centerWorldY + getHeight() / 2f);
		if (rotated)
			matrix.mapPoints(out);
	}

	/** Screen point to out[0] = longitude, out[1] = latitude */
	public void screenToLatLon(float x, float y, double[] out) {
		float[] p = { x, y };
		inverse.mapPoints(p);
		out[0] = canvasToLon(p[0]);
		out[1] = canvasToLat(p[1]);
	}

	private double canvasToLon(float x) {
		return GeoMath.worldXToLongitude((x - getWidth() / 2f + centerWorldX) / (256.0 * GeoMath.tileCount(zoom)));
	}

	private double canvasToLat(float y) {
		return GeoMath.worldYToLatitude((y - getHeight() / 2f + centerWorldY) / (256.0 * GeoMath.tileCount(zoom)));
	}

	/** Recomputes the world centre, the drawing matrix and the visible bounds */
	private void updateView() {
		float w = getWidth(), h = getHeight(), cx = w / 2, cy = h / 2;
		centerWorldX = 256.0 * GeoMath.lonToTileX(zoom, centerLon);
		centerWorldY = 256.0 * GeoMath.latToTileY(zoom, centerLat);
		float scale = Preferences.getZoomScaleValue() / 100f * pinchScale;
		scaleDraw = scale;
		Matrix m = new Matrix();
		m.setScale(scale, scale, cx, cy);
		m.postRotate(-rotation, cx, cy);
		if (tilt > 0) {
			// turned about the horizontal axis through the middle, seen from a distance of the view size
			double t = Math.toRadians(tilt);
			Matrix perspective = new Matrix();
			perspective.setValues(new float[] { 1, 0, 0, 0, (float) Math.cos(t), 0, 0, (float) (-Math.sin(t) / Math.max(w, h)), 1 });
			perspective.preTranslate(-cx, -cy);
			perspective.postTranslate(cx, cy);
			m.postConcat(perspective);
		}
		Matrix inv = new Matrix();
		m.invert(inv);
		float[] c = { 0, 0, w, 0, w, h, 0, h };
		inv.mapPoints(c);
		RectF bounds = new RectF(Math.min(Math.min(c[0], c[2]), Math.min(c[4], c[6])), Math.min(Math.min(c[1], c[3]), Math.min(c[5], c[7])),
				Math.max(Math.max(c[0], c[2]), Math.max(c[4], c[6])), Math.max(Math.max(c[1], c[3]), Math.max(c[5], c[7])));
		matrix = m;
		inverse = inv;
		latLngBounds = new RectF((float) canvasToLon(bounds.left), (float) canvasToLat(bounds.bottom),
				(float) canvasToLon(bounds.right), (float) canvasToLat(bounds.top));
		bounds.union(0, 0, w, h);
		screenBounds = bounds;
		pathsDirty = true;
		if (compass != null)
			compass.setRotation(rotation);
	}

	/** Moves the map so that the canvas point under screen point (x0, y0) goes under (x1, y1) */
	private void moveBy(float x0, float y0, float x1, float y1) {
		float[] p = { x0, y0, x1, y1 };
		inverse.mapPoints(p);
		double size = 256.0 * GeoMath.tileCount(zoom);
		double wx = Math.max(0, Math.min(size, centerWorldX - (p[2] - p[0])));
		double wy = Math.max(0, Math.min(size, centerWorldY - (p[3] - p[1])));
		centerLon = GeoMath.worldXToLongitude(wx / size);
		centerLat = GeoMath.worldYToLatitude(wy / size);
		updateView();
	}

	/** Adds a point to TrackDatabase and shows it */
	public void addWaypoint(int iconType, String label, String desc, double lon, double lat, double alt, String caption) {
		Waypoint point = new Waypoint(lon, lat);
		point.setIconType(iconType);
		point.setLabel(label);
		point.setDescription(desc);
		point.setAltitude(alt);
		point.setCaption(caption);
		point.setGroupId((int) TrackDatabase.getInstance().insertPoint(point));
		points.add(point);
		redraw = true;
	}

	/** A downloaded adventure: stored as a route and shown */
	public void addTrack(Track track) {
		track.saveAsRoute(track.getName(), false, 0);
		tracks.add(track);
		pathsDirty = true;
		redraw = true;
	}

	/** A route shown over the map (not stored), which the map then shows whole */
	public void addTrackLayer(Track track) {
		layers.add(track);
		zoomToRect(track.getMicroBounds());
	}

	/** Loads the visible tracks, routes and points of TrackDatabase in the background */
	public void reloadTracks() {
		new Thread() {
			@Override
			public void run() {
				TrackDatabase db = TrackDatabase.getInstance();
				CopyOnWriteArrayList<Track> loaded = new CopyOnWriteArrayList<Track>();
				PointStyle[] styles = db.getTracks(true, false);
				if (styles != null)
					for (PointStyle style : styles) {
						Track t = db.loadTrack(style.index);
						if (t != null)
							loaded.add(t);
					}
				styles = db.getRoutes(true);
				if (styles != null)
					for (PointStyle style : styles) {
						Track t = db.loadRoute(style.index);
						if (t != null)
							loaded.add(t);
					}
				ArrayList<Waypoint> stored = db.getPoints(false);
				if (!digitizing)
					editTrack = null;
				tracks = loaded;
				points = new CopyOnWriteArrayList<Waypoint>(stored != null ? stored : new ArrayList<Waypoint>());
				pathsDirty = true;
				redraw = true;
			}
		}.start();
	}

	/** Drops all tiles (stopping their loaders) so that they are loaded again */
	public void rebuildTiles() {
		synchronized (tiles) {
			for (MapTile tile : tiles.values())
				dropTile(tile);
			tiles.clear();
			missingTiles.clear();
		}
		redraw = true;
	}

	/** Width of the button strip along the right edge */
	public float getButtonsWidth() {
		return buttonSize + 2 * margin;
	}

	/** Width of the side panel over the left edge: -1 while it moves (overlays hidden), 0 when closed */
	public void setButtonSide(int side) {
		buttonSide = side;
		layoutButtons();
		redraw = true;
	}

	/** Coordinates are shown in decimal degrees, the first of R.array.DegreesUnits */
	public int getDegreesUnit() {
		return 0;
	}

	/** May be called from any thread */
	public void showToast(final String message) {
		post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (buttons != null)
			layoutButtons();
		updateView();
		redraw = true;
	}

	/** Right strip: zoom, GPS, locate, record, menu; left (beside the side panel): compass, charts, controls, scale */
	private void layoutButtons() {
		float w = getWidth(), h = getHeight(), s = buttonSize, m = margin;
		float left = m + Math.max(buttonSide, 0), right = w - m - s;
		zoomIn.setBounds(right, m, s, s);
		zoomOut.setBounds(right, m + (s + m), s, s);
		gps.setBounds(right, m + 2.5f * (s + m), s, s);
		locate.setBounds(right, m + 3.5f * (s + m), s, s);
		record.setBounds(right, m + 4.5f * (s + m), s, s);
		menu.setBounds(right, h - m - s, s, s);
		compass.setBounds(left, m, s, s);
		charts.setBounds(left, m + s + m, s, s);
		controls.setBounds(left, h - m - s, s, s);
		scaleBar.setSegment(left + s + m, h - m - s / 2, 3 * s, s / 2, 0);
		label.setRectAt((w - 5 * s) / 2, m, 5 * s, 0.6f * s, 0);
	}

	/**
	 * Visibility and state of the buttons. The controls mode (0..3, changed by the controls button) hides
	 * the buttons of level 1, then 2, then 3; with the auto-hide setting they show only for 5 s after a touch.
	 */
	private void updateButtons() {
		boolean show = buttonSide >= 0 && (!Preferences.isHideControls() || System.currentTimeMillis() - lastTouchTime < 5000);
		int mode = Preferences.nextControlsMode() - 1;
		for (int i = 0; i < buttons.length; i++)
			buttons[i].setVisible(show && mode < buttonLevels[i]);
		gps.setPinned(Preferences.isGpsEnabled());
		locate.setPinned(autoCenter);
		charts.setPinned(buttonSide > 0);
		controls.setPinned(mode > 0);
		zoomIn.setEnabled(zoom < Preferences.getMaxZoom() || !Preferences.isZoomDoubled());
		zoomOut.setEnabled(zoom > Preferences.getMinZoom() || Preferences.isZoomDoubled());
	}

	private MapButton buttonAt(float x, float y) {
		for (MapButton b : buttons)
			if (b.containsPoint(x, y))
				return b;
		return null;
	}

	private void onButtonClick(MapButton button) {
		switch (button.getId()) {
		case BTN_ZOOM_IN:
			zoomBy(1);
			break;
		case BTN_ZOOM_OUT:
			zoomBy(-1);
			break;
		case BTN_GPS:
			Preferences.setGpsEnabled(!Preferences.isGpsEnabled());
			activity.startLocationUpdates();
			attachOrientation();
			break;
		case BTN_LOCATE:
			centerOnLocation();
			break;
		case BTN_RECORD:
			if (!recording)
				startRecording();
			else
				stopRecording();
			break;
		case BTN_CHARTS:
			if (buttonSide >= 0)
				activity.toggleSidePanel(buttonSide == 0);
			break;
		case BTN_CONTROLS:
			Preferences.cycleControlsMode();
			break;
		case BTN_MENU:
			activity.openOptionsMenuSafe();
			break;
		case 12:
			// compass: north up or turning with the compass
			if (Preferences.toggleMapRotate()) {
				rotation = 0;
				updateView();
			}
			break;
		}
		redraw = true;
	}

	@Override
	public void onPulse(MapButton button) {
		redraw = true;
	}

	/** OrientationListener.start makes a new listener each time GPS is (re)started */
	private void attachOrientation() {
		OrientationListener listener = OrientationListener.getInstance();
		if (listener != null)
			listener.setMapView(this);
	}

	/** Starts a live track from the GPS fixes */
	private void startRecording() {
		if (!activity.checkGpsEnabled())
			return;
		enableGpsIfOff();
		Track live = new Track(gpsLocation, true);
		live.setLineColor(Preferences.getLastTrackColor());
		live.setLineWidth(Preferences.getLastTrackSize());
		liveTrack = live;
		recording = true;
		record.setPulsing(true);
		activity.refreshSidePanel();
		pathsDirty = true;
	}

	/** Asks whether to save, delete or go on with the live track (too short a track is dropped) */
	private void stopRecording() {
		final Track live = liveTrack;
		if (live == null || live.getPointCount() < 2) {
			recording = false;
			record.setPulsing(false);
			liveTrack = null;
			new AlertDialog.Builder(activity).setTitle(R.string.recording_to_small_Title)
					.setMessage(R.string.recording_to_small_Msg).setPositiveButton(R.string.label_ok, null).show();
			return;
		}
		TrackPropertiesDialog dialog = new TrackPropertiesDialog();
		dialog.setForceNew(true);
		dialog.setTrack(live, null, false);
		dialog.setSaveListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PointStyle style = (PointStyle) v.getTag();
				recording = false;
				record.setPulsing(false);
				live.setName(style.label);
				live.setLineColor(style.color);
				live.setLineWidth(style.size);
				live.setFlags(style.colorMode);
				live.setFrozen(true);
				Preferences.setLastTrackName(style.label);
				Preferences.setLastTrackColor(style.color);
				Preferences.setLastTrackSize(style.size);
				saveNewTrack(live);
				liveTrack = null;
				reloadTracks();
			}
		});
		dialog.setDeleteListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				recording = false;
				record.setPulsing(false);
				liveTrack = null;
				redraw = true;
			}
		});
		dialog.show(activity, null, false);
	}

	/** Stores a recorded or digitized track under its name and moves on the default name */
	private void saveNewTrack(Track track) {
		if (track.saveToDatabase(track.getName(), false))
			Preferences.setLastTrackRecNo(Preferences.getLastTrackRecNo() + 1);
	}

	/** A changed track of TrackDatabase is stored again */
	private void saveEditedTrack(Track track) {
		if (track.getTrackId() > -1)
			track.saveToDatabase(track.getName(), false);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		scaleDetector.onTouchEvent(event);
		longPressDetector.handleTouch(event);
		Track track = editTrack;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			downY = lastY = y;
			moved = multiTouch = longPressed = vertexMoved = false;
			pressedButton = buttonAt(x, y);
			dragVertex = (pressedButton == null && track != null && !digitizing) ? track.hitTest(this, x, y) : -1;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			multiTouch = moved = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (multiTouch || scaleDetector.isGesturing() || longPressed)
				break;
			if (!moved && Math.abs(x - downX) < touchSlop && Math.abs(y - downY) < touchSlop)
				break;
			moved = true;
			if (pressedButton != null)
				break;
			if (dragVertex >= 0 && track != null) {
				dragVertex = track.moveOrInsertVertex(this, dragVertex, x, y);
				vertexMoved = true;
			} else if (digitizing && track != null) {
				float[] p = { x, y };
				inverse.mapPoints(p);
				track.setTouchPoint(p[0], p[1]);
			} else {
				autoCenter = false;
				moveBy(lastX, lastY, x, y);
			}
			lastX = x;
			lastY = y;
			break;
		case MotionEvent.ACTION_UP:
			if (pressedButton != null) {
				if (pressedButton.containsPoint(x, y))
					onButtonClick(pressedButton);
			} else if (vertexMoved && track != null)
				saveEditedTrack(track);
			else if (!multiTouch && !longPressed && (digitizing || !moved))
				onMapTap(x, y);
			pressedButton = null;
			dragVertex = -1;
			if (Preferences.isHideControls())
				postDelayed(requestRedraw, 5100);
			break;
		}
		lastTouchTime = System.currentTimeMillis();
		redraw = true;
		return true;
	}

	/** Tap: closes the find panel, adds a digitized vertex, opens a point's dialog, or selects a track */
	private void onMapTap(float x, float y) {
		if (activity.isFindOnMapVisible()) {
			activity.showFindOnMapAt(false, 0, 0);
			return;
		}
		Track track = editTrack;
		if (digitizing && track != null) {
			double[] ll = new double[2];
			screenToLatLon(x, y, ll);
			track.addPoint(ll[0], ll[1], true);
			track.clearTouch();
			pathsDirty = true;
			return;
		}
		for (Waypoint point : points)
			if (point.getShowLabel() && point.hitsIcon(this, x, y)) {
				if (point.getClientType() == App.ClientType.Herrco)
					HerrcoTrackDatabase.showPointEditor(point.getGroupId());
				else
					editWaypoint(point);
				return;
			}
		Track hit = trackAt(x, y);
		if (track != null)
			track.setHighlighted(false);
		if (hit != null)
			hit.setHighlighted(true);
		editTrack = hit;
		pathsDirty = true;
	}

	/** The point's dialog; saving stores the changes as WayPointsManager does */
	private void editWaypoint(final Waypoint point) {
		WayPointDialog dialog = new WayPointDialog();
		dialog.setSaveListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Waypoint edited = (Waypoint) v.getTag();
				point.setDescription(edited.getDescription());
				point.setLabel(edited.getLabel());
				point.setIconType(edited.getIconType());
				point.setAltitude(edited.getAltitude());
				point.setLatitude(edited.getLatitude());
				point.setLongitude(edited.getLongitude());
				point.setCaption(edited.getCaption());
				TrackDatabase.getInstance().updatePoint(point);
			}
		});
		dialog.showDialog(activity, point);
	}

	private Track trackAt(float x, float y) {
		for (Track t : layers)
			if (t.hitTest(this, x, y) >= 0)
				return t;
		for (Track t : tracks)
			if (t.hitTest(this, x, y) >= 0)
				return t;
		return null;
	}

	/** Long press: new point, places around, digitizing, and the edits of the selected track */
	private void openContextMenu(float x, float y) {
		if (!ContextMenu.hasPositionChanged((int) x))
			return;
		menuX = x;
		menuY = y;
		ContextMenu contextMenu = new ContextMenu(activity);
		contextMenu.addActionItem(new ActionItem(ACT_WAYPOINT, null, getResources().getDrawable(R.drawable.data_wpt)));
		if (App.getClientType() != App.ClientType.Herrco)
			contextMenu.addActionItem(new ActionItem(ACT_FIND, getContext().getString(R.string.find_place),
					getResources().getDrawable(R.drawable.find_nav)));
		contextMenu.addActionItem(new ActionItem(ACT_DIGITIZE, null,
				getResources().getDrawable(digitizing ? R.drawable.digitize_p : R.drawable.digitize_n)));
		Track track = editTrack;
		menuTrack = track;
		if (track != null && !layers.contains(track)) {
			menuVertex = track.hitTest(this, x, y);
			if (menuVertex >= 0 && menuVertex < MIDPOINT) {
				contextMenu.addActionItem(new ActionItem(ACT_DEL_VERTEX, getContext().getString(R.string.delete_track_vertex),
						getResources().getDrawable(R.drawable.del_vertex)));
				contextMenu.addActionItem(new ActionItem(ACT_SPLIT, getContext().getString(R.string.split_line),
						getResources().getDrawable(R.drawable.split_vertex)));
				contextMenu.addActionItem(new ActionItem(ACT_VERTEX_TO_WPT, null, getResources().getDrawable(R.drawable.vertex_to_wpt)));
			}
			menuOther = trackAt(x, y);
			if (menuOther != null && menuOther != track && !layers.contains(menuOther))
				contextMenu.addActionItem(new ActionItem(ACT_UNION, null, getResources().getDrawable(R.drawable.union_lines)));
			contextMenu.addActionItem(new ActionItem(ACT_DEL_LINES, null, getResources().getDrawable(R.drawable.del_lines)));
		}
		if (!digitizing && (navStart != null || navDest != null || !layers.isEmpty()))
			contextMenu.addActionItem(new ActionItem(ACT_DEL_NAV, null, getResources().getDrawable(R.drawable.del_nav_points)));
		contextMenu.setListener(this);
		contextMenu.show(this, (int) x, (int) y);
	}

	@Override
	public void onItemClick(ContextMenu source, int pos, int actionId) {
		Track track = menuTrack;
		double[] ll = new double[2];
		screenToLatLon(menuX, menuY, ll);
		switch (actionId) {
		case ACT_WAYPOINT:
			activity.showMarker(ll[1], ll[0], 0);
			break;
		case ACT_FIND:
			activity.showFindOnMapAt(true, menuX, menuY);
			break;
		case ACT_DIGITIZE:
			if (!digitizing) {
				if (track != null)
					track.setHighlighted(false);
				track = new Track(new Waypoint(ll[0], ll[1]));
				track.setHighlighted(true);
				layers.add(track);
				editTrack = track;
				digitizing = true;
			} else {
				digitizing = false;
				editTrack = null;
				if (track != null) {
					layers.remove(track);
					track.clearTouch();
					track.setHighlighted(false);
					if (track.getPointCount() > 1)
						saveNewTrack(track);
				}
				reloadTracks();
			}
			break;
		case ACT_DEL_VERTEX:
			track.removePoint(menuVertex);
			saveEditedTrack(track);
			break;
		case ACT_SPLIT:
			Track[] parts = track.split(menuVertex);
			if (parts != null) {
				deleteTrack(track);
				parts[0].saveToDatabase(parts[0].getName(), false);
				parts[1].saveToDatabase(parts[1].getName(), false);
				reloadTracks();
			}
			break;
		case ACT_VERTEX_TO_WPT:
			Waypoint vertex = track.getPoint(menuVertex);
			if (vertex != null)
				activity.showMarker(vertex.getLatitude(), vertex.getLongitude(), vertex.getAltitude());
			break;
		case ACT_UNION:
			track.joinWith(menuOther);
			deleteTrack(track);
			deleteTrack(menuOther);
			reloadTracks();
			break;
		case ACT_DEL_LINES:
			deleteTrack(track);
			editTrack = null;
			break;
		case ACT_DEL_NAV:
			set_nav_start(null);
			set_nav_dest(null);
			layers.clear();
			break;
		}
		pathsDirty = true;
		redraw = true;
	}

	/** Takes a track off the map and, when stored, out of TrackDatabase */
	private void deleteTrack(Track track) {
		tracks.remove(track);
		if (track.getTrackId() > -1)
			TrackDatabase.getInstance().deleteTrack((int) track.getTrackId(), false);
	}

	// ScaleDetector callbacks: pinch zooms and moves, turning rotates, a two-finger vertical drag tilts

	@Override
	public void onGestureStart(int gesture, float x0, float y0, float x1, float y1) {
		if (gesture == 3) {
			tiltStart = tilt;
			shoveStart = Float.NaN;
		}
	}

	@Override
	public void onZoomAt(float scaleFactor, PointF center) {
		gestureScale = pinchScale;
		lastMid = center;
	}

	@Override
	public void onScaleUpdate(float span, float scaling, float x0, float y0, float x1, float y1) {
		pinchScale = Math.max(0.125f, Math.min(8f, gestureScale * scaling));
		PointF mid = new PointF((x0 + x1) / 2, (y0 + y1) / 2);
		moveBy(lastMid.x, lastMid.y, mid.x, mid.y);
		lastMid = mid;
		autoCenter = false;
		redraw = true;
	}

	@Override
	public void onScaleEnd(float span, float scaling, float x0, float y0, float x1, float y1) {
		// sent when the pinch ends; onGestureEnd follows and applies it
	}

	@Override
	public void onRotate(float angle) {
		if (!Preferences.isNorthUp()) {
			rotation += angle;
			updateView();
			redraw = true;
		}
	}

	@Override
	public void onShove(float shove) {
		if (Float.isNaN(shoveStart))
			shoveStart = shove;
		tilt = Math.max(0, Math.min(45, tiltStart + (shoveStart - shove) / 4));
		updateView();
		redraw = true;
	}

	/** A pinch ends at the closest whole zoom level */
	@Override
	public void onGestureEnd() {
		if (pinchScale != 1) {
			int step = (int) Math.round(Math.log(pinchScale) / Math.log(2));
			pinchScale = 1;
			zoomSelector.markChange(true);
			setZoom(zoom + step);
		}
		updateView();
		redraw = true;
	}

	// SurfaceHolder.Callback

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		renderThread = new MapRenderThread(holder, this);
		renderThread.setRunning(true);
		renderThread.start();
		redraw = true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		redraw = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stopRenderThread();
	}

	private void stopRenderThread() {
		MapRenderThread thread = renderThread;
		renderThread = null;
		if (thread == null)
			return;
		thread.setRunning(false);
		boolean retry = true;
		while (retry) {
			try {
				thread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
	}
}
