/*
 * Encrypts bytes with an RSA public key given as base64 X.509 text. The data is split into blocks
 * that each fit within PKCS#1 v1.5 padding, and the encrypted blocks are appended in order.
 */
package cn.solvenor.socialgamesdk.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA encryption with a base64 X.509 public key.
 */
public class RSAUtils {

	/**
	 * PKCS#1 v1.5 padding takes 11 bytes of each block, so data longer than key bytes - 11 is
	 * encrypted block by block and the ciphertexts are joined.
	 */
	public static byte[] encryptByPublicKey(byte[] data, String key) throws Exception {
		byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
		RSAPublicKey publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(keyBytes));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		// The block is the modulus size in bytes, rounded up, less 11. A 1024-bit key gives 128 -
		// 11 = 117, so 300 bytes go in blocks of 117, 117 and 66 and yield 3 x 128 bytes.
		int block = (publicKey.getModulus().bitLength() + 7) / 8 - 11;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Empty data runs no block and returns an empty array.
		for (int offset = 0; offset < data.length; offset += block) {
			out.write(cipher.doFinal(data, offset, Math.min(block, data.length - offset)));
		}
		return out.toByteArray();
	}
}
