/*
 * One registered device: its name, id, type and registration time as a string.
 */
package com.zalvovo.strmobiltv.networking;

public class OTTDevice {

	public String deviceName;
	public String deviceId;
	public DeviceType deviceType;
	public String registeredAt;

}
