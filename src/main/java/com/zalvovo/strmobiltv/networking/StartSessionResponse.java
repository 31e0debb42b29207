/*
 * Session start reply giving a url and a session_id string.
 */
package com.zalvovo.strmobiltv.networking;

public class StartSessionResponse extends BaseMsg {

	public String url;

	public String session_id;

}
