/*
 * Wraps a stream in a DESede CipherInputStream, so data decrypts as it is read; closing the result
 * closes the wrapped stream.
 */
package com.brinofen.bank.util;

import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES（DESede）工具：解密银行下发的对账文件
 */
public class Des3Tool {
	private static final String Algorithm = "DESede";

	// *************** 3DES解密：返回解密后的输入流 ********************
	public static InputStream decryptMode(String key, InputStream in) throws Exception {
		Cipher cipher = Cipher.getInstance(Algorithm);
		// The key bytes come from the platform default charset.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), Algorithm));
		return new CipherInputStream(in, cipher);
	}
}
