/*
 * Serializable order record; amounts and dates stay strings, amt is in yuan, orderDate and
 * tradeDate come from different server responses, and orderStatus is stored uninterpreted.
 */
package com.taldatec.moboplus.types;

import java.io.Serializable;

public class Order implements Serializable {

	private static final long serialVersionUID = -1682483204383109380L;
	
	public String orderNo; //订单号
	public String tradeNo; //Mo+交易流水号
	public String amt;     //订单金额，单位为元。
	public String tradeSummery; //交易摘要，可填写商品信息、备注等。
	public String merchName; //商户的抬头，显示在支付页面的收款方。
	public String orderDate; //支付时间，支付服务器响应继续付款交易的时间。
	public String tradeDate; //交易时间，查询交易订单时，支付服务器返回交易订单的交易时间。
	public String orderStatus; //订单状态
}
