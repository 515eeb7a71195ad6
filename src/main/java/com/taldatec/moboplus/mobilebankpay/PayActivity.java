/*
 * Shows a bank's mobile payment page in a WebView, then asks the server for the order's status.
 * getPayUrlAndShow fetches the page URL for a bank and pay type, and show launches this activity
 * with the URL and order as extras. onCreate loads that URL, with a loading label over the page
 * until the first page finishes. The complete button queries the order and opens PayResultActivity
 * with the outcome. The choose-others button, and exit or repay results from the result screen,
 * end this activity with a result code for the caller.
 */
package com.taldatec.moboplus.mobilebankpay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.taldatec.moboplus.AbsMoboPlusActivity;
import com.taldatec.moboplus.MoboPlusApplication;
import com.taldatec.moboplus.PayResultActivity;
import com.taldatec.moboplus.R;
import com.taldatec.moboplus.params.PrePayRequestParams;
import com.taldatec.moboplus.task.GetMobilePayUrlTask;
import com.taldatec.moboplus.task.MyMoboPlusTask;
import com.taldatec.moboplus.task.QueryOrderInfoTask;
import com.taldatec.moboplus.types.Order;
import com.taldatec.moboplus.types.PayResult;
import com.taldatec.moboplus.util.Constants;

public class PayActivity extends AbsMoboPlusActivity {

	public static final int RESULT_OPEN_EBANK_OK = 0;
	public static final int RESULT_OPEN_EBANK_ERROR = 1;

	public static final String TAG_ORDER = "ORDER";
	public static final String TAG_URL = "URL";

	private Order mOrder;
	private QueryOrderInfoTask mQueryOrderInfoTask;

	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Records in the application that an e-bank payment was tried, as soon as this screen is
		// created.
		MoboPlusApplication.getApplication().setHasTriedEBankPay(true);
		setContentView(R.layout.mobile_bank_pay_pay);
		String url = getIntent().getStringExtra(TAG_URL);
		mOrder = (Order) getIntent().getSerializableExtra(TAG_ORDER);
		final WebView wv = (WebView) findViewById(R.id.web_view);
		// A plain TextView added on top of the WebView serves as the loading message;
		// onPageFinished hides it.
		final TextView tv = new TextView(this);
		tv.setTextColor(Color.BLACK);
		tv.setText("手机银行载入中，请稍候");
		wv.addView(tv);
		wv.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
			}
		});
		wv.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link is loaded inside this WebView instead of being handed to another app.
				wv.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Any SSL error cancels the load, so that page does not open.
				handler.cancel();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				tv.setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}
		});
		WebSettings setting = wv.getSettings();
		setting.setJavaScriptCanOpenWindowsAutomatically(true);
		setting.setJavaScriptEnabled(true);
		wv.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Back steps through web history first; returning false when there is none lets
				// the activity handle back. Only the first press counts, so holding the key does
				// not step back repeatedly, and only its key-down, so one press steps back once.
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_DOWN
						&& event.getRepeatCount() == 0) {
					if (wv.canGoBack()) {
						wv.goBack();
						handled = true;
					}
				}
				return handled;
			}
		});
		wv.loadUrl(url);
	}

	public void onBtnCompleteClick(View view) {
		MyMoboPlusTask.DefaultOnFinishedAction<Order> action = new MyMoboPlusTask.DefaultOnFinishedAction<Order>(
				this, getString(R.string.splash_get_order_info_failed)) {
			public void onSuccess(Order order) {
				PayResult result = new PayResult();
				// Only a status equal to 1 counts as paid; any other status also gets failedCode
				// -1.
				result.success = Integer.valueOf(order.orderStatus) == 1;
				result.order = order;
				if (!result.success) {
					result.failedCode = -1;
				}
				Intent intent = new Intent(PayActivity.this,
						PayResultActivity.class);
				intent.putExtra("PAY_RESULT", result);
				PayActivity.this.startActivityForResult(intent, 0);
			}

		};
		PrePayRequestParams params = new PrePayRequestParams();
		params.orderDate = mOrder.orderDate;
		params.orderNo = mOrder.orderNo;
		// The order is queried again by the number and date of the order received in the intent,
		// with a progress message while it loads.
		mQueryOrderInfoTask = new QueryOrderInfoTask(this, action, "载入中...");
		mQueryOrderInfoTask.doExecute(params);
	}

	public void onBtnChooseOthersClick(View view) {
		setResult(Constants.RESULT_CODE_CHOOSE_PAY_METHOD);
		finish();
	}

	/**
	 * Static so other screens can open the payment page. A non-null handler gets
	 * RESULT_OPEN_EBANK_OK after the page is launched, or RESULT_OPEN_EBANK_ERROR after the
	 * default failure handling has run.
	 */
	public static void getPayUrlAndShow(final Activity activity,
			String bankCode, String payType, final Order order,
			boolean showProgressDialog, final Handler handler,
			final int requestCode) {
		MyMoboPlusTask.DefaultOnFinishedAction<String> action = new MyMoboPlusTask.DefaultOnFinishedAction<String>(
				activity, "获取支付网页失败") {

			public void onSuccess(String data) {
				System.out.println("pay url: " + data);
				PayActivity.show(activity, data, order, requestCode);
				if (handler != null) {
					handler.sendEmptyMessage(PayActivity.RESULT_OPEN_EBANK_OK);
				}
			}

			public void onFailed(Throwable error) {
				super.onFailed(error);
				if (handler != null) {
					handler.sendEmptyMessage(PayActivity.RESULT_OPEN_EBANK_ERROR);
				}
			}
		};
		// showProgressDialog picks the constructor that takes a loading message.
		GetMobilePayUrlTask task = showProgressDialog ? new GetMobilePayUrlTask(
				activity, action, "载入中...") : new GetMobilePayUrlTask(
				activity, action);
		task.doExecute(bankCode, payType, order.orderNo, order.orderDate);
	}

	public static void show(Activity activity, String payUrl, Order order,
			int requestCode) {
		Intent intent = new Intent(activity, PayActivity.class);
		intent.putExtra(TAG_URL, payUrl);
		intent.putExtra(TAG_ORDER, order);
		activity.startActivityForResult(intent, requestCode);
	}

	public String getTitleText() {
		return "手机银行支付";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Exit passes its data upward while repay passes only the code; either way this screen
		// finishes.
		if (resultCode == Constants.RESULT_CODE_EXIT) {
			setResult(resultCode, data);
			finish();
		}
		if (resultCode == Constants.RESULT_CODE_REPAY) {
			setResult(resultCode);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
