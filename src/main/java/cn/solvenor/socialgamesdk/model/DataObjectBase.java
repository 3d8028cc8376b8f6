/*
 * Base class for models that convert to and from JSON objects. toJson() opens a JSON object, lets
 * the overridable toJson(JSONStringer) hook write the fields, then closes the object.
 * parseJson(String) builds a JSONObject and hands it to the parseJson(JSONObject) hook. The static
 * helpers let subclasses leave out null fields when writing and get null for missing keys when
 * reading. Errors are printed and swallowed rather than thrown.
 */
package cn.solvenor.socialgamesdk.model;

import org.json.JSONObject;
import org.json.JSONStringer;

public class DataObjectBase {
	public String toJson(String encode) {
		String r = null;
		try {
			JSONStringer js = new JSONStringer();
			js.object();
			toJson(js);
			js.endObject();
			String str = js.toString();
			r = new String(str.getBytes(encode));
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		// Stays null when writing the fields throws or the encoding name is not supported.
		return r;
	}
	
	public String toJson() {
		return toJson("UTF-8");
	}
	
	public void parseJson(String data) {
		// Null input leaves the fields unchanged. If the hook throws partway through, fields it
		// set earlier keep their new values.
		if ( null != data ) {
			try {
				JSONObject jo = new JSONObject(data);
				parseJson(jo);
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The base writes nothing, so a plain DataObjectBase serializes as an empty object.
	 */
	public void toJson(JSONStringer js) throws Exception
	{
		
	}
	
	public void parseJson(JSONObject jo) throws Exception
	{
		
	}
	
	public static void trySet(JSONStringer js, String key, Object val) throws Exception
	{
		// Null values are left out entirely instead of being written as JSON null. Keys appear in
		// the order of the calls.
		if ( null != val ) {
			js.key(key);
			js.value(val);
		}
	}
	
	public static String getString(JSONObject jo, String enkey) throws Exception {
		// A missing key gives null, but a present value of the wrong type makes org.json throw.
		return jo.has(enkey) ? jo.getString(enkey) : null;
	}

	public static Integer getInt(JSONObject jo, String enkey) throws Exception {
		return jo.has(enkey) ? jo.getInt(enkey) : null;
	}

	public static Boolean getBoolean(JSONObject jo, String enkey) throws Exception {
		return jo.has(enkey) ? jo.getBoolean(enkey) : null;
	}

	public static Long getLong(JSONObject jo, String enkey) throws Exception {
		return jo.has(enkey) ? jo.getLong(enkey) : null;
	}

	public static Double getDouble(JSONObject jo, String enkey) throws Exception {
		return jo.has(enkey) ? jo.getDouble(enkey) : null;
	}
}
