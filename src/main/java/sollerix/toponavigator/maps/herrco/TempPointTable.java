/*
 * Creates a points_temp table with the same columns as points. The method is overridden because
 * the parent hardcodes the "points" name.
 */
package sollerix.toponavigator.maps.herrco;

public class TempPointTable extends PointTable {

	public TempPointTable() {
		super("points_temp");
	}
	
	@Override
	public String getCreateStatement() {
		StringBuilder sb = new StringBuilder();
		// Unlike the parent, this calls the one-argument createTableSql.
		sb.append(super.createTableSql("points_temp"));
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
