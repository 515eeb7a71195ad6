/*
 * Collects credit-card details for paying the order passed in the launching Intent, checks them
 * locally, and then runs two server steps: requesting an SMS dynamic code and confirming the
 * payment with that code. The first code request goes through QuickPayBankVerify, which returns
 * the sessionID. Later requests with the same card number and phone reuse that session through the
 * resend task. SendDynamicCodeManager runs the send-button countdown and follows the activity's
 * resume and pause. Confirmation needs a sessionID; success opens PayResultActivity and may
 * remember the card, while failures reach the failedErro handler, which shows a dialog.
 */
package com.taldatec.moboplus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.TextUtils;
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
 * 一键支付-信用卡
 */
public class QuickPayCreditCardActivity extends AbsMoboPlusActivity {

	/**
	 * Countdown length in seconds given to SendDynamicCodeManager for the send button.
	 */
	public static final int MAX_WAIT_SECOND = 60; // 等待服务器返回验证码的时间

	private TextView merchandise_amount;
	private TextView pay_bank;// 银行
	private EditText quick_pay_credit_card_number;// 银行卡卡号
	private EditText quick_pay_credit_card_validity;// 有效期
	private EditText quick_pay_credit_card_afterthree;// 卡片背后的3位验证码
	private EditText quick_pay_credit_card_phone;// 手机号
	private EditText dynamic_code; // 动态短信码
	private Order mOrder;
	private CheckBox memorNO;
	private Button mBtnSendDynamicCode;
	private SendDynamicCodeManager mSendDynamicCodeManager;
	private MoAccPayResendDynamicCode mMoAccPayResendDynamicCode; // 重发验证码

	/**
	 * Compared with the current inputs on every send click; together with sessionID these decide
	 * between a resend and a fresh verification. They are recorded when a request starts, not when
	 * it succeeds.
	 */
	private String oldBankCardNo; // 最近一次获取验证码的卡号
	private String oldBankMobile; // 最近一次获取验证码的手机号
	/**
	 * Set only when QuickPayBankVerify returns a String, and not reset anywhere in this class;
	 * while it is null or empty, onBtnPayClick refuses to pay.
	 */
	private String sessionID; // 获取验证码协议响应session
	private QuickPayBankVerify mQuickPayBankVerify; // 获取验证码
	private QuickPayConfirmTask mQuickPayConfirmTask; // 确定支付

	/**
	 * Bound to the CVN2 field; the keyboard object itself, not the field text, is handed to
	 * QuickPayConfirmTask.
	 */
	private DynamicKeyboard mKeyBoardcardCvn2;
	private String merchBankNo;
	private String merchMobileNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("QuickPayCreditCardActivity-create");
		setContentView(R.layout.quick_pay_credit_card);
		// updateView reads mOrder.amt and the pay flow reads orderNo and orderDate, so the Intent
		// must carry an Order under "ORDER".
		mOrder = (Order) this.getIntent().getSerializableExtra("ORDER");
		// Optional prefill values for the card number and phone fields; if an extra is absent the
		// field is simply left empty.
		merchBankNo = getIntent().getStringExtra("MERCH_BANK_NO");
		merchMobileNo = getIntent().getStringExtra("MERCH_MOBILE_NO");

