/*
 * Helpers shared by the Robolectric tests for opening screens, driving the main looper, working
 * views and talking to the gateway server. open builds each activity through an ActivityController
 * and records it in sOpened, so the rule from pausesScreens can pause every screen a test opened.
 * next and await keep idling the paused main looper and sleeping, so work from background threads
 * can post back until the wanted state appears. find walks the view tree depth first and underlies
 * click, keyboard and type. GATEWAY is computed when the class is first loaded, so that first use
 * starts the server every later call relies on.
 */
package com.taldatec.moboplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.broad.DynamicKeyboard;
import com.taldatec.moboplus.params.DirectPayRequestParams;
import com.taldatec.moboplus.types.PayResult;
import com.taldatec.stubs.GatewayServer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Test helper: builds the screens the app starts, finds and works their views and waits for the app's tasks (paused
 * main looper, AsyncTasks on background threads). Its first use starts the gateway stand-in.
 */
final class PayFlow {

	/**
	 * Merchant number that directPay puts in every request; tests also pass it to the string form
	 * of directPay.
	 */
	static final String MERCHANT = "888100000000001";

	/** The gateway stand-in's base URL. */
	static final String GATEWAY = GatewayServer.start();

	/**
	 * Controllers added by open since the rule's before(); without the rule nothing clears this
	 * list and it keeps every controller ever opened.
	 */
	private static final List<ActivityController<?>> sOpened = new ArrayList<ActivityController<?>>();

	/**
	 * Only static helpers; never instantiated.
	 */
	private PayFlow() {
	}

	/** Idles the main looper until the activity starts another screen (returned) or finishes (null). */
	static Intent next(Activity activity) throws InterruptedException {
		// 1500 rounds with 10 ms sleeps give the app roughly 15 s of wall time before the
		// assertion fails. Each round idles first, so posted callbacks run before the check.
		// getNextStartedActivity removes the intent it returns, so a second call yields the next
		// one.
		for (int i = 0; i < 1500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			// A started screen is reported even if the activity is also finishing in the same
			// round; null is returned only when it finished without starting anything.
			if (next != null || activity.isFinishing())
				return next;
			// Idling runs only the main looper's queue, so the sleep gives AsyncTask threads time
			// to reach their point of posting back.
			Thread.sleep(10);
		}
		throw new AssertionError(activity.getClass().getSimpleName() + " neither started a screen nor finished");
	}

