/*
 * Builds and shows the update dialog from the bundle's programUrl, isForceUpdate and updateInfo
 * entries. Its buttons either open the URL in a viewer or leave, and exit hands ending the program
 * to the application object after setting the screen's result code.
 */
package com.taldatec.moboplus.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.taldatec.moboplus.MoboPlusApplication;
import com.taldatec.moboplus.R;

public class DialogAPI {

	/**
	 * Shows the update text from checkUpdate's bundle. Update opens programUrl in a viewer. A
	 * forced update cannot be dismissed and offers exit instead of cancel; exit, and update too,
	 * end the program with 983041, as the exit dialogs of the screens do.
	 */
	public static void showUpdate(final Activity activity, Bundle bundle) {
		final String programUrl = bundle.getString("programUrl");
		// A bundle without this key gives false, so the update is shown as optional.
		final boolean isForceUpdate = bundle.getBoolean("isForceUpdate");
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(isForceUpdate ? R.string.force_update_notice
				: R.string.disforce_update_notice);
		builder.setMessage(bundle.getString("updateInfo"));
		builder.setPositiveButton(R.string.splash_update,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The viewer is started first, so it opens even when a forced update then
						// exits.
						activity.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse(programUrl)));
						if (isForceUpdate) {
							exit(activity);
						}
					}
				});
		if (isForceUpdate) {
			builder.setCancelable(false);
			builder.setNegativeButton(R.string.splash_exit,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							exit(activity);
						}
					});
		} else {
			// A null listener just dismisses the dialog.
			builder.setNegativeButton(R.string.cancel, null);
		}
		builder.create().show();
	}

	private static void exit(Activity activity) {
		// The result code is set before the application's exit handler runs, so it is in place
		// when the program ends.
		activity.setResult(Constants.RESULT_CODE_EXIT);
		MoboPlusApplication.getApplication().onExitProgramManually();
	}
}
