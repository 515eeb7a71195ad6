/*
 * Takes the payment password for the order and card passed in from step 1 and runs the payment in
 * the background. DynamicKeyboard is attached to the password field and is what gets handed to
 * MoboTPayTask; the field's text is used only for the length checks. A valid length leads to a
 * confirmation dialog, and confirming starts the task. onPostExecute picks the next step from the
 * kind of result: a String opens a success result screen, a network exception only shows a toast,
 * and anything else builds a failed result with an optional error code. Exit or repay codes from
 * the result screen are passed back up the chain.
 */
package com.taldatec.moboplus.mobotpay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.broad.DynamicKeyboard;
import com.taldatec.moboplus.AbsMoboPlusActivity;
import com.taldatec.moboplus.HelpActivity;
import com.taldatec.moboplus.MoboPlusApplication;
import com.taldatec.moboplus.MoboPlusException;
import com.taldatec.moboplus.PayResultActivity;
import com.taldatec.moboplus.R;
import com.taldatec.moboplus.task.MoboTPayTask;
import com.taldatec.moboplus.types.BankCard;
import com.taldatec.moboplus.types.MoCards;
import com.taldatec.moboplus.types.Order;
import com.taldatec.moboplus.types.PayResult;
import com.taldatec.moboplus.util.CommonErrorHandler;
import com.taldatec.moboplus.util.Constants;
import com.taldatec.moboplus.util.ResourceImageGetter;

import mobo.ndk.MOpensslNetworkException;

import net.jalvaria.xhtmlparser.HtmlParser;

public class MoboTPayStep2Activity extends AbsMoboPlusActivity {
    public static final String TAG_ORDER = "ORDER";
    public static final String TAG_BANK_CARD = "BANK_CARD";
    public static final String TAG_USER = "USER";

    private MoCards mMoCards;
    private Order mOrder;
    private EditText mEditPassword;
    private BankCard mBankCard;
    private DynamicKeyboard mKeyBoard;
    /**
     * Non-null only from pay() until onPostExecute finishes, so onDismiss cancels a task only
     * while one is set.
     */
    private MoboTPayTask mMoboTPayTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobotpay_input_password);

        mOrder = (Order) getIntent().getSerializableExtra(TAG_ORDER);
        mBankCard = (BankCard) getIntent().getSerializableExtra(TAG_BANK_CARD);
        mMoCards = MoboPlusApplication.getApplication().getMoCards();

        TextView viewBankCardInfo = (TextView) findViewById(R.id.bank_card_info);
        HtmlParser parser = new HtmlParser(new ResourceImageGetter(this));

        // The last four characters of the card number are shown here and again in the confirmation
        // text.
        Spannable bankCardInfo = parser.parseText(getResources().getString(R.string.mobotpay_input_password_bank_card_info,
                                                 mBankCard.bankName,
                                                 mBankCard.bankCardNo.substring(mBankCard.bankCardNo.length() - 4)));

        viewBankCardInfo.setText(bankCardInfo);
        mEditPassword = (EditText) findViewById(R.id.password);
        // 16 is the same value as the upper length bound checked in onBtnPayClick.
        mKeyBoard = new DynamicKeyboard(this, getWindow(), mEditPassword, 16);
        mKeyBoard.show();
    }

    public String getTitleText() {
        return "支付";
    }

    public void onBtnPayClick(View v) {
        // Lengths 6 to 16 go on to confirmation; for example, 5 characters show "too short" and 17
        // show "too long".
        String inputStar = mEditPassword.getText().toString();
        if (inputStar.length() == 0) {
        	showToastShort(R.string.mobotpay_input_password_is_empty);
        } else if (inputStar.length() < 6) {
            showToastShort(R.string.mobotpay_input_password_too_short);
        } else if (inputStar.length() > 16) {
            showToastShort(R.string.mobotpay_input_password_too_long);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            TextView text = (TextView) getLayoutInflater().inflate(R.layout.mobotpay_confirm_dialog, null);
            text.setText( getString(R.string.mobotpay_pay_notice,
                             mBankCard.bankName,
                             mBankCard.bankCardNo.substring(mBankCard.bankCardNo.length() - 4),
                             mOrder.amt));
            builder.setView(text);
            builder.setPositiveButton(R.string.mobotpay_input_password_confirm1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    pay();
                }
            });
            // Cancel only closes the dialog; the entered password stays in the keyboard.
            builder.setNegativeButton(R.string.mobotpay_input_password_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.create().show();
        }
    }

    private void pay() {
        mMoboTPayTask = new MoboTPayTask() {
            @Override
            protected void onPostExecute(Object result) {
                // On success the task returns a String, which replaces mOrder.amt so the result
                // screen shows the amount the task returned.
                if (result instanceof String) {

                    mOrder.amt = (String) result;
                    PayResult payResult = new PayResult();
                    payResult.order = mOrder;
                    payResult.success = true;
                    Intent intent = new Intent(MoboTPayStep2Activity.this, PayResultActivity.class);
                    intent.putExtra("PAY_RESULT", payResult);
                    startActivityForResult(intent, 0);
                } else if (result instanceof MOpensslNetworkException) {
                	showToast(R.string.net_work_error);
                } else {
                    PayResult payResult = new PayResult();
                    payResult.order = mOrder;
                    payResult.success = false;

                    String errorMessage = getString(R.string.mobotpay_input_password_failed);
                    // Other result types keep the generic failure message, and failedCode keeps
                    // PayResult's default.
                    if (result instanceof MoboPlusException) {
                        errorMessage = CommonErrorHandler.getErrorMessage((MoboPlusException) result, errorMessage);
                        payResult.failedCode = ((MoboPlusException) result).getErrorCode();
                    }
                    showToast(errorMessage);

                    // For error codes 3010 and 3051 the keyboard is cleared and the user stays
                    // here to re-enter the password; every other code opens the failed result
                    // screen.
                    if (needShowPayResult(payResult.failedCode)) {
                        Intent intent = new Intent(MoboTPayStep2Activity.this, PayResultActivity.class);
                        intent.putExtra("PAY_RESULT", payResult);
                        startActivityForResult(intent, 0);
                    } else {
                        mKeyBoard.clear();
                    }
                }
                dismissProgressDialog();
                // Clearing the reference marks that no task is running.
                mMoboTPayTask = null;
                super.onPostExecute(result);
            }
        };
        // The progress dialog goes up before the task starts; dismissing a dialog while the task
        // is set cancels it through onDismiss.
        showProgressDialog();
        mMoboTPayTask.doExecute(mMoCards.innerAccount,
                                mBankCard.bankCode,
                                mKeyBoard,
                                mOrder.orderNo,
                                mOrder.orderDate);
    }

    /**
     * Returns false only for 3010 and 3051; for example, 3010 gives false and 3000 gives true.
     */
    private boolean needShowPayResult(int errorCode) {
        return errorCode != 3010
                && errorCode != 3051;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (mMoboTPayTask != null) {
            mMoboTPayTask.cancel(true);
        }
        super.onDismiss(dialog);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarding these codes lets step 1 forward them in turn, so both screens close together.
        if (resultCode == Constants.RESULT_CODE_EXIT
                || resultCode == Constants.RESULT_CODE_REPAY) {
            setResult(resultCode, data);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	public boolean hasHelp() {
		return true;
	}

	public void onBtnHelpClick(View view) {
        HelpActivity.show(this);
        super.onBtnHelpClick(view);
	}
}
