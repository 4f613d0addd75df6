/*
 * A plain ArrayList of Table objects that adds no behaviour of its own.
 */
package sollerix.toponavigator.maps.data.table;

import java.util.ArrayList;

public class TableList extends ArrayList<Table>
{

}
