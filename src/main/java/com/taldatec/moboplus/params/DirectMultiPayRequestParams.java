/*
 * Serializable set of public, unvalidated fields for a payment request: API name and version,
 * platform ID, trade date and number, return URL, an orders-info string, signature, bank and
 * payment method.
 */
package com.taldatec.moboplus.params;

import java.io.Serializable;

public class DirectMultiPayRequestParams implements Serializable {

	private static final long serialVersionUID = -8623929497122674214L;

	/** API名称 **/
	public String apiName;
	/** API版本号 **/
	public String apiVersion;
	/**平台号**/
	public String platformID;
	/**交易日期 **/
	public String tradeDate;
	/**正常返回url **/
	public String merchUrl;
	/** 交易凭证号 **/
	public String tradeNo;
	/**订单信息 **/
	public String ordersInfo;
	/** 签名信息1 **/
	public String signMsg;
	/** 支付银行 **/
	public Bank bank;
	/**支付方式 **/
	public PayMethod payMethod;
	
}
