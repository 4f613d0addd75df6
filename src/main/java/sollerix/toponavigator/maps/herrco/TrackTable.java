/*
 * Builds the SQL that creates the tracks table, with the name, ids, time, distance and the closed,
 * visible and checked flags. Track reads each of these columns by name, and it treats a flag as
 * true when the value is 1.
 */
package sollerix.toponavigator.maps.herrco;

import sollerix.toponavigator.maps.data.table.Table;

public class TrackTable extends Table {

	public TrackTable() {
		super("tracks");
	}
	
	@Override
	public String getCreateStatement() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.createTableSql("tracks"));
		sb.append("name TEXT, ");
		sb.append("track_id NUMBER, ");
		sb.append("track_uid TEXT, ");
		sb.append("time NUMBER, ");
		sb.append("distance NUMBER, ");
		sb.append("closed NUMBER, ");
		sb.append("visible NUMBER, ");
		sb.append("checked NUMBER");
		sb.append(" );");
		return sb.toString();
	}
}
