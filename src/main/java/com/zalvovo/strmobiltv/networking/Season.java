/*
 * One season with its id, year and the episodes it contains.
 */
package com.zalvovo.strmobiltv.networking;

public class Season {

	public int id;
	public int year;
	public Episode[] episodes;

}
