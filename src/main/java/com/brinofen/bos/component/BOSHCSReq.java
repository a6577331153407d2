/*
 * Sends one signed XML request and checks the signed reply. execute reads its fields from the ATL
 * parameters and signs a pipe-joined subset with invSign. It lays every field out through
 * BOSHXmlParse.createXml, posts the XML with send, pulls five fields from the reply with
 * getInternalText and verifies them with checkSign against the bank certificate. Only after that
 * check passes are the reply fields written into the current message's ETF body. The call returns
 * 0 only when errorCode is succ. For https URLs, send first runs supportSSL, which installs a
 * custom socket factory.
 */
package com.brinofen.bos.component;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.bank.util.MyProtocolSocketFactory;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.koalii.svs.SvsSign;
import com.koalii.svs.SvsVerify;

import java.net.URL;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.protocol.Protocol;

public class BOSHCSReq {
	public static String PARAMS_version = "version";
	public static String PARAMS_instId = "instId";
	public static String PARAMS_date = "date";
	public static String PARAMS_signNo = "signNo";
	public static String PARAMS_cardNo = "cardNo";
	public static String PARAMS_cardType = "cardType";
	public static String PARAMS_name = "name";
	public static String PARAMS_gender = "gender";
	public static String PARAMS_certType = "certType";
	public static String PARAMS_certNo = "certNo";
	public static String PARAMS_email = "email";
	public static String PARAMS_phone = "phone";
	public static String PARAMS_cell = "cell";
	public static String PARAMS_zipCode = "zipCode";
	public static String PARAMS_address = "address";
	public static String PARAMS_memo = "memo";
	public static String PARAMS_chargeType = "chargeType";
	public static String PARAMS_autoChargeLimit = "autoChargeLimit";
	public static String PARAMS_autoChargeAmt = "autoChargeAmt";
	public static String PARAMS_extension = "extension";
	public static String PARAMS_keyPath = "keyPath";
	public static String PARAMS_keyPass = "keyPass";
	public static String PARAMS_bankCert = "bankCert";
	public static String PARAMS_httpUrl = "httpUrl";

	/**
	 * Return codes of execute: 0 only when the reply signature verifies and errorCode is succ, -1
	 * for every other outcome, including caught exceptions.
	 */
	public static int RETURNCODE_FAILURE_N1 = -1;
	public static int RETURNCODE_SUCCESS_0 = 0;

