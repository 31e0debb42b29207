/*
 * Base reply type whose status code and message HttpAsyncTask checks after parsing.
 */
package com.zalvovo.strmobiltv.networking;

public class BaseMsg
{
	public static class StatusType
	{
		public int code;
		public String message;
	}

	public StatusType status;
}
