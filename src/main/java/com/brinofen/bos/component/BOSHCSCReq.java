/*
 * Sends a signed request that carries only instId, date, signNo and extension to an HTTP or HTTPS
 * endpoint, then copies the verified reply into the current message body. execute signs the
 * pipe-joined fields with invSign and builds the request XML through BOSHXmlParse. It posts the
 * XML with send, extracts reply fields with getInternalText, and checks the reply signature with
 * checkSign before touching the ETF body. For https URLs, send first installs a custom https
 * Protocol through supportSSL, and that installation is global to the JVM. The result is 0 only
 * for a verified reply whose errorCode is "succ", and -1 otherwise.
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

public class BOSHCSCReq {

	/**
	 * Argument keys read from args; unlike the payment request, this one has no order, amount or
	 * currency fields.
	 */
	public static String PARAMS_version ="version";
	public static String PARAMS_instId ="instId";
	public static String PARAMS_date ="date";
	public static String PARAMS_signNo ="signNo";
	public static String PARAMS_extension ="extension";

	public static String PARAMS_keyPath = "keyPath";
	public static String PARAMS_keyPass = "keyPass";
	public static String PARAMS_bankCert = "bankCert";
	public static String PARAMS_httpUrl = "httpUrl";

	public static int RETURNCODE_FAILURE_N1 = -1;
	public static int RETURNCODE_SUCCESS_0 = 0;

	public int execute(HiATLParam args, HiMessageContext ctx) throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger("KT_BOS.trc");
		HiETF rootEtf = msg.getETFBody();
		try {
			String version = HiArgUtils.getStringNotNull(args, PARAMS_version);
			String instId = HiArgUtils.getStringNotNull(args, PARAMS_instId);
			String date = HiArgUtils.getStringNotNull(args, PARAMS_date);
			String signNo = HiArgUtils.getStringNotNull(args, PARAMS_signNo);
			// Here extension goes through the not-null check, so it is required, but it is still
			// left out of the signed string.
			String extension = HiArgUtils.getStringNotNull(args, PARAMS_extension);

			String keyPath = HiArgUtils.getStringNotNull(args, PARAMS_keyPath);
			String keyPass = HiArgUtils.getStringNotNull(args, PARAMS_keyPass);
			String httpUrl = HiArgUtils.getStringNotNull(args, PARAMS_httpUrl);
			String bankCert = HiArgUtils.getStringNotNull(args, PARAMS_bankCert);

			// The signed string is just instId|date|signNo. Example: "A|D|S" for instId "A", date
			// "D" and signNo "S".
			String signDataStr = instId + "|" + date + "|" + signNo;
			if (log.isInfoEnabled()) {
				log.info("Del_signSrc:" + signDataStr);
			}
			
			// 1.签名
			String signData = BOSHCSCReq.invSign(signDataStr,keyPath,keyPass);
			// Removes CR and LF from the signature so it stays on one line inside the Signature
			// element.
			signData = signData.replaceAll("\r", "").replaceAll("\n", "");
			if (log.isInfoEnabled()) {
				log.info("Del_signData:" + signData);
			}

			// 2.组装xml 
			String eleName[] = { "Message", "CSReq", "version", "instId", "date", "signNo", "extension", "Signature"};
			// The names and values align by index; the CSReq slot carries "CSCReq".
			String eleValue[] = { "2010022617135101", "CSCReq", version, instId, date,signNo, extension, signData};

			BOSHXmlParse boshXmlParse = new BOSHXmlParse();
			String xmlStr = boshXmlParse.createXml(eleName, eleValue);
			if (log.isInfoEnabled()) {
				log.info("Del_xmlStr:" + xmlStr);
			}

			// 3.发送请求，接收返回值
			String resultXml = send(xmlStr, httpUrl);
			if (log.isInfoEnabled()) {
				log.info("Del_resultXml:" + resultXml);
			}

			// 4.截取相关值 
			String backInstId = this.getInternalText(resultXml, "<instId>","</instId>");
			String backSignNo = this.getInternalText(resultXml, "<signNo>","</signNo>");
			String backSerialNo = this.getInternalText(resultXml, "<serialNo>","</serialNo>");
			String backDate = this.getInternalText(resultXml, "<date>", "</date>");
			String errorCode = this.getInternalText(resultXml, "<errorCode>","</errorCode>");
			String backSignData = this.getInternalText(resultXml,"<Signature>","</Signature>");

			// 5.返回验签
			String backSignDataStr = backInstId + "|" + backSignNo + "|"+ backSerialNo + "|" + backDate + "|" + errorCode;

			int nRet = this.checkSign(backSignDataStr, backSignData,bankCert);
			// A non-zero result from checkSign means a failed verification; the method returns
			// before anything is written to the message body.
			if (nRet != 0) {
				if (log.isInfoEnabled()) {
					log.info("Del_Ver_failure::" + nRet);
				}
				return RETURNCODE_FAILURE_N1;
			}

			// 6.设置返回的数据
			rootEtf.setChildValue("instId", backInstId);
			rootEtf.setChildValue("signNo", backSignNo);
			rootEtf.setChildValue("serialNo", backSerialNo);
			rootEtf.setChildValue("date", backDate);
			rootEtf.setChildValue("errorCode", errorCode);

			// 7.返回处理结果
			if (errorCode != null && errorCode.trim().equals("succ")) {
				return RETURNCODE_SUCCESS_0;
			} else {
				log.info("errorCode::" + errorCode);
				return RETURNCODE_FAILURE_N1;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			if (log.isErrorEnabled()) {
				log.error("\ufffd\ufffd\u053c\u02a7\ufffd\ufffd:", ex);
			}
			return RETURNCODE_FAILURE_N1;
		}
	}

	public static String invSign(String signDataStr, String signCert,String certPassword) throws Exception {
		SvsSign signer = new SvsSign();
		signer.initSignCertAndKey(signCert, certPassword);
		// The signature is computed over bytes in the platform default charset.
		String signData = signer.signData(signDataStr.getBytes());
		return signData;
	}

	public static int checkSign(String signDataStr, String signData, String cerPath) throws Exception {
		return SvsVerify.verify(signDataStr.getBytes(), signData, cerPath);
	}

	public String send(String reqXml, String postUrl) throws Exception {

		HttpClient httpClient = new HttpClient();

		// A custom socket factory is installed only when the URL starts with "https:".
		if (postUrl.startsWith("https:")) {
			BOSHCSCReq.supportSSL(postUrl, httpClient);
		}

		PostMethod method = new PostMethod(postUrl);
		method.addRequestHeader("Content-Type","application/xml; charset=utf-8");
		String resXml = "";
		try {
			// The request body is encoded as UTF-8, matching the Content-Type header.
			method.setRequestEntity(new StringRequestEntity(reqXml, null,"utf-8"));
			httpClient.executeMethod(method);
			resXml = method.getResponseBodyAsString();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {

			// Releases the connection whether the request succeeded or threw.
			method.releaseConnection();
		}
		return resXml;
	}

	/**
	 * Returns the trimmed text between the first stSym and the first edSym, or "" if either is
	 * missing. It throws if edSym occurs before stSym.
	 */
	public String getInternalText(String strXml, String stSym, String edSym) {
		String retStr = null;
		int stSymLen = stSym.length();
		int stPos = strXml.indexOf(stSym);
		int edPos = strXml.indexOf(edSym);
		if (stPos > -1 && edPos > -1) {
			retStr = strXml.substring(stPos + stSymLen, edPos).trim();
		} else {
			retStr = "";
		}
		return retStr;
	}

	/**
	 * Returns the span from the first stSym through the end of the first edSym, including both
	 * tags, or "" if either tag is absent.
	 */
	public String getExternalText(String strXml, String stSym, String edSym) {
		String retStr = null;
		int edSymLen = edSym.length();
		int stPos = strXml.indexOf(stSym);
		int edPos = strXml.indexOf(edSym);
		if (stPos > -1 && edPos > -1) {
			retStr = strXml.substring(stPos, edPos + edSymLen);
		} else {
			retStr = "";
		}
		return retStr;
	}

	/**
	 * 设置http客户端
	 * 
	 * @param url
	 * @param client
	 * @throws Exception
	 */
	private static void supportSSL(String url, HttpClient client) throws Exception {
		try {
			BOSHCSCReq.setSSLProtocol(url, client);
		} catch (Exception e) {
			System.out.println("setProtocol error " + e);
			throw new Exception("setProtocol error " + e.getMessage());
		}
	}

	/**
	 * 设置https
	 * 
	 * @param strUrl
	 * @param client
	 * @throws Exception
	 */
	private static void setSSLProtocol(String strUrl, HttpClient client) throws Exception {
		URL url = new URL(strUrl);
		String host = url.getHost();
		int port = url.getPort();
		// A URL without an explicit port gives -1 here, and the code substitutes 443.
		if (port <= 0) {
			port = 443;
		}

		Protocol authhttps = new Protocol("https",new MyProtocolSocketFactory(), port);
		// Registering replaces the global "https" Protocol for all HttpClient instances in the
		// JVM.
		Protocol.registerProtocol("https", authhttps);
		System.setProperty("apache.commons.httpclient.cookiespec","compatibility");
		client.getHostConfiguration().setHost(host, port, authhttps);
	}
}