	public int execute(HiATLParam args, HiMessageContext ctx)
			throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger("KT_BOS.trc");
		HiETF rootEtf = msg.getETFBody();
		// Every failure inside this block, from argument lookup to signing or HTTP errors, is
		// caught below and turned into -1.
		try {
			// Fields read through getStringNotNull are the ones execute insists on; the rest come
			// from args.get and go into the XML as returned.
			String version = HiArgUtils.getStringNotNull(args, PARAMS_version);
			String instId = HiArgUtils.getStringNotNull(args, PARAMS_instId);
			String date = HiArgUtils.getStringNotNull(args, PARAMS_date);
			String signNo = args.get(PARAMS_signNo);
			String cardNo = HiArgUtils.getStringNotNull(args, PARAMS_cardNo);
			String cardType = args.get(PARAMS_cardType);
			String name = HiArgUtils.getStringNotNull(args, PARAMS_name);
			String gender = args.get(PARAMS_gender);
			String certType = HiArgUtils.getStringNotNull(args, PARAMS_certType);
			String certNo = HiArgUtils.getStringNotNull(args, PARAMS_certNo);
			String email = args.get(PARAMS_email);
			String phone = args.get(PARAMS_phone);
			String cell = HiArgUtils.getStringNotNull(args, PARAMS_cell);
			String zipCode = args.get(PARAMS_zipCode);
			String address = args.get(PARAMS_address);
			String memo = args.get(PARAMS_memo);
			String chargeType = HiArgUtils.getStringNotNull(args,
					PARAMS_chargeType);
			String autoChargeLimit = args.get(PARAMS_autoChargeLimit);
			String autoChargeAmt = args.get(PARAMS_autoChargeAmt);
			String extension = args.get(PARAMS_extension);
			String keyPath = HiArgUtils.getStringNotNull(args, PARAMS_keyPath);
			String keyPass = HiArgUtils.getStringNotNull(args, PARAMS_keyPass);
			String httpUrl = HiArgUtils.getStringNotNull(args, PARAMS_httpUrl);
			String bankCert = HiArgUtils.getStringNotNull(args, PARAMS_bankCert);
			// Only instId, date, cardNo, name, certType, cell and chargeType are signed, plus
			// autoChargeLimit and autoChargeAmt when chargeType is not 0; version, signNo,
			// cardType, gender, certNo and the contact fields travel unsigned. Example: chargeType
			// 0 gives I1|D1|C1|N1|01|P1|0, while chargeType 1 with limit 100 and amount 50 gives
			// I1|D1|C1|N1|01|P1|1|100|50. A null limit or amount becomes the text null in the
			// string.
			String signDataStr = null;
			if ("0".equals(chargeType)) {// 网银卡不自动充值，空交易金额
				signDataStr = instId + "|" + date + "|" + cardNo + "|" + name
						+ "|" + certType + "|" + cell + "|" + chargeType;
			} else {// 网银卡参与自动充值，填写自动充值信息
				signDataStr = instId + "|" + date + "|" + cardNo + "|" + name
						+ "|" + certType + "|" + cell + "|" + chargeType + "|"
						+ autoChargeLimit + "|" + autoChargeAmt;
			}
			if (log.isInfoEnabled()) {
				log.info("signSrc:" + signDataStr);
			}
			// The signature is computed over the default-charset bytes of this text. Carriage
			// returns and line feeds are then stripped so it is one line of element text.
			String signData = invSign(signDataStr, keyPath, keyPass);
			signData = signData.replaceAll("\r", "").replaceAll("\n", "");
			if (log.isInfoEnabled()) {
				log.info("signData:" + signData);
			}

			// *************** 封装成XML报文** *******************
			String[] eleName = { "Message", "CSReq", "version", "instId",
					"date", "signNo", "cardNo", "cardType", "name", "gender",
					"certType", "certNo", "email", "phone", "cell", "zipCode",
					"address", "memo", "chargeType", "autoChargeLimit",
					"autoChargeAmt", "extension", "Signature" };
			// eleValue must line up with eleName index by index: index 0 is the fixed id attribute
			// of Message, index 1 the id of CSReq, the middle entries become CSReq children, and
			// the last entry is the Signature element.
			String[] eleValue = { "2010022617135101", "CSReq", version, instId,
					date, signNo, cardNo, cardType, name, gender, certType,
					certNo, email, phone, cell, zipCode, address, memo,
					chargeType, autoChargeLimit, autoChargeAmt, extension,
					signData };
			BOSHXmlParse boshXmlParse = new BOSHXmlParse();
			String xmlStr = boshXmlParse.createXml(eleName, eleValue);
			if (log.isInfoEnabled()) {
				log.info("Sign_xmlStr:" + xmlStr);
			}

			// ********* 调用HTTP接口发送请求报文************
			String resultXml = send(xmlStr, httpUrl);
			if (log.isInfoEnabled()) {
				log.info("Back_resultXml:" + resultXml);
			}

			// *************** 结果报文验签 *******************
			// ************银行返回结果**********
			String backInstId = this.getInternalText(resultXml, "<instId>", "</instId>");
			String backSignNo = this.getInternalText(resultXml, "<signNo>", "</signNo>");
			String backSerialNo = this.getInternalText(resultXml, "<serialNo>", "</serialNo>");
			String backDate = this.getInternalText(resultXml, "<date>", "</date>");
			String errorCode = this.getInternalText(resultXml, "<errorCode>", "</errorCode>");
			String backSignData = this.getInternalText(resultXml, "<Signature>", "</Signature>");
			// Verification covers instId|signNo|serialNo|date|errorCode in that order, so a reply
			// without serialNo is checked as I1|S1||D1|succ.
			String backSignDataStr = backInstId + "|" + backSignNo + "|"
					+ backSerialNo + "|" + backDate + "|" + errorCode;
			int nRet = checkSign(backSignDataStr, backSignData, bankCert); // 验签:0-是签名验证成功
																			// !0
																			// -
																			// 签名验证出错
			if (nRet != 0) {
				if (log.isInfoEnabled()) {
					log.info("VerSignFailure::" + nRet);
				}
				return RETURNCODE_FAILURE_N1;
			}
			// *************** 封装成E报文返回***************
			rootEtf.setChildValue("instId", backInstId);
			rootEtf.setChildValue("signNo", backSignNo);
			rootEtf.setChildValue("serialNo", backSerialNo);
			rootEtf.setChildValue("date", backDate);
			rootEtf.setChildValue("errorCode", errorCode);

			if (errorCode == null || !errorCode.trim().equals("succ")) {
				log.info("errorCode = " + errorCode);
				return RETURNCODE_FAILURE_N1;
			}

			return RETURNCODE_SUCCESS_0;
		} catch (Exception ex) {
			ex.printStackTrace();
			if (log.isErrorEnabled()) {
				log.error("\u01e9\u053c\u02a7\ufffd\ufffd:", ex);
			}
			return RETURNCODE_FAILURE_N1;
		}
	}

	// *************** 发送方对请求报文签名 ******************
	public static String invSign(String signDataStr, String signCert,
			String certPassword) throws Exception {
		// The key file and its password are loaded on every call, and getBytes uses the JVM
		// default charset, so the signed bytes for non-ASCII text such as name depend on that
		// charset.
		SvsSign signer = new SvsSign();
		signer.initSignCertAndKey(signCert, certPassword);
		String signData = signer.signData(signDataStr.getBytes());
		return signData;
	}

	// *************** 接收方对结果报文验签 ********************
	public static int checkSign(String signDataStr, String signData,
			String cerPath) throws Exception {
		// The rebuilt text must match the signer's byte for byte; execute treats a result of 0 as
		// valid.
		return SvsVerify.verify(signDataStr.getBytes(), signData, cerPath);
	}

	// ********** send a xml packet to server *******

	public String send(String reqXml, String postUrl) throws Exception {
		String resXml = "";
		HttpClient httpClient = new HttpClient();
		// For ssl
		if (postUrl.startsWith("https:")) {
			supportSSL(postUrl, httpClient);
		}
		PostMethod method = new PostMethod(postUrl);
		method.addRequestHeader("Content-Type", "application/xml; charset=utf-8");
		try {
			method.setRequestEntity(new StringRequestEntity(reqXml,null, "utf-8"));
			httpClient.executeMethod(method);
			resXml = method.getResponseBodyAsString();
			return resXml;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			method.releaseConnection();
		}
	}

	/** *****************************public tools ***/
	// *************** 获取两个标志之间的字符串（不包含标记本身）****** Begin ******
	public String getInternalText(String strXml, String stSym, String edSym) {
		// Both markers are searched from the start of strXml, so the first occurrence of each is
		// used. Example: "<a> x </a>" with markers <a> and </a> gives x after trimming; if either
		// marker is absent, the result is an empty string.
		int stSymLen = stSym.length();
		int stPos = strXml.indexOf(stSym);
		int edPos = strXml.indexOf(edSym);
		if (stPos > -1 && edPos > -1) {
			return strXml.substring(stPos + stSymLen, edPos).trim();
		} else
			return "";
	}

	// *************** 获取两个标志之间的字符串（包含标记本身）****** Begin ******
	public String getExternalText(String strXml, String stSym, String edSym) {
		// Same search as getInternalText, but both markers are kept and nothing is trimmed: "<a> x
		// </a>" comes back whole.
		int edSymLen = edSym.length();
		int stPos = strXml.indexOf(stSym);
		int edPos = strXml.indexOf(edSym);
		if (stPos > -1 && edPos > -1) {
			return strXml.substring(stPos, edPos + edSymLen);
		} else
			return "";
	}

	private static void supportSSL(String url, HttpClient client)
			throws Exception {
		try {
			setSSLProtocol(url, client);
		} catch (Exception e) {
			System.out.println("setProtocol error " + e);
			throw new Exception("setProtocol error " + e.getMessage());
		}
	}

	private static void setSSLProtocol(String strUrl, HttpClient client)
			throws Exception {
		URL url = new URL(strUrl);
		String host = url.getHost();
		int port = url.getPort();
		if (port <= 0) {
			port = 443;
		}
		Protocol authhttps = new Protocol("https",
				new MyProtocolSocketFactory(), port);
		// registerProtocol and the system property change JVM-wide state, so the custom socket
		// factory and the compatibility cookie setting also apply to later https clients in the
		// same process.
		Protocol.registerProtocol("https", authhttps);
		System.setProperty("apache.commons.httpclient.cookiespec",
				"compatibility");
		client.getHostConfiguration().setHost(host, port, authhttps);
	}
}
