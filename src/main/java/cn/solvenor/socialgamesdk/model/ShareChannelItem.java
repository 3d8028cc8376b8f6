package cn.solvenor.socialgamesdk.model;

/**
 * One share channel, with its name, text, url and ord value.
 */
public class ShareChannelItem {

	public String name;
	public String text;
	public String url;
	public int ord;
}
