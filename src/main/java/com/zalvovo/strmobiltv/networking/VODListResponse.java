/*
 * Response listing VOD groups, each of which holds its own categories.
 */
package com.zalvovo.strmobiltv.networking;

public class VODListResponse extends BaseMsg {

	public VODGroup[] vodGroups;

}
