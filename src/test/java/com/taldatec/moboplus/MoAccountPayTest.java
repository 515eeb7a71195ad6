package com.taldatec.moboplus;

import static com.taldatec.moboplus.PayFlow.directPay;
import static com.taldatec.moboplus.PayFlow.next;
import static com.taldatec.moboplus.PayFlow.open;
import static com.taldatec.moboplus.PayFlow.payIntent;
import static com.taldatec.moboplus.PayFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.widget.EditText;
import android.widget.TextView;

import com.android.broad.DynamicKeyboard;
import com.taldatec.moboplus.mobotpay.MoboTPayStep1Activity;
import com.taldatec.moboplus.mobotpay.MoboTPayStep2Activity;
import com.taldatec.moboplus.params.DirectPayRequestParams;
import com.taldatec.moboplus.types.PayResult;
import com.taldatec.stubs.GatewayServer;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J7 (Mo account: balance or Mo card row) and J8 (MoboT), passwords typed on the secure keyboard, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MoAccountPayTest {
	/** Needs an SMS code; cards ICBC ...3445 (main) and CMB ...3344. */
	private static final String ACCOUNT = "13800138000";
	/** Balance 5.00, no SMS. */
	private static final String POOR = "13900139000";

	private static String sBase;

	@BeforeClass
	public static void startGateway() {
		sBase = GatewayServer.start();
	}

	@Test
	public void balancePayTakesTheAmountAndTheRememberedNameIsRefilled() throws Exception {
		MoboPlusApplication.CachedUserName names = MoboPlusApplication.getApplication().getCachedUserName();
		names.add(POOR); // remembered earlier
		names.saveCachedPhoneNumber();
		ActivityController<OrderInfoActivity> orderScreen = orderScreen("12.50");
		LoginV130Activity login = moAccountLogin(orderScreen.get());
		logIn(login, ACCOUNT, "login123", true);
		MoAccPayV130Activity moAcc = moAccount(orderScreen.get(), login);
		BigDecimal before = balance(moAcc);

		moAcc.findViewById(R.id.accpay_balance).performClick();
		MoAccPayActivity pay = open(MoAccPayActivity.class, next(moAcc));
		assertEquals(View.VISIBLE, pay.findViewById(R.id.dynamic_code_section).getVisibility());
		String code = sms(ACCOUNT);
		EditText codeField = (EditText) pay.findViewById(R.id.dynamic_code);
		codeField.setText(code.equals("000000") ? "111111" : "000000");
		type(pay, "pay12345");
		payAndConfirm(pay);
		await(() -> "您的短信验证码不正确".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(pay).getNextStartedActivity());
		codeField.setText(code);
		payAndConfirm(pay);
		PayResult result = payResult(pay);
		assertTrue(result.success);
		assertEquals("1", GatewayServer.order(result.order.orderNo).get("status"));
		orderScreen.destroy(); // leaving the order screen drops the login

		// next time the last remembered name is filled in, and the balance is lower by the amount
		orderScreen = orderScreen("1.00");
		login = moAccountLogin(orderScreen.get());
		assertEquals(ACCOUNT, text(login, R.id.username));
		assertTrue(((CheckBox) login.findViewById(R.id.memorPw)).isChecked());
		logIn(login, null, "login123", true);
		assertEquals(before.subtract(new BigDecimal("12.50")), balance(moAccount(orderScreen.get(), login)));
	}

	@Test
	public void moCardRowPaysWithThatCardAndAWrongPayPasswordClearsTheKeyboard() throws Exception {
		OrderInfoActivity orderScreen = orderScreen("9.90").get();
		LoginV130Activity login = moAccountLogin(orderScreen);
		logIn(login, ACCOUNT, "login123", false);
		MoAccPayV130Activity moAcc = moAccount(orderScreen, login);
		ViewGroup cards = (ViewGroup) moAcc.findViewById(R.id.cards_layout);
		assertEquals(2, cards.getChildCount());

		cards.getChildAt(1).performClick();
		MoboTPayStep2Activity step2 = open(MoboTPayStep2Activity.class, next(moAcc));
		assertTrue(text(step2, R.id.bank_card_info).contains("3344"));
		type(step2, "pay99999");
		payAndConfirm(step2);
		await(() -> "账户支付密码校验失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", keyboard(step2).getInput());
		assertEquals("", text(step2, R.id.password));
		assertNull(shadowOf(step2).getNextStartedActivity());

		type(step2, "pay12345");
		payAndConfirm(step2);
		PayResult result = payResult(step2);
		assertTrue(result.success);
		assertEquals("Mo card 6225880211223344", GatewayServer.order(result.order.orderNo).get("paidBy"));
	}

	@Test
	public void moboTPayLogsInPreselectsTheMainCardAndPaysWithTheChosenOne() throws Exception {
		OrderInfoActivity orderScreen = orderScreen("8.80").get();
		orderScreen.findViewById(R.id.pay_method).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // MoboT in onBtnNextStepClick(View)
		button(orderScreen, "下一步").performClick();
		Intent loginIntent = next(orderScreen);
		LoginActivity login = open(LoginActivity.class, loginIntent);
		logIn(login, ACCOUNT, "login123", false);
		assertNull(next(login));
		shadowOf(orderScreen).receiveResult(loginIntent, shadowOf(login).getResultCode(), null);

		MoboTPayStep1Activity step1 = open(MoboTPayStep1Activity.class, next(orderScreen));
		Button card = (Button) step1.findViewById(R.id.bank_card_info);
		assertTrue(card.getText().toString().contains("3445"));
		card.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(card.getText().toString().contains("3344"));
		step1.findViewById(R.id.btn_next_step).performClick();
		MoboTPayStep2Activity step2 = open(MoboTPayStep2Activity.class, next(step1));
		type(step2, "pay12345");
		payAndConfirm(step2);
		PayResult result = payResult(step2);
		assertTrue(result.success);
		assertEquals("Mo card 6225880211223344", GatewayServer.order(result.order.orderNo).get("paidBy"));
	}

	@Test
	public void wrongLoginPasswordStaysWithTheGatewayMessageAndAShortBalanceShowsTheLackText() throws Exception {
		OrderInfoActivity orderScreen = orderScreen("12.50").get();
		LoginV130Activity login = moAccountLogin(orderScreen);
		logIn(login, POOR, "lisi9999", false);
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("登录账号或密码不正确", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());

		keyboard(login).findViewById(com.taldatec.mosecure.R.id.imgDelete).performLongClick();
		logIn(login, null, "lisi1234", false);
		MoAccPayV130Activity moAcc = moAccount(orderScreen, login);
		assertEquals(View.GONE, moAcc.findViewById(R.id.accpay_balance).getVisibility());
		String lack = text(moAcc, R.id.accpay_info_balance_lack);
		assertTrue(lack, lack.contains("5.00") && lack.contains("不足以支付"));
	}

	// ---- the screens, as the payer goes through them

	/** A merchant's direct pay through the splash, up to the order screen. */
	private static ActivityController<OrderInfoActivity> orderScreen(String amt) throws Exception {
		DirectPayRequestParams p = directPay("J7-" + System.nanoTime());
		p.amt = amt;
		Intent toOrder = next(open(SplashActivity.class, payIntent("DIRECT_PAY", "DIRECT_PAY_PARAMS", p)));
		return Robolectric.buildActivity(OrderInfoActivity.class, toOrder).setup();
	}

	/** Row 2 ("Mo账户支付", under "more pay methods") opens the Mo account login. */
	private static LoginV130Activity moAccountLogin(OrderInfoActivity orderScreen) throws Exception {
		button(orderScreen, "更多支付方式").performClick();
		((ViewGroup) orderScreen.findViewById(R.id.paylayout)).getChildAt(2).performClick();
		return open(LoginV130Activity.class, next(orderScreen));
	}

	/** Types the password on the secure keyboard and logs in; name null keeps the one shown. */
	private static void logIn(Activity login, String name, String password, boolean remember) {
		if (name != null)
			((TextView) login.findViewById(R.id.username)).setText(name);
		((CheckBox) login.findViewById(R.id.memorPw)).setChecked(remember);
		type(login, password);
		button(login, "登录").performClick();
	}

	/** The login's result goes back to the order screen, which opens the Mo account screen; its cards are listed. */
	private static MoAccPayV130Activity moAccount(OrderInfoActivity orderScreen, Activity login) throws Exception {
		assertNull(next(login));
		shadowOf(orderScreen).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
		MoAccPayV130Activity moAcc = open(MoAccPayV130Activity.class, next(orderScreen));
		ViewGroup cards = (ViewGroup) moAcc.findViewById(R.id.cards_layout);
		await(() -> cards.getChildCount() > 0);
		return moAcc;
	}

	private static BigDecimal balance(MoAccPayV130Activity moAcc) {
		Matcher m = Pattern.compile("[0-9]+\\.[0-9]+").matcher(text(moAcc, R.id.accpay_info));
		assertTrue(m.find());
		return new BigDecimal(m.group());
	}

	/** Clicks the keys whose labels are the wanted characters, switching case and pages as needed. */
	private static void type(Activity a, String text) {
		a.findViewById(R.id.password).performClick();
		DynamicKeyboard kb = keyboard(a);
		for (char c : text.toCharArray()) {
			for (int i = 0; ; i++) {
				Button key = button(kb, String.valueOf(c));
				if (key != null) {
					key.performClick();
					break;
				}
				assertTrue("no key " + c, i < 4);
				kb.findViewById(i % 2 == 0 ? com.taldatec.mosecure.R.id.imgCapsLock : com.taldatec.mosecure.R.id.imgShift).performClick();
			}
		}
	}

	/** The pay button, then the confirm dialog's positive button. */
	private static void payAndConfirm(Activity a) {
		button(a, "确认支付").performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm.isShowing());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static PayResult payResult(Activity a) throws Exception {
		Intent started = next(a);
		assertEquals(PayResultActivity.class.getName(), started.getComponent().getClassName());
		return (PayResult) started.getSerializableExtra(PayResultActivity.TAG_PAY_RESULT);
	}

	// ---- plumbing

	private static DynamicKeyboard keyboard(Activity a) {
		return find(a.getWindow().getDecorView(), DynamicKeyboard.class, null);
	}

	private static Button button(Activity a, String text) {
		Button b = button(a.getWindow().getDecorView(), text);
		assertTrue(text, b != null);
		return b;
	}

	private static Button button(View root, String text) {
		return find(root, Button.class, text);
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

	/** The last SMS code the gateway sent to the mobile. */
	private static String sms(String mobile) throws Exception {
		InputStream in = new URL(sBase + "sms?mobile=" + mobile).openStream();
		try {
			return new String(in.readAllBytes(), "UTF-8").trim();
		} finally {
			in.close();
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
