/*
 * Device registration delete reply with only the inherited status fields.
 */
package com.zalvovo.strmobiltv.networking;

public class DeleteDeviceRegistrationResponse extends BaseMsg
{
}
