/*
 * Routes a merchant call through SplashActivity, which creates or looks up an order on the gateway
 * and then starts OrderInfoActivity or a pay screen chosen in the params, or finishes at once with
 * a result code. Robolectric does not run the activity stack, so each test opens every started
 * intent itself and returns results with receiveResult and giveBack. Orders the splash created are
 * read back from the gateway with GatewayServer.order, to check what the app sent. Result codes
 * are compared as the plain numbers the screens set.
 */
package com.taldatec.moboplus;

import static com.taldatec.moboplus.PayFlow.directPay;
import static com.taldatec.moboplus.PayFlow.giveBack;
import static com.taldatec.moboplus.PayFlow.next;
import static com.taldatec.moboplus.PayFlow.open;
import static com.taldatec.moboplus.PayFlow.openSplash;
import static com.taldatec.moboplus.PayFlow.payIntent;
import static com.taldatec.moboplus.PayFlow.row;
import static com.taldatec.moboplus.PayFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.taldatec.moboplus.icbcepay.ICBCEPayActivity;
import com.taldatec.moboplus.mobilebankpay.PayActivity;
import com.taldatec.moboplus.params.Bank;
import com.taldatec.moboplus.params.DirectMultiPayRequestParams;
import com.taldatec.moboplus.params.DirectPayRequestParams;
import com.taldatec.moboplus.params.PayMethod;
import com.taldatec.moboplus.params.PrePayRequestParams;
import com.taldatec.moboplus.types.Order;
import com.taldatec.mosecure.MoSecure;
import com.taldatec.stubs.GatewayServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A merchant's call through the splash to the order screen or the chosen pay screen, and back. */
@RunWith(RobolectricTestRunner.class)
public class SplashFlowTest {

	@Test
	public void directPayShowsTheGatewaysOrderAndTheFinalResultReachesTheCaller() throws Exception {
		// The receiver is registered before paying, so the final result code sent to the caller is
		// recorded in broadcasts.
		Activity caller = open(Activity.class, null);
		final List<Integer> broadcasts = new ArrayList<Integer>();
		MoboPlusService.registerPayResultBroadcastReceiver(caller, new MoboPlusService.PayResultBroadcastReceiver() {
			@Override
			public void onReceive(Context context, int resultCode) {
				broadcasts.add(resultCode);
			}
		});
		// nanoTime keeps the trade number unique on the gateway, which is shared by every test in
		// the JVM.
		String tradeNo = "direct-" + System.nanoTime();
		MoboPlusService.directPay(caller, directPay(tradeNo));
		Intent call = shadowOf(caller).getNextStartedActivity();
		// Resolving through the package manager checks that the service's intent reaches
		// SplashActivity through the manifest, not only by naming the class.
		assertEquals(SplashActivity.class.getName(),
				caller.getPackageManager().resolveActivity(call, 0).activityInfo.name);
		Activity splash = open(SplashActivity.class, call);
		// Opening the splash leaves MoSecure's communication URL equal to the
		// moboplus.url.communication system property.
		assertEquals(System.getProperty("moboplus.url.communication"), MoSecure.getCommunicationURL());

		Intent toOrder = next(splash);
		// The order number in the ORDER extra is the key the gateway stored the created order
		// under, so its fields show what the splash sent.
		Map<String, String> created = GatewayServer.order(((Order) toOrder.getSerializableExtra("ORDER")).orderNo);
		assertEquals(tradeNo, created.get("tradeNo"));
		assertEquals("12.50", created.get("amt"));
		OrderInfoActivity screen = open(OrderInfoActivity.class, toOrder);
		assertEquals("星河数码商城", text(screen, R.id.beneficiary));
		assertEquals("12.50元", text(screen, R.id.paymentAmount));
		assertEquals(tradeNo, text(screen, R.id.orderID));
		assertEquals("2024-01-05", text(screen, R.id.date));

		// a pay screen ends with the result screen's exit, 983041 carrying PAY_RESULT 983040 (paid)
		shadowOf(screen).receiveResult(row(screen, 0), 983041, new Intent().putExtra("PAY_RESULT", 983040));
		// The order screen finishes with the code it received from the pay screen; giveBack hands
		// that to the splash, which finishes with 983040 and broadcasts it once.
		giveBack(screen, splash, toOrder);
		assertEquals(983040, shadowOf(splash).getResultCode());
		assertTrue(splash.isFinishing());
		assertEquals(Arrays.asList(983040), broadcasts);

		// the deprecated string form reaches the same order screen
		MoboPlusService.directPay(caller, null, "test-shop", PayFlow.MERCHANT, "strings-" + tradeNo, "20240106", "3.00",
				"", "", "充值", "c2lnbmVk");
		// The string form also starts the splash from the caller; next on that new splash yields
		// the order screen's intent with its ORDER extra.
		Order order = (Order) next(open(SplashActivity.class, shadowOf(caller).getNextStartedActivity()))
				.getSerializableExtra("ORDER");
		assertEquals("strings-" + tradeNo, GatewayServer.order(order.orderNo).get("tradeNo"));
		// The merchant name is not in the request, so it shows the order was filled from the
		// gateway's merchant data.
		assertEquals("星河数码商城", order.merchName);
	}

