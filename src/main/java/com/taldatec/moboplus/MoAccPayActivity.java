/*
 * Pays an order from the Mo account balance once the user confirms it, with an SMS dynamic code
 * when the account requires one. onCreate takes the selected-payment data from the application and
 * sets two flags: whether the balance covers the amount, and whether a dynamic code is needed.
 * Those flags decide which sections updateView shows and whether the resend-code countdown runs
 * across onResume and onPause. A pay click opens a confirmation dialog, then pay() checks the
 * input and confirmMoAccPay runs the confirm task, usually followed by the result screen. Exit and
 * repay result codes from that screen pass back to this activity's caller.
 */
package com.taldatec.moboplus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.broad.DynamicKeyboard;
import com.taldatec.moboplus.task.MoAccPayConfirmTask;
import com.taldatec.moboplus.task.MoAccPayResendDynamicCode;
import com.taldatec.moboplus.task.MoboPlusResponse;
import com.taldatec.moboplus.types.MoAccPaySelectResult;
import com.taldatec.moboplus.types.Order;
import com.taldatec.moboplus.types.PayResult;
import com.taldatec.moboplus.util.CommonErrorHandler;
import com.taldatec.moboplus.util.Constants;
import com.taldatec.moboplus.util.ResourceImageGetter;
import com.taldatec.moboplus.util.Util;

import net.jalvaria.xhtmlparser.HtmlParser;

public class MoAccPayActivity extends AbsMoboPlusActivity {

	/**
	 * Intent extra key for the serialized Order that onCreate reads.
	 */
	public static final String TAG_ORDER = "ORDER";

	public static final String TAG_TEMP_DATA = "TEMP_DATA";

	private MoAccPaySelectResult mSelectMoAccPayResult;
	private Order mOrder;

	private Button mBtnSendDynamicCode;
	/**
	 * Created only when the balance is enough and a dynamic code is needed, so every use is
	 * guarded by the same two flags.
	 */
	private SendDynamicCodeManager mSendDynamicCodeManager;
	private DynamicKeyboard mKeyBoard;
	private EditText mEditPassword;

	private boolean mEnoughBalance;
	private boolean mNeedInputDynamicCode;

	/**
	 * Length of the resend countdown, in seconds.
	 */
	public static final int MAX_WAIT_SECOND = 60;

	/**
	 * Running tasks are kept in fields so onDismiss can cancel them; each field is cleared in its
	 * task's onPostExecute.
	 */
	private MoAccPayResendDynamicCode mMoAccPayResendDynamicCode;
	private MoAccPayConfirmTask mMoAccPayConfirmTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSelectMoAccPayResult = MoboPlusApplication.getApplication()
				.getSelectMoAccPayResult();
		// A balance equal to the amount is enough.
		mEnoughBalance = Double.valueOf(mSelectMoAccPayResult.balance) >= Double
				.valueOf(mSelectMoAccPayResult.amount);
		mOrder = (Order) getIntent().getSerializableExtra(TAG_ORDER);
		// Only an smType of exactly "1" asks for a dynamic code; any other value, including null,
		// skips it.
		mNeedInputDynamicCode = "1".equals(mSelectMoAccPayResult.smType);

		setContentView(R.layout.moacc_pay);
		mEditPassword = (EditText) this.findViewById(R.id.password);
		// pay() reads the password from this keyboard's getInput(), not from the EditText, and the
		// keyboard itself is passed to the confirm task.
		mKeyBoard = new DynamicKeyboard(this, this.getWindow(), mEditPassword,
				16);

		if (mEnoughBalance && mNeedInputDynamicCode) {
			mBtnSendDynamicCode = (Button) findViewById(R.id.send_dynamic_code);
			mSendDynamicCodeManager = new SendDynamicCodeManager(this,
					mBtnSendDynamicCode, MAX_WAIT_SECOND);
			// The countdown continues from the last send time stored in the application, so it
			// survives the activity being recreated.
			long lastSendTick = MoboPlusApplication.getApplication()
					.getMoAccDymCodeSendTick();
			// Example: a code sent 25 s ago gives 60 - 25 = 35 s left; one sent 90 s ago gives
			// -30, which the next line clamps to 0.
			int countDownStart = MAX_WAIT_SECOND
					- (int) ((System.currentTimeMillis() - lastSendTick) / 1000);
			countDownStart = (countDownStart >= 0) ? countDownStart : 0;
			mSendDynamicCodeManager.startWaitting(countDownStart);
		}

