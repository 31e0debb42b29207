/*
 * Video-on-demand category with an id, a title and a vodCount.
 */
package com.zalvovo.strmobiltv.networking;

public class VODCategory {

	public int id;
	public String title;
	public int vodCount;

}
