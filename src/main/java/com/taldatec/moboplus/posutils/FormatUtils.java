/*
 * Static helpers that turn raw POS strings into display text: an amount in hundredths becomes a
 * two-decimal number, and a four-character year-month expiry becomes a Chinese label.
 */
package com.taldatec.moboplus.posutils;

import android.text.TextUtils;

import java.text.DecimalFormat;

public class FormatUtils {
	public static String formatAmount(String amount){
		// Example: "12345" / 100 gives 123.45, printed "123.45"; because "#.00" has no forced
		// integer digit, "5" prints ".05".
		Float f = Float.parseFloat(amount)/100;
		DecimalFormat format = new DecimalFormat("#.00");
		return format.format(f);
	}

	public static String formatExpiryDate(String expiryDate){
		String str = "";
		if(TextUtils.isEmpty(expiryDate)){
			return str;
		}
		
		// Year comes first: "2512" becomes "2025年12月"; input shorter than four characters throws
		// StringIndexOutOfBoundsException.
		String yearS = expiryDate.substring(0, 2);
		String monthS = expiryDate.substring(2, 4);
		
		System.out.println("yearS:"+yearS);
		System.out.println("monthS:"+monthS);
		
		str = "20"+yearS+"年"+monthS+"月";
		return str;
	}
}
