/*
 * Response holding seasons, shows and an itemCount number together.
 */
package com.zalvovo.strmobiltv.networking;

public class VODListShowsResponse extends BaseMsg {

	public Season[] seasons;
	public VODShow[] vodShows;
	public int itemCount;

}
