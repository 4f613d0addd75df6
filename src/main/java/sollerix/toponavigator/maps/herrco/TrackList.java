/*
 * Loads every track row from the track database, newest first, then runs two count queries per
 * track to fill its green (bin_type = 0) and blue (bin_type > 0) bin totals. The list clears and
 * refills itself on construction and on each reload. Its visibility helpers read only each track's
 * checked flag.
 */
package sollerix.toponavigator.maps.herrco;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Стек записей о треках
 */
public class TrackList extends ArrayList<Track> {

    public TrackList() {
        super();
        reload();
    }

    public void reload() {
        super.clear();

        // получаем данные из БД
        HerrcoTrackDatabase db = HerrcoTrackDatabase.getInstance();
        SQLiteDatabase database = db.getReadableDatabase();
        Cursor cursor = database.rawQuery("select * from tracks order by time desc", null);
        while (cursor.moveToNext())
	    	super.add(new Track(cursor));
        cursor.close();

        //теперь запросим дополнительные данные по трекам
        for(Track trk: this) {
        	// The query stops at "bin_type" so that the suffixes below complete the condition.
        	// Rows whose bin_type is NULL match neither "= 0" nor "> 0", so they are counted in
        	// neither total.
        	String sql = "select count(RAWID) from items where track_id = "+trk.getId()+" and bin_type";

        	//количество бинов с bin_type = 0
        	cursor = database.rawQuery(sql + " = 0", null);
            if(cursor.moveToFirst())
            	trk.setGreenBins(cursor.getInt(0));
            cursor.close();

        	//теперь количество синих
        	cursor = database.rawQuery(sql + " > 0", null);
            if(cursor.moveToFirst())
            	trk.setBlueBins(cursor.getInt(0));
            cursor.close();
        }

        database.close();
    }

    /**
     * Список стеков, которые нужно показать на карте
     * @return Массив идентификаторов стеков
     */
    public int[] getVisibleTrackIds(){
    	ArrayList<Integer> ids = new ArrayList<Integer>();

    	for(Track track : this)
    		if(track.isChecked())
    			ids.add((int)track.getTrackId());

    	// Copies the boxed ids into a primitive array, keeping the list order, which is newest
    	// track first.
    	int[] res = new int[ids.size()];
    	for(int i = 0; i < res.length; i++)
    		res[i] = ids.get(i);
    	return res;
    }
    
    public int countVisibleTracks(){
    	int res = 0;
    	for(Track trk : this)
        	res = trk.isChecked() ? res + 1 : res;
    	return res;
    }
}
