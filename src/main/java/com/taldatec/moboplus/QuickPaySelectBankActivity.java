/*
 * Shows the banks the user can pick for a quick payment, with stored cards above the full list.
 * The type extra (credit card or saved card) decides which stored JSON list is read, which screen
 * comes next and the title. Each stored card becomes a clickable row in a header view. Below it,
 * the adapter lists every bank parsed from a string resource. Either kind of tap forwards the
 * order and the chosen Bank to QuickPayCreditCardActivity or QuickPaySaveCardActivity. The
 * hasHeader flag corrects list positions for the header.
 */
package com.taldatec.moboplus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taldatec.moboplus.types.Bank;
import com.taldatec.moboplus.types.Order;
import com.taldatec.moboplus.types.Types;
import com.taldatec.moboplus.util.BankAdapter;
import com.taldatec.moboplus.util.Constants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickPaySelectBankActivity extends AbsMoboPlusActivity {
	/**
	 * Values for the TAG_QIUCK_PAY_TYPE extra. They pick the stored list, the next screen and the
	 * title.
	 */
	public static final int QIUCK_PAY_TYPE_CREDIT_CARD = 0;
	public static final int QIUCK_PAY_TYPE_SAVE_CARD = 1;
	/**
	 * These keys must equal the literal "ORDER" and "BANK" extras that QuickPaySaveCardActivity
	 * reads.
	 */
	public static final String TAG_ORDER = "ORDER";
	public static final String TAG_BANK = "BANK";
	public static final String TAG_QIUCK_PAY_TYPE = "QIUCK_PAY_TYPE";




	private ListView bankList;
	private TextView listtitle;
	private Order mOrder;
	private int mQiuckPayType;
	private LayoutInflater mInflater;
	
	/**
	 * Set once at least one stored-card row exists, which means the ListView's first position is
	 * the header.
	 */
	private boolean hasHeader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A missing type gives -1, which matches neither branch. In that case no header is built
		// and getTitleText returns an empty string.
		mQiuckPayType = getIntent().getIntExtra(TAG_QIUCK_PAY_TYPE, -1);
		mOrder = (Order) getIntent().getSerializableExtra(TAG_ORDER);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bank_list);
		bankList = (ListView) findViewById(R.id.bank_list);
		listtitle = (TextView) findViewById(R.id.listtitle);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ArrayList<Bank> list = null;
		if(mQiuckPayType == QIUCK_PAY_TYPE_CREDIT_CARD){
			listtitle.setText(getString(R.string.quick_pay_credit_card_title));
			// 显示常用卡号
			String cards =  MoboPlusApplication.getApplication().getCreditCard();
			JSONArray jsonArray = null; 
			list = new ArrayList<Bank>();
			// A null or empty stored string skips the header. If parsing fails partway, the
			// JSONException is caught and the banks already added stay in the list.
			if (cards != null && cards.length() > 0) {
				try {
					jsonArray = new JSONArray(cards);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject obj = (JSONObject) jsonArray.get(i);
						Bank bank = new Bank();
						bank.code = obj.getString("code");
						bank.name = obj.getString("name");
						bank.no = obj.getString("no");
						list.add(bank);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The header is built only when at least one card was parsed.
				if(list.size() > 0){
					final ArrayList<Bank> listBanks = list;
					View header = mInflater.inflate(R.layout.bank_list_header, null);
					ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					LinearLayout historybanklayout = (LinearLayout) header.findViewById(R.id.historybanklayout); 						
					for (int i = 0; i < listBanks.size(); i++) {
						hasHeader = true;
						View view_item = mInflater.inflate(R.layout.bank_list_item, null);
						// Each row shows the bank name and the last four characters of the stored
						// number, and its icon is looked up by bank code.
						final Bank bank = listBanks.get(i);
						((TextView) view_item.findViewById(R.id.bank_name)).setText(getString(R.string.moboaccpay_bank_number, bank.name,
								bank.no.substring(bank.no.length() - 4)));
						((ImageView) view_item.findViewById(R.id.bank_icon)).setImageResource(Types.getImage(bank.code));
					
						view_item.findViewById(R.id.line).setVisibility(View.VISIBLE);
						view_item.setClickable(true);
						// Each listener captures its own Bank, so a tap forwards that stored card
						// with its number. The next screen prefills its number field from it.
						view_item.setOnClickListener(new View.OnClickListener() {								
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setClass(QuickPaySelectBankActivity.this, QuickPayCreditCardActivity.class);
								intent.putExtra(TAG_ORDER, mOrder);
								intent.putExtra(TAG_BANK, bank);
								startActivityForResult(intent, 0);									
								
							} // End onClick
						});
						// End click
						historybanklayout.addView(view_item, layoutParams);
					}
					// The header is added before setAdapter runs below, an order older ListView
					// versions require.
					bankList.addHeaderView(header);
				}
			}
		}else if(mQiuckPayType == QIUCK_PAY_TYPE_SAVE_CARD){
			listtitle.setText(getString(R.string.quick_pay_save_card_title));
			
			// Mirrors the credit-card branch, but reads the list that
			// QuickPaySaveCardActivity.saveCard writes and opens QuickPaySaveCardActivity.
			String cards =  MoboPlusApplication.getApplication().getSaveCard();
			JSONArray jsonArray = null; 
			list = new ArrayList<Bank>();
			if (cards != null && cards.length() > 0) {
				try {
					jsonArray = new JSONArray(cards);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject obj = (JSONObject) jsonArray.get(i);
						Bank bank = new Bank();
						bank.code = obj.getString("code");
						bank.name = obj.getString("name");
						bank.no = obj.getString("no");
						list.add(bank);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(list.size() > 0){
					final ArrayList<Bank> listBanks = list;
					View header = mInflater.inflate(R.layout.bank_list_header, null);
					ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					LinearLayout historybanklayout = (LinearLayout) header.findViewById(R.id.historybanklayout); 	
					for (int i = 0; i < listBanks.size(); i++) {
						hasHeader = true;
						View view_item = mInflater.inflate(R.layout.bank_list_item, null);
						final Bank bank = listBanks.get(i);
						((TextView) view_item.findViewById(R.id.bank_name)).setText(getString(R.string.moboaccpay_bank_number, bank.name,
								bank.no.substring(bank.no.length() - 4)));
						((ImageView) view_item.findViewById(R.id.bank_icon)).setImageResource(Types.getImage(bank.code));
				
						view_item.findViewById(R.id.line).setVisibility(View.VISIBLE);
						view_item.setClickable(true);
						view_item.setOnClickListener(new View.OnClickListener() {								
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setClass(QuickPaySelectBankActivity.this, QuickPaySaveCardActivity.class);
								intent.putExtra(TAG_ORDER, mOrder);
								intent.putExtra(TAG_BANK, bank);
								startActivityForResult(intent, 0);		
							} // End onClick
						});
						// End click
						historybanklayout.addView(view_item, layoutParams);
					}
					bankList.addHeaderView(header);
				}
			
		
			}
		}
		
		
		// These banks are parsed from the resource by their "code" and "name" keys only, so they
		// carry no card number.
		String content = getString(R.string.bank_code_name_map);
		final ArrayList<Bank> bankList2 = Types.jsonArray2BankList(content, "code", "name");

		BankAdapter adapter = new BankAdapter(this);
		bankList.setAdapter(adapter);
		adapter.setData(bankList2);
		bankList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// ListView positions include the header. With a header, tapping the first bank
				// gives position 1, which becomes 0. Tapping the header itself gives -1, which the
				// check below ignores.
				if (hasHeader) {
					position--;
				}

				// With an unknown type the Intent gets no target class.
				if (position >= 0) {
					Intent intent = new Intent();
					if(mQiuckPayType == QIUCK_PAY_TYPE_CREDIT_CARD){
						intent.setClass(QuickPaySelectBankActivity.this, QuickPayCreditCardActivity.class);
					}else if(mQiuckPayType == QIUCK_PAY_TYPE_SAVE_CARD){
						intent.setClass(QuickPaySelectBankActivity.this, QuickPaySaveCardActivity.class);
					}
					intent.putExtra(TAG_ORDER, mOrder);
					intent.putExtra(TAG_BANK, bankList2.get(position));
					startActivityForResult(intent, 0);
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Exit and repay results from the next screen are passed up and close this one too, so the
		// screens unwind together.
		if (resultCode == Constants.RESULT_CODE_EXIT || resultCode == Constants.RESULT_CODE_REPAY) {
			setResult(resultCode, data);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public String getTitleText() {
		String str = "";
		// Any type other than the two known ones returns an empty title.
		if(mQiuckPayType == QIUCK_PAY_TYPE_CREDIT_CARD){
			str = "一键支付";
		}else if(mQiuckPayType == QIUCK_PAY_TYPE_SAVE_CARD){
			str = getString(R.string.quick_pay_save_card);
		}
		return str;
	}
}
