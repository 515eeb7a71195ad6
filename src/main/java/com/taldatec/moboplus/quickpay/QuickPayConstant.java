/*
 * Intent extra keys shared by the quick-pay screens, which implement this interface to use the
 * names unqualified.
 */
package com.taldatec.moboplus.quickpay;

public interface QuickPayConstant {
	public static final String TAG_ORDER = "ORDER";
	public static final String TAG_BANK = "BANK";
	public static final String TAG_CARD_TYPE = "CARD_TYPE";
	public static final String TAG_ACCOUNT = "ACCOUNT";
	public static final String TAG_SESSION_ID = "SESSION_ID";
}
