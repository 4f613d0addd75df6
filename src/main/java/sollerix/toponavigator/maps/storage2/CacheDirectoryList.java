/*
 * Builds the list of storage volumes on the device and, under each volume, the directories the app
 * could write to, then answers queries about them. The constructor first drops a temporary
 * .dummyFile under the caller's path. It gathers volumes from the external storage state, the
 * EXTERNAL_STORAGE and SECONDARY_STORAGE variables, StoragePaths and the app's external files
 * dirs, and finally probes a TopoNavigator folder on every volume. Each probed directory becomes a
 * StorageDirectory attached to every volume whose path prefixes it. The temporary markers are
 * removed before the constructor returns, so the queries rely only on flags captured during
 * construction.
 */
package sollerix.toponavigator.maps.storage2;

import sollerix.toponavigator.maps.App;
import sollerix.toponavigator.maps.R;
import sollerix.toponavigator.maps.data.StoragePaths;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CacheDirectoryList extends ArrayList<StorageVolume> {
    private String primaryPath = "";
    private String emulatedTarget;
    private final String dummyFileName = File.separator + ".dummyFile";
    private File markerFile;
    private Context context;
    private Resources resources;
    private Locale locale;

    @SuppressLint("NewApi")
    public CacheDirectoryList(String filePath) {
        // Current time in milliseconds, written as the cd_version content on the volumes added in
        // the first three steps.
        String newVersion = Long.toString(Calendar.getInstance().getTimeInMillis());

        // Must run before any directory is probed so that addDir can see the marker; deleteMarker
        // removes it at the end.
        createMarker(filePath);

        this.context = App.getContext();
        this.resources = context.getResources();
        this.locale = Locale.getDefault();
        this.emulatedTarget = getEnv("EMULATED_STORAGE_TARGET");
        boolean isMounted = isMounted();

        if (isMounted) {
            this.primaryPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        // The primary volume goes in first, so its directories come first in getWritablePaths.
        if (!TextUtils.isEmpty(primaryPath)) {
            // ensure primary first
            StorageVolume primary = new StorageVolume(primaryPath, startsWithIgnoreCase(primaryPath, emulatedTarget));
            primary.ensureMarker(newVersion);
            super.add(primary);
        }

        final String exStorage = getEnv("EXTERNAL_STORAGE");
        // When EMULATED_STORAGE_TARGET is unset, getEnv gives "" and every string starts with it,
        // so this volume is skipped. Otherwise it is skipped only if it lies under the emulated
        // target.
        if (!startsWithIgnoreCase(exStorage, emulatedTarget)) {
            StorageVolume external = new StorageVolume(exStorage, false);
            external.ensureMarker(newVersion);
            super.add(external);
        }

        String secondaryPath = System.getenv("SECONDARY_STORAGE");

        if (!TextUtils.isEmpty(secondaryPath)) {
            // Several secondary roots are joined by the path separator, ":" on Android, and only
            // writable ones are kept.
            String[] paths = secondaryPath.split(File.pathSeparator);
            for (String path : paths) {
                if (isWritable(path)) {
                    StorageVolume volume = new StorageVolume(path, false);
                    volume.ensureMarker(newVersion);
                    super.add(volume);
                }
            }
        }

        for (String path : StoragePaths.getStoragePaths(context, true)) {
            // Only this source is checked for duplicates, by exact path string, against volumes
            // already in the list.
            addIfAbsent(new StorageVolume(path, false));
        }

        // From KitKat on, getExternalFilesDirs is looked up and called by reflection. It is tried
        // first with a String parameter and a null argument, then with no arguments, and every
        // returned dir is probed.
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            addDataDir(context.getExternalFilesDir(null));
        } else {
            try {
                Method method = null;
                Class<?> methodOwner = context.getClass();

                // Try to get "getExternalFilesDirs(String)" method
                try {
                    method = methodOwner.getMethod("getExternalFilesDirs", new Class[]{String.class});
                } catch (Exception e) {
                }

                // If it doesn't exist, try "getExternalFilesDirs" without parameters
                if (method == null) {
                    // Null parameter types look up a no-argument method; if none exists, this
                    // throws into the outer catch.
                    method = methodOwner.getMethod("getExternalFilesDirs", (Class<?>[]) null);
                }

                if (null != method) {
                    File[] dirs = null;

                    // Try with a null argument first
                    try {
                        dirs = (File[]) method.invoke(context, (Object) null);
                    } catch (Exception e) {
                    }

                    // If returned dirs is null, call without arguments
                    if (dirs == null) {
                        dirs = (File[]) method.invoke(context, (Object[]) null);
                    }

                    // Still nothing? Call once more without arguments
                    if (dirs == null) {
                        dirs = (File[]) method.invoke(context);
                    }

                    if (dirs != null) {
                        // Entries of the returned array can be null for unavailable volumes, and
                        // addDataDir skips those.
                        for (File dir : dirs) {
                            addDataDir(dir);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Clears the cd_version written above on every volume, then probes <volume>/TopoNavigator
        // and creates it if needed.
        for (StorageVolume volume : this) {
            volume.clearMarker();
            File baseDir = new File(volume.getPath() + File.separator + "TopoNavigator");
            addDir(baseDir, true);
        }

        deleteMarker();
    }

    private void addIfAbsent(StorageVolume candidate) {
        boolean found = false;
        for (StorageVolume volume : this) {
            if (volume.getPath().equals(candidate.getPath())) {
                found = true;
                break;
            }
        }

        if (!found) {
            super.add(candidate);
        }
    }

    private void addDirectory(StorageDirectory marker) {
        String path = marker.getDir().getAbsolutePath();
        for (StorageVolume volume : this) {
            // A plain string prefix test, so a directory can be attached to more than one volume.
            // It then appears once per such volume in the lists below.
            if (path.startsWith(volume.getPath())) {
                volume.getDirectories().add(marker);
            }
        }
    }

    private void addDataDir(File path) {
        if (path != null) {
            // Probes a sibling of the files dir: for <x>/files it uses <x>/data.
            File dataDir = new File(path.getParentFile(), "data");
            addDir(dataDir, true);
        }
    }

    private void addDir(File baseDir, boolean createDirs) {
        if (baseDir != null) {
            if (createDirs) {
                try {
                    if (!baseDir.exists()) {
                        baseDir.mkdirs();
                        // mkdir retries only the last level; if the directory still does not
                        // exist, it is not probed.
                        baseDir.mkdir();
                    }
                } catch (Exception e) {
                }

                if (!baseDir.exists()) {
                    return;
                }
            }

            if (baseDir.canWrite()) {
                File versionFile = new File(baseDir, dummyFileName);
                // markerPresent is true when the .dummyFile created from the constructor's
                // filePath exists inside baseDir.
                addDirectory(new StorageDirectory(baseDir, resources, versionFile.exists()));
            }
        }
    }

    private boolean startsWithIgnoreCase(String text, String search) {
        if (text == null || search == null) {
            return false;
        }
        return text.toLowerCase(locale).startsWith(search.toLowerCase(locale));
    }

    private String getEnv(String key) {
        String result = System.getenv(key);
        if (result == null) {
            result = "";
        }

        // A missing variable becomes "", never null, so callers need no null checks.
        return result.trim();
    }

    public static boolean isMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isWritable(String path) {
        boolean ret = false;
        if (!TextUtils.isEmpty(path)) {
            try {
                ret = new File(path).canWrite();
            } catch (Exception e) {
            }
        }

        return ret;
    }

    private void deleteMarker() {
        if (markerFile != null && markerFile.exists()) {
            try {
                markerFile.delete();
            } catch (Exception e) {
            }
        }
    }

    private void createMarker(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            // A trailing separator is stripped because dummyFileName already starts with one, so
            // "/a/b/" becomes "/a/b/.dummyFile".
            if (filePath.endsWith(File.separator)) {
                filePath = filePath.substring(0, filePath.length() - 1);
            }

            this.markerFile = new File(filePath + dummyFileName);

            if (!markerFile.exists()) {
                try {
                    File markerParent = markerFile.getParentFile();
                    if (!markerParent.exists()) {
                        markerParent.mkdirs();
                    }
                    OutputStream fOut = new FileOutputStream(markerFile);
                    fOut.write(0);
                    fOut.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public boolean hasWritableDir(String path) {
        for (StorageVolume volume : this) {
            for (StorageDirectory directory : volume.getDirectories()) {
                // path must end with the separator, as in getWritablePaths. Only the marker is
                // checked here, not readiness.
                if ((directory.getDir().getAbsolutePath() + File.separator).equals(path)
                        && directory.isMarkerPresent()) {
                    return true;
                }
            }
        }
        return false;
    }

    public String[] getWritablePaths() {
        List<String> path = new ArrayList<String>();
        for (StorageVolume volume : this) {
            for (StorageDirectory directory : volume.getDirectories()) {
                // Same iteration order and filter as getWritableLabels, so index i in both arrays
                // refers to the same directory.
                if (directory.isReady()) {
                    path.add(directory.getDir().getAbsolutePath() + File.separator);
                }
            }
        }
        return path.toArray(new String[path.size()]);
    }

    public String[] getWritableLabels() {
        String freeText = "\n" + context.getString(R.string.available_label) + ": ";
        List<String> labels = new ArrayList<String>();
        for (StorageVolume volume : this) {
            for (StorageDirectory directory : volume.getDirectories()) {
                if (directory.isReady()) {
                    // The label is the path, a line break, the localized available text and the
                    // free space measured at construction.
                    String label = directory.getDir().getAbsolutePath() + freeText + directory.getFreeSpace();
                    labels.add(label);
                }
            }
        }
        return labels.toArray(new String[labels.size()]);
    }
}
