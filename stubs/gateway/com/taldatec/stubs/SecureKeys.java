// Stand-in for the secure module's key service (the part of the vendor's gateway that issues the
// secure keyboard's keys at URL_KEYBOARD and decrypts what the native module encrypted under them).
// Shared by the gateway stand-in (issue, decrypt) and ShadowMOpensslmodule (encrypt).
package com.taldatec.stubs;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SecureKeys
{
	/** Keys live this long after issue; older ones are stale. */
	private static final long LIFETIME_MS = 10 * 60 * 1000;
	private static final int MAX_KEYS = 64;
	private static final int ID_LEN = 16; // hex chars
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Map<String, byte[]> KEYS = new LinkedHashMap<String, byte[]>();
	private static final Map<String, Long> ISSUED = new LinkedHashMap<String, Long>();

	public static class KeyException extends Exception
	{
		public final int code;

		public KeyException(int code, String message)
		{
			super(message);
			this.code = code;
		}
	}

	private SecureKeys()
	{
	}

	/** Makes and remembers a fresh AES key; returns the keyboard URL's body: "<id hex>:<key hex>". */
	public static synchronized String issue()
	{
		byte[] id = new byte[ID_LEN / 2];
		byte[] key = new byte[16];
		RANDOM.nextBytes(id);
		RANDOM.nextBytes(key);
		String keyId = hex(id);
		KEYS.put(keyId, key);
		ISSUED.put(keyId, System.currentTimeMillis());
		if (KEYS.size() > MAX_KEYS)
		{
			Iterator<String> it = KEYS.keySet().iterator();
			String oldest = it.next();
			it.remove();
			ISSUED.remove(oldest);
		}
		return keyId + ":" + hex(key);
	}

	/** Encrypts plain under an issued body: hex of key id, IV and AES/CBC/PKCS5 cipher text; null if the body is no key. */
	public static String encrypt(String keyBody, String plain)
	{
		if (keyBody == null)
			return null;
		String[] parts = keyBody.trim().split(":");
		if (parts.length != 2 || parts[0].length() != ID_LEN)
			return null;
		try
		{
			byte[] iv = new byte[16];
			RANDOM.nextBytes(iv);
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(unhex(parts[1]), "AES"), new IvParameterSpec(iv));
			return parts[0] + hex(iv) + hex(c.doFinal(plain.getBytes("UTF-8")));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** Plain text of what encrypt made; 1005 for an unknown or stale key, 1006 for bad data. */
	public static String decrypt(String encrypted) throws KeyException
	{
		if (encrypted == null || encrypted.length() < ID_LEN + 64 || (encrypted.length() - ID_LEN) % 32 != 0)
			throw new KeyException(1006, "bad encrypted data");
		String keyId = encrypted.substring(0, ID_LEN).toLowerCase();
		byte[] key;
		synchronized (SecureKeys.class)
		{
			key = KEYS.get(keyId);
			Long issued = ISSUED.get(keyId);
			if (key == null || issued == null || System.currentTimeMillis() - issued > LIFETIME_MS)
				throw new KeyException(1005, "unknown or stale key");
		}
		try
		{
			byte[] data = unhex(encrypted.substring(ID_LEN));
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
			return new String(c.doFinal(data, 16, data.length - 16), "UTF-8");
		}
		catch (GeneralSecurityException e)
		{
			throw new KeyException(1006, "bad encrypted data");
		}
		catch (IllegalArgumentException e)
		{
			throw new KeyException(1006, "bad encrypted data");
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			throw new KeyException(1006, "bad encrypted data");
		}
	}

	private static String hex(byte[] b)
	{
		StringBuilder s = new StringBuilder(b.length * 2);
		for (byte x : b)
			s.append(String.format("%02x", x & 0xff));
		return s.toString();
	}

	private static byte[] unhex(String s)
	{
		if (s.length() % 2 != 0)
			throw new IllegalArgumentException("odd hex");
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
		{
			int hi = Character.digit(s.charAt(2 * i), 16), lo = Character.digit(s.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0)
				throw new IllegalArgumentException("not hex");
			b[i] = (byte) (hi * 16 + lo);
		}
		return b;
	}
}
