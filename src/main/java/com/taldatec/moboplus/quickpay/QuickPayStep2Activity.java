/*
 * Second quick-pay screen: shows the bank and card type picked earlier, collects card number,
 * holder name and mobile, validates them, and submits them with the order number and date through
 * SelectQuickPayTask. A progress dialog covers the request, and dismissing it cancels the task. A
 * String result is taken as a session id and forwarded, with a BankAccount built from the inputs,
 * to QuickPayStep3Activity; any other result becomes a toast. Exit and repay results from later
 * steps are passed up the same way as in the first screen.
 */
package com.taldatec.moboplus.quickpay;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.taldatec.moboplus.AbsMoboPlusActivity;
import com.taldatec.moboplus.MoboPlusException;
import com.taldatec.moboplus.R;
import com.taldatec.moboplus.task.SelectQuickPayTask;
import com.taldatec.moboplus.types.Bank;
import com.taldatec.moboplus.types.BankAccount;
import com.taldatec.moboplus.types.CardType;
import com.taldatec.moboplus.types.Order;
import com.taldatec.moboplus.util.CommonErrorHandler;
import com.taldatec.moboplus.util.Constants;

import mobo.ndk.MOpensslNetworkException;

public class QuickPayStep2Activity extends AbsMoboPlusActivity implements QuickPayConstant{

	private SelectQuickPayTask mSelectQuickPayTask;
	private Bank mBank;
	private CardType mCardType;
	private Order mOrder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All three extras are required: updateView and the task call dereference bank, card type
		// and order.
		mBank =  (Bank) getIntent().getSerializableExtra(TAG_BANK);
		mCardType = (CardType) getIntent().getSerializableExtra(TAG_CARD_TYPE);
		mOrder = (Order) getIntent().getSerializableExtra(TAG_ORDER);
		setContentView(R.layout.quickpay_input_autheration_info);
		updateView();
	}

	private void updateView() {
		String bankNameCardTypeText = getString(R.string.quickpay_input_autheration_info_bank_name_card_type, mCardType.name, mBank.name);
		((TextView)findViewById(R.id.card_type_bank_name)).setText(bankNameCardTypeText);
	}

	public void onBtnNextStepClick(View view) {

		// Emptiness is checked for card number, name, then mobile before any format check, and
		// each check returns early, so only the first problem is shown.
		final String cardNumber = ((TextView)findViewById(R.id.card_number)).getText().toString();
		if(cardNumber==null || cardNumber.length()==0){
			showToastShort(R.string.quickpay_input_autheration_info_input_bank_card_no);
			return ;
		}

		final String userName = ((TextView)findViewById(R.id.user_name)).getText().toString();
		if(userName==null || userName.length()==0){
			showToastShort(R.string.quickpay_input_autheration_info_input_user_name);
			return ;
		}

		final String mobile  = ((TextView)findViewById(R.id.mobile)).getText().toString();
		if(mobile==null || mobile.length()==0){
			showToastShort(R.string.quickpay_input_autheration_info_input_mobile);
			return ;
		}

		// Too-long numbers get their own message before the regex: 20 digits stops here, while 15
		// digits passes here and fails checkCardNumber.
		if(cardNumber.length() > 19){
			showToastShort(R.string.quickpay_input_autheration_info_bank_card_no_too_long);
			return ;
		}

		if(!checkCardNumber(cardNumber)){
			showToastShort(R.string.quickpay_input_autheration_info_bank_card_no_format_error);
			return ;
		}

		// Names are limited to 30 characters; checkUserName then accepts any content.
		if(userName.length() > 30){
			showToastShort(R.string.quickpay_input_autheration_info_user_name_too_long);
			return ;
		}

		if(!checkUserName(userName)){
			showToastShort(R.string.quickpay_input_autheration_info_user_name_format_error);
			return ;
		}

		if(!checkMobile(mobile)){
			showToastShort(R.string.quickpay_input_autheration_info_mobile_format_error);
			return ;
		}
		
		// The anonymous task captures the validated final strings so onPostExecute can build the
		// BankAccount from them.
		mSelectQuickPayTask = new SelectQuickPayTask(){
			
			@Override
			protected void onPostExecute(Object result) {
				// A String result is taken as the session id; anything else, including exceptions
				// delivered as the result, counts as failure.
				if(result instanceof String){
					BankAccount account = new BankAccount();
					account.cardNo = cardNumber;
					account.name = userName;
					account.mobile = mobile;
					
					Intent intent = getIntent();
					intent.putExtra(TAG_SESSION_ID, (String)result);
					intent.putExtra(TAG_ACCOUNT, account);
					intent.setClass(QuickPayStep2Activity.this, QuickPayStep3Activity.class);
					startActivityForResult(intent, 0);
					
				}else {
					String errorMessage = getString(R.string.quickpay_input_autheration_info_select_quick_pay_failed);
					if (result instanceof MoboPlusException) {
						// CommonErrorHandler derives the message from the exception, with the
						// generic failure text passed as its fallback.
						errorMessage = CommonErrorHandler.getErrorMessage((MoboPlusException) result, errorMessage);
					}else if (result instanceof MOpensslNetworkException) {
						errorMessage = getString(R.string.net_work_error);
					}
					showToastLong(errorMessage);
				}
				dismissProgressDialog();
				// Null marks that no request is running, which onDismiss checks before cancelling.
				mSelectQuickPayTask = null;
				super.onPostExecute(result);
			}
		};
		
		// Argument order is bank code, card type code, card number, mobile, name, order number,
		// order date; the progress dialog is shown only after the task starts.
		mSelectQuickPayTask.doExecute(mBank.code, mCardType.code, cardNumber, mobile, userName,mOrder.orderNo, mOrder.orderDate);
		showProgressDialog();

	}

	public boolean checkCardNumber(String cardNumber) {
		// Digits only, 16 to 19 of them: "6222020200112233" passes, while spaces or dashes fail.
		return cardNumber.matches("[0-9]{16,19}");
	}

	public boolean checkUserName(String userName) {
		return true;
	}

	public boolean checkMobile(String mobile) {

		// Needs exactly 11 digits plus a prefix from one of the three Constants lists; a valid
		// length with an unlisted prefix returns false.
		if(mobile.matches("[0-9]{11}")){
			for(String mobileIndex : Constants.MOBILE_NUMBER_INDEX){
				if(mobile.startsWith(mobileIndex)){
					return true;
				}
			}

			for(String unicomIndex : Constants.UNICOM_NUMBER_INDEX){
				if(mobile.startsWith(unicomIndex)){
					return true;
				}
			}

			for(String telecomIndex : Constants.TELECOM_NUMBER_INDEX){
				if(mobile.startsWith(telecomIndex)){
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public String getTitleText() {
		return getString(R.string.quickpay_input_autheration_info_title);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Dismissing the progress dialog while a request is running cancels it, allowing
		// interruption.
		if(mSelectQuickPayTask != null)
			mSelectQuickPayTask.cancel(true);
		super.onDismiss(dialog);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// As in the first screen, exit and repay are handed upward and this screen finishes; other
		// results keep it open.
		if(resultCode == Constants.RESULT_CODE_EXIT || resultCode == Constants.RESULT_CODE_REPAY){
			setResult(resultCode, data);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
