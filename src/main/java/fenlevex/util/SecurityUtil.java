package fenlevex.util;

import fenlevex.CoreApplication;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of configuration values (property encrypt="true") and digests.<br>
 * encrypt/decrypt use AES with the attribute FENLEVEX_ENC_KEY of the CoreApplication, or a
 * built-in key when it is not set. The AES key is the first 16 bytes of the SHA-256 of the key
 * text; the cipher text is Base64. The same text always gives the same cipher text, so peers
 * with the same key can compare it (cfSessionKey).
 */
public class SecurityUtil
{
	private static final String ENC_KEY_NAME = "FENLEVEX_ENC_KEY";
	private static final String DEFAULT_KEY = "fenlevex";

	public static String encrypt(String text)
	{
		try
		{
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(getKey()));
			return new String(Base64.encode(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8))));
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException("<f:SecurityUtil> encrypt error", e);
		}
	}

	public static String decrypt(String cipherText)
	{
		return decryptAES(getKey(), cipherText);
	}

	/**
	 * @param key the key text
	 * @param cipherText Base64 text made by encrypt with the same key
	 */
	public static String decryptAES(String key, String cipherText)
	{
		try
		{
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, getSecretKey(key));
			return new String(cipher.doFinal(Base64.decode(cipherText.toCharArray())), StandardCharsets.UTF_8);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalArgumentException("<f:SecurityUtil> decrypt error", e);
		}
	}

	/**
	 * @return the MD5 of the UTF-8 bytes of the text, as lower case hex
	 */
	public static String digest(String text)
	{
		try
		{
			byte[] b = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder buf = new StringBuilder();
			for (byte x : b)
			{
				buf.append(String.format("%02x", x & 0xff));
			}
			return buf.toString();
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException("<f:SecurityUtil> digest error", e);
		}
	}

	private static String getKey()
	{
		try
		{
			String key = CoreApplication.getInstance().getAttributeText(ENC_KEY_NAME);
			if (StringUtil.hasLength(key))
			{
				return key;
			}
		}
		catch (IllegalArgumentException e)
		{
			// CoreApplication is not initialized (e.g. Test.main)
		}
		return DEFAULT_KEY;
	}

	private static SecretKeySpec getSecretKey(String key) throws GeneralSecurityException
	{
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
	}
}
