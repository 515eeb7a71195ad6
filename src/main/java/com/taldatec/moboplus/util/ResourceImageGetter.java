/*
 * Resolves image names from markup, such as the src of HtmlParser's img elements, to drawables of
 * this app, looked up by name.
 */
package com.taldatec.moboplus.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;

/**
 * Finds the drawable of the app named by an image source, at its own size. An unknown name gives
 * null.
 */
public class ResourceImageGetter implements Html.ImageGetter {
	private Context mContext;

	public ResourceImageGetter(Context context) {
		mContext = context;
	}

	@Override
	public Drawable getDrawable(String source) {
		int id = mContext.getResources().getIdentifier(source, "drawable",
				mContext.getPackageName());
		// getIdentifier returns 0 when no drawable has that name.
		if (id == 0) {
			return null;
		}
		Drawable drawable = mContext.getResources().getDrawable(id);
		// A drawable placed in text needs bounds; the intrinsic size draws it at its own pixel
		// size.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
		return drawable;
	}
}
