/*
 * Response message carrying the news entries as a NewsItem array.
 */
package com.zalvovo.strmobiltv.networking;

public class NewsResponse extends BaseMsg {

	public NewsItem[] news;

}
