/*
 * Runs a two-step card payment in one background task: a select request, then a confirm request
 * that carries the encrypted PIN, returning the confirmed trade amount. doExecute stores the
 * keyboard and passes both maps to execute in order, with the select map first. doInBackground
 * sends the first request, checks its result code, and only then sends the second. The task result
 * is the tradeAmt string, a caught exception, or null when either exchange produces no reply text.
 */
package com.taldatec.moboplus.task;

import com.android.broad.DynamicKeyboard;
import com.taldatec.moboplus.MoboPlusException;

import java.util.HashMap;
import java.util.Map;

import mobo.ndk.MOpensslNetworkException;

import org.json.JSONException;
import org.json.JSONObject;

public class MoboTPayTask extends AbsMoboplusTask {
    private DynamicKeyboard keyboard;

    public void doExecute(String accNo, String bankCode, DynamicKeyboard keyboard,
                          String orderNo, String orderDate) {
        this.keyboard = keyboard;

        Map<String, String> params1 = new HashMap<String, String>();
        params1.put("apiName", "MOBO_PLUS_MOCARD_SELECT");
        // Setting apiVersion here means myDoInBackground keeps this value instead of adding its
        // own.
        params1.put("apiVersion", "1.0.0.0");
        params1.put("accNo", accNo);
        params1.put("bankCode", bankCode);
        params1.put("orderNo", orderNo);
        params1.put("orderDate", orderDate);

        // 交易确认
        Map<String, String> params2 = new HashMap<String, String>();
        params2.put("apiName", "MOBO_PLUS_MOCARD_CONFIRM");
        params2.put("apiVersion", "1.0.0.0");
        params2.put("orderNo", orderNo);
        params2.put("orderDate", orderDate);

        super.execute(params1, params2);
    }

    @Override
    protected Object doInBackground(Map<String, String>... params) {

        if (keyboard != null) {
            try {
                String encPassword = keyboard.tryToGetEncryptionContent();
                // The PIN goes only into the confirm map, params[1], and never into the select
                // request.
                params[1].put("payPin", encPassword);
            } catch (MOpensslNetworkException e) {
                return e;
            }
        }

        Map<String, String> param = params[0];
        Object result = super.myDoInBackground(param);

        if (result instanceof String) {
            try {
                // parseResponse1 either returns true or throws, so a non-success select reply
                // lands in the catch below and becomes the result.
                boolean response = parseResponse1((String) result);
                if (response) {
                    // 执行交易提交
                    param = params[1];
                    result = super.myDoInBackground(param);
                    if (result instanceof String) {
                        return parseResponse2((String) result);
                    }
                }

            } catch (Exception e) {
                return e;
            }
        }

        return null;
    }


    private static boolean parseResponse1(final String response)
            throws MoboPlusException, JSONException {
        JSONObject obj = new JSONObject(response);

        checkMoboPlusError(obj);
        // Returns true whenever the check passes; failures are thrown and never returned as false.
        return true;
    }

    private static String parseResponse2(final String response)
            throws MoboPlusException, JSONException {
        JSONObject obj = new JSONObject(response);

        checkMoboPlusError(obj);

        return obj.getString("tradeAmt");
    }
}
