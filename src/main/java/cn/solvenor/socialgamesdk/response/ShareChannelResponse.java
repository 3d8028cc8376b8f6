package cn.solvenor.socialgamesdk.response;

import cn.solvenor.socialgamesdk.model.ShareChannelCode;

/**
 * Carries a ShareChannelCode in code.
 */
public class ShareChannelResponse extends BaseResponse {

	public ShareChannelCode code;
}
