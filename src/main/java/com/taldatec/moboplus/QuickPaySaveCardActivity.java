/*
 * Runs a quick payment with a bank card for the order and bank the caller supplies. DetectionED
 * checks the card number and phone and copies them into fields. The first send-code tap runs
 * QuickPayBankVerify, which returns a session ID; later taps resend the code for that session.
 * Paying needs that session plus a numeric code, and it runs QuickPayConfirmTask with the secure
 * keyboard. The result decides whether PayResultActivity opens, and after a successful payment
 * saveCard may add the card to a stored JSON list. SendDynamicCodeManager follows this screen's
 * lifecycle so the send button's countdown pauses, resumes and stops with it.
 */
package com.taldatec.moboplus;

import android.content.Intent;
import android.os.Bundle;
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

import java.util.ArrayList;

import mobo.ndk.MOpensslNetworkException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Quick pay with a saved card. Takes the order and bank from the "ORDER" and "BANK" extras. It
 * checks the card number and phone, asks the gateway for a code (resending it for the same
 * session), pays with the card password from the secure keyboard, and after a successful payment
 * stores the card when memorNO is checked.
 */
public class QuickPaySaveCardActivity extends AbsMoboPlusActivity {
	/**
	 * Countdown length in seconds. After a code request the send button stays disabled this long.
	 */
	public static final int MAX_WAIT_SECOND = 60;
	
	/**
	 * Stays null until a verify request succeeds. A non-empty value switches later send taps to
	 * resend and is required before paying.
	 */
	private String sessionID;
	private TextView merchandise_amount; 
	private EditText quick_pay_save_card_number;
	private EditText quick_pay_save_card_phone;
	private EditText quick_pay_save_card_pw;	
	private EditText dynamic_code;
	private CheckBox memorNO;
	
	private Button mBtnSendDynamicCode;
	private SendDynamicCodeManager mSendDynamicCodeManager;
	private MoAccPayResendDynamicCode mMoAccPayResendDynamicCode;
	private QuickPayBankVerify mQuickPayBankVerify;
	private QuickPayConfirmTask  mQuickPayConfirmTask;
	private DynamicKeyboard	   mKeyBoard;
	
	private Order mOrder;
	private Bank  mBank;
	
