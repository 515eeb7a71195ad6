// The start, standing in for a merchant app on a device: `mvn -q test -Dtest=Start` starts the gateway stand-in
// and, under Robolectric, has a caller activity pay an order through MoboPlusService.directPay, follows the
// intent into SplashActivity and prints the order screen it reaches (merchant, amount, trade number, date).
package com.taldatec.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.TextView;

import com.taldatec.moboplus.MoboPlusService;
import com.taldatec.moboplus.OrderInfoActivity;
import com.taldatec.moboplus.R;
import com.taldatec.moboplus.SplashActivity;
import com.taldatec.moboplus.params.DirectPayRequestParams;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Start {

	static {
		GatewayServer.start();
	}

	@Test
	public void payThroughDirectPay() throws Exception {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		DirectPayRequestParams params = new DirectPayRequestParams();
		params.platformID = "start";
		params.merchNo = "888100000000001";
		params.tradeNo = "S" + System.currentTimeMillis();
		params.tradeDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
		params.amt = "25.80";
		params.merchUrl = System.getProperty("moboplus.url.communication") + "notify";
		params.merchParam = "";
		params.tradeSummary = "蓝牙耳机";
		params.sigMessage = "start";
		MoboPlusService.directPay(caller, params);

		Intent intent = shadowOf(caller).getNextStartedActivity();
		ResolveInfo target = caller.getPackageManager().resolveActivity(intent, 0);
		intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
		Activity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
		Intent next = null;
		for (long end = System.currentTimeMillis() + 20000; next == null && !splash.isFinishing()
				&& System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(splash).getNextStartedActivity();
		}
		if (next == null)
			throw new AssertionError("no order screen; result " + shadowOf(splash).getResultCode() + " "
					+ ShadowToast.getTextOfLatestToast());
		Activity order = Robolectric.buildActivity(OrderInfoActivity.class, next).setup().get();
		System.out.println("merchant:     " + ((TextView) order.findViewById(R.id.beneficiary)).getText());
		System.out.println("amount:       " + ((TextView) order.findViewById(R.id.paymentAmount)).getText());
		System.out.println("trade number: " + ((TextView) order.findViewById(R.id.orderID)).getText());
		System.out.println("date:         " + ((TextView) order.findViewById(R.id.date)).getText());
	}
}
