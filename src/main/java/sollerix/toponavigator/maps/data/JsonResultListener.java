/*
 * Callback that receives a JSON result with its response code, URL and tag.
 */
package sollerix.toponavigator.maps.data;

import com.google.gson.JsonObject;

public interface JsonResultListener {
	public void onResult(JsonObject content, int responseCode, String url, Object tag);
}
