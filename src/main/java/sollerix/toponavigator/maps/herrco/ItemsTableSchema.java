/*
 * Declares the items table, one row per HerrcoItem, holding point and track ids, order, side,
 * type, fill, quality, cleanliness and six damage flags, all as NUMBER columns.
 */
package sollerix.toponavigator.maps.herrco;

import sollerix.toponavigator.maps.data.table.Table;

public class ItemsTableSchema extends Table {

	public ItemsTableSchema() {
		super("items");
	}

	@Override
	public String getCreateStatement() {
		// BinListAdapter reads these columns by name, so renaming one, dam_hidge included, needs
		// the same change there.
		return super.createTableSql("items")
			+ "point_id NUMBER, "
			+ "track_id NUMBER, "
			+ "pointer NUMBER, "
			+ "direction NUMBER, "
			+ "db_point_id NUMBER, "
			+ "bin_type NUMBER, "
			+ "complete NUMBER, "
			+ "quality NUMBER, "
			+ "clean NUMBER, "
			+ "dam_cap NUMBER, "
			+ "dam_body NUMBER, "
			+ "dam_hidge NUMBER, "
			+ "dam_lever NUMBER, "
			+ "dam_wheel NUMBER, "
			+ "dam_stick NUMBER );";
	}

}
