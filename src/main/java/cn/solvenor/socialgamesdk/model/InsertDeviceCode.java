/*
 * Carries the numeric device id returned when a device is inserted.
 */
package cn.solvenor.socialgamesdk.model;

public class InsertDeviceCode {
	public int deviceId;	
}
