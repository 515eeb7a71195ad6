/*
 * Holds the value of one parsed TLV object as the hex text TlvUtils cut out.
 */
package com.taldatec.moboplus.posutils;

/**
 * One BER-TLV data object; the value is kept as hex.
 */
public class Tlv {
	private String value;

	public Tlv(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
