package com.taldatec.moboplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.taldatec.moboplus.params.DirectPayRequestParams;

import java.io.Serializable;

import org.robolectric.Robolectric;

/**
 * Test helper: builds the screens the app starts and waits for its tasks (paused main looper, AsyncTasks on
 * background threads). Test classes start the gateway stand-in (GatewayServer.start()) before the app runs.
 */
final class PayFlow {

	static final String MERCHANT = "888100000000001";

	private PayFlow() {
	}

	/** Idles the main looper until the activity starts another screen (returned) or finishes (null). */
	static Intent next(Activity activity) throws InterruptedException {
		for (int i = 0; i < 1500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null || activity.isFinishing())
				return next;
			Thread.sleep(10);
		}
		throw new AssertionError(activity.getClass().getSimpleName() + " neither started a screen nor finished");
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The intent a merchant app sends for a pay type, as MoboPlusService builds it. */
	static Intent payIntent(String payType, String paramsExtra, Serializable params) {
		return new Intent("com.taldatec.moboplus.pay").setPackage("com.taldatec.moboplus")
				.putExtra("PAY_TYPE", payType).putExtra(paramsExtra, params);
	}

	static DirectPayRequestParams directPay(String tradeNo) {
		DirectPayRequestParams p = new DirectPayRequestParams();
		p.platformID = "test-shop";
		p.merchNo = MERCHANT;
		p.tradeNo = tradeNo;
		p.tradeDate = "20240105";
		p.amt = "12.50";
		p.merchUrl = System.getProperty("moboplus.url.communication") + "notify";
		p.merchParam = "";
		p.tradeSummary = "蓝牙耳机";
		p.sigMessage = "c2lnbmVk";
		return p;
	}
}
