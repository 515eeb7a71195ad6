/*
 * Robolectric tests of the password keyboard. A gateway server is started once for the class. Each
 * test builds the login activity, finds the keyboard view in its view tree and taps the password
 * field so that the keyboard shows. Keys are pressed by index through the keyboard's button array
 * and pages are switched with the caps lock and shift buttons; the tests then check labels, the
 * typed input, the masked field and the encrypted output.
 */
package com.android.broad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.taldatec.moboplus.LoginV130Activity;
import com.taldatec.mosecure.MoSecure;
import com.taldatec.mosecure.R;
import com.taldatec.stubs.GatewayServer;
import com.taldatec.stubs.SecureKeys;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import mobo.ndk.MOpensslNetworkException;

import static org.robolectric.Shadows.shadowOf;

/** The secure keyboard on the login screen, with the module's random layouts and keys from the gateway's keyboard URL. */
@RunWith(RobolectricTestRunner.class)
public class DynamicKeyboardTest {
	private static final String LETTERS = "abcdefghijklmnopqrstuvwxyz";
	/**
	 * Every printable ASCII character that is not a letter, digit or space, 32 in all; the two
	 * symbol pages of 16 keys together must show exactly these.
	 */
	private static final String SPECIALS = "~!@#$%^&*()_+-=?{}[]|\\:;\"'<>,./`";

	private static String sBase;
	private DynamicKeyboard mKb;
	private EditText mField;

	@BeforeClass
	public static void startGateway() {
		sBase = GatewayServer.start();
	}

	@Before
	public void setUp() {
		LoginV130Activity activity = Robolectric.buildActivity(LoginV130Activity.class).setup().get();
		mKb = find(activity.getWindow().getDecorView());
		mField = (EditText) activity.findViewById(com.taldatec.moboplus.R.id.password);
		mField.performClick();
		// Runs the posted main-thread work, so the keyboard is shown before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, mKb.getVisibility());
	}

	@Test
	public void randomLayoutFromModuleShowsOnEveryPage() {
		// Keys 0 to 25 are the letter keys; sorting checks the page is a permutation of the
		// alphabet, whatever order was drawn.
		String lower = labels(0, 26);
		assertEquals(LETTERS, sorted(lower));
		// Caps lock keeps the order and upper-cases the letters.
		click(R.id.imgCapsLock);
		assertEquals(lower.toUpperCase(), labels(0, 26));
		// Shift goes to the symbol pages: keys 0 to 9 are digits and keys 10 to 25 symbols; caps
		// lock there switches to the other symbol page, with the digits kept.
		click(R.id.imgShift);
		assertEquals("0123456789", sorted(labels(0, 10)));
		String specials = labels(10, 26);
		click(R.id.imgCapsLock);
		assertEquals("0123456789", sorted(labels(0, 10)));
		specials += labels(10, 26);
		assertEquals(sorted(SPECIALS), sorted(specials));
		click(R.id.imgShift);
		// Back from the symbols, with caps lock pressed twice, the letters are lower case again
		// and in the same order.
		assertEquals(lower, labels(0, 26));

		// reset draws a new layout: another order of the same letters.
		mKb.reset();
		assertNotEquals(lower, labels(0, 26));
		assertEquals(LETTERS, sorted(labels(0, 26)));
	}

	@Test
	public void typedPasswordReachesGatewayOnlyEncryptedAndDecryptsBack() throws Exception {
		StringBuilder typed = new StringBuilder();
		// Eight keys over every page, in the page order the first test shows: a lower letter, two
		// upper letters, a digit and a symbol, two symbols from the other page, then a lower
		// letter. press returns each label, so the expected text follows the random layout.
		typed.append(press(3));
		click(R.id.imgCapsLock);
		typed.append(press(7)).append(press(20));
		click(R.id.imgShift);
		typed.append(press(0)).append(press(12));
		click(R.id.imgCapsLock);
		typed.append(press(25)).append(press(10));
		click(R.id.imgShift);
		typed.append(press(0));

		String password = typed.toString();
		assertEquals(password, mKb.getInput());
		// The field shows one asterisk for each character, never the characters.
		assertEquals("********", mField.getText().toString());
		String enc = mKb.tryToGetEncryptionContent();
		// The plain password must not appear inside the encrypted text.
		assertTrue(enc.indexOf(password) < 0);
		// The gateway's key decrypts it back to exactly what was typed.
		assertEquals(password, SecureKeys.decrypt(enc));
		// every fetch takes a fresh key
		assertNotEquals(enc, mKb.tryToGetEncryptionContent());
		// neither building the keyboard nor encrypting writes the secret layout to the log
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			assertTrue(item.msg, item.msg.indexOf("k[3]:") < 0);
	}

	@Test
	public void deleteLongPressClearAndTheInputLimit() {
		// Twenty presses of keys 0 to 19 on the letter page; the input stops at 16 characters and
		// the extra presses are dropped.
		for (int i = 0; i < 20; i++)
			press(i % 26);
		assertEquals(16, mKb.getInput().length());
		assertEquals(16, mField.getText().length());
		// The first 15 characters, which one delete must leave.
		String kept = mKb.getInput().substring(0, 15);
		click(R.id.imgDelete);
		assertEquals(kept, mKb.getInput());
		assertEquals(15, mField.getText().length());

		// A long press on delete empties both the input and the field, and typing works again
		// afterwards.
		mKb.findViewById(R.id.imgDelete).performLongClick();
		assertEquals("", mKb.getInput());
		assertEquals("", mField.getText().toString());
		String c = press(5);
		assertEquals(c, mKb.getInput());
	}

	@Test
	public void noKeyFromTheKeyboardUrlIsANetworkError() throws IOException {
		// One character is typed so there is something to encrypt.
		press(1);
		// Port 0 takes a free port; closing it leaves a port where nothing listens, so a
		// connection to it is refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		// The keyboard URL, the second argument, now points at that closed port.
		MoSecure.initialize(sBase, "http://127.0.0.1:" + closed.getLocalPort() + "/");
		try {
			mKb.tryToGetEncryptionContent();
			fail();
		} catch (MOpensslNetworkException expected) {
		}
	}

	private String press(int key) {
		// The label is read before the click, so it is the character the click types.
		Button b = mKb.getmButton()[key];
		String label = b.getText().toString();
		b.performClick();
		return label;
	}

	private void click(int id) {
		mKb.findViewById(id).performClick();
	}

	private String labels(int from, int to) {
		StringBuilder s = new StringBuilder();
		for (int i = from; i < to; i++)
			s.append(mKb.getmButton()[i].getText());
		return s.toString();
	}

	private static String sorted(String s) {
		char[] c = s.toCharArray();
		java.util.Arrays.sort(c);
		return new String(c);
	}

	/**
	 * Depth-first search of the view tree for the first DynamicKeyboard; null if there is none.
	 */
	private static DynamicKeyboard find(View v) {
		if (v instanceof DynamicKeyboard)
			return (DynamicKeyboard) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				DynamicKeyboard k = find(((ViewGroup) v).getChildAt(i));
				if (k != null)
					return k;
			}
		return null;
	}
}
