/*
 * Byte-size formatter that StorageDirectory inherits. It divides by 1024 until the value is at
 * most 1024 and picks the matching unit, so 3221225472 bytes gives 3.00 with suffix 3, "3.00 GB".
 */
package sollerix.toponavigator.maps.storage2;

import java.util.Locale;

public abstract class SizeFormatter {
    protected String formatSize(long bytes) {
        double value = bytes;
        int suffix = 0;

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

        // Two decimals in the default locale, so the decimal mark varies by device.
        return String.format(Locale.getDefault(), "%.02f %s", value, s);
    }
}