	@Test
	public void prePayAndMultiPayShowTheirOrders() throws Exception {
		// A pre-pay request carries only an order number, a date and a signature; the merchant,
		// amount and trade number shown all come from the gateway's stored order.
		PrePayRequestParams pre = new PrePayRequestParams();
		pre.orderNo = "20240301000001";
		pre.orderDate = "20240301";
		pre.sigMessage = "c2lnbmVk";
		OrderInfoActivity screen = open(OrderInfoActivity.class,
				next(open(SplashActivity.class, payIntent("PRE_PAY", "PRE_PAY_PARAMS", pre))));
		assertEquals("青柠生鲜超市", text(screen, R.id.beneficiary));
		assertEquals("36.80元", text(screen, R.id.paymentAmount));
		assertEquals("QN20240301007", text(screen, R.id.orderID));
		assertEquals("2024-03-01", text(screen, R.id.date));

		// Each entry is merchant|amount|product, separated by ';'. The screen joins merchants and
		// products with "、" and sums the amounts: 10.00 + 2.5 = 12.50.
		DirectMultiPayRequestParams multi = multiPay("multi-", "888100000000001|10.00|耳机;888100000000002|2.5|白菜");
		screen = open(OrderInfoActivity.class,
				next(open(SplashActivity.class, payIntent("DIRECT_MULTI_PAY", "DIRECT_MULTI_PAY_PARAMS", multi))));
		assertEquals("星河数码商城、青柠生鲜超市", text(screen, R.id.beneficiary));
		assertEquals("12.50元", text(screen, R.id.paymentAmount));
		assertEquals("耳机、白菜", text(screen, R.id.productName));
		assertEquals(multi.tradeNo, text(screen, R.id.orderID));
		assertEquals("2024-01-07", text(screen, R.id.date));
	}

	@Test
	public void aPayMethodChosenByTheMerchantSkipsTheOrderScreen() throws Exception {
		DirectPayRequestParams bankPay = directPay("bank-" + System.nanoTime());
		// With payMethod set, the splash starts that pay screen directly instead of the order
		// screen.
		bankPay.payMethod = PayMethod.MobileBankPay;
		bankPay.bank = Bank.CMB;
		PayActivity bankPage = open(PayActivity.class, next(openSplash(bankPay)));
		String url = shadowOf((WebView) bankPage.findViewById(R.id.web_view)).getLastLoadedUrl();
		// The bank page loads a URL built from the communication URL, the path "bank/" and the
		// chosen bank's code, followed by a query.
		assertTrue(url, url.startsWith(System.getProperty("moboplus.url.communication") + "bank/CMB?"));

		DirectPayRequestParams ePay = directPay("epay-" + System.nanoTime());
		ePay.payMethod = PayMethod.ICBC_EPay;
		Intent toEPay = next(openSplash(ePay));
		assertEquals(ICBCEPayActivity.class.getName(), toEPay.getComponent().getClassName());
		// The e-pay screen gets an Order built for the request, carrying the merchant's trade
		// number.
		assertEquals(ePay.tradeNo, ((Order) toEPay.getSerializableExtra("ORDER")).tradeNo);
		// Opening it checks that this screen sets up from the splash's intent without failing.
		open(ICBCEPayActivity.class, toEPay);
	}

