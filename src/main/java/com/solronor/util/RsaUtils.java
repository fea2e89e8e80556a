/*
 * Generates RSA key pairs, rebuilds keys from Base64 text, and encrypts or decrypts UTF-8 text
 * with RSA/ECB/PKCS1Padding. One RSA operation handles at most one block, so doFinal cuts the
 * input into pieces and joins the results. Encrypt output and decrypt input are Base64.
 */
package com.solronor.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;

/**
 * RSA(1024位, PKCS#1)加解密, 超过一个分组的数据分段处理.
 */
public class RsaUtils {

	private static final int KEY_SIZE = 1024;

	public static KeyPair getKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(KEY_SIZE);
		return generator.generateKeyPair();
	}

	public static PrivateKey getPrivateKey(String privateKey) throws Exception {
		// Expects Base64 of a PKCS#8 key; getPublicKey expects Base64 of an X.509 public key.
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decodeBase64(privateKey)));
	}

	public static PublicKey getPublicKey(String publicKey) throws Exception {
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decodeBase64(publicKey)));
	}

	public static String encrypt(String data, PublicKey publicKey) throws Exception {
		// PKCS#1 padding takes 11 bytes, leaving 117 of a 128-byte block; 300 bytes of UTF-8 split
		// into 117, 117 and 66, giving 384 bytes of ciphertext.
		return Base64.encodeBase64String(doFinal(Cipher.ENCRYPT_MODE, publicKey, data.getBytes(StandardCharsets.UTF_8), KEY_SIZE / 8 - 11));
	}

	public static String decrypt(String data, PrivateKey privateKey) throws Exception {
		// Each encrypted piece is a full 128 bytes, so decryption reads the ciphertext in 128-byte
		// steps.
		return new String(doFinal(Cipher.DECRYPT_MODE, privateKey, Base64.decodeBase64(data), KEY_SIZE / 8), StandardCharsets.UTF_8);
	}

	private static byte[] doFinal(int mode, Key key, byte[] data, int blockSize) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(mode, key);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int offset = 0; offset < data.length; offset += blockSize) {
			out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
		}
		return out.toByteArray();
	}
}
