package com.koalii.svs;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;

/**
 * Stand-in for the signing library's SvsVerify, on the JDK's java.security: checks a Base64 SHA256withRSA
 * signature against the public key of an X.509 certificate file. 0 when it matches, 1 when it does not,
 * 2 when the signature is not even well formed.
 */
public class SvsVerify {
	public static int verify(byte[] data, String base64Signature, String certPath) throws Exception {
		Certificate cert;
		InputStream in = new FileInputStream(certPath);
		try {
			cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
		} finally {
			in.close();
		}
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initVerify(cert.getPublicKey());
		signature.update(data);
		try {
			return signature.verify(Base64.getDecoder().decode(base64Signature)) ? 0 : 1;
		} catch (SignatureException e) {
			return 2;
		} catch (IllegalArgumentException e) {
			return 2;
		}
	}
}
