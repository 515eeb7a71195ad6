/*
 * Generic form of the request pipeline whose background step always yields a MoboPlusResponse
 * instead of a raw Object. doInBackground sends the first parameter map through sendMessage, which
 * URL-encodes it and exchanges it through the native OpenSSL module, then hands the reply text to
 * the subclass's parseResponseMessage. Any exception from either step is caught and stored as
 * errorData with ok set to false, while success sets ok and resultData.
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

public abstract class AbsMoboplusTask2<T> extends AsyncTask<Map<String, String>, Integer, MoboPlusResponse<T, Throwable>> {
	/**
	 * Runs on the background thread and either returns the parsed value or throws; a thrown
	 * exception reaches the caller as errorData.
	 */
	abstract protected T parseResponseMessage(String responseMessage) throws MoboPlusException;
	
	@Override
	protected MoboPlusResponse<T, Throwable> doInBackground(Map<String, String>... params) {
		MoboPlusResponse<T, Throwable> result = new MoboPlusResponse<T, Throwable>();
		try {
			String responseMessage = sendMessage(params[0]);
			T resultData = parseResponseMessage(responseMessage);
			result.ok = true;
			result.resultData = resultData;
		} catch (Exception e) {
			result.ok = false;
			result.errorData = e;
		}
		return result;
	}
	
	protected String sendMessage(Map<String, String> params) throws IOException {
		// Unlike AbsMoboplusTask, this overwrites any apiVersion the caller placed in the map and
		// changes that map. It also guarantees at least one pair, so cutting the trailing '&'
		// below always has a character to remove.
		params.put("apiVersion", getApiVersion());		
		
		StringBuilder msgsb = new StringBuilder();
		for (String key : params.keySet()) {
			// values may carry passwords, so only the key is logged
			Log.i("AbsMoboplusTask2.sendMessage()",
					String.format("url encode key[%s]", key));
			msgsb.append(key).append('=')
					.append(URLEncoder.encode(params.get(key))).append('&');
		}

		String request = msgsb.substring(0, msgsb.length() - 1);
		
		return mopensslExchangeData(request);
	}

	public String mopensslExchangeData(String requestMessage)
			throws IOException {		
		MOpensslmodule module = MoboPlusApplication.getApplication().getOpensslModule();

		byte[] requestData = requestMessage.getBytes("utf-8");

		// the request itself holds passwords, so only its size is logged
		Log.i("AbsMoboplusTask2.mopensslExchangeData()", "mobo+ request data length: "
				+ requestData.length);
		byte[] resultData = module.ExchangeDataByte(requestData);

		// A reply of zero or one byte, or no reply at all, is thrown as a network failure for
		// doInBackground to record.
		if (resultData == null || resultData.length == 0
				|| resultData.length == 1) {
			throw new MOpensslNetworkException();
		}

		String response = new String(resultData, "utf-8");
		Log.i("AbsMoboplusTask2.mopensslExchangeData()", "mobo+ response: "
				+ response);

		return response;
	}

	public String getApiVersion() {
		return "1.0.0.0";
	}

	public static void checkMoboPlusError(JSONObject jsonResponse)
			throws MoboPlusException, JSONException {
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
