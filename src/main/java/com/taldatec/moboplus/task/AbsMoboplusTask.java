/*
 * Builds a URL-encoded form request from a string map, sends it through the native OpenSSL module
 * held by the application, and returns the UTF-8 reply text on the AsyncTask background thread.
 * Subclasses call doExecute with one map, and doInBackground passes only the first map to
 * myDoInBackground, which subclasses override to parse the text. A failed exchange comes back as
 * the IOException object itself rather than being thrown, so callers must test the type of the
 * returned Object. checkMoboPlusError is the shared check of the server's JSON result code.
 */
package com.taldatec.moboplus.task;

import android.os.AsyncTask;
import android.util.Log;

import com.taldatec.moboplus.MoboPlusApplication;
import com.taldatec.moboplus.MoboPlusException;
import com.taldatec.moboplus.util.Constants;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;

import mobo.ndk.MOpensslNetworkException;
import mobo.ndk.MOpensslmodule;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsMoboplusTask extends AsyncTask<Map<String, String>, Integer, Object> {
	protected Object myDoInBackground(Map<String, String> params) {
		// Adding apiVersion when it is absent keeps the map from being empty, so cutting the last
		// character below always removes a trailing '&'; a version the caller already supplied is
		// kept.
		if (!params.containsKey("apiVersion"))
			params.put("apiVersion", getApiVersion());

		Object o;

		StringBuilder msgsb = new StringBuilder();
		for (String key : params.keySet()) {
			// values may carry passwords, so only the key is logged
			Log.i("AbsMoboplusTask.myDoInBackground()",
					String.format("url encode key[%s]", key));
			msgsb.append(key).append('=')
					.append(URLEncoder.encode(params.get(key))).append('&');
		}

		// Example: a map holding a=1 and b="x y" builds "a=1&b=x+y&", which becomes "a=1&b=x+y";
		// the map's iteration order decides the order of the pairs.
		String request = msgsb.substring(0, msgsb.length() - 1);

		try {
			o = mopensslExchangeData(request);
		} catch (IOException e) {
			o = e;
		}

		return o;
	}

	@Override
	protected Object doInBackground(Map<String, String>... params) {
		return myDoInBackground(params[0]);
	}

	public void doExecute(Map<String, String> params) {
		execute(params);
	}

	public String mopensslExchangeData(String requestMessage)
			throws IOException {		
		MOpensslmodule module = MoboPlusApplication.getApplication().getOpensslModule();

		byte[] requestData = requestMessage.getBytes("utf-8");

		// the request itself holds passwords, so only its size is logged
		Log.i("AbsMoboplusTask.mopensslExchangeData()", "mobo+ request data length: "
				+ requestData.length);
		byte[] resultData = module.ExchangeDataByte(requestData);

		// A missing reply, an empty reply and a one-byte reply are all treated as a network
		// failure.
		if (resultData == null || resultData.length == 0
				|| resultData.length == 1) {
			throw new MOpensslNetworkException();
		}

		String response = new String(resultData, "utf-8");
		Log.i("AbsMoboplusTask.mopensslExchangeData()", "mobo+ response: "
				+ response);

		return response;
	}

	public String getApiVersion() {
		return "1.0.0.0";
	}

	public static void checkMoboPlusError(JSONObject jsonResponse)
			throws MoboPlusException, JSONException {
		// Example: {"result":"7","desc":"bad"} throws MoboPlusException(7, "bad") unless 7 is the
		// success code, and without desc the message is "7"; a non-numeric result throws
		// NumberFormatException.
		int responseCode = Integer.valueOf(jsonResponse.getString("result"));
        String errString;
        if (jsonResponse.has("desc"))
            errString = jsonResponse.getString("desc");
        else
            errString = String.valueOf(responseCode);
		if (responseCode != Constants.RESPONSE_CODE.success) {
			throw new MoboPlusException(responseCode, errString);
		}
	}
}
