package sytaro;

import java.nio.charset.StandardCharsets;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypted text is Base64 of a 16 byte salt, a 12 byte IV and the AES/GCM cipher text with its
 * 128 bit tag. The AES key is derived from the password and the salt with PBKDF2WithHmacSHA256,
 * 65536 iterations and 128 bits.
 */
public class Crypto
{
	private static final int SALT_LENGTH = 16;
	private static final int IV_LENGTH = 12;

	/**
	 * Null when the text is not Base64, is too short, or does not decrypt with the password.
	 */
	public static String decrypt(String password, String encryptedText)
	{
		try {
			byte[] data = Base64.getDecoder().decode(encryptedText.trim());
			byte[] salt = Arrays.copyOfRange(data, 0, SALT_LENGTH);
			byte[] iv = Arrays.copyOfRange(data, SALT_LENGTH, SALT_LENGTH+IV_LENGTH);
			KeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, 65536, 128);
			byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(keySpec).getEncoded();
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
			byte[] plain = cipher.doFinal(data, SALT_LENGTH+IV_LENGTH, data.length-SALT_LENGTH-IV_LENGTH);
			return new String(plain, StandardCharsets.UTF_8);
		}
		catch (Exception e) {
			return null;
		}
	}
}
