/*
 * Builds the SQL that creates the points table, with one row per recorded position: track id,
 * coordinates, altitude, speed, pdop, time and a has_bin column.
 */
package sollerix.toponavigator.maps.herrco;

import sollerix.toponavigator.maps.data.table.Table;

public class PointTable extends Table {

	public PointTable() {
		super("points");
	}

	public PointTable(String tableName) {
		super(tableName);
	}
	
	@Override
	public String getCreateStatement() {
		StringBuilder sb = new StringBuilder();
		// The table name is fixed as "points" here, so a subclass that uses another name has to
		// override this method.
		sb.append(super.createTableSql("points", false));
		sb.append("track_id NUMBER, ");
		sb.append("db_point_id NUMBER, ");
		sb.append("lat NUMBER, ");
		sb.append("lon NUMBER, ");
		sb.append("alt NUMBER, ");
		sb.append("speed NUMBER, ");
		sb.append("pdop NUMBER, ");
		sb.append("time NUMBER, ");
		sb.append("has_bin NUMBER");
		sb.append(" );");
		return sb.toString();
	}
}
