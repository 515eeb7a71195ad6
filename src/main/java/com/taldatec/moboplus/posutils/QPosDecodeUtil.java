/*
 * Static helpers on top of the inherited DUKPT routines that decrypt card-reader output. Hex BDK
 * and KSN strings are turned into bytes and an initial key is derived from them; from it either a
 * data key, used for triple-DES CBC decryption of track data, or a PIN key, used to decrypt a PIN
 * block, is derived. Results come back as hex strings. The card-number and PIN helpers chain onto
 * these two decoders, and PIN decoding also needs the already-decoded track string.
 */
package com.taldatec.moboplus.posutils;

public class QPosDecodeUtil extends DUKPK2009_CBC{
	
	/**
	 * DUKPT解密
	 * @param bdk bdk
	 * @param trackKsn ksn
	 * @param encTrack 磁道加密数据
	 * @return 解密数据
	 */
	public static String decodeEncTrack2String(String bdk, String trackKsn,
			String encTrack) {
		byte[] byte_ksn = parseHexStr2Byte(trackKsn);
		byte[] byte_bdk = parseHexStr2Byte(bdk);
		byte[] ipek = GenerateIPEK(byte_ksn, byte_bdk);
		parseByte2HexStr(ipek);
		byte[] dataKey = GetDataKeyVariant(byte_ksn, ipek);
		parseByte2HexStr(dataKey);
		dataKey = GetDataKey(byte_ksn, ipek);
		String dataKeyFullStr = parseByte2HexStr(dataKey);
		return parseByte2HexStr(TriDesDecryptionCBC(
				parseHexStr2Byte(dataKeyFullStr),parseHexStr2Byte(encTrack)));
	}
	
	public static String decodePinBlock2String(String bdk, String pinKsn,
			String pinBlock, String decodeEncTrackStr) {
		byte[] byte_ksn = parseHexStr2Byte(pinKsn);
		byte[] byte_bdk = parseHexStr2Byte(bdk);
		byte[] ipek = GenerateIPEK(byte_ksn, byte_bdk);
		parseByte2HexStr(ipek);
		byte[] pinKey = GetPinKeyVariant(byte_ksn, ipek);
		String pinKeyStr = parseByte2HexStr(pinKey);
		String deResultStr = parseByte2HexStr(TriDesDecryption(
				parseHexStr2Byte(pinKeyStr),parseHexStr2Byte(pinBlock)));
		// getPin combines the decrypted block with the decoded track string, so the track must be
		// decoded first, for example with decodeEncTrack2String.
		return getPin(decodeEncTrackStr, deResultStr);
	}
	
	
	public static String decodeEncTrack2CardNo(String bdk, String trackKsn,
			String encTrack) {
		String trackStr = decodeEncTrack2String(bdk, trackKsn, encTrack);
		return gtPan(trackStr);
	}
	
	/**
	 * Overload for a track that has already been decoded, so no second decryption is done.
	 */
	public static String decodeEncTrack2CardNo(String decodeEncTrackStr) {
		return gtPan(decodeEncTrackStr);
	}
	
	public static String decodePinBlock2Pin(String bdk, String pinKsn,
			String pinBlock, String decodeEncTrackStr) {
		String pinBlockStr = decodePinBlock2String(bdk, pinKsn, pinBlock, decodeEncTrackStr);
		return parsePin(pinBlockStr);
	}
	
	public static String parsePin(String pinStr){
		String str = null;
		// Null, empty and strings of two characters or fewer all return null, since there are no
		// digits after the length prefix.
		if(pinStr==null || pinStr.length()<=2 || "".equals(pinStr)){
			return null;
		}
		
		String lenStr = pinStr.substring(0, 2);
		System.out.println("lenStr:"+lenStr);
	
		byte[] lenByte = parseHexStr2Byte(lenStr);
		// The first two hex digits hold the PIN length; example: "06123456FF" with len 6 has
		// length 10, above 8, so the result is "123456".
		int len = byteArrayToInt(lenByte);
		System.out.println("len:"+len);
		
		// Strict comparison: a string exactly len+2 characters long leaves str null.
		if(pinStr.length()>len+2){
			str = pinStr.substring(2, len+2);
		}
		
		return str;
	}
}
