/*
 * Shows an order passed in the launching Intent and starts the payment flow the user picks.
 * onCreate reads the order and merchant numbers, loads three parallel string arrays (name,
 * introduction, hint per method) and calls updateView, which fills the order fields and adds the
 * first rows of the method list. onOpen appends the remaining rows. Each path starts a child
 * activity for result: the account and MoboT paths first check application-wide cached data, then
 * the login flag, and fall back to a network task or a login screen. onActivityResult passes the
 * exit code up to the caller and, after a successful login, opens the matching payment screen.
 */
package com.taldatec.moboplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.taldatec.moboplus.icbcepay.ICBCEPayActivity;
import com.taldatec.moboplus.mobilebankpay.SelectBankActivity;
import com.taldatec.moboplus.mobotpay.MoboTPayStep1Activity;
import com.taldatec.moboplus.quickpay.QuickPayStep1Activity;
import com.taldatec.moboplus.task.MoAccPaySelectTask;
import com.taldatec.moboplus.task.MoboPlusResponse;
import com.taldatec.moboplus.task.QueryMoboCardsTask;
import com.taldatec.moboplus.types.MoAccPaySelectResult;
import com.taldatec.moboplus.types.Order;
import com.taldatec.moboplus.types.QueryMoBankCardsResult;
import com.taldatec.moboplus.util.Constants;
import com.taldatec.moboplus.util.ResourceImageGetter;

import mobo.ndk.MOpensslNetworkException;

import net.jalvaria.xhtmlparser.HtmlParser;

/**
 * 订单信息
 */
public class OrderInfoActivity extends AbsMoboPlusActivity {

	/**
	 * Intent extra key for the serialized Order; it is read in onCreate and forwarded to every
	 * payment activity started here.
	 */
	public static final String ORDER = "ORDER";
	/**
	 * Intent extra key for the merchant bank number; this activity only forwards it on the credit
	 * card path.
	 */
	public static final String MERCH_BANK_NO = "MERCH_BANK_NO";
	public static final String MERCH_MOBILE_NO = "MERCH_MOBILE_NO";

	/**
	 * 默认显示的支付方式数量
	 */
	private static final int DEFAULT_SHOW_BANK_NUMBER = 2;

	/**
	 * 支付请求码，用来标识不同的支付方式
	 */
	public static final int REQUEST_CODE_MOBOT_PAY = 1;
	/**
	 * 移动帐号支付
	 */
	public static final int REQUEST_CODE_MOACC_PAY = 2;
	/**
	 * The quick pay path and the ICBC path both use this code, and onActivityResult only acts on
	 * it for the exit result.
	 */
	public static final int REQUEST_CODE_QUICK_PAY = 3;
	public static final int REQUEST_CODE_MOBILEBANK_PAY = 4;
	public static final int REQUEST_CODE_QUICK_PAY_CREDIT_CARD = 5;
	public static final int REQUEST_CODE_QUICK_PAY_SAVE_CARD = 6;

	/**
	 * Read once in onCreate and never null-checked; updateView and every payment path dereference
	 * it.
	 */
	private Order mOrder;

	private String merchBankNo;

	private String merchMobileNo;

	/**
	 * 订单详细折叠/展开图标
	 */
	private TextView mFoldController;

	/**
	 * 订单详情是否展开
	 */
	private boolean mIsOrderDetailsUnfold = false;

	/**
	 * 当前选择的支付方式
	 */
	private TextView mPayMethod;

	/**
	 * 支付方式描述
	 */
	private TextView mPayMethodIntroduce;

	/**
	 * 当前支付方式在支付方式列表中的位置
	 */
	private int mSelectedMethodIndex = 0;

	/**
	 * 查询帐户下的卡
	 */
	private QueryMoboCardsTask mQueryMoboCardsTask;

	/**
	 * Mo账户支付查询
	 */
	private MoAccPaySelectTask mSelectMoAccPayTask;
	/**
	 * Inflates the method rows in updateView and onOpen into bankLY.
	 */
	private LayoutInflater mInflater;

