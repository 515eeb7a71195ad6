package com.taldatec.moboplus.params;

/**
 * 银行
 *
 */
public enum Bank {
	/**招商银行**/
	CMB,
	/**建设银行**/
	CCB,
	/**交通银行**/
	COMM
	;
}
