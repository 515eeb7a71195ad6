/*
 * Starts a single-order payment request from DirectPayRequestParams and returns an Order built
 * partly from the request and partly from the reply. doExecute writes default API name and version
 * into the caller's object, adds device and app details from MoboPlusApplication, and seeds mOrder
 * with amount, summary, trade number and date before executing. When the exchange returns text,
 * the background step parses the reply into that same Order.
 */
package com.taldatec.moboplus.task;

import com.taldatec.moboplus.MoboPlusApplication;
import com.taldatec.moboplus.MoboPlusException;
import com.taldatec.moboplus.params.DirectPayRequestParams;
import com.taldatec.moboplus.types.Order;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateOrderTask extends AbsMoboplusTask {
	private Order mOrder;

	public void doExecute(DirectPayRequestParams reqParams) {
		reqParams.apiName = reqParams.apiName == null ? "MOBO_PLUS_PAY"
				: reqParams.apiName;
		reqParams.apiVersion = reqParams.apiVersion == null ? "1.0.0.0"
				: reqParams.apiVersion;

		Map<String, String> params = new HashMap<String, String>();
		params.put("apiName", reqParams.apiName);
		params.put("apiVersion", reqParams.apiVersion);
		params.put("platformID", reqParams.platformID);
		params.put("merchNo", reqParams.merchNo);
		params.put("tradeNo", reqParams.tradeNo);
		params.put("tradeDate", reqParams.tradeDate);
		params.put("amt", reqParams.amt);
		params.put("merchUrl", reqParams.merchUrl);
		params.put("merchParam", reqParams.merchParam);
		params.put("tradeSummary", reqParams.tradeSummary);
		params.put("signMsg", reqParams.sigMessage);
        // A negative overTime leaves the key out of the request; 30, for example, is sent as "30".
        if (reqParams.overTime >= 0) params.put("overTime", reqParams.overTime + "");


		MoboPlusApplication application = MoboPlusApplication.getApplication();
		params.put("verify", application.getVeryfy());
		params.put("os", application.getSystemCode());
		params.put("osVer", application.getSystemVersion());
		params.put("version", application.getPackageInfo().versionName);

		// Assigned before execute so the background thread sees it. The request values set here
		// are kept, and the reply only adds the order number, order date and merchant name.
		mOrder = new Order();
		mOrder.amt = reqParams.amt;
		mOrder.tradeSummery = reqParams.tradeSummary;
		mOrder.tradeNo = reqParams.tradeNo;
		mOrder.tradeDate = reqParams.tradeDate;

		super.doExecute(params);

	}

	@Override
	protected Object myDoInBackground(Map<String, String> params) {
		Object result = super.myDoInBackground(params);
		System.out.println("myDoInBackground:" + result.toString());
		// A non-String result is the IOException from the exchange and is passed through as the
		// task result.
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

		// A non-success result code throws MoboPlusException before any field is read, so the
		// Order keeps only its seeded values and the exception becomes the result.
		checkMoboPlusError(obj);

		order.orderNo = obj.getString("orderNo");
		order.orderDate = obj.getString("orderDate");
		order.merchName = obj.getString("merchName");
	}
}
