/*
 * Base activity that wraps every subclass screen under a shared title bar with back, change-device
 * and help buttons, whose visibility each subclass picks by overriding the has* hooks. When help
 * is on, a text bubble appears beside the help button a limited number of times per subclass,
 * counted in shared preferences, and the button's question mark pulses. It also owns one reusable
 * progress dialog and toast helpers, and while resumed it listens for update and exit broadcasts.
 */
package com.taldatec.moboplus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taldatec.moboplus.util.DialogAPI;

public abstract class AbsMoboPlusActivity extends Activity implements
		DialogInterface.OnDismissListener {
	/**
	 * How long a help bubble stays visible before it is hidden: 3 * 1000 = 3000 ms.
	 */
	public static final int MAX_HELP_BUBBLE_DISPLAY_DURATION = 3 * 1000;

	protected ViewGroup mViewbase;
	protected View mViewMain;
	protected Button mBtnBack;
	protected View mBtnHelp;
	protected TextView mViewTitle;
	protected View mChangeDevice;
	protected RelativeLayout mHelpBubbleContainer;
	protected AlphaAnimation mHelpAnimation;
	protected TextView mHelpQuestionChar;
	protected ProgressDialog mProgressDialog;
	/**
	 * Appending getClass() gives each subclass its own preference key, so every screen counts its
	 * bubble displays separately.
	 */
	public final String TAG_HELP_BUBBLE_DISPLAYED_COUNT = "HELP_BUBBLE_DISPLAYED_COUNT_"
			+ getClass();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title bar layout is the root view and setContentView later adds the subclass content
		// into it, so these views must exist before any subclass calls setContentView.
		mViewbase = (ViewGroup) View.inflate(this, R.layout.title_bar, null);
		mBtnBack = (Button) mViewbase.findViewById(R.id.back);
		mBtnHelp = mViewbase.findViewById(R.id.btn_help);
		mChangeDevice = mViewbase.findViewById(R.id.btn_change);
		mBtnBack.setVisibility(hasBack() ? View.VISIBLE : View.GONE);
		mChangeDevice.setVisibility(hasChangeDevice() ? View.VISIBLE
				: View.GONE);
		mBtnHelp.setVisibility(hasHelp() ? View.VISIBLE : View.GONE);
		mHelpQuestionChar = (TextView) mBtnHelp.findViewById(R.id.text);

		mViewTitle = (TextView) mViewbase.findViewById(R.id.title);

		mViewTitle.setText(getTitleText());
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.loading));
		mProgressDialog.setOnDismissListener(this);
		mProgressDialog.setCanceledOnTouchOutside(false);
		if(hasHelp()){
			// Posting defers the help task to the UI queue, so that when displayHelpBubble reads
			// the button's top, height and right edge they come from a laid-out view rather than
			// zeros.
			mBtnHelp.post(new Runnable() {
				public void run() {
					processHelpDisplayTask();
				}
			});
		}
	}
	
	private void processHelpDisplayTask() {
		// The bubble shows only if the subclass supplies text and the stored count is under the
		// maximum; with the default of 3, counts 0, 1 and 2 show it, and from 3 on it never shows
		// again for that screen.
		if (hasHelp() && getHelpText() != null
				&& getHelpBubbleDisplayCount() < getMaxHelpBubbleDisplayCount()) {
			displayHelpBubble();
			// The count rises when the bubble is displayed, so a bubble closed early by a help
			// click still counts as one display.
			setHelpBubbleDisplayCount(getHelpBubbleDisplayCount() + 1);
			mBtnHelp.postDelayed(new Runnable() {
				public void run() {
					hideHelpBubble();
				}
			}, MAX_HELP_BUBBLE_DISPLAY_DURATION);
		}
		// The pulse is set up whether or not the bubble was shown: alpha goes from 1.0 to 0.5 over
		// 1000 ms and back, repeating until onPause cancels it.
		mHelpAnimation = new AlphaAnimation(1.0f, 0.5f);
		mHelpAnimation.setDuration(1000);
		mHelpAnimation.setRepeatMode(AlphaAnimation.REVERSE);
		mHelpAnimation.setRepeatCount(AlphaAnimation.INFINITE);
		mHelpQuestionChar.setAnimation(mHelpAnimation);
	}

	private int getHelpBubbleDisplayCount() {
		// Reads from the preferences file named after the package; a missing key counts as 0.
		return getSharedPreferences(getPackageName(), Context.MODE_PRIVATE)
				.getInt(TAG_HELP_BUBBLE_DISPLAYED_COUNT, 0);
	}

	private void setHelpBubbleDisplayCount(int count) {
		SharedPreferences.Editor editor = getSharedPreferences(getPackageName(),
				Context.MODE_PRIVATE).edit();
		editor.putInt(TAG_HELP_BUBBLE_DISPLAYED_COUNT, count);
		// commit() writes the value to storage before returning.
		editor.commit();
	}

	private void displayHelpBubble() {
		View helpTextView = createHelpPopupView();
		DisplayMetrics m = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(m);
		mHelpBubbleContainer = new RelativeLayout(this);
		Rect rect = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		// A full-window RelativeLayout is laid over the existing content, so the bubble can be
		// placed anywhere without changing the title bar layout.
		getWindow().addContentView(mHelpBubbleContainer,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The bubble's top sits 7 dp above the help button's bottom edge, so it overlaps the
		// button; at density 2 with the button at top 10 and height 80, topMargin = 10 + 80 - 14 =
		// 76 px.
		params.topMargin = mBtnHelp.getTop() + mBtnHelp.getHeight()
				- (int) (7 * m.density);
		// Measured from the right edge: with a 720 px visible frame, the button's right edge at
		// 700 and density 2, rightMargin = 720 - 700 - 18 = 2 px, so the bubble's right side ends
		// 9 dp past the button's right edge.
		params.rightMargin = rect.width() - mBtnHelp.getRight()
				- (int) (9 * m.density);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP,
				RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
				RelativeLayout.TRUE);
		mHelpBubbleContainer.addView(helpTextView, params);
	}

	private void hideHelpBubble() {
		// Hiding only sets the container to GONE and leaves it in the window; the null check
		// covers a help click before any bubble was displayed.
		if (mHelpBubbleContainer != null) {
			mHelpBubbleContainer.setVisibility(View.GONE);
		}
	}

	private View createHelpPopupView() {
		// The root of the help_bubble layout must be a Button, or this cast fails.
		Button helpButton = (Button) getLayoutInflater().inflate(
				R.layout.help_bubble, null);
		helpButton.setText(getHelpText());
		return helpButton;
	}

	abstract public String getTitleText();

	@Override
	public void setContentView(int id) {
		mViewMain = View.inflate(this, id, null);
		ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		mViewbase.addView(mViewMain, params);
		super.setContentView(mViewbase);
	}

	@Override
	public void setContentView(View view) {
		mViewMain = view;
		ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		mViewbase.addView(mViewMain, params);
		super.setContentView(mViewbase);
	}

	/**
	 * These hooks are read during super.onCreate, so overrides answer before the subclass's own
	 * onCreate code runs; by default only the back button is shown.
	 */
	public boolean isHomePage() {
		return false;
	}

	public boolean hasChangeDevice() {
		return false;
	}

	public boolean hasLogo() {
		return false;
	}

	public boolean hasBack() {
		return true;
	}

	public boolean hasHelp() {
		return false;
	}
	
	/**
	 * Returning null, the default, keeps the bubble from showing even when hasHelp() is true.
	 */
	public String getHelpText(){
		return null;
	}

	/**
	 * A subclass that overrides this must call through to keep the bubble hiding on a help click.
	 */
	public void onBtnHelpClick(View view) {
		hideHelpBubble();
	}

	public void OnBack(View view) {
		finish();
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	public void showProgressDialog() {
		// The dialog made in onCreate is shown again on every call, so dismissProgressDialog()
		// always reaches the dialog on screen.
		mProgressDialog.show();
	}

	public void dismissProgressDialog() {
		mProgressDialog.dismiss();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
	}

	
	public void showToastShort(int messageID) {
		Toast.makeText(this, messageID, Toast.LENGTH_SHORT).show();
	}
	
	public void showToastShort(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	
	public void showToastLong(int messageID) {
		Toast.makeText(this, messageID, Toast.LENGTH_LONG).show();
	}
	
	public void showToastLong(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Same as showToastShort.
	 */
	public void showToast(int messageID) {
		Toast.makeText(this, messageID, Toast.LENGTH_SHORT).show();
	}

	public void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	protected void onPause() {
		super.onPause();
		if (mHelpAnimation != null) {
			mHelpAnimation.cancel();
		}
		// Unregistering here, paired with registering in onResume, means broadcasts reach an
		// activity only while it is resumed.
		unregisterReceiver(receiver);
	}

	protected void onResume(){
		super.onResume();
		if (mHelpAnimation != null) {
			mHelpAnimation.start();
		}
		// Both actions are handled by the same receiver object.
		registerAppReceiver(new IntentFilter("ACTION_UPDATE"));
		registerAppReceiver(new IntentFilter("ACTION_EXIT"));
	}

	private void registerAppReceiver(IntentFilter filter) {
		// On API 33 and later the receiver is registered as not exported, so only this app's
		// broadcasts reach it; on earlier versions a sender must hold the package's internal
		// broadcast permission.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(this.receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(this.receiver, filter, getPackageName() + ".permission.INTERNAL_BROADCAST", null);
		}
	}
	
	/**
	 * Update broadcasts show the update dialog only when they carry a DATA_UPDATE bundle; an exit
	 * broadcast finishes any resumed screen built on this class.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("ACTION_UPDATE")) {
				if (intent.getBundleExtra("DATA_UPDATE") != null) {
					Bundle b = intent.getBundleExtra("DATA_UPDATE");
					DialogAPI.showUpdate(AbsMoboPlusActivity.this, b);
				}

			} else if (intent.getAction().equals("ACTION_EXIT")) {
				finish();
			}
		}
	};
	
	/**
	 * Subclasses may override this to allow more or fewer bubble displays than the default of 3.
	 */
	public int getMaxHelpBubbleDisplayCount(){
		return MAX_HELP_BUBBLE_DISPLAY_COUNT;
	}
	
	private static final int MAX_HELP_BUBBLE_DISPLAY_COUNT = 3;
	
}
