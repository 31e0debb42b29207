/*
 * Login reply carrying three permission flags alongside the base message fields.
 */
package com.zalvovo.strmobiltv.networking;

public class LoginResponse extends BaseMsg {

	public boolean mobileData;
	public boolean catchupRights;
	public boolean vodRights;

}
