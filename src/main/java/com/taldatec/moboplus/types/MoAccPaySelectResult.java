/*
 * Serializable result carrying an account's login flag, user, mobile, account number, smType,
 * smNo, balance and amount, all kept as strings.
 */
package com.taldatec.moboplus.types;

import java.io.Serializable;

public class MoAccPaySelectResult implements Serializable {

	private static final long serialVersionUID = -2115357943032703223L;
	
	public String loginFlag;
	public String userName;
	public String mobile;
	public String accNo;
	public String smType;
	public String smNo;
	public String balance;
	public String amount;

}
