/*
 * Describes one storage root: its path, plus free and total space measured once at construction
 * and kept in preformatted form. It also holds an emulated flag and the list of StorageDirectory
 * entries that CacheDirectoryList attaches to it. The marker methods delegate to
 * StorageDirectory's static cd_version helpers at the volume root.
 */
package sollerix.toponavigator.maps.storage2;

import android.annotation.SuppressLint;
import android.os.Build;

import java.io.File;
import java.util.Locale;

public class StorageVolume {
    private String path;
    private long freeBytes;
    private String freeSpace;
    private long totalBytes;
    private String totalSpace;
    private DirectoryList directories = new DirectoryList();
    private boolean emulated;

    @SuppressLint("NewApi")
    public StorageVolume(String path, boolean emulated) {
        File file = new File(path);
        this.path = path;
        // Above API level 20 the argument is ignored and emulated stays false.
        if (android.os.Build.VERSION.SDK_INT <= 20)
            this.emulated = emulated;

        // For a missing path the byte counts stay 0 and the formatted strings stay null, which
        // toString then prints as "null".
        if (file.exists()) {
            this.freeBytes = file.getFreeSpace();
            this.freeSpace = formatSize(freeBytes);
            this.totalBytes = file.getTotalSpace();
            this.totalSpace = formatSize(totalBytes);
        }
    }

    protected String formatSize(long bytes) {
        double value = bytes;
        int suffix = 0;

        // The test is strictly greater, so exactly 1024 bytes stays "1024.00 B". 1536 bytes
        // becomes 1.5 with suffix 1, giving "1.50 KB", with the decimal mark set by the default
        // locale.
        while (value > 1024) {
            value = value / 1024;
            suffix++;
        }

        String s = "";

        switch (suffix) {
            case 0: // bytes
                s = "B";
                break;
            case 1: // kilobytes
                s = "KB";
                break;
            case 2: // megabytes
                s = "MB";
                break;
            case 3: // gigabytes
                s = "GB";
                break;
            case 4: // terabytes
                s = "TB";
                break;
        }

        return String.format(Locale.getDefault(), "%.02f %s", value, s);
    }

    public void clearMarker() {
        StorageDirectory.clearVersion(path);
    }

    /**
     * Returns false when the marker already held changeId or the write failed; CacheDirectoryList
     * ignores the result.
     */
    public boolean ensureMarker(String changeId) {
        return StorageDirectory.writeVersion(path, changeId);
    }

    /**
     * returns the path of this volume
     * @return path
     */
    public String getPath() {
        return this.path;
    }

    public DirectoryList getDirectories() {
        return directories;
    }

    /**
     * returns a formated string representing the number of free bytes
     * @return free space
     */
    public String getFreeSpace() {
        return freeSpace;
    }

    /**
     * returns a formated string representing the number of total bytes
     * @return total space
     */
    public String getTotalSpace() {
        return totalSpace;
    }

    @Override
    public String toString() {
        String s = new File(path).getAbsolutePath() + "\n";
        s += "\n";
        s += "Total Space: " + getTotalSpace() + "\n";
        s += "Free Space: " + getFreeSpace() + "\n";
        s += "\n";
        s += "Emulated: " + (emulated ? "True" : "False") + "\n";
        return s;
    }
}
