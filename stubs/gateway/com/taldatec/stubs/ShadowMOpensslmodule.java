// Stand-in for the native library "mopensslmodule" behind mobo.ndk.MOpensslmodule (the vendor's secure
// module: gateway exchange, random secure-keyboard layouts and password encryption). A Robolectric
// shadow, listed in src/test/resources/robolectric.properties; only the natives the app calls.
// State is static, so the app's instance and MoSecure's share it.
package com.taldatec.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import mobo.ndk.MOpensslmodule;

@Implements(MOpensslmodule.class)
public class ShadowMOpensslmodule
{
	/** DynamicKeyboard's table "all": digits 0-9, letters 10-35, specials 36-67. */
	private static final String ALL = "0123456789abcdefghijklmnopqrstuvwxyz~!@#$%^&*()_+-=?{}[]|\\:;\"'<>,./`";
	private static final int[] SEG_START = {0, 10, 36};
	private static final int[] SEG_LEN = {10, 26, 32};
	private static final byte HEADER_UPPERCASE_LETTER = 4;
	private static final int TIMEOUT_MS = 15000;
	private static final SecureRandom RANDOM = new SecureRandom();

	private static String sCommDomain;
	private static String sKeyboardDomain;
	/** Layouts by seed, the latest last. */
	private static final Map<Integer, byte[]> sLayouts = new LinkedHashMap<Integer, byte[]>();
	private static int sSeed;
	private static String sKeyBody;
	private static String sInput;

	@Implementation
	public int Verify(String crypt_md, String key_ver, String crypt_mtd, String comm_domain, String keyboard_domain)
	{
		synchronized (ShadowMOpensslmodule.class)
		{
			sCommDomain = comm_domain;
			sKeyboardDomain = keyboard_domain;
		}
		return 0;
	}

	@Implementation
	public byte[] ExchangeDataByte(byte[] context)
	{
		try
		{
			HttpURLConnection c = (HttpURLConnection) new URL(commDomain() + "req").openConnection();
			c.setConnectTimeout(TIMEOUT_MS);
			c.setReadTimeout(TIMEOUT_MS);
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			OutputStream out = c.getOutputStream();
			out.write(context);
			out.close();
			return readBody(c);
		}
		catch (IOException e)
		{
			return null;
		}
	}

	@Implementation
	public byte[] GenerateKeyboard()
	{
		byte[] layout = new byte[71];
		int[] order = {0, 1, 2};
		shuffle(order);
		int p = 3;
		for (int h = 0; h < 3; h++)
		{
			int seg = order[h];
			layout[h] = (byte) (seg + 1); // HEADER_NUMBER, HEADER_LOWERCASE_LETTER, HEADER_SPECIAL_CHAR
			int[] idx = new int[SEG_LEN[seg]];
			for (int i = 0; i < idx.length; i++)
				idx[i] = SEG_START[seg] + i;
			shuffle(idx);
			for (int i : idx)
				layout[p++] = (byte) i;
		}
		synchronized (ShadowMOpensslmodule.class)
		{
			int seed;
			do
				seed = RANDOM.nextInt(Integer.MAX_VALUE);
			while (sLayouts.containsKey(seed));
			sLayouts.put(seed, layout);
			if (sLayouts.size() > 32)
				sLayouts.remove(sLayouts.keySet().iterator().next());
			sSeed = seed;
		}
		return layout.clone();
	}

	@Implementation
	public int GetSeed()
	{
		synchronized (ShadowMOpensslmodule.class)
		{
			return sSeed;
		}
	}

	@Implementation
	public int InitEncryption()
	{
		String body;
		try
		{
			HttpURLConnection c = (HttpURLConnection) new URL(keyboardDomain()).openConnection();
			c.setConnectTimeout(TIMEOUT_MS);
			c.setReadTimeout(TIMEOUT_MS);
			byte[] data = readBody(c);
			body = data == null ? null : new String(data, "UTF-8").trim();
		}
		catch (IOException e)
		{
			body = null;
		}
		synchronized (ShadowMOpensslmodule.class)
		{
			sKeyBody = body != null && SecureKeys.encrypt(body, "") != null ? body : null;
			return sKeyBody == null ? 0 : 1;
		}
	}

	@Implementation
	public void SetInputContent(int iMode, byte[] strContext)
	{
		synchronized (ShadowMOpensslmodule.class)
		{
			sInput = decode(sLayouts.get(iMode), strContext);
		}
	}

	@Implementation
	public void InputContent(byte[] context)
	{
		synchronized (ShadowMOpensslmodule.class)
		{
			sInput = decode(sLayouts.get(sSeed), context);
		}
	}

	@Implementation
	public byte[] GetEncryptionContent2()
	{
		synchronized (ShadowMOpensslmodule.class)
		{
			if (sKeyBody == null || sInput == null)
				return null;
			String enc = SecureKeys.encrypt(sKeyBody, sInput);
			return enc == null ? null : enc.getBytes();
		}
	}

	/** (header, position) pairs back to text: position p names layout[3 + p], an index into ALL. */
	private static String decode(byte[] layout, byte[] pairs)
	{
		if (layout == null || pairs == null || pairs.length % 2 != 0)
			return null;
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2)
		{
			int p = pairs[i + 1];
			if (p < 0 || p >= 68)
				return null;
			char ch = ALL.charAt(layout[3 + p]);
			s.append(pairs[i] == HEADER_UPPERCASE_LETTER ? Character.toUpperCase(ch) : ch);
		}
		return s.toString();
	}

	private static byte[] readBody(HttpURLConnection c) throws IOException
	{
		try
		{
			if (c.getResponseCode() / 100 != 2)
				return null;
			InputStream in = c.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				body.write(buf, 0, n);
			in.close();
			return body.toByteArray();
		}
		finally
		{
			c.disconnect();
		}
	}

	private static synchronized String commDomain()
	{
		return sCommDomain;
	}

	private static synchronized String keyboardDomain()
	{
		return sKeyboardDomain;
	}

	private static void shuffle(int[] a)
	{
		for (int i = a.length - 1; i > 0; i--)
		{
			int j = RANDOM.nextInt(i + 1);
			int t = a[i];
			a[i] = a[j];
			a[j] = t;
		}
	}
}
