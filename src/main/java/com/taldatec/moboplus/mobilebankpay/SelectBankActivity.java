/*
 * Lets the user pick one of five banks to pay the order in the intent by mobile banking. Each bank
 * button sends a bank code to getPayUrlAndShow, which fetches the payment URL with pay type "2"
 * and opens PayActivity. Certain results coming back from there close this screen and pass the
 * code upward.
 */
package com.taldatec.moboplus.mobilebankpay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.taldatec.moboplus.AbsMoboPlusActivity;
import com.taldatec.moboplus.HelpActivity;
import com.taldatec.moboplus.R;
import com.taldatec.moboplus.task.GetMobilePayUrlTask;
import com.taldatec.moboplus.task.MyMoboPlusTask;
import com.taldatec.moboplus.types.Order;
import com.taldatec.moboplus.util.Constants;

public class SelectBankActivity extends AbsMoboPlusActivity {

	public static final String TAG_ORDER = "ORDER";

	private Order mOrder;
	GetMobilePayUrlTask mGetMobilePayUrlTask;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mOrder = (Order) getIntent().getSerializableExtra(TAG_ORDER);
		setContentView(R.layout.mobile_bank_pay_select_bank);
		updateView();
	}

	@Override
	protected void onPause() {
		// Only the latest URL request is cancelled, and only when the screen is finishing.
		if (isFinishing()) {
			if (mGetMobilePayUrlTask != null) {
				mGetMobilePayUrlTask.cancel(true);
			}
		}
		super.onPause();
	}

	private void updateView() {
		((TextView) findViewById(R.id.amount))
				.setText(getString(R.string.mobile_bank_pay_select_bank_amount,
						mOrder.amt));
	}

	public String getTitleText() {
		return "手机银行支付";
	}

	public void onBtnCMBClick(View view) {
		getPayUrlAndShow("CMB");
	}

	public void onBtnCCBClick(View view) {
		getPayUrlAndShow("CCB");
	}

	public void onBtnCOMMClick(View view) {
		getPayUrlAndShow("COMM");
	}

	public void onBtnICBCClick(View v) {
		getPayUrlAndShow("ICBC");
	}

	public void onBtnBOCClick(View v) {
		getPayUrlAndShow("BOC");
	}

	private void getPayUrlAndShow(String bankCode) {
		MyMoboPlusTask.DefaultOnFinishedAction<String> action = new MyMoboPlusTask.DefaultOnFinishedAction<String>(
				this, "获取支付网页失败") {

			public void onSuccess(String data) {
				System.out.println("pay url: " + data);
				PayActivity.show(SelectBankActivity.this, data, mOrder, 0);
			}
		};
		// Each click replaces the field, so earlier requests are no longer tracked for
		// cancellation.
		mGetMobilePayUrlTask = new GetMobilePayUrlTask(this, action, "载入中...");
		// PayActivity is opened with request code 0, and onActivityResult does not check the
		// request code.
		mGetMobilePayUrlTask.doExecute(bankCode, "2", mOrder.orderNo,
				mOrder.orderDate);
	}

	@Override
	public boolean hasHelp() {
		return true;
	}

	@Override
	public String getHelpText() {
		return "如何使用手机银行支付?";
	}

	@Override
	public void onBtnHelpClick(View view) {
		HelpActivity.show(this, 5);
		super.onBtnHelpClick(view);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Exit forwards its data, while choose-pay-method and repay forward only the code; any
		// other result keeps this screen open.
		if (resultCode == Constants.RESULT_CODE_EXIT) {
			setResult(resultCode, data);
			finish();
		}
		if (resultCode == Constants.RESULT_CODE_CHOOSE_PAY_METHOD
				|| resultCode == Constants.RESULT_CODE_REPAY) {
			setResult(resultCode);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
