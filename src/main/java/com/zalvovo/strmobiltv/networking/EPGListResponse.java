/*
 * EPG reply carrying the inherited status plus an array of channels.
 */
package com.zalvovo.strmobiltv.networking;

public class EPGListResponse extends BaseMsg
{
	public Channel[] channels;
}
