/*
 * Computes MD5 digests, either as raw bytes or as lowercase hex of a string's UTF-8 bytes, through
 * one lazily created MessageDigest kept in a static field.
 */
package net.jalvaria.util;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptoUtil
{
    public static String md5(String source)
    {
        String target = null;
        try
        {
            byte[] sourceData = source.getBytes("utf-8");
            byte[] targetData = md5(sourceData);
            // BigInteger with sign 1 reads the digest as non-negative, and %032x pads it to 32 hex
            // digits, so a digest starting with byte 0x0f keeps its leading 0.
            target = String.format("%032x", new java.math.BigInteger(1, targetData));
        }
        catch (UnsupportedEncodingException e)
        {
            Log.e("CryptoUtil.md5()", "unsupported encoding: utf-8");
        }
        // Stays null if UTF-8 encoding fails.
        return target;
    }
    
    public static byte[] md5(byte[] sourceData)
    {
        if (null == sMd5)
        {
            try
            {
                sMd5 = MessageDigest.getInstance("MD5");
            }
            catch (NoSuchAlgorithmException e)
            {
                Log.e("CryptoUtil.md5()", "can not create md5");
            }
        }
        return sMd5.digest(sourceData);
    }
    
    private static MessageDigest sMd5;
    
}
