package cn.solvenor.socialgamesdk.response;

import cn.solvenor.socialgamesdk.model.RankDetail;

/**
 * Ranking list response. verifyMyRank records the caller's row in myRankIndex, which
 * getMyRankString then formats.
 */
public class RankingResponse extends BaseResponse {
	public RankDetail[] code;
	
	public int myRankIndex = -1;

	public String getMyRankString(int rank) {
		if (myRankIndex >= 0 && myRankIndex < code.length) {
			return code[myRankIndex].getRankString(rank);
		}
		// Returns an empty string while myRankIndex is still -1 or out of range.
		return "";
	}

	public boolean verifyMyRank(String deviceId, String userId) {
		// Throws NumberFormatException when userId is null or not numeric. A positive id is
		// matched against userId, and otherwise deviceId is matched. The first match wins, and a
		// list with one entry or fewer returns false.
		int myuserid = Integer.parseInt(userId);
		if (code.length > 1) {
			for (int i = 0; i < code.length; i++) {
				if (myuserid>0) {
					if (null != code[i].userId && code[i].userId.equals(userId)) {
						myRankIndex = i;
						return true;
					}
				}else{
					if (null != code[i].deviceId && code[i].deviceId.equals(deviceId)) {
						myRankIndex = i;
						return true;
					}
				}
			}
		}
		return false;
	}

}