	/**
	 * These are rewritten by each DetectionED call, so saveCard stores the number validated for
	 * the latest pay attempt.
	 */
	String bankCardNo;
	String bankMobile;
	String cardPW;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quick_pay_save_card);
			
		// Neither extra is null-checked. updateView reads mOrder.amt and mBank.no at once, so the
		// caller must pass both.
		mOrder = (Order) getIntent().getSerializableExtra("ORDER");
		mBank = (Bank) getIntent().getSerializableExtra("BANK");
		
		mBtnSendDynamicCode = (Button) findViewById(R.id.send_dynamic_code);
		mSendDynamicCodeManager = new SendDynamicCodeManager(
				this, mBtnSendDynamicCode, MAX_WAIT_SECOND);
		// Makes the manager use the verification-code label strings instead of the dynamic-code
		// ones.
		mSendDynamicCodeManager.isVerificationCode = true;
		// This must follow setContentView, because updateView looks up the views it fills.
		updateView();
	}
	
	private void updateView() {
		
		merchandise_amount = (TextView)findViewById(R.id.merchandise_amount);
		merchandise_amount.setText(getString(R.string.order_info_amount, mOrder.amt));
		
		quick_pay_save_card_number = (EditText)findViewById(R.id.quick_pay_save_card_number);
		quick_pay_save_card_phone = (EditText)findViewById(R.id.quick_pay_save_card_phone);
		quick_pay_save_card_pw = (EditText)findViewById(R.id.quick_pay_save_card_pw);
		dynamic_code = (EditText)findViewById(R.id.dynamic_code);
		memorNO= (CheckBox)findViewById(R.id.memorNO);
		
		mKeyBoard = new DynamicKeyboard(this, getWindow(), quick_pay_save_card_pw, 6); // this 我当前的activity 后面是我当前card  的 密码控件  6是密码长度
		
		// A bank chosen from the stored-card list carries a number and prefills the field. A bank
		// from the plain bank list has none, so the field stays empty.
		if (mBank.no != null) {
			quick_pay_save_card_number.setText(mBank.no);
		}
	}
	
	@Override
	protected void onResume() {
		// Restarts a countdown paused by onPause, or refreshes the button label when none is
		// running.
		mSendDynamicCodeManager.resume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// When the screen is finishing, stop ends the countdown for good. Otherwise pause ends the
		// thread and keeps the start time, so time spent in the background still counts when
		// onResume continues.
		if (isFinishing()) {
			mSendDynamicCodeManager.stop();
		} else {
			mSendDynamicCodeManager.pause();
		}
		super.onPause();
	}


	@Override
	public String getTitleText() {
		return getString(R.string.quick_pay_save_card);
	}
		
	/**
	 * Checks in order and shows a toast for the first failure only: an empty card number, a bad
	 * length, then an empty or malformed phone. It returns true only when all checks pass.
	 */
	private boolean DetectionED() {
		bankCardNo = quick_pay_save_card_number.getText().toString(); // 保存的银行卡号
		bankMobile = quick_pay_save_card_phone.getText().toString(); // 保存的银行卡 手机
		cardPW = quick_pay_save_card_pw.getText().toString(); // 保存的银行卡 密码
		
		if (bankCardNo == null || bankCardNo.length() == 0) {
			showToastLong(getString(R.string.quick_pay_credit_card_toast_nobankno));
			return false;
		} 
		// Only the length is tested. For example, 15 characters is rejected, while 16 through 19
		// are accepted.
		if (bankCardNo.length() < 16 || bankCardNo.length() > 19) {
			showToastLong(getString(R.string.quick_pay_credit_card_toast_bankno_erro));
			return false;
		}
		
		if (bankMobile != null && bankMobile.length() != 0) {
			// String.matches must match the whole string, so the phone must be exactly eleven
			// ASCII digits. "1380000000" has ten digits and fails.
			if (bankMobile.matches("[0-9]{11}")) {
				return true;
			} else {
				showToastLong(getString(R.string.quick_pay_credit_card_toast_bankmobile_erro));
				return false;
			}
		} else {
			showToastLong(getString(R.string.quick_pay_credit_card_toast_nobankmobile));
			return false;
		}
	}
	
	public void onBtnSendDynamicCodeClick(View v) {
		if (DetectionED()) {
			// The fields lock once a code is requested, so the code stays tied to the card and
			// phone that were sent. Only a failed verify request unlocks them.
			quick_pay_save_card_number.setEnabled(false);			// 绑卡
			quick_pay_save_card_phone.setEnabled(false);			// 绑卡
			// The first tap asks for a code and keeps the returned session; later taps resend it
			// for that session.
			if (sessionID == null || sessionID.length() == 0) {
				// The verify task hands back either the session ID as a String or an exception
				// object, and onPostExecute branches on that type.
				mQuickPayBankVerify = new QuickPayBankVerify() {
					@Override
					protected void onPostExecute(Object result) {
						mQuickPayBankVerify = null;
						dismissProgressDialog();
						if (result instanceof String) {
							sessionID = (String) result;
							showToastLong(R.string.quickpay_sms_select_quick_pay_ok);
						} else {
							String errorMessage = getString(R.string.quickpay_sms_select_quick_pay_failed);
							if (result instanceof MoboPlusException) {
								errorMessage = CommonErrorHandler.getErrorMessage((MoboPlusException) result, errorMessage);
							} else if (result instanceof MOpensslNetworkException) {
								errorMessage = getString(R.string.net_work_error);
							}
							showToastLong(errorMessage);
							quick_pay_save_card_number.setEnabled(true);
							quick_pay_save_card_phone.setEnabled(true);
							// Ends the running countdown early so the button re-enables and the
							// user can retry at once.
							mSendDynamicCodeManager.stopWaitting();
						}
					}
				};
				showProgressDialog();
				mQuickPayBankVerify.doExecute(mOrder.orderNo, mOrder.orderDate, mBank.code, "1", bankCardNo, bankMobile); // 1 借记卡
				// The countdown starts as soon as the request is sent, not when it succeeds, so
				// the button is locked while the request is in flight.
				mSendDynamicCodeManager.startWaitting();
			} else {
				// On the resend path the countdown restarts only after the server confirms. A
				// failure shows the error and leaves the button enabled.
				mMoAccPayResendDynamicCode = new MoAccPayResendDynamicCode() {
					@Override
					protected void onPostExecute(MoboPlusResponse<Boolean, Throwable> result) {
						mMoAccPayResendDynamicCode = null;
						dismissProgressDialog();
						if (result.ok) {
							showToastLong(R.string.quickpay_sms_select_quick_pay_ok);
							mSendDynamicCodeManager.startWaitting();
						} else {
							CommonErrorHandler.showErrorMessage(QuickPaySaveCardActivity.this, result.errorData, getString(R.string.pay_result_pay_failed));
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
		// A session from an earlier code request is required. Without one the user is told to
		// fetch a code first.
		if (sessionID == null || sessionID.length() == 0) {
			showToastLong(getString(R.string.quick_pay_toast_get_dynamic_code));
			return;
		}
		// Validating again refreshes bankCardNo, which saveCard stores after a successful payment.
		if (DetectionED()) {
			
			String dymPwd = dynamic_code.getText().toString();
			if (dymPwd == null || dymPwd.length() == 0) {
				showToastLong(getString(R.string.quick_pay_toast_dynamic_code));
				return;
			} else if (!dymPwd.matches("[0-9]*")) {
				showToastLong(getString(R.string.quick_pay_toast_dynamic_code_erro));
				return;
			}
		
			mQuickPayConfirmTask = new QuickPayConfirmTask() {

				@Override
				protected void onPostExecute(MoboPlusResponse<String, Throwable> result) {
					mQuickPayConfirmTask = null;
					dismissProgressDialog();
					// The result page opens for a success and for most failures. A failure also
					// shows its error message. A success starts the result page first and then
					// runs saveCard.
					if (needShowPayResult(result)) {
						PayResult payResult = new PayResult();
						payResult.success = result.ok;
						payResult.order = mOrder;
						if (result.errorData instanceof MoboPlusException) {
							payResult.failedCode = ((MoboPlusException) result.errorData)
									.getErrorCode();
						}
						showPayResult(payResult);
					}
					if (!result.ok) {
						String errorMessage = getString(R.string.pay_result_pay_failed);
						CommonErrorHandler.showErrorMessage(QuickPaySaveCardActivity.this, result.errorData, errorMessage);
					} else {
						saveCard();
					}
				}
				
			};
			showProgressDialog();
			// The keyboard object is passed in place of the cardPW text read by DetectionED.
			mQuickPayConfirmTask.myExecute(mOrder.orderNo, mOrder.orderDate, sessionID, dymPwd, mKeyBoard, null, null);
		}
		
	}
	
	/**
	 * Returns false only for a MoboPlusException carrying one of the three listed codes. A
	 * success, any other code, or a non-MoboPlus error such as a network one returns true.
	 */
	private boolean needShowPayResult (MoboPlusResponse<String, Throwable> result) {
		
		if(result.ok) {
			return true;
		}
		
		if(result.errorData instanceof MoboPlusException) {
			// these error codes get no pay result page
			int errorCode = ((MoboPlusException) result.errorData).getErrorCode();
			if(errorCode == 3010 || errorCode == 3051 || errorCode == 3026) {
				return false;
			}
		}
		
		return true;
	}
	
	private void showPayResult(PayResult payResult) {
		Intent intent = new Intent();
		
		intent.setClass(this, PayResultActivity.class);
		intent.putExtra("PAY_RESULT", payResult);
		
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The exit and repay codes from the result page are passed up to the caller and close this
		// screen, so the whole chain unwinds. Other codes leave the screen open for another try.
		if (resultCode == Constants.RESULT_CODE_EXIT || resultCode == Constants.RESULT_CODE_REPAY) {
			setResult(resultCode, data);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Works only when memorNO is checked. It parses the stored array of {code,name,no} and returns
	 * early if bankCardNo is already in it. Otherwise it appends one entry and writes the whole
	 * array back, so a list of two non-matching cards becomes three. Any JSONException, such as a
	 * stored entry without "no", is printed and nothing is saved.
	 */
	public void saveCard() {
		if (this.memorNO.isChecked()) {
			// 绑卡
			try {
				String cards = MoboPlusApplication.getApplication().getSaveCard();
				JSONArray jsonArray = null;
				boolean isInclude = false;
				if (cards != null && cards.length() > 0) {
					jsonArray = new JSONArray(cards);
					ArrayList<Bank> listBank = new ArrayList<Bank>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject obj = (JSONObject) jsonArray.get(i);
						Bank mbank = new Bank();
						mbank.code = obj.getString("code");
						mbank.name = obj.getString("name");
						mbank.no = obj.getString("no");
						if (mbank.no.equals(bankCardNo)) {
							// 重复银行卡号
							isInclude = true;
						}
						listBank.add(mbank);
					}
				}
				if (isInclude) {
					return;
				}
				// There are no stored cards yet, so a new array starts with just this card.
				if (jsonArray == null) {
					jsonArray = new JSONArray();
				}

				// 写入json
				JSONObject addJsonObj = new JSONObject();
				// The bank code and name come from the passed-in bank, but the number comes from
				// the validated field text.
				addJsonObj.put("code", this.mBank.code);
				addJsonObj.put("name", this.mBank.name);
				addJsonObj.put("no", bankCardNo);
				jsonArray.put(addJsonObj);
				MoboPlusApplication.getApplication().saveSaveCard(jsonArray.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// 绑卡结束
		
		}
	
	}
}
