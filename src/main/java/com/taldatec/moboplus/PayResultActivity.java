/*
 * Shows the outcome of a payment, read from a serialized PayResult in the launching Intent, and
 * reports the user's next choice back to the caller. updateView toggles the success or failure
 * message and buttons, then fills in the order fields. The repay and exit buttons each finish with
 * their own result code and put a success or failure code under TAG_PAY_RESULT. Back presses
 * without repeat are swallowed, so the screen only closes through these buttons.
 */
package com.taldatec.moboplus;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.taldatec.moboplus.types.PayResult;
import com.taldatec.moboplus.util.Constants;
import com.taldatec.moboplus.util.ResourceImageGetter;

import net.jalvaria.xhtmlparser.HtmlParser;

public class PayResultActivity extends AbsMoboPlusActivity {
	
	public static final String TAG_PAY_RESULT = "PAY_RESULT";
	
	private PayResult mPayResult;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_result);
		// The cast extra is used without a null check; updateView needs it and its order.
		mPayResult = (PayResult) getIntent().getSerializableExtra(TAG_PAY_RESULT);
		updateView();
	}
	
	private void updateView() {
		// The success flag drives four views: the message and exit button on success, the failure
		// message and repay button otherwise.
		findViewById(R.id.pay_result_success).setVisibility(mPayResult.success?View.VISIBLE:View.GONE);
		findViewById(R.id.pay_result_defeat).setVisibility(!mPayResult.success?View.VISIBLE:View.GONE);
		findViewById(R.id.exit).setVisibility(mPayResult.success?View.VISIBLE:View.GONE);
		findViewById(R.id.repay).setVisibility(!mPayResult.success?View.VISIBLE:View.GONE);
		Spannable text;
		if(mPayResult.success) {
			HtmlParser mHtmlParser = new HtmlParser(new ResourceImageGetter(this));
			text = mHtmlParser.parseText(getString(R.string.pay_result_pay_info_success,mPayResult.order.amt));
			((TextView)findViewById(R.id.pay_message)).setText(text);
		}else {
			HtmlParser mHtmlParser = new HtmlParser(new ResourceImageGetter(this));
			text = mHtmlParser.parseText(getString(R.string.pay_result_pay_info_failed));
			((TextView)findViewById(R.id.pay_message)).setText(text);
		}
		((TextView)findViewById(R.id.merchandise)).setText(mPayResult.order.tradeSummery);
		((TextView)findViewById(R.id.price)).setText(getString(R.string.pay_result_amount, mPayResult.order.amt));
		((TextView)findViewById(R.id.merchant)).setText(mPayResult.order.merchName);
		((TextView)findViewById(R.id.order_no)).setText(mPayResult.order.tradeNo);
		// As on the order screen, tradeDate needs at least 8 characters; the slices 0–3, 4–5 and
		// 6–7 are joined with hyphens.
		String year = mPayResult.order.tradeDate.substring(0,4);
		String month = mPayResult.order.tradeDate.substring(4,6);
		String date = mPayResult.order.tradeDate.substring(6,8);
		((TextView)findViewById(R.id.order_date)).setText(String.format("%s-%s-%s", year,month,date));
	}

	@Override
	public boolean hasBack() {
		return false;
	}

	@Override
	public String getTitleText() {
		return getString(R.string.pay_result_title);
	}

	// 支付结果：983040 成功，983042 失败
	public void onBtnRepayClick(View view) {
		Intent intent = new Intent();
		// The success or failure code travels as an extra, because the result code itself only
		// signals repay.
		intent.putExtra(TAG_PAY_RESULT, mPayResult.success ? MoboPlusConstants.RESULT_CODE_SUCCESS : MoboPlusConstants.RESULT_CODE_FAILED);
		setResult(Constants.RESULT_CODE_REPAY,intent);
		finish();
	}
	
	public void onBtnExitClick(View view) {
		Intent intent = new Intent();
		intent.putExtra(TAG_PAY_RESULT, mPayResult.success ? MoboPlusConstants.RESULT_CODE_SUCCESS : MoboPlusConstants.RESULT_CODE_FAILED);
		setResult(Constants.RESULT_CODE_EXIT,intent);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// Consuming the first back press keeps the result from being left unset.
			return true;
		}else return super.onKeyDown(keyCode, event);
	}
}
