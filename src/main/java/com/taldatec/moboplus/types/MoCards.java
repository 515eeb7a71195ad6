/*
 * Serializable set of a user's bank cards together with the account name and inner account number.
 */
package com.taldatec.moboplus.types;

import java.io.Serializable;
import java.util.ArrayList;

public class MoCards implements Serializable{

	private static final long serialVersionUID = -7904241194458816812L;
	
	public String name;
	public String accountName;
	public String innerAccount;
	public ArrayList<BankCard> bankCardList;
	
	/**
	 * Starts with an empty list so cards can be added without a null check.
	 */
	public MoCards() {
		super();
		this.bankCardList = new ArrayList<BankCard>();
	}
}
