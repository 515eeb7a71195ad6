/*
 * Robolectric tests that walk the payment screens one at a time. Each screen is opened with open
 * from the intent next took from the screen before it, so every hop is visible to the test.
 * giveBack hands a finished screen's result to the one that started it, which lets result codes be
 * followed down the stack. The gateway server records how each order was paid, so the tests check
 * that record as well as what the screens show. Each test makes a direct-pay order with an id from
 * System.nanoTime, so no two tests share an order.
 */
package com.taldatec.moboplus;

import static com.taldatec.moboplus.PayFlow.await;
import static com.taldatec.moboplus.PayFlow.click;
import static com.taldatec.moboplus.PayFlow.directPay;
import static com.taldatec.moboplus.PayFlow.fetch;
import static com.taldatec.moboplus.PayFlow.giveBack;
import static com.taldatec.moboplus.PayFlow.next;
import static com.taldatec.moboplus.PayFlow.open;
import static com.taldatec.moboplus.PayFlow.openSplash;
import static com.taldatec.moboplus.PayFlow.payAndConfirm;
import static com.taldatec.moboplus.PayFlow.payResult;
import static com.taldatec.moboplus.PayFlow.row;
import static com.taldatec.moboplus.PayFlow.set;
import static com.taldatec.moboplus.PayFlow.sms;
import static com.taldatec.moboplus.PayFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.taldatec.moboplus.icbcepay.ICBCEPayActivity;
import com.taldatec.moboplus.mobilebankpay.PayActivity;
import com.taldatec.moboplus.mobilebankpay.SelectBankActivity;
import com.taldatec.moboplus.quickpay.QuickPayStep1Activity;
import com.taldatec.moboplus.quickpay.QuickPayStep2Activity;
import com.taldatec.moboplus.quickpay.QuickPayStep3Activity;
import com.taldatec.moboplus.types.Bank;
import com.taldatec.moboplus.types.BankAccount;
import com.taldatec.moboplus.types.CardType;
import com.taldatec.moboplus.types.Order;
import com.taldatec.moboplus.types.PayResult;
import com.taldatec.stubs.GatewayServer;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Mobile bank, pay result, ICBC e-pay and three-step quick pay against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BankPayFlowTest {
	/** ICBC debit card of 张三 in the gateway data. */
	private static final String CARD = "6222020200112233445";
	/**
	 * The number codes are sent to; sms reads the latest code the gateway holds for it.
	 */
	private static final String MOBILE = "13800138000";

	@Rule
	public final TestRule screens = PayFlow.pausesScreens();

	@Test
	public void bankPagePaidThenCompleteShowsSuccessAndExitHands983040ToTheCaller() throws Exception {
		// The id is new each run, so the gateway starts from an unpaid order.
		Activity splash = openSplash(directPay("bank-" + System.nanoTime()));
		Intent toOrder = next(splash);
		OrderInfoActivity orderScreen = open(OrderInfoActivity.class, toOrder);
		// Row 3 of the order screen leads to the bank selection; row 4, used in another test,
		// leads to the e-pay screen.
		Intent toSelect = row(orderScreen, 3);
		SelectBankActivity select = open(SelectBankActivity.class, toSelect);
		assertEquals("支付金额：12.50元", text(select, R.id.amount));
		Intent toPay = bank(select, "招商银行");
		PayActivity pay = open(PayActivity.class, toPay);

		// the bank page, as the WebView would show it; its pay link pays the order
		String page = shadowOf((WebView) pay.findViewById(R.id.web_view)).getLastLoadedUrl();
		// The pay link is found in the fetched HTML with a regex, which expects id before href in
		// that order.
		Matcher link = Pattern.compile("id=\"pay\" href=\"([^\"]+)\"").matcher(fetch(page));
		assertTrue(link.find());
		// The href is HTML-escaped, so &amp; becomes & again, and it is resolved against the
		// page's URL before being fetched as the WebView would follow it.
		fetch(new URL(new URL(page), link.group(1).replace("&amp;", "&")).toString());
		String orderNo = ((Order) toOrder.getSerializableExtra("ORDER")).orderNo;
		// The payment is in the gateway's record before the app is asked about it, so the result
		// below must be a success.
		assertEquals("mobile bank CMB", GatewayServer.order(orderNo).get("paidBy"));
		// one back press (key down and up) steps the page's history back once
		WebView web = (WebView) pay.findViewById(R.id.web_view);
		// Three history entries, so the page has somewhere to go back to.
		for (String step : new String[] { page, page + "&step=1", page + "&step=2" })
			shadowOf(web).pushEntryToHistory(step);
		// the shadow WebView hands keys to no listener: its key listener gets them as a WebView would
		View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
		// Both key down and key up are sent; the single goBack below shows that the pair navigates
		// only once.
		keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(web).getGoBackInvocations());

		// The finished button, found by its label, leads to the result screen with a successful
		// PAY_RESULT, since the order is paid.
		click(pay, "支付完成");
		Intent toResult = next(pay);
		assertTrue(((PayResult) toResult.getSerializableExtra("PAY_RESULT")).success);
		PayResultActivity result = open(PayResultActivity.class, toResult);
		assertEquals(View.VISIBLE, result.findViewById(R.id.pay_result_success).getVisibility());
		// On success the result screen shows its success panel and hides repay.
		assertEquals(View.GONE, result.findViewById(R.id.repay).getVisibility());
		assertEquals("您已成功支付 12.50 元", text(result, R.id.pay_message));
		assertEquals("2024-01-05", text(result, R.id.order_date));

		// exit: 983041 with PAY_RESULT 983040 closes every screen up to the splash, which tells the caller
		result.findViewById(R.id.exit).performClick();
		assertEquals(983040, shadowOf(result).getResultIntent().getIntExtra("PAY_RESULT", -1));
		// Results are handed down in stack order, top first, each with the intent that opened the
		// screen, as the system would deliver them.
		giveBack(result, pay, toResult);
		giveBack(pay, select, toPay);
		giveBack(select, orderScreen, toSelect);
		giveBack(orderScreen, splash, toOrder);
		assertTrue(splash.isFinishing());
		// The splash finishes with the pay result as its own result code.
		assertEquals(983040, shadowOf(splash).getResultCode());
		int broadcast = -1;
		// The last PAY_RESULT broadcast wins; -1 stays if none was sent.
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ("PAY_RESULT".equals(sent.getAction()))
				broadcast = sent.getIntExtra("RESULT_CODE", -1);
		assertEquals(983040, broadcast);
	}

	@Test
	public void unpaidCompleteFailsAndRepayReturnsToTheOrderScreen_chooseOtherGives983043() throws Exception {
		// A fresh order that nothing in this test pays.
		OrderInfoActivity orderScreen = open(OrderInfoActivity.class,
				next(openSplash(directPay("unpaid-" + System.nanoTime()))));
		Intent toSelect = row(orderScreen, 3);
		SelectBankActivity select = open(SelectBankActivity.class, toSelect);
		Intent toPay = bank(select, "建设银行");
		PayActivity pay = open(PayActivity.class, toPay);

		click(pay, "支付完成"); // the bank page's pay link was not followed
		Intent toResult = next(pay);
		PayResult failed = (PayResult) toResult.getSerializableExtra("PAY_RESULT");
		assertFalse(failed.success);
		// -1 is the failed code this path gives for an order left unpaid.
		assertEquals(-1, failed.failedCode);
		PayResultActivity result = open(PayResultActivity.class, toResult);
		assertEquals(View.VISIBLE, result.findViewById(R.id.pay_result_defeat).getVisibility());
		// A failure shows the defeat panel and hides exit; the message offers paying again or
		// another method.
		assertEquals(View.GONE, result.findViewById(R.id.exit).getVisibility());
		assertEquals("本次支付未成功，您可以重新支付或选择其他支付方式", text(result, R.id.pay_message));

		// repay: 983042 closes the bank page and bank selection, the order screen stays to pay again
		result.findViewById(R.id.repay).performClick();
		// Repay sets its own code as the result code, not in an extra as exit does.
		assertEquals(983042, shadowOf(result).getResultCode());
		giveBack(result, pay, toResult);
		giveBack(pay, select, toPay);
		giveBack(select, orderScreen, toSelect);
		assertFalse(orderScreen.isFinishing());

		// choose other: 983043 closes the bank page and bank selection
		toSelect = row(orderScreen, 3);
		// The same order screen opens a new bank selection, so it still works after the repay
		// round.
		select = open(SelectBankActivity.class, toSelect);
		toPay = bank(select, "中国银行");
		pay = open(PayActivity.class, toPay);
		click(pay, "选择其他银行");
		// The bank page sets 983043 itself, and the bank selection passes the same code on
		// unchanged.
		assertEquals(983043, shadowOf(pay).getResultCode());
		giveBack(pay, select, toPay);
		assertEquals(983043, shadowOf(select).getResultCode());
		giveBack(select, orderScreen, toSelect);
		assertFalse(orderScreen.isFinishing());
	}

	@Test
	public void icbcEPaySendsACodeAndPaysAfterTheConfirmDialog() throws Exception {
		Intent toOrder = next(openSplash(directPay("icbc-" + System.nanoTime())));
		// Row 4 of the order screen opens the e-pay screen.
		ICBCEPayActivity ePay = open(ICBCEPayActivity.class, row(open(OrderInfoActivity.class, toOrder), 4));
		set(ePay, R.id.card_number, CARD);
		set(ePay, R.id.mobile, MOBILE);
		// The code request runs off the main thread; await waits until the toast confirms it was
		// sent.
		ePay.findViewById(R.id.send_dynamic_code).performClick();
		await(() -> "动态码已发送，请注意查收短信".equals(ShadowToast.getTextOfLatestToast()));

		set(ePay, R.id.synamic_code, sms(MOBILE));
		// payAndConfirm taps pay and returns the confirm dialog, whose message must name the card
		// number and amount.
		AlertDialog confirm = payAndConfirm(ePay);
		assertEquals("确认使用工商银行卡" + CARD + "支付12.50元？", ((TextView) shadowOf(confirm).getView()).getText().toString());
		// payResult gives the PAY_RESULT the screen went on with.
		PayResult result = payResult(ePay);
		assertTrue(result.success);
		assertEquals("12.50", result.order.amt);
		String orderNo = ((Order) toOrder.getSerializableExtra("ORDER")).orderNo;
		// The gateway records card payments as "card" followed by the card number.
		assertEquals("card " + CARD, GatewayServer.order(orderNo).get("paidBy"));
	}

	@Test
	public void threeStepQuickPayTakesBankCardTypeHolderAndAResentCode() throws Exception {
		// Only the order is taken from the splash; step 1 is then started directly, with the order
		// in its ORDER extra.
		Order order = (Order) next(openSplash(directPay("steps-" + System.nanoTime()))).getSerializableExtra("ORDER");
		QuickPayStep1Activity step1 = open(QuickPayStep1Activity.class,
				new Intent(RuntimeEnvironment.getApplication(), QuickPayStep1Activity.class).putExtra("ORDER", order));
		assertEquals("支付金额：12.50 元", text(step1, R.id.amount));
		// Card type and bank are picked from list dialogs, the first item of each.
		step1.findViewById(R.id.btn_select_card_type).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 借记卡
		step1.findViewById(R.id.btn_select_bank).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 工商银行
		click(step1, "下一步");

		QuickPayStep2Activity step2 = open(QuickPayStep2Activity.class, next(step1));
		// Step 2 shows both picks from step 1 on one line.
		assertEquals("卡类型：借记卡　银行：工商银行", text(step2, R.id.card_type_bank_name));
		set(step2, R.id.card_number, CARD);
		set(step2, R.id.user_name, "张三");
		set(step2, R.id.mobile, MOBILE);
		click(step2, "下一步");

		QuickPayStep3Activity step3 = open(QuickPayStep3Activity.class, next(step2));
		assertEquals("持卡人：张三", text(step3, R.id.name));
		// the screen's show passes what the screen reads
		Intent shown = step3.getIntent();
		// The extras read back from the running step 3 are passed to show, and the screen it
		// starts is opened to check that the holder name survives the round trip.
		QuickPayStep3Activity.show(step2, order, (Bank) shown.getSerializableExtra("BANK"),
				(CardType) shown.getSerializableExtra("CARD_TYPE"), shown.getStringExtra("SESSION_ID"),
				(BankAccount) shown.getSerializableExtra("ACCOUNT"));
		assertEquals("持卡人：张三", text(open(QuickPayStep3Activity.class, shadowOf(step2).getNextStartedActivity()), R.id.name));
		// The first code, kept to tell when the resend has delivered a new one.
		String first = sms(MOBILE);
		step3.findViewById(R.id.send_dynamic_code).performClick(); // resend, without waiting out its countdown
		// Waits until the gateway holds a different code for the number.
		await(() -> !first.equals(sms(MOBILE)));
		set(step3, R.id.synamic_code, sms(MOBILE));
		// The resent code is the one entered, so paying also shows that it replaced the first.
		payAndConfirm(step3);
		PayResult result = payResult(step3);
		assertTrue(result.success);
		// The card used in step 2 is what the gateway records.
		assertEquals("card " + CARD, GatewayServer.order(order.orderNo).get("paidBy"));
	}

	// ---- the screens, as the payer goes through them

	/** Taps a bank on the bank selection; returns the bank page it opens once the gateway gave the pay URL. */
	private static Intent bank(SelectBankActivity select, String name) throws InterruptedException {
		click(select, name);
		Intent toPay = next(select);
		// The bank tap must start the bank page and no other screen.
		assertEquals(PayActivity.class.getName(), toPay.getComponent().getClassName());
		return toPay;
	}
}
