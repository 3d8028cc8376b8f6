package cn.solvenor.socialgamesdk.model;

import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Request parameters written under short keys: st, g, u, d and m. Null fields are left out when
 * writing, and keys missing from parsed JSON come back as null. Both methods call super first,
 * then handle the same key set, so the two stay symmetric.
 */
public class PlayWithParameter extends DataObjectBase {
	public String sessionToken;
	public Long userUid;
	public Long gameUid;
	public Long dynamicUid;
	public Integer mode;

	@Override
	public void toJson(JSONStringer js) throws Exception {
		super.toJson(js);
		trySet(js,"st",sessionToken);
		trySet(js,"g",gameUid);
		trySet(js,"u",userUid);
		trySet(js,"d",dynamicUid);
		trySet(js,"m",mode);

	}

	@Override
	public void parseJson(JSONObject jo) throws Exception {
		super.parseJson(jo);
		sessionToken = getString(jo,"st");
		gameUid = getLong(jo,"g");
		userUid = getLong(jo,"u");
		dynamicUid = getLong(jo,"d");
		mode = getInt(jo,"m");
	}
	
}
