/*
 * Swipeable help screen that shows six image pages, each with a title, inside a DragAbleLayout,
 * plus a row of dot indicators marking the current page. Pages and dots are built after layout,
 * then the view jumps to the page asked for by the starting intent, and swipes report the new page
 * back so the highlighted dot follows.
 */
package com.taldatec.moboplus;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldatec.widget.DragAbleLayout;

import java.util.ArrayList;

public class HelpActivity extends AbsMoboPlusActivity {
	public static final String TAG_DEFAULT_PAGE = "DEFAULT_PAGE";
	/**
	 * Page images and TITLES are paired by index, so both arrays must keep the same length; the
	 * page count comes from IMAGE_IDS.
	 */
	final int IMAGE_IDS[] = { R.drawable.help_page_01, R.drawable.help_page_02,
			R.drawable.help_page_03, R.drawable.help_page_04,
			R.drawable.help_page_05, R.drawable.help_page_06, };
	final String TITLES[] = { "什么是Mo宝支付?", "如何注册注册Mo宝支付账户?","如何开通快捷支付?",
			"如何给Mo宝账户充值?", "什么是余额支付?","如何使用手机银行支付?" };
	private DragAbleLayout mPageContainer;
	private ViewGroup mIndexContainer;
	private ArrayList<ImageView> mIndexViewList = new ArrayList<ImageView>(
			IMAGE_IDS.length);
	private DisplayMetrics mMetrics = new DisplayMetrics();

	private int mDefaultPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Out-of-range page numbers are clamped: with six pages, -2 becomes 0 and 9 becomes 5.
		mDefaultPage = getIntent().getIntExtra(TAG_DEFAULT_PAGE, 0);
		if (mDefaultPage < 0) {
			mDefaultPage = 0;
		} else if (mDefaultPage >= IMAGE_IDS.length) {
			mDefaultPage = IMAGE_IDS.length - 1;
		}
		// Metrics must be filled before updateView, because dp2px reads their density.
		getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
		setContentView(R.layout.help);
		updateView();
	}

	private void updateView() {
		mPageContainer = (DragAbleLayout) findViewById(R.id.page_container);
		mIndexContainer = (ViewGroup) findViewById(R.id.index_container);
		// Building pages is posted because createPageView sizes each image from the container's
		// width, which is 0 before layout.
		mPageContainer.post(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < IMAGE_IDS.length; i++) {
					View page = createPageView(i);
					mPageContainer.addView(page);
					ImageView indexView = createIndexView();
					mIndexViewList.add(indexView);
					mIndexContainer.addView(indexView);
				}
				// jumpTo runs only after all pages and dots exist; earlier, setIndex would find no
				// dots to mark.
				jumpTo(mDefaultPage);
			}
		});
		mPageContainer.setOnScreenChangedListener(new DragAbleLayout.OnScreenChangedListener() {
			@Override
			public boolean onScrollBeforeHead() {
				return false;
			}

			@Override
			public boolean onScrollAfterTail() {
				return false;
			}

			@Override
			public void onChanged(int index) {
				// Keeps the highlighted dot in step with pages changed by swiping.
				setIndex(index);
			}
		});
	}

	private ImageView createIndexView() {
		ImageView iv = new ImageView(this);
		int padding = dp2px(10);
		iv.setPadding(padding, padding, padding, padding);
		return iv;
	}

	private View createPageView(int index) {
		View view = getLayoutInflater().inflate(R.layout.help_item, null);
		ImageView image = (ImageView) view.findViewById(R.id.image);
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(TITLES[index]);
		
		int ids[] = {R.drawable.help_page_01, R.drawable.help_page_02,
			R.drawable.help_page_03, R.drawable.help_page_04,
			R.drawable.help_page_05, R.drawable.help_page_06, };
		
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), ids[index]);
		
		float bmpW = bmp.getWidth();
		float bmpH = bmp.getHeight();
		float imgW = mPageContainer.getWidth();
		// The image fills the container's width and keeps the bitmap's aspect ratio: a 480x800
		// bitmap in a 720 px container gets 800 / 480 * 720 = 1200 px height.
		float imgH = bmpH / bmpW * imgW;
		image.setImageBitmap(bmp);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				(int) imgW, (int) imgH);
		image.setLayoutParams(params);

		return view;
	}

	private void jumpTo(int page) {
		mPageContainer.setToScreen(page);
		setIndex(page);
	}

	private void setIndex(int index) {
		// Only the dot at index gets the present drawable; an index outside the list leaves every
		// dot normal.
		for (int i = 0; i < mIndexViewList.size(); i++) {
			ImageView indexView = mIndexViewList.get(i);
			indexView
					.setImageResource(i == index ? R.drawable.bg_help_page_circle_present
							: R.drawable.bg_help_page_circle_normal);
		}
	}

	private int dp2px(int dp) {
		// The result is truncated: 10 dp is 15 px at density 1.5 and 13 px at density 1.33.
		return (int) (dp * mMetrics.density);
	}

	@Override
	public String getTitleText() {
		return "帮助";
	}
	
	/**
	 * Opens the help screen at its first page.
	 */
	public static void show(Context context) {
		show(context, 0);
	}

	public static void show(Context context, int page) {
		Intent intent = new Intent(context, HelpActivity.class);
		intent.putExtra(TAG_DEFAULT_PAGE, page);
		context.startActivity(intent);
	}
}
