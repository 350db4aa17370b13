/*
 * Wraps a private SharedPreferences file. put encrypts each value with AES under a key hashed from
 * secureKey, and getString reverses it. toKey maps the name the same way on both paths, so reads
 * find what writes stored only with the same secureKey and encryptKeys.
 */
package com.velralio.mdm.mobile.slnx;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences whose values are stored AES encrypted with a key derived from secureKey.
 * Keys are stored as SHA-256 hex when encryptKeys is set, else as given.
 */
public class SecurePreferences {

	/**
	 * Each stored value is Base64 of a 16-byte IV followed by the CBC ciphertext.
	 */
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private final SharedPreferences preferences;
	private final SecretKeySpec key;
	private final boolean encryptKeys;

	public SecurePreferences(Context context, String preferenceName, String secureKey, boolean encryptKeys) {
		this.preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		// SHA-256 yields 32 bytes, so the key is AES-256.
		this.key = new SecretKeySpec(sha256(secureKey.getBytes()), "AES");
		this.encryptKeys = encryptKeys;
	}

	/**
	 * A null value removes the key.
	 */
	public void put(String key, String value) {
		if (value == null) {
			// commit writes synchronously before put returns.
			preferences.edit().remove(toKey(key)).commit();
		} else {
			preferences.edit().putString(toKey(key), encrypt(value)).commit();
		}
	}

	/**
	 * Null when the key is absent or its value cannot be decrypted.
	 */
	public String getString(String key) {
		String stored = preferences.getString(toKey(key), null);
		if (stored == null)
			return null;
		try {
			byte[] data = Base64.decode(stored, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			// The first 16 bytes are the IV. A value that is too short, badly encoded or written
			// under another key throws and yields null.
			cipher.init(Cipher.DECRYPT_MODE, this.key, new IvParameterSpec(data, 0, 16));
			return new String(cipher.doFinal(data, 16, data.length - 16), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	private String encrypt(String value) {
		try {
			byte[] iv = new byte[16];
			// A fresh random IV on each call makes equal values store differently.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(value.getBytes("UTF-8"));
			// Example: a 5-byte value pads to one 16-byte block, giving 32 bytes and 44 Base64
			// characters.
			byte[] data = Arrays.copyOf(iv, 16 + encrypted.length);
			System.arraycopy(encrypted, 0, data, 16, encrypted.length);
			return Base64.encodeToString(data, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private String toKey(String key) {
		// Switching encryptKeys changes every stored name, so entries written in the other mode
		// are not found.
		if (!encryptKeys)
			return key;
		StringBuilder hex = new StringBuilder();
		// %02x gives two lowercase hex digits per byte, so a hashed key is always 64 characters.
		for (byte b : sha256(key.getBytes()))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	private static byte[] sha256(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
