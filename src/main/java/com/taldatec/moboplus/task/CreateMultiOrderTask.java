/*
 * Starts a multi-order payment request from DirectMultiPayRequestParams and turns the server reply
 * into an Order. doExecute writes default API name and version into the caller's params object,
 * builds the request map, and creates mOrder with the trade number and date before calling
 * execute. The background myDoInBackground then fills that same Order from the JSON reply. The
 * task result is the Order, or the exception from the exchange or from parsing.
 */
package com.taldatec.moboplus.task;

import com.taldatec.moboplus.MoboPlusApplication;
import com.taldatec.moboplus.MoboPlusException;
import com.taldatec.moboplus.params.DirectMultiPayRequestParams;
import com.taldatec.moboplus.types.Order;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateMultiOrderTask extends AbsMoboplusTask {
	private Order mOrder;

	public void doExecute(DirectMultiPayRequestParams reqParams) {
		Map<String, String> params = new HashMap<String, String>();
		reqParams.apiName = reqParams.apiName == null ? "MOBO_PLUS_MULTI_PAY"
				: reqParams.apiName;
		reqParams.apiVersion = reqParams.apiVersion == null ? "1.0.0.0"
				: reqParams.apiVersion;

		params.put("apiName", reqParams.apiName);
		params.put("apiVersion", reqParams.apiVersion);
		params.put("platformID", reqParams.platformID);
		params.put("ordersInfo", reqParams.ordersInfo);
		// The trade number is sent under the key orderNo.
		params.put("orderNo", reqParams.tradeNo);
		params.put("tradeDate", reqParams.tradeDate);
		params.put("merchUrl", reqParams.merchUrl);
		params.put("signMsg", reqParams.signMsg);

		MoboPlusApplication application = MoboPlusApplication.getApplication();
		params.put("verify", application.getVeryfy());
		params.put("os", application.getSystemCode());
		params.put("osVer", application.getSystemVersion());
		params.put("version", application.getPackageInfo().versionName);

		// mOrder must be assigned before super.doExecute, because the background thread reads it
		// as soon as execute starts.
		mOrder = new Order();
		mOrder.tradeNo = reqParams.tradeNo;
		mOrder.tradeDate = reqParams.tradeDate;

		super.doExecute(params);
	}

	@Override
	protected Object myDoInBackground(Map<String, String> params) {
		Object result = super.myDoInBackground(params);
		// Only a String means the exchange produced text; an IOException result passes through
		// unchanged.
		if (result instanceof String) {
			try {
				parseResponse((String) result, mOrder);
				result = mOrder;
			} catch (Exception e) {
				result = e;
			}
		}
		return result;
	}

	private static void parseResponse(final String response,
			final Order order) throws MoboPlusException, JSONException {
		JSONObject obj = new JSONObject(response);

		checkMoboPlusError(obj);

		// Each getString throws JSONException when its key is missing, and myDoInBackground
		// returns that exception as the result; the reply's tradeSummary is stored in
		// tradeSummery.
		order.orderNo = obj.getString("orderNo");
		order.orderDate = obj.getString("orderDate");
		order.merchName = obj.getString("merchName");
		order.amt = obj.getString("amt");
		order.tradeSummery = obj.getString("tradeSummary");
	}
}
