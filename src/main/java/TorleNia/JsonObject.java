package TorleNia;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object of a Graph answer, parsed by org.json.
 */
public final class JsonObject {

	private final JSONObject object;

	public JsonObject(String text) {
		try {
			object = new JSONObject(text);
		} catch (JSONException e) {
			throw new AppException(e.getMessage());
		}
	}

	JsonObject(JSONObject object) {
		this.object = object;
	}

	public boolean has(String key) {
		return object.has(key);
	}

	public String getString(String key) {
		try {
			return object.getString(key);
		} catch (JSONException e) {
			throw new AppException(e.getMessage());
		}
	}

	public JsonObject getObject(String key) {
		try {
			return new JsonObject(object.getJSONObject(key));
		} catch (JSONException e) {
			throw new AppException(e.getMessage());
		}
	}

	public JsonArray getArray(String key) {
		try {
			return new JsonArray(object.getJSONArray(key));
		} catch (JSONException e) {
			throw new AppException(e.getMessage());
		}
	}
}
