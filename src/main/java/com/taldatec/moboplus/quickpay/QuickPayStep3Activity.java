/*
 * Runs the final quick-pay screen, where the user enters the dynamic code for a chosen bank
 * account and confirms payment. onCreate reads the order, bank, card type, session and account
 * from the Intent and starts the resend countdown at once. Pay validates the code, asks for
 * confirmation, then runs QuickPayTask and opens PayResultActivity with the outcome. The inner
 * SendDynamicCodeManager drives a 60-second countdown thread that keeps the resend button
 * disabled. It follows onPause and onResume, so the activity lifecycle and the thread share its
 * volatile state.
 */
package com.taldatec.moboplus.quickpay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taldatec.moboplus.AbsMoboPlusActivity;
import com.taldatec.moboplus.MoboPlusException;
import com.taldatec.moboplus.PayResultActivity;
import com.taldatec.moboplus.R;
import com.taldatec.moboplus.task.QuickPayTask;
import com.taldatec.moboplus.task.ResendDynamicCodeTask;
import com.taldatec.moboplus.types.Bank;
import com.taldatec.moboplus.types.BankAccount;
import com.taldatec.moboplus.types.CardType;
import com.taldatec.moboplus.types.Order;
import com.taldatec.moboplus.types.PayResult;
import com.taldatec.moboplus.util.CommonErrorHandler;
import com.taldatec.moboplus.util.Constants;
import com.taldatec.moboplus.util.ResourceImageGetter;

import mobo.ndk.MOpensslNetworkException;

import net.jalvaria.xhtmlparser.HtmlParser;

public class QuickPayStep3Activity extends AbsMoboPlusActivity implements QuickPayConstant {

    /**
     * Length of the resend cooldown in seconds; both the initial value of leftSecond and the
     * elapsed-time calculation derive from it.
     */
    public static final int MAX_WAIT_SECOND = 60;

    private BankAccount mAccount;
    private SendDynamicCodeManager mSendDynamicCodeManager;
    private Order mOrder;
    private Bank mBank;
    private String mSession;
    private CardType mCardType;
    /**
     * Non-null only while a resend request is pending: onPostExecute clears it, and onDismiss uses
     * it to cancel an outstanding request.
     */
    private ResendDynamicCodeTask mResendDynamicCodeTask;
    private QuickPayTask mQuickPayTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mOrder = (Order) getIntent().getSerializableExtra("ORDER");
        mBank = (Bank) getIntent().getSerializableExtra("BANK");
        mCardType = (CardType) getIntent().getSerializableExtra("CARD_TYPE");
        mSession = getIntent().getStringExtra("SESSION_ID");
        mAccount = (BankAccount) getIntent().getSerializableExtra("ACCOUNT");

