package com.gallarel.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible string cipher for passwords, report SQL and user ids: AES with the key of the setting
 * CRYPT_KEY, written as URL-safe Base64 (no '&', ':', '<' or '+').
 */
public class Crypt
{
	private final SecretKeySpec mKey;

	public Crypt()
	{
		byte[] key;
		try
		{
			key = MessageDigest.getInstance("MD5").digest(XMatrix.get("CRYPT_KEY", "").getBytes(StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
		mKey = new SecretKeySpec(key, "AES");
	}

	public String getEncrypt(String plain)
	{
		if (plain == null)
			return null;
		try
		{
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, mKey);
			return Base64.getUrlEncoder().withoutPadding().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** The plain text, or null when the text was not made by getEncrypt. */
	public String getDecrypt(String cipher)
	{
		if (cipher == null)
			return null;
		try
		{
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, mKey);
			return new String(c.doFinal(Base64.getUrlDecoder().decode(cipher.trim())), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
