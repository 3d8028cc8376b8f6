package cn.solvenor.socialgamesdk.model;

public class RankDetail {
	public  String id;
	public  String name;
	public  String headerPic;
	
	public  String score;
	public  String sceneName;
	public  String levelName;
	public  String scoreName;
	public  String level;
	public  String scene;
	public  String rNum;
	
	public  String playTime;
	
	public  String userId;
	public  String gameId;
	public  String deviceId;
	
	/**
	 * Joins the names for the requested depth. Rank 1 gives "scene-level-score", rank 2 gives
	 * "level-score", rank 3 gives just levelName, and any other value gives scoreName. Null parts
	 * show up as the text "null".
	 */
	public String getRankString(int rank) {
		String str = "";
		if(rank == 1){
			str =sceneName+"-"+levelName+"-"+scoreName;
		}else if(rank == 2){
			str= levelName+"-"+scoreName;
		} else if(rank == 3){
			str= levelName;
		}else{
			str= scoreName;
		}
		
		return str;
	}
	
}
