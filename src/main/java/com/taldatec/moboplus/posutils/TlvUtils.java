/*
 * Splits hex text of BER-TLV objects into a map from tag to value. The text is turned into bytes
 * to read tags and lengths, while tags and values are cut from the original text by byte offset.
 */
package com.taldatec.moboplus.posutils;

import java.util.HashMap;
import java.util.Map;

/**
 * BER-TLV parsing of hex text. Only the top level is split: a constructed object such as 70 keeps
 * its encoded content as its value, for the caller to parse again.
 */
public class TlvUtils {

	/**
	 * Tags are keyed by their upper-case hex, multi-byte tags (low five bits of the first byte all
	 * set, then bytes while bit 8 is set) included. A length byte with bit 8 set gives the number of
	 * length bytes that follow. '00' bytes between objects are padding (EMV) and are skipped.
	 */
	public static Map<String, Tlv> builderTlvMap(String hex) {
		Map<String, Tlv> map = new HashMap<String, Tlv>();
		byte[] data = DUKPK2009_CBC.parseHexStr2Byte(hex);
		int i = 0;
		while (i < data.length) {
			if (data[i] == 0) {
				i++;
				continue;
			}
			int tagStart = i;
			// The i++ in both tests steps past the byte just tested, so i ends one past the tag's
			// last byte.
			if ((data[i++] & 0x1F) == 0x1F) {
				while ((data[i++] & 0x80) != 0) ;
			}
			String tag = hex.substring(tagStart * 2, i * 2).toUpperCase();
			int length = data[i++] & 0xFF;
			if ((length & 0x80) != 0) {
				int count = length & 0x7F;
				length = 0;
				while (count-- > 0) {
					length = (length << 8) | (data[i++] & 0xFF);
				}
			}
			// A later object with the same tag replaces an earlier one, the value keeps the
			// input's letter case, and a length past the end throws
			// StringIndexOutOfBoundsException.
			map.put(tag, new Tlv(hex.substring(i * 2, (i + length) * 2)));
			i += length;
		}
		return map;
	}
}
