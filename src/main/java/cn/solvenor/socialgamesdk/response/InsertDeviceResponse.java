package cn.solvenor.socialgamesdk.response;

import cn.solvenor.socialgamesdk.model.InsertDeviceCode;

/**
 * Response whose code field holds the inserted device's id.
 */
public class InsertDeviceResponse extends BaseResponse {

	public InsertDeviceCode code;
}