	@Test
	public void backOnTheSplashOrAnUnknownPayTypeEndAtOnce() throws Exception {
		Activity splash = openSplash(directPay("back-" + System.nanoTime()));
		// Back on the splash finishes it at once with 983041, even while its order request is
		// still running.
		splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(splash.isFinishing());
		assertEquals(983041, shadowOf(splash).getResultCode());

		// back while a multi-pay order is being created: its order screen never opens
		DirectMultiPayRequestParams multi = multiPay("back-multi-", "888100000000001|10.00|耳机");
		// Each call removes one queued started intent, so the queue is emptied before the second
		// splash is checked.
		while (shadowOf(splash).getNextStartedActivity() != null)
			continue; // the order screen the splash above opened before its back
		CountDownLatch hold = new CountDownLatch(1); // the order task waits in the tasks' queue until back is pressed
		// The blocker occupies the serial executor until hold is counted down.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		splash = open(SplashActivity.class, payIntent("DIRECT_MULTI_PAY", "DIRECT_MULTI_PAY_PARAMS", multi));
		splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The hold is released only after back, so the order task finishes against a splash that
		// is already finishing.
		hold.countDown();
		// About 1.5 s of idling and sleeping gives the released task time to run and post its
		// result.
		for (int i = 0; i < 150; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// No intent shows that the splash did not start the order screen after back.
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertEquals(983041, shadowOf(splash).getResultCode());

		// An unknown pay type finishes the splash during setup with 983043; the params extra is
		// null here.
		splash = open(SplashActivity.class, payIntent("NO_SUCH_PAY", "DIRECT_PAY_PARAMS", null));
		assertTrue(splash.isFinishing());
		assertEquals(983043, shadowOf(splash).getResultCode());
	}

	@Test
	public void leavingTheOrderScreenAsksFirstThenClosesEveryScreen() throws Exception {
		Activity splash = openSplash(directPay("leave-" + System.nanoTime()));
		Intent toOrder = next(splash);
		OrderInfoActivity screen = open(OrderInfoActivity.class, toOrder);
		// Back on the order screen opens a confirm dialog instead of finishing.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(!screen.isFinishing());
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE)
				.performClick();
		// After the negative button, the idle lets the screen finish with 983041, which giveBack
		// passes on to the splash.
		shadowOf(Looper.getMainLooper()).idle();
		giveBack(screen, splash, toOrder);
		assertEquals(983041, shadowOf(splash).getResultCode());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void aGatewayErrorIsShownAndGives983042_noGatewayGives983044() throws Exception {
		DirectPayRequestParams unknown = directPay("unknown-" + System.nanoTime());
		unknown.merchNo = "000000000000000";
		Activity splash = openSplash(unknown);
		// A merchant number the gateway rejects: the splash starts nothing, shows the gateway's
		// message in a toast and finishes with 983042.
		assertNull(next(splash));
		assertEquals("无此商户", ShadowToast.getTextOfLatestToast());
		assertEquals(983042, shadowOf(splash).getResultCode());

		// Binding port 0 and then closing the socket leaves a local port with no listener, so
		// connections to it are refused.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		String closed = "http://127.0.0.1:" + socket.getLocalPort() + "/";
		socket.close();
		MoSecure.initialize(closed, closed + "req?method=MOBO_PLUS_KB_ENCRYPTION_GET"); // the next test's application sets it anew
		splash = openSplash(directPay("offline-" + System.nanoTime()));
		assertNull(next(splash));
		// An unreachable gateway gives 983044, distinct from the 983042 of an error the gateway
		// reports.
		assertEquals(983044, shadowOf(splash).getResultCode());
	}

	/**
	 * Builds a multi-pay request with a fixed trade date and an empty merchUrl; the prefix plus
	 * nanoTime keeps each trade number unique on the gateway.
	 */
	private static DirectMultiPayRequestParams multiPay(String tradeNoPrefix, String ordersInfo) {
		DirectMultiPayRequestParams multi = new DirectMultiPayRequestParams();
		multi.platformID = "test-shop";
		multi.tradeNo = tradeNoPrefix + System.nanoTime();
		multi.tradeDate = "20240107";
		multi.merchUrl = "";
		multi.signMsg = "c2lnbmVk";
		multi.ordersInfo = ordersInfo;
		return multi;
	}
}
