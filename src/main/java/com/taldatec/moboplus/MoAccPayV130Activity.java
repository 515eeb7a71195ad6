/*
 * Lists the ways to pay an order from a Mo account: by balance, which opens MoAccPayActivity, or
 * by a linked card, which opens MoboTPayStep2Activity with that card. onCreate chooses between the
 * enough-balance and balance-short text, binds the card views in updateView, and then starts the
 * card query. The query result is stored both here and in the application, and the rows are drawn
 * 200 ms later through mHandler. Exit and repay result codes from either child activity pass back
 * to this activity's caller.
 */
package com.taldatec.moboplus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldatec.moboplus.mobotpay.MoboTPayStep2Activity;
import com.taldatec.moboplus.task.QueryMoboCardsTask;
import com.taldatec.moboplus.types.BankCard;
import com.taldatec.moboplus.types.MoAccPaySelectResult;
import com.taldatec.moboplus.types.Order;
import com.taldatec.moboplus.types.QueryMoBankCardsResult;
import com.taldatec.moboplus.util.Constants;
import com.taldatec.moboplus.util.ResourceImageGetter;
import com.taldatec.moboplus.util.Util;

import java.util.ArrayList;

import mobo.ndk.MOpensslNetworkException;

import net.jalvaria.xhtmlparser.HtmlParser;

/**
 * Mo宝账户余额和Mo宝卡支付
 * 
 */
public class MoAccPayV130Activity extends AbsMoboPlusActivity {

	public static final String TAG_ORDER = "ORDER";

	public static final String TAG_TEMP_DATA = "TEMP_DATA";

	private MoAccPaySelectResult mSelectMoAccPayResult;
	private Order mOrder;

	/**
	 * Assigned in updateView, which must run before the card query returns, because upMoboCards
	 * uses both views.
	 */
	private LinearLayout cards_layout;
	private TextView no_bank_card_notice;

	private boolean mEnoughBalance;
	public static final int MAX_WAIT_SECOND = 60;

	private QueryMoBankCardsResult queryResult;

	private boolean mHasOpenAccount = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSelectMoAccPayResult = MoboPlusApplication.getApplication()
				.getSelectMoAccPayResult();
		// Same comparison as MoAccPayActivity: a balance equal to the amount is enough.
		mEnoughBalance = Double.valueOf(mSelectMoAccPayResult.balance) >= Double
				.valueOf(mSelectMoAccPayResult.amount);
		mOrder = (Order) getIntent().getSerializableExtra(TAG_ORDER);

		setContentView(R.layout.moacc_pay_v130);

