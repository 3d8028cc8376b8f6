/*
 * Callback whose success and failure methods do nothing, so subclasses override only what they
 * need.
 */
package cn.solvenor.socialgamesdk;

import cn.solvenor.socialgamesdk.model.UserGameIds;

public class GetIdsSuccessedCallback {
	public void onSuccess(UserGameIds content){    }
    public void onFailure(String message){    }
}
