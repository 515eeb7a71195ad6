/*
 * Checks the static helpers a calling app uses on MoboPlusService: the installed-server check, the
 * four-part version comparison, copying an APK asset to external storage and starting the package
 * installer on it, and registering a receiver for the pay result broadcast. Each test uses the
 * Robolectric application as its context, so the installed package and its manifest are the ones
 * this test build provides.
 */
package com.taldatec.moboplus;

import static com.taldatec.moboplus.PayFlow.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallerHelpersTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void serverIsInstalledWhenTheManifestDeclaresThePayAction() {
		assertTrue(MoboPlusService.isServerInstalled(app));
	}

	@Test
	public void needUpdateComparesFourPartVersionsNumerically() throws Exception {
		// installed: 1.0.0.3
		assertTrue(MoboPlusService.needUpdate(app, "1.0.0.10"));
		// An equal version needs no update, so only a strictly higher one returns true.
		assertFalse(MoboPlusService.needUpdate(app, "1.0.0.3"));
		// A version with three parts is refused with an IllegalArgumentException rather than
		// compared.
		assertThrows(IllegalArgumentException.class, () -> MoboPlusService.needUpdate(app, "1.0.3"));
		// Once the package is gone from the shadow package manager, any version needs an update,
		// even the one that was installed before.
		shadowOf(app.getPackageManager()).removePackage("com.taldatec.moboplus");
		assertTrue(MoboPlusService.needUpdate(app, "1.0.0.3"));
	}

	@Test
	public void installServerCopiesTheAssetAndStartsTheInstaller() throws Exception {
		// installServer needs an Activity to start the installer from; open gives one built
		// without an intent.
		Activity caller = open(Activity.class, null);
		MoboPlusService.installServer(caller, "moboplus.apk");

		File apk = new File(Environment.getExternalStorageDirectory(), "download/moboplus.apk");
		// The copy must equal the test asset byte for byte.
		assertArrayEquals(Files.readAllBytes(Paths.get("src/test/assets/moboplus.apk")), Files.readAllBytes(apk.toPath()));
		Intent installer = shadowOf(caller).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(apk), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
	}

	@Test
	public void registeredReceiverGetsThePayResultCodeUntilUnregistered() {
		final List<Integer> codes = new ArrayList<Integer>();
		MoboPlusService.PayResultBroadcastReceiver receiver = new MoboPlusService.PayResultBroadcastReceiver() {
			@Override
			public void onReceive(Context context, int resultCode) {
				codes.add(resultCode);
			}
		};
		MoboPlusService.registerPayResultBroadcastReceiver(app, receiver);
		// the broadcast SplashActivity sends when the flow ends
		app.sendBroadcast(new Intent("PAY_RESULT").putExtra("RESULT_CODE", 983040));
		// Idling the main looper delivers the broadcast before the receiver is removed; without it
		// the first code would not reach the list yet.
		shadowOf(Looper.getMainLooper()).idle();
		MoboPlusService.unregisterPayResultBroadcastReceiver(app, receiver);
		app.sendBroadcast(new Intent("PAY_RESULT").putExtra("RESULT_CODE", 983042));
		shadowOf(Looper.getMainLooper()).idle();

		// Only the first code arrives, because the second broadcast is sent after unregistering.
		assertEquals(Arrays.asList(983040), codes);
	}
}
