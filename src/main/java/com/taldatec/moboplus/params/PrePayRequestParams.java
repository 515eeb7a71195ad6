/*
 * Serializable holder of public fields naming an API call, one order by number and date, its
 * signature, bank and payment method.
 */
package com.taldatec.moboplus.params;

import java.io.Serializable;

public class PrePayRequestParams implements Serializable {

	private static final long serialVersionUID = 834489595199258709L;

	public String apiName;
	public String apiVersion;
	public String orderNo;
	public String orderDate;
	public String sigMessage;
	public Bank bank;
	public PayMethod payMethod;
}
