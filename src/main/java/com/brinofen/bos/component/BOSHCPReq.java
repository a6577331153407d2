/*
 * Sends a signed payment request that carries an amount and a currency to an HTTP or HTTPS
 * endpoint, and copies the verified reply into the current message body. execute reads its
 * arguments, joins the fields to be signed with "|", and signs them through invSign. It then
 * builds the request XML with BOSHXmlParse, posts it through send, and cuts each reply field out
 * with getInternalText. checkSign verifies the reply signature against the certificate given by
 * bankCert. For https URLs, send first calls supportSSL, which registers a custom https Protocol
 * for the whole JVM. The result is 0 only when the reply signature verifies and errorCode is
 * "succ"; every other path returns -1.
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

public class BOSHCPReq {

	/**
	 * Keys looked up in args; each PARAMS_ constant names one argument of the request or one
	 * signing and transport setting.
	 */
	public static String PARAMS_version ="version";
	public static String PARAMS_instId ="instId";
	public static String PARAMS_orderNum ="orderNum";
	public static String PARAMS_date ="date";
	public static String PARAMS_signNo ="signNo";
	public static String PARAMS_charge ="charge";
	public static String PARAMS_amount ="amount";
	public static String PARAMS_currency ="currency";
	public static String PARAMS_extension ="extension";

	public static String PARAMS_keyPath = "keyPath";
	public static String PARAMS_keyPass = "keyPass";
	public static String PARAMS_bankCert = "bankCert";
	public static String PARAMS_3desKey = "3desKey";
	public static String PARAMS_httpUrl = "httpUrl";

	/**
	 * execute returns these values instead of throwing, so callers must test for 0 versus -1.
	 */
	public static int RETURNCODE_FAILURE_N1 = -1;
	public static int RETURNCODE_SUCCESS_0 = 0;

	public int execute(HiATLParam args, HiMessageContext ctx) throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger("KT_BOS.trc");
		HiETF rootEtf = msg.getETFBody();
		try {
			String version = HiArgUtils.getStringNotNull(args, PARAMS_version);
			String instId = HiArgUtils.getStringNotNull(args, PARAMS_instId);
			String orderNum = HiArgUtils.getStringNotNull(args,PARAMS_orderNum);
			String signNo = HiArgUtils.getStringNotNull(args, PARAMS_signNo);
			// charge and extension are read without the not-null check, so they may be absent;
			// they are also left out of the signed string built below.
			String charge = args.get(PARAMS_charge);
			String amount = HiArgUtils.getStringNotNull(args, PARAMS_amount);
			String currency = HiArgUtils.getStringNotNull(args, PARAMS_currency);
			String date = HiArgUtils.getStringNotNull(args, PARAMS_date);
			String extension = args.get(PARAMS_extension);
			
			String keyPath = HiArgUtils.getStringNotNull(args, PARAMS_keyPath);
			String keyPass = HiArgUtils.getStringNotNull(args, PARAMS_keyPass);
			String httpUrl = HiArgUtils.getStringNotNull(args, PARAMS_httpUrl);
			String bankCert = HiArgUtils.getStringNotNull(args, PARAMS_bankCert);

			// Fields are signed in the order instId|orderNum|date|signNo|amount|currency. With
			// instId "A", orderNum "7" and so on, this gives "A|7|…". Reordering the fields
			// changes the signed bytes.
			String signDataStr = instId + "|" + orderNum + "|" + date + "|" + signNo + "|" + amount + "|" + currency;
			if (log.isInfoEnabled()) {
				log.info("Single_pay_signSrc:" + signDataStr);
			}
			
			// 1.签名
			String signData = this.invSign(signDataStr, keyPath, keyPass);
			// Removes any CR and LF characters from the signer output, so the Signature element
			// holds one unbroken value.
			signData = signData.replaceAll("\r", "").replaceAll("\n", "");
			if (log.isInfoEnabled()) {
				log.info("Single_pay_signData:" + signData);
			}

			// 2.组装请求报文 
			String eleName[] = {"Message", "CSReq", "version", "instId", "date", "signNo", "orderNum", "charge", "amount", "currency", "extension", "Signature"};
			// eleValue pairs with eleName by index, so both arrays must keep the same length and
			// order. Here the CSReq slot holds "CPReq".
			String eleValue[] = {"2010022617135101", "CPReq", version, instId, date, signNo, orderNum, charge, amount, currency, extension, signData };
			BOSHXmlParse boshXmlParse = new BOSHXmlParse();
			String xmlStr = boshXmlParse.createXml(eleName, eleValue);
			if (log.isInfoEnabled()) {
				log.info("Single_pay_xmlStr:" + xmlStr);
			}

			// 3.发送请求报文，并接受相应报文
			String resultXml = this.send(xmlStr, httpUrl);
			if (log.isInfoEnabled()) {
				log.info("Single_pay_resultXml:" + resultXml);
			}

			// 4.截取返回数据的相关值 
			String backInstId = this.getInternalText(resultXml, "<instId>", "</instId>");
			String backOrderNum = this.getInternalText(resultXml, "<orderNum>", "</orderNum>");
			String backSignNo = this.getInternalText(resultXml, "<signNo>", "</signNo>");
			String backSerialNo = this.getInternalText(resultXml,"<serialNo>","</serialNo>");
			String backDate = this.getInternalText(resultXml, "<date>", "</date>");
			String errorCode = this.getInternalText(resultXml, "<errorCode>", "</errorCode>");
			String errorMessage = this.getInternalText(resultXml,"<errorMessage>", "</errorMessage>");
			String backSignData = this.getInternalText(resultXml,"<Signature>", "</Signature>");
			
			// 5.返回验签
			String backSignDataStr = backInstId + "|" + backOrderNum + "|"+ backSignNo + "|" + backSerialNo + "|" + backDate + "|"+ errorCode;
			int nRet = this.checkSign(backSignDataStr, backSignData, bankCert);
			// Any value other than 0 from checkSign counts as a failed verification, and nothing
			// is written to the message body.
			if(nRet!=0){
				System.out.println("++++++++++++++++++++" + nRet);
				log.info("checkSign_res_code:" + nRet);
				if (log.isInfoEnabled()) {
					log.info("\ufffd\ufffd\ufffd\ufffd\u05a7\ufffd\ufffd,\ufffd\u01b6\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u01e9\u02a7\ufffd\ufffd,\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd:"+nRet);
				}
				return RETURNCODE_FAILURE_N1;
			}
			// 6.设置返回数据
			rootEtf.setChildValue("instId", backInstId);
			rootEtf.setChildValue("orderNum", backOrderNum);
			rootEtf.setChildValue("signNo", backSignNo);
			rootEtf.setChildValue("serialNo",backSerialNo);
			rootEtf.setChildValue("date",backDate);
			rootEtf.setChildValue("errorCode", errorCode);
			rootEtf.setChildValue("errorMessage", errorMessage);

			// 7.返回处理结果
			if (errorCode != null && errorCode.trim().equals("succ")) {
				return RETURNCODE_SUCCESS_0;
			} else {
				log.info("ErrorCode:" + errorCode);
				return RETURNCODE_FAILURE_N1;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			if (log.isErrorEnabled()) {
				log.error("SinglePayFailure:", ex);
			}
			return RETURNCODE_FAILURE_N1;
		}
	}

	public static String invSign(String signDataStr, String signCert,String certPassword) throws Exception {
		SvsSign signer = new SvsSign();
		signer.initSignCertAndKey(signCert, certPassword);
		// getBytes() uses the platform default charset, so non-ASCII field values sign differently
		// on JVMs with different defaults.
		String signData = signer.signData(signDataStr.getBytes());
		return signData;
	}

	public static int checkSign(String signDataStr, String signData,String cerPath) throws Exception {
		return SvsVerify.verify(signDataStr.getBytes(), signData,cerPath);
	}

	public String send(String reqXml, String postUrl) throws Exception {

		HttpClient httpClient = new HttpClient();

		// Only https URLs get the custom socket factory; plain http goes through HttpClient's
		// default protocol.
		if (postUrl.startsWith("https:")) {
			BOSHCPReq.supportSSL(postUrl, httpClient);
		}

		PostMethod method = new PostMethod(postUrl);
		method.addRequestHeader("Content-Type","application/xml; charset=utf-8");
		String resXml = "";
		try {
			method.setRequestEntity(new StringRequestEntity(reqXml, null,"utf-8"));
			httpClient.executeMethod(method);
			// The body is returned whatever the HTTP status is; the signature and errorCode checks
			// in execute decide the outcome.
			resXml = method.getResponseBodyAsString();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// 释放连接
			method.releaseConnection();
		}
		return resXml;
	}

	/**
	 * Example: for " <signNo> 77 </signNo>", stPos is 1 and the 8-character start tag ends at
	 * index 9, while edPos is 13; substring(9,13) is " 77 ", which trims to "77". If the end tag
	 * occurs before the start tag, substring throws.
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
	 * Like getInternalText, but keeps both tags. It returns the span from the start of stSym
	 * through the end of edSym, untrimmed, or "" if either tag is missing.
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
		// Wraps any setup failure in a plain Exception that keeps only the original message.
		try {
			BOSHCPReq.setSSLProtocol(url, client);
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
		if (port <= 0) {
			port = 443;
		}

		Protocol authhttps = new Protocol("https",new MyProtocolSocketFactory(), port);
		// registerProtocol replaces the "https" handler for every HttpClient in the JVM, not just
		// this client.
		Protocol.registerProtocol("https", authhttps);
		// Sets a JVM-wide system property, which affects every HttpClient that reads it.
		System.setProperty("apache.commons.httpclient.cookiespec","compatibility");
		// Binds this client's host configuration to the custom protocol on the resolved host and
		// port.
		client.getHostConfiguration().setHost(host, port, authhttps);
	}
}
