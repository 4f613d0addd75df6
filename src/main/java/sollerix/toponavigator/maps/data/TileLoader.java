/*
 * Downloads map tiles on a fixed-size thread pool and reports each finished request to registered
 * listeners. requestTile filters out bad requests and skips tiles whose cache key is already
 * downloading. Each queued TileTask claims its key in the shared synchronized set, downloads
 * through TileDownloader on the worker thread, releases the key and then notifies every listener.
 * reset and shutdown drain the queue and stop the pool, and reset also builds a fresh pool of the
 * same size.
 */
package sollerix.toponavigator.maps.data;

import sollerix.toponavigator.maps.Preferences;
import sollerix.toponavigator.maps.views.MapTile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Asynchronous tile loader using background threads and listener callbacks.
 */
public class TileLoader {

    public interface TileListener {
        void onTileLoaded(TileRequest request);
    }

    public static int keepAliveSeconds = 60;
    public static int defaultThreadCount = 4;

    /**
     * Listeners are called on worker threads, not on the thread that requested the tile.
     */
    private List<TileListener> listeners;
    private ThreadPoolExecutor executor;
    /**
     * Cache keys of tiles currently downloading; the set is synchronized because several workers
     * add and remove keys at once.
     */
    private Set<String> inProgressKeys;
    private int queueSize;
    public int loadedCount;
    public int processedCount;
    int zoomLevel;

    public TileLoader(int threadCount) {
        this.listeners = new ArrayList<>();
        this.queueSize = 0;
        this.loadedCount = 0;
        this.processedCount = 0;
        this.zoomLevel = 0;
        // Core and maximum size are both threadCount and the queue is unbounded, so extra tasks
        // wait in the queue instead of creating more threads.
        this.executor = new ThreadPoolExecutor(threadCount, threadCount, keepAliveSeconds,
            TimeUnit.SECONDS, new LinkedBlockingQueue());
        this.inProgressKeys = Collections.synchronizedSet(new HashSet());
    }

    /**
     * Waits for running tasks through shutdown before clearing listeners and keys, then copies the
     * pool sizes from the stopped executor into a new one.
     */
    public void reset() {
        shutdown();
        listeners.clear();
        inProgressKeys.clear();
        executor = new ThreadPoolExecutor(executor.getCorePoolSize(), executor.getMaximumPoolSize(), keepAliveSeconds,
            TimeUnit.SECONDS, new LinkedBlockingQueue());
    }

    public void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public void requestTile(TileRequest request) {
        if (queueSize > 10) {
            return;
        }
        if (request.url == null || request.tileX < 0 || request.tileY < 0 || request.zoom < 0) {
            return;
        }
        // Only running downloads hold a key, so the same tile can be queued twice; the worker
        // checks again before it downloads.
        if (!isInProgress(request.cacheKey)) {
            try {
                executor.execute(new TileTask(request));
            }
            catch (Exception e) {
                // ignore queue/executor access issues
            }
        }
    }

    public void addListener(TileListener listener) {
        listeners.add(listener);
    }

    public boolean isInProgress(String key) {
        return inProgressKeys.contains(key);
    }

    public List<TileListener> getListeners() {
        return listeners;
    }

    public boolean isBusy() {
        return !inProgressKeys.isEmpty() || !executor.getQueue().isEmpty();
    }

    /**
     * Tasks removed here never run, so their listeners are never called.
     */
    public void clearQueue() {
        while (!executor.getQueue().isEmpty()) {
            executor.getQueue().poll();
        }
    }

    /**
     * Queued tasks are dropped first so that only running ones finish, and the wait lasts up to 60
     * seconds.
     */
    public void shutdown() {
        clearQueue();
        executor.shutdown();
        try {
            executor.awaitTermination(60L, TimeUnit.SECONDS);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public static class TileRequest {
        public final String url;
        public final String cacheKey;
        public MapTile tile;
        public boolean loaded;
        public int attempts;
        public final int tileX;
        public final int tileY;
        public final int zoom;

        public TileRequest(int zoom, int tileX, int tileY, int attempts) {
            this.tile = null;
            this.loaded = false;
            this.attempts = 0;
            this.url = TileDownloader.buildTileUrl(Preferences.getMapType(), zoom, tileX, tileY);
            // Example: map type 1, zoom 12 and tile 2345,1567 give the key "1,12,2345,1567". Both
            // url and key use the map type that is current at construction.
            this.cacheKey = String.format("%d,%d,%d,%d", Preferences.getMapType(), zoom, tileX, tileY);
            this.tileX = tileX;
            this.tileY = tileY;
            this.zoom = zoom;
        }
    }

    private class TileTask implements Comparable, Runnable {
        private TileRequest request;

        private TileTask(TileRequest request) {
            this.request = request;
        }

        /**
         * Every task compares equal, so no ordering is imposed.
         */
        public int compareWith(TileTask other) {
            return 0;
        }

        public int compareTo(Object other) {
            return compareWith((TileTask) other);
        }

        public void run() {
            if (request == null || request.cacheKey == null || request.url == null) {
                return;
            }
            if (inProgressKeys.contains(request.cacheKey)) {
                return;
            }
            if (request.zoom < 0 || request.tileX < 0 || request.tileY < 0) {
                return;
            }
            // add returns false when another worker claimed the same key between the check above
            // and here.
            if (!inProgressKeys.add(request.cacheKey)) {
                return;
            }
            try {
                MapTile tile =
                    new MapTile(request.zoom,
                        request.tileX, request.tileY, true);
                TileDownloader downloader = new TileDownloader(tile, true);
                downloader.run();
                if (downloader.loaded) {
                    request.tile = tile;
                    request.loaded = true;
                    loadedCount++;
                }
                // processedCount counts every finished download whether or not it loaded, while
                // loadedCount counts only successful ones.
                processedCount++;
            }
            finally {
                // The key is released even if the download throws, so the tile can be requested
                // again.
                inProgressKeys.remove(request.cacheKey);
            }
            // Listeners run after the key is released, also for failed loads. The loop goes over a
            // copy, so a listener added meanwhile does not disturb it, and one listener's
            // exception does not stop the others.
            List<TileListener> copy = new ArrayList(listeners);
            for (TileListener listener : copy) {
                try {
                    listener.onTileLoaded(request);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
