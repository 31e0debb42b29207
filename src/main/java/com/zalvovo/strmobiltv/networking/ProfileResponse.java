/*
 * Response message wrapping a single Profile beside the base message fields.
 */
package com.zalvovo.strmobiltv.networking;

public class ProfileResponse extends BaseMsg {

	public Profile profile;

}
