/*
 * Serializable record of a bank account: holder mobile, name, card number and card type, all
 * strings.
 */
package com.taldatec.moboplus.types;

import java.io.Serializable;

public class BankAccount implements Serializable {
	
	private static final long serialVersionUID = 7969348102764132860L;
	
	public String mobile;
	public String name;
	public String cardNo;
	public String cardType;
}
