package sollerix.toponavigator.maps.data.table;

import java.util.ArrayList;

/**
 * ArrayList data type, containing table Records.
 */
public class RecordList extends ArrayList<Record>
{

}
