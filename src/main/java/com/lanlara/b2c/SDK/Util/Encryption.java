/*
 * Holds one AES key and IV built by getDefault and uses them for every encryptOrNull and
 * decryptOrNull call, so the same text always gives the same cipher text. Any failure, such as bad
 * Base64 or a wrong key, gives null instead of an exception.
 */
package com.lanlara.b2c.SDK.Util;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Text encryption for metadata files: AES/CBC/PKCS5Padding with a 128-bit key derived by PBKDF2WithHmacSHA1 from
 * the SHA-1 of the key text and the salt; the cipher text is Base64 (DEFAULT, lines wrapped at 76 characters).
 */
public class Encryption {

	private final SecretKeySpec mKey;
	private final byte[] mIv;

	private Encryption(SecretKeySpec key, byte[] iv) {
		mKey = key;
		mIv = iv;
	}

	public static Encryption getDefault(String key, String salt, byte[] iv) {
		try {
			byte[] keyHash = MessageDigest.getInstance("SHA-1").digest(key.getBytes("UTF-8"));
			// The PBKDF2 password is the Base64 text of the SHA-1 digest, not the key text itself.
			char[] password = Base64.encodeToString(keyHash, Base64.NO_PADDING).toCharArray();
			// One iteration and a 128-bit length give a 16-byte AES key.
			PBEKeySpec spec = new PBEKeySpec(password, salt.getBytes("UTF-8"), 1, 128);
			byte[] derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
			// The IV is cloned, so later changes to the caller's array don't alter this instance.
			return new Encryption(new SecretKeySpec(derived, "AES"), iv.clone());
		} catch (Exception e) {
			// Callers get null, not an exception, when key derivation fails, and must check for
			// it.
			return null;
		}
	}

	private Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, mKey, new IvParameterSpec(mIv));
		return cipher;
	}

	public String encryptOrNull(String data) {
		try {
			return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(data.getBytes("UTF-8")), Base64.DEFAULT);
		} catch (Exception e) {
			return null;
		}
	}

	public String decryptOrNull(String data) {
		try {
			return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(data, Base64.DEFAULT)), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
