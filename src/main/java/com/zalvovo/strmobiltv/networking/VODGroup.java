/*
 * Group of VOD categories with a title, two logo strings and a vodCount.
 */
package com.zalvovo.strmobiltv.networking;

public class VODGroup{

	public int id;
	public String title;
	public String logo;
	public String logoHiRes;
	public int vodCount;
	public VODCategory[] categories;

}
