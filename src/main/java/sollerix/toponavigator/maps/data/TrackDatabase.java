/*
 * Stores the user's tracks, routes and waypoints in an SQLite database, and reads and writes
 * cached map tiles on disk. init prepares the storage directories and then builds the one instance
 * that getInstance hands out. Database methods wrap their work in acquire and release, which share
 * a usage counter and close the database when it falls to zero. Tiles are kept in grouped data
 * files, each with a fixed 256-entry index file beside it; writeTile fills them and readTile,
 * hasTile and loadTile read them, with a one-file-per-tile layout as a fallback. Point and track
 * changes on Herrco clients are also passed to HerrcoTrackDatabase.
 */
package sollerix.toponavigator.maps.data;

import sollerix.toponavigator.maps.App;
import sollerix.toponavigator.maps.App.ClientType;
import sollerix.toponavigator.maps.Preferences;
import sollerix.toponavigator.maps.LicenseManager;
import sollerix.toponavigator.maps.herrco.HerrcoTrackDatabase;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Stack;

/**
 * Extends VersionedDatabaseHelper; the onCreate and onUpgrade overrides below define the schema of
 * the tracks, trackpts, routes, routespts, point and tiles tables.
 */
public class TrackDatabase extends VersionedDatabaseHelper{

	/**
	 * Set only by init, so getInstance returns null until init has run.
	 */
	private static TrackDatabase instance = null;
	
	public static TrackDatabase getInstance()  {
		return instance;
	}
	
    /**
     * These paths are filled in by init; before that the getters return empty strings.
     */
    private static String rootDir = "";
    private static String dataDir = "";
    private static String cacheDir = "";
    private static String externalCacheDir = "";

    
    /**
     * Must run before getInstance is used. Directories are prepared first because the constructor
     * reads getRootDir() as the database location.
     */
    @TargetApi(8)
    public static void init(Context context)
	{
		// Tries the external cache first, then the external files directory, then the internal
		// cache, taking the first one that is not null.
		File exCacheDir = context.getExternalCacheDir();
		
		if (exCacheDir == null)
			exCacheDir = context.getExternalFilesDir(null);
		
		if (exCacheDir== null)
			exCacheDir = context.getCacheDir();
    	
		// dataDir is a "data" folder that sits beside the chosen directory, under its parent, and
		// ends with a slash.
		dataDir = ((exCacheDir!= null) ? exCacheDir.getParent():null).toString()+"/data/";
		ensureDir(dataDir, true);
		
		cacheDir = context.getCacheDir().toString();
		ensureDir(cacheDir,true);

		// The root folder and its GPX and KML subfolders sit on external storage. The TML folder
		// is created only when getTmlFile is called.
		rootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		rootDir+="/sollerix/";
		ensureDir(rootDir,true);
		
		ensureDir(TrackDatabase.getRootDir() +"GPX/", true);
		ensureDir(TrackDatabase.getRootDir() +"KML/", true);
		
    	// Constructed only after rootDir is set, because the constructor passes getRootDir() to
    	// the superclass.
    	instance = new TrackDatabase(context);
    	lastCheck=0;
		
    	externalCacheDir = exCacheDir.getAbsolutePath();
    	
	}
    
	/**
	 * Counts callers that are between acquire and release. It is changed only inside the
	 * synchronized acquire and release.
	 */
	private int usageCount = 0;
	
    /**
     * Passes the root directory, the database name "userdata" and schema version 12 to the
     * superclass. Version 12 matches the last step in onUpgrade.
     */
    public  TrackDatabase(Context context) {
    	super(getRootDir(),
                "userdata",
                null,
                12);
    }

   
	/**
	 * The flag is handed to ensureDir as its create argument. With false, a missing directory
	 * gives null, so readers never create folders; with true the folder is created. The file
	 * itself is never created here.
	 */
	private File resolveFile(String path, String filename, boolean erase) 
	{

		if (!ensureDir(path+"/",erase)) return null;
    	return new File(path,filename);
	}

	/**
	 * Returns false only when the path is not a directory and create is false. If mkdirs fails it
	 * just logs and still returns true. It is synchronized on the class, so calls run one at a
	 * time.
	 */
	public static synchronized boolean ensureDir(String path, boolean create)
	{
		boolean result = true;
		File dir = new File(path);
		if (!dir.isDirectory())
		{
			if (create)
			{
				if (!dir.mkdirs())
					Log.e("TravellerLog :: ", "Problem creating Image folder");
			} else
			{
				result = false;
			}
		}
		return result;
	}

	// scrambles the bytes of the value into an 8 digit hex name
	private static String toHexKey(int src, int digits)
	{
	
		// Each of the four bytes is XORed with a fixed byte and printed as two upper-case hex
		// digits, lowest byte first. The name is always 8 characters, and different inputs give
		// different names because XOR with a fixed byte can be undone.
		int X = src &0xff;
		int Y = (src>>8) &0xff;
		int Z = (src>>16)& 0xff;
		int p =  (src>>24)& 0xff;
		
		return String.format("%02X%02X%02X%02X", X ^0xAA,   Y^0xBB,    Z^ 0xCC,  p  ^0xAA);
	}
    
    /**
     * Directory for the one-file-per-tile layout: base dir, map dir, zoom key, X key. readTileFile
     * pairs it with getTileName.
     */
    private static String getTileDir(int type, int Zoom, int X)
    {
    		return getBaseDir()+Preferences.getMapDirName()   +"/"+toHexKey(Zoom,2)+"/"+toHexKey(X,3);
    }

    /**
     * Relative path built from the same keys as getTileDir plus getTileName, without the base and
     * map directories.
     */
    public static String getTileFileName(int type, int Zoom, int X, int Y)
    {
    	return 	 toHexKey(Zoom,2)+"/"+toHexKey(X,3)+"/"+ toHexKey(type,4)+toHexKey(Y,4)+".cti";
    }

    /**
     * Gives the same path as getFolderZoomDir for the same folder and zoom.
     */
    public static String getZoomDir(int type, int Zoom, String folder)
    {
    	return getBaseDir()+folder+"/"+toHexKey(Zoom,2);
    }

    public static String getFolderZoomDir(String folder, int Zoom)
    {
    	return getBaseDir()+folder+"/"+toHexKey(Zoom,2);
    }
  
	public static long lastCheck = 0;
    
    /**
     * Two 8-character keys give a 16-character name plus ".cti".
     */
    private static String getTileName(int type,  int Y)
    {
    	return "" + toHexKey(type,4)+toHexKey(Y,4)+".cti";
    }

    // tiles are grouped in blocks of 16x16 per data file
    private static String getTileGroupDir(int type, int Zoom, int X)
    {
    	// Rounds X down to a multiple of 16, e.g. X=37 gives 32, so X values 32 to 47 share one
    	// directory.
    	int gX = X - (X % 16);
    	return getBaseDir()+Preferences.getMapDirName()  +"/"+toHexKey(Zoom,2)+"/"+toHexKey(gX,3);
    }
    
    private static String getGroupFileName(int type, int Y)
    {
    	// Y=18 rounds down to 16. The data file is named from the type key and the rounded Y key
    	// plus ".ctb"; its index adds ".idx" to that name.
    	int gY = Y - (Y % 16);
    	return  "" + toHexKey(type,4)+toHexKey(gY,4)+".ctb";
    	
    }   
    
