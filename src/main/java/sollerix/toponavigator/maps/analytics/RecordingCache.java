/*
 * Keeps a local copy of a recording in the external cache directory: track fixes are appended to a
 * track file in batches, and one pending photo is kept in a separate file of tagged lines. The
 * static init must run first, and its constructor deletes any old track file. While enabled is
 * false, adding, flushing and clearing the track do nothing, but saving, reading and deleting the
 * photo ignore the flag. Fixes collect in an in-memory buffer and are written once it holds five.
 * Reading the photo back through getPhotoRecord consumes it, because the PhotoRecord reader
 * deletes the file.
 */
package sollerix.toponavigator.maps.analytics;

import sollerix.toponavigator.maps.data.TrackDatabase;

import android.location.Location;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class RecordingCache {
    private static RecordingCache instance;
    /**
     * The buffer is written when it reaches this size, so up to four fixes can exist only in
     * memory.
     */
    private final int bufferLimit = 5;
    private ArrayList<TrackPoint> buffer = new ArrayList<TrackPoint>();
    private boolean enabled = false;
    private File trackFile;
    private File photoFile;

    private RecordingCache() {
        deleteTrackFile();
    }

    /**
     * Creates the cache directory if it is missing; the returned file itself is not created here.
     */
    private File cacheFile(String filename) {
        File parent = new File(TrackDatabase.getExternalCacheDir());
        if (!parent.exists()) {
            parent.mkdirs();
        }
        return new File(parent, filename);
    }

    public static void init() {
        instance = new RecordingCache();
    }

    public static void recordLocation(Location location) {
        instance.addLocation(location);
    }

    public static void recordPhoto(String name, String description, String latitude, String longitude, String altitude, int iconType, String filePath) {
        instance.savePhoto(name, description, latitude, longitude, altitude, iconType, filePath);
    }

    private void flushBuffer(ArrayList<TrackPoint> oBuffer) {
        if (!enabled) {
            return;
        }
        File f = trackFile();
        FileWriter writer = null;
        try {
            // true opens the file in append mode, so each batch adds lines after those already
            // written.
            writer = new FileWriter(f.getAbsolutePath(), true);
            synchronized (oBuffer) {
                for (TrackPoint trackPoint : oBuffer) {
                    writer.append(trackPoint.toString());
                }
            }
            writer.flush();
            writer.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void resetTrack() {
        instance.clearTrack();
    }

    private void addLocation(Location location) {
        if (!enabled) {
            return;
        }
        buffer.add(new TrackPoint(location));
        if (buffer.size() < bufferLimit) {
            return;
        }
        // The full buffer is copied and replaced with a fresh list before writing, so new fixes go
        // to the new list; with a limit of five, the fifth fix writes five lines and leaves the
        // buffer empty.
        ArrayList<TrackPoint> oBuffer = (ArrayList<TrackPoint>) buffer.clone();
        buffer = new ArrayList<TrackPoint>();
        flushBuffer(oBuffer);
    }

    private void savePhoto(String name, String description, String latitude, String longitude, String altitude, int iconType, String filePath) {
        PhotoRecord aphoto = new PhotoRecord(name, description, latitude, longitude, altitude, iconType, filePath);
        // Each call replaces the previous pending photo, because save deletes the file first.
        aphoto.save(photoFile());
    }

    public static void clearTrackFile() {
        instance.clearTrackFileIfEnabled();
    }

    private void clearTrack() {
        if (!enabled) {
            return;
        }
        deleteTrackFile();
        // Drops unwritten buffered fixes as well as the file, while clearTrackFileIfEnabled keeps
        // the buffer.
        buffer = new ArrayList<TrackPoint>();
    }

    private void clearTrackFileIfEnabled() {
        if (!enabled) {
            return;
        }
        deleteTrackFile();
    }

    private void deleteTrackFile() {
        File f = trackFile();
        if (f.exists()) {
            f.delete();
        }
    }

    private File trackFile() {
        if (trackFile == null) {
            // Resolved once on first use and reused afterwards.
            trackFile = cacheFile("track.cache");
        }
        return trackFile;
    }

    private File photoFile() {
        if (photoFile == null) {
            photoFile = cacheFile("photo.cache");
        }
        return photoFile;
    }

    public static PhotoRecord getPhotoRecord() {
        return instance.pendingPhoto();
    }

    private PhotoRecord pendingPhoto() {
        // Reading the record deletes the photo file, so a second call returns null unless another
        // photo was saved in between.
        PhotoRecord aresult = new PhotoRecord(photoFile());
        // A record with no file path, or whose image file no longer exists, gives null.
        if (!(aresult.filePath == null || aresult.filePath.length() == 0)) {
            File afile = new File(aresult.filePath);
            if (afile.exists()) {
                return aresult;
            }
        }
        return null;
    }

    public static void clearPhoto() {
        instance.deletePhotoFile();
    }

    private void deletePhotoFile() {
        File afile = photoFile();
        if (afile.exists()) {
            afile.delete();
        }
    }

    private class TrackPoint {
        private Location location;
        private boolean hasFix = false;

        public TrackPoint(Location location) {
            this.location = location;
            hasFix = true;
        }

        private String toMicroString(double value) {
            // Scales to millionths and truncates toward zero: 41.1234567 becomes 41123456.
            long calc = (long)(value * 1000000.0);
            return Long.toString(calc);
        }

        private String toMicroString(float value) {
            // The scaled value is cast to int, which clamps at Integer.MAX_VALUE for values above
            // about 2147.48; a speed of 2.5 becomes 2500000.
            int calc = (int)(value * 1000000.0);
            return Integer.toString(calc);
        }

        @Override
        public String toString() {
            // One line per fix: latitude, longitude, altitude, speed, accuracy and bearing in
            // millionths, then the fix time in milliseconds, ending with a newline.
            String s = "";
            s += toMicroString(location.getLatitude()) + ",";
            s += toMicroString(location.getLongitude()) + ",";
            s += toMicroString(location.getAltitude()) + ",";
            s += toMicroString(location.getSpeed()) + ",";
            s += toMicroString(location.getAccuracy()) + ",";
            s += toMicroString(location.getBearing()) + ",";
            s += Long.toString(location.getTime());
            s = s + "\n";
            return s;
        }
    }

    public class PhotoRecord {
        public String name;
        public String description;
        public String latitude;
        public String longitude;
        public String altitude;
        public int iconType;
        public String filePath;

        /**
         * Each line is a one-digit tag followed by its value; reading stops at end of file or at
         * the first empty line, and tags outside 1 to 7 are ignored.
         */
        public PhotoRecord(File file) {
            if (file.exists()) {
                try {
                    FileInputStream fis = new FileInputStream(file);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                    String line = null;
                    String bit = null;
                    int part = 0;
                    while (((line = reader.readLine()) != null) && (line.length() >= 1)) {
                        // A line starting with a non-digit throws, which ends reading but keeps
                        // the fields already set.
                        part = Integer.parseInt(line.substring(0, 1));
                        bit = line.substring(1);
                        switch (part) {
                            case 1:
                                this.name = bit;
                                break;
                            case 2:
                                this.description = bit;
                                break;
                            case 3:
                                this.latitude = bit;
                                break;
                            case 4:
                                this.longitude = bit;
                                break;
                            case 5:
                                this.altitude = bit;
                                break;
                            case 6:
                                this.iconType = Integer.parseInt(bit);
                                break;
                            case 7:
                                this.filePath = bit;
                                break;
                        }
                    }
                    reader.close();
                    fis.close();
                }
                catch (Exception ex) { ex.printStackTrace(); }
                // The file is deleted after reading even if parsing failed, so a pending photo can
                // be read only once.
                file.delete();
            }
        }

        public PhotoRecord(String name, String description, String latitude, String longitude, String altitude, int iconType, String filePath) {
            this.name = name;
            this.description = description;
            this.latitude = latitude;
            this.longitude = longitude;
            this.altitude = altitude;
            this.iconType = iconType;
            this.filePath = filePath;
        }

        /**
         * Writes tags 1 to 7 in the order the reader expects, one line per tag, so each value must
         * fit on one line; a null field is written as the text null and read back as that text.
         */
        public void save(File file) {
            if (file.exists()) {
                file.delete();
            }
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            FileWriter writer = null;
            try {
                writer = new FileWriter(file.getAbsolutePath(), true);
                String crlf = "\n";
                String acuPar = "1";
                acuPar += this.name + crlf;
                writer.append(acuPar);
                acuPar = "2";
                acuPar += this.description + crlf;
                writer.append(acuPar);
                acuPar = "3";
                acuPar += this.latitude + crlf;
                writer.append(acuPar);
                acuPar = "4";
                acuPar += this.longitude + crlf;
                writer.append(acuPar);
                acuPar = "5";
                acuPar += this.altitude + crlf;
                writer.append(acuPar);
                acuPar = "6";
                acuPar += iconType + crlf;
                writer.append(acuPar);
                acuPar = "7";
                // No newline after the last value; readLine still returns it at end of file.
                acuPar += this.filePath;
                writer.append(acuPar);
                writer.flush();
                writer.close();
            }
            catch (Exception ex) { }
        }
    }
}
