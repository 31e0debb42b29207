/*
 * Response message carrying the radio channel list as a Channel array.
 */
package com.zalvovo.strmobiltv.networking;

public class RadioListResponse extends  BaseMsg {

	public Channel[] channels;

}
