package cn.solvenor.socialgamesdk.model;

/**
 * Identifiers and profile fields for a user and game. The name can only be read through
 * getUserName.
 */
public class UserGameIds {
	public String userId;
	public String gameId;
	public String deviceId;
	public String headerPic;
	public String playingGameId;
	private String name;
	public int rankMode;
	public String tk;
	public String getUserName(){
		return name;
	}
}
