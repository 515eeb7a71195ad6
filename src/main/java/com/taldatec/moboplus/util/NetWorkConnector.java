/*
 * Sends a string as the body of an HTTP POST and returns the reply body as a string. doPost opens
 * the connection, writes the body and reads the reply only when the status is 200; any other
 * status, a bad URL or an I/O error gives null. getResponsMsg decodes those bytes with the given
 * charset, UTF-8 by default, and passes a null straight through. Each call stores its connection
 * in the field httpCont and disconnects it in the finally block.
 */
package com.taldatec.moboplus.util;

import android.text.format.Time;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class NetWorkConnector {
	
	private HttpURLConnection httpCont;
	
	private byte[] doPost(String url, String requestMsg) 
	{
		byte[] reponseData = null;
		InputStream is = null;
		OutputStream os = null;
		
		try {
			URL connectUrl = new URL(url);
			
			httpCont = (HttpURLConnection) connectUrl.openConnection();
			httpCont.setDoInput(true);
			httpCont.setDoOutput(true);
			httpCont.setRequestMethod("POST");
			httpCont.setUseCaches(false);
			// Redirects are not followed, so a 3xx reply counts as a non-200 status and yields
			// null.
			httpCont.setInstanceFollowRedirects(false);
			httpCont.setRequestProperty("Accept",
					"text/xml,text/javascript,text/html");
			httpCont.setRequestProperty("User-Agent", "android-sdk");
			httpCont.setConnectTimeout(35000);
			os = httpCont.getOutputStream();
			// The body is encoded with the platform default charset, not the charset later used to
			// decode the reply.
			os.write(requestMsg.getBytes());
			os.flush();
			
			int respCode = httpCont.getResponseCode();
			// Only 200 counts as success; 201, 204 and the rest are logged with the local time and
			// give a null result.
			if (respCode != HttpURLConnection.HTTP_OK) {
				Time t = new Time();
				t.setToNow();
				int hour = t.hour;
				int minute = t.minute;
				int second = t.second;
				
				Log.e("HttpHelper", "http connect error , responseCode is :"
						+ respCode + " time=" + hour + ":" + minute + ":"
						+ second);
			} else {
				is = httpCont.getInputStream();
				final int buffer_size = 1024;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] byte_buffer = new byte[buffer_size];
				int alreadyReadSize = 0;
				int readSize = 0;
				// The reply is copied in 1024-byte chunks until read returns -1, so any reply
				// length fits.
				while ((readSize = is.read(byte_buffer)) != -1) {
					baos.write(byte_buffer, 0, readSize);
					alreadyReadSize += readSize;
				}
				byte_buffer = null;
				reponseData = baos.toByteArray();
				baos.close();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			reponseData = null;
		} catch (IOException e) {
			e.printStackTrace();
			reponseData = null;
		} finally{
			
			// Each stream is closed in its own try so that one failure does not skip the later
			// closes or the disconnect.
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if( is != null ){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if (httpCont != null) {
				httpCont.disconnect();
			}
		}
		
		return reponseData;
	}
	
	public String getResponsMsg(String url, String requestMsg, String charset) throws IllegalArgumentException 
	{
		
		byte[] reponseData = doPost(url, requestMsg);
		
		String repData = null;
		
		// A null from doPost gives null here, so callers cannot tell a bad status from a network
		// error.
		if (reponseData == null)
		{
			repData = null;
		}
		else
		{
			try
			{
				repData = new String(reponseData, charset);
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
				// An unknown charset name falls back to the platform default instead of failing.
				repData = new String(reponseData);
			}
		}
		return repData;
	}
	
	public String getResponsMsg(String url, String requestMsg) throws IllegalArgumentException {
		return getResponsMsg(url, requestMsg, "UTF-8");
	}
}
