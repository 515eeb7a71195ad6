/*
 * Serializable bank card entry held in MoCards.bankCardList; every field, including mainCard,
 * limitPER and limitSUM, is an unparsed string.
 */
package com.taldatec.moboplus.types;

import java.io.Serializable;

public class BankCard implements Serializable {

	private static final long serialVersionUID = -8139609769362647878L;
	
	public String bankCode;
	public String bankName;
	public String bankCardNo;
	public String mainCard;
	public String limitPER;
	public String limitSUM;
}
