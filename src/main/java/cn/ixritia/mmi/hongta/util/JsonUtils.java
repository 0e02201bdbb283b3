package cn.ixritia.mmi.hongta.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

public class JsonUtils {

	public String fromHashMap(HashMap<String, Object> map) {
		// A null map gives the text of an empty object.
		return map == null ? "{}" : new JSONObject(map).toString();
	}

	/** Indents a JSON object; text that is not one is returned as it is. */
	public String format(String json) {
		try {
			// Indented by two spaces; a JSON array is also returned unchanged.
			return new JSONObject(json).toString(2);
		} catch (JSONException e) {
			return json;
		}
	}
}
