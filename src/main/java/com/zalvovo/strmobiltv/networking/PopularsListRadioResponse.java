package com.zalvovo.strmobiltv.networking;

public class PopularsListRadioResponse extends BaseMsg {

	// list of most popular channels
	public Channel[] channels;


}
