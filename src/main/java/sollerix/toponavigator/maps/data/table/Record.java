/*
 * Exposes a version number and SQL text; Table.filterRecordsAbove filters on the version.
 */
package sollerix.toponavigator.maps.data.table;

public class Record
{
	private int version;
	private String sql;
	
	public int getVersion()
	{
		return version;
	}
	
	public String getSql()
	{
		return sql;
	}
}
