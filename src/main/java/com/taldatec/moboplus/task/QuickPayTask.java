/*
 * Confirms a quick payment for an order using the session and the dynamic password, and returns
 * the reply's tradeAmt as a String. A String result from the base call is parsed; other results,
 * and exceptions from parsing, are returned as the result object.
 */
package com.taldatec.moboplus.task;

import com.taldatec.moboplus.MoboPlusException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 无卡支付，确定支付
 */
public class QuickPayTask extends AbsMoboplusTask {

    public void doExecute(String orderNo, String orderDate, String session, String dymPwd) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("apiName", "MOBO_PLUS_QUICK_CONFIRM");

        params.put("orderNo", orderNo);
        params.put("orderDate", orderDate);

        params.put("session", session);
        params.put("dymPwd", dymPwd);

        doExecute(params);
    }

    @Override
    protected Object myDoInBackground(Map<String, String> params) {
        Object o = super.myDoInBackground(params);

        if (o instanceof String) {
            try {
                o = parseResponse((String) o);
            } catch (Exception e) {
                o = e;
            }
        }

        return o;
    }

    private static String parseResponse(String responseMsg) throws MoboPlusException, JSONException {

        JSONObject obj = new JSONObject(responseMsg);
        checkMoboPlusError(obj);

        // A missing tradeAmt throws JSONException, which myDoInBackground returns as the result.
        return obj.getString("tradeAmt");
    }

}
