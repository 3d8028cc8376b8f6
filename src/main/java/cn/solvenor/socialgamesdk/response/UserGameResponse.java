package cn.solvenor.socialgamesdk.response;

import cn.solvenor.socialgamesdk.model.UserGameIds;

/**
 * Carries a UserGameIds in code.
 */
public class UserGameResponse extends BaseResponse {
	public UserGameIds code;
}
