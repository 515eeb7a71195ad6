/*
 * Checks the application's update check against the version the gateway advertises, and the update
 * dialog DialogAPI.showUpdate builds from a Bundle. The installed versionName is changed through
 * the shadow package manager before each check. A hand-built order screen gives the dialogs an
 * activity to show on and records what that activity starts and how it finishes.
 */
package com.taldatec.moboplus;

import static com.taldatec.moboplus.PayFlow.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.taldatec.moboplus.types.Order;
import com.taldatec.moboplus.util.DialogAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The gateway stand-in's latest version (gateway-data.properties) is the manifest's, 1.0.0.3. */
@RunWith(RobolectricTestRunner.class)
public class UpdatePromptTest {

	private OrderInfoActivity openOrderScreen() {
		// The Order is passed under the same ORDER extra the splash uses, so the order screen
		// opens without a gateway call.
		Order order = new Order();
		order.amt = "12.00";
		order.tradeNo = "T1";
		order.merchName = "星河数码商城";
		order.tradeSummery = "耳机";
		order.orderDate = "20240301";
		order.tradeDate = "20240301";
		return open(OrderInfoActivity.class, new Intent().putExtra("ORDER", order));
	}

	/** Runs the check as the splash does and waits for its answer to reach the main thread. */
	private AlertDialog checkUpdate() throws InterruptedException {
		// The check runs off the main thread. The loop waits up to 200 × 50 ms = 10 s for
		// something to be posted to the main looper, then idles to run it. The latest alert dialog
		// is returned, or null when none has been shown yet.
		MoboPlusApplication.getApplication().asyncCheckUpdate();
		for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** An up-to-date app gets no prompt; an older one gets the gateway's text, update opens the new version. */
	@Test
	public void newerVersionOnTheGatewayPromptsUpdate() throws Exception {
		OrderInfoActivity activity = openOrderScreen();
		// Matching the gateway's latest version must produce no dialog at all.
		shadowOf(activity.getPackageManager())
				.getInternalMutablePackageInfo(activity.getPackageName()).versionName = "1.0.0.3";
		assertNull(checkUpdate());

		shadowOf(activity.getPackageManager())
				.getInternalMutablePackageInfo(activity.getPackageName()).versionName = "1.0.0.2";
		// An older version makes the check post a prompt carrying the gateway's update text.
		AlertDialog dialog = checkUpdate();
		assertEquals("1. 支持更多银行\n2. 修复已知问题", shadowOf(dialog).getMessage().toString());
		// An update that is not forced offers cancel as its negative button.
		assertEquals(activity.getString(R.string.cancel),
				dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Update opens an ACTION_VIEW intent for the gateway's package file named after the newer
		// version.
		assertTrue(view.getDataString().endsWith("/app/moboplus-1.0.0.3.apk"));
	}

	/** A forced update offers exit instead of cancel; update, like exit, closes the screen with 983041. */
	@Test
	public void forcedUpdateLeavesTheProgram() {
		// Each button gets a fresh screen, because either button finishes the screen it was shown
		// on.
		for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
			OrderInfoActivity activity = openOrderScreen();
			Bundle bundle = new Bundle();
			// The Bundle keys are the ones showUpdate reads; isForceUpdate true changes the
			// negative button to exit.
			bundle.putString("programUrl", "http://127.0.0.1/app/new.apk");
			bundle.putString("updateInfo", "新版本");
			bundle.putBoolean("isForceUpdate", true);
			DialogAPI.showUpdate(activity, bundle);
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(activity.getString(R.string.splash_exit),
					dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
			dialog.getButton(button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Intent view = shadowOf(activity).getNextStartedActivity();
			// Only the positive button starts a VIEW intent; both buttons finish the screen with
			// 983041.
			assertEquals(button == AlertDialog.BUTTON_POSITIVE, view != null
					&& Intent.ACTION_VIEW.equals(view.getAction()));
			assertEquals(983041, shadowOf(activity).getResultCode());
			assertTrue(activity.isFinishing());
		}
	}
}
