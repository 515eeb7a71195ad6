/*
 * Drives Mo account payment against GatewayServer. Row 2 of the order screen opens
 * LoginV130Activity; its result is handed back to the order screen, which starts
 * MoAccPayV130Activity listing the balance and the Mo cards, and from there balance pay goes
 * through MoAccPayActivity and a card row through MoboTPayStep2Activity. The MoboT choice in the
 * pay-method dialog goes through LoginActivity and MoboTPayStep1Activity instead. Passwords are
 * typed on the secure keyboard, SMS codes are read from the server, and remembered login names are
 * kept in the application's CachedUserName, so what one order screen saves is seen by the next.
 */
package com.taldatec.moboplus;

import static com.taldatec.moboplus.PayFlow.await;
import static com.taldatec.moboplus.PayFlow.click;
import static com.taldatec.moboplus.PayFlow.directPay;
import static com.taldatec.moboplus.PayFlow.keyboard;
import static com.taldatec.moboplus.PayFlow.next;
import static com.taldatec.moboplus.PayFlow.open;
import static com.taldatec.moboplus.PayFlow.openSplash;
import static com.taldatec.moboplus.PayFlow.payAndConfirm;
import static com.taldatec.moboplus.PayFlow.payResult;
import static com.taldatec.moboplus.PayFlow.row;
import static com.taldatec.moboplus.PayFlow.set;
import static com.taldatec.moboplus.PayFlow.sms;
import static com.taldatec.moboplus.PayFlow.text;
import static com.taldatec.moboplus.PayFlow.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.taldatec.moboplus.mobotpay.MoboTPayStep1Activity;
import com.taldatec.moboplus.mobotpay.MoboTPayStep2Activity;
import com.taldatec.moboplus.params.DirectPayRequestParams;
import com.taldatec.moboplus.types.BankCard;
import com.taldatec.moboplus.types.PayResult;
import com.taldatec.stubs.GatewayServer;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Mo account (balance or Mo card row) and MoboT pay, passwords typed on the secure keyboard, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MoAccountPayTest {
	/** Needs an SMS code; cards ICBC ...3445 (main) and CMB ...3344. */
	private static final String ACCOUNT = "13800138000";
	/** Balance 5.00, no SMS. */
	private static final String POOR = "13900139000";

	@Rule
	public final TestRule screens = PayFlow.pausesScreens();

	@Test
	public void balancePayTakesTheAmountAndTheRememberedNameIsRefilled() throws Exception {
		// A name is saved before the test so the drop-down later holds two entries.
		MoboPlusApplication.CachedUserName names = MoboPlusApplication.getApplication().getCachedUserName();
		names.add(POOR); // remembered earlier
		names.saveCachedPhoneNumber();
		ActivityController<OrderInfoActivity> orderScreen = orderScreen("12.50");
		LoginV130Activity login = moAccountLogin(orderScreen.get());
		logIn(login, ACCOUNT, "login123", true);
		MoAccPayV130Activity moAcc = moAccount(orderScreen.get(), login);
		// The balance before paying, to compare after the second order.
		BigDecimal before = balance(moAcc);

		moAcc.findViewById(R.id.accpay_balance).performClick();
		MoAccPayActivity pay = open(MoAccPayActivity.class, next(moAcc));
		// This account needs an SMS code, so the code section is shown.
		assertEquals(View.VISIBLE, pay.findViewById(R.id.dynamic_code_section).getVisibility());
		String code = sms(ACCOUNT);
		EditText codeField = (EditText) pay.findViewById(R.id.dynamic_code);
		// Whichever fixed code differs from the real one is used, so the first try is sure to
		// fail.
		codeField.setText(code.equals("000000") ? "111111" : "000000");
		type(pay, R.id.password, "pay12345");
		payAndConfirm(pay);
		// A wrong code is refused with a toast and starts no result screen.
		await(() -> "您的短信验证码不正确".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(pay).getNextStartedActivity());
		codeField.setText(code);
		payAndConfirm(pay);
		PayResult result = payResult(pay);
		assertTrue(result.success);
		assertEquals("1", GatewayServer.order(result.order.orderNo).get("status"));
		// Destroying the order screen ends the login, so the next order must log in again.
		orderScreen.destroy(); // leaving the order screen drops the login

		// next time the last remembered name is filled in, and the balance is lower by the amount
		orderScreen = orderScreen("1.00");
		login = moAccountLogin(orderScreen.get());
		// The account just used, with remember checked, is now the name filled in and the box
		// stays checked.
		assertEquals(ACCOUNT, text(login, R.id.username));
		assertTrue(((CheckBox) login.findViewById(R.id.memorPw)).isChecked());
		// onBtnShowUserNameClick opens the drop-down; the newest name comes first, so the account
		// is at 0 and the earlier name at 1.
		login.onBtnShowUserNameClick(null); // the drop-down lists the remembered names, newest first
		AutoCompleteTextView nameField = (AutoCompleteTextView) login.findViewById(R.id.username);
		assertTrue(nameField.isPopupShowing());
		assertEquals(2, nameField.getAdapter().getCount());
		assertEquals(ACCOUNT, nameField.getAdapter().getItem(0));
		assertEquals(POOR, nameField.getAdapter().getItem(1));
		// Null keeps the filled-in name, proving the refill works for a real login.
		logIn(login, null, "login123", true);
		// The balance drops by exactly the first order's 12.50.
		assertEquals(before.subtract(new BigDecimal("12.50")), balance(moAccount(orderScreen.get(), login)));
	}

	@Test
	public void moCardRowPaysWithThatCardAndAWrongPayPasswordClearsTheKeyboard() throws Exception {
		OrderInfoActivity orderScreen = orderScreen("9.90").get();
		LoginV130Activity login = moAccountLogin(orderScreen);
		logIn(login, ACCOUNT, "login123", false);
		MoAccPayV130Activity moAcc = moAccount(orderScreen, login);
		ViewGroup cards = (ViewGroup) moAcc.findViewById(R.id.cards_layout);
		// This account has two Mo cards, one row each.
		assertEquals(2, cards.getChildCount());

		// The second row opens step 2 for that card.
		cards.getChildAt(1).performClick();
		MoboTPayStep2Activity step2 = open(MoboTPayStep2Activity.class, next(moAcc));
		assertTrue(text(step2, R.id.bank_card_info).contains("3344"));
		type(step2, R.id.password, "pay99999");
		payAndConfirm(step2);
		await(() -> "账户支付密码校验失败".equals(ShadowToast.getTextOfLatestToast()));
		// A wrong pay password clears both the keyboard input and the password field.
		assertEquals("", keyboard(step2).getInput());
		assertEquals("", text(step2, R.id.password));
		assertNull(shadowOf(step2).getNextStartedActivity());

		paysWithTheCmbCard(step2);
	}

	@Test
	public void moboTPayLogsInPreselectsTheMainCardAndPaysWithTheChosenOne() throws Exception {
		OrderInfoActivity orderScreen = orderScreen("8.80").get();
		orderScreen.findViewById(R.id.pay_method).performClick();
		// Item 1 of the pay-method dialog is MoboT, which leads to LoginActivity instead of row 2.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // MoboT in onBtnNextStepClick(View)
		click(orderScreen, "下一步");
		Intent loginIntent = next(orderScreen);
		LoginActivity login = open(LoginActivity.class, loginIntent);
		logIn(login, ACCOUNT, "login123", false);
		// The login starts nothing itself; its result is passed back to the order screen by hand.
		assertNull(next(login));
		shadowOf(orderScreen).receiveResult(loginIntent, shadowOf(login).getResultCode(), null);

		MoboTPayStep1Activity step1 = open(MoboTPayStep1Activity.class, next(orderScreen));
		Button card = (Button) step1.findViewById(R.id.bank_card_info);
		// Step 1 preselects the main card.
		assertTrue(card.getText().toString().contains("3445"));
		card.performClick();
		// Item 1 of the card dialog switches to the second card.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(card.getText().toString().contains("3344"));
		step1.findViewById(R.id.btn_next_step).performClick();
		MoboTPayStep2Activity step2 = open(MoboTPayStep2Activity.class, next(step1));
		paysWithTheCmbCard(step2);
	}

	@Test
	public void wrongLoginPasswordStaysWithTheGatewayMessageAShortBalanceShowsTheLackTextAndAnEqualOnePays() throws Exception {
		ActivityController<OrderInfoActivity> controller = orderScreen("12.50");
		OrderInfoActivity orderScreen = controller.get();
		LoginV130Activity login = moAccountLogin(orderScreen);
		logIn(login, POOR, "lisi9999", false);
		// The login answer arrives asynchronously, so the wait ends on the first toast.
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("登录账号或密码不正确", ShadowToast.getTextOfLatestToast());
		// A wrong login password leaves the login screen open for another try.
		assertFalse(login.isFinishing());

		// Clears the secure keyboard before typing the right password.
		keyboard(login).findViewById(com.taldatec.mosecure.R.id.imgDelete).performLongClick();
		logIn(login, null, "lisi1234", false);
		MoAccPayV130Activity moAcc = moAccount(orderScreen, login);
		// With 5.00 against 12.50 the balance row is hidden and the lack text shows instead.
		assertEquals(View.GONE, moAcc.findViewById(R.id.accpay_balance).getVisibility());
		String lack = text(moAcc, R.id.accpay_info_balance_lack);
		assertTrue(lack, lack.contains("5.00") && lack.contains("不足以支付"));
		// an account without Mo cards: the notice fills its own line, the lack text stays
		Method cardsArrived = MoAccPayV130Activity.class.getDeclaredMethod("upMoboCards", ArrayList.class);
		cardsArrived.setAccessible(true);
		cardsArrived.invoke(moAcc, new ArrayList<BankCard>());
		// The lack text is kept when the no-card notice is shown.
		assertEquals(lack, text(moAcc, R.id.accpay_info_balance_lack));
		assertTrue(text(moAcc, R.id.no_bank_card_notice).contains("您还没有可用的Mo卡"));
		controller.destroy();

		// An amount equal to the balance is enough to pay with it.
		orderScreen = orderScreen("5.00").get();
		login = moAccountLogin(orderScreen);
		logIn(login, POOR, "lisi1234", false);
		moAcc = moAccount(orderScreen, login);
		assertEquals(View.VISIBLE, moAcc.findViewById(R.id.accpay_balance).getVisibility());
		moAcc.findViewById(R.id.accpay_balance).performClick();
		MoAccPayActivity pay = open(MoAccPayActivity.class, next(moAcc));
		// This account needs no SMS, so the pay section is shown directly.
		assertEquals(View.VISIBLE, pay.findViewById(R.id.pay_section).getVisibility());
		type(pay, R.id.password, "lisi5678");
		payAndConfirm(pay);
		assertTrue(payResult(pay).success);
	}

	// ---- the screens, as the payer goes through them

	/** A merchant's direct pay through the splash, up to the order screen. */
	private static ActivityController<OrderInfoActivity> orderScreen(String amt) throws Exception {
		DirectPayRequestParams p = directPay("account-" + System.nanoTime());
		p.amt = amt;
		// setup() runs the order screen through create, start and resume; returning the controller
		// lets a test destroy it later.
		return Robolectric.buildActivity(OrderInfoActivity.class, next(openSplash(p))).setup();
	}

	/** Row 2 ("Mo账户支付", under "more pay methods") opens the Mo account login. */
	private static LoginV130Activity moAccountLogin(OrderInfoActivity orderScreen) throws Exception {
		return open(LoginV130Activity.class, row(orderScreen, 2));
	}

	/** Types the password on the secure keyboard and logs in; name null keeps the one shown. */
	private static void logIn(Activity login, String name, String password, boolean remember) {
		if (name != null)
			set(login, R.id.username, name);
		((CheckBox) login.findViewById(R.id.memorPw)).setChecked(remember);
		type(login, R.id.password, password);
		click(login, "登录");
	}

	/** The login's result goes back to the order screen, which opens the Mo account screen; its cards are listed. */
	private static MoAccPayV130Activity moAccount(OrderInfoActivity orderScreen, Activity login) throws Exception {
		// The login starts no screen itself.
		assertNull(next(login));
		// The login's result code is delivered to the order screen as if the login had returned to
		// it.
		shadowOf(orderScreen).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
		MoAccPayV130Activity moAcc = open(MoAccPayV130Activity.class, next(orderScreen));
		ViewGroup cards = (ViewGroup) moAcc.findViewById(R.id.cards_layout);
		// The cards arrive from the server asynchronously; waiting for the first row means the
		// screen is ready.
		await(() -> cards.getChildCount() > 0);
		return moAcc;
	}

	/** The right pay password pays with the CMB Mo card chosen on the screen before. */
	private static void paysWithTheCmbCard(MoboTPayStep2Activity step2) throws Exception {
		type(step2, R.id.password, "pay12345");
		payAndConfirm(step2);
		PayResult result = payResult(step2);
		assertTrue(result.success);
		// The server records the second Mo card as the one that paid.
		assertEquals("Mo card 6225880211223344", GatewayServer.order(result.order.orderNo).get("paidBy"));
	}

	private static BigDecimal balance(MoAccPayV130Activity moAcc) {
		// The first decimal number in the info text is taken as the balance; text holding 20.00
		// gives BigDecimal 20.00.
		Matcher m = Pattern.compile("[0-9]+\\.[0-9]+").matcher(text(moAcc, R.id.accpay_info));
		assertTrue(m.find());
		return new BigDecimal(m.group());
	}
}
