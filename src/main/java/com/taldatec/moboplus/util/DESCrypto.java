/*
 * Encrypts and decrypts byte arrays with the JCE cipher named "des", using a key built from the
 * UTF-8 bytes of a string. makeKey turns those bytes into a key through DESKeySpec and
 * SecretKeyFactory, and both directions use it and the same cipher name. Data only round-trips
 * when both sides use the same key string. Any failure is logged and returned as null rather than
 * thrown.
 */
package com.taldatec.moboplus.util;

import android.util.Log;

import net.jalvaria.util.Base64;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DESCrypto
{
    public static final String ALGORITHEM = "des";
    
    public static final String CHARSET_UTF8 = "utf-8";
    
    public static String encryptToBase64String(String privateKey, byte[] srcData)
    {
        // encrypt can return null, and that null goes straight into Base64.encode.
        return Base64.encode(encrypt(privateKey, srcData));
    }
    
    public static byte[] encrypt(String privateKey, byte[] srcData)
    {
        byte[] encData = null;
        try
        {
            // A null privateKey raises NullPointerException here, and the catch below turns it
            // into a null result.
            Key key = makeKey(privateKey.getBytes(CHARSET_UTF8));
            
            // The name carries no mode or padding, so the provider's default DES transformation
            // applies; encrypt and decrypt must keep the same name to stay compatible.
            Cipher cipher = Cipher.getInstance(ALGORITHEM);
            
            cipher.init(Cipher.ENCRYPT_MODE, key);
            
            encData = cipher.doFinal(srcData);
        }
        catch (Exception e)
        {
            Log.e("DESCrypto.encrypt()", "encrypt data failed");
            
            encData = null;
        }
        
        return encData;
    }
    
    public static byte[] decrypt(String privateKey, String encData)
    {
        // Decodes the Base64 text first, so this method reverses encryptToBase64String when given
        // the same key.
        return decrypt(privateKey, Base64.decode(encData));
    }
    
    public static byte[] decrypt(String privateKey, byte[] encData)
    {
        byte[] decData = null;
        try
        {
            Key key = makeKey(privateKey.getBytes(CHARSET_UTF8));
            
            Cipher cipher = Cipher.getInstance(ALGORITHEM);
            
            cipher.init(Cipher.DECRYPT_MODE, key);
            
            // A wrong key or truncated input usually fails here, during padding checks, and is
            // reported only as a null result.
            decData = cipher.doFinal(encData);
        }
        catch (Exception e)
        {
            Log.e("DESCrypto.decrypt()", "decrypt data failed");
            
            decData = null;
        }
        
        return decData;
    }
    
    private static Key makeKey(byte[] privateKey)
            throws Exception
    {
        // DESKeySpec uses only the first 8 key bytes, so two keys that differ only after byte 8
        // give the same key; fewer than 8 bytes throws, which the callers turn into null.
        DESKeySpec dks = new DESKeySpec(privateKey);
        
        SecretKeyFactory skFactory = SecretKeyFactory.getInstance(ALGORITHEM);
        return skFactory.generateSecret(dks);
    }
    
}