    /**
     * Walks the tree with an explicit stack instead of recursion. res[0] receives the number of
     * filled entries across all .idx files of at least 2048 bytes, and res[1] the total byte
     * length of every file, .idx files included. Returns 1 when path exists; otherwise it returns
     * 0 and leaves res untouched. res must hold at least two elements.
     */
    public static int scanCache(String path, long[]res)
    {
    	int result = 0;
    	File root = new File(path);
    	if (root.exists())
    	{
    		
    		Stack<File>paths = new Stack<File>(); 
    		paths.clear();
    		paths.push(root);
    		
    		res[0] = 0;
    		res[1] =0;
    		
    		// 2048 bytes is a full index table: 256 entries of 8 bytes each. Smaller .idx files
    		// still add to the size total but not to the tile count.
    		byte[] buff = new byte[2048];
    		
    		while (!paths.isEmpty())
    		{
    			File cd = paths.pop();
    			File[] files = cd.listFiles();
    			for (int i=0;i<files.length;i++)
    			{
    				if (files[i].isDirectory())
    				{
    					paths.push(files[i]);
    					continue;
    				} 
    				if (files[i].getAbsolutePath().endsWith(".idx"))
    				{
    					if (files[i].length()>= buff.length)
    					{
    						
			    			try {
				    			RandomAccessFile indexIn; 
									indexIn = new RandomAccessFile(files[i], "r");
					    			indexIn.read(buff);
					    			indexIn.close();
									for (int j=0;j<256;j++)
									{
										// Each entry is two big-endian ints, the layout
										// RandomAccessFile.writeInt produces in writeTile. An
										// entry counts when its offset is not negative and its
										// size is positive; it is not checked against the data
										// file length as readTile does.
										int curOffset = readInt(buff,j*8);
										int curSize = readInt(buff,j*8+4);
										if (curOffset >=0 && curSize > 0)
										{
											res[0]++;
										}
									};
					    			
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								} finally {
					    			
								}
    					}
    				}
    				res[1]+=files[i].length();
    			}
    		}
    		result=1;
    	};
    	return result;
    }

    // returns null unless the image is larger than the requested size
    public static Bitmap decodeScaledBitmap(String path, int maxWidth, int maxHeight)
    {
    	Bitmap result = null;
    	try {
    		// Only the longer side is checked, against the larger of the two limits. maxWidth 1000
    		// and maxHeight 800 give maxSize 1000.
    		int maxSize = Math.max(maxWidth, maxHeight);
    		if (maxSize > 0)
    		{
    			BitmapFactory.Options options = new BitmapFactory.Options();
    			// This first pass reads only the dimensions, without allocating pixels.
    			options.inJustDecodeBounds = true;
    			BitmapFactory.decodeFile(path, options);
    			int width = options.outWidth;
    			int height = options.outHeight;
    			int largest = Math.max(width, height);
    			if (largest > maxSize)
    			{
    				// Halves the longer side while half of it still reaches maxSize. For 4000×3000
    				// with maxSize 1000: 4000 becomes 2000 (sample 2), then 1000 (sample 4), then
    				// stops, so the decode comes out near 1000×750. A 1500-wide image stops at
    				// sample 1 and is decoded at full size in the else branch.
    				int sampleSize = 1;
    				if (largest == width)
    				{
    					while (width/2 >= maxSize)
    					{
    						width/=2;
    						height/=2;
    						sampleSize*=2;
    					}
    				} else
    				{
    					while (height/2 >= maxSize)
    					{
    						width/=2;
    						height/=2;
    						sampleSize*=2;
    					}
    				}
    				if (sampleSize > 1)
    				{
    					options.inJustDecodeBounds = false;
    					options.inScaled = true;
    					options.inSampleSize = sampleSize;
    					result = BitmapFactory.decodeFile(path, options);
    				} else
    				{
    					result = BitmapFactory.decodeFile(path);
    				}
    			}
    		}
    	} catch (Exception e) {
    	}
    	return result;
    }

    /**
     * Writes label, colour, size and colour mode, and packs hidden and level into istemp as hidden
     * + 10 × level; level 3 hidden gives 31, which getRoute splits back. Returns the number of
     * rows changed (0 when no row has that ROWID), or -1 on any exception. Date, distance,
     * pointsCount and visible are not changed.
     */
    public long updateRoute(PointStyle style)
    {
    	long result = -1;
    	acquire();
    	{
    		try {
    			SQLiteDatabase db = TrackDatabase.this.getWritableDatabase();
    			ContentValues cv = new ContentValues();
    			cv.put("desc", style.label);
    			cv.put("color", style.color);
    			cv.put("size", style.size);
    			cv.put("istemp", (style.hidden?1:0) + 10*style.level);
    			cv.put("render", style.colorMode);
    			result=db.update("routes", cv, "ROWID = ?", new String[]{String.valueOf(style.index)});
    		} catch (Exception e) {
    		} finally
    		{
    		}
    			
    	}
    	release();
    	
    	return result;
    }

    /**
     * Returns the new ROWID, or -1 on error. The row starts visible, with render 0 and the current
     * time in seconds. level is stored as given in istemp, the column that getRoute decodes into
     * level and hidden.
     */
    public long insertRoute(String desc, int  pointsCount, double dist, int color, int size, int level)
    {
    	long result = -1;
    	acquire();

    	{
    		try {
    			SQLiteDatabase db = TrackDatabase.this.getWritableDatabase();
    			ContentValues cv = new ContentValues();
    			cv.put("desc", desc);
    			cv.put("date", PlaceRecord.currentTimeSeconds());
    			cv.put("pointsCount", pointsCount);
    			cv.put("distance", dist);
    			cv.put("visible", 1);
    			cv.put("color", color);
    			cv.put("size", size);
    			cv.put("istemp", level);
    			cv.put("render", 0);
    			result=db.insert("routes", null, cv);
    		} catch (Exception e) {
    			Log.d("STORAGE", e.getMessage());
    		} 
    	}

    	release();
    	return result;
    }

    /**
     * Errors are ignored; a missing ROWID changes nothing.
     */
    public void setRouteVisible(int index, boolean value)
    {
    	acquire();
     	{
    		try {
    			SQLiteDatabase db = TrackDatabase.this.getWritableDatabase();
    			ContentValues cv = new ContentValues();
    			cv.put("visible", value?1:0);
    			db.update("routes", cv, "ROWID = ?", new String[]{String.valueOf(index)});
    		} catch (Exception e) {
    		} finally
    		{
    		}
    			
    	}
    	release();
    }
    
    /**
     * Unlike updateRoute there is no istemp here, because the tracks table has no such column.
     */
    public long updateTrack(PointStyle style)
    {
    	long result = -1;
    	acquire();
    	{
    		try {
    			SQLiteDatabase db = TrackDatabase.this.getWritableDatabase();
    			ContentValues cv = new ContentValues();
    			cv.put("desc", style.label);
    			cv.put("color", style.color);
    			cv.put("size", style.size);
    			cv.put("render", style.colorMode);
    			result=db.update("tracks", cv, "ROWID = ?", new String[]{String.valueOf(style.index)});
    		} catch (Exception e) {
    		} finally
    		{
    		}
    			
    	}
    	release();
    	
    	return result;
    }

