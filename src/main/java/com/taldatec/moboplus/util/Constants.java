/*
 * Holds the program-wide constants: result codes, a fixed SoftwareMode, server addresses, an
 * update address and three tables of three-digit prefixes. A static block picks the base request
 * address URL_COMMUNICATION from MODE and builds the keyboard-encryption address URL_KEYBOARD on
 * top of it. MODE is a compile-time constant, so only one branch of that switch ever takes effect.
 * The two address fields start empty, and the block fills them while the class initialises, before
 * any other class can read them.
 */
package com.taldatec.moboplus.util;

import com.taldatec.moboplus.MoboPlusConstants;

public abstract class Constants implements MoboPlusConstants {
	
	/**
	 * Each constant selects one branch of the static block below; product and test_http have no
	 * case of their own and reach the default branch.
	 */
	public static enum SoftwareMode {
		develop_inside,
		develop_outside,
		test_inside,
		test_outside,
		pre_product_outside,
		pre_product_inside,
		product,
		test_http
	}
	
	
	public static final boolean MPOS = false;

	
	public static final int RESULT_CODE_EXIT                  = 983041;
	public static final int RESULT_CODE_REPAY                 = 983042;
	public static final int RESULT_CODE_CHOOSE_PAY_METHOD     = 983043;
	public static final String TAG_PAY_RESULT                 = "PAY_RESULT";
	
	/**
	 * This is the only switch between server sets; product leads to the default branch, which
	 * reads a system property.
	 */
	public static final SoftwareMode MODE = SoftwareMode.product;
	
	public static String URL_COMMUNICATION = "";

	public static String URL_KEYBOARD = "";
	
	/**
	 * The system property is read once, when the class loads, and overrides the built-in download
	 * address; setting it later has no effect.
	 */
	public static final String URL_UPDATE = System.getProperty("moboplus.url.update", "https://www.vendor.example/app/download");
	
	/**
	 * Status values for response handling: -1 means a reply could not be parsed and 0 means
	 * success.
	 */
	public static interface RESPONSE_CODE{
		public static final int parse_response_error = -1;
		public static final int success = 0;
	}
	
	public static final boolean CHECK_UPDATE = true;
	
    static{
    	switch (MODE) {
    	case develop_inside:
			URL_COMMUNICATION = "http://192.168.20.212:27008/MOBO_MOPLUS/";
			// Every branch builds the keyboard address by appending the same query to the base
			// address, so each base address must end with a slash.
			URL_KEYBOARD = URL_COMMUNICATION + "req?method=MOBO_PLUS_KB_ENCRYPTION_GET";
			break;
    	case develop_outside:
			URL_COMMUNICATION = "http://192.168.20.212:27008/";
			URL_KEYBOARD = URL_COMMUNICATION + "req?method=MOBO_PLUS_KB_ENCRYPTION_GET";
			break;
    	case test_inside:
    		URL_COMMUNICATION = "http://192.168.20.212:17008/";
    		URL_KEYBOARD = URL_COMMUNICATION + "req?method=MOBO_PLUS_KB_ENCRYPTION_GET";
    		break;
    	case test_outside:
    		URL_COMMUNICATION = "http://203.0.113.7:8178/";
    		URL_KEYBOARD = URL_COMMUNICATION + "req?method=MOBO_PLUS_KB_ENCRYPTION_GET";
    		break;
    	case pre_product_outside:
    		URL_COMMUNICATION = "https://203.0.113.7:8082/";
    		URL_KEYBOARD = URL_COMMUNICATION + "req?method=MOBO_PLUS_KB_ENCRYPTION_GET";
    		break;
    	case pre_product_inside:
    		URL_COMMUNICATION = "http://192.168.20.212:7008/";
    		URL_KEYBOARD = URL_COMMUNICATION + "req?method=MOBO_PLUS_KB_ENCRYPTION_GET";
    		break;
		default:
			// The property moboplus.url.communication lets a deployment replace the base address
			// without a rebuild; it must also end with a slash, because URL_KEYBOARD is built by
			// appending to it.
			URL_COMMUNICATION = System.getProperty("moboplus.url.communication", "https://api.vendor.example:443/");
			URL_KEYBOARD = URL_COMMUNICATION + "req?method=MOBO_PLUS_KB_ENCRYPTION_GET";
			break;
		}
	}
    
    /**
     * No prefix appears in more than one of the three arrays, so a number's first three digits
     * match at most one table.
     */
    public static final String[] MOBILE_NUMBER_INDEX={"134","135","136","137","138","139","140",
    										           "147","150","151","152","157","158","159",
    										           "182","183","187","188"};
	 
	public static final String[] UNICOM_NUMBER_INDEX={"130","131","132","141","143","145","155","156",
	                                       "185","186"};
	 
	public static final String[] TELECOM_NUMBER_INDEX={"133","142","144","146","148","149","153","180","181",
	                                        "189"};
}
