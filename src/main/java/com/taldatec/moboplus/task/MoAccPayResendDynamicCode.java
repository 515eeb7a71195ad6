/*
 * Requests a new SMS verification code for an account payment and reports true once the server's
 * result code signals success.
 */
package com.taldatec.moboplus.task;

import com.taldatec.moboplus.MoboPlusApplication;
import com.taldatec.moboplus.MoboPlusException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 摩宝账户支付再次发送动态验证码
 */
public class MoAccPayResendDynamicCode extends AbsMoboplusTask2<Boolean> {
    @Override
    protected Boolean parseResponseMessage(String responseMessage) throws MoboPlusException {
        try {
            JSONObject obj = new JSONObject(responseMessage);
            checkMoboPlusError(obj);
            return true;
        } catch (JSONException e) {
            throw MoboPlusException.createParseResponseErrorException();
        }
    }

    @Override
    protected void onPostExecute(MoboPlusResponse<Boolean, Throwable> result) {
        // The send time is recorded whether or not the request succeeded, and it is recorded
        // before the base class handles the result.
        MoboPlusApplication.getApplication().setMoAccDymCodeSendTick();
        super.onPostExecute(result);
    }

    public void myExecute(String smNo) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("apiName", "MOBO_PLUS_MOACCT_RESEND");
        params.put("smNo", smNo);
        super.execute(params);
    }
}
