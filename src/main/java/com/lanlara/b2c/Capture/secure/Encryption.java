/*
 * Encrypts a byte array with AES-CBC under a key fixed by the constant seed and writes it to a
 * file with the random IV in front, so a reader takes the first 16 bytes as IV and the rest as
 * cipher text.
 */
package com.lanlara.b2c.Capture.secure;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Encryption {

	private static final String KEY_SEED = "com.lanlara.b2c.media";

	/** Writes data AES/CBC-encrypted to filePath: a random 16-byte IV, then the cipher text. */
	public static void encryptAndSaveBytes(byte[] data, String filePath) throws IOException {
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			// The key is the first 16 bytes of the seed's SHA-256 digest, so it is an AES-128 key
			// and the same on every call.
			byte[] key = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes("UTF-8"));
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(data);
			FileOutputStream out = new FileOutputStream(filePath);
			try {
				out.write(iv);
				out.write(encrypted);
			} finally {
				out.close();
			}
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}
}
