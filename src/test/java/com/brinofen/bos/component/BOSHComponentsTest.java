/*
 * Calls each component's execute against a BankServer on a loopback port, then checks the return
 * code (0 or -1) and the values left in the ETF body. One plain-HTTP server, started once for the
 * class, serves every test except the HTTPS one, so its in-memory contracts build up across tests.
 * JUnit makes a new instance for each test, so each test gets a fresh message and ETF body.
 * Payment and cancellation first sign a contract, because they need a signNo the bank knows.
 */
package com.brinofen.bos.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.sun.net.httpserver.HttpServer;

import stubs.BankServer;

/**
 * Calls the components as the host does, against the bank stand-in on a free port of localhost.
 */
public class BOSHComponentsTest {
	private static final String PASS = "changeit";
	/**
	 * Given both to the server and to the download, so encryption and decryption use the same key.
	 */
	private static final String DES_KEY = "0123456789abcdefghijklmn";
	private static final String CHECK_FILE = "CHK20261217.txt";

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static File bankDir;
	private static HttpServer bank;

	private final HiMessage msg = new HiMessage();
	private final HiMessageContext ctx = new HiMessageContext(msg);
	private final HiETF etf = msg.getETFBody();

	@BeforeClass
	public static void startBank() throws Exception {
		bankDir = folder.newFolder("bank");
		// The second line holds non-ASCII text, so the byte-for-byte comparison after the download
		// also covers encoding.
		Files.write(new File(bankDir, CHECK_FILE).toPath(), "1|6222000011112222|10.00\n2|张三|20.00\n".getBytes("UTF-8"));
		bank = startBank(false);
	}

	@AfterClass
	public static void stopBank() {
		bank.stop(0);
	}

	private static HttpServer startBank(boolean https) throws Exception {
		return BankServer.start(0, "stubs/keys/inst.cer", "stubs/keys/bank.p12", PASS, DES_KEY, bankDir.getPath(), https);
	}