		mBtnSendDynamicCode = (Button) this
				.findViewById(R.id.send_dynamic_code);
		mSendDynamicCodeManager = new SendDynamicCodeManager(this,
				mBtnSendDynamicCode, MAX_WAIT_SECOND);
		mSendDynamicCodeManager.isVerificationCode = true;
		updateView();
	}

	private void updateView() {
		merchandise_amount = (TextView) this
				.findViewById(R.id.merchandise_amount);
		HtmlParser mHtmlParser = new HtmlParser(new ResourceImageGetter(this));
		Spannable text = mHtmlParser.parseText(getString(
				R.string.order_info_amount, mOrder.amt));

		merchandise_amount.setText(text);
		pay_bank = (TextView) findViewById(R.id.pay_bank);
		quick_pay_credit_card_number = (EditText) findViewById(R.id.quick_pay_credit_card_number);
		quick_pay_credit_card_validity = (EditText) findViewById(R.id.quick_pay_credit_card_validity);
		quick_pay_credit_card_afterthree = (EditText) findViewById(R.id.quick_pay_credit_card_afterthree);
		quick_pay_credit_card_phone = (EditText) findViewById(R.id.quick_pay_credit_card_phone);
		dynamic_code = (EditText) this.findViewById(R.id.dynamic_code);
		memorNO = (CheckBox) this.findViewById(R.id.memorNO);
		// The CVN2 field gets this keyboard with a length of 3, matching the three-digit code it
		// holds.
		mKeyBoardcardCvn2 = new DynamicKeyboard(this, getWindow(),
				quick_pay_credit_card_afterthree,
				3);
		mKeyBoardcardCvn2.toNumberPage2();

		quick_pay_credit_card_number.setText(merchBankNo);
		quick_pay_credit_card_phone.setText(merchMobileNo);
	}

	@Override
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
		// Only a finishing activity stops the manager; an ordinary pause just pauses it, so the
		// countdown can continue in onResume.
		if (isFinishing()) {
			mSendDynamicCodeManager.stop();
		} else {
			mSendDynamicCodeManager.pause();
		}
		super.onPause();
	}

	/**
	 * Filled by DetectionED on each call and read afterwards by the send and pay flows; saveCard
	 * reads bankCardNo.
	 */
	String bankCardNo; // 卡号
	String cardExpire; // 有效期
	String cardCvn2;// 卡片上3位验证码
	String bankMobile;// 手机号

	/**
	 * Copies all four inputs into the shared strings, then checks card number, expiry, CVN2 and
	 * phone in that order. It stops at the first problem with a toast and returns false.
	 */
	private boolean DetectionED() {
		bankCardNo = quick_pay_credit_card_number.getText().toString();
		cardExpire = quick_pay_credit_card_validity.getText().toString();
		cardCvn2 = quick_pay_credit_card_afterthree.getText().toString();
		bankMobile = quick_pay_credit_card_phone.getText().toString();
		// 卡号长度必须是16-19位
		if (bankCardNo == null || bankCardNo.length() == 0) {
			showToastLong(getString(R.string.quick_pay_credit_card_toast_nobankno));
			return false;
		}
		// Only the length is tested here: 16 to 19 characters is accepted.
		if (bankCardNo.length() < 16 || bankCardNo.length() > 19) {
			showToastLong(getString(R.string.quick_pay_credit_card_toast_bankno_erro));
			return false;
		}
		// 有效期格式MMYY
		if (cardExpire == null || cardExpire.length() == 0) {
			showToastLong(getString(R.string.quick_pay_credit_card_toast_noexpire));
			return false;
		}
		if (cardExpire.length() != 4) {
			showToastLong(getString(R.string.quick_pay_credit_card_toast_expire_erro));
			return false;
		}
		// Example: "0827" gives mm 8 and yy 27 and passes; "1327" fails on month 13; "ab27" makes
		// parseInt throw, and the catch below reports the same expiry error.
		String MM = cardExpire.substring(0, 2);
		String YY = cardExpire.substring(2, 4);
		// 要判断一下是不是数字,月份须在01-12之间,年份为两位数字
		int mm;
		int yy;
		try {
			mm = Integer.parseInt(MM);
			yy = Integer.parseInt(YY);
			if (mm < 1 || mm > 12 || yy < 0) {
				showToastLong(getString(R.string.quick_pay_credit_card_toast_expire_erro));
				return false;
			}
		} catch (Exception e) {
			showToastLong(getString(R.string.quick_pay_credit_card_toast_expire_erro));
			return false;
		}

		// 卡片背后的三位验证码
		if (cardCvn2 == null || cardCvn2.length() == 0) {
			showToastLong(getString(R.string.quick_pay_credit_card_toast_nocvn2));
			return false;
		}
		// Only a lower bound of 3 characters is applied at this point.
		if (cardCvn2.length() < 3)
		{
			showToastLong(getString(R.string.quick_pay_credit_card_toast_cvn2_erro));
			return false;
		}

		// 手机号码必须是11位数字
		if (bankMobile == null || bankMobile.length() == 0) {
			showToastLong(getString(R.string.quick_pay_credit_card_toast_nobankmobile));
			return false;
		}
		// matches requires the whole string to be exactly 11 digits: "12345678901" passes,
		// "1234567890" and "+12345678901" fail.
		if (!bankMobile.matches("[0-9]{11}")) {
			showToastLong(getString(R.string.quick_pay_credit_card_toast_bankmobile_erro));
			return false;
		}
		return true;
	}

	/**
	 * Toggles only the four card input fields, not any button; the shown code calls it only to
	 * re-enable them after a failure.
	 */
	private void setBtnEnabled(boolean en) {
		quick_pay_credit_card_number.setEnabled(en);
		quick_pay_credit_card_validity.setEnabled(en);
		quick_pay_credit_card_afterthree.setEnabled(en);
		quick_pay_credit_card_phone.setEnabled(en);
	}

	public void onBtnSendDynamicCodeClick(View v) {
		if (DetectionED()) {


			// A resend is chosen only when a session exists and both phone and card number equal
			// those of the last request. Changing either one starts a fresh verification, whose
			// String result then replaces sessionID.
			if (sessionID != null && sessionID.length() != 0
					&& TextUtils.equals(bankMobile, oldBankMobile)
					&& TextUtils.equals(oldBankCardNo, bankCardNo)) // 获取验证码过程中手机，卡号未发生变化，走重发流程
			{
				System.out.println("MoAccPayResendDynamicCode-带有session");
				mMoAccPayResendDynamicCode = new MoAccPayResendDynamicCode() {
					@Override
					protected void onPostExecute(
							MoboPlusResponse<Boolean, Throwable> result) {
						mMoAccPayResendDynamicCode = null;
						dismissProgressDialog();
						if (result.ok) {
							showToastLong(R.string.quickpay_sms_select_quick_pay_ok);
							// On a resend the countdown starts only after the server accepts; on a
							// first request it starts as soon as the request is sent.
							mSendDynamicCodeManager.startWaitting();
						} else {
							String errorMessage = getString(R.string.pay_result_pay_failed);
							CommonErrorHandler.showErrorMessage(
									QuickPayCreditCardActivity.this,
									result.errorData, errorMessage);
							mSendDynamicCodeManager.stopWaitting();
						}

						super.onPostExecute(result);
					}
				};
				showProgressDialog();
				mMoAccPayResendDynamicCode.myExecute(sessionID);
			} else // 第一次动态码
			{
				System.out.println("QuickPayBankVerify-重选方式");
				mQuickPayBankVerify = new QuickPayBankVerify() {
					@Override
					protected void onPostExecute(Object result) {

						// A String result means success and is the session id; anything else is an
						// error object. MoboPlusException supplies its own message, a network
						// exception gives net_work_error, and other types keep the default failure
						// text.
						if (result instanceof String) {
							sessionID = (String) result;
							showToastLong(R.string.quickpay_sms_select_quick_pay_ok);
						} else {
							String errorMessage = getString(R.string.quickpay_sms_select_quick_pay_failed);

							if (result instanceof MoboPlusException) {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										setBtnEnabled(true);
									}
								});

								errorMessage = CommonErrorHandler
										.getErrorMessage(
												(MoboPlusException) result,
												errorMessage);
							} else if (result instanceof MOpensslNetworkException) {
								errorMessage = getString(R.string.net_work_error);
							}

							showToastLong(errorMessage);
							// Ends the countdown started when the request was sent, so the user
							// can ask again at once.
							mSendDynamicCodeManager.stopWaitting();
						}
						dismissProgressDialog();
						mQuickPayBankVerify = null;
						super.onPostExecute(result);
					}
				};
				mQuickPayBankVerify.doExecute(mOrder.orderNo, mOrder.orderDate,
						"UPMP", "2", bankCardNo,
						bankMobile);
				showProgressDialog();
				mSendDynamicCodeManager.startWaitting();
			}
			// Recorded whatever the outcome, so the next click with the same inputs resends only
			// if a sessionID was actually obtained.
			oldBankCardNo = bankCardNo;
			oldBankMobile = bankMobile;
		}
	}

	public void onBtnPayClick(View v) {
		// 第一判断是否已经收到了动态码，
		if (sessionID == null || sessionID.length() == 0) {
			showToastLong(getString(R.string.quick_pay_toast_get_dynamic_code));
			return;
		}

		// Re-validating refreshes the shared strings, so cardExpire reflects any edit made after
		// the code was sent.
		if (!DetectionED())
			return;

		String dymPwd = dynamic_code.getText().toString();
		if (dymPwd == null || dymPwd.length() == 0) {
			showToastLong(getString(R.string.quick_pay_toast_dynamic_code));
			return;
		}
		// The pattern must match the whole string, and empty input was already rejected, so at
		// least one digit is required; "12a4" is refused.
		if (!dymPwd.matches("[0-9]*")) {
			showToastLong(getString(R.string.quick_pay_toast_dynamic_code_erro));
			return;
		}

		mQuickPayConfirmTask = new QuickPayConfirmTask() {
			@Override
			protected void onPostExecute(
					MoboPlusResponse<String, Throwable> result) {
				mQuickPayConfirmTask = null;
				dismissProgressDialog();
				// Built for both outcomes, carrying the order and the success flag to the result
				// screen or to the failure dialog.
				PayResult ret = new PayResult();
				ret.success = result.ok;
				ret.order = mOrder;
				if (result.ok) {
					showPayResult(ret);
					// Runs after the result screen is launched; it stores the card only when the
					// checkbox is ticked.
					saveCard();
				} else if (!result.ok
						&& result.errorData instanceof MoboPlusException) {
					ret.failedErro = result.errorData.toString();
					ret.failedCode = ((MoboPlusException) result.errorData)
							.getErrorCode();
					// Failures are posted to failedErro instead of being shown directly; the
					// handler builds the dialog.
					Message msg = new Message();
					msg.obj = ret;
					failedErro.sendMessage(msg);
				} else if (!result.ok) {
					if (result.errorData != null
							&& !(result.errorData instanceof IOException)) {
						ret.failedErro = getString(R.string.pay_result_pay_failed);
						if (result.errorData instanceof MoboPlusException) {
							ret.failedErro = result.errorData
									.toString();
						}
					} else {
						ret.failedErro = getString(R.string.net_work_error);
					}
					Message msg = new Message();
					msg.obj = ret;
					failedErro.sendMessage(msg);
				}
			}
		};
		showProgressDialog();

		mQuickPayConfirmTask.myExecute(mOrder.orderNo, mOrder.orderDate,
				sessionID, dymPwd, null, cardExpire, mKeyBoardcardCvn2);
	}

	/**
	 * Created during field initialisation without a Looper argument, so it posts to the thread
	 * that builds the activity.
	 */
	Handler failedErro = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg == null || msg.obj == null)
				return;
			PayResult ret = (PayResult) msg.obj;
			// A positive code other than 3026 re-enables the inputs and clears the dynamic code
			// for a new entry; otherwise the fields keep their state. The dialog below is shown in
			// every case.
			if (ret.failedCode != 3026 && ret.failedCode > 0) {
				setBtnEnabled(true);
				dynamic_code.setText("");
			}
			{
				{
					AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(
							QuickPayCreditCardActivity.this);
					mAlertDialog.setMessage(ret.failedErro);
					mAlertDialog.setTitle("支付失败");
					mAlertDialog.setPositiveButton("确认",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});

					mAlertDialog.create().show();
				}
			}
			super.handleMessage(msg);
		}
	};

	public void onTime(View v) {
	}

	private boolean needShowPayResult(MoboPlusResponse<String, Throwable> result) {
		if (!result.ok) {
			Throwable error = result.errorData;
			if (error instanceof MoboPlusException) {
				int code = ((MoboPlusException) error).getErrorCode();
				if (code == 3010 || code == 3051 || code == 3026) {
					CommonErrorHandler.showErrorMessage(this, error, "");
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Uses request code 0; onActivityResult looks only at the result code.
	 */
	private void showPayResult(PayResult result) {
		Intent intent = new Intent();
		intent.setClass(this, PayResultActivity.class);
		intent.putExtra("PAY_RESULT", result);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Exit or repay from the result screen is passed back to this activity's caller with its
		// data, and this screen closes; any other result leaves it open.
		if (resultCode == Constants.RESULT_CODE_EXIT || resultCode == Constants.RESULT_CODE_REPAY) {
			setResult(resultCode, data);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * When the checkbox is ticked, reads the stored JSON array of objects with code, name and no.
	 * If any entry's no equals bankCardNo, nothing is written. Otherwise a new entry using the
	 * card number for both code and no is appended, and the whole array is saved back. A malformed
	 * stored string or a missing key throws JSONException, which is printed, and nothing is saved.
	 */
	public void saveCard() 
	{
		if(memorNO.isChecked())
		{
			String cards = MoboPlusApplication.getApplication().getCreditCard();
			boolean isInclude = false;
			try {
				JSONArray array = null;
				// A null or empty stored value skips parsing, and a new array is created below.
				if(cards!=null&&cards.length()>0)
				{
					array = new JSONArray(cards);
					ArrayList<Bank> list = new ArrayList<Bank>();
					for (int i = 0; i < array.length(); i++) {
						JSONObject mJSONObject = (JSONObject) array.get(i);
						Bank bank = new Bank();
						bank.code =  mJSONObject.getString("code");
						bank.name = mJSONObject.getString("name");
						bank.no = mJSONObject.getString("no");
						if(bank.no.equals(bankCardNo))
						{
							isInclude = true;
						}
						list.add(bank);

					}
				}
				
				if(isInclude)
				{
					return;
				}
				else
				{
					if(array==null)
					{
						array = new JSONArray();
					}
					JSONObject obj = new JSONObject();
					obj.put("code", bankCardNo);
					obj.put("name", "aa");
					obj.put("no", bankCardNo);
					array.put(obj);
					MoboPlusApplication.getApplication().saveCreditCard(array.toString());
				}
				
				
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		
	}
}
