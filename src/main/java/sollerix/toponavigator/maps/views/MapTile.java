package sollerix.toponavigator.maps.views;

import sollerix.toponavigator.maps.Preferences;
import sollerix.toponavigator.maps.data.TileDownloader;
import sollerix.toponavigator.maps.projection.GeoMath;

import android.graphics.Bitmap;
import android.graphics.Paint;

/**
 * Tracks a single map tile, its bitmap and the thread loading it.
 */
public class MapTile {

	// Image offset
	int offsetX = 0;
	int offsetY = 0;
	
	// Current used tiles
	int zoom = 10;
	
	int tileX = -1;
	
	int tileY = -1;

	// Previous used tiles
	int prevTileX = -1;
	
	int prevTileY = -1;
	int prevZoom = -1;
	
	// Tile provider type
	int mapType = 1;

	// Resulting image
	Bitmap bitmap = null;
	
	// The task loading the images
	Thread loaderThread = null;
	
	// True for persistent loaders
	boolean persistent = false;
	
	// Temporary paint object 
	Paint paint = new Paint();
	
	// Parent view where this tile loader is active
	private MapView mapView = null;
	
	/** Creates a new loader for a tile */
	public MapTile(int z, int x, int y, boolean persist) {
		
		mapType = Preferences.getMapType();
		updateTile(mapType, z, x, y, 0,0);
		persistent = persist;
		paint.setColor(0xFF7092BE);
	}
	
	/** Sets the image resulting from the loader */
	public void setBitmap(Bitmap b)
	{				
		prevZoom = zoom;
		prevTileX = tileX;
		prevTileY = tileY;
		
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			System.gc();
        }
		bitmap = b;
	}
	
	/** Gets the currently loaded tile x position */
	public int getTileX() {
		return tileX;
	}
	
	/** Gets the currently loaded tile y position */
	public int getTileY() {
		return tileY;
	}
	
	/** Gets the currently loaded tile zoom */
	public int getZoom()
	{
		return zoom;
	}
	
	public int getCurrentZoom() {
		
		return zoom;
	}

	public int getMapType() {
		return mapType;
	}
	
	/** Re-configure the loader for a different type of tile provider */
	public void setMapType(int type) {
		
		if (mapType != type) {
			
			setBitmap(null);
			stopLoading();

			mapType = type;
		}
	}
	
	/** Changes the tile handled by this loader */ 
	public void updateTile(int type, int z, int x, int y, int ox, int oy)	{
		
		offsetX = ox;
		offsetY = oy;

		if (mapType != type || 
			z != zoom || 
			x != tileX || 
			y != tileY) {
			
			setMapType(type);

			int maxTile = (int) (GeoMath.tileCount(z) - 1.0);
			
			// Mark as changed when it wasn't reloaded
			if (prevZoom == zoom) {
				prevZoom = z;
			}

			if (prevTileX == tileX) {
				prevTileX = tileX;
			}

			if (prevTileY == tileY) {
				prevTileY = tileY;
			}
			
			zoom = z;
			
			if (x<0 || y<0 || x>maxTile || y>maxTile) {
				
				tileX = -1;			
				tileY = -1;
				
				setBitmap(null);
				stopLoading();
			}else {
				
				tileX = x;			
				tileY = y;
				
				setBitmap(null);
			}
		}
	}
	
	/** Called by a loader thread when it ends: forgets it if it is this tile's loader */
	public void loaderFinished(Thread loader) {
		if (loaderThread == loader && loader != null) {
			loaderThread = null;
			TileDownloader.activeCount--;
		}
	}

	/** Stops the loading process */
	public void stopLoading()
	{
		if (loaderThread != null) {
			loaderThread.interrupt();
			loaderThread = null;
			TileDownloader.activeCount--;
		}
	}
}
