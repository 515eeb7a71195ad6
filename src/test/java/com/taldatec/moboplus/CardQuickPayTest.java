/*
 * Drives the card quick-pay screens end to end against GatewayServer: the credit card screen
 * reached from row 0 of the order screen, the saved-card screen reached through the bank list, and
 * MPOSdemoActivity. Each test starts a new direct pay whose trade number ends in
 * System.nanoTime(), so orders from different runs stay apart on the server. The PayFlow helpers
 * open each screen from the intent the one before started, type into fields and press buttons. The
 * tests check the toast that blocks each bad send, read the SMS code the server recorded for the
 * mobile, and finally check the server's record of how the order was paid.
 */
package com.taldatec.moboplus;

import static com.taldatec.moboplus.PayFlow.await;
import static com.taldatec.moboplus.PayFlow.click;
import static com.taldatec.moboplus.PayFlow.directPay;
import static com.taldatec.moboplus.PayFlow.giveBack;
import static com.taldatec.moboplus.PayFlow.keyboard;
import static com.taldatec.moboplus.PayFlow.next;
import static com.taldatec.moboplus.PayFlow.open;
import static com.taldatec.moboplus.PayFlow.openSplash;
import static com.taldatec.moboplus.PayFlow.payResult;
import static com.taldatec.moboplus.PayFlow.row;
import static com.taldatec.moboplus.PayFlow.set;
import static com.taldatec.moboplus.PayFlow.sms;
import static com.taldatec.moboplus.PayFlow.text;
import static com.taldatec.moboplus.PayFlow.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taldatec.moboplus.params.DirectPayRequestParams;
import com.taldatec.moboplus.types.PayResult;
import com.taldatec.stubs.GatewayServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Card quick pay (CVN2), saved-card quick pay (card password) and the UPMP screen against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CardQuickPayTest {
	/** Credit card: expiry 1228, CVN2 123. */
	private static final String CREDIT_CARD = "4392250011223344", CREDIT_MOBILE = "13700137000";
	/** ICBC debit card: password 123456. */
	private static final String DEBIT_CARD = "6222020200112233445", DEBIT_MOBILE = "13800138000";

	@Rule
	public final TestRule screens = PayFlow.pausesScreens();

	@Test
	public void cardRowChecksSendsResendsAndPaysWithTheCvn2AndAWrongCodeKeepsTheSession() throws Exception {
		DirectPayRequestParams params = directPay("card-" + System.nanoTime());
		params.userBankNo = CREDIT_CARD;
		params.userMobileNo = CREDIT_MOBILE;
		// Splash, order screen and row 0 are chained, each open taking the intent the previous
		// screen started.
		QuickPayCreditCardActivity card = open(QuickPayCreditCardActivity.class,
				row(open(OrderInfoActivity.class, next(openSplash(params))), 0));
		// the merchant's card and mobile are filled in
		assertEquals(CREDIT_CARD, text(card, R.id.quick_pay_credit_card_number));
		assertEquals(CREDIT_MOBILE, text(card, R.id.quick_pay_credit_card_phone));

		// each rule refuses the send with its message
		refused(card, R.id.quick_pay_credit_card_number, "439225001122334", CREDIT_CARD, "银行卡号应为16至19位");
		// Month 13 fails the four-digit expiry check.
		refused(card, R.id.quick_pay_credit_card_validity, "1328", "1228", "有效期格式不正确，请输入4位数字，如0826");
		// Month 00 fails the same check.
		refused(card, R.id.quick_pay_credit_card_validity, "0028", "1228", "有效期格式不正确，请输入4位数字，如0826");
		// With a valid month the expiry passes, so the send stops at the CVN2 field, which is
		// still empty at this point.
		refused(card, R.id.quick_pay_credit_card_validity, "1235", "1228", "请输入卡背面的CVN2"); // a year after 2031 passes
		// Two digits are too short for a CVN2, so the send is refused with the hint about where
		// the digits are.
		type(card, R.id.quick_pay_credit_card_afterthree, "12");
		card.findViewById(R.id.send_dynamic_code).performClick();
		assertEquals("CVN2为卡背面签名栏末尾3位数字", ShadowToast.getTextOfLatestToast());
		// Typing 3 after 12 makes the three-digit CVN2, so every later check can pass.
		type(card, R.id.quick_pay_credit_card_afterthree, "3");
		// Ten digits fails the eleven-digit mobile rule.
		refused(card, R.id.quick_pay_credit_card_phone, "1370013700", CREDIT_MOBILE, "手机号应为11位数字");
		String first = sendCode(card, CREDIT_MOBILE);
		// Sending twice for the same card and mobile replaces the first code on the server, so the
		// first code must now fail.
		String resent = sendCode(card, CREDIT_MOBILE); // same card and mobile: a resend for the session

		// the replaced code is refused with the failure dialog; the session stays for the next try
		((CheckBox) card.findViewById(R.id.memorNO)).setChecked(true);
		set(card, R.id.dynamic_code, first);
		// The replaced code is refused; await polls because the gateway answer comes back
		// asynchronously.
		click(card, "确认支付");
		await(() -> failureDialogSays("您的短信验证码不正确"));
		// No result screen is started after the refusal, so the same screen can take the next
		// code.
		assertNull(shadowOf(card).getNextStartedActivity());
		set(card, R.id.dynamic_code, resent);
		click(card, "确认支付");
		// The intent the card screen started carries the PayResult for the result screen.
		Intent toResult = next(card);
		PayResult result = (PayResult) toResult.getSerializableExtra(PayResultActivity.TAG_PAY_RESULT);
		assertTrue(result.success);
		assertEquals("card " + CREDIT_CARD, GatewayServer.order(result.order.orderNo).get("paidBy"));
		// Because memorNO was checked, the card number is stored in the application's credit card
		// list.
		assertTrue(MoboPlusApplication.getApplication().getCreditCard().contains(CREDIT_CARD));

		// the result screen's exit goes back through the card screen
		PayResultActivity resultScreen = open(PayResultActivity.class, toResult);
		resultScreen.findViewById(R.id.exit).performClick();
		// giveBack hands the result screen's outcome back to the card screen, which then finishes
		// with its own result.
		giveBack(resultScreen, card, toResult);
		assertTrue(card.isFinishing());
		// The card screen returns result code 983041 and puts 983040 in its result intent, the
		// value the exit on the result screen produced.
		assertEquals(983041, shadowOf(card).getResultCode());
		assertEquals(983040, shadowOf(card).getResultIntent().getIntExtra(PayResultActivity.TAG_PAY_RESULT, 0));
	}

	@Test
	public void savedCardRowPaysWithTheCardPasswordAndListsTheRememberedCardNextTime() throws Exception {
		// A new order with its own trade prefix, opened up to the bank list.
		QuickPaySelectBankActivity banks = savedCardBanks("saved-");
		ListView list = (ListView) banks.findViewById(R.id.bank_list);
		// No header views means no card has been remembered yet.
		assertEquals(0, list.getHeaderViewsCount()); // none remembered yet
		// Position 0 of the bank list is picked.
		list.performItemClick(null, 0, 0); // 工商银行
		QuickPaySaveCardActivity pay = open(QuickPaySaveCardActivity.class, next(banks));
		set(pay, R.id.quick_pay_save_card_number, DEBIT_CARD);
		set(pay, R.id.quick_pay_save_card_phone, DEBIT_MOBILE);
		set(pay, R.id.dynamic_code, sendCode(pay, DEBIT_MOBILE));
		// The card password goes through the secure keyboard, not set().
		type(pay, R.id.quick_pay_save_card_pw, "123456");
		((CheckBox) pay.findViewById(R.id.memorNO)).setChecked(true);
		click(pay, "确认支付");
		// payResult gives the PayResult of the screen started after confirming.
		PayResult result = payResult(pay);
		assertTrue(result.success);
		assertEquals("card " + DEBIT_CARD, GatewayServer.order(result.order.orderNo).get("paidBy"));

		// next time the card is listed above the banks and fills in its number; a wrong password stays on the screen
		banks = savedCardBanks("remembered-");
		// The remembered card appears as a single row above the banks, labelled with bank name and
		// last four digits.
		LinearLayout remembered = (LinearLayout) banks.findViewById(R.id.historybanklayout);
		assertEquals(1, remembered.getChildCount());
		assertEquals("工商银行（尾号3445）", ((TextView) remembered.getChildAt(0).findViewById(R.id.bank_name)).getText().toString());
		remembered.getChildAt(0).performClick();
		// Picking the remembered row fills the card number on the next screen.
		pay = open(QuickPaySaveCardActivity.class, next(banks));
		assertEquals(DEBIT_CARD, text(pay, R.id.quick_pay_save_card_number));
		set(pay, R.id.quick_pay_save_card_phone, DEBIT_MOBILE);
		set(pay, R.id.dynamic_code, sendCode(pay, DEBIT_MOBILE));
		// A wrong card password for the second attempt.
		type(pay, R.id.quick_pay_save_card_pw, "654321");
		click(pay, "确认支付");
		// The password error arrives as a toast, and no result screen follows.
		await(() -> "账户支付密码校验失败".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(pay).getNextStartedActivity());
		// A long click on delete clears the keyboard input; without it the next typing would be
		// appended to the wrong password.
		keyboard(pay).findViewById(com.taldatec.mosecure.R.id.imgDelete).performLongClick();
		type(pay, R.id.quick_pay_save_card_pw, "123456");
		click(pay, "确认支付");
		assertTrue(payResult(pay).success);
	}

	@Test
	public void upmpScreenPaysItsOrderWithTheCvn2() throws Exception {
		// Only the order carried by the splash's intent is reused; MPOSdemoActivity gets it under
		// the ORDER extra.
		Intent toOrder = next(openSplash(directPay("upmp-" + System.nanoTime())));
		MPOSdemoActivity mpos = open(MPOSdemoActivity.class, new Intent(MoboPlusApplication.getApplication(), MPOSdemoActivity.class)
				.putExtra("ORDER", toOrder.getSerializableExtra("ORDER")));
		set(mpos, R.id.quick_pay_credit_card_number, CREDIT_CARD);
		set(mpos, R.id.quick_pay_credit_card_validity, "1228");
		set(mpos, R.id.quick_pay_credit_card_phone, CREDIT_MOBILE);
		// The same expiry rules hold on this screen.
		refused(mpos, R.id.quick_pay_credit_card_validity, "0028", "1228", "有效期格式不正确，请输入4位数字，如0826");
		refused(mpos, R.id.quick_pay_credit_card_validity, "1235", "1228", "请输入卡背面的CVN2"); // a year after 2031 passes
		type(mpos, R.id.quick_pay_credit_card_afterthree, "123");
		set(mpos, R.id.dynamic_code, sendCode(mpos, CREDIT_MOBILE));
		click(mpos, "确认支付");
		PayResult result = payResult(mpos);
		assertTrue(result.success);
		// The server records status "1" for the paid order.
		assertEquals("1", GatewayServer.order(result.order.orderNo).get("status"));
	}

	// ---- the screens

	/** Order screen of a new order; "more pay methods" shows row 1, which opens the bank list. */
	private static QuickPaySelectBankActivity savedCardBanks(String tradeNo) throws Exception {
		// The prefix plus System.nanoTime() keeps each trade number unique.
		OrderInfoActivity orderScreen = open(OrderInfoActivity.class,
				next(openSplash(directPay(tradeNo + System.nanoTime()))));
		// Row 1 is the one shown under "more pay methods".
		return open(QuickPaySelectBankActivity.class, row(orderScreen, 1));
	}

	/** Asks for a code and returns the one the gateway sent to the mobile. */
	private static String sendCode(Activity a, String mobile) throws Exception {
		// The code on record before the click is kept, to prove a new one was sent.
		String before = sms(mobile);
		// Counting toasts lets the wait end on the toast this click causes rather than an older
		// one.
		int toasts = ShadowToast.shownToastCount();
		a.findViewById(R.id.send_dynamic_code).performClick();
		await(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals("动态码已发送，请注意查收短信", ShadowToast.getTextOfLatestToast());
		String code = sms(mobile);
		// A new code must differ from the one before, or the send did not reach the server.
		assertNotEquals(before, code);
		return code;
	}

	/** A bad value in the field refuses the send with the message; then the good value is put back. */
	private static void refused(Activity a, int field, String bad, String good, String message) {
		set(a, field, bad);
		// The send button runs the field checks before contacting the server, so the refusal toast
		// appears at once.
		a.findViewById(R.id.send_dynamic_code).performClick();
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		set(a, field, good);
	}

	private static boolean failureDialogSays(String message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A missing or hidden dialog counts as not yet, so await keeps polling.
		return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
	}
}