        setContentView(R.layout.quickpay_dynamic_code_autherate);
        mSendDynamicCodeManager = new SendDynamicCodeManager((Button) findViewById(R.id.send_dynamic_code));
        // The countdown begins on entry, so the resend button starts disabled for MAX_WAIT_SECOND
        // seconds.
        mSendDynamicCodeManager.startWaitting();
        updateView();
    }

    private void updateView() {
        HtmlParser htmlParser = new HtmlParser(new ResourceImageGetter(this));

        // Shows only the last four characters of the card number, so cardNo must have at least
        // four characters; for "6222021234567890" the text shows "7890".
        Spannable cardTypeBankNameText = htmlParser.parseText(getString(
                R.string.quickpay_input_dynamic_code_card_type_bank_name_card_number,
                mCardType.name, mBank.name, mAccount.cardNo.substring(mAccount.cardNo.length() - 4)));
        ((TextView) findViewById(R.id.card_type_bank_name_card_number)).setText(cardTypeBankNameText);

        Spannable nameText = htmlParser.parseText(getString(
                R.string.quickpay_input_dynamic_code_name, mAccount.name));
        ((TextView) findViewById(R.id.name)).setText(nameText);

        Spannable mobileNoticeText = htmlParser.parseText(getString(
                R.string.quickpay_input_dynamic_code_mobile_notice, mAccount.mobile));
        ((TextView) findViewById(R.id.mobile_notice)).setText(mobileNoticeText);
    }

    public static void show(Context context, Order order, Bank bank, CardType cardType,
            String session, BankAccount account) {
        Intent intent = new Intent(context, QuickPayStep3Activity.class);
        intent.putExtra(TAG_ORDER, order);
        intent.putExtra(TAG_BANK, bank);
        intent.putExtra(TAG_CARD_TYPE, cardType);
        intent.putExtra(TAG_SESSION_ID, session);
        intent.putExtra(TAG_ACCOUNT, account);
        context.startActivity(intent);
    }

    @Override
    public String getTitleText() {
        return getString(R.string.quickpay_input_dynamic_code_title);
    }

    public void onBtnSendDynamicCodeClick(View view) {
        // The button is locked before the request is sent; a failed request unlocks it again
        // through stopWaitting.
        mSendDynamicCodeManager.startWaitting();
        mResendDynamicCodeTask = new ResendDynamicCodeTask() {
            @Override
            protected void onPostExecute(Object result) {
                // Any result other than Boolean true counts as failure, including null and
                // exceptions returned as results.
                if (!(result instanceof Boolean)
                        || !(Boolean) result) {
                    String msg = getString(R.string.quickpay_input_dynamic_code_resend_failed);
                    if (result instanceof MoboPlusException) {
                        // CommonErrorHandler receives the generic resend-failed text as the
                        // fallback message.
                        msg = CommonErrorHandler.getErrorMessage((MoboPlusException) result,
                                msg);
                    } else if (result instanceof MOpensslNetworkException) {
                        msg = getString(R.string.net_work_error);
                    }
                    showToastLong(msg);
                    // Setting the state to available makes the countdown loop break and re-enable
                    // the button on its next 200 ms tick.
                    mSendDynamicCodeManager.stopWaitting();
                }
                mResendDynamicCodeTask = null;
            };
        };
        mResendDynamicCodeTask.doExecute(mOrder.orderNo, mOrder.orderDate, mSession);
    }

    @Override
    protected void onPause() {
        // When the activity is finishing, the countdown is stopped for good; otherwise it is only
        // paused and onResume restarts it.
        if (isFinishing()) {
            mSendDynamicCodeManager.stop();
        } else {
            mSendDynamicCodeManager.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Restarts a paused countdown or refreshes an available button; a countdown that is still
        // running is left alone.
        mSendDynamicCodeManager.resume();
        super.onResume();
    }

    public void onBtnPayClick(View view) {
        final String dynamicCode = ((TextView) findViewById(R.id.synamic_code)).getText()
                .toString();
        // Empty input and badly formatted input get different messages; checkDynamicCode is only
        // reached with a non-empty code.
        if (dynamicCode == null
                || dynamicCode.length() == 0) {
            showToastShort(R.string.quickpay_input_dynamic_code_input_dynamic_code);
        } else if (!checkDynamicCode(dynamicCode)) {
            showToastShort(R.string.quickpay_input_dynamic_code_dynamic_code_format_error);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            TextView text = (TextView) getLayoutInflater().inflate(R.layout.quickpay_confirm_dialog, null);
            // The confirmation text combines the bank name, the last four card digits and the
            // order amount, and it relies on the same four-character precondition on cardNo.
            text.setText(getString(R.string.quickpay_pay_notice,
                    mBank.name, mAccount.cardNo.substring(mAccount.cardNo.length() - 4),
                    mOrder.amt));
            builder.setView(text);
            builder.setPositiveButton(
                    R.string.quickpay_input_dynamic_code_confirm_dialog_confirm,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mQuickPayTask
                                    = new QuickPayTask() {
                                        @Override
                                        protected void onPostExecute(Object result) {
                                            // A String result means success and holds the amount,
                                            // which replaces the order amount shown on the result
                                            // screen.
                                            if (result instanceof String) {
                                                mOrder.amt = (String) result;
                                                PayResult payResult = new PayResult();
                                                payResult.order = mOrder;
                                                payResult.success = true;
                                                Intent intent = new Intent(
                                                        QuickPayStep3Activity.this,
                                                        PayResultActivity.class);
                                                intent.putExtra("PAY_RESULT", payResult);
                                                startActivityForResult(intent, 0);
                                            } else if (result instanceof MOpensslNetworkException) {
                                                // A network error only shows a toast and opens no
                                                // result screen, so the user stays here and can
                                                // press pay again.
                                                showToast(R.string.net_work_error);
                                            } else {
                                                PayResult payResult = new PayResult();
                                                payResult.order = mOrder;
                                                payResult.success = false;
                                                String msg = getString(R.string.quickpay_input_dynamic_code_failed);
                                                if (result instanceof MoboPlusException) {
                                                    msg = CommonErrorHandler.getErrorMessage((MoboPlusException) result,
                                                            msg);
                                                    // failedCode is set only for MoboPlusException;
                                                    // other failures keep PayResult's default
                                                    // failedCode.
                                                    payResult.failedCode = ((MoboPlusException) result).getErrorCode();
                                                }
                                                showToast(msg);
                                                // needShowPayResult returns true for every code, so
                                                // every non-network failure also opens the result
                                                // screen.
                                                if (needShowPayResult(payResult.failedCode)) {
                                                    Intent intent = new Intent(QuickPayStep3Activity.this,
                                                            PayResultActivity.class);
                                                    intent.putExtra("PAY_RESULT", payResult);
                                                    startActivityForResult(intent, 0);
                                                }
                                            }
                                            mQuickPayTask = null;
                                            dismissProgressDialog();
                                            super.onPostExecute(result);
                                        }
                            };
                            // The progress dialog is shown after the task starts and is dismissed
                            // in onPostExecute once a result arrives.
                            mQuickPayTask.doExecute(mOrder.orderNo, mOrder.orderDate, mSession,
                                    dynamicCode);
                            showProgressDialog();
                        }
                    });
            builder.setNegativeButton(R.string.quickpay_input_dynamic_code_confirm_dialog_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            builder.create().show();
        }
    }

    private boolean needShowPayResult(int errorCode) {
        return true;
    }

    /**
     * Accepts one to eight ASCII letters or digits: "12ab34" passes, while "123-45" and
     * "123456789" fail. An empty string would pass, but onBtnPayClick rejects it first.
     */
    private boolean checkDynamicCode(String dynamicCode) {
        if (dynamicCode.length() <= 8) {
            for (char c : dynamicCode.toCharArray()) {
                if ((c >= '0' && c <= '9')
                        || ('a' <= c && c <= 'z')
                        || ('A' <= c && c <= 'Z')) {
                } else {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Controls the resend button through three states: available (enabled), waiting (disabled,
     * shows seconds left) and paused (countdown halted while the activity is not resumed). isStop
     * ends the countdown permanently.
     */
    public class SendDynamicCodeManager {

        public static final int STATE_PAUSE = 1;
        public static final int STATE_WAITING = 2;
        public static final int STATE_AVALIABLE = 3;

        private Button mBtnSendDynamicCode;

        private volatile int state = STATE_AVALIABLE;
        private int leftSecond;
        /**
         * Wall-clock start of the current countdown. Time spent paused still counts: if paused at
         * 10 s and resumed at 40 s, leftSecond becomes 20.
         */
        private long mStartWaitingCount;
        private volatile Thread countdownThread;
        private volatile boolean isStop;

        public SendDynamicCodeManager(Button btnSendDynamicCode) {
            mBtnSendDynamicCode = btnSendDynamicCode;
        }

        /**
         * Posts to the UI thread because the countdown thread also calls it; the runnable reads
         * state when it runs, not when it is posted.
         */
        private void updateView() {
            if (state != STATE_PAUSE
                    && !isStop) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        switch (state) {
                            case STATE_AVALIABLE:
                                mBtnSendDynamicCode
                                        .setText(R.string.quickpay_input_dynamic_code_resend_dynamic_code);
                                mBtnSendDynamicCode.setEnabled(true);
                                break;
                            case STATE_WAITING:
                                mBtnSendDynamicCode.setText(getString(
                                        R.string.quickpay_input_dynamic_code_resend_dynamic_code_count_down,
                                        leftSecond));
                                mBtnSendDynamicCode.setEnabled(false);
                                break;
                        }
                    }
                });
            }
        }

        public void startWaitting() {
            // A call while already waiting does nothing, so the start time is not reset.
            if (state != STATE_WAITING) {
                leftSecond = MAX_WAIT_SECOND;
                mStartWaitingCount = System.currentTimeMillis();
                resumeWaitting();
            }
        }

        private void resumeWaitting() {
            // A paused countdown resumes here without resetting leftSecond or the start time; only
            // startWaitting resets them.
            if (state != STATE_WAITING) {
                state = STATE_WAITING;
                updateView();
                countdownThread = new Thread() {
                    public void run() {
                        while (leftSecond > 0) {
                            // Stopped or paused: leave the state as it is so the countdown can resume.
                            // A newer thread, started by a quick pause and resume, takes over.
                            if (isStop || state == STATE_PAUSE || countdownThread != this) {
                                return;
                            }
                            if (state == STATE_AVALIABLE) {
                                break;
                            }
                            // Recomputed from the start time each tick, not decremented. After
                            // 13.4 s, spentSecond is 13 and leftSecond becomes 47. The view is
                            // updated only when the whole-second value changes.
                            int spentSecond = (int) ((System.currentTimeMillis() - mStartWaitingCount) / 1000);
                            if (MAX_WAIT_SECOND - spentSecond != leftSecond) {
                                leftSecond = MAX_WAIT_SECOND - spentSecond;
                                updateView();
                            }

                            try {
                                sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // Reached when the time runs out or the state was set to available, and in
                        // both cases the button is re-enabled.
                        state = STATE_AVALIABLE;
                        updateView();
                    };
                };
                countdownThread.start();
            }
        }

        public void stopWaitting() {
            // Only a running countdown is ended; a paused one stays paused.
            if (state == STATE_WAITING) {
                state = STATE_AVALIABLE;
            }
        }

        public void resume() {
            switch (state) {
                case STATE_AVALIABLE:
                    updateView();
                    break;
                case STATE_PAUSE:
                    resumeWaitting();
                    break;
            }
        }

        public void pause() {
            if (state == STATE_WAITING) {
                // The running thread sees STATE_PAUSE on its next tick and exits without changing
                // the state, so resume can start a fresh thread.
                state = STATE_PAUSE;
            }
        }

        public void stop() {
            // Permanent: after this the countdown thread exits and updateView stops touching the
            // button.
            isStop = true;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (mResendDynamicCodeTask != null) {
            mResendDynamicCodeTask.cancel(true);
        }
        if (mQuickPayTask != null) {
            mQuickPayTask.cancel(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Exit and repay codes from the result screen are passed back to this activity's caller
        // before it finishes; any other code leaves this screen open.
        if (resultCode == Constants.RESULT_CODE_EXIT
                || resultCode == Constants.RESULT_CODE_REPAY) {
            setResult(resultCode, data);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
