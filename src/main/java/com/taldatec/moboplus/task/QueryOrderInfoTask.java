/*
 * Asks the server for the details of an order and builds an Order from the reply. doExecute fills
 * in default apiName and apiVersion, adds the order keys and device and app details from
 * MoboPlusApplication, then calls execute. parseResponseMessage converts the JSON reply and turns
 * any JSONException into the parse-error MoboPlusException.
 */
package com.taldatec.moboplus.task;

import android.content.Context;

import com.taldatec.moboplus.MoboPlusApplication;
import com.taldatec.moboplus.MoboPlusException;
import com.taldatec.moboplus.params.PrePayRequestParams;
import com.taldatec.moboplus.types.Order;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询订单
 */
public class QueryOrderInfoTask extends MyMoboPlusTask<Order> {

    public QueryOrderInfoTask(Context context, OnFinishedAction<Order> onFinishedAction) {
        super(context, onFinishedAction);
    }

    public QueryOrderInfoTask(Context context, OnFinishedAction<Order> onFinishedAction, String progressMsg) {
        super(context, onFinishedAction, progressMsg);
    }

    public void doExecute(PrePayRequestParams reqParams) {

        // Defaults are written back into reqParams, so the caller's object keeps them after the
        // call; values already set are left as they are.
        reqParams.apiName = reqParams.apiName == null ? "MOBO_PLUS_PREPAY" : reqParams.apiName;
        reqParams.apiVersion = reqParams.apiVersion == null ? "1.0.0.0" : reqParams.apiVersion;

        Map<String, String> params = new HashMap<String, String>();
        params.put("apiName", reqParams.apiName);
        params.put("apiVersion", reqParams.apiVersion);

        params.put("orderNo", reqParams.orderNo);
        params.put("orderDate", reqParams.orderDate);

        MoboPlusApplication application = MoboPlusApplication.getApplication();

        // Device and app details are read from the application singleton at call time, not taken
        // from reqParams.
        params.put("verify", application.getVeryfy());
        params.put("os", application.getSystemCode());
        params.put("osVer", application.getSystemVersion());
        params.put("version", application.getPackageInfo().versionName);

        execute(params);
    }

    @Override
    protected Order parseResponseMessage(String responseMessage) throws MoboPlusException {
        try {
            JSONObject obj = new JSONObject(responseMessage);

            checkMoboPlusError(obj);

            Order order = new Order();
            // All six keys are required; a missing one raises JSONException, reported as the parse
            // error. The reply key tradeSummary fills the field spelled tradeSummery.
            order.tradeNo = obj.getString("tradeNo");
            order.tradeDate = obj.getString("tradeDate");
            order.amt = obj.getString("amt");
            order.tradeSummery = obj.getString("tradeSummary");
            order.merchName = obj.getString("merchName");
            order.orderStatus = obj.getString("orderStatus");

            return order;
        } catch (JSONException e) {
            throw MoboPlusException.createParseResponseErrorException();
        }
    }

}
