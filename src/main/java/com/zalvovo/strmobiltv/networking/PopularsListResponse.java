package com.zalvovo.strmobiltv.networking;

public class PopularsListResponse extends BaseMsg {

	// list of most popular channels
	public Channel[] channels;


}