    /**
     * The row is found by the point's group id used as ROWID, which getPoints fills from ROWID.
     * The Herrco mirror runs after release and runs even if the local update failed.
     */
    public long updatePoint(Waypoint pt)
    {
    	acquire();
    	long ret = -1;
    	{
    		try {
    			SQLiteDatabase db = TrackDatabase.this.getWritableDatabase();
    			ContentValues cv = new ContentValues();
    			cv.put("pttype", pt.getIconType());
    			cv.put("description", pt.getLabel());
    			cv.put("comment", pt.getDescription());
    			cv.put("lat", pt.getLatitude());
    			cv.put("lon", pt.getLongitude());
    			cv.put("altitude",pt.getAltitude());
    			cv.put("imagepath",pt.getCaption());
    			cv.put("client",pt.getClientType().getCode());
    			
    			ret = db.update("point", cv, "ROWID = ?", new String[]{String.valueOf(pt.getGroupId())});
    		} catch (Exception e) {
    		} finally
    		{
    		}
    	}
    	release();
		if (pt.getClientType() == ClientType.Herrco)
		{
			HerrcoTrackDatabase.setCoordinates(pt.getGroupId(), pt.getLatitude(), pt.getLongitude());	
		}
    	return ret;
    }

    /**
     * client only decides whether the new altitude is also sent to HerrcoTrackDatabase.
     */
    public long updatePointAltitude(ClientType client,  long ptId, double altitude)
    {
    	long ret = -1;
    	acquire();
    	{
    		try {
    			SQLiteDatabase db = TrackDatabase.this.getWritableDatabase();
    			ContentValues cv = new ContentValues();
    			cv.put("altitude", altitude);
    			ret = db.update("point", cv, "ROWID = ?", new String[]{String.valueOf(ptId)});
    		} catch (Exception e) {
    		} finally
    		{
    		}
    	}
    	release();
    	if (client == ClientType.Herrco)
    	{
    		HerrcoTrackDatabase.setAltitude(ptId, altitude);	
    	}
    	return ret;
    }
    
    /**
     * Passes sync=false, so the point is also removed from HerrcoTrackDatabase.
     */
    public void deletePoint(int idx)
    {
   		deletePointAndSync(idx,false); 
    }
    
    /**
     * sync=true skips the HerrcoTrackDatabase removal. That call runs before release, while the
     * usage count still holds.
     */
    public void deletePointAndSync(int idx, boolean sync)
    {
    	acquire();
    	{
    		try {
    			SQLiteDatabase db = TrackDatabase.this.getWritableDatabase();
    			db.delete("point", "ROWID = ?",   new String[]{String.valueOf(idx)});
    		} catch (Exception e) {
    		} finally
    		{
    		}
    	}
    	if (!sync)
    		HerrcoTrackDatabase.removePoint(idx);
    	release();
    }

