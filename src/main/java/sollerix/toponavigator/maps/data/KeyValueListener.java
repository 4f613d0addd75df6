/*
 * Callback that receives one key and its value per call.
 */
package sollerix.toponavigator.maps.data;

public interface KeyValueListener {
	public void onKeyValue(String key, String value);
}
