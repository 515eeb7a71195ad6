/*
 * Asks the server for a mobile payment URL for an order and delivers the payurl string to an
 * OnFinishedAction, optionally showing a progress dialog while the request runs.
 */
package com.taldatec.moboplus.task;

import android.content.Context;

import com.taldatec.moboplus.MoboPlusException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMobilePayUrlTask extends MyMoboPlusTask<String> {
    public GetMobilePayUrlTask(Context context, OnFinishedAction<String> action) {
        super(context, action);
    }

    public GetMobilePayUrlTask(Context context, OnFinishedAction<String> action, String progressDialogMessage) {
        super(context, action, progressDialogMessage);
    }

    public void doExecute(String bankCode, String payType, String orderNo, String orderDate) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("apiName", "MOBO_PLUS_GET_PAYURL");
        params.put("cardBankCode", bankCode);
        params.put("payType", payType);
        params.put("orderNo", orderNo);
        // The order date is sent under accDate, and sendMessage adds apiVersion.
        params.put("accDate", orderDate);
        execute(params);
    }

    @Override
    protected String parseResponseMessage(String responseMessage) throws MoboPlusException {
        try {
            JSONObject obj = new JSONObject(responseMessage);

            checkMoboPlusError(obj);

            return obj.getString("payurl");
        } catch (JSONException e) {
            throw MoboPlusException.createParseResponseErrorException();
        }
	}
}
