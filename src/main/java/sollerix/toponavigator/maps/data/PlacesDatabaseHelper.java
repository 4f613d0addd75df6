/*
 * Serves place lookups from a SQLite file named "places" in the TrackDatabase root directory,
 * copied from the app assets when it is missing or when the stored version preference differs from
 * databaseVersion. The constructor either opens the existing file or runs the copy. Each query
 * method reopens the database when the field is null and closes it in finally, so a connection
 * lasts one query. findCitiesNear does a bounding-box query, while searchCities does name matching
 * and appends matching waypoints from TrackDatabase. The SQLiteOpenHelper callbacks are empty
 * because the schema comes with the copied file.
 */
package sollerix.toponavigator.maps.data;

import sollerix.toponavigator.maps.Preferences;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class PlacesDatabaseHelper  extends SQLiteOpenHelper {

	/**
	 * Compared with the version preference: changing this value makes isDatabaseUpToDate delete
	 * the old file so a fresh asset copy replaces it.
	 */
	public final int databaseVersion = 5; // not related with sqlite db version
	public SQLiteDatabase database;	
	private Context context;

	public PlacesDatabaseHelper(Context argContext) throws IOException {
		super(argContext, "places", null, 1);
		this.context = argContext;

		// When this check fails, the file is absent or was just deleted, so prepareDatabase's own
		// check also fails and the copy runs.
		if (isDatabaseUpToDate()==true) {
			openDatabase();
		} else {
			System.out.println("Database doesn't exist");
			
			prepareDatabase();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase arg0) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {
	}

	/**
	 * Checks if the database file exists and has the expected version.
	 * An outdated file is deleted.
	 * @return true if an up-to-date database file exists
	 */

	private boolean isDatabaseUpToDate() {
		boolean toReturn = false;
		try {
			String filename = TrackDatabase.getRootDir()+"places";
			File db = new File(filename);
			toReturn = db.exists();

			if (toReturn==true) {
				int poiVersion = Preferences.getPlacesDbVersion();
				if (poiVersion != this.databaseVersion)
				{
					// Removing the outdated file makes the following copy start from an empty
					// path.
					db.delete();
					toReturn = false;
				}
			}
		} catch (SQLiteException e) {
			System.out.println("Database doesn't exist");
		}
		return toReturn;
	}

	/**
	 * Copies the database from the assets folder into the root directory
	 * and stores its version. This is done by transferring a byte stream.
	 * 
	 * */
	private void copyFromAssets() throws IOException {
		// Open the bundled db as the input stream
		InputStream input = context.getAssets().open("places");

		// Path of the target file
		String outFileName = TrackDatabase.getRootDir() + "places";

		// Open the target file as the output stream
		OutputStream output = new FileOutputStream(outFileName);

		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		while ((length = input.read(buffer)) > 0) {
			output.write(buffer, 0, length);
		}

		// Close the streams
		output.flush();
		output.close();
		input.close();

		// The version is recorded only after every byte is written and both streams are closed; an
		// exception earlier leaves the preference unchanged.
		Preferences.setPlacesDbVersion(this.databaseVersion);
	}

	public String getStringOrEmpty(Cursor c, int columnIndex)
	{
		String toReturn = "";
		// A null column becomes "" so callers can test length() to fall back to another column.
		if (c.isNull(columnIndex) == true)
		{
			toReturn = "";
		}
		else
		{
			toReturn = c.getString(columnIndex);
		}
		return toReturn;
	}

	/**
	 * Copies the database from the assets unless an up-to-date copy
	 * exists, then opens it.
	 * */
	public void prepareDatabase() throws IOException {
		if (isDatabaseUpToDate())
		{
			// nothing more to do!
			return;
		}
		else
		{
			try {
				copyFromAssets();
				openDatabase();
			} catch (IOException e) {
				e.printStackTrace();
				// Copy failures surface as an Error rather than the declared IOException.
				throw new Error("Error copying database");
			}
		}
	}

	public int getIntOrMinusOne(Cursor c, int columnIndex)
	{
		// -1 stands for a null column.
		if (c.isNull(columnIndex) == true)
			return -1;
		else
			return c.getInt(columnIndex); 
	}

	public Place[] findCitiesNear(final double argX, final double argY, double width, double height, int maxitems, boolean greekLetters)
	{
		List<Place> toReturn = new ArrayList<Place> ();

		if (database == null)
			this.openDatabase();

		// String.format uses the default locale, which may write a decimal comma; replacing commas
		// keeps the SQL numbers valid. Example: argX=23.7, width=0.5 gives X>23.2 and X<24.2.
		String distanceLimit = String.format(" WHERE X>%f and X<%f and Y>%f AND Y<%f ", argX-width,argX+width,argY-height,argY+height).replace(',','.');
		// Ranks rows by squared planar distance from (argX, argY) and keeps the nearest maxitems.
		String orderBy = String.format(" order by (X-%f)*(X-%f)+(Y-%f)*(Y-%f) limit %d",argX,argX,argY,argY,maxitems).replace(',','.');

		try
		{
			int counter = 0;
			String query = "SELECT cities.GRNAME as PLACENAMEGR, cities.ENNAME as PLACENAMEEN,cities.X, cities.Y, dimoi.GRNAME, dimoi.ENNAME, Nomoi.GRNAME, Nomoi.ENNAME, Countries.ENNAME, "+
					"Cities.ANDROID_LEVEL, Cities.COUNTRY_ID,Cities.TYPE,cities.ROWID as id FROM Cities "+
					"LEFT JOIN Countries ON Cities.COUNTRY_ID = Countries.ID "+
					"LEFT JOIN Nomoi ON Cities.NOMOS_ID = Nomoi.ID "+
					"LEFT JOIN Dimoi ON Cities.DIMOS_ID = Dimoi.ID" + distanceLimit + orderBy;

			Cursor c = database.rawQuery(query,null);

			if (c.moveToFirst() == true)
			{
				// Reading stops after 100 rows even when maxitems is larger.
				do
				{
					Place p= new Place();
					// Column 10 is COUNTRY_ID; the value 300 selects the Dimoi and Nomoi names as
					// street and town, any other value the country name.
					int kind = getIntOrMinusOne(c,10);
					p.name = "";
					if (greekLetters == true)
					{
						// The Greek-name column is tried first, and the English one is used when
						// it is empty or greekLetters is false.
						p.name = getStringOrEmpty(c, 0);
					}

					if (p.name.length() == 0)
					{
						p.name = getStringOrEmpty(c, 1);
					}

					if (kind == 300)
					{
						p.street = "";
						if (greekLetters==true)
						{
							p.street=getStringOrEmpty(c, 4);
						}

						if (p.street.length() == 0)
						{
							p.street=getStringOrEmpty(c, 5);
						}

						p.town = "";
						if (greekLetters==true)
						{
							p.town=getStringOrEmpty(c, 6);;
						}

						if (p.town.length() == 0)
						{
							p.town=getStringOrEmpty(c, 7);
						}
					}
					else
					{
						p.country=getStringOrEmpty(c, 8);
					}

					// postCode is filled from ANDROID_LEVEL, category from TYPE and ordinal from
					// the row id.
					p.postCode = getIntOrMinusOne(c,9);					
					p.greekLetters = greekLetters;
					p.longitude = c.getDouble(2);
					p.latitude = c.getDouble(3);
					p.category = getIntOrMinusOne(c,11);
					p.ordinal = getIntOrMinusOne(c, 12);									
					toReturn.add(p);
					counter++;
				}

				while (counter<100 && c.moveToNext() == true);
			}
			c.close();
		} 
		catch (Exception E)
		{
		}
		finally
		{
			// Closing clears the database field, so the next query reopens the file.
			this.close();
		}

		Place tr[] = new Place[toReturn.size()];

		for (int counter=0;counter<tr.length;counter++)
			tr[counter]=toReturn.get(counter);

		//now sort it
		Arrays.sort(tr,new Comparator() {
			@Override public int compare(final Object argA, final Object argB)
			{
				return compareDistance((Place) argA, (Place)argB);
			}

			public int compareDistance(Place p1, Place p2)
			{
				// distanceTo takes latitude first, and Y holds latitude, so argY is passed before
				// argX.
				double x1=p1.distanceTo(argY, argX);
				double x2=p2.distanceTo(argY, argX);
				if (x1>x2)
					return 1;
				else return -1;
			}});

		return tr;
	}

	@SuppressLint("DefaultLocale")
	public Place[] searchCities(String argPlace, boolean greekLetters)
	{
		List<Place> toReturn = new ArrayList<Place> ();

		// The uppercased text is used both in the SQL patterns and in the landmark search below.
		argPlace = argPlace.toUpperCase();

		if (database == null)
			this.openDatabase();

		try
		{
			String query="";
			String placeNameSearchColumn="placename";						
			String getDataSQL;
			if (greekLetters == true)
			{
				getDataSQL = "SELECT * FROM city_search_gr ";
			}
			else
			{
				getDataSQL = "SELECT * FROM city_search_en ";
			}
			// quotes are doubled so the search text stays inside the SQL literals
			String likeText = argPlace.replace("'", "''");
			//this is where the query is created 
			query = "(" + placeNameSearchColumn + " LIKE '" + likeText + "%') OR (" + placeNameSearchColumn+ " LIKE '%"+" "+likeText + "%')";
			if (greekLetters == false)
			{
				// English searches also match spellings with D written as DH and G as GH, so
				// "AGIA" is also tried as "AGHIA".
				String greek = likeText.replace("D", "DH");
				greek = greek.replace("G", "GH");
				query=query + " or (" + placeNameSearchColumn + " LIKE '" + greek + "%') OR (" + placeNameSearchColumn+ " LIKE '%"+" "+greek + "%')";
			}
			String sortOrder = placeNameSearchColumn;

			// The WHERE clause matches names that start with the text or contain it right after a
			// space, that is, at the start of a later word.
			Cursor c= database.rawQuery(getDataSQL+" WHERE " + query + " ORDER BY " + sortOrder +" ASC", null);

			if(c.moveToFirst()==true)
			{
				int counter = 0;
				do {
					Place p=new Place();
					// Columns of the search table are read by position, with column 7 choosing
					// street/town (300) or country as in findCitiesNear.
					int kind = c.getInt(7);
					{
						p.name = c.getString(0);
						if (kind == 300)
						{
							p.street =  c.getString(3); 
							p.town = c.getString(4);
						}
						else
						{
							p.country = c.getString(5);
						}
						p.postCode = c.getInt(6);
						p.greekLetters = greekLetters;
						p.longitude = c.getDouble(1);
						p.latitude = c.getDouble(2);
						{
							p.category = c.getInt(8);
						}
						toReturn.add(p);
						counter++;
					}
				}
				while (counter<100 && c.moveToNext());
			}
			c.close();
		}
		catch (Exception e) {
			Log.d("STORAGE", e.getMessage());
		}
		finally
		{
			this.close();
		}

		// size keeps counting past the database rows so the landmarks appended below are included.
		int size = toReturn.size();
		List<Waypoint> landmarks = TrackDatabase.getInstance().searchPoints(argPlace);
		if (landmarks!=null && landmarks.size()>0)
		{
			for (int counter=0;counter<landmarks.size();counter++)
			{
				Waypoint landmark=landmarks.get(counter);
				Place p=new Place();
				p.name = landmark.getLabel();
				// postCode 14 marks a result that came from the landmark waypoints rather than the
				// places tables.
				p.postCode = 14; //landmark
				p.greekLetters = true;
				p.longitude = landmark.getLongitude();
				p.latitude = landmark.getLatitude();
				toReturn.add(p);
				size++;
			}
		}

		// No matches from either source give null instead of an empty array.
		if (size == 0)
			return null;

		Place[] toReturnArray = new Place[size];

		for (int counter=0;counter<toReturnArray.length;counter++)
		{
			toReturnArray[counter]=toReturn.get(counter);
		}
		return toReturnArray;
	}

	/**
	 * Opens the database so it can be used.
	 */
	public void openDatabase(){
		// The file is opened directly by path in read-write mode; the SQLiteOpenHelper version
		// handling is not used for it.
		database = SQLiteDatabase.openDatabase(TrackDatabase.getRootDir()+"places", null, SQLiteDatabase.OPEN_READWRITE);
	}

	@Override
	public synchronized void close() {
		if (database != null) {
			database.close();
		}
		database = null;
		super.close();
	}
}
