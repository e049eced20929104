package com.lanlara.b2c.SDK.Util;

import android.content.Context;
import android.util.Base64;

import com.lanlara.b2c.Capture.media.MetaData;
import com.lanlara.b2c.Security.SecurePreferences;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Evidential validation of a capture: a fresh AES key and IV seal the metadata's checksum; key, IV and sealed
 * checksum are kept in SecurePreferences (the keychain) under the metadata's GUID as "key;iv;sealedChecksum".
 */
public class EvidentialValidation {

	private final SecurePreferences mKeychain;

	public EvidentialValidation(Context context) {
		mKeychain = new SecurePreferences(context);
	}

	public void createValidationKeysAndStoreInKeychainForMetaDetails(MetaData metaData) {
		try {
			SecureRandom random = new SecureRandom();
			byte[] key = new byte[16];
			byte[] iv = new byte[16];
			random.nextBytes(key);
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			byte[] sealed = cipher.doFinal(metaData.getCheckSum().getBytes("UTF-8"));
			mKeychain.edit().putString(metaData.getGUID(),
					Base64.encodeToString(key, Base64.NO_WRAP) + ";" + Base64.encodeToString(iv, Base64.NO_WRAP)
							+ ";" + Base64.encodeToString(sealed, Base64.NO_WRAP)).commit();
		} catch (Exception e) {
			throw new IllegalStateException("Unable to create validation keys", e);
		}
	}
}
