/*
 * Checks the DUKPT key derivation in DUKPK2009_CBC and PIN block decoding in QPosDecodeUtil
 * against fixed hex vectors, and TlvUtils' BER-TLV parsing into a map keyed by tag hex. All keys
 * and values are compared as uppercase hex strings.
 */
package com.taldatec.moboplus.posutils;

import static com.taldatec.moboplus.posutils.DUKPK2009_CBC.parseByte2HexStr;
import static com.taldatec.moboplus.posutils.DUKPK2009_CBC.parseHexStr2Byte;
import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

/** DUKPT against the ANSI X9.24 test vector, and BER-TLV as the POS screen reads the reader's data. */
public class PosDecodeTest {

	/**
	 * Base derivation key as 32 hex characters, which is 16 bytes.
	 */
	private static final String BDK = "0123456789ABCDEFFEDCBA9876543210";

	@Test
	public void ansiTestVectorGivesTheIpekTheCounterKeyAndThePin() {
		// Both the KSN and the BDK are converted from hex to bytes before derivation; the
		// resulting IPEK is also the input to the PIN key variant below.
		byte[] ipek = DUKPK2009_CBC.GenerateIPEK(parseHexStr2Byte("FFFF9876543210E00003"), parseHexStr2Byte(BDK));
		assertEquals("6AC292FAA1315B4D858AB3A3D7D5933A", parseByte2HexStr(ipek));
		assertEquals("0DF3D9422ACA561A47676D07AD6BAD05",
				parseByte2HexStr(DUKPK2009_CBC.GetPinKeyVariant(parseHexStr2Byte("FFFF9876543210E00003"), ipek)));
		// PIN 1234, PAN 4012345678909, ISO 9564 format 0, encrypted at counter 1.
		assertEquals("1234", QPosDecodeUtil.decodePinBlock2Pin(BDK, "FFFF9876543210E00001", "1B9C1845EB993A7A", "4012345678909D987"));
	}

	@Test
	public void tlvReadsMultiByteTagsLongLengthsAndLeavesTemplatesForTheCaller() {
		String c2 = "AB".repeat(128);
		// 9F02 is a two-byte tag with a 6-byte value. The 70 template's 10 bytes stay one value.
		// In C2 the length 8180 means one length byte follows, 0x80 = 128, matching c2's 128
		// bytes. The trailing 0000 adds no entry, as the size of 3 shows.
		Map<String, Tlv> map = TlvUtils.builderTlvMap("9F0206000000012345" + "700A57084012345678909D30" + "C28180" + c2 + "0000");
		assertEquals(3, map.size());
		assertEquals("000000012345", map.get("9F02").getValue());
		assertEquals(c2, map.get("C2").getValue());
		// Nested tags are read by parsing a template's value again.
		assertEquals("4012345678909D30", TlvUtils.builderTlvMap(map.get("70").getValue()).get("57").getValue());
	}
}
