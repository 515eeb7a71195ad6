/*
 * Collects a card number and mobile for the order passed in the intent, requests a dynamic code,
 * then pays with that code. The send-code click runs SelectQuickPayTask; its String result is
 * stored as the session and starts the resend countdown on the button. The pay click will not go
 * on until that session exists; it then confirms in a dialog and runs QuickPayTask with the order
 * number, date, session and code. Results go to PayResultActivity, and an exit or repay result
 * from there is passed back up by finishing this screen. Both task fields are cleared in
 * onPostExecute and cancelled when the screen finishes.
 */
package com.taldatec.moboplus.icbcepay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taldatec.moboplus.AbsMoboPlusActivity;
import com.taldatec.moboplus.MoboPlusException;
import com.taldatec.moboplus.PayResultActivity;
import com.taldatec.moboplus.R;
import com.taldatec.moboplus.SendDynamicCodeManager;
import com.taldatec.moboplus.task.QuickPayTask;
import com.taldatec.moboplus.task.SelectQuickPayTask;
import com.taldatec.moboplus.types.Order;
import com.taldatec.moboplus.types.PayResult;
import com.taldatec.moboplus.types.Types;
import com.taldatec.moboplus.util.CommonErrorHandler;
import com.taldatec.moboplus.util.Constants;

import mobo.ndk.MOpensslNetworkException;

