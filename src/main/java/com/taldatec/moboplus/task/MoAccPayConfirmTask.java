/*
 * Confirms an account payment and yields the traded amount from the reply. myExecute stores the
 * keyboard and sends the account, amount, order and SMS or password values. doInBackground then
 * reads the encrypted PIN from the keyboard on the background thread, adds it as payPin, and lets
 * the base class send the request and parse the reply.
 */
package com.taldatec.moboplus.task;

import com.android.broad.DynamicKeyboard;
import com.taldatec.moboplus.MoboPlusException;

import java.util.HashMap;
import java.util.Map;

import mobo.ndk.MOpensslNetworkException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 摩宝账户支付确认
 *
 */
public class MoAccPayConfirmTask extends AbsMoboplusTask2<String> {
    /**
     * Set by myExecute before execute; when it is null, no payPin is added.
     */
    private DynamicKeyboard keyboard;
    @Override
    protected String parseResponseMessage(String responseMessage)
            throws MoboPlusException {
        try {
            JSONObject obj = new JSONObject(responseMessage);

            checkMoboPlusError(obj);

            // A success reply without tradeAmt throws JSONException, which is reported as a parse
            // error.
            return obj.getString("tradeAmt");
        } catch (JSONException e) {
            throw MoboPlusException.createParseResponseErrorException();
        }
    }

    @Override
    protected MoboPlusResponse<String, Throwable> doInBackground(
            Map<String, String>... params) {
        MoboPlusResponse<String, Throwable> response;
        if (keyboard != null)
        {
            try
            {
                // If reading the encrypted content fails, the request is never sent and the
                // failure comes back as an error response.
                String encPassword = keyboard.tryToGetEncryptionContent();
                params[0].put("payPin", encPassword);
            }
            catch (MOpensslNetworkException e)
            {
               response = new MoboPlusResponse<String, Throwable>();
               response.ok = false;
               response.errorData = e;
               return response;
            }
        }
        response = super.doInBackground(params);
        return response;
    }

    /**
     * 完成摩宝账户支付，需要短信验证码或者支付密码
     * @param accNo  卡号
     * @param keyboard  动态键盘,为支付密码
     * @param amount    交易金额
     * @param orderNo   订单号
     * @param orderDate 订单日期
     * @param dymNo     短信验证码
     * @param dymPwd    支付密码
     */
    public void myExecute(String accNo,DynamicKeyboard keyboard,String amount,String orderNo,String orderDate,String dymNo,String dymPwd)
    {
        // Must be assigned before execute, because doInBackground reads it on the background
        // thread.
        this.keyboard = keyboard;
        Map<String,String> params = new HashMap<String, String>();
        params.put("apiName","MOBO_PLUS_MOACCT_CONFIRM");
        params.put("accNo",accNo);
        // The amount is sent under the capitalised key Amt.
        params.put("Amt",amount);
        params.put("orderNo",orderNo);
        params.put("orderDate",orderDate);
        params.put("dymNo",dymNo);
        params.put("dymPwd",dymPwd);
        super.execute(params);
    }
}
