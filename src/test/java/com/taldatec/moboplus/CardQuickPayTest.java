package com.taldatec.moboplus;

import static com.taldatec.moboplus.PayFlow.directPay;
import static com.taldatec.moboplus.PayFlow.next;
import static com.taldatec.moboplus.PayFlow.open;
import static com.taldatec.moboplus.PayFlow.payIntent;
import static com.taldatec.moboplus.PayFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.broad.DynamicKeyboard;
import com.taldatec.moboplus.params.DirectPayRequestParams;
import com.taldatec.moboplus.types.PayResult;
import com.taldatec.mosecure.MoSecure;
import com.taldatec.stubs.GatewayServer;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J5 (card quick pay, CVN2), J6 (saved-card quick pay, card password) and J12 (UPMP screen) against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CardQuickPayTest {
	/** Credit card: expiry 1228, CVN2 123. */
	private static final String CREDIT_CARD = "4392250011223344", CREDIT_MOBILE = "13700137000";
	/** ICBC debit card: password 123456. */
	private static final String DEBIT_CARD = "6222020200112233445", DEBIT_MOBILE = "13800138000";

	private static String sBase;

	@BeforeClass
	public static void startGateway() {
		sBase = GatewayServer.start();
	}

	@Before
	public void pointModuleAtGateway() {
		// the sandbox may have read Constants before the gateway started
		MoSecure.initialize(sBase, sBase + "req?method=MOBO_PLUS_KB_ENCRYPTION_GET");
	}

	@Test
	public void cardRowChecksSendsResendsAndPaysWithTheCvn2AndAWrongCodeKeepsTheSession() throws Exception {
		DirectPayRequestParams params = directPay("J5-" + System.nanoTime());
		params.userBankNo = CREDIT_CARD;
		params.userMobileNo = CREDIT_MOBILE;
		OrderInfoActivity orderScreen = open(OrderInfoActivity.class,
				next(open(SplashActivity.class, payIntent("DIRECT_PAY", "DIRECT_PAY_PARAMS", params))));
		((ViewGroup) orderScreen.findViewById(R.id.paylayout)).getChildAt(0).performClick();
		QuickPayCreditCardActivity card = open(QuickPayCreditCardActivity.class, next(orderScreen));
		// the merchant's card and mobile are filled in
		assertEquals(CREDIT_CARD, text(card, R.id.quick_pay_credit_card_number));
		assertEquals(CREDIT_MOBILE, text(card, R.id.quick_pay_credit_card_phone));

		// each rule refuses the send with its message
		refused(card, R.id.quick_pay_credit_card_number, "439225001122334", CREDIT_CARD, "银行卡号应为16至19位");
		refused(card, R.id.quick_pay_credit_card_validity, "1328", "1228", "有效期格式不正确，请输入4位数字，如0826");
		type(card, R.id.quick_pay_credit_card_afterthree, "12");
		card.findViewById(R.id.send_dynamic_code).performClick();
		assertEquals("CVN2为卡背面签名栏末尾3位数字", ShadowToast.getTextOfLatestToast());
		type(card, R.id.quick_pay_credit_card_afterthree, "3");
		refused(card, R.id.quick_pay_credit_card_phone, "1370013700", CREDIT_MOBILE, "手机号应为11位数字");
		String first = sendCode(card, CREDIT_MOBILE);
		String resent = sendCode(card, CREDIT_MOBILE); // same card and mobile: a resend for the session

		// the replaced code is refused with the failure dialog; the session stays for the next try
		((CheckBox) card.findViewById(R.id.memorNO)).setChecked(true);
		set(card, R.id.dynamic_code, first);
		pay(card);
		await(() -> failureDialogSays("您的短信验证码不正确"));
		assertNull(shadowOf(card).getNextStartedActivity());
		set(card, R.id.dynamic_code, resent);
		pay(card);
		Intent toResult = next(card);
		PayResult result = (PayResult) toResult.getSerializableExtra(PayResultActivity.TAG_PAY_RESULT);
		assertTrue(result.success);
		assertEquals("card " + CREDIT_CARD, GatewayServer.order(result.order.orderNo).get("paidBy"));
		assertTrue(MoboPlusApplication.getApplication().getCreditCard().contains(CREDIT_CARD));

		// the result screen's exit goes back through the card screen
		PayResultActivity resultScreen = open(PayResultActivity.class, toResult);
		resultScreen.findViewById(R.id.exit).performClick();
		shadowOf(card).receiveResult(toResult, shadowOf(resultScreen).getResultCode(), shadowOf(resultScreen).getResultIntent());
		assertTrue(card.isFinishing());
		assertEquals(983041, shadowOf(card).getResultCode());
		assertEquals(983040, shadowOf(card).getResultIntent().getIntExtra(PayResultActivity.TAG_PAY_RESULT, 0));
	}

	@Test
	public void savedCardRowPaysWithTheCardPasswordAndListsTheRememberedCardNextTime() throws Exception {
		QuickPaySelectBankActivity banks = savedCardBanks("J6a");
		ListView list = (ListView) banks.findViewById(R.id.bank_list);
		assertEquals(0, list.getHeaderViewsCount()); // none remembered yet
		list.performItemClick(null, 0, 0); // 工商银行
		QuickPaySaveCardActivity pay = open(QuickPaySaveCardActivity.class, next(banks));
		set(pay, R.id.quick_pay_save_card_number, DEBIT_CARD);
		set(pay, R.id.quick_pay_save_card_phone, DEBIT_MOBILE);
		set(pay, R.id.dynamic_code, sendCode(pay, DEBIT_MOBILE));
		type(pay, R.id.quick_pay_save_card_pw, "123456");
		((CheckBox) pay.findViewById(R.id.memorNO)).setChecked(true);
		pay(pay);
		PayResult result = (PayResult) next(pay).getSerializableExtra(PayResultActivity.TAG_PAY_RESULT);
		assertTrue(result.success);
		assertEquals("card " + DEBIT_CARD, GatewayServer.order(result.order.orderNo).get("paidBy"));

		// next time the card is listed above the banks and fills in its number; a wrong password stays on the screen
		banks = savedCardBanks("J6b");
		LinearLayout remembered = (LinearLayout) banks.findViewById(R.id.historybanklayout);
		assertEquals(1, remembered.getChildCount());
		assertEquals("工商银行（尾号3445）", ((TextView) remembered.getChildAt(0).findViewById(R.id.bank_name)).getText().toString());
		remembered.getChildAt(0).performClick();
		pay = open(QuickPaySaveCardActivity.class, next(banks));
		assertEquals(DEBIT_CARD, text(pay, R.id.quick_pay_save_card_number));
		set(pay, R.id.quick_pay_save_card_phone, DEBIT_MOBILE);
		set(pay, R.id.dynamic_code, sendCode(pay, DEBIT_MOBILE));
		type(pay, R.id.quick_pay_save_card_pw, "654321");
		pay(pay);
		await(() -> "账户支付密码校验失败".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(pay).getNextStartedActivity());
		keyboard(pay).findViewById(com.taldatec.mosecure.R.id.imgDelete).performLongClick();
		type(pay, R.id.quick_pay_save_card_pw, "123456");
		pay(pay);
		assertTrue(((PayResult) next(pay).getSerializableExtra(PayResultActivity.TAG_PAY_RESULT)).success);
	}

	@Test
	public void upmpScreenPaysItsOrderWithTheCvn2() throws Exception {
		Intent toOrder = next(open(SplashActivity.class, payIntent("DIRECT_PAY", "DIRECT_PAY_PARAMS", directPay("J12-" + System.nanoTime()))));
		MPOSdemoActivity mpos = open(MPOSdemoActivity.class, new Intent(MoboPlusApplication.getApplication(), MPOSdemoActivity.class)
				.putExtra("ORDER", toOrder.getSerializableExtra("ORDER")));
		set(mpos, R.id.quick_pay_credit_card_number, CREDIT_CARD);
		set(mpos, R.id.quick_pay_credit_card_validity, "1228");
		set(mpos, R.id.quick_pay_credit_card_phone, CREDIT_MOBILE);
		type(mpos, R.id.quick_pay_credit_card_afterthree, "123");
		set(mpos, R.id.dynamic_code, sendCode(mpos, CREDIT_MOBILE));
		pay(mpos);
		PayResult result = (PayResult) next(mpos).getSerializableExtra(PayResultActivity.TAG_PAY_RESULT);
		assertTrue(result.success);
		assertEquals("1", GatewayServer.order(result.order.orderNo).get("status"));
	}

	// ---- the screens

	/** Order screen of a new order; "more pay methods" shows row 1, which opens the bank list. */
	private static QuickPaySelectBankActivity savedCardBanks(String tradeNo) throws Exception {
		OrderInfoActivity orderScreen = open(OrderInfoActivity.class,
				next(open(SplashActivity.class, payIntent("DIRECT_PAY", "DIRECT_PAY_PARAMS", directPay(tradeNo + System.nanoTime())))));
		find(orderScreen.getWindow().getDecorView(), Button.class, "更多支付方式").performClick();
		View row = ((ViewGroup) orderScreen.findViewById(R.id.paylayout)).getChildAt(1);
		assertEquals(View.VISIBLE, row.getVisibility());
		row.performClick();
		return open(QuickPaySelectBankActivity.class, next(orderScreen));
	}

	/** Asks for a code and returns the one the gateway sent to the mobile. */
	private static String sendCode(Activity a, String mobile) throws Exception {
		String before = sms(mobile);
		int toasts = ShadowToast.shownToastCount();
		a.findViewById(R.id.send_dynamic_code).performClick();
		await(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals("动态码已发送，请注意查收短信", ShadowToast.getTextOfLatestToast());
		String code = sms(mobile);
		assertNotEquals(before, code);
		return code;
	}

	/** A bad value in the field refuses the send with the message; then the good value is put back. */
	private static void refused(Activity a, int field, String bad, String good, String message) {
		set(a, field, bad);
		a.findViewById(R.id.send_dynamic_code).performClick();
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		set(a, field, good);
	}

	private static void pay(Activity a) {
		find(a.getWindow().getDecorView(), Button.class, "确认支付").performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean failureDialogSays(String message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
	}

	// ---- plumbing

	private static void set(Activity a, int id, String value) {
		((TextView) a.findViewById(id)).setText(value);
	}

	/** Clicks the secure keyboard's keys for the text, switching its pages as needed. */
	private static void type(Activity a, int field, String text) {
		a.findViewById(field).performClick();
		DynamicKeyboard kb = keyboard(a);
		for (char c : text.toCharArray()) {
			for (int i = 0; ; i++) {
				Button key = find(kb, Button.class, String.valueOf(c));
				if (key != null) {
					key.performClick();
					break;
				}
				assertTrue("no key " + c, i < 4);
				kb.findViewById(i % 2 == 0 ? com.taldatec.mosecure.R.id.imgShift : com.taldatec.mosecure.R.id.imgCapsLock).performClick();
			}
		}
	}

	private static DynamicKeyboard keyboard(Activity a) {
		return find(a.getWindow().getDecorView(), DynamicKeyboard.class, null);
	}

	/** The first view of the type (with the text, if given), depth first. */
	private static <T extends View> T find(View v, Class<T> type, String text) {
		if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString())))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type, text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The last SMS code the gateway sent to the mobile, or null. */
	private static String sms(String mobile) throws Exception {
		try (InputStream in = new URL(sBase + "sms?mobile=" + mobile).openStream()) {
			return new String(in.readAllBytes(), "UTF-8").trim();
		} catch (FileNotFoundException none) {
			return null;
		}
	}

	/** Runs the main looper (and its clock) while background tasks finish, for at most about 10 s. */
	private static void await(BooleanSupplier done) {
		boolean ok = done.getAsBoolean();
		for (int i = 0; i < 1000 && !ok; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			ok = done.getAsBoolean();
		}
		assertTrue(ok);
	}
}
