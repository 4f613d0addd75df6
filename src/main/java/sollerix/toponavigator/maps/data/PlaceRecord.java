/*
 * Holds one place row's id, type, zoom, grid coordinates and added/updated times, stored as whole
 * seconds since the epoch, and renders them as a debug string. Static helpers return the current
 * time in seconds or milliseconds, and toString prints both timestamps as day/month/year
 * hour:minute:second in local time.
 */
package sollerix.toponavigator.maps.data;

import android.annotation.SuppressLint;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class PlaceRecord {
	long rowId;
	int type;
	int zoom;
	int coordX;
	int coordY;
	int addedTime;
	int updatedTime;
	
	public static int currentTimeSeconds()
	{
        Calendar cal = Calendar.getInstance();
        return (int) (cal.getTimeInMillis()/1000);
	}
	@SuppressLint("DefaultLocale")
	private String formatTimestamp(int inseconds)
	{
		GregorianCalendar cal = new GregorianCalendar();
		// The cast to long comes before multiplying by 1000, because current seconds times 1000
		// exceeds the int range.
		cal.setTimeInMillis((long)inseconds * 1000);
		// Calendar months start at 0, hence the +1.
		return String.format("%d/%d/%d %d:%d:%d", cal.get(Calendar.DATE),cal.get(Calendar.MONTH)+1,cal.get(Calendar.YEAR),
				cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),cal.get(Calendar.SECOND));
	}
	
	public static long currentTimeMillis()
	{
        Calendar cal = Calendar.getInstance();
        return cal.getTimeInMillis();
	}
	
	public String toString()
	{
		return "RowID=" + Long.toString(rowId) +  " Type=" + Integer.toString(type) + " Zoom=" + Integer.toString(zoom) +
				" X=" + Integer.toString(coordX) + " Y=" + Integer.toString(coordY) + " DT_Add=" + formatTimestamp(addedTime)+ " DT_Upd=" + formatTimestamp(updatedTime);  
	}
}