public class ICBCEPayActivity extends AbsMoboPlusActivity implements
		ICBCEPayConstant {

	private Order mOrder;
	private SelectQuickPayTask mSelectQuickPayTask;
	private QuickPayTask mQuickPayTask;
	private SendDynamicCodeManager mSendDynamicCodeManager;
	private String mSession;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mOrder = (Order) getIntent().getSerializableExtra(TAG_ORDER);
		setContentView(R.layout.icbcepay_input_autheration_info);
		// The countdown manager is tied to the send-code button and given 60; it is started only
		// after a code has been sent successfully.
		mSendDynamicCodeManager = new SendDynamicCodeManager(this,
				(Button) findViewById(R.id.send_dynamic_code), 60);
	}

	@Override
	protected void onPause() {
		// When the screen is finishing, the countdown stops for good; otherwise it is only paused
		// so onResume can continue it.
		if (isFinishing()) {
			mSendDynamicCodeManager.stop();
			// 退出界面后立即取消以下两个task，保证其onPostExecute()方法不再被执行
			if (mSelectQuickPayTask != null) {
				mSelectQuickPayTask.cancel(true);
			}
			if (mQuickPayTask != null) {
				mQuickPayTask.cancel(true);
			}
		} else {
			mSendDynamicCodeManager.pause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		mSendDynamicCodeManager.resume();
		super.onResume();
	}

	public boolean checkCardNumber(String cardNumber) {
		return true;
	}

	public boolean checkUserName(String userName) {
		return true;
	}

	/**
	 * Accepts exactly 11 digits that start with one of the carrier prefixes in Constants. A
	 * 10-digit number fails the regex and returns false without any prefix being checked.
	 */
	public boolean checkMobile(String mobile) {
		if (mobile.matches("[0-9]{11}")) {
			for (String index : Constants.MOBILE_NUMBER_INDEX) {
				if (mobile.startsWith(index)) {
					return true;
				}
			}
			for (String index : Constants.UNICOM_NUMBER_INDEX) {
				if (mobile.startsWith(index)) {
					return true;
				}
			}
			for (String index : Constants.TELECOM_NUMBER_INDEX) {
				if (mobile.startsWith(index)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	@Override
	public String getTitleText() {
		return getString(R.string.icbcepay_input_autheration_info_title);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Dismissing the progress dialog cancels a pending code request; QuickPayTask is not
		// cancelled here.
		if (mSelectQuickPayTask != null) {
			mSelectQuickPayTask.cancel(true);
		}
		super.onDismiss(dialog);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Exit and repay results from PayResultActivity are forwarded unchanged to this activity's
		// caller and close this screen; any other result leaves it open.
		if (resultCode == Constants.RESULT_CODE_EXIT
				|| resultCode == Constants.RESULT_CODE_REPAY) {
			setResult(resultCode, data);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onBtnSendDynamicCodeClick(View view) {
		String cardNumber = ((TextView) findViewById(R.id.card_number))
				.getText().toString();
		// At this step the card number is only checked for being non-empty, and the mobile only
		// needs 11 digits; carrier prefixes are not checked.
		if (cardNumber.length() == 0) {
			showToastShort(R.string.icbcepay_input_autheration_info_input_bank_card_info);
		} else {
			String mobile = ((TextView) findViewById(R.id.mobile)).getText()
					.toString();
			if (!mobile.matches("[0-9]{11}")) {
				showToastShort(R.string.icbcepay_input_autheration_info_input_mobile);
			} else {
				mSelectQuickPayTask = new SelectQuickPayTask() {
					protected void onPostExecute(Object result) {
						// A String result is the session that onBtnPayClick needs. Any other
						// result is a failure: a MoboPlusException is mapped through
						// CommonErrorHandler, and a network exception gets the network error text.
						if (result instanceof String) {
							mSession = (String) result;
							mSendDynamicCodeManager.startWaitting();
							showToastShort(R.string.icbcepay_input_autheration_info_send_dynamic_code_success);
						} else {
							String errorMessage = getString(R.string.icbcepay_input_autheration_info_select_quick_pay_failed);
							if (result instanceof MoboPlusException) {
								errorMessage = CommonErrorHandler
										.getErrorMessage(
												(MoboPlusException) result,
												errorMessage);
							} else if (result instanceof MOpensslNetworkException) {
								errorMessage = getString(R.string.net_work_error);
							}
							showToastLong(errorMessage);
						}
						dismissProgressDialog();
						// Clearing the field keeps onDismiss and onPause from cancelling a task
						// that has already finished.
						mSelectQuickPayTask = null;
						super.onPostExecute(result);
					}
				};
				mSelectQuickPayTask.doExecute(cardNumber, mobile,
						mOrder.orderNo, mOrder.orderDate);
				showProgressDialog();
			}
		}
	}

	public void onBtnPayClick(View view) {
		// mSession is set only by a successful code request and is never cleared here, so a later
		// pay attempt reuses the same session.
		if (mSession == null) {
			showToastShort(R.string.icbcepay_input_autheration_info_get_dynamic_code_first);
		} else {
			final String dynamicCode = ((TextView) findViewById(R.id.synamic_code))
					.getText().toString();
			final String cardNumber = ((TextView) findViewById(R.id.card_number))
					.getText().toString();
			// The dynamic code must be exactly six digits.
			if (!dynamicCode.matches("[0-9]{6}")) {
				showToastShort(R.string.icbcepay_input_autheration_info_input_dynamic_code);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				TextView text = (TextView) getLayoutInflater().inflate(
						R.layout.quickpay_confirm_dialog, null);
				// The confirmation text shows the bank name, the card number as typed and the
				// order amount.
				text.setText(getString(R.string.icbcepay_pay_notice,
						Types.ValidBankDefine.ICBC.getBankName(), cardNumber,
						mOrder.amt));
				builder.setView(text);
				builder.setPositiveButton(
						R.string.icbcepay_input_dynamic_code_confirm_dialog_confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								mQuickPayTask = new QuickPayTask() {
									protected void onPostExecute(Object result) {
										// On success, the returned String replaces the order's
										// amount before the result screen opens.
										if (result instanceof String) {
											mOrder.amt = (String) result;
											PayResult payResult = new PayResult();
											payResult.order = mOrder;
											payResult.success = true;
											Intent intent = new Intent(
													ICBCEPayActivity.this,
													PayResultActivity.class);
											intent.putExtra(
													"PAY_RESULT",
													payResult);
											startActivityForResult(intent, 0);
										} else {
											// A network failure only shows a toast; the user stays
											// here and no result screen opens.
											if (result instanceof MOpensslNetworkException) {
												showToast(R.string.net_work_error);
											} else {
												PayResult payResult = new PayResult();
												payResult.order = mOrder;
												payResult.success = false;
												String errorMessage = getString(R.string.icbcepay_input_dynamic_code_failed);
												if (result instanceof MoboPlusException) {
													errorMessage = CommonErrorHandler
															.getErrorMessage(
																	(MoboPlusException) result,
																	errorMessage);
													// The code from a MoboPlusException decides below
													// whether the user stays on this page; other
													// failures leave failedCode unset here.
													payResult.failedCode = ((MoboPlusException) result)
															.getErrorCode();
												}
												showToast(errorMessage);
												// Only the code matched by stayInThisPageWhenError
												// keeps the user here to retry; every other failure
												// opens the result screen with success false.
												if (!stayInThisPageWhenError(payResult.failedCode)) {
													Intent intent = new Intent(
															ICBCEPayActivity.this,
															PayResultActivity.class);
													intent.putExtra(
															"PAY_RESULT",
															payResult);
													startActivityForResult(
															intent, 0);
												}
											}
										}
										mQuickPayTask = null;
										dismissProgressDialog();
										super.onPostExecute(result);
									}
								};
								mQuickPayTask
										.doExecute(mOrder.orderNo,
												mOrder.orderDate, mSession,
												dynamicCode);
								showProgressDialog();
							}
						});
				builder.setNegativeButton(
						R.string.icbcepay_input_dynamic_code_confirm_dialog_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// do nothing
							}
						});
				builder.show();
			}
		}
	}

	/**
	 * Returns true for just one error code; callers use it to skip the result screen.
	 */
	private boolean stayInThisPageWhenError(int errorCode) {
		return errorCode == 30304;
	}
}
