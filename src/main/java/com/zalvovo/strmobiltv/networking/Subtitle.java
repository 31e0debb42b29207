/*
 * Subtitle entry pairing a numeric id with a string code.
 */
package com.zalvovo.strmobiltv.networking;

public class Subtitle {

	public int id;
	public String code;

}
