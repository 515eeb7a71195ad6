/*
 * Lays children out side by side, each as wide as this layout, and scrolls this view between them.
 * While a finger drags, the content follows it; on release a target screen is picked from the
 * fling velocity or from the nearest screen. snapToScreen then animates there with the Scroller,
 * which computeScroll steps one frame at a time. mCurScreen is the screen shown or being snapped
 * to, and the listener hears when it changes and decides what happens past either end.
 */
package com.taldatec.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * A horizontal pager: each child is one screen as wide as this layout, side by side. A horizontal
 * swipe moves to the next or previous screen and snaps to it.
 */
public class DragAbleLayout extends ViewGroup {

	public interface OnScreenChangedListener {
		/**
		 * A swipe went past the first screen. Returning true leaves the layout where the swipe
		 * left it; false snaps it back to the first screen.
		 */
		boolean onScrollBeforeHead();

		/**
		 * As onScrollBeforeHead, past the last screen.
		 */
		boolean onScrollAfterTail();

		void onChanged(int index);
	}

	/**
	 * Pixels per second: a faster swipe moves one screen whatever its length.
	 */
	private static final int SNAP_VELOCITY = 600;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private OnScreenChangedListener mListener;
	/**
	 * Index of the current screen, changed only by snapToScreen and setToScreen.
	 */
	private int mCurScreen;
	private int mTouchSlop;
	/**
	 * X of the previous touch event; each move scrolls by the difference.
	 */
	private float mLastMotionX;
	private float mDownX;
	/**
	 * True during a drag, or when a touch lands while a snap is still running; it keeps onLayout
	 * from jumping to mCurScreen in mid-gesture.
	 */
	private boolean mDragging;

	public DragAbleLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnScreenChangedListener(OnScreenChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Each child gets exactly this layout's width and the parent's height spec; the
			// tallest child sets the height, within what the spec allows.
			child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					heightMeasureSpec);
			height = Math.max(height, child.getMeasuredHeight());
		}
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Child i spans i × width to (i + 1) × width, so screen i shows at scrollX = i ×
			// width. Example: width 480 puts screen 2 from 960 to 1440.
			child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
		}
		// Only when idle, so a relayout, such as after a size change, re-aligns to the current
		// screen without cutting a drag or a snap short.
		if (mScroller.isFinished() && !mDragging) {
			scrollTo(mCurScreen * width, 0);
		}
	}

	/**
	 * Shows the screen at once, without animation or notice.
	 */
	public void setToScreen(int whichScreen) {
		// Stops a running snap, so computeScroll does not move the view on afterwards.
		mScroller.forceFinished(true);
		mCurScreen = whichScreen;
		// getWidth is 0 before the first layout; onLayout then scrolls to mCurScreen anyway.
		scrollTo(whichScreen * getWidth(), 0);
	}

	private void snapToScreen(int whichScreen) {
		if (whichScreen < 0) {
			// A listener returning true leaves the scroll position and mCurScreen as they are;
			// without a listener the target is clamped.
			if (mListener != null && mListener.onScrollBeforeHead()) {
				return;
			}
			whichScreen = 0;
		} else if (whichScreen > getChildCount() - 1) {
			if (mListener != null && mListener.onScrollAfterTail()) {
				return;
			}
			whichScreen = getChildCount() - 1;
		}
		int delta = whichScreen * getWidth() - getScrollX();
		// The duration is 2 ms per pixel. Example: width 480, scrollX 600, target screen 2 gives
		// delta 360 and 720 ms.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		invalidate();
		// The listener hears only real changes, so a snap back to the same screen is silent, and
		// it hears them as the animation starts.
		if (whichScreen != mCurScreen) {
			mCurScreen = whichScreen;
			if (mListener != null) {
				mListener.onChanged(whichScreen);
			}
		}
	}

	@Override
	public void computeScroll() {
		// computeScrollOffset is true while animating; postInvalidate asks for another frame,
		// which calls this again until the scroller finishes.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Children keep taps; a horizontal move beyond the touch slop becomes this layout's drag.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastMotionX = ev.getX();
			// A touch during a running snap is taken at once, so the page can be caught while it
			// moves.
			mDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
				mDragging = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		// Once true, the rest of the gesture goes to onTouchEvent instead of the child.
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The tracker lives from a gesture's first event to its up or cancel.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Stops a running snap so the page stays under the finger.
			mScroller.forceFinished(true);
			mDownX = mLastMotionX = x;
			mDragging = true;
			break;
		case MotionEvent.ACTION_MOVE:
			// A finger moving left, x falling, scrolls toward later screens; no bounds are kept
			// while dragging, so the layout can move past either end.
			scrollBy((int) (mLastMotionX - x), 0);
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Units of 1000 give pixels per second, to compare with SNAP_VELOCITY.
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocityX = mVelocityTracker.getXVelocity();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mDragging = false;
			// Example of the slow case: scrollX 700 with width 480 rounds 1.46 to screen 1.
			int width = getWidth();
			// A positive velocity is a swipe to the right, showing the previous screen. Example:
			// from screen 1 at 800 px/s the target is 0; from screen 0 it is -1, which asks
			// onScrollBeforeHead.
			if (velocityX > SNAP_VELOCITY) {
				snapToScreen(mCurScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY) {
				snapToScreen(mCurScreen + 1);
			} else {
				// The screen that shows most.
				snapToScreen(Math.round((float) getScrollX() / width));
			}
			break;
		}
		// Always consumes the event, so the gesture's later events keep coming here.
		return true;
	}
}
