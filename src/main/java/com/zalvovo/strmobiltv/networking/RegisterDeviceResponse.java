/*
 * Registration reply adding no fields to those inherited from BaseMsg.
 */
package com.zalvovo.strmobiltv.networking;

public class RegisterDeviceResponse extends BaseMsg {

}
