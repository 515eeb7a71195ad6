/*
 * Runs MoboPlusService.posPay from a plain caller through SplashActivity, MoPosPayActivity and
 * MoPosBluetoothListActivity to the card reader. The reader's behaviour comes from the system
 * properties qpos.card, qpos.track2 and qpos.result. trade sets up one bonded device, opens each
 * screen from the intent the previous one started, and picks the first list row. It then hands the
 * list's result back to the pay screen. The tests read the card fields and the progress dialog's
 * message; tradeShowsCard also captures System.out.
 */
package com.taldatec.moboplus;

import static com.taldatec.moboplus.PayFlow.open;
import static com.taldatec.moboplus.PayFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.taldatec.moboplus.params.PosPayParams;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

/** posPay through the splash and the device list to the card reader (stand-in), swipe and chip. */
@RunWith(RobolectricTestRunner.class)
public class PosPayTest {

	/**
	 * System properties are JVM-wide, so they are cleared after every test to keep a card type or
	 * a result from reaching later tests.
	 */
	@After
	public void clearCard() {
		System.clearProperty("qpos.card");
		System.clearProperty("qpos.track2");
		System.clearProperty("qpos.result");
	}

	@Test
	public void swipedCardIsShownAndTheTradeCompletes() throws Exception {
		tradeShowsCard("swipe");
	}

	@Test
	public void chipCardIsShownAndTheTradeCompletes() throws Exception {
		tradeShowsCard("chip");
	}

	@Test
	public void declinedChipTradeSaysSoAndClosesTheProgress() throws Exception {
		// Must be set before trade runs, because the reader reads its result while the trade is
		// driven.
		System.setProperty("qpos.result", "DECLINED");
		trade("chip");
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("交易失败!", shadowOf(progress).getMessage().toString());
		// One simulated second must be enough for the failed progress dialog to be dismissed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertFalse(progress.isShowing());
	}

	private void tradeShowsCard(String card) throws Exception {
		// The original stream is restored in finally, so output is not lost for later tests even
		// when trade throws.
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Autoflush keeps everything printed during the trade in log before it is inspected.
		System.setOut(new PrintStream(log, true, "UTF-8"));
		MoPosPayActivity pay;
		try {
			pay = trade(card);
		} finally {
			System.setOut(out);
		}
		// Both fields come from the track 2 data set in trade. The number is the part before 'D',
		// and the four digits after it, 3012, are read as year 30 and month 12, giving December
		// 2030.
		assertEquals("6222021234567890123", text(pay, R.id.pos_pay_card_no));
		assertEquals("截止2030年12月", text(pay, R.id.pos_pay_card_validity));
		assertEquals("交易完成!", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// Only the full 19-digit number is forbidden in the captured output; a masked or shortened
		// form would pass.
		assertFalse("the full card number stays out of the log", log.toString("UTF-8").contains("6222021234567890123"));
	}

	private MoPosPayActivity trade(String card) throws Exception {
		System.setProperty("qpos.card", card);
		System.setProperty("qpos.track2", "6222021234567890123D30121010000012345");
		// The single bonded device named QPOS is the only entry, so row 0 of the device list is
		// this reader.
		BluetoothDevice reader = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(reader).setName("QPOS");
		shadowOf(reader).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(reader));

		Activity caller = open(Activity.class, null);
		PosPayParams params = new PosPayParams();
		// The amount is given in minor units: 12345 shows as ￥123.45.
		params.amount = "12345";
		params.cashBackAmount = "0";
		params.currencyCode = "156";
		MoboPlusService.posPay(caller, params);
		// The service starts the splash from the caller, and that intent is used to open the real
		// splash.
		Activity splash = open(SplashActivity.class, shadowOf(caller).getNextStartedActivity());
		// Advances the looper 1.5 s so the splash's delayed start runs; without it the next
		// started activity would still be null.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		MoPosPayActivity pay = open(MoPosPayActivity.class, shadowOf(splash).getNextStartedActivity());
		assertEquals("￥123.45", text(pay, R.id.pos_pay_amount));

		// The pay screen starts the device list by itself while it opens, and toList is kept so
		// the list's result can be returned against that same request.
		Intent toList = shadowOf(pay).getNextStartedActivity();
		MoPosBluetoothListActivity list = open(MoPosBluetoothListActivity.class, toList);
		ListView rows = (ListView) list.findViewById(R.id.pos_pay_blue_device_listview);
		// Choosing position 0 selects the reader; the list sets its result from that choice.
		rows.performItemClick(null, 0, 0);
		// Delivering the list's result is what starts the reader conversation. The idle runs its
		// posts, so the card fields and the progress dialog are set when trade returns.
		shadowOf(pay).receiveResult(toList, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		return pay;
	}
}
