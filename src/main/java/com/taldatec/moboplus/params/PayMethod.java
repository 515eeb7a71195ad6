package com.taldatec.moboplus.params;

/**
 * Payment channel sent with a request; DetermineByUser leaves the choice to the payer.
 */
public enum PayMethod {
	
	/**由用户决定**/
	DetermineByUser,
	/** 手机银行支付 **/
	MobileBankPay,
	/** 工行E支付 **/
	ICBC_EPay
	;
}
