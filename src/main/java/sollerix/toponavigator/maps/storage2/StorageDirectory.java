/*
 * Probes one candidate directory. At construction it records the free and total space of the
 * directory, or of its parent when the directory does not exist yet. It counts the directory as
 * ready when a .nomedia file exists there or can be created. A .nomedia file made by the probe is
 * deleted again, and so is the directory itself when the probe had to create it. Static helpers
 * manage the cd_version marker at a volume root, and the marker flag passed in is stored as given.
 */
package sollerix.toponavigator.maps.storage2;

import android.annotation.SuppressLint;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class StorageDirectory extends SizeFormatter {
    private File dir;
    private long freeBytes;
    private String freeSpace;
    private long totalBytes;
    private String totalSpace;
    private boolean markerPresent;
    private boolean ready = false;

    @SuppressLint("NewApi")
    public StorageDirectory(File dir, Resources resources, boolean markerPresent) {
        this.dir = dir;
        File file = dir;
        boolean deleted = false;

        // For a directory that does not exist yet, space is read from its parent, and the
        // directory is removed again at the end of the probe.
        if (!dir.exists()) {
            file = dir.getParentFile();
            deleted = true;
        }

        this.freeBytes = file.getFreeSpace();
        this.freeSpace = formatSize(freeBytes);
        this.totalBytes = file.getTotalSpace();
        this.totalSpace = formatSize(totalBytes);
        this.markerPresent = markerPresent;

        File noMedia = getNoMediaFile(dir);
        boolean canCreateFile = false;
        if (!noMedia.exists()) {
            // When dir is missing, mkdirs on the .nomedia path builds dir along with a .nomedia
            // directory. createEmptyFile then deletes that directory and replaces it with an empty
            // file.
            if (!dir.exists())
                noMedia.mkdirs();
            createEmptyFile(noMedia);
            canCreateFile = noMedia.exists();
        }

        // ready is true if .nomedia was already there or could be created. A pre-existing .nomedia
        // is kept; one made by this probe is deleted.
        if (noMedia.exists()) {
            ready = true;
            if (canCreateFile)
                noMedia.delete();
        }
        // File.delete only removes an empty directory, so this succeeds only if nothing else was
        // left inside.
        if (deleted)
            dir.delete();
    }

    /**
     * Get version marker file
     *
     * @param baseDir base of target dir
     * @return marker file
     */
    public static File getVersionFile(File baseDir) {
        return new File(baseDir, "cd_version");
    }

    public static void clearVersion(String baseDir) {
        File versionFile = getVersionFile(new File(baseDir));
        if (versionFile.exists()) {
            versionFile.delete();
        }
    }

    /**
     * Write version marker file
     *
     * @param versionFile version marker file
     * @param newVersion  version to write
     * @return true if the marker was written, false if it already held this version or on error
     */
    private static boolean writeVersionFile(File versionFile, String newVersion) {
        boolean result = true;
        OutputStream fos = null;
        try {
            if (versionFile.exists()) {
                // readVersion joins all lines without separators, so a one-line marker compares
                // equal to the same string written earlier.
                if (readVersion(versionFile).equals(newVersion)) {
                    return false;
                } else {
                    // will update - delete old version marker
                    versionFile.delete();
                }
            }

            if (!versionFile.getParentFile().exists()) {
                versionFile.getParentFile().mkdirs();
            }

            fos = new FileOutputStream(versionFile);
            OutputStreamWriter outWriter = new OutputStreamWriter(fos);
            // Written without a trailing newline, which matches how readVersion reads the content
            // back.
            outWriter.write(newVersion);
            outWriter.close();
            fos.close();
        } catch (FileNotFoundException e) {
            result = false;
        } catch (IOException e) {
            result = false;
        } finally {
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                result = false;
            }
        }
        return result;
    }

    public static boolean writeVersion(String baseDir, String newVersion) {
        File versionFile = getVersionFile(new File(baseDir));
        return writeVersionFile(versionFile, newVersion);
    }

    /**
     * Get NOMEDIA file
     *
     * @param baseDir base of target dir
     * @return .nomedia file
     */
    public static File getNoMediaFile(File baseDir) {
        return new File(baseDir, ".nomedia");
    }

    /**
     * Read file
     *
     * @param fileName file to read
     * @return content of file or empty string on error
     */
    private static String readVersion(File fileName) {
        String ret = "";
        try {
            InputStream inputStream = new FileInputStream(fileName);

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString;
                StringBuilder stringBuilder = new StringBuilder();

                // Line breaks are dropped, so a file holding "a\nb" reads back as "ab".
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        return ret;
    }

    /**
     * Create empty file
     *
     * @param fileName file to create
     */
    private static void createEmptyFile(File fileName) {
        try {
            // Any existing entry at that path is deleted first, so a successful write leaves a
            // fresh zero-length file.
            if (fileName.exists()) {
                fileName.delete();
            }

            if (!fileName.getParentFile().exists()) {
                fileName.getParentFile().mkdirs();
            }

            FileOutputStream fOut = new FileOutputStream(fileName);
            fOut.close();
        } catch (IOException e) {
        }
    }


    /**
     * True when the constructor could find or create .nomedia here. CacheDirectoryList lists only
     * ready directories as writable.
     */
    public boolean isReady() {
        return ready;
    }

    public File getDir() {
        return this.dir;
    }

    public String getFreeSpace() {
        return freeSpace;
    }

    /**
     * Set by CacheDirectoryList when its temporary .dummyFile was found inside this directory.
     */
    public boolean isMarkerPresent() {
        return markerPresent;
    }

    @Override
    public String toString() {
        String s = dir.getAbsolutePath() + "\n";
        s += "\n";
        s += "Writable: " + (dir.canWrite() ? "True" : "False") + "\n";
        return s;
    }

}
