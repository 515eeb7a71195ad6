/*
 * First screen of a quick-pay flow: reads the Order from the launching intent, shows its amount,
 * and lets the user pick a bank and a card type from two list dialogs built once in onCreate. The
 * dialog click listeners store the picks in fields, and the next-step button refuses to continue
 * until both are set. It then forwards the same intent plus both picks to QuickPayStep2Activity
 * for a result. When a later step reports exit or repay, this screen passes the code and data up
 * and finishes, so the whole chain closes.
 */
package com.taldatec.moboplus.quickpay;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.taldatec.moboplus.AbsMoboPlusActivity;
import com.taldatec.moboplus.R;
import com.taldatec.moboplus.types.Bank;
import com.taldatec.moboplus.types.CardType;
import com.taldatec.moboplus.types.Order;
import com.taldatec.moboplus.types.Types;
import com.taldatec.moboplus.util.Constants;
import com.taldatec.moboplus.util.ResourceImageGetter;

import java.util.ArrayList;
import java.util.List;

import net.jalvaria.xhtmlparser.HtmlParser;

public class QuickPayStep1Activity extends AbsMoboPlusActivity implements QuickPayConstant{

	private Dialog mBankListDialog;
	private Dialog mCardTypeListDialog;

	/**
	 * Null until picked in the bank dialog; onBtnNextStepClick checks it before moving on.
	 */
	private Bank mSelectedBank;
	private CardType mSelectedCardType;

	/**
	 * Taken from the TAG_ORDER extra; updateView reads mOrder.amt, so launching without that extra
	 * fails in onCreate.
	 */
	private Order mOrder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mOrder = (Order) getIntent().getSerializableExtra(TAG_ORDER);

