/*
 * Pairs the user's login flag with their MoCards card set.
 */
package com.taldatec.moboplus.types;

public class QueryMoBankCardsResult {

	/**
	 * 用户登录标识
	 */
	public String loginFlag;
	/**
	 * Mo+用户银行卡信息
	 */
	public MoCards moCards;
}
