/*
 * Queries the card list for an account and turns the reply into a QueryMoBankCardsResult, whose
 * MoCards holds one BankCard per entry of the cards array. Each doExecute overload stores the
 * account, and the first overload also stores the keyboard, before handing the map to the base
 * doExecute. myDoInBackground and parseResponse later read those fields, so they must be set
 * first. Keyboard or parsing failures come back as the result object rather than being thrown.
 */
package com.taldatec.moboplus.task;

import com.android.broad.DynamicKeyboard;
import com.taldatec.moboplus.MoboPlusApplication;
import com.taldatec.moboplus.MoboPlusException;
import com.taldatec.moboplus.types.BankCard;
import com.taldatec.moboplus.types.MoCards;
import com.taldatec.moboplus.types.QueryMoBankCardsResult;
import com.taldatec.moboplus.types.Types;

import java.util.HashMap;
import java.util.Map;

import mobo.ndk.MOpensslNetworkException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询mobo+卡
 */
public class QueryMoboCardsTask extends AbsMoboplusTask {

    /**
     * Account sent with the request; parseResponse copies it into MoCards.accountName and also
     * uses it as the name when the reply has no accName.
     */
    private String account;
    private DynamicKeyboard keyboard;

    public void doExecute(String userName, DynamicKeyboard keyboard) {
        this.keyboard = keyboard;

        Map<String, String> params = new HashMap<String, String>();
        params.put("apiName", "MOBO_PLUS_MOCARDS_QUERY");

        params.put("account", userName);

        account = userName;

        doExecute(params);
    }

    public void doExecute(){

        Map<String, String> params = new HashMap<String, String>();
        params.put("apiName", "MOBO_PLUS_MOCARDS_QUERY");

        params.put("account", MoboPlusApplication.getApplication().getUserName());
        params.put("loginFlag", MoboPlusApplication.getApplication().getLoginFlag());

        account = MoboPlusApplication.getApplication().getUserName();

        doExecute(params);

    }

    @Override
    protected Object myDoInBackground(Map<String, String> params) {

        // Only the keyboard overload sets this field; when present, a MOpensslNetworkException
        // while reading it is returned as the result and no request is made.
        if(keyboard!=null){
            try {
                String encPassword = keyboard.tryToGetEncryptionContent();
                params.put("password", encPassword);
            } catch (MOpensslNetworkException e1) {
                return e1;
            }
        }


        Object o = super.myDoInBackground(params);

        // A String from the base call is parsed; anything else, such as an exception, is returned
        // unchanged.
        if (o instanceof String) {
            try {
                o = parseResponse((String) o);
            } catch (Exception e) {
                o = e;
            }
        }

        return o;
    }

    private QueryMoBankCardsResult parseResponse(String responseMsg) throws JSONException, MoboPlusException {
        JSONObject obj = new JSONObject(responseMsg);

        checkMoboPlusError(obj);

        QueryMoBankCardsResult result = new QueryMoBankCardsResult();

        if(obj.has("loginFlag"))
            result.loginFlag = obj.getString("loginFlag");
        
        MoCards moCards = new MoCards();
        moCards.accountName = account;
        // accNo and cards are required: getString and getJSONArray throw JSONException when they
        // are missing, and myDoInBackground returns that exception as the result.
        moCards.innerAccount = obj.getString("accNo");
        
        if(obj.has("accName"))
            moCards.name = obj.getString("accName");
        else
            moCards.name = account;

        JSONArray bankCardJsonArray = obj.getJSONArray("cards");
        for (int i = 0; i < bankCardJsonArray.length(); i++) {
            JSONObject bankCardObj = bankCardJsonArray.getJSONObject(i);
            BankCard bankCard = new BankCard();

            bankCard.bankCode = bankCardObj.getString("bankCode");
            bankCard.limitPER = bankCardObj.getString("limitPER");
            bankCard.limitSUM = bankCardObj.getString("limitSUM");
            bankCard.mainCard = bankCardObj.getString("mainCard");
            bankCard.bankCardNo = bankCardObj.getString("bankCardNo");
            // A code that is not a ValidBankDefine constant makes valueOf throw, so bankName falls
            // back to the raw code; a bankCode of XYZ gives bankName XYZ.
            try {
                bankCard.bankName = Types.ValidBankDefine.valueOf(bankCard.bankCode).getBankName();
            } catch (Exception e) {
                bankCard.bankName = bankCard.bankCode;
            }

            moCards.bankCardList.add(bankCard);
        }

        result.moCards = moCards;

        return result;
    }

}
