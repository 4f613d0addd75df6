/*
 * Keeps a GPS track as an ordered list of waypoints, optionally with sub-tracks, and grows a
 * longitude/latitude bounding box as points arrive. Each frame, rebuildPaths converts the points
 * into screen Paths, either as one line or split into colour bands, and draw paints them. Many
 * callers use the colour bands, so recalculateStats must run first to fill the min/max values they
 * are scaled against. The same class handles vertex editing through hitTest and
 * moveOrInsertVertex, and splits, joins and copies tracks. It also saves to TrackDatabase and
 * exports GPX or KML on a worker thread that reports back through static fields. addLocation,
 * rebuildPaths and draw lock on the instance, so recording and rendering can run on different
 * threads.
 */
package sollerix.toponavigator.maps.data;

import sollerix.toponavigator.maps.App;
import sollerix.toponavigator.maps.CoordinateSet;
import sollerix.toponavigator.maps.Preferences;
import sollerix.toponavigator.maps.R;
import sollerix.toponavigator.maps.TracksManager;
import sollerix.toponavigator.maps.analytics.LocationTracker;
import sollerix.toponavigator.maps.analytics.RecordingCache;
import sollerix.toponavigator.maps.data.ExportWriter.ExportDocument;
import sollerix.toponavigator.maps.data.ExportWriter.ExportPlacemark;
import sollerix.toponavigator.maps.data.ExportWriter.ExportWaypoint;
import sollerix.toponavigator.maps.data.ExportWriter.SegmentData;
import sollerix.toponavigator.maps.projection.GeoMath;
import sollerix.toponavigator.maps.projection.PolygonClipper;
import sollerix.toponavigator.maps.projection.PolylineSimplifier;
import sollerix.toponavigator.maps.herrco.HerrcoTrackDatabase;
import sollerix.toponavigator.maps.views.MapView;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A track's own points plus any sub-tracks. Most operations recurse into the sub-tracks, but
 * point-level editing only touches this track's own list.
 */
public class Track
{

	/**
	 * Recorded or edited vertices in drawing order. Appends go to the end unless reversed is set,
	 * in which case new fixes go to index 0.
	 */
	private ArrayList<Waypoint> points;
	/**
	 * Created lazily by addSubTrack; null means no sub-tracks, and every recursive method checks
	 * for that.
	 */
	private ArrayList<Track> subTracks;
	/**
	 * Endpoint markers for navigation, drawn in draw. navStart is a copy of the first own point,
	 * made in setNavDest.
	 */
	private Waypoint navStart = null;
	private Waypoint navDest = null;
	/**
	 * Live tracks skip repeated GPS fixes in addLocation, draw only their last 3000 points in
	 * single-colour mode, and use accuracy colouring (mode -1).
	 */
	private boolean live = true;
	/**
	 * Created on the first rebuildPaths call; draw paints nothing of the line until then.
	 */
	Paint linePaint = null;
	Paint markerPaint = null;
	private int lineColor = 0xFFFF00FF;
	private int lineWidth = 10;
	/**
	 * Clipped screen vertices from the last single-colour rebuild; draw walks them pairwise with
	 * drawLine.
	 */
	private PointF[] screenPoints;

	/**
	 * Band colours indexed by the 0–4 value from segmentColorIndex; draw masks their alpha to 0xb3
	 * (about 70 % opaque).
	 */
	public final static int PATH_COLORS[] =
	{
		0xFF00FF00, // GREEN   0
		0xFF004000, // DARK GREEN   1
		0xFFFF8000, // ORANGE     2
		0xFFFF00FF, // PURPLE     3
		0xFFFF0000, // RED     4
	};

	/**
	 * Distance summed over fixes that addLocation rejected; it is reset once a fix is stored.
	 */
	double pendingDistance = 0;
	/**
	 * left/right hold min/max longitude, and top/bottom hold min/max latitude, so top is the
	 * smaller latitude. The box only ever grows, because no method shrinks it when points move or
	 * are removed.
	 */
	RectF  bounds = new RectF();

	/**
	 * Dashed line style for the guide from the track end to the touch point while highlighted.
	 */
	private DashPathEffect dashEffect = new DashPathEffect(new float[] { 5, 10 }, 0);
	int      lineStyle = 0;
	long     trackId = -1l;
	int      flags = 0;
	int      type = 0;
	int      mode = 0;
	int      order = 0;
	/**
	 * Set by dragging vertex 0 and cleared by dragging the last vertex. It decides which end new
	 * fixes attach to and which end draw marks red.
	 */
	boolean  reversed = false;
	private boolean highlighted = false;
	private boolean touchActive = false;
	private float touchX = 0;
	private float touchY = 0;

	private double minAltitude = 0;
	private double maxAltitude = 0;
	private double totalAscent = 0;
	private double totalDescent = 0;
	private double minSpeed = 0;
	private double maxSpeed = 0;
	private long   durationSeconds = 0;
	private long   startTime = 0;
	private long   endTime   = 0;
	private double totalDistance = 0;
	private double distance3D = 0;
	private double minSlope = 0;
	private double maxSlope = 0;
	private double minVerticalSpeed = 0;
	private double maxVerticalSpeed = 0;
	private double minAccuracy = 0;
	private double maxAccuracy = 0;
	private ProgressDialog progressDialog;
	/**
	 * Export parameters live in static fields shared by all tracks; runExportInBackground reads
	 * them on the worker thread and then resets exportMode to 0.
	 */
	private static int exportMode = 0;   // 1: GPX, 2: KML
	private static String exportName = "";
	private static String exportTitle = "";
	private static String exportSource = "";
	private static String exportError = null;
	private static String exportedFilePath=null;

	/**
	 * One Path per colour band. Only paths[0] is used in single-colour mode.
	 */
	Path   paths[] = new Path[5];
	
	String name;

	/**
	 * Copies the waypoint, so later edits to the argument do not reach this track, and collapses
	 * the bounds onto it. Tracks built this way are never live.
	 */
	public Track(Waypoint l)
	{
		live = false;
		points = new ArrayList<Waypoint>();
		points.add(new Waypoint(l));
		bounds.set((float)l.getLongitude(), (float)l.getLatitude(), (float)l.getLongitude(), (float)l.getLatitude());
		name = Preferences.nextTrackName();
	}


	/**
	 * With a null location the bounds stay as the default zero rectangle. addPoint resets them
	 * when the first point arrives so (0,0) is not left inside the box.
	 */
	public Track(Location l, boolean live)
	{
		this.live = live;
		this.points = new ArrayList<Waypoint>();
		name = Preferences.nextTrackName();
		if (l != null)
		{
			bounds.set((float)l.getLongitude(), (float)l.getLatitude(), (float)l.getLongitude(), (float)l.getLatitude());
			// compute=true bypasses the GPS spacing filter so the first fix is always kept.
			addLocation(l, true);
		}
	}

	/**
	 * Copies the points into an export segment. It returns null for fewer than two points, and
	 * callers skip such segments.
	 */
	private SegmentData toSegment()
	{
		SegmentData seg = null;
		int n = getPointCount();
		if (n >= 2)
		{
			seg = new SegmentData();
			for (int i = 0; i < n; i++)
			{
				Waypoint wp = points.get(i);
				ExportWaypoint pt = new ExportWaypoint();
				pt.elevation = wp.getAltitude();
				pt.latitude = wp.getLatitude();
				pt.longitude = wp.getLongitude();
				pt.radius = wp.getAccuracy();
				pt.horizontalDop = wp.getRotation();
				pt.speed = wp.getSpeedKmh();
				pt.time = wp.getTime();
				pt.horizontalDop = wp.getRotation();
				seg.points.add(pt);
			}
		}
		return seg;
	}