		setContentView(R.layout.quickpay_select_bank_card);
		updateView();
		// Both dialogs are built here, before any button can show them; the two select handlers
		// assume they exist.
		createDialog();
	}

	private void updateView() {
		HtmlParser htmlParser = new HtmlParser(new ResourceImageGetter(this));
		// The amount is formatted into a string resource and parsed as HTML, so the text can carry
		// markup and images resolved by ResourceImageGetter.
		Spannable amountText = htmlParser.parseText(getResources().getString(R.string.quickpay_select_bank_card_type_amount, mOrder.amt));
		((TextView) findViewById(R.id.amount)).setText(amountText);
	}

	/**
	 * 创建银行列表
	 */
	private List<Bank> getBankList() {
		List<Bank> bankCardList = new ArrayList<Bank>();
		// One Bank per ValidBankDefine constant, in enum order; code is the constant name, and
		// that code is what the next screen sends to the server.
		for (Types.ValidBankDefine bankDef : Types.ValidBankDefine.values()) {
			Bank bank = new Bank();
			bank.code = bankDef.name();
			bank.name = bankDef.getBankName();
			bankCardList.add(bank);
		}
		return bankCardList;
	}
	
	private List<CardType> getCardTypeList() {
		List<CardType> cardTypeList = new ArrayList<CardType>();
		// One CardType per ValidCardTypeDefine constant, with its type code and display name.
		for (Types.ValidCardTypeDefine cardTypeDef : Types.ValidCardTypeDefine.values()) {
			CardType type = new CardType();
			type.code = cardTypeDef.getTypeCode();
			type.name = cardTypeDef.getTypeName();
			cardTypeList.add(type);
		}
		return cardTypeList;
	}

	private void createDialog() {
		final List<Bank> bankList = getBankList();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final BankAdapter bankAdapter = new BankAdapter(bankList);
		builder.setAdapter(bankAdapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which indexes the adapter list, so the button label and the stored selection
				// always come from the same item.
				String name = ((Bank) bankAdapter.getItem(which)).name;
				((Button) findViewById(R.id.btn_select_bank)).setText(name);
				((Button) findViewById(R.id.btn_select_bank)).setTextColor(Color.BLACK);
				mSelectedBank = (Bank) bankAdapter.getItem(which);
			}

		});
		builder.setIcon(null);
		builder.setTitle(R.string.quickpay_select_bank_card_type_select_bank);
		mBankListDialog = builder.create();

		final List<CardType> cardTypeList = getCardTypeList();
		AlertDialog.Builder builders = new AlertDialog.Builder(this);
		final CardTypeAdapter cardTypeAdapter = new CardTypeAdapter(cardTypeList);
		builders.setAdapter(cardTypeAdapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String name = ((CardType) cardTypeAdapter.getItem(which)).name;
				((Button) findViewById(R.id.btn_select_card_type)).setText(name);
				((Button) findViewById(R.id.btn_select_card_type)).setTextColor(Color.BLACK);
				mSelectedCardType = (CardType) cardTypeAdapter.getItem(which);
			}

		});
		builders.setIcon(null);
		builders.setTitle(R.string.quickpay_select_bank_card_type_select_bank_card_type);
		mCardTypeListDialog = builders.create();  
	}

	public void onBtnSelectCardClick(View view) {
		mCardTypeListDialog.show();
	}

	public void onBtnSelectBankClick(View view) {
		mBankListDialog.show();
	}

	public void onBtnNextStepClick(View view){
		// Card type is checked before bank, so with neither picked the user is first asked for the
		// card type.
		if(mSelectedCardType == null){
			showToastShort(R.string.quickpay_select_bank_card_type_please_select_bank_card_type);
		}else if(mSelectedBank == null){
			showToastShort(R.string.quickpay_select_bank_card_type_please_select_bank);
		}else {
			// Reusing the incoming intent carries the TAG_ORDER extra on to the next screen along
			// with bank and card type.
			Intent intent = getIntent();
			intent.putExtra(TAG_BANK, mSelectedBank);
			intent.putExtra(TAG_CARD_TYPE, mSelectedCardType);
			intent.setClass(this, QuickPayStep2Activity.class);
			// Request code 0 is not checked on return; onActivityResult acts on resultCode alone.
			startActivityForResult(intent, 0);
		}
	}
	
	@Override
	public String getTitleText() {
		return getString(R.string.quickpay_select_bank_card_type_title);
	}

	/**
	 * Adapter over the fixed bank list; the item id is just the position.
	 */
	private class BankAdapter extends BaseAdapter {

		private List<Bank> mBankList;

		public BankAdapter(List<Bank> bankList) {
			this.mBankList = bankList;
		}

		@Override
		public int getCount() {
			return mBankList.size();
		}

		@Override
		public Object getItem(int position) {
			return mBankList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				// The inflated row is cast to TextView, so the item layout's root must be a
				// TextView; size and colour are set only on new rows, and recycled rows keep them.
				convertView = getLayoutInflater().inflate(R.layout.mobo_bankcard_popup_item, null);
				((TextView)convertView).setTextSize(30);
				((TextView)convertView).setTextColor(Color.BLACK);
			}
			Bank bank = (Bank) getItem(position);
			((TextView)convertView).setText(bank.name);
			return convertView;
		}
	}

	/**
	 * Same pattern as BankAdapter, over the card type list.
	 */
	private class CardTypeAdapter extends BaseAdapter{

		private List<CardType> mCardTypeList;

		public CardTypeAdapter(List<CardType> cardTypeList){
			this.mCardTypeList = cardTypeList;
		}

		@Override
		public int getCount() {
			return mCardTypeList.size();
		}

		@Override
		public Object getItem(int position) {
			return mCardTypeList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = getLayoutInflater().inflate(R.layout.mobo_bankcard_popup_item, null);
				((TextView)convertView).setTextSize(30);
				((TextView)convertView).setTextColor(Color.BLACK);
			}
			CardType type = (CardType) getItem(position);
			((TextView)convertView).setText(type.name);
			return convertView;
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only exit and repay propagate; any other result leaves this screen open so the user can
		// change the picks and try again.
		if(resultCode == Constants.RESULT_CODE_EXIT || resultCode == Constants.RESULT_CODE_REPAY){
			setResult(resultCode, data);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
