/*
 * Sends card details for an order to request a verification code and returns the session value
 * from the reply. doExecute builds the parameter map. myDoInBackground parses a String result,
 * while any other result, or an exception from parsing, is passed back as the result object.
 */
package com.taldatec.moboplus.task;

import com.taldatec.moboplus.MoboPlusException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 无卡支付 -- 发送验证码
 */
public class QuickPayBankVerify extends AbsMoboplusTask {

    public void doExecute(String orderNo, String orderDate, String bankCode, String cardType, String cardNo, String mobile) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("apiName", "MOBO_PLUS_NOBANKCARD_SELECT");

        params.put("orderNo", orderNo);
        params.put("orderDate", orderDate);

        params.put("bankCode", bankCode);
        params.put("cardType", cardType);
        params.put("bankCardNo", cardNo);
        params.put("bankMobile", mobile);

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

        // A reply without session makes getString throw JSONException, which becomes the result
        // instead of a value.
        return obj.getString("session");
    }

}
