/*
 * Requests a verification code for quick payment and returns the session value from the reply.
 * Both doExecute overloads build the same request: the four-argument one fixes bankCode to ICBC
 * and sends no cardType or Name, while the seven-argument one takes them from the caller.
 * myDoInBackground parses a String result and returns parsing exceptions as the result object.
 */
package com.taldatec.moboplus.task;

import com.taldatec.moboplus.MoboPlusException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 快捷支付 -- 发送验证码
 */
public class SelectQuickPayTask extends AbsMoboplusTask {

    public void doExecute(String cardInfo, String mobile, String orderNo, String orderDate) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("apiName", "MOBO_PLUS_QUICK_SELECT");

        params.put("bankCode", "ICBC");
        // These keys are capitalised (CardNo, Mobile), and both overloads use the same spelling.
        params.put("CardNo", cardInfo);
        params.put("Mobile", mobile);

        params.put("orderNo", orderNo);
        params.put("orderDate", orderDate);

        doExecute(params);
    }

    public void doExecute(String bankCode, String cardType, String cardNo, String mobile, String name, String orderNo,
            String orderDate) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("apiName", "MOBO_PLUS_QUICK_SELECT");

        params.put("bankCode", bankCode);
        params.put("cardType", cardType);
        params.put("CardNo", cardNo);
        params.put("Mobile", mobile);
        params.put("Name", name);

        params.put("orderNo", orderNo);
        params.put("orderDate", orderDate);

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

        // A reply without session throws JSONException, which myDoInBackground returns as the
        // result.
        return obj.getString("session");
    }

}
