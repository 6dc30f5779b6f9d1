package TorleNia;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A JSON array of a Graph answer, parsed by org.json.
 */
public final class JsonArray {

	private final JSONArray array;

	JsonArray(JSONArray array) {
		this.array = array;
	}

	public int length() {
		return array.length();
	}

	public JsonObject getObject(int index) {
		try {
			return new JsonObject(array.getJSONObject(index));
		} catch (JSONException e) {
			throw new AppException(e.getMessage());
		}
	}
}
