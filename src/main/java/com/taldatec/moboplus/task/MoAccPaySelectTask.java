/*
 * Looks up an account for an order and returns the account, balance, amount, contact and SMS
 * details as a MoAccPaySelectResult. One myExecute overload sends the user name and login flag
 * held by the application. The other takes a user name and a keyboard, and doInBackground adds the
 * keyboard's encrypted content as password on the background thread before the base class sends
 * and parses. After the result arrives on the UI thread, the SMS send time is recorded in the
 * application.
 */
package com.taldatec.moboplus.task;

import com.android.broad.DynamicKeyboard;
import com.taldatec.moboplus.MoboPlusApplication;
import com.taldatec.moboplus.MoboPlusException;
import com.taldatec.moboplus.types.MoAccPaySelectResult;

import java.util.HashMap;
import java.util.Map;

import mobo.ndk.MOpensslNetworkException;

import org.json.JSONException;
import org.json.JSONObject;

public class MoAccPaySelectTask extends AbsMoboplusTask2<MoAccPaySelectResult>{
    /**
     * Only the keyboard overload sets this; when it stays null, the request carries no password
     * field.
     */
    private DynamicKeyboard keyboard;
    @Override
    protected MoAccPaySelectResult parseResponseMessage(
            String responseMessage) throws MoboPlusException {
        try {
            JSONObject object = new JSONObject(responseMessage);

            checkMoboPlusError(object);

            MoAccPaySelectResult result = new MoAccPaySelectResult();
            // Every key read with getString here is required, so one missing key turns the whole
            // reply into a parse error.
            result.amount = object.getString("amt");
            result.smType = object.getString("smType");
            result.smNo = object.getString("smNo");
            result.accNo = object.getString("accNo");
            result.userName = object.getString("accName");
            result.balance = object.getString("available");
            result.mobile = object.getString("mobile");
            // loginFlag is optional and keeps its default when the reply lacks it.
            if (object.has("loginFlag")) {
            	result.loginFlag = object.getString("loginFlag");
            }
            return result;
        } catch (JSONException e) {
            throw MoboPlusException.createParseResponseErrorException();
        }
    }

    @Override
    protected MoboPlusResponse<MoAccPaySelectResult, Throwable> doInBackground(
            Map<String, String>... params) {
        MoboPlusResponse<MoAccPaySelectResult, Throwable> response;
        if (keyboard != null)
        {
            try
            {
                // A failure here returns an error response at once, without contacting the server.
                String encPassword = keyboard.tryToGetEncryptionContent();
                params[0].put("password", encPassword);
            }
            catch (MOpensslNetworkException e)
            {
                response = new MoboPlusResponse<MoAccPaySelectResult, Throwable>();
                response.ok = false;
                response.errorData = e;
                return response;
            }
        }
        response = super.doInBackground(params);
        return response;
    }

    @Override
    protected void onPostExecute(MoboPlusResponse<MoAccPaySelectResult, Throwable> result) {
        // Recorded for both success and failure replies.
        MoboPlusApplication.getApplication().setMoAccDymCodeSendTick();
        super.onPostExecute(result);
    }

    /**
     *  自动登录 usename 和动态密码 password 均为内部值，不需要输入。
     * @param orderNo
     * @param orderDate
     */
    public void myExecute(String orderNo, String orderDate){
        Map<String,String> params = new HashMap<String, String>();
        params.put("apiName","MOBO_PLUS_MOACCT_SELECT");
        // No password is sent on this path; the stored login flag is sent instead.
        params.put("account", MoboPlusApplication.getApplication().getUserName());
        params.put("loginFlag", MoboPlusApplication.getApplication().getLoginFlag());
        params.put("orderNo",orderNo);
        params.put("orderDate",orderDate);
        execute(params);
    }
    public void myExecute(String userName, DynamicKeyboard keyboard, String orderNo, String orderDate)
    {
        this.keyboard = keyboard;
        Map<String,String> params = new HashMap<String, String>();
        params.put("apiName","MOBO_PLUS_MOACCT_SELECT");
        params.put("account",userName);
        params.put("orderNo",orderNo);
        params.put("orderDate",orderDate);
        execute(params);
    }
}
