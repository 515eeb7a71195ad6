/*
 * Checks CryptoUtil.md5 returns the lowercase hex digest, and that Util.addStringByGBKLength
 * appends only as much text as fits a GBK byte limit.
 */
package net.jalvaria.util;

import static org.junit.Assert.assertEquals;

import com.taldatec.moboplus.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoUtilTest {

	@Test
	public void md5GivesTheHexDigest() {
		// RFC 1321 test suite
		assertEquals("900150983cd24fb0d6963f7d28e17f72", CryptoUtil.md5("abc"));
	}

	@Test
	public void addStringByGBKLengthAppendsWhatFits() {
		assertEquals("abcd", Util.addStringByGBKLength("ab", "cd", 4));
		// Each Chinese character counts two bytes: "ab" plus both characters is 2 + 4 = 6 and fits
		// 6, while a limit of 5 takes only the first one. A base already over the limit, such as
		// "abcdef" against 4, is returned unchanged.
		assertEquals("ab订单", Util.addStringByGBKLength("ab", "订单", 6));
		assertEquals("ab订", Util.addStringByGBKLength("ab", "订单", 5));
		assertEquals("abcdef", Util.addStringByGBKLength("abcdef", "g", 4));
	}
}
