package cn.solvenor.socialgamesdk.model;

/**
 * Share targets together with the url and picture they share.
 */
public class ShareChannelCode {

	public ShareChannelItem[] share;
	public String url;
	public String pic;
}
