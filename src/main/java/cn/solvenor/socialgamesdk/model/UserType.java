package cn.solvenor.socialgamesdk.model;

/**
 * A private constructor limits instances to these three constants, so callers compare them by
 * reference.
 */
public class UserType {
	private final int _type;	
	private UserType(int type) {
		_type = type;
	}
	public static final UserType NOT_INSTALL_LAIWAN = new UserType(1);
	public static final UserType NOT_LAIWAN_USER = new UserType(2);
	public static final UserType IS_LAIWAN_USER = new UserType(3);
}
