/*
 * Mutable holder for one POS transaction, where type is one of the TYPE_ constants (TYPE_GOODS by
 * default) and the amounts and currency code are kept as strings.
 */
package com.taldatec.moboplus.params;

import java.io.Serializable;

public class PosPayParams implements Serializable {
	public final static int TYPE_GOODS = 0;			//商品消费
	public final static int TYPE_SERVICES = 1;		//服务
	public final static int TYPE_CASHBACK = 2;		//消费+现金
	public final static int TYPE_INQUIRY = 3;		//Inquiry
	public final static int TYPE_TRANSFER = 4;		//转账
	public final static int TYPE_PAYMENT = 5;		//支付

	public int type = TYPE_GOODS;
	public String amount;
	public String cashBackAmount;
	public String currencyCode;
}
