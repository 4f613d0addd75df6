/*
 * Records GPS fixes while a tracking session runs and sends them as HTTP requests to a track
 * server, retrying failed requests. The static init must run before start, record or stop, which
 * all delegate to the single instance. start opens a session only for the full version with a
 * non-empty user name; a timer then posts sendTrack to the main thread every 15 seconds. record
 * builds a start point and compact offsets between sends, and stop sends a final section and ends
 * the session. Each request runs in an AsyncTask, and its response code goes to handleAttempt,
 * which either retries or records the upload.
 */
package sollerix.toponavigator.maps.analytics;

import sollerix.toponavigator.maps.Preferences;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

public class LocationTracker {
    private static LocationTracker instance;
    private final int connectTimeoutMs = 15000;
    /**
     * A failed request is sent again until its retry count reaches this, so one URL is tried at
     * most six times: the first attempt plus five retries.
     */
    private final int maxRetries = 5;
    private Timer timer;
    private Location lastLocation;
    /**
     * Offsets collected since the last send, as "|dLat,dLon" pairs; cleared after each send.
     */
    private String trail = "";
    /**
     * Quoted POINT text for the position at the previous send; the empty string set by
     * startTracking means no fix has arrived yet in this session.
     */
    private String lastPos = "";
    private String userName = "";
    private UploadLog uploader = null;
    private long startEpoch;
    private boolean recording;
    private int sectionCount;
    /**
     * Reference coordinates for trail offsets; they move only when a section is sent, so every
     * offset in one trail is measured from the same point.
     */
    private double lastLat;
    private double lastLon;

    private LocationTracker() {
        timer = new Timer();
        uploader = new UploadLog();
    }

    /**
     * Puts longitude before latitude, joined by an underscore: (2.5, 41.3) gives
     * 'POINT(2.5_41.3)', single quotes included.
     */
    private String formatPoint(double longitude, double latitude) {
        return "'POINT(" + Double.toString(longitude) + "_" + Double.toString(latitude) + ")'";
    }

    public static void init() {
        instance = new LocationTracker();
    }

    private void handleAttempt(UploadAttempt attempt) {
        // Any code other than 200 counts as a failure, including the 0 that doInBackground returns
        // when the request throws.
        if (attempt.responseCode != HttpURLConnection.HTTP_OK) { //If any errors
            if (attempt.retries < maxRetries) { //Queue it for retry if we can
                upload(attempt.url, attempt.retries + 1);
            }
        } else {
            uploader.recordUpload(attempt.url);
        }
    }

    public static void record(Location location) {
        instance.onLocation(location);
    }

    /**
     * Renders the full stack trace to text so it can go to the upload log along with the message.
     */
    private void reportException(Exception ex) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        String stackTrace = writer.toString();
        printWriter.close();

