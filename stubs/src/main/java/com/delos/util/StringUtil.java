/*
 * Stand-in for the hub's client API (no registry serves it): only the members the tools call.
 * The key is the stand-in's own; the stand-in hub checks passwords with this same method.
 */
package com.delos.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StringUtil {

	private static final byte[] KEY = "stand-in hub key".getBytes(StandardCharsets.UTF_8);

	/**
	 * Encrypts with Blowfish and returns the bytes as upper-case hex.
	 */
	public static String blowfishEncrypt(String plain) {
		try {
			Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "Blowfish"));
			StringBuilder hex = new StringBuilder();
			for (byte b : cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02X", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException("Blowfish encryption failed", e);
		}
	}
}
