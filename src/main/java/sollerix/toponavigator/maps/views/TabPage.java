package sollerix.toponavigator.maps.views;

/**
 * Implemented by each chart tab fragment so the recording panel can reset it or tell it to refresh
 * after a new location.
 */
public interface TabPage {

	void reset();
	void updateLocation();
}
