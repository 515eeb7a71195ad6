/*
 * Collects a credit card's number, expiry, CVN2 and phone for an order taken from the intent,
 * checks them, obtains an SMS dynamic code, then confirms the payment. The first tap of the send
 * button runs QuickPayBankVerify, whose String result becomes sessionID. Later taps resend the
 * code for that session, and the pay button refuses to run QuickPayConfirmTask until sessionID is
 * set. Success opens PayResultActivity and may remember the card number. Failures go through the
 * failedErro handler, which may clear the session. SendDynamicCodeManager runs the send button's
 * countdown and is paused or stopped along with the activity lifecycle.
 */
package com.taldatec.moboplus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.broad.DynamicKeyboard;
import com.taldatec.moboplus.task.MoAccPayResendDynamicCode;
import com.taldatec.moboplus.task.MoboPlusResponse;
import com.taldatec.moboplus.task.QuickPayBankVerify;
import com.taldatec.moboplus.task.QuickPayConfirmTask;
import com.taldatec.moboplus.types.Bank;
import com.taldatec.moboplus.types.Order;
import com.taldatec.moboplus.types.PayResult;
import com.taldatec.moboplus.util.CommonErrorHandler;
import com.taldatec.moboplus.util.Constants;
import com.taldatec.moboplus.util.ResourceImageGetter;

import java.io.IOException;
import java.util.ArrayList;

import mobo.ndk.MOpensslNetworkException;

import net.jalvaria.xhtmlparser.HtmlParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 银联 MOPOS 快捷支付
 */
public class MPOSdemoActivity extends AbsMoboPlusActivity {
	/**
	 * Seconds the send button stays in its countdown after a code request; handed to
	 * SendDynamicCodeManager in onCreate.
	 */
	public static final int MAX_WAIT_SECOND = 60;// 发送验证码禁用等待时间
	/**
	 * Read from the "ORDER" extra; updateView reads mOrder.amt at once, so the extra must be
	 * present when the activity starts.
	 */
	private Order mOrder;
	private TextView merchandise_amount;
	private TextView pay_bank;
	private CheckBox memorNO;
	private EditText quick_pay_credit_card_number;
	private EditText quick_pay_credit_card_validity;
	private EditText quick_pay_credit_card_afterthree;
	private EditText quick_pay_credit_card_phone;
	private EditText dynamic_code;

	private Button mBtnSendDynamicCode;

	private SendDynamicCodeManager mSendDynamicCodeManager;

