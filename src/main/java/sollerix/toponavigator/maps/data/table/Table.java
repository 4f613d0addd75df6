package sollerix.toponavigator.maps.data.table;

import android.provider.BaseColumns;

public abstract class Table implements BaseColumns
{
	private String  name = "";
	private RecordList records = new RecordList();
	
	protected Table(String tableName)
	{
		name = tableName;
	}
	
	/**
	 * 
	 * @param threshold Versions must be greater than this value.
	 * @return All elements with a version greater than the threshold.
	 */
	public RecordList filterRecordsAbove(int threshold)
	{
		RecordList fRecords = new RecordList();

		for (Record rec : records)
		{
			if (rec.getVersion() > threshold)
			{
				fRecords.add(rec);
			}
		}
		
		return fRecords;
	}
	
	/**
	 * The CREATE TABLE statement of the table, run when the database is created.
	 */
	public abstract String getCreateStatement();
	
	/**
	 * Generates the basic CREATE TABLE sql string up to the column id definition and a trailing comma
	 */
	protected String createTableSql(String tableName)
	{
		return createTableSql(tableName, true);
	}
	
	protected String createTableSql(String tableName, boolean autoIncrement)
	{
		String tblSql = "CREATE TABLE " + tableName + " (";
		tblSql += "RAWID INTEGER PRIMARY KEY ";
		if (autoIncrement) tblSql += "AUTOINCREMENT ";
		tblSql += ", ";					
		
		return tblSql;		
	}
}
