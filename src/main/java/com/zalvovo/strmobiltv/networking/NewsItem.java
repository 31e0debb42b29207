/*
 * A single news entry with two string fields, url and link.
 */
package com.zalvovo.strmobiltv.networking;

public class NewsItem {

	public String url;
	public String link;

}
