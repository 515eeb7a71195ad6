package com.taldatec.moboplus.params;

import java.io.Serializable;

/**
 * Request for a single direct card payment. Amounts and dates are kept as strings, and overTime
 * starts at -1 until a timeout is set.
 */
public class DirectPayRequestParams implements Serializable {
	
	private static final long serialVersionUID = -1534612292252251575L;
	/**API名称**/
	public String apiName;
	/**API版本**/
	public String apiVersion;
	/**平台号**/
	public String platformID;
	/**商户号 **/
	public String merchNo;
	/** 交易日期 **/
	public String tradeDate;
	/** 交易凭证号 **/
	public String tradeNo;
	/** 交易金额 **/
	public String amt;
	/**商户参数**/
	public String merchParam;
	/**交易摘要 **/
	public String tradeSummary;
	/**正常返回url 
	 * **/
	public String merchUrl;
	/**签名信息 **/
	public String sigMessage;
	/**用户在银行预留的电话号码 **/
	public String userMobileNo;
	/**支付银行 **/
	public Bank bank;
	/**银行卡号 **/
	public String userBankNo;
	/**请求支付超时时间**/
	public int overTime = -1;
	/**支付方式 **/
	public PayMethod payMethod;
	
	
}
