package cn.solvenor.socialgamesdk.response;

/**
 * Holds the success flag and message that every response here inherits.
 */
public class BaseResponse {
	public boolean success;
	public String msg;
}
