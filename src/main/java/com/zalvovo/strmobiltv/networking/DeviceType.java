/*
 * Data holder for a device type carrying a single logo string.
 */
package com.zalvovo.strmobiltv.networking;

public class DeviceType
{
	public String logo;
}
