/*
 * Outcome of a payment: success flags the result, order holds the generated order, failedCode and
 * failedErro describe a failure.
 */
package com.taldatec.moboplus.types;

import java.io.Serializable;

public class PayResult implements Serializable{

	private static final long serialVersionUID = -5234181829620282206L;
	
	public boolean success;  //支付操作是否成功
	public Order order;            //生成的订单信息
	public int failedCode;     //支付失败的错误码
	public String failedErro;      //支付失败的错误信息
}
