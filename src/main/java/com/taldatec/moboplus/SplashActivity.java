/*
 * Shows a looping wait animation while it turns the launching intent into an order, sends the user
 * to the matching payment screen and reports the final outcome to its caller. processOrderInfo
 * picks a branch from the "PAY_TYPE" extra. POS payment forwards after a 1.5 second delay. Direct,
 * pre-pay and multi-order payment each run a background task whose Order is kept in mOrder and
 * passed to showNextPage, which reads the pay method from the request params stored for that
 * branch. Child screens report back through onActivityResult, which maps the code, broadcasts it
 * as "PAY_RESULT" and finishes with it.
 */
package com.taldatec.moboplus;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.Toast;

import com.taldatec.moboplus.icbcepay.ICBCEPayActivity;
import com.taldatec.moboplus.mobilebankpay.PayActivity;
import com.taldatec.moboplus.params.Bank;
import com.taldatec.moboplus.params.DirectMultiPayRequestParams;
import com.taldatec.moboplus.params.DirectPayRequestParams;
import com.taldatec.moboplus.params.PayMethod;
import com.taldatec.moboplus.params.PosPayParams;
import com.taldatec.moboplus.params.PrePayRequestParams;
import com.taldatec.moboplus.task.CreateMultiOrderTask;
import com.taldatec.moboplus.task.CreateOrderTask;
import com.taldatec.moboplus.task.GetMobilePayUrlTask;
import com.taldatec.moboplus.task.MyMoboPlusTask;
import com.taldatec.moboplus.task.QueryOrderInfoTask;
import com.taldatec.moboplus.types.Order;
import com.taldatec.moboplus.util.CommonErrorHandler;
import com.taldatec.moboplus.util.Constants;

import mobo.ndk.MOpensslNetworkException;

public class SplashActivity extends Activity {

	/**
	 * Task fields hold pending requests so the back key and onPause can cancel them; the
	 * create-order callbacks clear their own field once they finish.
	 */
	private CreateOrderTask mCreateOrderTask;
	private GetMobilePayUrlTask mGetMobilePayUrlTask;
	private QueryOrderInfoTask mQueryOrderInfoTask;
	private CreateMultiOrderTask mCreateMultiOrderTask;

	/**
	 * Request code for the mobile bank page, so onActivityResult can tell a repay request on that
	 * page apart from every other result.
	 */
	public static final int REQUEST_EBANK_DIRECT_PAY = 0x10001;

	public static final int ID_CHECK_UPDATE = 20;
	/**
	 * URL returned by GetMobilePayUrlTask, kept so a repay result can reopen the same page without
	 * fetching it again.
	 */
	private String mMobileBankUrl;

	/**
	 * Set by whichever order task succeeds; payFromICBCEPay and the repay path read it.
	 */
	private Order mOrder;
	/**
	 * Only the params object matching mPayType is set on a given launch; getPayMethod and
	 * getPayBank choose among them by mPayType.
	 */
	private DirectPayRequestParams mDirectPayRequestParams;
	private PrePayRequestParams mPrePayRequestParams;
	private DirectMultiPayRequestParams mDirectMultiPayRequestParams;
	/**
	 * Value of the "PAY_TYPE" extra; null or any unlisted value ends the activity with
	 * RESULT_CODE_DATA_FORMAT_ERROR.
	 */
	private String mPayType;

	private PosPayParams posPayParams;
	/**
	 * When true, every non-POS launch goes to createOrderForTest regardless of its pay type.
	 */
	private boolean isTest = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// savedInstanceState is null only on a fresh launch, so the application hook does not run
		// again when the activity is recreated from saved state.
		if (null == savedInstanceState) {
			MoboPlusApplication.getApplication().onProgramCreated();
		}
		if (Constants.SoftwareMode.test_inside==Constants.MODE) {
			isTest = false;
		}

		setContentView(R.layout.splash);
		// Must follow setContentView, because the animation looks up R.id.progress in the inflated
		// layout.
		startWaitingAnimation();

