package sollerix.toponavigator.maps.storage2;

import java.util.ArrayList;

/**
 * An array of storage directories.
 */
public class DirectoryList extends ArrayList<StorageDirectory> {

    /**
     * constructor
     */
    public DirectoryList() {
    }

}
