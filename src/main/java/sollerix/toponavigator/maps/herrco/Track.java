/*
 * Holds one track as read from the tracks table, plus green and blue bin counts that callers fill
 * in separately. The list adapter displays it and toggles its flags.
 */
package sollerix.toponavigator.maps.herrco;

import android.database.Cursor;

public class Track {

	private long id;
	private long trackId;
	private String name = "";
	private String trackUid = "";
	private long time;
	private double distance;
	/**
	 * The closed flag is read from the cursor, but nothing exposes it.
	 */
	@SuppressWarnings("unused")
	private boolean closed;
	private boolean visible;
	private boolean checked;
	
	/**
	 * These two counts are not columns of the row. They stay 0 until a setter assigns them.
	 */
	private int greenBins;
	private int blueBins;
	
	public Track() {
	}
	
	/**
	 * Columns are looked up by name, and the cursor must already be positioned on a row. Each flag
	 * is true only when its stored value is exactly 1. A null cursor leaves every field at its
	 * default.
	 */
	public Track(Cursor c) {
		if (c != null) {
			this.id = c.getLong(c.getColumnIndex("RAWID"));
			this.trackId = c.getLong(c.getColumnIndex("track_id"));
			this.name = c.getString(c.getColumnIndex("name"));
			this.trackUid = c.getString(c.getColumnIndex("track_uid"));
			this.time = c.getLong(c.getColumnIndex("time"));
			this.distance = c.getDouble(c.getColumnIndex("distance"));
			this.closed = c.getInt(c.getColumnIndex("closed")) == 1;
			this.visible = c.getInt(c.getColumnIndex("visible")) == 1;
			this.checked = c.getInt(c.getColumnIndex("checked")) == 1;
		}
	}
	
	public long getId() {
		return id;
	}
	
	public long getTrackId() {
		return trackId;
	}
	
	public long getTime() {
		return time;
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	public boolean isChecked() {
		return checked;
	}
	
	public int getGreenBins() {
		return greenBins;
	}
	
	public int getBlueBins() {
		return blueBins;
	}
	
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	
	public void setGreenBins(int greenBins) {
		this.greenBins = greenBins;
	}
	
	public void setBlueBins(int blueBins) {
		this.blueBins = blueBins;
	}
	
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