	/**
	 * Parallel to mPayMethodTextIntroduce and mPayMethodTextHint: entry i of each describes the
	 * same method, so all three must have at least as many entries as any index used.
	 */
	private String[] mPayMethodText;

	private String[] mPayMethodTextIntroduce;
	private String[] mPayMethodTextHint;
	/**
	 * Container for the method rows; child i is the row for method i, which onOpen relies on when
	 * it makes child 1 visible.
	 */
	private LinearLayout bankLY;
	private ScrollView mScrollView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extras are read before updateView, which needs mOrder to fill the labels.
		mOrder = (Order) getIntent().getSerializableExtra(ORDER);
		merchBankNo = getIntent().getStringExtra(MERCH_BANK_NO);
		merchMobileNo = getIntent().getStringExtra(MERCH_MOBILE_NO);
		// The layout must be set before any findViewById below.
		this.setContentView(R.layout.order_info);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);	

		mScrollView = (ScrollView) findViewById(R.id.scrollview);
		bankLY = (LinearLayout) findViewById(R.id.paylayout);
		mPayMethodText = getResources().getStringArray(R.array.pay_method);
		
		mPayMethodTextIntroduce = getResources().getStringArray(R.array.pay_method_introduce);
		mPayMethodTextHint = getResources().getStringArray(R.array.pay_method_hint);
		updateView();
	}

	/**
	 * 更新View
	 */
	public void updateView() {
		((TextView) findViewById(R.id.productName)).setText(mOrder.tradeSummery);
		// Parses the amount string as HTML into a Spannable, with images resolved by
		// ResourceImageGetter; the detail fields further down show the same string as plain text.
		HtmlParser mHtmlParser = new HtmlParser(new ResourceImageGetter(this));
		Spannable text = mHtmlParser.parseText(getString(R.string.order_info_amount, mOrder.amt));
		((TextView) findViewById(R.id.paymentAmount)).setText(text);
		((TextView) findViewById(R.id.beneficiary)).setText(mOrder.merchName);
		((TextView) findViewById(R.id.orderID)).setText(mOrder.tradeNo);

		((TextView) findViewById(R.id.merchandise_name)).setText(mOrder.tradeSummery);
		((TextView) findViewById(R.id.merchandise_amount)).setText(getString(R.string.order_info_amount, mOrder.amt));
		((TextView) findViewById(R.id.merchant_name)).setText(mOrder.merchName);
		((TextView) findViewById(R.id.order_number)).setText(mOrder.tradeNo);
		((TextView) findViewById(R.id.amount)).setText(getString(R.string.order_info_amount, mOrder.amt));

		mFoldController = (TextView) findViewById(R.id.fold_controller);
		// tradeDate must hold at least 8 characters, or substring throws. Characters 0–3, 4–5 and
		// 6–7 are joined with hyphens, so "ABCDEFGH" becomes "ABCD-EF-GH".
		final String year = mOrder.tradeDate.substring(0, 4);
		final String month = mOrder.tradeDate.substring(4, 6);
		final String date = mOrder.tradeDate.substring(6, 8);
		((TextView) findViewById(R.id.date)).setText(String.format("%s-%s-%s", year, month, date));
		// Details start collapsed; mFoldController must be found before this call.
		foldDetails();
		mPayMethod = (TextView) findViewById(R.id.pay_method);
		mPayMethodIntroduce = (TextView) findViewById(R.id.pay_method_introduce);
		// Selects index 0 for the dialog-driven flow; mPayMethod and mPayMethodIntroduce must be
		// found first.
		setSelectedPayMethos(0);
		ViewGroup.LayoutParams lp=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Adds rows 0 and 1; onOpen appends the rest starting from the same constant. Each call
		// appends more rows, so this method is only called once, from onCreate.
		for (int i = 0; i < DEFAULT_SHOW_BANK_NUMBER; i++) {
			View view = mInflater.inflate(R.layout.pay_type_item, null);
			((TextView)view.findViewById(R.id.title)).setText(mPayMethodText[i]);
			((TextView)view.findViewById(R.id.hint)).setText(mPayMethodTextHint[i]);
			// 支付方式图标为连续的drawable资源
			((ImageView)view.findViewById(R.id.imageicon)).setImageResource(R.drawable.icon_method1+i);
			// Copied into a final local so each listener keeps its own row index rather than the
			// loop variable.
			final int index=i;
			view.setClickable(true);
			if(i==1){
				view.setVisibility(View.GONE);
			}
			view.setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Calls the int overload, whose index mapping differs from the View overload
					// used with the dialog selection.
					onBtnNextStepClick(index);					
				}
			});
			bankLY.addView(view,lp);
		}
		
	}

	/**
	 * Click handler for the expand control. It appends rows 2 to length-1 so the list covers every
	 * method, hides its own trigger v, and scrolls to the mark view.
	 */
	public void onOpen(View v) {
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		for (int i = DEFAULT_SHOW_BANK_NUMBER; i < mPayMethodText.length; i++) {
			View view = mInflater.inflate(R.layout.pay_type_item, null);
			((TextView) view.findViewById(R.id.title)).setText(mPayMethodText[i]);
			((TextView) view.findViewById(R.id.hint)).setText(mPayMethodTextHint[i]);
			((ImageView) view.findViewById(R.id.imageicon)).setImageResource(R.drawable.icon_method1 + i);
			// The last row hides its divider line.
			if (i == mPayMethodText.length - 1) {
				view.findViewById(R.id.line).setVisibility(View.GONE);
			}
			final int index = i;
			view.setClickable(true);
			view.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onBtnNextStepClick(index);
				}
			});
			bankLY.addView(view, lp);
		}
		// row 1, hidden by updateView(), shows once expanded
		bankLY.getChildAt(1).setVisibility(View.VISIBLE);
		v.setVisibility(View.GONE);
		final View view = findViewById(R.id.mark);
		// Posted so the scroll runs after the new rows are laid out; calling getTop before layout
		// could return a stale position.
		mScrollView.post(new Runnable() {
			public void run() {
				mScrollView.scrollTo(0, view.getTop());
			}
		});
	}

	/**
	 * Handler that opens the credit card quick pay flow, the same as tapping row 0.
	 */
	public void onAbondPayment(View v) {
		quickpayFromCreditcard();
	}

	/**
	 * 展开订单详细
	 */
	private void unfoldDetails() {
		// The flag must match the icon and text, because onBtnFoldClick toggles on it.
		mIsOrderDetailsUnfold = true;
		mFoldController.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_fold), null,
				null, null);
		mFoldController.setText(R.string.order_info_fold_order_details);
		setDetailsVisibility(true);
	}

	/**
	 * 折叠订单详情
	 */
	private void foldDetails() {
		mIsOrderDetailsUnfold = false;
		mFoldController.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_unfold), null,
				null, null);
		mFoldController.setText(R.string.order_info_unfold_order_details);
		setDetailsVisibility(false);
	}

	/**
	 * 设置订单详细控件可见状态
	 * 
	 * @param visible
	 *            期望的可见状态
	 */
	private void setDetailsVisibility(boolean visible) {
		// Shows or hides the three detail rows together with their separators sp1–sp3.
		final int visibility;
		if (visible) {
			visibility = View.VISIBLE;
		} else {
			visibility = View.GONE;
		}
		findViewById(R.id.sp1).setVisibility(visibility);
		findViewById(R.id.name_container).setVisibility(visibility);

		findViewById(R.id.sp2).setVisibility(visibility);
		findViewById(R.id.order_no_container).setVisibility(visibility);

		findViewById(R.id.sp3).setVisibility(visibility);
		findViewById(R.id.order_date_container).setVisibility(visibility);
	}

	@Override
	public String getTitleText() {
		return getString(R.string.app_name);
	}

	/**
	 * 执行MoboT支付
	 */
	private void payFromMoboTPayment() {
		// Order of checks: cached cards go straight to payment, a login flag triggers a card
		// query, otherwise the user logs in first.
		if (MoboPlusApplication.getApplication().hasGotMoCards()) {
			showMoboTPayActivity();
		} else {
			if (MoboPlusApplication.getApplication().hasLoginFlag()) {
				queryMoBankCards();
			} else {
				loginAsMoboTPay();
			}
		}
	}

	private void queryMoBankCards() {
		// The dialog is dismissed in onPostExecute on every branch.
		showProgressDialog();
		mQueryMoboCardsTask = new QueryMoboCardsTask() {

			@Override
			protected void onPostExecute(Object result) {
				dismissProgressDialog();
				// The reference is cleared once the task finishes.
				mQueryMoboCardsTask = null;
				// Any result that is not a card result is an error: a network exception shows a
				// toast and stays on this screen, and any other error sends the user to login.
				if (result instanceof QueryMoBankCardsResult) {
					QueryMoBankCardsResult queryResult = (QueryMoBankCardsResult) result;
					// The cards are cached on the application, so a later MoboT attempt goes
					// straight to showMoboTPayActivity.
					MoboPlusApplication.getApplication().setMoCards(queryResult.moCards);
					showMoboTPayActivity();
				} else {
					if (result instanceof MOpensslNetworkException) {
						showToastLong(R.string.net_work_error);
					} else {
						loginAsMoboTPay();
					}
				}
			}
		};
		mQueryMoboCardsTask.doExecute();
	}

	private void showMoboTPayActivity() {
		Intent intent = new Intent();
		intent.setClass(OrderInfoActivity.this, MoboTPayStep1Activity.class);
		intent.putExtra(ORDER, mOrder);
		startActivityForResult(intent, REQUEST_CODE_MOBOT_PAY);
	}

	private void loginAsMoboTPay() {
		Intent intent = new Intent();
		intent.setClass(OrderInfoActivity.this, LoginActivity.class);
		intent.putExtra("LOGIN_TYPE", LoginActivity.LOGIN_TYPE_MOBOT_PAY);
		// Uses the same request code as the payment screen, so a RESULT_OK from login makes
		// onActivityResult open the payment screen. A RESULT_OK from the payment screen itself
		// opens it again too.
		startActivityForResult(intent, REQUEST_CODE_MOBOT_PAY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 983041：退出支付服务，结果向上传递
		if (resultCode == Constants.RESULT_CODE_EXIT) {
			// The caller's data is passed on unchanged and this screen closes, so the exit goes up
			// the activity stack.
			setResult(resultCode, data);
			finish();
		} else {
			if (requestCode == REQUEST_CODE_MOBOT_PAY) {
				if (resultCode == RESULT_OK) {
					showMoboTPayActivity();
				}
			} else if (requestCode == REQUEST_CODE_MOACC_PAY) {
				if (resultCode == RESULT_OK) {
					showMoAccPayActivity();
				}
			}
		}
		// Called on every branch, including after finish().
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 执行快捷支付
	 */
	private void payFromQuickPayment() {
		Intent intent = new Intent();
		intent.setClass(OrderInfoActivity.this, QuickPayStep1Activity.class);
		intent.putExtra(ORDER, mOrder);
		startActivityForResult(intent, REQUEST_CODE_QUICK_PAY);
	}

	private void payFromICBCEPay() {
		Intent intent = new Intent();
		intent.setClass(OrderInfoActivity.this, ICBCEPayActivity.class);
		intent.putExtra(ORDER, mOrder);
		// Reuses REQUEST_CODE_QUICK_PAY, so the ICBC and quick pay results cannot be told apart by
		// request code.
		startActivityForResult(intent, REQUEST_CODE_QUICK_PAY);
	}

	// 银行卡支付
	private void quickpayFromCreditcard() {
		Intent intent = new Intent();
		intent.setClass(OrderInfoActivity.this, QuickPayCreditCardActivity.class);
		intent.putExtra(ORDER, mOrder);
		// Only this path forwards the merchant bank and mobile numbers; onMPOS starts the same
		// activity without them.
		intent.putExtra(MERCH_BANK_NO, merchBankNo);
		intent.putExtra(MERCH_MOBILE_NO, merchMobileNo);
		intent.putExtra("QIUCK_PAY_TYPE", QuickPaySelectBankActivity.QIUCK_PAY_TYPE_CREDIT_CARD);
		startActivityForResult(intent, REQUEST_CODE_QUICK_PAY_CREDIT_CARD);
	}

	// 存折支付
	private void quickpayFromSavecard() {
		Intent intent = new Intent();
		intent.setClass(OrderInfoActivity.this, QuickPaySelectBankActivity.class);
		intent.putExtra(ORDER, mOrder);
		intent.putExtra("QIUCK_PAY_TYPE", QuickPaySelectBankActivity.QIUCK_PAY_TYPE_SAVE_CARD);
		startActivityForResult(intent, REQUEST_CODE_QUICK_PAY_SAVE_CARD);
	}

	/**
	 * Mo账户支付
	 */
	private void payFromMoAccPayment() {
		// Same order of checks as payFromMoboTPayment, using the cached account-pay selection
		// result.
		if (MoboPlusApplication.getApplication().hasSelectMoAccPayResult()) {
			showMoAccPayActivity();
		} else {
			if (MoboPlusApplication.getApplication().hasLoginFlag()) {
				selectMOAccPay();
			} else {
				loginAsMoAccPay();
			}
		}
	}

	private void payFromMobileBankPayment() {
		Intent intent=new Intent(this,SelectBankActivity.class);
		intent.putExtra(ORDER, mOrder);
		startActivityForResult(intent, REQUEST_CODE_MOBILEBANK_PAY);
	}

	private void selectMOAccPay() {
		mSelectMoAccPayTask = new MoAccPaySelectTask() {

			@Override
			protected void onPostExecute(MoboPlusResponse<MoAccPaySelectResult, Throwable> result) {
				// Cleared before the result is handled. The dialog is shown in selectMOAccPay
				// before execution, so every completion path dismisses it here.
				mSelectMoAccPayTask = null;
				dismissProgressDialog();
				if (result.ok) {
					MoboPlusApplication.getApplication().setSelectMoAccPayResult(result.resultData);
					showMoAccPayActivity();
				} else {
					// A network failure shows a toast only; any other failure sends the user to
					// login, which gets the order number and date.
					if (result.errorData instanceof MOpensslNetworkException) {
						showToastLong(R.string.net_work_error);
					} else {
						loginAsMoAccPay();
					}
				}
			}
		};
		showProgressDialog();
		// The account-pay query is keyed by the order's orderNo and orderDate, not tradeNo.
		mSelectMoAccPayTask.myExecute(mOrder.orderNo, mOrder.orderDate);
	}

	private void showMoAccPayActivity() {
		Intent intent = new Intent();
		intent.setClass(OrderInfoActivity.this, MoAccPayV130Activity.class);
		intent.putExtra(ORDER, mOrder);
		startActivityForResult(intent, REQUEST_CODE_MOACC_PAY);
	}

	private void loginAsMoAccPay() {
		Intent intent = new Intent();
		intent.setClass(OrderInfoActivity.this, LoginV130Activity.class);
		intent.putExtra("LOGIN_TYPE", LoginV130Activity.LOGIN_TYPE_MOACC_PAY);
		intent.putExtra("ORDER_NO", mOrder.orderNo);
		intent.putExtra("ORDER_DATE", mOrder.orderDate);
		startActivityForResult(intent, REQUEST_CODE_MOACC_PAY);
	}

	@Override
	public boolean isHomePage() {
		return true;
	}

	@Override
	public boolean hasLogo() {
		return true;
	}

	@Override
	public boolean hasBack() {
		return false;
	}

	@Override
	protected void onDestroy() {
		// Clears the application-wide data on destroy, before the base class tears down.
		MoboPlusApplication.getApplication().clearData();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// Only the first back press (no key repeat) opens the exit dialog and consumes the event;
		// repeats from a held key go to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			exit();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	private void exit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("是否退出移动支付服务?");
		// The negative button carries the confirm label. It sets the exit result code and hands
		// off to the application's manual exit; the positive cancel button does nothing.
		builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setResult(Constants.RESULT_CODE_EXIT);
				MoboPlusApplication.getApplication().onExitProgramManually();
			}
		});
		builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning false leaves key handling, including back, to the dialog's default
				// behaviour.
				return false;
			}
		});
		builder.create().show();
	}

	public void onBtnFoldClick(View view) {
		if (mIsOrderDetailsUnfold) {
			foldDetails();
		} else {
			unfoldDetails();
		}
	}

	public void onBtnPayMethodClick(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.color.transparent);
		builder.setTitle("支付方式");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.order_info_pay_metod_item, R.id.name,
				mPayMethodText);
		// which is the position in mPayMethodText and becomes mSelectedMethodIndex, which the View
		// overload of onBtnNextStepClick reads.
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setSelectedPayMethos(which);
			}

		});
		builder.show();
	}

	public void onBtnNextStepClick(View view) {
		// Maps the dialog selection: 0 account, 1 MoboT, 2 mobile bank, 3 ICBC. Any other index
		// does nothing.
		switch (mSelectedMethodIndex) {
		case 0:
			payFromMoAccPayment();// 移动帐号支付
			break;
		case 1:
			payFromMoboTPayment();// MoboT支付
			break;
		case 2:
			payFromMobileBankPayment();// 移动银行支付
			break;
		case 3:
			payFromICBCEPay();// 工行E支付
			break;
		default:

			break;
		}
	}

	public void onBtnNextStepClick(int index) {
		// Maps the list row position: 0 credit card, 1 savings card, 2 account, 3 mobile bank, 4
		// ICBC. Rows beyond 4 do nothing.
		switch (index) {
		case 0:
			quickpayFromCreditcard();// 银行卡支付
			break;
		case 1:
			quickpayFromSavecard();// 存折卡支付
			break;
		case 2:
			payFromMoAccPayment();// 移动帐号支付
			break;
		case 3:
			payFromMobileBankPayment();// 移动银行支付
			break;
		case 4:
			payFromICBCEPay();// 工行E支付
			break;
		default:

			break;
		}
	}

	private void setSelectedPayMethos(int index) {
		// index must be valid for both the pay_method and introduction arrays, or array access
		// throws.
		mPayMethod.setText(	getResources().getStringArray(R.array.pay_method)[index]);
		mSelectedMethodIndex = index;
		mPayMethodIntroduce.setText(mPayMethodTextIntroduce[index]);
	}

	// mPOS支付
	public void onMPOS(View v) {
		Intent intent = new Intent();
		intent.setClass(OrderInfoActivity.this, QuickPayCreditCardActivity.class);
		intent.putExtra(ORDER, mOrder);
		intent.putExtra("QIUCK_PAY_TYPE", QuickPaySelectBankActivity.QIUCK_PAY_TYPE_CREDIT_CARD);
		startActivityForResult(intent, REQUEST_CODE_QUICK_PAY_CREDIT_CARD);

	}

	@Override
	public void onBtnHelpClick(View view) {
		HelpActivity.show(this);
		super.onBtnHelpClick(view);
	}

	@Override
	public boolean hasHelp() {
		return true;
	}

	@Override
	public String getHelpText() {
		return "什么是Mo宝支付?";
	}

}