	private QuickPayBankVerify mQuickPayBankVerify;
	private QuickPayConfirmTask mQuickPayConfirmTask;
	private MoAccPayResendDynamicCode mMoAccPayResendDynamicCode;
	/**
	 * Session returned by the verify request; null or empty means no code has been obtained yet.
	 * The failedErro handler sets it back to null on some failures, which sends the next tap
	 * through the verify request again.
	 */
	private String sessionID;
	/**
	 * Keyboard bound to the CVN2 field; this object, not the cardCvn2 string, is what the confirm
	 * task receives.
	 */
	private DynamicKeyboard mKeyBoardcardCvn2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quick_pay_credit_card);
		mOrder = (Order) getIntent().getSerializableExtra("ORDER");

		mBtnSendDynamicCode = (Button) findViewById(R.id.send_dynamic_code);
		mSendDynamicCodeManager = new SendDynamicCodeManager(this,
				mBtnSendDynamicCode, MAX_WAIT_SECOND);
		mSendDynamicCodeManager.isVerificationCode = true;
		updateView();

	}

	private void updateView() {
		merchandise_amount = (TextView) findViewById(R.id.merchandise_amount);
		// The amount is formatted into the order_info_amount string, and that text is parsed as
		// HTML so its markup renders as spans.
		HtmlParser mHtmlParser = new HtmlParser(new ResourceImageGetter(this));
		Spannable text = mHtmlParser.parseText(getString(
				R.string.order_info_amount, mOrder.amt));
		merchandise_amount.setText(text);

		pay_bank = (TextView) findViewById(R.id.pay_bank);

		quick_pay_credit_card_number = (EditText) findViewById(R.id.quick_pay_credit_card_number);
		quick_pay_credit_card_validity = (EditText) findViewById(R.id.quick_pay_credit_card_validity);
		quick_pay_credit_card_afterthree = (EditText) findViewById(R.id.quick_pay_credit_card_afterthree);
		quick_pay_credit_card_phone = (EditText) findViewById(R.id.quick_pay_credit_card_phone);
		dynamic_code = (EditText) findViewById(R.id.dynamic_code);
		memorNO = (CheckBox) findViewById(R.id.memorNO);
		mKeyBoardcardCvn2 = new DynamicKeyboard(this, getWindow(),
				quick_pay_credit_card_afterthree, 3);
		mKeyBoardcardCvn2.toNumberPage2();

	}

	public String getTitleText() {
		return "一键支付";
	}

	@Override
	protected void onResume() {
		mSendDynamicCodeManager.resume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// When finishing, the countdown is stopped for good; otherwise it is only paused so
		// onResume can continue it.
		if (isFinishing()) {
			mSendDynamicCodeManager.stop();
		} else {
			mSendDynamicCodeManager.pause();
		}
		super.onPause();
	}

	/**
	 * Filled by DetectionED on every call and read afterwards by the verify request, the confirm
	 * task and saveCard.
	 */
	String bankCardNo;
	String bankMobile;
	String cardCvn2;
	String cardExpire;

	/**
	 * 检测银行卡号信息
	 */
	private boolean DetectionED() {
		// All four fields are read before any check, so these values update even when validation
		// fails. Each check returns false at the first problem after a toast naming it.
		bankCardNo = quick_pay_credit_card_number.getText().toString();
		cardExpire = quick_pay_credit_card_validity.getText().toString();
		cardCvn2 = quick_pay_credit_card_afterthree.getText().toString();
		bankMobile = quick_pay_credit_card_phone.getText().toString();

		if (bankCardNo == null || bankCardNo.length() == 0) {
			showToastLong(getString(R.string.quick_pay_credit_card_toast_nobankno));
			return false;
		}

		// Only the length is bounded here: 16 to 19 characters, so a 15-character number is
		// rejected.
		if (bankCardNo.length() < 16 || bankCardNo.length() > 19) {
			showToastLong(getString(R.string.quick_pay_credit_card_toast_bankno_erro));
			return false;
		}

		if (cardExpire == null || cardExpire.length() == 0) {
			showToastLong(getString(R.string.quick_pay_credit_card_toast_noexpire));
			return false;
		}

		// The expiry must be four characters, read as two two-digit parts: the month, 01 to 12, and
		// the year, so "1325" and "0025" are rejected and "0935" passes. A part that does not
		// parse, such as "a9", is caught below.
		if (cardExpire.length() != 4) {
			showToastLong(getString(R.string.quick_pay_credit_card_toast_expire_erro));
			return false;
		} else {
			String monthText = cardExpire.substring(0, 2);
			String yearText = cardExpire.substring(2, 4);
			try {
				int mm = Integer.parseInt(monthText);
				int yy = Integer.parseInt(yearText);
				if (mm < 1 || mm > 12 || yy < 0) {
					showToastLong(getString(R.string.quick_pay_credit_card_toast_expire_erro));
					return false;
				}
			} catch (Exception e) {
				showToastLong(getString(R.string.quick_pay_credit_card_toast_expire_erro));
				return false;
			}
		}

		if (cardCvn2 == null || cardCvn2.length() == 0) {
			showToastLong(getString(R.string.quick_pay_credit_card_toast_nocvn2));
			return false;
		}

		// At least three characters; there is no upper bound in this check.
		if (cardCvn2.length() < 3) {
			showToastLong(getString(R.string.quick_pay_credit_card_toast_cvn2_erro));
			return false;
		}

		if (bankMobile == null || bankMobile.length() == 0) {
			showToastLong(getString(R.string.quick_pay_credit_card_toast_nobankmobile));
			return false;
		}

		// Exactly eleven digits: "1381234567" (ten digits) fails, and so does any string with a
		// space or a plus sign.
		if (!bankMobile.matches("[0-9]{11}")) {
			showToastLong(getString(R.string.quick_pay_credit_card_toast_bankmobile_erro));
			return false;
		}

		return true;
	}

	/**
	 * Only the four card inputs are toggled. The dynamic code field and the buttons stay enabled,
	 * so the card details stay fixed while a session is open.
	 */
	private void setBtnEnabled(boolean en) {
		quick_pay_credit_card_number.setEnabled(en);
		quick_pay_credit_card_validity.setEnabled(en);
		quick_pay_credit_card_afterthree.setEnabled(en);
		quick_pay_credit_card_phone.setEnabled(en);
	}

	public void onBtnSendDynamicCodeClick(View v) {
		if (DetectionED()) {

			// Inputs are locked before the request starts; only a failed verify or a handled pay
			// failure unlocks them again.
			setBtnEnabled(false);

			// Without a session the card is verified and a first code is sent; with one, only a
			// resend is requested.
			if (sessionID == null || sessionID.length() == 0) {// 获取动态码
				mQuickPayBankVerify = new QuickPayBankVerify() {
					@Override
					protected void onPostExecute(Object result) {
						if (result instanceof String) {// 短信发送成功
							// A String result is the session ID used by resends and by the confirm
							// task.
							sessionID = (String) result;
							showToastLong(R.string.quickpay_sms_select_quick_pay_ok);
						} else {
							String errorMessage = getString(R.string.quickpay_sms_select_quick_pay_failed);
							// No code was sent, so every failure re-enables the card inputs and stops
							// the countdown below.
							if (result instanceof MoboPlusException) {
								errorMessage = CommonErrorHandler.getErrorMessage(
										(MoboPlusException) result,
										errorMessage);
							} else if (result instanceof MOpensslNetworkException) {
								errorMessage = getString(R.string.net_work_error);
							}
							showToastLong(errorMessage);
							setBtnEnabled(true);
							mSendDynamicCodeManager.stopWaitting();
						}
						// Runs on both outcomes, so the dialog always closes and the task
						// reference is cleared.
						dismissProgressDialog();
						mQuickPayBankVerify = null;
						super.onPostExecute(result);
					}
				};
				mQuickPayBankVerify
				// 订单编号，时间，支付渠道，卡类型，卡号，手机号
						.doExecute(mOrder.orderNo, mOrder.orderDate, "UPMP",
								"2", bankCardNo, bankMobile);
				// The dialog and countdown start right away, before the result arrives; the
				// failure branch above stops the countdown.
				showProgressDialog();
				mSendDynamicCodeManager.startWaitting();
			} else {// 重发动态码
				// A resend reuses sessionID. Unlike the first request, the countdown starts here
				// only after the server reports success.
				mMoAccPayResendDynamicCode = new MoAccPayResendDynamicCode() {
					protected void onPostExecute(
							MoboPlusResponse<Boolean, Throwable> result) {
						mMoAccPayResendDynamicCode = null;
						dismissProgressDialog();
						if (result.ok) {
							showToastLong(R.string.quickpay_sms_select_quick_pay_ok);
							mSendDynamicCodeManager.startWaitting();
						} else {
							String errorMessage = getString(R.string.pay_result_pay_failed);
							CommonErrorHandler.showErrorMessage(
									MPOSdemoActivity.this, result.errorData,
									errorMessage);
							mSendDynamicCodeManager.stopWaitting();
						}
						super.onPostExecute(result);
					}
				};
				showProgressDialog();
				mMoAccPayResendDynamicCode.myExecute(sessionID);
			}
		}

	}

	public void onBtnPayClick(View v) {

		// Paying needs a session from a prior code request, whatever the fields contain.
		if (sessionID == null || sessionID.length() == 0) {
			showToastLong(getString(R.string.quick_pay_toast_get_dynamic_code));
			return;
		}

		if (DetectionED()) {

			String dymPwd = dynamic_code.getText().toString();

			if (dymPwd == null || dymPwd.length() == 0) {
				showToastLong(getString(R.string.quick_pay_toast_dynamic_code));
				return;
			}

			// With the empty case rejected above, "[0-9]*" demands one or more digits, so "12a4"
			// fails.
			if (!dymPwd.matches("[0-9]*")) {
				showToastLong(getString(R.string.quick_pay_toast_dynamic_code_erro));
				return;
			}

			mQuickPayConfirmTask = new QuickPayConfirmTask() {
				protected void onPostExecute(
						MoboPlusResponse<String, Throwable> result) {
					mQuickPayConfirmTask = null;
					dismissProgressDialog();
					PayResult payResult = new PayResult();
					payResult.success = result.ok;
					payResult.order = MPOSdemoActivity.this.mOrder;
					// On success the result screen opens first, then the card may be stored.
					if (result.ok) {
						showPayResult(payResult);
						saveCard();
					} else if (!result.ok
							&& result.errorData instanceof MoboPlusException) {
						payResult.failedErro = result.errorData.toString();
						payResult.failedCode = ((MoboPlusException) result.errorData)
								.getErrorCode();
						// The failure is posted to failedErro, so the dialog is built in that
						// handler's message loop rather than inside the task callback.
						Message msg = new Message();
						msg.obj = payResult;
						failedErro.sendMessage(msg);
					} else if (!result.ok) {
						// A null or IOException error yields the network error text, and other
						// throwables set no message.
						if (result.errorData != null
								&& !(result.errorData instanceof IOException)) {
							if (result.errorData instanceof MoboPlusException) {
								payResult.failedErro = result.errorData
										.toString();
							}
						} else {
							payResult.failedErro = getString(R.string.net_work_error);
						}
						Message msg = new Message();
						msg.obj = payResult;
						failedErro.sendMessage(msg);
					}
				}
			};
			showProgressDialog();
			mQuickPayConfirmTask.myExecute(mOrder.orderNo, mOrder.orderDate,
					sessionID, dymPwd, null, cardExpire, mKeyBoardcardCvn2);
		}

	}

	/**
	 * Created in a field initializer on the activity's thread, so this no-argument Handler runs
	 * its messages on that thread's looper.
	 */
	Handler failedErro = new Handler() {

		public void handleMessage(android.os.Message msg) {

			if (msg == null || msg.obj == null) {
				return;
			}

			final PayResult payResult = (PayResult) msg.obj;

			// Only a positive code other than 3026 resets things: inputs are unlocked, the session
			// is dropped and the entered code is cleared, so the user must request a new code.
			// Code 3026 or a code of zero or less keeps the session, letting the user retry the
			// same code.
			if (payResult.failedCode != 3026) {
				if (payResult.failedCode > 0) {
					setBtnEnabled(true);
					sessionID = null;
					dynamic_code.setText("");
				}
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(
					MPOSdemoActivity.this);
			builder.setMessage(payResult.failedErro);
			builder.setTitle("支付失败");
			builder.setPositiveButton("确认",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
			super.handleMessage(msg);
		}

	};

	public void onTime(View v) {

	}

	private boolean needShowPayResult(MoboPlusResponse<String, Throwable> result) {
		if (result.ok) {
			return true;
		}
		if (result.errorData instanceof MoboPlusException) {
			int errorCode = ((MoboPlusException) (result.errorData))
					.getErrorCode();
			if (errorCode == 3010 || errorCode == 3051 || errorCode == 3026) {
				CommonErrorHandler.showErrorMessage(this, result.errorData, "");
				return false;
			}
		}
		return true;
	}

	/**
	 * Request code 0; onActivityResult decides whether this activity closes too.
	 */
	private void showPayResult(PayResult result) {
		Intent intent = new Intent();
		intent.setClass(this, PayResultActivity.class);
		intent.putExtra("PAY_RESULT", result);
		this.startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Exit and repay codes are passed up to this activity's caller and the activity finishes;
		// any other result keeps the form open.
		if (resultCode == Constants.RESULT_CODE_EXIT || resultCode == Constants.RESULT_CODE_REPAY) {
			setResult(resultCode, data);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 新增银行卡
	 */
	public void saveCard() {
		// Stored cards are one JSON array string of objects with "code", "name" and "no" keys,
		// read and written through the application object.
		if (memorNO.isChecked()) {// 记住卡号
			String banks = MoboPlusApplication.getApplication()
					.getCreditCard();
			JSONArray array;
			try {
				boolean isInclude = false;
				array = null;
				if (banks != null && banks.length() > 0) {
					array = new JSONArray(banks);
					ArrayList<Bank> bankes = new ArrayList<Bank>();
					// Each stored entry's "no" is compared with the card just paid; a match marks
					// it as already saved.
					for (int i = 0; i < array.length(); i++) {
						JSONObject object = (JSONObject) array.get(i);

						Bank bank = new Bank();
						bank.code = object.getString("code");
						bank.name = object.getString("name");
						bank.no = object.getString("no");

						if (bank.no.equals(bankCardNo)) {
							isInclude = true;
						}
						bankes.add(bank);
					}
				}

				// A card is appended only if no entry matched, so repeat payments with one card do
				// not add duplicates; the whole array is written back.
				if (!isInclude) { // 如果不包含当前卡号就添加
					if (array == null) {
						array = new JSONArray();
					}

					JSONObject object = new JSONObject();
					object.put("code", bankCardNo);// 支付编号
					object.put("name", "aa");// 银行名称
					object.put("no", bankCardNo);// 银行卡号
					array.put(object);
					MoboPlusApplication.getApplication().saveCreditCard(
							array.toString());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