	/**
	 * Must be called on a thread with a Looper: the Handler binds to the caller's thread, so
	 * showExportResult runs there after the worker finishes writing.
	 */
	private void runExportInBackground()
	{
		final Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) 
			{
				showExportResult();
			}
			
		};
		Context ctx = TracksManager.getCurrent();
		// Indeterminate and non-cancelable, so the dialog stays up until the worker dismisses it.
		progressDialog = ProgressDialog.show(ctx, ctx.getString(R.string.exporting_title),
				ctx.getString(R.string.please_wait), true, false);
		Thread               thread = new Thread()
		{
			@Override
			public void run() 
			{
				// exportMode 1 writes GPX and 2 writes KML; any other value writes nothing but
				// still reports the current exportError.
				switch (exportMode)
				{
					case 1: writeGpx(exportName, exportTitle, exportSource); break;
					case 2: writeKml(exportName, exportTitle, exportSource); break;
				}
				handler.sendEmptyMessage(0);
				progressDialog.dismiss();
				exportMode = 0;
			}
		};
		thread.start();
	}

	/**
	 * A null exportError counts as success. The path shown is the absolute file path on success,
	 * or just the bare name when writing stopped early.
	 */
	private static void showExportResult()
	{
		Context ctx = App.getContext();
		String msg = (exportError == null ? ctx.getString(R.string.export_OK) : ctx.getString(R.string.export_Failed))+"\n"+exportedFilePath;
		Toast  toast = Toast.makeText(ctx, msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Maps one segment to a colour band 0–4 by splitting [min,max] into five equal intervals.
	 * Returns -1 when min equals max, or when a slope or vertical-speed step has zero length.
	 */
	private int segmentColorIndex(Waypoint w1, Waypoint w2, int mode, double min, double max)
	{
		double itv = (max - min) / 5;
		if (itv == 0)
			return -1;
		double d = 0;
		switch (mode)
		{
			// Mode 1 averages speed; mode 3 averages altitude; mode 5 averages accuracy.
			case 1: d = (w1.getSpeedKmh() + w2.getSpeedKmh()) / 2; break;
			case 2:
			case 4:
				// Mode 2 gives altitude change per one hundredth of the distance, i.e. 100*dz/d,
				// the same slope measure recalculateStats uses. Mode 4 gives altitude change per
				// second of the time gap.
				double dist = mode == 2 ? GeoMath.distance(w1.getLatitude(), w1.getLongitude(), w2.getLatitude(), w2.getLongitude()) / 100 :
					(w2.getTime()-w1.getTime()) / 1000.0;
				if (dist == 0)
					return -1;
				d = (w2.getAltitude() - w1.getAltitude()) / dist; break;
			case 3: d = (w1.getAltitude() + w2.getAltitude()) / 2; break;
			case 5: d=(w1.getAccuracy()+w2.getAccuracy())/2; break;
			// Live tracks bypass interval scaling and use fixed accuracy thresholds. For example,
			// an average of 12 falls below 15 and gives band 1 (dark green); 30 gives band 4
			// (red).
			case -1: 
				double accuracy = (w1.getAccuracy()+w2.getAccuracy())/2;
				if (accuracy<8)
					return 0;
				if (accuracy<15)
					return 1;
				if (accuracy<25)
					return 3;
				return 4;
		}
		// With min=0 and max=10, the interval is 2; a value of 7 gives (7-0)/2=3.5, which
		// truncates to band 3. Values outside the range clamp to 0 or 4.
		int i = (int)((d - min) / itv);
		if (i < 0) i = 0;
		else if (i > 4) i = 4;
		return i;
	}

	/**
	 * Adds a (2*space+1) square of tile coordinates centred on (x,y); space 1 gives nine tiles.
	 */
	private void addTilesAround(int z, int x, int y, int space, CoordinateSet result)
	{
		int i, j;
		for (i = -space; i <= space; i++)
			for (j = -space; j <= space; j++)
				result.addCoordinate(x + i, y + j, z);
	}


	private void writeKml(String fileName, String title, String desc)
	{
		File       dstFile = TrackDatabase.getInstance().getKmlFile(fileName+".kml");
		// The failure text is set first so that a missing file or an empty document reports
		// failure with the plain name.
		exportError = "Nothing exported";
		exportedFilePath = fileName;
		if (dstFile == null)
			return;
		ExportDocument doc = buildDocument(fileName, title);
		if (doc == null)
			return;
		// ExportWriter returns an error string, or null on success, which showExportResult turns
		// into the OK message.
		exportError = ExportWriter.exportKml(dstFile, doc, App.getContext(), desc);
		exportedFilePath=dstFile.getAbsolutePath();
	}

	private void writeGpx(String fileName, String title, String desc)
	{
		// Same flow as writeKml, but GPX takes no description argument.
		File       dstFile = TrackDatabase.getInstance().getGpxFile(fileName+".gpx");
		exportError = "Nothing exported";
		exportedFilePath = fileName;
		if (dstFile == null)
			return;
		ExportDocument doc = buildDocument(fileName, title);
		if (doc == null)
			return;
		exportError = ExportWriter.exportGpx(dstFile, doc, App.getContext());
		exportedFilePath=dstFile.getAbsolutePath();
	}

	public double getTotalDistance()
	{
		return totalDistance;
	}
	public double getDistance3D()
	{
		return distance3D;
	}

	/**
	 * Converts the float degree bounds to integer micro-units and unions them with every
	 * sub-track's bounds, recursively.
	 */
	public Rect getMicroBounds()
	{
		Rect rect = new Rect(Waypoint.degreesToMicro(bounds.left), Waypoint.degreesToMicro(bounds.top), Waypoint.degreesToMicro(bounds.right), Waypoint.degreesToMicro(bounds.bottom));
		if (subTracks != null)
		{
			int n = subTracks.size();
			for (int i = 0; i < n; i++)
			{
				Rect r = subTracks.get(i).getMicroBounds();
				if (rect.left > r.left)
					rect.left = r.left;
				if (rect.top > r.top)
					rect.top = r.top;
				if (rect.right < r.right)
					rect.right = r.right;
				if (rect.bottom < r.bottom)
					rect.bottom = r.bottom;
			}
		}
		return rect;
	}
	public int getFlags()
	{
		return flags;
	}
	public int getLineColor()
	{
		return lineColor;
	}

	// Returns the index of the hit vertex, 10000000 + i for the midpoint before vertex i, or -1
	public int hitTest(MapView view, float mx, float my)
	{
		// Rejects the tap cheaply first: the track is skipped when its lat/lon box misses the
		// visible area, or when its projected box is off screen or under 2 px in both directions.
		int n, i;
		if (points == null) return -1;
		RectF br = view.getScreenBoundsinLatLng();
		if (bounds.right < br.left || bounds.left > br.right || bounds.bottom < br.top || bounds.top > br.bottom)
			return -1;
		br = view.getScreenBounds();
		float position[] = new float[2];
		view.latLonToScreenInto(bounds.left, bounds.top, true, position);
		PointF b1 = new PointF(position[0], position[1]);
		view.latLonToScreenInto(bounds.right, bounds.bottom, true, position);
		PointF b2 = new PointF(position[0], position[1]);
		RectF tb = new RectF(Math.min(b1.x, b2.x), Math.min(b1.y, b2.y), Math.max(b1.x, b2.x), Math.max(b1.y, b2.y));
		if (tb.right < br.left || tb.left > br.right || tb.bottom < br.top || tb.top > br.bottom || (tb.width() < 2 && tb.height() < 2))
			return -1;
		n = points.size();
		if (n < 1) return -1;
		int zoom = 28 - view.getZoom();
		double rad=App.getContext().getResources().getDisplayMetrics().ydpi*0.2; // 5mm
		// Hits use a fixed square of ±20 px, checked on each vertex before the midpoint between it
		// and the previous vertex. The first match in point order wins.
		float r2=20.0f;
		for (i = 0; i < n; i++)
		{
			Waypoint wp = points.get(i);
			view.latLonToScreenInto(wp.getLongitude(), wp.getLatitude(), true, position);
			PointF p2 = new PointF(position[0], position[1]);
			if (Math.abs(p2.x - mx) < r2 && Math.abs(p2.y - my) < r2)
				return i;
			if (i>0)
			{
				Waypoint w=points.get(i-1);
				view.latLonToScreenInto(w.getLongitude(), w.getLatitude(), true, position);
				PointF p1=new PointF((position[0]+p2.x)/2, (position[1]+p2.y)/2);
				if (Math.abs(p1.x - mx) < r2 && Math.abs(p1.y - my) < r2)
					return i+10000000;
			}
		}
		return -1;
	}

	/**
	 * Takes a hitTest result and the new screen position. A plain index moves that vertex. An
	 * index of 10000000+v inserts a new vertex between v-1 and v and returns v, so later drags
	 * move the new point as an ordinary vertex.
	 */
	public int moveOrInsertVertex(MapView view, int index, float x, float y) 
	{
		int v=index>=10000000 ? index-10000000 : index; 
		if (index<10000000)
		{
			
			// Dragging an end vertex also picks which end later fixes are appended to.
			if (v==0)
				reversed=true;
			if (v==points.size()-1)
				reversed=false;
			if (v>-1 && points!=null && v<points.size())
			{
				Waypoint op=points.get(v);
				PointF newPos=new PointF(x, y);
				double[] gc=new double[2];
				view.screenToLatLon(newPos.x, newPos.y, gc);
				op.setLatitude(gc[1]);
				op.setLongitude(gc[0]);
				// Bounds only widen to take in the new position; they are not recomputed from the
				// remaining points.
				if (bounds.left>(float)gc[0])
					bounds.left=(float)gc[0];
				if (bounds.right<(float)gc[0])
					bounds.right=(float)gc[0];
				if (bounds.top>(float)gc[1])
					bounds.top=(float)gc[1];
				if (bounds.bottom<(float)gc[1])
					bounds.bottom=(float)gc[1];
				// Paths are rebuilt right away so the moved vertex shows on the next draw.
				rebuildPaths(view);
			}
		}
		else
		{
			if (v>-1 && points!=null && v<points.size())
			{
				Waypoint op=points.get(v);
				Waypoint pvx=points.get(v-1);
				Waypoint np=new Waypoint();
				np.setLatitude((op.getLatitude()+pvx.getLatitude())/2);
				np.setLongitude((op.getLongitude()+pvx.getLongitude())/2);
				// Altitude keeps the average of its neighbours; latitude and longitude are then
				// replaced by the touch position.
				np.setAltitude((op.getAltitude()+pvx.getAltitude())/2);
				// Inserting at v shifts the old vertex v to v+1, so the new point sits between the
				// two endpoints of the touched segment.
				points.add(v, np);
				PointF newPos=new PointF(x, y);
				double[] gc=new double[2];
				view.screenToLatLon(newPos.x, newPos.y, gc);
				np.setLatitude(gc[1]);
				np.setLongitude(gc[0]);
				if (bounds.left>(float)gc[0])
					bounds.left=(float)gc[0];
				if (bounds.right<(float)gc[0])
					bounds.right=(float)gc[0];
				if (bounds.top>(float)gc[1])
					bounds.top=(float)gc[1];
				if (bounds.bottom<(float)gc[1])
					bounds.bottom=(float)gc[1];
				rebuildPaths(view);
				index = v;
		}
		}
		return index;
	}
	/**
	 * Needs at least two points in this track itself; sub-track points alone do not make a
	 * document.
	 */
	ExportDocument buildDocument(String filename, String title)
	{
		ExportPlacemark placemark = null;
		ExportDocument  doc = null;
		if (getPointCount() - 1 <= 0)
			return null;
		placemark = toPlacemark(title);
		doc = new ExportDocument();
		doc.tracks.add(placemark);
		doc.creator = "TopNavigator Android";
		return doc;
	}

	public void setTotalDistance(double d)
	{
		totalDistance = d;
	}
	public void setTouchPoint(float x, float y)
	{
		touchX = x;
		touchY = y;
		touchActive = true;
	}
	public void setLineColor(int color)
	{
		this.lineColor = color;
	}
	/**
	 * Collects every map tile a band around the track passes through at the given zoom; space<0
	 * picks a margin from the screen size.
	 */
	public void collectTiles(int zoom, int space, CoordinateSet result)
	{
		CoordinateSet tiles = new CoordinateSet();
		int i, n = points.size();
		int rx = MapView.getInstance().getWidth();
		int ry = MapView.getInstance().getHeight();
		// For a 1080×1920 view, 1920*0.6/256 = 4.5, which truncates to 4, so each crossed tile
		// brings a 9×9 block.
		if (space < 0)
			space = (int)(Math.max(rx, ry) * 0.6 / 256);
		// Converts the zoom to the level used by tileXAtZoom/tileYAtZoom, the same 28-minus rule
		// that rebuildPaths and draw apply to view.getZoom().
		int mapZoom = 28 - zoom;
		for (i = 1; i < n; i++)
		{
			Waypoint w1 = points.get(i - 1);
			Waypoint w2 = points.get(i);
			int x1 = w1.tileXAtZoom(mapZoom), y1 = w1.tileYAtZoom(mapZoom), x2 = w2.tileXAtZoom(mapZoom), y2 = w2.tileYAtZoom(mapZoom);
			// Pixel coordinates divided by 256 give the tile column and row of each endpoint.
			int tx1 = x1 / 256, ty1 = y1 / 256, tx2 = x2 / 256, ty2 = y2 / 256;
			// A segment within one column or one row covers a straight run of tiles, so no
			// intersection test is needed.
			if (tx1 - tx2 == 0)
				for (int ty = Math.min(ty1, ty2); ty <= Math.max(ty1, ty2); ty++)
					addTilesAround(zoom, tx1, ty, space, tiles);
			else if (ty1 - ty2 == 0)
				for (int tx = Math.min(tx1, tx2); tx <= Math.max(tx1, tx2); tx++)
					addTilesAround(zoom, tx, ty1, space, tiles);
			else
			{
				float[] crossingPoint1 = new float[2], crossingPoint2 = new float[2];
				char c1, c2;
				// The vertical probe lines start at the top of the first endpoint's tile row and
				// end at the bottom of the second's.
				float starty = ty1 * 256, endy = (ty2 + 1) * 256;
				int minTx = Math.min(tx1, tx2);
				int maxTx = Math.max(tx1, tx2);
				int minTy = Math.min(ty1, ty2);
				int maxTy = Math.max(ty1, ty2);
				for (int tx = minTx; tx <= maxTx; tx++)
				{
					float tileLeft = tx * 256, tileRight = tileLeft + 256;
					// For each column the segment crosses, it is intersected with the column's
					// left and right edges; the rows between the two crossing heights are the
					// tiles it passes through there.
					c1 = GeoMath.crossingOnLine(x1, y1, x2, y2, tileLeft, starty, tileLeft, endy, false, crossingPoint1);
					c2 = GeoMath.crossingOnLine(x1, y1, x2, y2, tileRight, starty, tileRight, endy, false, crossingPoint2);
					int cy1, cy2;
					if (c1 != 0 && c2 != 0)
					{
						cy1 = (int)(crossingPoint1[1] / 256);
						cy2 = (int)(crossingPoint2[1] / 256);
					}
					else
					{
						cy1 = minTy;
						cy2 = maxTy;
					}
					int ty = cy1 < cy2 ? cy1 : cy2;
					int lastTy = cy1 < cy2 ? cy2 : cy1;
					// Crossing rows are clamped to the segment's own row range so a probe hit
					// outside it adds no extra tiles.
					ty = ty < minTy ? minTy : ty;
					lastTy = lastTy > maxTy ? maxTy : lastTy;
					for (int finalTy = ty; finalTy <= lastTy; finalTy++)
						addTilesAround(zoom, tx, finalTy, space, tiles);
				}
			}
		}
		// Tiles are gathered in a local set first, then copied into the caller's set.
		if (tiles.size() > 0)
		{
			Iterator<CoordinateSet.TileKey> iterator = tiles.iterator();
			while (iterator.hasNext())
				result.addItem(iterator.next());
		}
	}
	public void setTrackId(long trackId)
	{
		this.trackId = trackId;
	}

	/**
	 * Sub-tracks are drawn, saved, exported and counted in the stats together with the parent.
	 */
	public void addSubTrack(Track t)
	{
		if (subTracks == null)
			subTracks = new ArrayList<Track>();
		subTracks.add(t);
	}

	/**
	 * The destination is appended to the last sub-track when there is one, so the route ends
	 * there; the start marker copies this track's own first point.
	 */
	public void setNavDest(Waypoint wpdest)
	{
		navDest = wpdest;
		if (subTracks != null && subTracks.size() > 0)
			subTracks.get(subTracks.size() - 1).appendPoint(wpdest);
		else
			appendPoint(wpdest);
		navDest.setIconType(1);
		navDest.labelColor = 0xFF00A2E8;
		navStart = new Waypoint(points.get(0));
		navStart.setIconType(0);
		navStart.labelColor = 0xFF00A2E8;
	}

	/**
	 * Rebuilds the screen Paths for the current view. It runs under the instance lock so
	 * addLocation cannot change the point list mid-build, and it recurses into sub-tracks first.
	 */
	public void rebuildPaths(MapView view) 
	{
		int i, n;
		PointF center;
		synchronized (this)
		{
			if (subTracks!=null)
			{
				int nn=subTracks.size();
				for (i=0;i<nn;i++)
					subTracks.get(i).rebuildPaths(view);
			}
			// Paths are reset rather than replaced, so a track that is now off screen draws
			// nothing instead of its old shape.
			for (i=0;i<5;i++)
			{
				if (paths[i]==null)
					paths[i]=new Path();
				else
					paths[i].reset();
			}
			if (linePaint == null)
			{
				linePaint = new Paint();
				linePaint.setDither(true);
				linePaint.setStyle(Paint.Style.STROKE);
				linePaint.setStrokeJoin(Paint.Join.BEVEL);
				linePaint.setStrokeCap(Paint.Cap.BUTT);
				linePaint.setStrokeWidth(10);
			}
			if (points == null)
				return;
			// Uses the same two-stage visibility test as hitTest; an off-screen or sub-2-pixel
			// track leaves its Paths empty.
			RectF br = view.getScreenBoundsinLatLng();
			if (bounds.right < br.left || bounds.left > br.right || bounds.bottom < br.top || bounds.top > br.bottom)
				return;
			br = view.getScreenBounds();
			center = view.latLonToScreen(bounds.left, bounds.top, false);
			PointF b1 = center;
			center = view.latLonToScreen(bounds.right, bounds.bottom, false);
			PointF b2 = center;
			RectF tb = new RectF(Math.min(b1.x, b2.x), Math.min(b1.y, b2.y), Math.max(b1.x, b2.x), Math.max(b1.y, b2.y));
			if (tb.right < br.left || tb.left > br.right || tb.bottom < br.top || tb.top > br.bottom || (tb.width() < 2 && tb.height() < 2))
				return;
			n = points.size();
			int start = 0, end = n - 1, segmentColor, colorIndex;
			double min, max;
			// Live tracks build only from their newest 3000 points. This start offset is used in
			// the single-colour branch.
			if (live && n > 3000)
				start = n - 3000;
			if (n >= 2)
			{
				int zoom = 28 - view.getZoom();
				float ox = -1, oy = -1;
				// Live tracks always colour by accuracy (-1); other tracks use flags as the colour
				// mode, with 0 meaning one plain colour.
				int mode = live ? -1 : flags;
				// Tilted views, highlighted tracks and mode 0 get one line. draw applies the same
				// test, so paths[0] and screenPoints stay consistent with what it expects.
				if (mode == 0 || view.getTilt() > 0 || isHighlighted())
				{
					PolygonClipper clipper = new PolygonClipper();
					for (i = start; i <= end; i++)
					{
						Waypoint wp = points.get(i);
						// A point is kept only when it moves at least 2 px from the last kept
						// point, which thins out dense recordings before clipping.
						PointF pos = view.pixelToScreen(wp.tileXAtZoom(zoom), wp.tileYAtZoom(zoom), false);
						if (i == start)
						{
							clipper.addPoint(pos);
							ox = pos.x;
							oy = pos.y;
						}
						else if (Math.abs(ox - pos.x) >= 2 || Math.abs(oy - pos.y) >= 2)
						{
							clipper.addPoint(pos);
							ox = pos.x;
							oy = pos.y;
						}
					}
					if (clipper.getPointCount() >= 2)
					{
						// Clips the thinned polyline to the screen rectangle; fewer than two
						// surviving points leaves paths[0] empty.
						clipper.clipToRect(true, br);
						int sz = clipper.getPointCount();
						if (sz >= 2)
						{
							PointF lastPt = clipper.getPoint(0);
							if (-(view.getZoom() - 18) < 1)
							{
							}

							screenPoints = new PointF[sz];
							screenPoints[0] = lastPt;
							paths[0].moveTo(lastPt.x, lastPt.y);
							for (i = 1; i < sz; i++)
							{
								PointF pt = clipper.getPoint(i);
								screenPoints[i] = pt;
								paths[0].lineTo(pt.x, pt.y);
							}
						}
					}
				}
				else
				{
					// Colour mode: the first segment fixes the starting band, and a -1 result
					// falls back to band 0.
					Waypoint w1 = points.get(0);
					Waypoint w2 = points.get(1);
					// The min/max come from the last recalculateStats call; a stale or default
					// range shifts every band.
					switch (mode)
					{
						case  1: min = getMinSpeed(); max = getMaxSpeed(); break;
						case  2: min = getMinSlope(); max = getMaxSlope(); break;
						case  3: min = getMinAltitude();  max = getMaxAltitude(); break;
						case  4: min = getMinVerticalSpeed();  max = getMaxVerticalSpeed(); break;
						case  5: min = getMinAccuracy(); max = getMaxAccuracy(); break;
						case -1: min =   0; max = 10; break;
						default: min =   0; max =  0; break;
					}
					colorIndex = segmentColorIndex(w1, w2, mode, min, max);
					if (colorIndex == -1)
						colorIndex = 0;
					PointF pos1, pos2;
					pos1 = view.pixelToScreen(w1.tileXAtZoom(zoom), w1.tileYAtZoom(zoom), false);
					pos2 = view.pixelToScreen(w2.tileXAtZoom(zoom), w2.tileYAtZoom(zoom), false);
					paths[colorIndex].moveTo(pos1.x, pos1.y);
					paths[colorIndex].lineTo(pos2.x, pos2.y);				
					int tp = 1, p;
					for (i = 2; i < n; i++)
					{
						w1 = points.get(tp); w2 = points.get(i);
						// Points within 100 micro-units of the last kept point on both axes are
						// skipped, and tp stays at that kept point, so short jitter merges into
						// the next real step.
						if (Math.abs(w2.getLonMicro() - w1.getLonMicro()) < 100 && Math.abs(w2.getLatMicro() - w1.getLatMicro()) < 100)
							continue;
						segmentColor = segmentColorIndex(w1, w2, mode, min, max);
						// A segment in the same band (or with no band) extends the current
						// sub-path with lineTo; a change starts a new sub-path in the new band's
						// Path from the previous kept point, so the line stays joined across
						// colours.
						if (segmentColor == colorIndex || segmentColor == -1)
						{
							p = i;
							pos2 = view.pixelToScreen(w2.tileXAtZoom(zoom), w2.tileYAtZoom(zoom), false);
							paths[colorIndex].lineTo(pos2.x, pos2.y);
						}
						else
						{
							p = i;
							pos1 = view.pixelToScreen(w1.tileXAtZoom(zoom), w1.tileYAtZoom(zoom), false);
							pos2 = view.pixelToScreen(w2.tileXAtZoom(zoom), w2.tileYAtZoom(zoom), false);
							paths[segmentColor].moveTo(pos1.x, pos1.y);
							paths[segmentColor].lineTo(pos2.x, pos2.y);
							colorIndex = segmentColor;
						}
						tp = p;
					}
				}
			}
		}
	}
	/**
	 * Draws sub-tracks first, then this track's Paths, navigation markers and, when highlighted,
	 * the editing overlay. It relies on rebuildPaths having run for the current view.
	 */
	public void draw(MapView view, Canvas canvas, float scale, float px1m)
	{
		int i, n;
		if (subTracks!=null)
		{
			n=subTracks.size();
			RectF br=new RectF();
			br.set(bounds);
			for (i=0;i<n;i++)
			{
				subTracks.get(i).draw(view,canvas,scale, px1m);
			}
		}
		if (linePaint != null)
		{
			synchronized (this)
			{
				int mode=live ? -1 : flags;
				if (mode != 0 && view.getTilt() <= 0 && !isHighlighted())
				{
					// lineStyle 0 doubles the width in colour mode, so a width of 10 draws 20 px
					// bands; round caps hide the joints between separate sub-paths.
					linePaint.setStrokeWidth(lineStyle == 0 ? (lineWidth*2) : lineWidth);
					linePaint.setStrokeCap(Paint.Cap.ROUND);
					for (i=0;i<5;i++)
					{
						if (paths[i]!=null && !paths[i].isEmpty())
						{
							// 0xb3ffffff keeps the RGB and lowers alpha to 0xb3, so overlapping
							// bands stay partly see-through.
							linePaint.setColor(PATH_COLORS[i]&0xb3ffffff);
							canvas.drawPath(paths[i], linePaint);
						}
					}
				}
				else
				{
					linePaint.setStrokeCap(Paint.Cap.BUTT);
					if (paths[0]!=null && !paths[0].isEmpty())
					{
						// Live tracks draw green and, when highlighted, thin to 4 px; other tracks
						// use their own colour and width.
						linePaint.setColor(live ? 0xFF00FF00 : lineColor);
						linePaint.setStrokeWidth(highlighted ? (live ? 4 : lineWidth) : (live ? 10 : lineWidth));
						for (i=1;i<screenPoints.length;i++)
							canvas.drawLine(screenPoints[i-1].x, screenPoints[i-1].y, 
											screenPoints[i].x, screenPoints[i].y, linePaint);
					}
					
				}
			}
		}
		if (navDest != null)
			navDest.draw(view, canvas, scale, view.getScaleDraw(), true);
		if (navStart != null)
			navStart.draw(view, canvas, scale, view.getScaleDraw(), true);
		int zoom=28-view.getZoom();
		if (isHighlighted())
		{
			// While a touch is active, a dashed guide runs from the end that receives new points
			// (the first point when reversed, otherwise the last) to the touch position.
			if (touchActive)
			{
				linePaint.setColor(0xFF00FF00);
				if (points.size()>0)
				{
					Waypoint wpt=points.get(reversed ? 0 : points.size()-1);
					PointF loc=view.pixelToScreen(wpt.tileXAtZoom(zoom), wpt.tileYAtZoom(zoom), false);
					linePaint.setPathEffect(dashEffect);
					canvas.drawLine(loc.x, loc.y, touchX, touchY, linePaint);
					linePaint.setPathEffect(null);
				}
				// markerPaint exists only while highlighted, since setHighlighted(true) creates
				// it; this block runs only in that state.
				canvas.drawCircle(touchX, touchY, 5, markerPaint);
			}
			n = points.size();
			int start=0,end=n;
			if (live && n > 3000)
				start = end - 3000;
			for (i=start; i<end; i++)
			{
				Waypoint wp = points.get(i);
				PointF center;
				center = view.pixelToScreen(wp.tileXAtZoom(zoom), wp.tileYAtZoom(zoom), false);
				// The append end is red, the other end grey, and inner vertices cyan, matching the
				// end chosen by reversed.
				if ((reversed && i==0) || (!reversed && i==n-1))
					markerPaint.setColor(0xFFFF0000);
				else if ((!reversed && i==0) || (reversed && i==n-1))
					markerPaint.setColor(0xFF888888);
				else
					markerPaint.setColor(0xFF00FFFF);
				canvas.drawCircle(center.x, center.y, 5, markerPaint);
				// A black cross is drawn at each segment midpoint: these are the insert handles
				// that hitTest reports as 10000000+i.
				if (i>start)
				{
					Waypoint wb=points.get(i-1);
					PointF prevc=view.pixelToScreen(wb.tileXAtZoom(zoom), wb.tileYAtZoom(zoom), false);
					center.set((prevc.x+center.x)/2, (prevc.y+center.y)/2);
					markerPaint.setColor(0xFF000000);
					int size=(int)(5*1.5);
					canvas.drawLine(center.x-size, center.y, center.x+size, center.y, markerPaint);
					canvas.drawLine(center.x, center.y-size, center.x, center.y+size, markerPaint);
				}
			}
		}
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public void startKmlExport(String filename, String title, String desc)
	{
		exportMode = 2;
		exportName=filename;
		exportTitle=title;
		exportSource=desc;
		runExportInBackground();
	}
	/**
	 * Turning highlight on creates the marker paint once, with a white glow scaled by the
	 * zoom-scale preference; turning it off drops the paint.
	 */
	public void setHighlighted(boolean b)
	{
		highlighted  = b;
		if (highlighted)
		{
			if (markerPaint == null)
			{
				markerPaint = new Paint();
				markerPaint.setDither(true);
				markerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
				markerPaint.setColor(0xFF00FFFF);
				markerPaint.setStrokeWidth(2);
				markerPaint.setShadowLayer(5.0f*Preferences.getZoomScaleValue()/100f, 0.0f, 0.0f, 0xFFFFFFFF);
			}
		}
		else if (markerPaint != null)
		{
			markerPaint = null;
		}
	}
	/**
	 * Wraps a coordinate in a synthetic Location with zero altitude, speed and bearing, accuracy 1
	 * and the current time. The first point always resets the bounds and bypasses the filter.
	 */
	public boolean addPoint(double lon, double lat, boolean compute)
	{
		Location loc=new Location("user");
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setAltitude(0);
		loc.setTime(System.currentTimeMillis());
		loc.setAccuracy(1);
		loc.setSpeed(0);
		loc.setBearing(0);
		if (points.size() == 0)
		{
			bounds.set((float)loc.getLongitude(), (float)loc.getLatitude(), (float)loc.getLongitude(), (float)loc.getLatitude());
			return addLocation(loc, true);
		}
			
		return addLocation(loc, compute);
	}
	/**
	 * Returns true on the first of three tests that passes: the projected track box lies inside
	 * the rectangle, a vertex lies inside it, or a segment crosses one of its four edges.
	 */
	public boolean intersects(MapView view, RectF screenBounds)
	{
		PointF center;
		center = view.latLonToScreen(bounds.left, bounds.top, true);
		PointF b1 = center;
		center = view.latLonToScreen(bounds.right, bounds.bottom, true);
		PointF b2 = center;
		RectF tb = new RectF(Math.min(b1.x, b2.x), Math.min(b1.y, b2.y), Math.max(b1.x, b2.x), Math.max(b1.y, b2.y));
		if (screenBounds.contains(tb))
			return true;
		int i, nCoord = points.size();
		for (i = 0; i < nCoord; i++)
		{
			Waypoint wp = points.get(i);
			center = view.latLonToScreen(wp.getLongitude(), wp.getLatitude(), true);
			PointF pt = center;
			if (screenBounds.contains(pt.x, pt.y))
				return true;
		}
		Waypoint wp = points.get(0), wp2;
		PointF previous = view.latLonToScreen(wp.getLongitude(), wp.getLatitude(), true);
		for (i = 1; i < nCoord; i++)
		{
			wp2 = points.get(i);
			center = view.latLonToScreen(wp2.getLongitude(), wp2.getLatitude(), true);
			PointF current = center;
			if (segmentsIntersect(previous, current, screenBounds.left, screenBounds.top, screenBounds.left, screenBounds.bottom))
				return true;
			if (segmentsIntersect(previous, current, screenBounds.left, screenBounds.bottom, screenBounds.right, screenBounds.bottom))
				return true;
			if (segmentsIntersect(previous, current, screenBounds.right, screenBounds.bottom, screenBounds.right, screenBounds.top))
				return true;
			if (segmentsIntersect(previous, current, screenBounds.right, screenBounds.top, screenBounds.left, screenBounds.top))
				return true;
			previous = current;
		}
		return false;
	}
	/**
	 * Solves a + r·(b−a) = (X1,Y1) + s·(edge) using the cross product d. Parallel or collinear
	 * segments give d=0 and count as no hit.
	 */
	boolean segmentsIntersect(PointF a, PointF b, float X1, float Y1, float X2, float Y2)
	{
		float aX = b.x-a.x, aY = b.y-a.y, bX = X2-X1, bY = Y2-Y1, d = -bX*aY+aX*bY, r, s;
		if (d == 0) return false;
		// For example, a=(0,0), b=(2,2) against the edge (0,2)–(2,0) gives d=−8, r=0.5 and s=0.5,
		// so they cross at (1,1).
		r = ( aX*(a.y-Y1)-aY*(a.x-X1))/d; 
		s = (-bY*(a.x-X1)+bX*(a.y-Y1))/d;
		return (r >= 0f && r <= 1f && s >= 0f && s <= 1f);
	}

	/**
	 * Adds a fix under the instance lock. It returns false when a live track's filter drops the
	 * fix, and true when the point is stored and also passed to RecordingCache and
	 * LocationTracker.
	 */
	public boolean addLocation(Location l, boolean compute)
	{
		synchronized (this)
		{
			double lon = l.getLongitude(), lat = l.getLatitude();
			// The spacing filter applies only to live tracks that already hold two points, and
			// only when compute is false.
			if (live && points.size() > 1)
			{
				Waypoint pv = points.get(points.size()-1);
				long lps = l.getTime() - pv.getTime();
				// A fix arriving sooner after the last stored point than the GPS time preference
				// allows is dropped before any distance is added.
				if (!compute && lps < Preferences.getGpsTimeAccuracy())
					return false;
				// Each fix that passes the time test adds its distance from the last stored point;
				// the fix is kept once the sum reaches the distance preference.
				double d = GeoMath.distance(pv.getLatitude(), pv.getLongitude(), lat, lon);
				pendingDistance += d;
				if (!compute && pendingDistance < Preferences.getGpsDistAccuracy())
					return false;
				// Reset on every stored point, including forced ones, so the next distance check
				// starts from zero.
				pendingDistance = 0;
			}
			if (bounds.left>(float)lon)
				bounds.left=(float)lon;
			if (bounds.right<(float)lon)
				bounds.right=(float)lon;
			if (bounds.top>(float)lat)
				bounds.top=(float)lat;
			if (bounds.bottom<(float)lat)
				bounds.bottom=(float)lat;
			// With reversed set, fixes are prepended so they extend the first vertex, matching the
			// end marked red in draw.
			if (!reversed)
				points.add(new Waypoint(l));
			else
				points.add(0, new Waypoint(l));
			RecordingCache.recordLocation(l);
			LocationTracker.record(l);
		}
		return true;
	}

	/**
	 * Saves sub-tracks first as filename_0, filename_1 and so on, then this track. A track with
	 * fewer than two own points returns false without touching its old record.
	 */
	public boolean saveToDatabase(String filename, boolean onFlash)
	{
		if (subTracks!=null)
		{
			int n=subTracks.size();
			RectF br=new RectF();
			br.set(bounds);
			for (int i=0;i<n;i++)
			{
				subTracks.get(i).saveToDatabase(filename+"_"+String.valueOf(i), onFlash);
			}
		}
		int p = getPointCount()-1;
		if (p <= 0)
			return false;
		// An existing record is deleted and a new one is inserted, so trackId changes on every
		// save.
		if (trackId>-1L)
			TrackDatabase.getInstance().deleteTrack((int)trackId, true);
		trackId = TrackDatabase.getInstance().insertTrack(filename, p + 1, getTotalDistance(), lineColor, lineWidth, flags);
		// The new id is passed to HerrcoTrackDatabase before the failure check, so a negative id
		// is passed on as well.
		HerrcoTrackDatabase.setTrackId(trackId);
		if (trackId < 0)
			return false;
		// Points are simplified according to the generalize preference while being written under
		// the new id.
		PolylineSimplifier.simplifyAndExport(Preferences.getGeneralizeMode(), points, true, trackId, onFlash);
		return true;
	}
	/**
	 * Counts each sub-track as one point fewer than it holds when sizing the route. For example,
	 * 10 own points plus sub-tracks of 5 and 4 gives 10+4+3=17. The stored style is
	 * 1+lineStyle*10, so style 1 is stored as 11.
	 */
	public boolean saveAsRoute(String name, boolean onFlash, long folderId)
	{
		long rid=-1;
		int sz=points.size();
		if (subTracks!=null)
		{
			int n=subTracks.size();
			for (int i=0;i<n;i++)
				sz+=subTracks.get(i).getPointCount()-1;
		}
		rid=TrackDatabase.getInstance().insertRoute(name, sz, getTotalDistance(), lineColor, lineWidth, 1+lineStyle*10);
		if (rid>-1)
		{
			if (TrackDatabase.getInstance().insertRoutePoints(rid, this))
				return onFlash ? true : true;
		}
		return false;
	}
	public int getLineWidth()
	{
		return lineWidth;
	}

	/**
	 * Gathers one export segment from this track and one from each sub-track with at least two
	 * points; it returns null when none qualify, and buildDocument then adds that null to the
	 * document.
	 */
	public ExportPlacemark toPlacemark(String desc)
	{
		SegmentData      seg = toSegment();
		ExportPlacemark placemark = new ExportPlacemark();
		placemark.color = lineColor;
		placemark.width = lineWidth;
		if (seg != null)
			placemark.segments.add(seg);
		if (subTracks != null)
		{
			int n = subTracks.size();
			RectF br = new RectF();
			br.set(bounds);
			for (int i = 0; i < n; i++)
			{
				seg = subTracks.get(i).toSegment();
				if (seg != null)
					placemark.segments.add(seg);
			}
		}
		if (placemark.segments.size() == 0)
			placemark = null;
		else
		{
			placemark.description = desc;
			placemark.name = name;
		}
		return placemark;
	}
	/**
	 * Merges two tracks at their closest endpoints into a new, saved, non-live track. This track
	 * is written first and the other follows, each turned round as needed so the nearest pair
	 * meets in the middle.
	 */
	public Track joinWith(Track track)
	{
		int cp=points.size();
		int ct=track.points.size();
		Waypoint wp1=points.get(0);
		Waypoint wp2=points.get(cp-1);
		Waypoint wp3=track.points.get(0);
		Waypoint wp4=track.points.get(ct-1);
		int d13=(int)GeoMath.distance(wp1.getLatitude(), wp1.getLongitude(), wp3.getLatitude(), wp3.getLongitude())*1000;
		int d24=(int)GeoMath.distance(wp2.getLatitude(), wp2.getLongitude(), wp4.getLatitude(), wp4.getLongitude())*1000;
		int d23=(int)GeoMath.distance(wp2.getLatitude(), wp2.getLongitude(), wp3.getLatitude(), wp3.getLongitude())*1000;
		int d14=(int)GeoMath.distance(wp1.getLatitude(), wp1.getLongitude(), wp4.getLatitude(), wp4.getLongitude())*1000;
		boolean invThis=false,invThat=false;
		// Ties go to the first pair checked: d13, then d14, then d23, then d24.
		int minval=Math.min(Math.min(d13, d14), Math.min(d23, d24));
		if (minval==d13)
			invThat=true;
		else if (minval==d14)
		{
		}
		else if (minval==d23)
		{
			invThis=true;
			invThat=true;
		}
		else if (minval==d24)
			invThis=true;
		Track       finalTr;
		// With invThis false, this track is walked backwards from its last point, so its first
		// point ends up at the join. With invThis true, it is walked forwards and its last point
		// ends up at the join.
		finalTr=new Track(points.get((invThis ? 0 : cp-1)));
		int i;
		for (i=1; i<cp; i++)
		{
			wp1 = points.get(invThis ? i : cp - 1 - i);
			finalTr.appendPoint(wp1);
		}
		// invThat true walks the other track forwards from its first point; false starts from its
		// last point. For example, with d14 smallest, the other track's last point follows this
		// track's first point.
		for (i=0; i<ct; i++)
		{
			wp1 = track.points.get(invThat ? i : ct - i - 1);
			finalTr.appendPoint(wp1);
		}
		finalTr.setLineColor(lineColor);
		finalTr.setLineWidth(lineWidth);
		finalTr.setFlags(flags);
		// The joined track is saved under this track's name, with trackId still -1, so it goes in
		// as a new record.
		finalTr.saveToDatabase(name, false);
		return finalTr;
	}
	public void setLineWidth(int lineWidth)
	{
		this.lineWidth = lineWidth;
	}
	/**
	 * Stores a copy of the waypoint at the end and widens the bounds. Unlike addLocation it
	 * ignores reversed, the live filter and the recording hooks.
	 */
	public void appendPoint(Waypoint wp)
	{
		double lon = wp.getLongitude(), lat = wp.getLatitude();
		if (bounds.left>(float)lon)
			bounds.left=(float)lon;
		if (bounds.right<(float)lon)
			bounds.right=(float)lon;
		if (bounds.top>(float)lat)
			bounds.top=(float)lat;
		if (bounds.bottom<(float)lat)
			bounds.bottom=(float)lat;
		points.add(new Waypoint(wp));
	}
	/**
	 * Sets the shared GPX parameters and starts the background export; a second call before the
	 * worker finishes overwrites them.
	 */
	public void startGpxExport(String filename, String title, String desc)
	{
		exportMode = 1;
		exportName=filename;
		exportTitle=title;
		exportSource=desc;
		runExportInBackground();
	}


	/**
	 * Freezing (b=true) makes the track and all its sub-tracks non-live and un-highlighted, which
	 * drops their marker paint.
	 */
	public void setFrozen(boolean b)
	{
		if (subTracks!=null)
		{
			int n=subTracks.size();
			RectF br=new RectF();
			br.set(bounds);
			for (int i=0;i<n;i++)
			{
				subTracks.get(i).setFrozen(b);
			}
		}
		setHighlighted(false);
		live=!b;
	}
	public String getName()
	{
		return name;
	}

	public void setLineStyle(int lineStyle)
	{
		this.lineStyle = lineStyle;
	}
	/**
	 * Indices at or past the end are ignored. Removing the only point also deletes the saved
	 * record (n is the size before removal); the bounds are left as they were.
	 */
	public void removePoint(int index)
	{
		int n = points.size();
		if (n <= 0 || index >= n)
			return;
		points.remove(index);
		if (trackId > -1L && n == 1)
			TrackDatabase.getInstance().deleteTrack((int)trackId, false);
	}
	public boolean isLive()
	{
		return live;
	}
	public long getTrackId()
	{
		return trackId;
	}
	/**
	 * Cuts at index and returns two new non-live tracks that both contain the vertex at index. For
	 * example, n=5 and index=2 give points 0–2 and 2–4. Returns null unless the second half would
	 * get at least two points.
	 */
	public Track[] split(int index)
	{
		int n = points.size();
		if (n <= 1 || index >= n - 1)
			return null;
		Track tr1, tr2;
		int i;
		Waypoint wp1 = points.get(0);
		tr1 = new Track(wp1);
		for (i = 1; i <= index; i++)
		{
			wp1 = points.get(i);
			tr1.appendPoint(wp1);
		}
		tr1.setName(name + "_1");
		tr1.setLineColor(lineColor);
		tr1.setLineWidth(lineWidth);
		// Both halves get id -1 so saving them creates new records instead of replacing this one.
		tr1.setTrackId(-1L);
		tr1.setFlags(flags);
		wp1 = points.get(index);
		tr2 = new Track(wp1);
		for (i = index + 1; i < n; i++)
		{
			wp1 = points.get(i);
			tr2.appendPoint(wp1);
		}
		tr2.setName(name + "_2");
		tr2.setLineColor(lineColor);
		tr2.setLineWidth(lineWidth);
		tr2.setTrackId(-1L);
		tr2.setFlags(flags);
		return new Track[] {tr1, tr2};
	}
	/**
	 * Returns the stored instance, not a copy, so changes to it change the track; indices at or
	 * past the end return null.
	 */
	public Waypoint getPoint(int index)
	{
		int n = points.size();
		if (n <= 0 || index >= n)
			return null;
		return points.get(index);
	}
	public void clearTouch()
	{
		touchX = 0;
		touchY = 0;
		touchActive = false;
	}
	public void setFlags(int flags)
	{
		this.flags = flags;
	}
	public void setType(int type)
	{
		this.type = type;
	}
	public void setMode(int mode)
	{
		this.mode = mode;
	}
	public void setOrder(int order)
	{
		this.order = order;
	}
	/**
	 * Builds a frozen copy of this track: waypoints are copied through the Waypoint copy
	 * constructor, sub-tracks are converted recursively, and style fields are carried over.
	 * trackId, reversed and highlight are not copied.
	 */
	public Track toLayer()
	{
		Track layer = new Track(points.get(0));
		for (int i = 1; i < points.size(); i++)
			layer.appendPoint(points.get(i));
		if (subTracks != null)
			for (int i = 0; i < subTracks.size(); i++)
				layer.addSubTrack(subTracks.get(i).toLayer());
		layer.setName(name);
		layer.setLineColor(lineColor);
		layer.setLineWidth(lineWidth);
		layer.setLineStyle(lineStyle);
		layer.setFlags(flags);
		layer.setType(type);
		layer.setMode(mode);
		layer.setOrder(order);
		layer.setFrozen(true);
		return layer;
	}
	public boolean isHighlighted()
	{
		return highlighted;
	}
	public int getPointCount()
	{
		return points == null ? 0 : points.size();
	}

	public ArrayList<Waypoint> getPoints()
	{
		return points;
	}
	public ArrayList<Track> getSubTracks()
	{
		return subTracks;
	}
	
	/**
	 * Recomputes every statistic, starting from sentinel values so "not set yet" can be told apart
	 * from a real minimum or maximum. Sub-tracks are folded in first, then this track's own steps.
	 */
	public void recalculateStats()
	{
		totalDistance = 0;
		distance3D = 0;
		// The sentinels are -10000 for altitude and speed, -1000000 for slope and vertical speed,
		// and -1 for accuracy and times. With fewer than two own points and no sub-tracks they
		// remain and are returned by the getters.
		minAltitude = -10000;
		maxAltitude = -10000;
		totalAscent = 0;
		totalDescent = 0;
		maxSpeed = -10000;
		minSpeed = -10000;
		endTime = -1;
		startTime = -1;
		minSlope = -1000000; 
		maxSlope = -1000000; 
		minVerticalSpeed = -1000000; 
		maxVerticalSpeed = -1000000; 
		minAccuracy = -1; 
		maxAccuracy = -1; 
		// Sums add up over sub-tracks, and extremes take the widest range, ignoring a side that
		// still holds its sentinel.
		if (subTracks!=null)
		{
			for (int i = 0;i < subTracks.size();i++)
			{
				subTracks.get(i).recalculateStats();
				totalDistance += subTracks.get(i).totalDistance;
				distance3D += subTracks.get(i).distance3D;
				totalAscent += subTracks.get(i).totalAscent;
				totalDescent += subTracks.get(i).totalDescent;

				if (maxAltitude == -10000 || maxAltitude < subTracks.get(i).maxAltitude)
					maxAltitude = subTracks.get(i).maxAltitude;
				if (minAltitude == -10000 || minAltitude > subTracks.get(i).minAltitude)
					minAltitude = subTracks.get(i).minAltitude;
				if (maxSpeed == -10000 || maxSpeed < subTracks.get(i).maxSpeed)
					maxSpeed = subTracks.get(i).maxSpeed;
				if (minSpeed == -10000 || minSpeed > subTracks.get(i).minSpeed)
					minSpeed = subTracks.get(i).minSpeed;
				if (minSlope == -1000000 || minSlope > subTracks.get(i).minSlope)
					minSlope = subTracks.get(i).minSlope;
				if (maxSlope == -1000000 || maxSlope < subTracks.get(i).maxSlope)
					maxSlope = subTracks.get(i).maxSlope;
				if (minVerticalSpeed == -1000000 || minVerticalSpeed > subTracks.get(i).minVerticalSpeed)
					minVerticalSpeed = subTracks.get(i).minVerticalSpeed;
				if (maxVerticalSpeed == -1000000 || maxVerticalSpeed < subTracks.get(i).maxVerticalSpeed)
					maxVerticalSpeed = subTracks.get(i).maxVerticalSpeed;
				if (minAccuracy == -1 || minAccuracy > subTracks.get(i).minAccuracy)
					minAccuracy = subTracks.get(i).minAccuracy;
				if (maxAccuracy == -1 || maxAccuracy < subTracks.get(i).maxAccuracy)
					maxAccuracy = subTracks.get(i).maxAccuracy;
					
				// The start time comes from the first sub-track with one; the end time is
				// overwritten by each later sub-track and then by this track's last own point.
				if (startTime == -1)
					startTime = subTracks.get(i).startTime;
				
				endTime = subTracks.get(i).endTime;
			}
		}
		int i,n;
		n = getPointCount();
		// Own steps need at least two points; each step compares a point with the one before it.
		if (n >= 2)
		{
			Waypoint wp = points.get(0);
			double oldLon=wp.getLongitude();
			double oldLat=wp.getLatitude();
			double oldAlt=wp.getAltitude();
			long   oldTime=wp.getTime();
			if (startTime == -1)
				startTime = oldTime;
			double oldSpd = wp.getSpeedKmh();
		    if (maxAltitude==-10000) maxAltitude = oldAlt;
		    if (minAltitude==-10000) minAltitude = oldAlt;
		    if (minSpeed==-10000) minSpeed = oldSpd;
		    if (maxSpeed==-10000) maxSpeed = oldSpd;
		    if (minAccuracy == -1) minAccuracy = wp.getAccuracy();
		    if (maxAccuracy == -1) maxAccuracy = wp.getAccuracy();
		    for (i = 1; i < n; i++)
		    {
		        wp = points.get(i);
		        double lon = wp.getLongitude();
		        double lat = wp.getLatitude();
		        double alt = wp.getAltitude();
		        double spd = wp.getSpeedKmh();
		        double ac = wp.getAccuracy();
		        double d = GeoMath.distance(oldLat, oldLon, lat, lon);
		        long   t = wp.getTime();
		        double dt = t-oldTime;
		        totalDistance += d;
		        double dz = alt-oldAlt;
		        distance3D += Math.sqrt(d*d+dz*dz);
		        if (dz >= 0) totalAscent += dz;
		        if (dz < 0) totalDescent += -dz;
		        // Slope is only taken over steps longer than 5 distance units, so GPS jitter on
		        // near-zero steps does not produce huge grades. A step of 50 with a 5 climb gives
		        // a slope of 10.
		        if (d > 5)
		        {
			        double slope = 100.0*dz / d;
			        if (minSlope == -1000000 || minSlope > slope)
			        	minSlope = slope;
			        if (maxSlope == -1000000 || maxSlope < slope)
			        	maxSlope = slope;
		        }
		        // The time gap is in milliseconds, so 1000*dz/dt is per second: a 5 climb over
		        // 10000 ms gives 0.5.
		        if (dt > 0)
		        {
		        	double verticalSpeed = 1000*dz / dt;
			        if (minVerticalSpeed == -1000000 || minVerticalSpeed > verticalSpeed)
			        	minVerticalSpeed = verticalSpeed;
			        if (maxVerticalSpeed == -1000000 || maxVerticalSpeed < verticalSpeed)
			        	maxVerticalSpeed = verticalSpeed;
		        }
		        if (alt < minAltitude) minAltitude = alt;
		        if (alt > maxAltitude) maxAltitude = alt;
		        if (spd < minSpeed) minSpeed = spd;
		        if (spd > maxSpeed) maxSpeed = spd;
			    if (ac < minAccuracy) minAccuracy = ac;
			    if (ac > maxAccuracy) maxAccuracy = ac;
			    endTime = wp.getTime();
		        oldAlt = alt; 
		        oldLon = lon; 
		        oldLat = lat; 
		        oldTime = t;
		    }
			// When no step qualified, both extremes become 0 rather than keeping the sentinel.
			if (minSlope == -1000000)
			{
				minSlope = maxSlope = 0;
			}
			if (minVerticalSpeed == -1000000)
			{
				minVerticalSpeed = maxVerticalSpeed = 0;
			}
			// Milliseconds converted to seconds, clamped at zero so out-of-order timestamps never
			// give a negative duration.
			durationSeconds = (endTime-startTime)/1000;
			if (durationSeconds < 0)
				durationSeconds = 0;
		}
		
		
	}


	public double getMinAltitude()
    {   return minAltitude; }
    public double getMaxAltitude()
    {   return maxAltitude; }
    /**
     * Span between the lowest and highest altitude; valid only after recalculateStats.
     */
    public double getAltitudeDifference()
    {   return maxAltitude - minAltitude; }
    public double getTotalAscent()
    {   return totalAscent; }
    public double getTotalDescent()
    {   return totalDescent; }
	/**
	 * Total vertical movement, adding ascent and descent together rather than netting them.
	 */
	public double getTotalClimb()
	{
		return totalAscent+totalDescent;
	}

    public double getMinSpeed()
    {   return minSpeed; }
    public double getAverageSpeed()
    {   
    	// Distance per second multiplied by 3.6, the m/s to km/h factor. For example, 10000 over
    	// 3600 s gives 10.0. It returns 0 when no positive speed was recorded or when the duration
    	// is zero.
    	return (maxSpeed > 0 && durationSeconds > 0) ?  3.6*(totalDistance/durationSeconds) : 0;
   }
    public double getMaxSpeed()
    {   return maxSpeed; }
    
    public double getMinSlope()
    {   
    	return minSlope;
    }   
    public double getMaxSlope()
    {   
    	return maxSlope; 
    }   
    public double getMinVerticalSpeed()
    {   
    	return minVerticalSpeed; 
    }   
    public double getMaxVerticalSpeed()
    {   
    	return maxVerticalSpeed;
    }   
    public double getMinAccuracy()
    {   
    	return minAccuracy;
    }   
    public double getMaxAccuracy()
    {   
    	return maxAccuracy;
    }   
    
    public long getDuration()
    {
    	return durationSeconds;
    }
}
