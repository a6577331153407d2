package com.koalii.svs;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Enumeration;

/**
 * Stand-in for the signing library's SvsSign, on the JDK's java.security: signs with the private key
 * of a PKCS#12 file (SHA256withRSA) and returns the signature as Base64 text.
 */
public class SvsSign {
	private PrivateKey key;

	public void initSignCertAndKey(String path, String password) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(path);
		try {
			store.load(in, password.toCharArray());
		} finally {
			in.close();
		}
		Enumeration<String> aliases = store.aliases();
		while (key == null && aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			if (store.isKeyEntry(alias)) {
				key = (PrivateKey) store.getKey(alias, password.toCharArray());
			}
		}
		if (key == null) {
			throw new Exception("no private key in " + path);
		}
	}

	public String signData(byte[] data) throws Exception {
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(key);
		signature.update(data);
		return Base64.getEncoder().encodeToString(signature.sign());
	}
}
