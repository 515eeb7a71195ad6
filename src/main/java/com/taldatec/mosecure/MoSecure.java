/*
 * Stores two URLs and a native module in static fields shared by the whole app. initialize sets
 * both URLs, creates the module and passes the URLs to its Verify call; the getters return null
 * until initialize has run.
 */
package com.taldatec.mosecure;

import mobo.ndk.MOpensslmodule;

public class MoSecure
{
	private static MOpensslmodule sOpenssl; 
	
	public static String getCommunicationURL()
	{
		return sCommunicationURL;
	}
	
	public static String getKeyBoardURL()
	{
		return sKeyBoardURL;
	}
	
	private static String sCommunicationURL;
	private static String sKeyBoardURL;
	
	public static void initialize(String communicationURL, String keyboardURL)
	{
		sCommunicationURL = communicationURL;
		sKeyBoardURL = keyboardURL;
		sOpenssl = new MOpensslmodule();
		sOpenssl.Verify("md5", "1.0.0", "1", getCommunicationURL(), getKeyBoardURL());
	}
	public static MOpensslmodule getOpenSSLModel()
	{
		return sOpenssl; 
	}
}