		// With enough balance the lack section is hidden and the balance text is filled; otherwise
		// the balance section is hidden and the lack text is filled. Both texts are parsed as HTML
		// with the balance filled in.
		if (mEnoughBalance) {
			this.findViewById(R.id.accpay_balance_lack).setVisibility(View.GONE);
			HtmlParser parser = new HtmlParser(new ResourceImageGetter(this));
			Spannable s = parser
					.parseText(getResources().getString(
							R.string.moboaccpay_balance,
							mSelectMoAccPayResult.balance));
			((TextView) this.findViewById(R.id.accpay_info)).setText(s);
		} else {
			this.findViewById(R.id.accpay_balance).setVisibility(View.GONE);
			HtmlParser parser = new HtmlParser(new ResourceImageGetter(this));
			Spannable s = parser.parseText(getResources().getString(
					R.string.moboaccpay_balance_lack,
					mSelectMoAccPayResult.balance));
			((TextView) this.findViewById(R.id.accpay_info_balance_lack))
					.setText(s);
		}
		updateView();
		// Starts only after updateView, so the list views exist when the result arrives.
		queryMoBankCards();
	}

	private void updateView() {
		((TextView) findViewById(R.id.mo_acc_name)).setText(Util
				.formatMoAccName(MoboPlusApplication.getApplication()
						.getUserName()));
		((TextView) findViewById(R.id.user_name))
				.setText(mSelectMoAccPayResult.userName);
		((TextView) findViewById(R.id.amount)).setText(getString(
				R.string.moboaccpay_amount, mSelectMoAccPayResult.amount));
		no_bank_card_notice = ((TextView) findViewById(R.id.no_bank_card_notice));
		cards_layout = ((LinearLayout) findViewById(R.id.cards_layout));
	}

	@Override
	public String getTitleText() {
		return "Mo宝账户支付";
	}

	/**
	 * Passes the same order on under MoAccPayActivity's key, with request code 2; its exit and
	 * repay codes return through onActivityResult.
	 */
	public void onPayaccBalance(View v) {
		Intent intent = new Intent();
		intent.setClass(this, MoAccPayActivity.class);
		intent.putExtra(MoAccPayActivity.TAG_ORDER, mOrder);
		startActivityForResult(intent, 2);
	}

	// 延迟刷新Mo宝卡列表
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The message content is ignored; rows are drawn only if a query result has been
			// stored.
			if (queryResult != null) {
				upMoboCards(queryResult.moCards.bankCardList);
			}
			super.handleMessage(msg);
		};
	};

	private QueryMoboCardsTask mQueryMoboCardsTask;

	// 查询Mo宝卡列表
	private void queryMoBankCards() {
		showProgressDialog();
		mQueryMoboCardsTask = new QueryMoboCardsTask() {
			@Override
			protected void onPostExecute(
					Object result) {
				dismissProgressDialog();
				mQueryMoboCardsTask = null;
				// A successful result is saved here and in the application. A network exception or
				// any unexpected type shows a network error and closes the activity, while a
				// MoboPlusException shows its text and leaves the activity open.
				if (result instanceof QueryMoBankCardsResult) {
					queryResult = (QueryMoBankCardsResult) result;
					MoboPlusApplication.getApplication().setMoCards(
							queryResult.moCards);
					mHandler.sendEmptyMessageDelayed(0, 200);
				} else if (result instanceof MOpensslNetworkException) {
					showToastLong(R.string.net_work_error);
					finish();
				} else if (result instanceof MoboPlusException) {
					showToastLong(result.toString());
				} else {
					showToastLong(R.string.net_work_error);
					finish();
				}
			}
		};
		mQueryMoboCardsTask.doExecute();
	}

	// 更新Mo宝卡数据
	private void upMoboCards(ArrayList<BankCard> bankCardList) {
		// A null list and an empty list both count as no cards.
		mHasOpenAccount = (bankCardList != null && bankCardList.size() > 0);

		if (mHasOpenAccount == true) {
			no_bank_card_notice.setVisibility(View.GONE);
			LayoutInflater mInflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// Each card becomes one inflated row whose title shows the bank name and the last four
			// characters of the card number; a 16-digit number shows digits 13 to 16.
			for (int i = 0; i < bankCardList.size(); i++) {
				View view = mInflater.inflate(R.layout.moacc_card_item, null);
				((TextView) view.findViewById(R.id.title))
						.setText(getString(
								R.string.moboaccpay_bank_number,
								bankCardList.get(i).bankName,
								bankCardList.get(i).bankCardNo
										.substring(bankCardList.get(i).bankCardNo
												.length() - 4)));

				// A final copy per row, so each click listener opens step 2 with its own card.
				final BankCard bankCard = bankCardList.get(i);
				view.setClickable(true);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MoAccPayV130Activity.this,
								MoboTPayStep2Activity.class);
						intent.putExtra("ORDER", mOrder);
						intent.putExtra("BANK_CARD",
								bankCard);
						startActivityForResult(intent, 0);
					}
				});
				cards_layout.addView(view, params);
			}
		} else {
			// With no cards, the notice text is written into no_bank_card_notice.
			cards_layout.setVisibility(View.GONE);
			HtmlParser parser = new HtmlParser(new ResourceImageGetter(this));
			Spannable s = parser.parseText(getResources().getString(
					R.string.mobotpay_select_bank_card_no_bank_card_notice));
			no_bank_card_notice.setText(s);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Applies to both children, the balance payment (request 2) and the card payment (request
		// 0); exit or repay closes this screen as well.
		if (resultCode == Constants.RESULT_CODE_EXIT
				|| resultCode == Constants.RESULT_CODE_REPAY) {
			setResult(resultCode, data);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean hasHelp() {
		// Help is shown only when the balance cannot cover the amount.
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
