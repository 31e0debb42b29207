/*
 * Callback interface that hands one received value of type T to onReceive.
 */
package com.zalvovo.strmobiltv.networking;

public interface OnReceiveData<T> {

	void onReceive(T data);

}
