/*
 * Serializable pair of a card type's display name and its code, both plain strings.
 */
package com.taldatec.moboplus.types;

import java.io.Serializable;

public class CardType implements Serializable {

	private static final long serialVersionUID = -4312101230377129663L;
    
	/**
	 * 卡类型名称
	 */
	public String name;
	/**
	 * 卡类型代码
	 */
	public String code;
}
