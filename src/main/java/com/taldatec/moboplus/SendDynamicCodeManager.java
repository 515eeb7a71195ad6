/*
 * Runs the countdown on a send-code button after a request. A background thread polls every 200 ms
 * and derives the seconds left from wall-clock time since a start stamp. It posts label changes to
 * the UI thread and re-enables the button when time runs out or stopWaitting is called. The UI
 * thread and the countdown thread share the volatile state, countdownThread and isStop fields.
 * Activity lifecycle calls go pause on pause, resume on resume, and stop once when finishing. A
 * pause ends the thread, and the next resume starts a new one from the same start stamp.
 */
package com.taldatec.moboplus;

import android.app.Activity;
import android.text.Spannable;
import android.util.Log;
import android.widget.TextView;

import com.taldatec.moboplus.util.ResourceImageGetter;

import net.jalvaria.xhtmlparser.HtmlParser;

public class SendDynamicCodeManager {
	/**
	 * Pause means a countdown was frozen by the activity. Waiting means a countdown is running.
	 * The available state means the button can be tapped.
	 */
	public static final int STATE_PAUSE = 1;
	public static final int STATE_WAITING = 2;
	public static final int STATE_AVALIABLE = 3;
	
	private HtmlParser mHtmlParser;
	private Activity mActivity;
	private TextView mSendDynamicCodeView;
	private int mMaxWaitSecond;
	private int leftSecond;
	
	/**
	 * Holds the newest countdown thread. An older thread that sees it was replaced exits on its
	 * next check.
	 */
	private volatile Thread countdownThread;
	private volatile int state = STATE_AVALIABLE;
	/**
	 * Wall-clock milliseconds at which a full countdown would have begun. The seconds left are
	 * mMaxWaitSecond minus the whole seconds elapsed since then.
	 */
	private long mStartWaitingCount;
	/**
	 * Turns false the first time a countdown is drawn, after which the available label reads
	 * "resend".
	 */
	private boolean mIsFirstTime = true;
	private volatile boolean isStop;
	
	public boolean isVerificationCode = false;
	
	public SendDynamicCodeManager(Activity activity, TextView sendDynamicCodeView, int maxWaitSecond) {
		mActivity = activity;
		mSendDynamicCodeView = sendDynamicCodeView;
		mMaxWaitSecond = maxWaitSecond;
		mHtmlParser = new HtmlParser(new ResourceImageGetter(activity));
	}
	
	private void updateView() {
		// No UI work is posted while paused or after stop.
		if( state == STATE_PAUSE || isStop) {
			return;
		}
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// The state is read when the runnable runs on the UI thread, so it can differ from
				// the state at the time it was posted.
				switch(state) {
				case STATE_WAITING:
					mSendDynamicCodeView.setTextColor(0xFFFFFFFF);
					Spannable text = mHtmlParser.parseText(isVerificationCode ? mActivity.getString(R.string.resend_verification_code_count_down, leftSecond) : mActivity.getString(R.string.resend_dynamic_code_count_down, leftSecond));
					mSendDynamicCodeView.setText(text);
					mSendDynamicCodeView.setEnabled(false);
					mIsFirstTime = false;
					break;
				case STATE_AVALIABLE:
					mSendDynamicCodeView.setTextColor(0xFFFFFFFF);
					if (isVerificationCode) {
						mSendDynamicCodeView.setText(mIsFirstTime ? R.string.send_verification_code : R.string.resend_verification_code);
					} else {
						mSendDynamicCodeView.setText(mIsFirstTime ? R.string.send_dynamic_code : R.string.resend_dynamic_code);
					}
					mSendDynamicCodeView.setEnabled(true);
					// The label says "resend" only once a countdown, that is a sent code, has shown.
					break;
				}
				
			}
		});
	}
	
	public void startWaitting() {
		startWaitting(mMaxWaitSecond);
	}
	
	public void startWaitting(int leftSecond) {
		Log.i("SendDynamicCodeManager.startWaitting()", "start from: " + leftSecond);
		// A running countdown is left alone. From the pause or available state a new countdown
		// begins.
		if(state == STATE_WAITING) {
			return;
		}
		
		Log.i("SendDynamicCodeManager.startWaitting()", "start from: " + leftSecond);
		
		// Backdates the start stamp for partial countdowns. With a maximum of 60 and leftSecond
		// 45, the start is now minus 15000 ms, so the first computed value is 45.
		mStartWaitingCount = System.currentTimeMillis() - (mMaxWaitSecond - leftSecond) * 1000;
		this.leftSecond = leftSecond;
		resumeWaitting();
	}
	
	private void resumeWaitting() {
		if(state == STATE_WAITING) {
			return;
		}
		
		state = STATE_WAITING;
		updateView();
		countdownThread = new Thread() {

			@Override
			public void run() {
				while(leftSecond > 0) {
					// A newer thread, started by a quick pause and resume, takes over.
					if(isStop || state == STATE_PAUSE || countdownThread != this) {
						return;
					}
					if(state == STATE_AVALIABLE) {
						break;
					}
					// For example, 12.7 s elapsed truncates to 12, leaving 48. The label is only
					// updated when the whole second changes, so it changes about once a second
					// even though the loop wakes five times a second.
					int spentSecond = (int) ((System.currentTimeMillis() - mStartWaitingCount) / 1000);
					if (mMaxWaitSecond - spentSecond != leftSecond) {
						leftSecond = mMaxWaitSecond - spentSecond;
						updateView();
					}
					try {
						sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Log.i("SendDynamicCodeManager.resumeWaitting().new Thread() {...}.run()", "count down manager time up");
				// Reached when time runs out or stopWaitting set the available state. Either way
				// the button shows its available label and is enabled.
				state = STATE_AVALIABLE;
				updateView();
			}
			
		};
		countdownThread.start();
	}
	
	public void stopWaitting() {
		// Only affects a running countdown. The thread sees the change within about 200 ms and
		// re-enables the button.
		if(state == STATE_WAITING) {
			state =  STATE_AVALIABLE;
		}
	}
	
	public void resume() {
		Log.i("SendDynamicCodeManager.resume()", "resume");
		switch(state) {
		// Starts a fresh thread from the unchanged start stamp. If the time ran out during the
		// pause, the thread finishes after its first pass and re-enables the button.
		case STATE_PAUSE:
			resumeWaitting();
			break;
		case STATE_AVALIABLE:
			updateView();
			break;
		}
	}
	
	public void pause() {
		Log.i("SendDynamicCodeManager.pause()", "pause");
		if(state == STATE_WAITING) {
			// The thread sees this state and returns without posting anything, so the label stays
			// frozen until resume.
			state = STATE_PAUSE;
		}
	}
	
	public void stop() {
		Log.i("SendDynamicCodeManager.stop()", "stop");
		// Permanent, because nothing resets it. Any running thread exits and updateView stops
		// posting changes.
		isStop = true;
	}
}
