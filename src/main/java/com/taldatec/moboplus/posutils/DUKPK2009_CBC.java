/*
 * Derives DUKPT keys and decrypts with them. GenerateIPEK turns a BDK and a KSN into the initial
 * key. GetDUKPTKey then walks the KSN's transaction counter from that key to the current one, and
 * the PIN variant, the data variant and GetDataKey are xor masks and one encryption over that
 * result. TriDesDecryption and TriDesDecryptionCBC decrypt with such a key, and getPin undoes a
 * PIN block with the PAN read from track 2. Keys are 16 bytes and the KSN at least 10 bytes
 * throughout, and all cipher work goes through des and tripleDes.
 */
package com.taldatec.moboplus.posutils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DUKPT of ANSI X9.24-1:2009 with double-length keys: the initial key from the BDK and the KSN, the
 * current key from the KSN's 21-bit counter, its PIN and data variants, and triple-DES decryption.
 */
public class DUKPK2009_CBC {

	/**
	 * Xor'd into a 16-byte key to get the second key of each pair: the right half of GenerateIPEK
	 * and the left half of every GetDUKPTKey step.
	 */
	private static final byte[] KEY_MASK = parseHexStr2Byte("C0C0C0C000000000C0C0C0C000000000");
	/**
	 * Flips the last byte of each 8-byte key half; GetPinKeyVariant xors it into the current key.
	 */
	private static final byte[] PIN_VARIANT = parseHexStr2Byte("00000000000000FF00000000000000FF");
	/**
	 * Flips the byte at index 5 of each half (bytes 5 and 13); used by GetDataKeyVariant.
	 */
	private static final byte[] DATA_VARIANT = parseHexStr2Byte("0000000000FF00000000000000FF0000");

	/**
	 * Two hex digits per byte, either case. An odd last digit is dropped and a non-hex pair throws
	 * NumberFormatException. Example: "0A1f" gives {0x0A, 0x1F}.
	 */
	public static byte[] parseHexStr2Byte(String hexStr) {
		byte[] result = new byte[hexStr.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(hexStr.substring(i * 2, i * 2 + 2), 16);
		}
		return result;
	}

