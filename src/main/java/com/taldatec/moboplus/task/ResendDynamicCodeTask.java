/*
 * Asks the server to send the verification code again for an order's session. A String result from
 * the base call is checked for an error and turned into Boolean true; other results, and
 * exceptions from parsing, are returned unchanged as the result object.
 */
package com.taldatec.moboplus.task;

import com.taldatec.moboplus.MoboPlusException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 无卡支付 -- 重新发送验证码
 */
public class ResendDynamicCodeTask extends AbsMoboplusTask {

    public void doExecute(String orderNo, String orderDate, String session) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("apiName", "MOBO_PLUS_QUICK_RESEND");

        params.put("orderNo", orderNo);
        params.put("orderDate", orderDate);

        params.put("session", session);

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

    private static boolean parseResponse(String responseMsg) throws MoboPlusException, JSONException {
        JSONObject obj = new JSONObject(responseMsg);
        checkMoboPlusError(obj);
        // No field is read: true only means the reply parsed and passed the error check.
        return true;
    }

}