		updateView();
	}

	private void updateView() {
		((TextView) findViewById(R.id.mo_acc_name)).setText(Util
				.formatMoAccName(MoboPlusApplication.getApplication()
						.getUserName()));
		((TextView) findViewById(R.id.user_name))
				.setText(mSelectMoAccPayResult.userName);
		((TextView) findViewById(R.id.balance)).setText(getString(
				R.string.moaccpay_balance, mSelectMoAccPayResult.balance));

		// The pay section and the not-enough notice are exclusive; with too little balance only
		// the notice shows.
		findViewById(R.id.pay_section).setVisibility(
				mEnoughBalance ? View.VISIBLE : View.GONE);
		findViewById(R.id.balance_not_enough_notice).setVisibility(
				mEnoughBalance ? View.GONE : View.VISIBLE);

		if (mEnoughBalance) {
			findViewById(R.id.dynamic_code_section).setVisibility(
					mNeedInputDynamicCode ? View.VISIBLE : View.GONE);
			findViewById(R.id.notice).setVisibility(
					mNeedInputDynamicCode ? View.VISIBLE : View.GONE);

			if (mNeedInputDynamicCode) {
				HtmlParser parser = new HtmlParser(new ResourceImageGetter(this));
				// The notice resource is parsed as HTML, with the formatted mobile number filled
				// in, and images are supplied by ResourceImageGetter.
				Spannable s = parser.parseText(getString(
						R.string.moaccpay_notice,
						Util.formatMobileMoAccName(mSelectMoAccPayResult.mobile)));
				((TextView) findViewById(R.id.notice)).setText(s);
			}
		}
	}

	@Override
	protected void onResume() {
		// Same guard as in onCreate; without it the manager would be null.
		if (mEnoughBalance && mNeedInputDynamicCode)
			mSendDynamicCodeManager.resume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (mEnoughBalance && mNeedInputDynamicCode) {
			// When finishing, the countdown is stopped for good; otherwise it is only paused so
			// onResume can continue it.
			if (this.isFinishing())
				mSendDynamicCodeManager.stop();
			else
				mSendDynamicCodeManager.pause();
		}
		super.onPause();
	}

	@Override
	public String getTitleText() {
		return "Mo宝账户余额支付";
	}

	/**
	 * Requests a new dynamic code for smNo. On success the full countdown restarts through the
	 * no-argument startWaitting; on failure the error is shown and the waiting state ends.
	 */
	public void onBtnSendDynamicCodeClick(View view) {
		mMoAccPayResendDynamicCode = new MoAccPayResendDynamicCode() {
			@Override
			protected void onPostExecute(
					MoboPlusResponse<Boolean, Throwable> result) {
				// Cleared before the progress dialog is dismissed, so onDismiss finds no task left
				// to cancel.
				mMoAccPayResendDynamicCode = null;

				dismissProgressDialog();
				if (result.ok) {
					mSendDynamicCodeManager.startWaitting();
				} else {
					String errorMessage = getString(R.string.pay_result_pay_failed);
					CommonErrorHandler.showErrorMessage(MoAccPayActivity.this,
							result.errorData, errorMessage);
					mSendDynamicCodeManager.stopWaitting();
				}

				super.onPostExecute(result);
			}
		};
		showProgressDialog();
		mMoAccPayResendDynamicCode.myExecute(mSelectMoAccPayResult.smNo);
	}

	public void onBtnPayClick(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Only the positive button leads to pay(); the negative button just closes the dialog.
		builder.setMessage(getString(R.string.moaccpay_pay_alert_msg,
				mSelectMoAccPayResult.amount));

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				pay();
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		builder.create().show();
	}

	private void pay() {
		String smPwd = ((TextView) findViewById(R.id.dynamic_code)).getText()
				.toString();

		// The checks run in this order: code empty, password empty, code format, password length.
		// Only the first failure is reported.
		if (mNeedInputDynamicCode && (smPwd == null || smPwd.length() == 0)) {
			showToast("请输入6位数字动态口令");
			return;
		}
		if (mKeyBoard.getInput() == null || mKeyBoard.getInput().length() == 0) {
			showToast("请输入支付密码");
			return;
		}
		// Example: "12a456" passes the empty check but fails here; smPwd is never null, because it
		// comes from getText().toString().
		if (mNeedInputDynamicCode && !smPwd.matches("[0-9]{6}")) {
			showToast("请输入6位数字动态口令");
			return;
		}
		// Password length must lie within 6 to 16 inclusive.
		if (mKeyBoard.getInput().length() < 6
				|| 16 < mKeyBoard.getInput().length()) {
			showToast("密码应为6-16个字符");
			return;
		}

		confirmMoAccPay(smPwd);
	}

	private void confirmMoAccPay(String smPwd) {
		mMoAccPayConfirmTask = new MoAccPayConfirmTask() {
			@Override
			protected void onPostExecute(
					MoboPlusResponse<String, Throwable> result) {
				mMoAccPayConfirmTask = null;

				dismissProgressDialog();
				// The result screen opens on success and on most failures. For the three error
				// codes below it does not open, so the user stays on this form with only the error
				// message.
				if (needShowPayResult(result)) {
					PayResult payResult = new PayResult();
					payResult.success = result.ok;
					payResult.order = mOrder;
					// failedCode is set only when the error is a MoboPlusException.
					if (result.errorData instanceof MoboPlusException) {
						payResult.failedCode = ((MoboPlusException) result.errorData)
								.getErrorCode();
					}
					showPayResult(payResult);
				}

				// Failures also show an error message, even when the result screen has been
				// opened.
				if (!result.ok) {
					String errorMessage = getString(R.string.pay_result_pay_failed);
					CommonErrorHandler.showErrorMessage(MoAccPayActivity.this,
							result.errorData, errorMessage);
				}
			}
		};
		// When no dynamic code is required, both smNo and the code are sent as empty strings.
		String smNo = "";
		if (mNeedInputDynamicCode) {
			smNo = mSelectMoAccPayResult.smNo;
		}
		String dynamicCode = "";
		if (mNeedInputDynamicCode) {
			dynamicCode = smPwd;
		}
		showProgressDialog();
		mMoAccPayConfirmTask.myExecute(mSelectMoAccPayResult.accNo,
				mKeyBoard, mOrder.amt, mOrder.orderNo, mOrder.orderDate,
				smNo, dynamicCode);
	}

	private void showPayResult(PayResult result) {
		Intent intent = new Intent();
		intent.setClass(this, PayResultActivity.class);
		intent.putExtra("PAY_RESULT", result);
		// Request code 0; the outcome is handled in onActivityResult.
		startActivityForResult(intent, 0);
	}

	private boolean needShowPayResult(
			MoboPlusResponse<String, Throwable> result) {
		boolean need = false;

		if (result.ok) {
			need = true;
		} else {
			if (result.errorData instanceof MoboPlusException) {
				int errorCode = ((MoboPlusException) result.errorData)
						.getErrorCode();
				if (errorCode == 3010 || errorCode == 3051 || errorCode == 3026) {
					need = false;
				} else {
					need = true;
				}
			} else {
				need = true;
			}
		}

		return need;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Exit and repay codes are passed to this activity's caller and the activity finishes; any
		// other code leaves it open.
		if (resultCode == Constants.RESULT_CODE_EXIT
				|| resultCode == Constants.RESULT_CODE_REPAY) {
			setResult(resultCode, data);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Dismissing a dialog cancels any task still running; the tasks clear their fields when
		// they finish.
		if (mMoAccPayConfirmTask != null) {
			mMoAccPayConfirmTask.cancel(true);
		}
		if (mMoAccPayResendDynamicCode != null) {
			mMoAccPayResendDynamicCode.cancel(true);
		}
		super.onDismiss(dialog);
	}

	@Override
	public boolean hasHelp() {
		// Help is offered only when the balance is short; getHelpText returns null otherwise.
		return !mEnoughBalance;
	}

	@Override
	public String getHelpText() {
		return mEnoughBalance ? null : "如何为Mo宝账户充值?";
	}

	@Override
	public void onBtnHelpClick(View view) {
		HelpActivity.show(this, 3);
		super.onBtnHelpClick(view);
	}

}
