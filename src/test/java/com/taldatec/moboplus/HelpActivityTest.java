/*
 * Checks that the help button on SelectBankActivity starts HelpActivity on that screen's page, and
 * that a fast horizontal swipe in the page container scrolls back one page with the index dots
 * following. The page shown is read as the container's scrollX divided by its width, and each
 * dot's state from the drawable resource its ImageView was created from.
 */
package com.taldatec.moboplus;

import static com.taldatec.moboplus.PayFlow.open;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.taldatec.moboplus.mobilebankpay.SelectBankActivity;
import com.taldatec.moboplus.types.Order;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

	/** The help button opens help on the screen's page; a swipe turns the page, the dots follow. */
	@Test
	public void helpButtonOpensItsPageAndSwipeTurnsIt() {
		// A bare Order with only an amount is enough to build the screen.
		Order order = new Order();
		order.amt = "12.00";
		Intent start = new Intent().putExtra(SelectBankActivity.TAG_ORDER, order);
		SelectBankActivity screen = open(SelectBankActivity.class, start);
		View help = screen.findViewById(R.id.btn_help);
		assertEquals(View.VISIBLE, help.getVisibility());
		help.performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), next.getComponent().getClassName());

		HelpActivity activity = open(HelpActivity.class, next);
		// Idling lets layout run, so the container has a width to measure pages by.
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup pages = (ViewGroup) activity.findViewById(R.id.page_container);
		int width = pages.getWidth();
		// This screen's help opens on page 5, the last of six.
		assertEquals(5 * width, pages.getScrollX());
		assertDot(activity, 5);

		// A quick swipe to the right goes back one page.
		long t = SystemClock.uptimeMillis();
		// Forty pixels every 20 ms to the right makes a quick 100-pixel swipe in 60 ms.
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 140, 100, 0));
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 180, 100, 0));
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 200, 100, 0));
		// Two seconds lets the scroll animation end; computeScroll then applies its final
		// position.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		pages.computeScroll();
		assertEquals(4 * width, pages.getScrollX());
		assertDot(activity, 4);
	}

	private void assertDot(HelpActivity activity, int present) {
		ViewGroup dots = (ViewGroup) activity.findViewById(R.id.index_container);
		// Six dots, and only the one for the present page uses the present drawable.
		assertEquals(6, dots.getChildCount());
		for (int i = 0; i < 6; i++) {
			ImageView dot = (ImageView) dots.getChildAt(i);
			assertEquals(i == present ? R.drawable.bg_help_page_circle_present
					: R.drawable.bg_help_page_circle_normal,
					shadowOf(dot.getDrawable()).getCreatedFromResId());
		}
	}
}
