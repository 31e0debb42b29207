/*
 * Data holder for one episode with its id, ord and runTime values.
 */
package com.zalvovo.strmobiltv.networking;

public class Episode
{
	public int id;
	public int ord;
	public int runTime;
}
