/*
 * One VOD show record with picture strings, a run time and a type string; two constants hold the
 * type values SERIES and STANDALONE.
 */
package com.zalvovo.strmobiltv.networking;

public class VODShow {

	public int id;
	public String title;
	public String originalTitle;
	public String shortHighlight;
	public String[] pictures;
	public String type;//series,standalone
	public int runTime;

	public final static String SERIES_TYPE = "SERIES";
	public final static String STANDALONE_TYPE = "STANDALONE";

}
