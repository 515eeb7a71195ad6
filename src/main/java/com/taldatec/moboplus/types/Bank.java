/*
 * Serializable record of one bank; Types.jsonArray2BankList fills code and name, leaving no unset.
 */
package com.taldatec.moboplus.types;

import java.io.Serializable;

public class Bank implements Serializable{
	
	private static final long serialVersionUID = -5865751432905394703L;
	
	public String code; //银行代码
	public String name; //银行简称
	public String no;   //银行关联的支付后台ID
}
