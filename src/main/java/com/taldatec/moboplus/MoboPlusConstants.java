/*
 * Collects string keys, pay-type names, activity request codes and result codes as interface
 * constants, so every class that references them shares one set of values.
 */
package com.taldatec.moboplus;

public interface MoboPlusConstants {
	public static final String API_NAME = "API_NAME";
	public static final String API_VERSION = "API_VERSION";

	/**平台号 */
	public static final String PLATFORM_ID = "PLATFORM_ID";
	
	//参数标签
	public static final String MERCHANT_URL = "MERCHANT_URL";
	/**
	 * Parameter keys for the amount and the trade and order numbers; each key's value is its own
	 * upper-case name.
	 */
	public static final String AMOUNT = "AMOUNT";
	public static final String TRADE_NUMBER = "TRADE_NUMBER";
	public static final String ORDER_NUMBER = "ORDER_NUMBER";
	/**支付方式*/
	public static final String PAY_METHOD = "PAY_METHOD";
	/**商户的数字证书签名*/
	public static final String SIG_MESSAGE = "SIG_MESSAGE";
	
	/**对应商户编号*/
	public static final String MERCHANT_NUMBER = "MERCHANT_NUMBER";
	/**交易标题*/
	public static final String TRADE_SUMMARY = "TRADE_SUMMARY";
	public static final String ORDERS_INFO = "ORDERS_INFO";
	/**商户自定义参数*/
	public static final String MERCHANT_PARAM = "MERCHANT_PARAM";
	/**网银类型*/
	public static final String MOBILE_BANK = "MOBILE_BANK";
	/**交易时间*/
	public static final String TRADE_DATE = "TRADE_DATE";
	public static final String ORDER_DATE = "ORDER_DATE";
	
	/**
	 * PAY_TYPE names the key, and the four PAY_TYPE_* strings are its values. Each pay type has a
	 * matching *_PARAMS key and REQUEST_CODE_* constant.
	 */
	public static final String PAY_TYPE = "PAY_TYPE";
	public static final String PAY_TYPE_DIRECT_PAY = "DIRECT_PAY";
	public static final String PAY_TYPE_DIRECT_MULTI_PAY = "DIRECT_MULTI_PAY";
	public static final String PAY_TYPE_PRE_PAY = "PRE_PAY";
	public static final String PAY_TYPE_POS_PAY = "POS_PAY";

	public static final String DIRECT_PAY_PARAMS = "DIRECT_PAY_PARAMS";
	public static final String DIRECT_MULTI_PAY_PARAMS = "DIRECT_MULTI_PAY_PARAMS";
	public static final String PRE_PAY_PARAMS = "PRE_PAY_PARAMS";
	public static final String POS_PAY_PARAMS = "POS_PAY_PARAMS";
	
	public static final String ACTION_PAY_RESULT = "PAY_RESULT";
	
	/**
	 * The request codes are distinct values in the 0xff01 to 0xff04 range. DIRECT_MULTI_PAY is
	 * 0xff03 and PRE_PAY is 0xff02, so numeric order differs from declaration order.
	 */
	public static final int REQUEST_CODE_DIRECT_PAY = 0xff01;
	public static final int REQUEST_CODE_DIRECT_MULTI_PAY = 0xff03;
	public static final int REQUEST_CODE_PRE_PAY = 0xff02;
	public static final int REQUEST_CODE_POS_PAY = 0xff04;
	
	public static final String TAG_RESULT_CODE = "RESULT_CODE";

	/**
	 * Result codes run consecutively from 0xf0000 (success) to 0xf0005 (unknown pay result), so
	 * each code's offset from RESULT_CODE_SUCCESS is unique.
	 */
	public static final int RESULT_CODE_SUCCESS = 0xf0000; 
	public static final int RESULT_CODE_CANCELLED = 0xf0001;
	public static final int RESULT_CODE_FAILED = 0xf0002;
	public static final int RESULT_CODE_DATA_FORMAT_ERROR = 0xf0003;
	public static final int RESULT_CODE_NETWORK_ERROR = 0xf0004;
	public static final int RESULT_CODE_PAY_RESULT_UNKNOWN = 0xf0005;
	
}