		processOrderInfo();

	}

	private void processOrderInfo() {
		mPayType = getIntent().getStringExtra("PAY_TYPE");
		if ("POS_PAY".equals(mPayType)) {
			System.out.println("PAY_TYPE_POS_PAY");
			// The POS branch does no network work; the Handler posts to the main thread so the
			// splash stays up for 1500 ms before MoPosPayActivity opens.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					// Back within the delay has already ended the splash.
					if (isFinishing()) {
						return;
					}
					posPayParams = (PosPayParams) getIntent()
							.getSerializableExtra("POS_PAY_PARAMS");
					Intent intent = new Intent(SplashActivity.this,
							MoPosPayActivity.class);
					intent.putExtra("POS_PAY_PARAMS", posPayParams);
					// The POS result comes back through onActivityResult, which maps it and passes
					// it on to the caller.
					startActivityForResult(intent, MoboPlusConstants.REQUEST_CODE_POS_PAY);
				}
			}, 1500);

		} else if (isTest) {
			createOrderForTest();
		} else if ("DIRECT_PAY".equals(mPayType)) {
			System.out.println("PAY_TYPE_DIRECT_PAY");
			createOrder();
		} else if ("PRE_PAY".equals(mPayType)) {
			queryOrderInfo();
		} else if ("DIRECT_MULTI_PAY".equals(mPayType)) {
			createMultiOrder();
		} else {
			// 暂不支持的操作
			setResult(MoboPlusConstants.RESULT_CODE_DATA_FORMAT_ERROR);
			finish();
		}
	}

	/**
	 * Creates a new order for a direct payment. The callback routes an Order to showNextPage, a
	 * network exception to RESULT_CODE_NETWORK_ERROR, and anything else to a toast plus
	 * RESULT_CODE_FAILED.
	 */
	private void createOrder() {
		mCreateOrderTask = new CreateOrderTask() {

			@Override
			protected void onPostExecute(Object result) {
				// Cleared first so a later back press does not cancel a task that has already
				// finished.
				mCreateOrderTask = null;
				if (result instanceof Order) {
					mOrder = (Order) result;
					System.out.println("create-order");
					showNextPage((Order) result);
				} else if (result instanceof MOpensslNetworkException) {
					System.out.println("MOpensslNetworkException");
					setResult(MoboPlusConstants.RESULT_CODE_NETWORK_ERROR);
					finish();
				} else {
					System.out.println("other eror:" + result.toString());
					String errorMessage = getString(R.string.splash_get_order_info_failed);
					// The generic failure text is kept unless the error is a MoboPlusException,
					// whose own message CommonErrorHandler can supply.
					if (result instanceof MoboPlusException) {
						errorMessage = CommonErrorHandler.getErrorMessage(
								(MoboPlusException) result, errorMessage);
					}

					Toast.makeText(SplashActivity.this, errorMessage,
							Toast.LENGTH_LONG).show();

					setResult(MoboPlusConstants.RESULT_CODE_FAILED);
					finish();
				}

				super.onPostExecute(result);
			}

		};

		Intent intent = getIntent();

		DirectPayRequestParams params = (DirectPayRequestParams) intent
				.getSerializableExtra("DIRECT_PAY_PARAMS");

		// A serialized params object takes priority; otherwise the request is rebuilt from
		// separate string extras, and any extra missing from the intent stays null.
		if (params == null) {
			System.out.println("params == null");
			params = new DirectPayRequestParams();
			params.apiName = intent.getStringExtra("API_NAME");
			params.apiVersion = intent.getStringExtra("API_VERSION");
			params.platformID = intent.getStringExtra("PLATFORM_ID");
			params.merchNo = intent.getStringExtra("MERCHANT_NUMBER");
			params.tradeNo = intent.getStringExtra("TRADE_NUMBER");
			params.tradeDate = intent.getStringExtra("TRADE_DATE");
			params.amt = intent.getStringExtra("AMOUNT");
			params.merchUrl = intent.getStringExtra("MERCHANT_URL");
			params.merchParam = intent.getStringExtra("MERCHANT_PARAM");
			params.tradeSummary = intent.getStringExtra("TRADE_SUMMARY");
			params.sigMessage = intent.getStringExtra("SIG_MESSAGE");

			Log.i("SplashActivity.createOrder()", String.format(
					"mobo+ direct pay request values:  %s %s %s %s %s %s %s %s %s",
					params.platformID, params.merchNo, params.tradeNo,
					params.tradeDate, params.amt, params.merchUrl,
					params.merchParam, params.tradeSummary, params.sigMessage));

		}

		// Stored before the task starts so getPayMethod can read it when the result arrives.
		mDirectPayRequestParams = params;
		mCreateOrderTask.doExecute(params);
	}

	/**
	 * For pre-pay, an existing order is looked up by its number and date instead of being created.
	 */
	private void queryOrderInfo() {
		Intent intent = getIntent();
		PrePayRequestParams params = (PrePayRequestParams) intent
				.getSerializableExtra("PRE_PAY_PARAMS");
		if (params == null) {
			params = new PrePayRequestParams();
			params.apiName = intent.getStringExtra("API_NAME");
			params.apiVersion = intent.getStringExtra("API_VERSION");
			params.orderNo = intent.getStringExtra("ORDER_NUMBER");
			params.orderDate = intent.getStringExtra("ORDER_DATE");
			params.sigMessage = intent.getStringExtra("SIG_MESSAGE");

			Log.i("SplashActivity.queryOrderInfo()", String.format(
					"mobo+ pre pay request values:  %s %s %s", params.orderNo,
					params.orderDate, params.sigMessage));

		}

		// Final copy so the anonymous callback can read the request fields.
		final PrePayRequestParams myParams = params;

		MyMoboPlusTask.DefaultOnFinishedAction<Order> action = new MyMoboPlusTask.DefaultOnFinishedAction<Order>(
				this, getString(R.string.splash_get_order_info_failed)) {
			@Override
			public void onSuccess(Order data) {
				mOrder = data;
				// Number and date are copied from the request onto the returned Order;
				// mobileBankPay later passes these two fields to GetMobilePayUrlTask.
				mOrder.orderNo = myParams.orderNo;
				mOrder.orderDate = myParams.orderDate;
				showNextPage(mOrder);
			}

			@Override
			public void onFailed(Throwable error) {
				// The default failure handling runs first, then the code chooses the result:
				// network errors get RESULT_CODE_NETWORK_ERROR, all others RESULT_CODE_FAILED.
				super.onFailed(error);
				if (error instanceof MOpensslNetworkException) {
					setResult(MoboPlusConstants.RESULT_CODE_NETWORK_ERROR);
				} else {
					setResult(MoboPlusConstants.RESULT_CODE_FAILED);
				}
				finish();
			}
		};

		mQueryOrderInfoTask = new QueryOrderInfoTask(this, action);

		mPrePayRequestParams = params;

		mQueryOrderInfoTask.doExecute(params);
	}

	@Deprecated
	private void createMultiOrder() {
		// Same callback shape as createOrder, but the request carries several orders in the
		// "ORDERS_INFO" string and its signature goes into signMsg.
		mCreateMultiOrderTask = new CreateMultiOrderTask() {

			@Override
			protected void onPostExecute(Object result) {
				mCreateMultiOrderTask = null;
				if (result instanceof Order) {
					mOrder = (Order) result;
					showNextPage((Order) result);
				} else if (result instanceof MOpensslNetworkException) {
					setResult(MoboPlusConstants.RESULT_CODE_NETWORK_ERROR);
					finish();
				} else {
					String errorMessage = getString(R.string.splash_get_order_info_failed);
					if (result instanceof MoboPlusException) {
						errorMessage = CommonErrorHandler.getErrorMessage(
								(MoboPlusException) result, errorMessage);
					}

					Toast.makeText(SplashActivity.this, errorMessage,
							Toast.LENGTH_LONG).show();

					setResult(MoboPlusConstants.RESULT_CODE_FAILED);
					finish();
				}

				super.onPostExecute(result);
			}

		};

		Intent intent = getIntent();

		DirectMultiPayRequestParams params = (DirectMultiPayRequestParams) intent
				.getSerializableExtra("DIRECT_MULTI_PAY_PARAMS");
		if (params == null) {
			params = new DirectMultiPayRequestParams();
			params.apiName = intent.getStringExtra("API_NAME");
			params.apiVersion = intent.getStringExtra("API_VERSION");
			params.platformID = intent.getStringExtra("PLATFORM_ID");
			params.ordersInfo = intent.getStringExtra("ORDERS_INFO");
			params.tradeNo = intent.getStringExtra("TRADE_NUMBER");
			params.tradeDate = intent.getStringExtra("TRADE_DATE");
			params.merchUrl = intent.getStringExtra("MERCHANT_URL");
			params.signMsg = intent.getStringExtra("SIG_MESSAGE");

			Log.i("SplashActivity.createOrder()", String.format(
					"mobo+ direct multi pay request values:  %s %s %s %s %s",
					params.platformID, params.tradeNo, params.tradeDate,
					params.merchUrl, params.signMsg));

		}

		// Stored before execution for the same reason as in createOrder: getPayMethod reads it
		// later.
		mDirectMultiPayRequestParams = params;
		mCreateMultiOrderTask.doExecute(params);
	}

	private void startWaitingAnimation() {
		final ImageView progress = (ImageView) findViewById(R.id.progress);
		// setOneShot(false) makes the frame animation loop until the activity goes away instead of
		// stopping on its last frame.
		final AnimationDrawable progressDrawable = (AnimationDrawable) progress
				.getDrawable();
		progressDrawable.setOneShot(false);
		// Starting the drawable is posted to the view's message queue, so it runs after onCreate
		// returns rather than while the view is still being set up.
		progress.post(new Runnable() {
			@Override
			public void run() {
				if (progressDrawable != null) {
					progressDrawable.start();
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event acts (repeat count 0), so holding the key does not cancel and
		// finish more than once. It cancels every pending task and reports RESULT_CODE_CANCELLED.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (mCreateOrderTask != null) {
				mCreateOrderTask.cancel(true);
			}
			if (mQueryOrderInfoTask != null) {
				mQueryOrderInfoTask.cancel(true);
			}
			if (mCreateMultiOrderTask != null) {
				mCreateMultiOrderTask.cancel(true);
			}
			if (mGetMobilePayUrlTask != null) {
				mGetMobilePayUrlTask.cancel(true);
			}
			setResult(MoboPlusConstants.RESULT_CODE_CANCELLED);
			finish();
			// Returning true consumes the key, so the default back handling does not also finish
			// the activity.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * MobileBankPay first fetches a bank page URL and ICBC_EPay opens the ICBC screen. A null or
	 * any other method falls through to OrderInfoActivity.
	 */
	private void showNextPage(Order order) {
		PayMethod payMethod = getPayMethod();
		if (null != payMethod) {
			switch (payMethod) {
			case MobileBankPay:
				mobileBankPay(order);
				return;
			case ICBC_EPay:
				payFromICBCEPay();
				return;
			default:
				break;
			}
		}

		Intent intent = new Intent();
		intent.setClass(this, OrderInfoActivity.class);
		intent.putExtra("ORDER", order);
		// Only direct pay can preset the user's bank card and mobile number on the order screen.
		if (mDirectPayRequestParams != null) {
			intent.putExtra("MERCH_BANK_NO", mDirectPayRequestParams.userBankNo);
			intent.putExtra("MERCH_MOBILE_NO", mDirectPayRequestParams.userMobileNo);
		}
		// Request code 0 sends this result down the general branch of onActivityResult.
		startActivityForResult(intent, 0);

		// The update check starts only once the next screen is launched; the bank path starts it
		// after its URL arrives.
		MoboPlusApplication.getApplication().asyncCheckUpdate();

	}

	private void payFromICBCEPay() {
		Intent intent = new Intent();
		intent.setClass(this, ICBCEPayActivity.class);
		intent.putExtra("ORDER", mOrder);
		startActivityForResult(intent, 0);
	}

	private void mobileBankPay(final Order order) {
		MyMoboPlusTask.DefaultOnFinishedAction<String> action = new MyMoboPlusTask.DefaultOnFinishedAction<String>(
				this, "获取支付网页失败") {
			@Override
			public void onSuccess(String data) {
				mMobileBankUrl = data;
				// The page opens with REQUEST_EBANK_DIRECT_PAY so a repay result can reopen it
				// with the saved URL.
				PayActivity.show(SplashActivity.this, data, order,
						REQUEST_EBANK_DIRECT_PAY);
				MoboPlusApplication.getApplication().asyncCheckUpdate();
			}

			@Override
			public void onFailed(Throwable error) {
				super.onFailed(error);
				setResult(MoboPlusConstants.RESULT_CODE_FAILED);
				finish();
			}
		};
		// Bank comes from the params of the active pay type; the order number and date identify
		// the order to the server.
		Bank payBank = getPayBank();
		mGetMobilePayUrlTask = new GetMobilePayUrlTask(this, action);
		mGetMobilePayUrlTask.doExecute(payBank.toString(), "2",
				order.orderNo, order.orderDate);
	}

	/**
	 * Returns null for any pay type other than the three order-based ones, which makes
	 * showNextPage open the order info screen.
	 */
	private PayMethod getPayMethod() {
		PayMethod payMethod = null;
		if (null != mPayType) {
			if (mPayType.equals("DIRECT_PAY")) {
				payMethod = mDirectPayRequestParams.payMethod;
			} else if (mPayType.equals("PRE_PAY")) {
				payMethod = mPrePayRequestParams.payMethod;
			} else if (mPayType.equals("DIRECT_MULTI_PAY")) {
				payMethod = mDirectMultiPayRequestParams.payMethod;
			}
		}

		return payMethod;
	}

	private Bank getPayBank() {
		return mPayType.equals("DIRECT_PAY") ? mDirectPayRequestParams.bank
				: (mPayType.equals("PRE_PAY") ? mPrePayRequestParams.bank
						: (mPayType.equals("DIRECT_MULTI_PAY") ? mDirectMultiPayRequestParams.bank
								: null));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		// On a repay request the bank page is reopened with the saved URL and order, and this
		// activity stays open.
		if (requestCode == REQUEST_EBANK_DIRECT_PAY
				&& resultCode == Constants.RESULT_CODE_REPAY) {
			// retry the mobile bank page
			PayActivity.show(SplashActivity.this, mMobileBankUrl, mOrder,
					SplashActivity.REQUEST_EBANK_DIRECT_PAY);
		} else {
			int payResult;
			// On exit, the child's "PAY_RESULT" extra replaces the code, with -1 meaning the extra
			// was never set. Example: EXIT with PAY_RESULT 3 is broadcast and returned as 3. EXIT
			// with null data is passed on unchanged.
			if (resultCode == Constants.RESULT_CODE_EXIT) {
				if (null != data) {
					payResult = data.getIntExtra("PAY_RESULT", -1);
					if (payResult == -1) {
						throw new RuntimeException("pay result not set here");
					}
					resultCode = payResult;
				}

			} else if (resultCode == Activity.RESULT_CANCELED) {
				// A cancel that follows an attempted bank payment cannot be assumed unpaid, so the
				// outcome is reported as unknown.
				if (MoboPlusApplication.getApplication().getHasTriedBankPay()) {
					resultCode = MoboPlusConstants.RESULT_CODE_PAY_RESULT_UNKNOWN;
				}
			} else if (resultCode == Constants.RESULT_CODE_CHOOSE_PAY_METHOD) {
				// Leaving to choose another pay method also leaves the payment state unknown.
				resultCode = MoboPlusConstants.RESULT_CODE_PAY_RESULT_UNKNOWN;
			}
			Intent intent = new Intent();
			intent.setAction("PAY_RESULT");
			intent.putExtra("RESULT_CODE", resultCode);
			// The broadcast lets other receivers get the code as well as the activity that started
			// this one.
			sendBroadcast(intent);
			setResult(resultCode, data);
			finish();
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onPause() {
		// Tasks are cancelled only when the activity is really finishing, not on a plain pause
		// such as while a child screen is in front.
		if (isFinishing()) {
			if (mCreateOrderTask != null) {
				mCreateOrderTask.cancel(true);
			}
			if (mQueryOrderInfoTask != null) {
				mQueryOrderInfoTask.cancel(true);
			}
		}
		super.onPause();
	}

	/**
	 * Test-mode twin of createOrder with the same result handling; without a "DIRECT_PAY_PARAMS"
	 * extra it sends a fixed sample request.
	 */
	private void createOrderForTest() {
		mCreateOrderTask = new CreateOrderTask() {

			@Override
			protected void onPostExecute(Object result) {
				mCreateOrderTask = null;
				if (result instanceof Order) {
					mOrder = (Order) result;
					System.out.println("result-order");
					showNextPage((Order) result);
				} else if (result instanceof MOpensslNetworkException) {
					System.out.println("MOpensslNetworkException");
					setResult(MoboPlusConstants.RESULT_CODE_NETWORK_ERROR);
					finish();
				} else {
					System.out.println("other error");
					String errorMessage = getString(R.string.splash_get_order_info_failed);
					if (result instanceof MoboPlusException) {
						errorMessage = CommonErrorHandler.getErrorMessage(
								(MoboPlusException) result, errorMessage);
					}

					Toast.makeText(SplashActivity.this, errorMessage,
							Toast.LENGTH_LONG).show();

					setResult(MoboPlusConstants.RESULT_CODE_FAILED);
					finish();
				}

				super.onPostExecute(result);
			}

		};

		Intent intent = getIntent();

		DirectPayRequestParams params = (DirectPayRequestParams) intent
				.getSerializableExtra("DIRECT_PAY_PARAMS");

		if (params == null) {
			params = new DirectPayRequestParams();

			// Fixed sample request values; the signature string is passed on as is and never
			// checked here.
			params.apiName = "WEB_PAY_B2C";
			params.apiVersion = "1.0.0.0";
			params.platformID = "mobobusiness";
			params.merchNo = "222222222222222";
			params.tradeNo = "110003242";
			params.tradeDate = "20140826";
			params.amt = "0.99";
			params.merchUrl = "http://192.168.20.212:8081/mobo_notify.jsp";
			params.merchParam = "";
			params.tradeSummary = "这是模拟商城的测试摘要数据";
			params.sigMessage = "QwauJ4O+IAPup2MB3gmd3M6EM/uUY28IRmJD1QFf8BbNgkjR8xSDaUi14HAk5JUhEWuyk3xw08Pe1nEymUV6u6025nhVdVYtQdT34+nsgtH2eolQNscLrkAbHISnNdK8yDuPwhD43uPIs3fVgZZFGu4Up4Davs48Y51z72HNxWY=";

			Log.i("SplashActivity.createOrder()", String.format(
					"mobo+ direct pay request values:  %s %s %s %s %s %s %s %s %s",
					params.platformID, params.merchNo, params.tradeNo,
					params.tradeDate, params.amt, params.merchUrl,
					params.merchParam, params.tradeSummary, params.sigMessage));

		}

		// Stored so getPayMethod can read it, as in createOrder.
		mDirectPayRequestParams = params;
		mCreateOrderTask.doExecute(params);
	}

}
