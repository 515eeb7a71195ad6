/*
 * Intent extra keys; the activity reads its order under TAG_ORDER.
 */
package com.taldatec.moboplus.icbcepay;

public interface ICBCEPayConstant {
	static String TAG_ORDER = "ORDER";
	static String TAG_SESSION_ID = "SESSION_ID";
}
