package sollerix.toponavigator.maps.data;

/**
 * Receives the result of an ElevationFetcher, on the fetcher's thread.
 */
public interface ElevationCallback {
	public void onHeightResult(ElevationFetcher fetcher, boolean isOK, double height);
}
