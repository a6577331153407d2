/*
 * All requests share one handler whose synchronized handle method serializes them, so the contract
 * map and the serial counter change one request at a time, and any exception becomes a bare 500.
 * In answer, the institution's signed text is rebuilt from the XML fields by request type, and
 * signNo checks run only after that signature verifies. CSReq then registers "SN" plus the map
 * size plus one, CSCReq marks an active signNo false, and CPReq needs it still true. The serial
 * number rises on every answer, failures included. HTTPS reuses the bank's PKCS#12 key as the TLS
 * key.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.koalii.svs.SvsSign;
import com.koalii.svs.SvsVerify;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the bank's online service, which can't be had here: a small working replacement on the JDK's
 * com.sun.net.httpserver, listening on localhost, that works every answer out of the request.
 * Usage: BankServer <port> <institution cert> <bank PKCS#12 key> <key password> <3DES key> <check file folder> [https]
 * - XML requests (CSReq, CSCReq, CPReq): verifies the institution's signature, keeps the contracts in memory,
 *   answers instId, signNo, serialNo, date, errorCode (CPReq also orderNum, errorMessage) signed with the bank's key.
 * - actiontype=download: verifies sign, answers the named file zipped and 3DES-encrypted, with the headers
 *   Banksha1 (SHA-1 of the body, upper-case hex) and Banksign (the bank's signature of that hex); 404, 403.
 */
public class BankServer implements HttpHandler {
	private final String instCert;
	private final String desKey;
	private final File fileDir;
	private final SvsSign signer = new SvsSign();
	private final Map<String, Boolean> activeContracts = new HashMap<String, Boolean>();
	private int serial;

	private BankServer(String instCert, String bankKey, String bankPass, String desKey, String fileDir)
			throws Exception {
		this.instCert = instCert;
		this.desKey = desKey;
		this.fileDir = new File(fileDir);
		signer.initSignCertAndKey(bankKey, bankPass);
	}

	public static void main(String[] args) throws Exception {
		HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4], args[5],
				args.length > 6 && "https".equals(args[6]));
		System.out.println("bank stand-in listening on " + server.getAddress());
	}

	public static HttpServer start(int port, String instCert, String bankKey, String bankPass, String desKey,
			String fileDir, boolean https) throws Exception {
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
		HttpServer server;
		if (https) {
			KeyStore store = KeyStore.getInstance("PKCS12");
			InputStream in = new FileInputStream(bankKey);
			try {
				store.load(in, bankPass.toCharArray());
			} finally {
				in.close();
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store, bankPass.toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(keys.getKeyManagers(), null, null);
			HttpsServer httpsServer = HttpsServer.create(address, 0);
			httpsServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server = httpsServer;
		} else {
			server = HttpServer.create(address, 0);
		}
		server.createContext("/", new BankServer(instCert, bankKey, bankPass, desKey, fileDir));
		server.start();
		return server;
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String query = exchange.getRequestURI().getRawQuery();
			String body = new String(IOUtils.toByteArray(exchange.getRequestBody()), "UTF-8");
			if (query != null && query.contains("actiontype=download")) {
				download(exchange, query);
			} else {
				exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
				send(exchange, 200, answer(body).getBytes("UTF-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	private String answer(String body) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(body)));
		String type = ((Element) doc.getElementsByTagName("CSReq").item(0)).getAttribute("id");
		String instId = text(doc, "instId");
		String date = text(doc, "date");
		String signNo = text(doc, "signNo");
		String orderNum = text(doc, "orderNum");
		String signSrc;
		if ("CSReq".equals(type)) {
			signSrc = instId + "|" + date + "|" + text(doc, "cardNo") + "|" + text(doc, "name") + "|"
					+ text(doc, "certType") + "|" + text(doc, "cell") + "|" + text(doc, "chargeType");
			if (!"0".equals(text(doc, "chargeType"))) {
				signSrc += "|" + text(doc, "autoChargeLimit") + "|" + text(doc, "autoChargeAmt");
			}
		} else if ("CSCReq".equals(type)) {
			signSrc = instId + "|" + date + "|" + signNo;
		} else {
			signSrc = instId + "|" + orderNum + "|" + date + "|" + signNo + "|" + text(doc, "amount") + "|"
					+ text(doc, "currency");
		}

		String errorCode = "succ";
		String errorMessage = "success";
		if (SvsVerify.verify(signSrc.getBytes(), text(doc, "Signature"), instCert) != 0) {
			errorCode = "E_SIGN";
			errorMessage = "signature not verified";
		} else if ("CSReq".equals(type)) {
			signNo = "SN" + (activeContracts.size() + 1);
			activeContracts.put(signNo, Boolean.TRUE);
		} else if (!Boolean.TRUE.equals(activeContracts.get(signNo))) {
			errorCode = "E_SIGNNO";
			errorMessage = "signNo unknown or cancelled";
		} else if ("CSCReq".equals(type)) {
			activeContracts.put(signNo, Boolean.FALSE);
		}
		String serialNo = String.valueOf(++serial);

		String fields = "<instId>" + instId + "</instId>";
		String signed = instId;
		if ("CPReq".equals(type)) {
			fields += "<orderNum>" + orderNum + "</orderNum>";
			signed += "|" + orderNum;
		}
		fields += "<signNo>" + signNo + "</signNo><serialNo>" + serialNo + "</serialNo><date>" + date
				+ "</date><errorCode>" + errorCode + "</errorCode>";
		if ("CPReq".equals(type)) {
			fields += "<errorMessage>" + errorMessage + "</errorMessage>";
		}
		signed += "|" + signNo + "|" + serialNo + "|" + date + "|" + errorCode;
		String resType = type.replace("Req", "Res");
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Banksh><Message id=\"" + serialNo + "\"><" + resType
				+ " id=\"" + resType + "\">" + fields + "</" + resType + "><Signature>"
				+ signer.signData(signed.getBytes()) + "</Signature></Message></Banksh>";
	}

	private static String text(Document doc, String name) {
		NodeList nodes = doc.getElementsByTagName(name);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
	}

	private void download(HttpExchange exchange, String query) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			params.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		String filename = params.get("filename");
		String signSrc = "download|" + params.get("instId") + "|" + params.get("date") + "|" + filename;
		if (SvsVerify.verify(signSrc.getBytes(), params.get("sign"), instCert) != 0) {
			exchange.sendResponseHeaders(403, -1);
			return;
		}
		File file = new File(fileDir, filename);
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(zipped);
		zip.putNextEntry(new ZipEntry(file.getName()));
		zip.write(Files.readAllBytes(file.toPath()));
		zip.close();
		Cipher cipher = Cipher.getInstance("DESede");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(desKey.getBytes(), "DESede"));
		byte[] body = cipher.doFinal(zipped.toByteArray());
		String sha1 = String.format("%040X", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(body)));
		exchange.getResponseHeaders().set("Banksha1", sha1);
		exchange.getResponseHeaders().set("Banksign", signer.signData(sha1.getBytes()));
		send(exchange, 200, body);
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
	}
}