        uploader.recordError(ex.getMessage(), stackTrace);
    }

    private void upload(String url, int retries) {
        // An anonymous class cannot declare a constructor, so init copies url and retries into the
        // task's own fields and returns the task so execute can be chained.
        new AsyncTask<Void, Void, Integer>() {
            String url;
            int retries;

            @Override
            protected Integer doInBackground(Void... params) {
                int code = 0;
                HttpURLConnection conn = null;

                try {
                    URL target = new URL(url);

                    conn = (HttpURLConnection) target.openConnection();
                    HttpURLConnection.setFollowRedirects(false);
                    conn.setUseCaches(false);
                    conn.setDoOutput(true);

                    // set timeout to 15 seconds
                    conn.setConnectTimeout(connectTimeoutMs);
                    // Reads may take twice as long as connecting: 30 seconds.
                    conn.setReadTimeout(connectTimeoutMs * 2);

                    conn.setRequestProperty("Accept-Encoding", "utf-8");

                    if (conn != null) {
                        conn.connect();
                        code = conn.getResponseCode();
                    }
                } catch (Exception ex) {
                    // Any failure, a timeout included, is reported and turned into code 0, so
                    // onPostExecute still runs and handleAttempt sees an error.
                    reportException(ex);
                    code = 0;
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

                return code;
            }

            @Override
            protected void onPostExecute(Integer responseCode) {
                // AsyncTask calls onPostExecute on the main thread, so handleAttempt and any retry
                // it starts are issued from there.
                UploadAttempt attempt = new UploadAttempt(responseCode, url, retries);
                handleAttempt(attempt);
            }

            protected AsyncTask<Void, Void, Integer> init(String urlin, int retriesin) {
                this.url = urlin;
                this.retries = retriesin;

                return this;
            }
        }.init(url, retries).execute(null, null, null);
    }

    public static void start() {
        instance.startTracking();
    }

    private void onLocation(Location location) {
        try {
            if (recording) {
                if (lastPos == "") {
                    // First fix of the session: it becomes the section's start point and the
                    // reference for later offsets, and adds nothing to the trail.
                    lastPos = formatPoint(location.getLongitude(), location.getLatitude());
                    lastLat = location.getLatitude();
                    lastLon = location.getLongitude();
                } else {
                    // Offsets are reference minus current, scaled by 72000 and rounded, with
                    // latitude written first: a latitude drop of 0.001 degrees since the last send
                    // gives 72.
                    long lon = Math.round((lastLon - location.getLongitude()) * 72000);
                    long lat = Math.round((lastLat - location.getLatitude()) * 72000);
                    trail += "|" + lat + "," + lon;
                }

                // Kept for sendTrack, which takes speed, altitude, bearing and the section's end
                // position from the latest fix.
                lastLocation = location;
            }
        } catch (Exception e) {
        }
    }

    public static void stop() {
        instance.stopTracking();
    }

    private void startTracking() {
        //Sends the collected trail every 15 secs while recording.
        if (Preferences.isFullVersion()) {
            userName = Preferences.getEmptyString();

            if (!TextUtils.isEmpty(userName)) { //User name is set?
                lastPos = "";
                sectionCount = 0;
                recording = true;
                // Session start in whole Unix seconds, sent unchanged with every section of this
                // session.
                startEpoch = System.currentTimeMillis() / 1000L;

                try {
                    scheduleUpdates();
                } catch (Exception e) {
                }
            }
        }
    }

    private void stopTracking() {
        try {
            if (recording) {
                timer.cancel();
                timer = new Timer(); // a cancelled timer takes no new task: the next start schedules on this one

                // Must run before recording is cleared, because sendTrack does nothing unless
                // recording is true; this final section carries the trail built since the last
                // timer tick.
                sendTrack();

                lastLocation = null;

                recording = false;
            }
        } catch (Exception e) {
        }
    }

    private void sendTrack() {
        try {
            // No request goes out until a fix has arrived, so a tick with no fix sends nothing and
            // leaves the section count unchanged.
            if (recording && lastLocation != null) {
                sectionCount++;
                double lat = lastLocation.getLatitude();
                double lon = lastLocation.getLongitude();
                double speed = lastLocation.getSpeed();
                double altitude = lastLocation.getAltitude();
                double heading = lastLocation.getBearing();

                // pos is where this section starts (the previous send's end); the latest fix
                // becomes the start of the next section below.
                String pos = lastPos;
                String url = "http://" + Preferences.getServerHost("203.0.113.10") + "/maps/php/track.php?user=" + URLEncoder.encode(userName, "UTF-8");
                url += "&speed=" + speed;
                url += "&trail=" + trail;
                url += "&bearing=" + heading;
                url += "&epoch=" + startEpoch;
                url += "&h=" + altitude;
                url += "&rec=" + recording;
                url += "&pass=YOUR_PASSWORD";
                url += "&pos=" + pos;
                url += "&section=" + sectionCount;

                // Queued with retry count 0; the state below is reset at once, not after the
                // request succeeds.
                upload(url, 0);

                lastPos = formatPoint(lon, lat);

                lastLat = lat;
                lastLon = lon;
                trail = "";
            }
        } catch (Exception e) {
        }
    }

    void scheduleUpdates() {
        final TimerTask refreshTask = new TimerTask() { //Posts to the main thread
            // Bound to the main looper, so sendTrack runs on the main thread rather than on the
            // timer's thread.
            private Handler handler = new Handler(Looper.getMainLooper());

            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        sendTrack();
                    }
                });
            }
        };
        // First send 15 seconds after start, then every 15 seconds until stopTracking cancels the
        // timer.
        timer.scheduleAtFixedRate(refreshTask, 15000, 15000); //Every 15 secs
    }

    /**
     * Outcome of one upload request, kept for retrying.
     */
    private static class UploadAttempt {
        public int responseCode;
        public String url = "";
        public int retries;

        public UploadAttempt(int responseCodein, String urlin, int retriesin) {
            this.responseCode = responseCodein;
            this.url = urlin;
            this.retries = retriesin;
        }
    }
}