	public static String parseByte2HexStr(byte[] buf) {
		StringBuilder sb = new StringBuilder();
		for (byte b : buf) {
			// b & 0xFF passes the byte as 0 to 255, so (byte) 0xAB prints as "AB" and not
			// sign-extended.
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	/** Big-endian unsigned value of the bytes. */
	public static int byteArrayToInt(byte[] b) {
		// More than four bytes shift the earliest ones out, and a first byte of 0x80 or more in
		// four bytes gives a negative int. Example: {0x01, 0x02} gives 258.
		int value = 0;
		for (byte x : b) {
			value = (value << 8) | (x & 0xFF);
		}
		return value;
	}

	/** IPEK: the BDK, and the BDK xor C0C0C0C0..., each triple-DES encrypt the KSN's left 8 bytes with the counter cleared. */
	public static byte[] GenerateIPEK(byte[] ksn, byte[] bdk) {
		byte[] ksnLeft = new byte[8];
		System.arraycopy(ksn, 0, ksnLeft, 0, 8);
		// Only the KSN's first 8 bytes are used, and & 0xE0 clears the low five bits of byte 7,
		// the top of the 21-bit counter, so every KSN of one device gives the same IPEK.
		ksnLeft[7] &= (byte) 0xE0;
		byte[] ipek = new byte[16];
		// Left half from the plain BDK, right half from the masked BDK, both over the same cleared
		// KSN bytes.
		System.arraycopy(tripleDes(Cipher.ENCRYPT_MODE, "ECB", bdk, ksnLeft), 0, ipek, 0, 8);
		System.arraycopy(tripleDes(Cipher.ENCRYPT_MODE, "ECB", xor(bdk, KEY_MASK), ksnLeft), 0, ipek, 8, 8);
		return ipek;
	}

	/** The current key: one non-reversible step for each counter bit set, from the highest down. */
	private static byte[] GetDUKPTKey(byte[] ksn, byte[] ipek) {
		// Cloned, so the loop never changes the caller's ipek.
		byte[] key = ipek.clone();
		byte[] reg = new byte[8];
		// reg is the KSN's right 8 bytes; its last 21 bits are the counter, the same bits
		// GenerateIPEK cleared.
		System.arraycopy(ksn, 2, reg, 0, 8);
		// Example: last three KSN bytes 0x00 0x00 0x05 give counter 5.
		int counter = ((reg[5] & 0x1F) << 16) | ((reg[6] & 0xFF) << 8) | (reg[7] & 0xFF);
		// The counter bits are cleared here and set back one by one in the loop, so each step
		// works on the KSN with only the bits handled so far.
		reg[5] &= (byte) 0xE0;
		reg[6] = 0;
		reg[7] = 0;
		// Trace for counter 5 (bits 4 and 1): the first step sets 4 in reg and derives from the
		// IPEK, the second adds 1 and derives from that key. At most 21 steps; counter 0 returns
		// the IPEK unchanged.
		for (int bit = 1 << 20; bit > 0; bit >>= 1) {
			if ((counter & bit) == 0) continue;
			// bit is at most 1 << 20, so bit >> 16 only reaches reg[5]'s low five bits; the byte
			// casts drop the higher bits for the other two.
			reg[5] |= (byte) (bit >> 16);
			reg[6] |= (byte) (bit >> 8);
			reg[7] |= (byte) bit;
			byte[] next = new byte[16];
			// The masked key gives the new left half and the plain key the new right half, both
			// over the same reg.
			System.arraycopy(nonReversibleKey(xor(key, KEY_MASK), reg), 0, next, 0, 8);
			System.arraycopy(nonReversibleKey(key, reg), 0, next, 8, 8);
			key = next;
		}
		return key;
	}

	/** Right half of the key xor (DES under the left half of (data xor right half)). */
	private static byte[] nonReversibleKey(byte[] key, byte[] data) {
		byte[] left = new byte[8];
		byte[] right = new byte[8];
		System.arraycopy(key, 0, left, 0, 8);
		System.arraycopy(key, 8, right, 0, 8);
		return xor(right, des(left, xor(data, right)));
	}

	/**
	 * Each call redoes the whole GetDUKPTKey walk from the IPEK.
	 */
	public static byte[] GetPinKeyVariant(byte[] ksn, byte[] ipek) {
		return xor(GetDUKPTKey(ksn, ipek), PIN_VARIANT);
	}

	public static byte[] GetDataKeyVariant(byte[] ksn, byte[] ipek) {
		return xor(GetDUKPTKey(ksn, ipek), DATA_VARIANT);
	}

	/** Data encryption key: each half of the data variant triple-DES encrypted under the variant itself. */
	public static byte[] GetDataKey(byte[] ksn, byte[] ipek) {
		byte[] variant = GetDataKeyVariant(ksn, ipek);
		// As data, the 16-byte variant is two ECB blocks, so each half is encrypted on its own
		// under the whole variant.
		return tripleDes(Cipher.ENCRYPT_MODE, "ECB", variant, variant);
	}

	public static byte[] TriDesDecryption(byte[] key, byte[] data) {
		// ECB without padding: data must be a multiple of 8 bytes, or doFinal fails and surfaces
		// as IllegalStateException.
		return tripleDes(Cipher.DECRYPT_MODE, "ECB", key, data);
	}

	/** CBC with a zero IV. */
	public static byte[] TriDesDecryptionCBC(byte[] key, byte[] data) {
		return tripleDes(Cipher.DECRYPT_MODE, "CBC", key, data);
	}

	/** PAN of track 2 data given as hex digits: the digits before the separator 'D' (or '='). */
	public static String gtPan(String track) {
		// end stops at the first non-digit, so a track that is empty or starts with a separator
		// gives an empty PAN.
		int end = 0;
		while (end < track.length() && Character.isDigit(track.charAt(end))) end++;
		return track.substring(0, end);
	}

	/**
	 * ISO 9564 format 0: the decrypted PIN block xor the PAN field (0000 and the PAN's rightmost 12
	 * digits without the check digit) gives the PIN field, "0" + length + PIN + F padding.
	 */
	public static String getPin(String track, String pinBlock) {
		String pan = gtPan(track);
		// The PAN needs at least 13 digits or substring throws. Example: a 16-digit PAN takes
		// digits 3 to 14, twelve digits, so panField is 16 hex digits, 8 bytes.
		String panField = "0000" + pan.substring(pan.length() - 13, pan.length() - 1);
		// pinBlock must be 16 hex digits, since xor walks pinBlock's length over the 8-byte PAN
		// field; the result is the PIN field as upper-case hex.
		return parseByte2HexStr(xor(parseHexStr2Byte(pinBlock), parseHexStr2Byte(panField)));
	}

	private static byte[] xor(byte[] a, byte[] b) {
		// The result takes a's length, so b must be at least as long.
		byte[] r = new byte[a.length];
		for (int i = 0; i < a.length; i++) {
			r[i] = (byte) (a[i] ^ b[i]);
		}
		return r;
	}

	private static byte[] des(byte[] key, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
			// Always encrypts: key and data are 8 bytes, as nonReversibleKey passes them.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Two-key triple DES (K1 K2 K1) without padding; CBC starts from a zero IV. */
	private static byte[] tripleDes(int mode, String blockMode, byte[] key, byte[] data) {
		byte[] k = new byte[24];
		System.arraycopy(key, 0, k, 0, 16);
		// The first 8 bytes are copied again to the end, K1 K2 K1, so only key's first 16 bytes
		// are read.
		System.arraycopy(key, 0, k, 16, 8);
		try {
			Cipher cipher = Cipher.getInstance("DESede/" + blockMode + "/NoPadding");
			SecretKeySpec spec = new SecretKeySpec(k, "DESede");
			if ("CBC".equals(blockMode)) {
				// With a zero IV the first block decrypts as in ECB, and later blocks are xor'd
				// with the ciphertext before them.
				cipher.init(mode, spec, new IvParameterSpec(new byte[8]));
			} else {
				cipher.init(mode, spec);
			}
			return cipher.doFinal(data);
		} catch (Exception e) {
			// Checked cipher errors, such as a bad key length or data not a multiple of 8 bytes,
			// become unchecked.
			throw new IllegalStateException(e);
		}
	}
}
