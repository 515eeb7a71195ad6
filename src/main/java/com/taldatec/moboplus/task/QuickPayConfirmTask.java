/*
 * Confirms a payment without a bound card. myExecute stores the two keyboards in fields, builds
 * the base parameters and calls execute. doInBackground then adds the keyboard contents to the
 * first map before calling the superclass, so myExecute must set the keyboards before that point.
 * A successful reply yields the string "0".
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
 * 无卡支付，确定支付
 */
public class QuickPayConfirmTask extends AbsMoboplusTask2<String> {
        
    /**
     * Both are optional: a null keyboard leaves out cardPasswd, and a null cardCvn2 leaves out the
     * cardCvn2 key.
     */
    private DynamicKeyboard keyboard, cardCvn2;

    @Override
    protected String parseResponseMessage(String responseMessage) throws MoboPlusException {

        try {
            JSONObject obj = new JSONObject(responseMessage);

            checkMoboPlusError(obj);
            
            // Any reply that passes the error check gives "0"; no field is read from it.
            return "0";
            
        } catch (JSONException e) {
            throw MoboPlusException.createParseResponseErrorException();
        }
    }
    
    @Override
    protected MoboPlusResponse<String, Throwable> doInBackground(Map<String, String>... params) {
        
        MoboPlusResponse<String,Throwable> response ;
        
        try{
            if (keyboard != null) {
                String encPassword = keyboard.tryToGetEncryptionContent();
                params[0].put("cardPasswd", encPassword);
            }
            
            if (cardCvn2 != null) {
                String cvn = cardCvn2.tryToGetEncryptionContent();
                params[0].put("cardCvn2", cvn);
            }
        }catch(MOpensslNetworkException e){
            response = new MoboPlusResponse<String, Throwable>();
            response.ok = false;
            response.errorData = e;
            return response;
        }
       
        response = super.doInBackground(params);
        
        return response;
    }
    
    public void myExecute(String orderNo, String orderDate, String sessionID, String dymPwd, DynamicKeyboard keyboard,String cardExpire, DynamicKeyboard cardCvn2) {

        this.keyboard = keyboard;
        this.cardCvn2 = cardCvn2;
        
        Map<String, String> params = new HashMap<String, String>();
        params.put("apiName", "MOBO_PLUS_NOBANKCARD_CONFIRM");

        params.put("orderNo", orderNo);
        params.put("orderDate", orderDate);

        params.put("sessionID", sessionID);
        params.put("dymPwd", dymPwd);
        
        // cardExpire is sent only when it is non-empty; null or an empty string omits the key.
        if(null!=cardExpire && cardExpire.length()>0)
            params.put("cardExpire", cardExpire);

        execute(params);
    }

}