	private static HiATLParam params(HttpServer server, String... pairs) {
		HiATLParam args = new HiATLParam();
		args.put("keyPath", "stubs/keys/inst.p12");
		args.put("keyPass", PASS);
		args.put("bankCert", "stubs/keys/bank.cer");
		// Only the shared server is plain HTTP, so any other server passed in gets an https URL.
		// The port is read back because the server was bound to port 0.
		args.put("httpUrl", (server == bank ? "http" : "https") + "://localhost:" + server.getAddress().getPort() + "/");
		args.put("version", "1.0");
		args.put("instId", "I001");
		args.put("date", "20261217");
		// Extra arguments come as name, value pairs and override the defaults above, since put
		// replaces. An odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < pairs.length; i += 2) {
			args.put(pairs[i], pairs[i + 1]);
		}
		return args;
	}

	private static HiATLParam contractParams(HttpServer server) {
		return params(server, "cardNo", "6222000011112222", "name", "张三", "certType", "01", "certNo",
				"310101199001011234", "cell", "13800000000", "chargeType", "1", "autoChargeLimit", "100.00",
				"autoChargeAmt", "50.00");
	}

	private static HiATLParam payParams(String signNo) {
		// The order number is built from the signNo so that each payment differs. For example,
		// signNo SN3 gives orderNum OSN3, which paysOnContract expects to be echoed back.
		return params(bank, "orderNum", "O" + signNo, "signNo", signNo, "amount", "10.00", "currency", "CNY");
	}

	private static HiATLParam downloadParams(String fileName, File filePath) {
		return params(bank, "bnkFName", fileName, "filePath", filePath.getPath(), "desKey", DES_KEY);
	}

	/**
	 * Asserts success and a non-empty serialNo, then returns the signNo the bank assigned.
	 */
	private String signContract(HttpServer server) throws Exception {
		assertEquals(0, new BOSHCSReq().execute(contractParams(server), ctx));
		assertEquals("succ", etf.getChildValue("errorCode"));
		assertFalse(etf.getChildValue("serialNo").isEmpty());
		return etf.getChildValue("signNo");
	}

	@Test
	public void signsContract() throws Exception {
		assertFalse(signContract(bank).isEmpty());
	}

	@Test
	public void paysOnContract() throws Exception {
		String signNo = signContract(bank);
		assertEquals(0, new BOSHCPReq().execute(payParams(signNo), ctx));
		assertEquals("succ", etf.getChildValue("errorCode"));
		assertEquals("O" + signNo, etf.getChildValue("orderNum"));
	}

	@Test
	public void cancelsContractAndBankRefusesPaymentOnIt() throws Exception {
		String signNo = signContract(bank);
		assertEquals(0, new BOSHCSCReq().execute(params(bank, "signNo", signNo, "extension", "-"), ctx));
		assertEquals("succ", etf.getChildValue("errorCode"));

		// The server now holds the contract as cancelled, so it refuses the payment with E_SIGNNO.
		// The component returns -1 but still writes errorCode.
		assertEquals(-1, new BOSHCPReq().execute(payParams(signNo), ctx));
		assertEquals("E_SIGNNO", etf.getChildValue("errorCode"));
	}

	@Test
	public void downloadsCheckFile() throws Exception {
		File filePath = new File(folder.getRoot(), "check.txt");
		assertEquals(0, new BOSHSCReq().execute(downloadParams(CHECK_FILE, filePath), ctx));
		assertEquals(new String(Files.readAllBytes(new File(bankDir, CHECK_FILE).toPath()), "UTF-8"),
				new String(Files.readAllBytes(filePath.toPath()), "UTF-8"));
		// Scans this process's open descriptors under /proc/self/fd, so the check only runs on
		// Linux. It fails if any descriptor still resolves to filePath plus .zip.
		String zip = new File(filePath + ".zip").getCanonicalPath();
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertNotEquals("the downloaded zip is left open", zip, fd.getCanonicalPath());
		}
	}

	@Test
	public void missingRequiredArgumentFailsBeforeAnyRequest() throws Exception {
		HiATLParam args = contractParams(bank);
		args.put("cardNo", "");
		assertEquals(-1, new BOSHCSReq().execute(args, ctx));
		// No errorCode means execute stopped before handling any answer.
		assertNull(etf.getChildValue("errorCode"));
	}

	@Test
	public void answersNotSignedByBankAreRefused() throws Exception {
		HiATLParam args = contractParams(bank);
		// The institution's certificate cannot verify the bank's signatures, so both answers must
		// be rejected: no signNo, no file written.
		args.put("bankCert", "stubs/keys/inst.cer");
		assertEquals(-1, new BOSHCSReq().execute(args, ctx));
		assertNull(etf.getChildValue("signNo"));

		args = downloadParams(CHECK_FILE, new File(folder.getRoot(), "forged.txt"));
		args.put("bankCert", "stubs/keys/inst.cer");
		assertEquals(-1, new BOSHSCReq().execute(args, ctx));
		assertFalse(new File(folder.getRoot(), "forged.txt").exists());
	}

	@Test
	public void downloadOfFileBankDoesNotHaveFails() throws Exception {
		// The server answers 404 for a file that is not in its folder.
		assertEquals(-1, new BOSHSCReq().execute(downloadParams("NONE.txt", new File(folder.getRoot(), "none.txt")), ctx));
	}

	@Test
	public void signsContractOverHttps() throws Exception {
		// These are read when the JVM's default SSL context is first built, so they must be set
		// before any HTTPS connection. The bank's PKCS#12 file serves as both the server's key and
		// the client's trust store.
		System.setProperty("javax.net.ssl.trustStore", "stubs/keys/bank.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", PASS);
		HttpServer httpsBank = startBank(true);
		try {
			assertFalse(signContract(httpsBank).isEmpty());
		} finally {
			// Stopped in finally so that a failed assertion does not leave the port open.
			httpsBank.stop(0);
		}
	}
}
