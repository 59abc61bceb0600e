package com.dalvelia.thirdparty.json;

import org.json.JSONObject;

/**
 * Stand-in for the maker's JSON helper: hands the value on to org.json, a Map becoming a
 * JSONObject and a collection a JSONArray.
 */
public class JSONUtil {
	public static Object asJsonObject(Object value) {
		return JSONObject.wrap(value);
	}
}