    /**
     * Does the same index lookup as readTile but never reads image bytes. Returns false for
     * negative coordinates, a missing directory or file, an index shorter than the full table, or
     * an entry that is empty or reaches past the data end.
     */
    public boolean hasTile(int type, int Zoom, int X, int Y)
    {
    	if (X<0 || Y<0) return false;

    	RandomAccessFile indexIn = null;
    	RandomAccessFile dataIn = null;
    	
    	boolean ok = true; 
    	try {
    		File indexFile = resolveFile(getTileGroupDir(type,Zoom,X),getGroupFileName(type, Y)+ ".idx", false); 
    		File dataFile = resolveFile(getTileGroupDir(type,Zoom,X),getGroupFileName(type, Y),false); 

    		if (indexFile == null || dataFile == null)
    		{
    			ok = false;
    		} else
    		{
    			indexIn = new RandomAccessFile(indexFile, "r");
    			dataIn = new RandomAccessFile(dataFile, "r");
    		}
    	} catch (FileNotFoundException e1) {
    			ok = false;
    	}
    	if (ok)
    		try {
    			long dataLength = dataIn.length();
    			if (indexIn.length()<16* 16*8)
    			{
    				
        			System.out.print("invalid Index size");
        			ok = false;
    			}
    			else
    			{
    			
	    			// Offset of this tile's entry in the index. X=37, Y=18 gives 5×16×8 + 2×8 =
	    			// 656, which is record 82.
	    			long rIndex = (X%16)*16*8+((Y%16)*8);
	    			indexIn.seek(rIndex);
	    			int curOffset = indexIn.readInt();
	    			int curSize = indexIn.readInt();
	    			
	    			// An entry is usable only if it is non-empty and lies wholly inside the data
	    			// file.
	    			if (curOffset<0 || curSize <= 0 || curOffset+curSize > dataLength)
	    			{
	        			System.out.print("invalid position");
	        			ok = false;
	    			}  else
	    			{
	    					ok = true;
	    			} 
    			}

    		} catch (FileNotFoundException e) {
    			System.out.print(e.getMessage());
    			e.printStackTrace();
    		} catch (IOException e) {
    			System.out.print(e.getMessage());
    			e.printStackTrace();
			} finally {
    			
    		}
    	try {
			if (dataIn!=null) dataIn.close();
			if (indexIn!=null) indexIn.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
		return ok;
    }

    /**
     * Deletes both group files, so every tile of the 16×16 block that shares them is removed, not
     * just X,Y. resolveFile with false returns null for a missing directory, and then nothing is
     * deleted.
     */
    public void deleteTile(int type, int Zoom, int X, int Y)
    {
    	if (X>=0 && Y>=0)
    	{
    		File indexFile = resolveFile(getTileGroupDir(type,Zoom,X),getGroupFileName(type, Y)+ ".idx", false); 
    		File dataFile = resolveFile(getTileGroupDir(type,Zoom,X),getGroupFileName(type, Y),false); 
    		if (indexFile != null && indexFile.exists())
    			indexFile.delete();
    		if (dataFile != null && dataFile.exists())
    			dataFile.delete();
    	}
    }

    /**
     * Selects by ROWID, so at most one row matches. Returns null when there is no row or on any
     * error. Null colour, size and render columns fall back to fixed defaults of colour constant,
     * 3 and 0.
     */
    public PointStyle getTrack(int index)
    {
    	PointStyle result = null;
    	acquire();
    	{
    		try {
    			SQLiteDatabase db = TrackDatabase.this.getWritableDatabase();
    			Cursor c =db.rawQuery("SELECT ROWID,desc,date,distance,visible,color,size,render FROM tracks WHERE ROWID=? ORDER BY date", new String[]{Integer.toString(index)});
    			if (c.moveToFirst())
    			{
    		            do {
    		            	
    		            	PointStyle style = new PointStyle();
    		            	style.index = c.getInt(0);
    		            	style.label =  c.getString(1);
    		            	style.timestamp = c.getLong(2);
    		            	style.distance = c.getDouble(3);
    		            	style.visible = c.getInt(4)==1;
    		            	style.color = c.isNull(5) ? 0xFFFF00FF : c.getInt(5);
    		            	style.size = c.isNull(6) ? 3: c.getInt(6);
    		            	style.colorMode = c.isNull(7) ? 0: c.getInt(7);
    		            	result = style;
    		            } while (c.moveToNext());
    			}
    			c.close();
    		} catch (Exception e) {
    		} finally
    		{
    		}
    	}
    	release();
    	return result;
    }

    /**
     * Same as getTrack, and also decodes istemp into level and hidden.
     */
    public PointStyle getRoute(int index)
    {
    	PointStyle result = null;
    	acquire();
    	{
    		try {
    			SQLiteDatabase db = TrackDatabase.this.getWritableDatabase();
    			Cursor c =db.rawQuery("SELECT ROWID,desc,date,distance,visible,color,size,istemp,render FROM routes WHERE ROWID=? ORDER BY date", new String[]{Integer.toString(index)});
    			if (c.moveToFirst())
    			{
    		            do {
    		            	
    		            	PointStyle style = new PointStyle();
    		            	style.index = c.getInt(0);
    		            	style.label =  c.getString(1);
    		            	style.timestamp = c.getLong(2);
    		            	style.distance = c.getDouble(3);
    		            	style.visible = c.getInt(4)==1;
    		            	style.color = c.isNull(5) ? 0xFFFF00FF : c.getInt(5);
    		            	style.size = c.isNull(6) ? 3: c.getInt(6);
    		            	if (c.isNull(7))
    		            	{
    		            		style.level = 0;
    		            		style.hidden=false;
    		            	} else
    		            	{
    		            		// level in the tens, flag in the last digit
    		            		int level = c.getInt(7);
    		            		// istemp 31 gives level (31-1)/10 = 3 and hidden true. 30 gives
    		            		// level 3 and hidden false. Any last digit other than 1 reads as
    		            		// not hidden.
    		            		style.level = (level-(level%10))/10;
    		            		style.hidden=(level%10==1);
    		            	}

    		            	style.colorMode = c.isNull(8) ? 0: c.getInt(8);
    		            	result = style;
    		            } while (c.moveToNext());
    			}
    			c.close();
    		} catch (Exception e) {
    		} finally
    		{
    		}
    	}
    	release();
    	return result;
    }
    
    /**
     * Reads the one-file-per-tile layout. It skips as many leading bytes as tileHeader holds,
     * without checking them, and decodes the rest. Returns null when the file is missing or cannot
     * be decoded.
     */
    public Bitmap readTileFile(int type, int Zoom, int X, int Y)
	{
		
			Bitmap result = null;
			File imgfile = new File(getTileDir(type,Zoom,X), getTileName(type, Y));
	    	
			try {
    			if (imgfile.exists()){
    			InputStream in = new FileInputStream(imgfile);
    			in.skip(tileHeader.length);
    			result = BitmapFactory.decodeStream(in);
    			in.close();
    			}
    		} catch (FileNotFoundException e)
    		{
    			e.printStackTrace();
    		}catch (IOException e) {
    			e.printStackTrace();
    		} finally {
    			
    		}
    	

    	
		return result;
	
	}
    
    /**
     * Reads the grouped layout. Returns null for negative coordinates, missing directories or
     * files (resolveFile with false never creates them), an index shorter than the full table, or
     * an entry that is empty or out of range.
     */
    public Bitmap readTile(int type, int Zoom, int X, int Y)
    {
    	if (X<0 || Y<0) return null;
    	Bitmap result = null;

    	RandomAccessFile indexIn = null;
    	RandomAccessFile dataIn = null;
    	
    	boolean ok = true; 
    	try {
    		File indexFile = resolveFile(getTileGroupDir(type,Zoom,X),getGroupFileName(type, Y)+ ".idx", false); 
    		File dataFile = resolveFile(getTileGroupDir(type,Zoom,X),getGroupFileName(type, Y),false); 

    		if (indexFile == null || dataFile == null)
    		{
    			ok = false;
    		} else
    		{
    			indexIn = new RandomAccessFile(indexFile, "r");
    			dataIn = new RandomAccessFile(dataFile, "r");
    		}
    	} catch (FileNotFoundException e1) {
    			ok = false;
    	}
    	if (ok)
    		try {
    			long dataLength = dataIn.length();
    			if (indexIn.length()<16* 16*8)
    			{
        			System.out.print("invalid Index size");
    			}
    			else
    			{
    			
	    			long rIndex = (X%16)*16*8+((Y%16)*8);
	    			indexIn.seek(rIndex);
	    			int curOffset = indexIn.readInt();
	    			int curSize = indexIn.readInt();
	    			
	    			if (curOffset<0 || curSize <= 0 || curOffset+curSize > dataLength)
	    			{
	        			System.out.print("invalid position");
	    			}  else
	    			{
	    				// Reads curSize bytes from the entry's offset and decodes them as a
	    				// bitmap.
	    				dataIn.seek(curOffset);
	    				byte [] temp = new byte[curSize];
	    				dataIn.read(temp);
	    				result = BitmapFactory.decodeByteArray(temp, 0, temp.length);
	    				if (result == null) 
	    					System.out.print("res image == null");
	    			} 
    			}

    		} catch (FileNotFoundException e) {
    			System.out.print(e.getMessage());
    			e.printStackTrace();
    		} catch (IOException e) {
    			System.out.print(e.getMessage());
    			e.printStackTrace();
			} finally {
    			
    		}
    	// Both files are closed here whether the lookup succeeded or not.
    	try {
			if (dataIn!=null) dataIn.close();
			if (indexIn!=null) indexIn.close();
		} catch (IOException e) {
		}
    	
    	return result;

    }

	/**
	 * For types below 4 the tile must lie inside the inclusive per-zoom range from LicenseManager;
	 * otherwise null comes back without touching disk. Then the grouped store is tried, then the
	 * one-file-per-tile layout.
	 */
	public Bitmap loadTile(int type, int Zoom, int X, int Y)
	{
		Bitmap result = null;
		
		if (type<4){
			if (X<LicenseManager.getMinA(Zoom) || X>LicenseManager.getMaxA(Zoom)) return null;
			if (Y<LicenseManager.getMinB(Zoom) || Y>LicenseManager.getMaxB(Zoom)) return null;
		}
		
		result = readTile(type, Zoom, X, Y);
		if (result==null) result = readTileFile(type, Zoom, X, Y);
		return result;
		
	}
	
	// big-endian int
	static int readInt(byte[] src, int offset)
	{
		int result = 0;
		// The first byte is not masked because shifting by 24 pushes its sign-extended bits out.
		// Bytes 00 00 08 00 give 2048.
		result = (src[offset]<<24)|(src[offset+1]&0xFF)<<16|
		(src[offset+2]&0xFF)<<8|(src[offset+3]&0xFF);
		
		return result;
	}
	
	/**
	 * readTileFile skips as many bytes as this array holds.
	 */
	final byte [] tileHeader = new byte []{(byte) 0xEF, (byte) 0x3E, (byte) 0xE3 , (byte) 0xFE};
	
	// index file: 16x16 entries of (offset, size) into the data file
	public synchronized boolean writeTile(byte[] image, int type, int Zoom, int X, int Y, int offset)
	{
		// Synchronized, so two writes on this instance cannot interleave their index updates and
		// appends. resolveFile with true creates the directory, and "rw" mode creates the files.
		RandomAccessFile indexIn = null;
		RandomAccessFile dataIn = null;
		boolean ok = true;
    	try {
    		indexIn = new RandomAccessFile(resolveFile(getTileGroupDir(type,Zoom,X),getGroupFileName(type, Y)+ ".idx", true), "rw");
    		dataIn = new RandomAccessFile(resolveFile(getTileGroupDir(type,Zoom,X),getGroupFileName(type, Y),true), "rw");
    	} catch (FileNotFoundException e) {
    		ok = false;
    	}
    	if (ok && indexIn != null && dataIn!=null)
    		try {
    			int nIndexLength = 0;
    			
    			int dataLength = (int) dataIn.length() ;
    			nIndexLength = (int) indexIn.length();


    			// X=37, Y=18 gives record 5×16 + 2 = 82 and index offset 82×8 = 656.
    			int nRecNo = (X%16)*16+(Y%16);
    			int defOffset = nRecNo*8;
    			// Bytes before offset are not stored: a 1000-byte array with offset 4 stores 996
    			// bytes.
    			int nRecSize = image.length-offset;
    			
    			// When the index is shorter than a full table, a whole new 256-entry table is
    			// written from the start of the file. Every slot is zero except this tile's, which
    			// gets offset 0 and this size.
    			if (nIndexLength < 16*16*8)
    			{
        			for (int i=0;i<16*16;i++)
        			{
            			if (i==nRecNo)
            			{
            				indexIn.writeInt(0);
            				indexIn.writeInt(nRecSize);
    	    			}else
    	    			{
    	    				indexIn.writeInt(0);
    	    				indexIn.writeInt(0);
    	    			}
        			};
    			}
    			else
    			{
    				// With a full table, only this tile's slot is overwritten, with the current
    				// data length (where the append lands) and the size. Bytes stored earlier for
    				// the same tile stay in the data file but are no longer pointed to.
    				indexIn.seek(defOffset);
    				indexIn.seek(defOffset);
    				indexIn.writeInt(dataLength);
    				indexIn.writeInt(nRecSize);
    			}
    			// The index is flushed before the data is appended. If the append then fails, the
    			// entry points past the data end, and readTile and hasTile treat the tile as
    			// missing.
    			indexIn.getFD().sync();
    			indexIn.close();

    			dataIn.seek(dataLength);
    			dataIn.write(image, offset, nRecSize);
    			dataIn.getFD().sync();
    			dataIn.close();
    			ok = true;
    			
    		} catch (FileNotFoundException e) {
    			e.printStackTrace();
    			ok = false;
    		} catch (IOException e) {
    			e.printStackTrace();
    			ok = false;
			} finally {
    			
    		}
    	else
    		ok = false;

    	return ok;
	}
    
    
    /**
     * Runs one statement and ignores any exception. onUpgrade relies on this so that one failing
     * statement, such as adding a column that already exists, does not stop the later steps.
     */
    private void execSafe(SQLiteDatabase db, String sql)
    {
    	try {
    		db.execSQL(sql);
    	} catch (Exception sqlExc)
    	{
    		
    	}
    }
    
    
	/**
	 * Below version 7 everything is dropped and rebuilt. Otherwise the steps add up: from version
	 * 8 the <9, <11 and <12 steps all run. imagepath is added in both the <8 and <9 steps; when
	 * starting below 8 the second attempt fails quietly through execSafe.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		
		if (oldVersion < 7)
		{
			execSafe(db,"DROP TABLE IF EXISTS tiles");
			
			execSafe(db,"DROP TABLE IF EXISTS trackpts");
			execSafe(db,"DROP TABLE IF EXISTS tracks");
			execSafe(db,"DROP TABLE IF EXISTS point");
			execSafe(db,"DROP TABLE IF EXISTS routes");
			execSafe(db,"DROP TABLE IF EXISTS routespts");
				
			// Returns here so the ALTER steps below do not run against tables that onCreate has
			// just built with those columns.
			onCreate(db);
			return;
		}
		if (oldVersion<8)
		{
			execSafe(db,"ALTER TABLE tracks ADD COLUMN render INTEGER");
			execSafe(db,"UPDATE tracks SET render=0");
			execSafe(db,"ALTER TABLE routes ADD COLUMN render INTEGER");
			execSafe(db,"UPDATE routes SET render=0");
			execSafe(db,"ALTER TABLE point ADD COLUMN imagepath text");
		}
		if (oldVersion<9)
		{
			execSafe(db,"ALTER TABLE point ADD COLUMN imagepath text");
		}
		if (oldVersion<11)
		{
			execSafe(db,"ALTER TABLE point ADD COLUMN client INT");
		}
		
		if (oldVersion<12)
		{
			execSafe(db,"ALTER TABLE trackpts ADD COLUMN pdop REAL");
			execSafe(db,"UPDATE trackpts SET pdop=0");
			execSafe(db,"ALTER TABLE routespts ADD COLUMN pdop REAL");
			execSafe(db,"UPDATE routespts SET pdop=0");
		}
	}

	/**
	 * Each create method ignores RuntimeException, so a table that already exists does not stop
	 * onCreate from building the rest.
	 */
	private void createTilesTable(SQLiteDatabase db)
	{
		try {
		db.execSQL("CREATE TABLE tiles(X INTEGER,Y INTEGER,Zoom INTEGER,dateInsert INTEGER,dateModified INTEGER ASC,Type INTEGER, img BLOB)");
		db.execSQL(" CREATE INDEX idxTILES_INT ON tiles (Type,Zoom,X,Y)");
		}catch (RuntimeException e)
		{
			
		};
	}
	
	private void createTracksTable(SQLiteDatabase db)
	{
		try {
		db.execSQL("CREATE TABLE tracks (desc TEXT, pointsCount INTEGER, distance REAL, date long ,visible INTEGER, color INTEGER, size INTEGER, render INTEGER )");
		}catch (RuntimeException e)
		{
			
		};
	}

	private void createTrackPointsTable(SQLiteDatabase db)
	{
		try {
		
		db.execSQL("CREATE TABLE trackpts (trkID INTEGER, lat REAL, lon REAL, altitude REAL, speed REAL, hdop REAL, pdop REAL, date long )");
		}catch (RuntimeException e)
		{
			
		};
	}

	private void createRoutesTable(SQLiteDatabase db)
	{
		try {
		db.execSQL("CREATE TABLE routes (desc TEXT, pointsCount INTEGER, distance REAL, date long ,visible INTEGER, color INTEGER, size INTEGER, istemp INTEGER, render INTEGER )");
		}catch (RuntimeException e)
		{
			
		};
	}
	
	private void createRoutePointsTable(SQLiteDatabase db)
	{
		try {
		
		db.execSQL("CREATE TABLE routespts (trkID INTEGER, lat REAL, lon REAL, altitude REAL, speed REAL, hdop REAL, pdop REAL, date long )");
		}catch (RuntimeException e)
		{
			
		};

	}

	private void createPointTable(SQLiteDatabase db)
	{
		try {
		db.execSQL("CREATE TABLE point (lat REAL, lon REAL, date long, pttype integer, visible integer, description text, comment text, altitude REAL,imagepath text,client INT  )");
		}catch (RuntimeException e)
		{
			
		};
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		createTilesTable(db);
		createTracksTable(db);
		createTrackPointsTable(db);
		createPointTable(db);

		createRoutePointsTable(db);
		createRoutesTable(db);
		
	}
	
    /**
     * Inserts the points from start to end, both included. skip may be null; where skip[i] is true
     * the point is left out. Everything runs in one transaction: if any insert throws,
     * setTransactionSuccessful is never reached, the batch is rolled back and false comes back.
     * Accuracy goes into hdop and rotation into pdop, which loadTrack reverses.
     */
    public  boolean insertTrackPoints(long indx, ArrayList<Waypoint> pts, boolean[] skip, int start, int end)
    {
    	acquire();
    	{
    		SQLiteDatabase db = TrackDatabase.this.getWritableDatabase();
    		if (db != null)
    		{
    			db.beginTransaction();
    			boolean result = true;
    			try {
    				SQLiteStatement statement = db.compileStatement("INSERT INTO \"trackpts\" (\"trkID\",\"lat\",\"lon\",\"date\",\"altitude\",\"speed\",\"hdop\",\"pdop\") VALUES (?,?,?,?,?,?,?,?)");
    				int count = pts.size();
    				for (int i=start;i<=end;i++)
    				{   if (skip!=null)
    				    if (skip[i]) continue;
    					Waypoint tp = pts.get(i);
    					statement.bindLong(1, indx);
    					statement.bindDouble(2, tp.getLatitude());
    					statement.bindDouble(3, tp.getLongitude());
    					// Stores whole seconds: a time of 1,500,000 ms is saved as 1500.
    					statement.bindLong(4, (int) (tp.getTime()/1000));
    					statement.bindDouble(5, tp.getAltitude());
    					statement.bindDouble(6, tp.getSpeedKmh());
    					statement.bindDouble(7, tp.getAccuracy());
    					statement.bindDouble(8, tp.getRotation());
    					statement.execute();
    					statement.clearBindings();
    				}
    				
    				db.setTransactionSuccessful();
    				
    			} catch (Exception e) {
    				result = false;
    				Log.d("STORAGE", e.getMessage());
    			} finally
    			{
    				db.endTransaction();
    			}
    			// release is called on both return paths so the usage count stays balanced.
    			release();
    			return result;
    			
    		}
    	}
    	release();
    	return false;
    }

    /**
     * The main points and every sub-track point are stored under the same trkID, so loadRoute
     * reads them back as one flat track.
     */
    public  boolean insertRoutePoints(long indx, Track trk)
    {
    	acquire();
    	{
    		SQLiteDatabase db = TrackDatabase.this.getWritableDatabase();
    		if (db != null)
    		{
    			db.beginTransaction();
    			boolean result = true;
    			try {
    				SQLiteStatement statement = db.compileStatement("INSERT INTO \"routespts\" (\"trkID\",\"lat\",\"lon\",\"date\",\"altitude\",\"speed\",\"hdop\",\"pdop\") VALUES (?,?,?,?,?,?,?,?)");
    				ArrayList<Waypoint> pts = trk.getPoints();
    				int count = pts.size();
    				
    				ArrayList<Track> subTracks = trk.getSubTracks();
    				int subTrackCount = subTracks != null?subTracks.size():0;
    				for (int i=0;i<count;i++)
    				{
    					Waypoint tp = pts.get(i);
    					statement.bindLong(1, indx);
    					statement.bindDouble(2, tp.getLatitude());
    					statement.bindDouble(3, tp.getLongitude());
    					statement.bindLong(4, (int) (tp.getTime()/1000));
    					statement.bindDouble(5, tp.getAltitude());
    					statement.bindDouble(6, tp.getSpeedKmh());
    					statement.bindDouble(7, tp.getAccuracy());
    					statement.bindDouble(8, tp.getRotation());
    					statement.execute();
    					statement.clearBindings();
    				}
    				
    				// the first point of each following segment is skipped
    				for (int j=0;j<subTrackCount;j++)
    				{
        				ArrayList<Waypoint> trkpts = subTracks.get(j).getPoints(); 
        				count = trkpts.size();
        				for (int i=1;i<count;i++)
        				{
        					Waypoint tp = trkpts.get(i);
        					statement.bindLong(1, indx);
        					statement.bindDouble(2, tp.getLatitude());
        					statement.bindDouble(3, tp.getLongitude());
        					statement.bindLong(4, (int) (tp.getTime()/1000));
        					statement.bindDouble(5, tp.getAltitude());
        					statement.bindDouble(6, tp.getSpeedKmh());
        					statement.bindDouble(7, tp.getAccuracy());
        					statement.bindDouble(8, tp.getRotation());
        					statement.execute();
        					statement.clearBindings();
        				}
    				}
    				
    				db.setTransactionSuccessful();
    				
    			} catch (Exception e) {
    				result = false;
    				Log.d("STORAGE", e.getMessage());
    			} finally
    			{
    				db.endTransaction();
    			}
    			release();
    			return result;
    			
    		}
    	}
    	release();
    	return false;
    }

    /**
     * Returns the new ROWID, or -1 on error. The row starts visible, with the current time in
     * seconds.
     */
    public  long insertTrack(String desc, int  pointsCount, double dist, int color, int size, int render)
    {
    	long result = -1;
    	acquire();

    	{
    		try {
    			SQLiteDatabase db = TrackDatabase.this.getWritableDatabase();
    			ContentValues cv = new ContentValues();
    			cv.put("desc", desc);
    			cv.put("date", PlaceRecord.currentTimeSeconds());
    			cv.put("pointsCount", pointsCount);
    			cv.put("distance", dist);
    			cv.put("visible", 1);
    			cv.put("color", color);
    			cv.put("size", size);
    			cv.put("render", render);
    			result=db.insert("tracks", null, cv);
    		} catch (Exception e) {
    			Log.d("STORAGE", e.getMessage());
    		} 
    	}

    	release();
    	return result;
    }
    
    /**
     * Errors are ignored; a missing ROWID changes nothing.
     */
    public void setTrackVisible(int index, boolean value)
    {
    	acquire();
     	{
    		try {
    			SQLiteDatabase db = TrackDatabase.this.getWritableDatabase();
    			ContentValues cv = new ContentValues();
    			cv.put("visible", value?1:0);
    			db.update("tracks", cv, "ROWID = ?", new String[]{String.valueOf(index)});
    		} catch (Exception e) {
    		} finally
    		{
    		}
    			
    	}
    	release();
    }
    
    /**
     * visible is taken from the show-label flag, and date is the time of insertion in seconds, not
     * the point's own time. Returns the new ROWID, or -1.
     */
    public  long insertPoint(Waypoint pt)
    {
    	long result = -1;
    	acquire();

    	{
    		try {
    			SQLiteDatabase db = TrackDatabase.this.getWritableDatabase();
    			ContentValues cv = new ContentValues();
    			cv.put("lat", pt.getLatitude());
    			cv.put("lon", pt.getLongitude());
    			cv.put("date", PlaceRecord.currentTimeSeconds());
    			cv.put("pttype", pt.getIconType());
    			cv.put("description", pt.getLabel());
    			cv.put("visible", pt.getShowLabel()?1:0);
    			cv.put("comment", pt.getDescription());
    			cv.put("altitude", pt.getAltitude());
    			cv.put("imagepath", pt.getCaption());
    			cv.put("client", pt.getClientType().getCode());

    			result=db.insert("point", null, cv);
    		} catch (Exception e) {
    		} 
    	}

    	release();
    	return result;
    }
    
  
    
    
    /**
     * The GPX folder is created if needed. Only a File object comes back; the file itself is not
     * created.
     */
    public File getGpxFile(String name)
    {
    	return resolveFile(getRootDir()+"GPX/", name, true);
    }

    public File getKmlFile(String name)
    {
    	return resolveFile(getRootDir()+"KML/", name, true);
    }

	/**
	 * The TML folder is created here the first time it is needed, since init makes only GPX and
	 * KML.
	 */
	public File getTmlFile(String name)
    {
    	return resolveFile(getRootDir()+"TML/",name, true);
    }
    
    /**
     * Rows come back in query order, since there is no ORDER BY. The first row creates the Track
     * and pulls its style from getTrack; later rows are appended. That nested getTrack call raises
     * the usage count, so its release does not close the database while this cursor is open.
     * Returns null when the track has no points.
     */
    public  Track loadTrack(int index)
    {
    	Track result = null;
    	acquire();
    	{
    		try {
    			SQLiteDatabase db = TrackDatabase.this.getWritableDatabase();
    			Cursor cur = db.query("trackpts", new String[] {"lat","lon","date","altitude", "speed","hdop","pdop"}, "trkID=? ", new String[]{Integer.toString(index)},
    					null,null,null,null);
    			if ( cur.moveToFirst())
    	           do
    				     { 
    		            		Waypoint pt = new Waypoint();
    		            		pt.setLatitude(cur.getDouble(0));
    		            		pt.setLongitude(cur.getDouble(1));
    		            		// Converts stored seconds back to milliseconds. The speed column
    		            		// is cast to short.
    		            		pt.setTime((long)cur.getInt(2)*1000);
    		            		pt.setAltitude(cur.getDouble(3));
    		            		pt.setSpeedKmh((short)cur.getInt(4));
    		            		pt.setAccuracy((float)cur.getDouble(5));
    		            		pt.setRotation((float)cur.getDouble(6));
    		            		if (result == null)
    		            		{
    		            			result = new Track(pt);
    		            			result.setTrackId(index);
    		            			PointStyle ps = getTrack(index);
    		            			if (ps != null)
    		            			{
    		            				result.setLineColor(ps.color);
    		            				result.setLineWidth(ps.size);
    		            				result.setName(ps.label);
    		            				result.setFlags(ps.colorMode);
    		            			}
    		            			
    		            		} else
    		            		{
    		            			result.appendPoint(pt);
    		            			
    		            		}
    		     		
    		     	} while (cur.moveToNext());
    			
    			cur.close();
    		} catch (Exception e) {
    			Log.d("STORAGE", e.getMessage());
    		} finally
    		{
    		}
    	}
    	release();
    	return result;
    }

    
    /**
     * Builds the track the same way as loadTrack, taking the style from getRoute. The mode is set
     * to 2 when the route is hidden and 1 otherwise.
     */
    public  Track loadRoute(int index)
    {
    	Track result = null;
    	acquire();
    	{
    		try {
    			SQLiteDatabase db = TrackDatabase.this.getWritableDatabase();
    			Cursor cur = db.query("routespts", new String[] {"lat","lon","date","altitude", "speed","hdop","pdop"}, "trkID=? ", new String[]{Integer.toString(index)},
    					null,null,null,null);
    			if ( cur.moveToFirst())
    	           do
    				     { 
    		            		Waypoint pt = new Waypoint();
    		            		pt.setLatitude(cur.getDouble(0));
    		            		pt.setLongitude(cur.getDouble(1));
    		            		pt.setTime((long)cur.getInt(2)*1000);
    		            		pt.setAltitude(cur.getDouble(3));
    		            		pt.setSpeedKmh((short)cur.getInt(4));
    		            		pt.setAccuracy((float)cur.getDouble(5));
    		            		if (result == null)
    		            		{
    		            			result = new Track(pt);
    		            			PointStyle ps = getRoute(index);
    		            			if (ps != null)
    		            			{
    		            				result.setLineColor(ps.color);
    		            				result.setLineWidth(ps.size);
    		            				result.setName(ps.label);
    		            				result.setMode(ps.hidden?2:1);
    		            				result.setFlags(ps.colorMode);
    		            			}
    		            		} else
    		            		{
    		            			result.appendPoint(pt);
    		            			
    		            		}
    		     		
    		     	} while (cur.moveToNext());
    			
    			cur.close();
    		} catch (Exception e) {
    			Log.d("STORAGE", e.getMessage());
    		} finally
    		{
    		}
    	}
    	release();
    	return result;
    }

    /**
     * Rows are ordered by date, oldest first. Herrco points are left out only when skipHerrco is
     * set, the app itself is a Herrco client and the point is a Herrco point. The list is created
     * on the first row, before that filter, so an all-filtered table gives an empty list, while an
     * empty table gives null.
     */
    public  ArrayList<Waypoint> getPoints(boolean skipHerrco)
    {
    	ArrayList<Waypoint> result = null;
    	acquire();
    	{
    		try {
    			SQLiteDatabase db = TrackDatabase.this.getWritableDatabase();
    			
    			Cursor cur = db.query("point", new String[] {"lat","lon","date","pttype", "description", "visible", "ROWID","comment", "altitude", "imagepath","client"}, null , null, null,null,"date ASC");
    			if ( cur.moveToFirst())
    	           do
    				     { 
    		            		Waypoint pt = new Waypoint();
    		            		pt.setLatitude(cur.getDouble(0));
    		            		pt.setLongitude(cur.getDouble(1));
    		            		pt.setTime((long)cur.getInt(2)*1000);
    		            		pt.setIconType(cur.getInt(3));
    		            		pt.setLabel(cur.getString(4));
    		            		pt.setShowLabel(cur.getInt(5)==1);
    		            		pt.setGroupId(cur.getInt(6));
    		            		pt.setDescription(cur.getString(7));
    		            		pt.setAltitude(cur.getDouble(8));
    		            		pt.setCaption(cur.getString(9));
    		            		pt.setClientType(ClientType.fromCode(cur.getInt(10)));
    		            		if (result == null)
    		            		{
    		            			result = new ArrayList<Waypoint>();
    		            			
    		            		} 
    		            		// In a do-while, continue jumps to the moveToNext check, so a
    		            		// skipped row still moves the cursor on.
    		            		if (skipHerrco && ClientType.Herrco == App.getClientType() && pt.getClientType() == ClientType.Herrco)
    		            			continue;
    		            		result.add(pt);
    		     		
    		     	} while (cur.moveToNext());
    			
    			cur.close();
    		} catch (Exception e) {
    			Log.d("STORAGE", e.getMessage());
    		} finally
    		{
    		}
    	}
    	release();
    	return result;
    }
    

	/**
	 * Returns null rather than an empty array when nothing matches or the query fails.
	 */
	public PointStyle[] getRoutes( boolean onlyVisible)
	{
		ArrayList<PointStyle> result = new ArrayList<PointStyle>();
		acquire();
		try {
			
			SQLiteDatabase db = TrackDatabase.this.getWritableDatabase();
			// With onlyVisible false the WHERE clause becomes a single space.
			Cursor c =  db.rawQuery(
					"SELECT ROWID,desc,date,distance,visible,color,size,istemp,render " + "FROM routes" +
					(onlyVisible?" WHERE visible=1":" ") + " ORDER BY " +
					"date", null);
			
			if (c.moveToFirst())
			{
	            do {
	            	
	            	PointStyle style = new PointStyle();
	            	style.index = c.getInt(0);
	            	style.label =  c.getString(1);
	            	style.timestamp = c.getLong(2);
	            	style.distance = c.getDouble(3);
	            	style.visible = c.getInt(4)==1;
	            	style.color = c.isNull(5) ? 0xFFFF00FF : c.getInt(5);
	            	style.size = c.isNull(6) ? 3: c.getInt(6);
	            	
	            	if (c.isNull(7))
	            	{
	            		style.level = 0;
	            		style.hidden=false;
	            	} else
	            	{
	            		int level = c.getInt(7);
	            		style.level = (level-(level%10))/10;
	            		style.hidden=(level%10==1);
	            	}
	            	
	            	style.colorMode = c.isNull(8) ? 0: c.getInt(8);
	            	
	            	result.add(style);
	            } while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) {
			
		} finally {
		}
		release();
		PointStyle[] array = null;
		int count = result.size();
		if (count!=0)
		{
			array = new PointStyle[count];
			for (int i=0;i<count;i++)
				array[i] = result.get(i);
		}
		return array;
	}
	
	/**
	 * With skipDrivemode on a Herrco client, any track id that HerrcoTrackDatabase.hasTrack
	 * reports is skipped before its other columns are read. Returns null when nothing is left.
	 */
	public PointStyle[] getTracks( boolean onlyVisible, boolean skipDrivemode)
	{
		ArrayList<PointStyle> result = new ArrayList<PointStyle>();
		acquire();
		try {
			
			SQLiteDatabase db = TrackDatabase.this.getWritableDatabase();
			Cursor c =  db.rawQuery(
					"SELECT ROWID,desc,date,distance,visible,color,size,render " + "FROM tracks" +
					(onlyVisible?" WHERE visible=1":" ") + " ORDER BY " +
					"date", null);
			if (c.moveToFirst())
			{
	            do {
	            	
	            	PointStyle style = new PointStyle();
	            	style.index = c.getInt(0);
	            	if (skipDrivemode && App.getClientType() == ClientType.Herrco && HerrcoTrackDatabase.hasTrack(style.index))
	            		continue;
	            	
	            	style.label =  c.getString(1);
	            	style.timestamp = c.getLong(2);
	            	style.distance = c.getDouble(3);
	            	style.visible = c.getInt(4)==1;
	            	style.color = c.isNull(5) ? 0xFFFF00FF : c.getInt(5);
	            	style.size = c.isNull(6) ? 3: c.getInt(6);
	            	style.colorMode = c.isNull(7) ? 0: c.getInt(7);
	            	
	            	result.add(style);
	            } while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) {
			
		} finally {
		}
		release();
		PointStyle[] array = null;
		int count = result.size();
		if (count!=0)
		{
			array = new PointStyle[count];
			for (int i=0;i<count;i++)
				array[i] = result.get(i);
		}
		return array;
	}
	/**
	 * Searches the three app folders and four spellings of a downloads folder for files ending in
	 * .KML, .GPX or .TML, in any letter case. Paths are joined with colons and split again at the
	 * end. Returns null when none are found.
	 */
	@SuppressLint("DefaultLocale")
    public static CharSequence[] listTrackFiles()
    {
    	StringBuilder filesList = new StringBuilder();
    	
        String[] dirNames = new String[]{ 
        		TrackDatabase.getRootDir() +"GPX/", 
        		TrackDatabase.getRootDir() +"KML/",
        		TrackDatabase.getRootDir() +"TML/",
        		Environment.getExternalStorageDirectory() +"/Downloads/",
        		Environment.getExternalStorageDirectory() +"/Download/",
        		Environment.getExternalStorageDirectory() +"/downloads/",
        		Environment.getExternalStorageDirectory() +"/download/"
        		};
        
        for (int j=0;j<dirNames.length;j++)
        {
            File dir = new File(dirNames[j]);
            // list() is called only on paths that are directories; missing folders are passed
            // over.
            if (dir!=null)
            if (dir.isDirectory())
            	for (String cur : dir.list())
            	{
            		String fName = dirNames[j]+cur;
            		if (fName.toUpperCase().endsWith(".KML") || fName.toUpperCase().endsWith(".GPX") || fName.toUpperCase().endsWith(".TML"))
            		{
            			
            			if (filesList.length()>0)
                		{
            				// Duplicates are found by a case-insensitive substring search over the
            				// whole list built so far, so a path contained in an earlier entry is
            				// skipped.
            				if (filesList.toString().toUpperCase().contains(fName.toUpperCase()))
            					continue;
                			filesList.append(":");
                		}
                		filesList.append(fName);
            		}
            		
            	}
        }
		return (filesList.length() > 0) ? filesList.toString().split("\\:"):null;
    }
	
	public static String getRootDir() {
		return rootDir;
	}
	
	/**
	 * The tile cache root is read from Preferences on every call instead of being fixed by init.
	 */
	public static String getBaseDir() {
		return Preferences.getCachePath();
	}

	public static String getDataDir() {
		return dataDir;
	}

	public static String getExternalCacheDir() {
		return externalCacheDir;
	}

	/**
	 * Deletes the points before the track row. skip=true leaves the HerrcoTrackDatabase copy in
	 * place.
	 */
	public void deleteTrack(int idx, boolean skip)
    {
    	acquire();
     	{
    		try {
    			SQLiteDatabase db = TrackDatabase.this.getWritableDatabase();
    			db.delete("trackpts", "trkID =?",   new String[]{String.valueOf(idx)});
    			db.delete("tracks", "ROWID = ?",   new String[]{String.valueOf(idx)});
    		} catch (Exception e) {
    		} finally
    		{
    		}
    			
    	}
    	if (!skip) HerrcoTrackDatabase.removeTrack(idx);
    	release();
    }
    
    /**
     * Unlike deleteTrack, nothing is passed on to HerrcoTrackDatabase.
     */
    public void deleteRoute(int idx)
    {
    	acquire();
     	{
    		try {
    			SQLiteDatabase db = TrackDatabase.this.getWritableDatabase();
    			db.delete("routespts", "trkID =?",   new String[]{String.valueOf(idx)});
    			db.delete("routes", "ROWID = ?",   new String[]{String.valueOf(idx)});
    		} catch (Exception e) {
    		} finally
    		{
    		}
    			
    	}
    	release();
    }

    
	public void setPointVisible(int index, boolean value)
    {
    	acquire();
     	{
    		try {
    			SQLiteDatabase db = TrackDatabase.this.getWritableDatabase();
    			ContentValues cv = new ContentValues();
    			cv.put("visible", value?1:0);
    			db.update("point", cv, "ROWID = ?", new String[]{String.valueOf(index)});
    		} catch (Exception e) {
    		} finally
    		{
    		}
    			
    	}
    	release();
    }
	
	/**
	 * Matches only points with pttype below 3 whose description contains the text; SQLite's LIKE
	 * ignores case for ASCII letters. Returns null when nothing matches. imagepath and client are
	 * not read.
	 */
	public ArrayList<Waypoint> searchPoints(String aSubstring)
	{
		acquire();
		ArrayList<Waypoint> result = null;
		try {
		SQLiteDatabase db = TrackDatabase.this.getWritableDatabase();
		Cursor cur = db.query("point", new String[] {"lat","lon","date","pttype", "description", "visible", "ROWID","comment", "altitude"}, "pttype<3 AND " + "(description like ?)", new String[]{"%"+aSubstring+"%"},
				null,null,null,null);
		if ( cur.moveToFirst())
           do
			     { 
	            		Waypoint pt = new Waypoint();
	            		pt.setLatitude(cur.getDouble(0));
	            		pt.setLongitude(cur.getDouble(1));
	            		pt.setTime((long)cur.getInt(2)*1000);
	            		pt.setIconType(cur.getInt(3));
	            		pt.setLabel(cur.getString(4));
	            		pt.setShowLabel(cur.getInt(5)==1);
	            		pt.setGroupId(cur.getInt(6));
	            		pt.setDescription(cur.getString(7));
	            		pt.setAltitude(cur.getDouble(8));
	            		
	            		if (result == null)
	            		{
	            			result = new ArrayList<Waypoint>();
	            			
	            		} 
	            		result.add(pt);
	     		
	     	} while (cur.moveToNext());
		
		cur.close();
		} catch (Exception e) {} finally {}
		release();
		return result;
	}
	
	/**
	 * Each acquire must be paired with a release.
	 */
	public synchronized void acquire() {
		usageCount++;
	}
	
	public synchronized void release() {
		// The database closes only when the outermost caller releases, so nested calls such as
		// loadTrack into getTrack keep it open.
		if (--usageCount == 0) close();
	}


}
