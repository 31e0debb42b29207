/*
 * Data holder for one channel with its showtimes and subtitle entries.
 */
package com.zalvovo.strmobiltv.networking;

public class Channel
{
	public int id;
	public String name;
	public String description;
	public String logo;
	public String logoHiRes;
	public int catchUp;
	public Showtime[] showtimes;
	public Subtitle[] subs;
}