	/** Runs the main looper (and its clock) while background tasks finish, for at most about 10 s. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// done is checked before any idling, so already finished work returns at once. Each round
		// also advances the looper clock by 50 ms, up to 50 s of simulated time, so delayed posts
		// fire.
		boolean ok = done.getAsBoolean();
		for (int i = 0; i < 1000 && !ok; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
			ok = done.getAsBoolean();
		}
		assertTrue(ok);
	}

	/**
	 * setup() drives the activity through create, start and resume before it is returned;
	 * registering the controller lets the rule pause it later. Callers pass a null intent for a
	 * plain caller Activity.
	 */
	static <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		sOpened.add(screen);
		return screen.get();
	}

	/**
	 * A rule that pauses the screens a test opened, once it ends. That ends their SMS code countdown threads, which
	 * otherwise post to the main looper for a minute, into later tests and even while Robolectric sets one up.
	 */
	static TestRule pausesScreens() {
		return new ExternalResource() {
			@Override
			protected void before() {
				// Starts each test with an empty list, so only that test's screens are paused
				// afterwards.
				sOpened.clear();
			}

			@Override
			protected void after() {
				// Pausing is what stops each screen's countdown thread, so it has to happen before
				// the list is cleared and before the looper is drained.
				for (ActivityController<?> screen : sOpened)
					screen.pause();
				sOpened.clear();
				try {
					Thread.sleep(300); // a countdown thread looks at its state every 200 ms
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
				// Runs whatever the stopping threads posted during the sleep, so it cannot fire
				// inside the next test.
				shadowOf(Looper.getMainLooper()).idle();
			}
		};
	}

	/** The intent a merchant app sends for a pay type, as MoboPlusService builds it. */
	static Intent payIntent(String payType, String paramsExtra, Serializable params) {
		// The action and package together resolve only to the app's own splash component. PAY_TYPE
		// selects the flow; paramsExtra names the extra that holds params, which may be null, as
		// the unknown pay type test passes.
		return new Intent("com.taldatec.moboplus.pay").setPackage("com.taldatec.moboplus")
				.putExtra("PAY_TYPE", payType).putExtra(paramsExtra, params);
	}

	/** The splash, started with the merchant's direct pay. */
	static SplashActivity openSplash(DirectPayRequestParams p) {
		return open(SplashActivity.class, payIntent("DIRECT_PAY", "DIRECT_PAY_PARAMS", p));
	}

	/**
	 * Fills a complete direct pay request for MERCHANT with amount 12.50. Callers make tradeNo
	 * unique, usually with System.nanoTime, because orders are kept on the one shared gateway.
	 * merchUrl points back at the gateway's notify path.
	 */
	static DirectPayRequestParams directPay(String tradeNo) {
		DirectPayRequestParams p = new DirectPayRequestParams();
		p.platformID = "test-shop";
		p.merchNo = MERCHANT;
		p.tradeNo = tradeNo;
		p.tradeDate = "20240105";
		p.amt = "12.50";
		p.merchUrl = GATEWAY + "notify";
		p.merchParam = "";
		p.tradeSummary = "蓝牙耳机";
		p.sigMessage = "c2lnbmVk";
		return p;
	}

	/** Taps the order screen's pay row, shown through "more pay methods" where needed; returns the screen it starts. */
	static Intent row(OrderInfoActivity orderScreen, int index) throws InterruptedException {
		// If the row at index does not exist yet or is hidden, the "more pay methods" label is
		// clicked once; the assertion then fails for an index that is still not visible. For
		// example, index 0, already visible, is tapped directly.
		ViewGroup rows = (ViewGroup) orderScreen.findViewById(R.id.paylayout);
		if (rows.getChildCount() <= index || rows.getChildAt(index).getVisibility() != View.VISIBLE)
			click(orderScreen, "更多支付方式");
		assertEquals(View.VISIBLE, rows.getChildAt(index).getVisibility());
		// next then waits for the pay screen this tap starts, or returns null if the order screen
		// finishes instead.
		rows.getChildAt(index).performClick();
		return next(orderScreen);
	}

	/** The pay button, then the confirm dialog's positive button; returns the dialog. */
	static AlertDialog payAndConfirm(Activity a) {
		// click asserts the label exists. The latest alert dialog is checked for isShowing, so an
		// older, dismissed dialog is not taken for the confirm.
		click(a, "确认支付");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm.isShowing());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the positive click posted. The dialog is returned so callers can inspect it
		// afterwards, for example whether it closed.
		shadowOf(Looper.getMainLooper()).idle();
		return confirm;
	}

	/** The result the activity hands to the pay result screen it starts. */
	static PayResult payResult(Activity a) throws InterruptedException {
		// Waits with next, then checks the started component is PayResultActivity before reading
		// its PayResult extra.
		Intent started = next(a);
		assertEquals(PayResultActivity.class.getName(), started.getComponent().getClassName());
		return (PayResult) started.getSerializableExtra(PayResultActivity.TAG_PAY_RESULT);
	}

	/** The finished child's result reaches the screen that started it, as the system hands it back. */
	static void giveBack(Activity child, Activity parent, Intent started) {
		// The child must already be finishing, because its result code and intent are read from
		// its shadow. receiveResult passes them to the parent together with the intent that
		// started the child, and the idle runs what the parent's result handling posts.
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the secure keyboard's keys for the text into the password field, switching its pages as needed. */
	static void type(Activity a, int field, String text) {
		// Clicking the field is what brings up the secure keyboard; keyboard then finds it by type
		// in the window's decor view.
		a.findViewById(field).performClick();
		DynamicKeyboard kb = keyboard(a);
		for (char c : text.toCharArray()) {
			// For each character it looks for a Button whose text is exactly that character. If
			// none is found it presses shift on even tries and caps lock on odd tries. Example: a
			// key that appears only after caps lock is found at i = 2, after shift and then caps
			// lock. The keyboard stays on the page where the key was found, and the next character
			// starts its search there.
			for (int i = 0; ; i++) {
				Button key = find(kb, Button.class, String.valueOf(c));
				if (key != null) {
					key.performClick();
					break;
				}
				// Gives up with the missing character once four page switches have not shown it.
				assertTrue("no key " + c, i < 4);
				kb.findViewById(i % 2 == 0 ? com.taldatec.mosecure.R.id.imgShift : com.taldatec.mosecure.R.id.imgCapsLock).performClick();
			}
		}
	}

	static DynamicKeyboard keyboard(Activity a) {
		// A null text matches the first DynamicKeyboard of any content; the result is null when no
		// keyboard is in the window.
		return find(a.getWindow().getDecorView(), DynamicKeyboard.class, null);
	}

	/** Clicks the view showing the label; there must be one. */
	static void click(Activity a, String label) {
		// Button extends TextView, so labels on buttons match too. The text must equal the label
		// exactly, not merely contain it.
		View v = find(a.getWindow().getDecorView(), TextView.class, label);
		assertNotNull(label, v);
		v.performClick();
	}

	/** The first view of the type (with the text, if given), depth first, or null. */
	static <T extends View> T find(View v, Class<T> type, String text) {
		// Pre-order search: the view itself is tested before its children, and children are tested
		// in index order. A non-null text is compared through a TextView cast, so it must be used
		// with TextView types.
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

	static String text(Activity activity, int id) {
		// The id must belong to a TextView or a subclass, otherwise the cast fails.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void set(Activity a, int id, String value) {
		((TextView) a.findViewById(id)).setText(value);
	}

	static String fetch(String url) throws IOException {
		// try-with-resources closes the stream even if reading fails, and the body is decoded as
		// UTF-8. For an HTTP error status such as 404, openStream throws FileNotFoundException,
		// which sms turns into null.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** The last SMS code the gateway sent to the mobile, or null. */
	static String sms(String mobile) {
		try {
			// trim strips the line break around the code. A FileNotFoundException means no code
			// was recorded for the mobile; any other I/O failure fails the test.
			return fetch(GATEWAY + "sms?mobile=" + mobile).trim();
		} catch (FileNotFoundException none) {
			return null;
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}
}
