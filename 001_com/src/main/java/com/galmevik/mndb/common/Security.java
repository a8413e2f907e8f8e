/*
 * Turns text into AES cipher text with the IV attached and back again, and builds per-user
 * password encryption on that: the key is the SHA-256 hash of a fixed prefix plus the user name,
 * and the bytes travel as hex. encryptPW and decryptPW are the entry points; they log and return
 * null on failure, while encrypt and decrypt pass exceptions on to the caller.
 */
package com.galmevik.mndb.common;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * AES-256 encryption with PKCS#5 padding. The encrypted form is the cipher text followed by the
 * 16-byte IV (in ECB mode the IV is appended too, but not used). Passwords are stored and sent
 * as the lower-case hex of that form, encrypted with a key made from the user name.
 */
public class Security
{
	public enum Mode { ECB, CBC }

	private static final int IV_LENGTH = 16;
	private static final Logger logger = LogManager.getLogger(Security.class.getSimpleName());
	private static final SecureRandom random = new SecureRandom();

	/**
	 * Odd-length or non-hex input becomes an IllegalArgumentException, which decryptPW catches as
	 * a RuntimeException.
	 */
	public static byte[] hexToBytes(String hex) {
		try {
			return Hex.decodeHex(hex);
		} catch (DecoderException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public static String bytesToHex(byte[] bytes) {
		return Hex.encodeHexString(bytes);
	}

	public static byte[] hashSHA256(String text) throws NoSuchAlgorithmException {
		return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * In ECB mode the iv argument is ignored; in CBC it must be 16 bytes, and the key must be a
	 * valid AES length, such as the 32 bytes that userKey returns.
	 */
	private static Cipher cipher(int opmode, byte[] key, byte[] iv, Mode mode) throws GeneralSecurityException {
		SecretKeySpec spec = new SecretKeySpec(key, "AES");
		Cipher cipher;
		if (mode == Mode.ECB) {
			cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(opmode, spec);
		} else {
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(opmode, spec, new IvParameterSpec(iv));
		}
		return cipher;
	}

	/**
	 * @return the cipher text of the UTF-8 text, followed by the IV
	 */
	public static byte[] encrypt(String text, byte[] key, byte[] iv, Mode mode) throws GeneralSecurityException {
		byte[] data = cipher(Cipher.ENCRYPT_MODE, key, iv, mode).doFinal(text.getBytes(StandardCharsets.UTF_8));
		// copyOf pads the array with 16 zero bytes, which the next line overwrites with the IV; iv
		// must hold at least 16 bytes even in ECB mode.
		byte[] result = Arrays.copyOf(data, data.length + IV_LENGTH);
		System.arraycopy(iv, 0, result, data.length, IV_LENGTH);
		return result;
	}

	/**
	 * @param data cipher text followed by the IV, as encrypt makes it
	 */
	public static String decrypt(byte[] data, byte[] key, Mode mode) throws GeneralSecurityException {
		// Input shorter than 16 bytes gives a negative length and a runtime exception here.
		int length = data.length - IV_LENGTH;
		byte[] iv = Arrays.copyOfRange(data, length, data.length);
		byte[] text = cipher(Cipher.DECRYPT_MODE, key, iv, mode).doFinal(data, 0, length);
		return new String(text, StandardCharsets.UTF_8);
	}

	private static byte[] userKey(String user) throws NoSuchAlgorithmException {
		return hashSHA256("MnDB/" + user);
	}

	/**
	 * Encrypts a password for the given user (AES-256 CBC, random IV).
	 * @return the hex form, or null if the password is null
	 */
	public static String encryptPW(String user, String pw) {
		if (pw == null) {
			return null;
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			// A fresh random IV per call makes each result differ. For example, a 3-byte password
			// pads to one 16-byte block; adding the IV gives 32 bytes, which is 64 hex characters.
			random.nextBytes(iv);
			return bytesToHex(encrypt(pw, userKey(user), iv, Mode.CBC));
		} catch (GeneralSecurityException e) {
			logger.error("encryptPW: " + e);
			return null;
		}
	}

	/**
	 * Decrypts a password that encryptPW made for the same user.
	 * @return the password, or null if the text is not an encrypted password of this user
	 */
	public static String decryptPW(String user, String enc) {
		if (enc == null) {
			return null;
		}
		try {
			return decrypt(hexToBytes(enc), userKey(user), Mode.CBC);
		} catch (GeneralSecurityException | RuntimeException e) {
			logger.warn("decryptPW: " + e);
			return null;
		}
	}
}
