/*
 * Profile data pairing a device limit with the array of registered devices.
 */
package com.zalvovo.strmobiltv.networking;

public class Profile {

	public int deviceLimit;
	public OTTDevice[] ottDevices;

}
