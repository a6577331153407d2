/*
 * Downloads a signed, encrypted zip file and unpacks it to a local path. execute signs
 * download|instId|date|bnkFName with invSign, posts it as a query string and streams a 200
 * response to filePath.zip. It then compares the file's SHA-1 hex digest, built by fileDigester,
 * digest and bytes2Hex, with the Banksha1 response header. It also verifies the Banksign header
 * against that digest using the bank certificate. Only when both checks pass does writeUnzipFile
 * decrypt filePath.zip with the key and extract into filePath.
 */
package com.brinofen.bos.component;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.bank.util.Des3Tool;
import com.brinofen.bank.util.MyProtocolSocketFactory;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.koalii.svs.SvsSign;
import com.koalii.svs.SvsVerify;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.io.IOUtils;

public class BOSHSCReq {

	public static  String PARAMS_chkType = "chkType";
	public static  String PARAMS_instId = "instId";
	public static  String PARAMS_date = "date";
	public static  String PARAMS_bnkFName = "bnkFName";
	public static  String PARAMS_filePath = "filePath";
	public static  String PARAMS_keyPath = "keyPath";
	public static  String PARAMS_keyPass="keyPass";
	public static  String PARAMS_bankCert="bankCert";
	public static  String PARAMS_3desKey = "desKey";
	public static  String PARAMS_httpUrl = "httpUrl";
	
	/**
	 * Serves both as the first field of the signed text and as the actiontype query parameter, so
	 * the two always carry the same value.
	 */
	public static  String actiontype = "download";
	
	
	public static  int RETURNCODE_FAILURE_N1 = -1;
	public static  int RETURNCODE_SUCCESS_0 = 0;

	public int execute(HiATLParam args, HiMessageContext ctx)throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger("KT_BOS.trc");
		msg.getETFBody();
		try {
			String filePath = HiArgUtils.getStringNotNull(args, PARAMS_filePath);
			String instId = HiArgUtils.getStringNotNull(args, PARAMS_instId);
			String date = HiArgUtils.getStringNotNull(args, PARAMS_date);
			String bnkFName = HiArgUtils.getStringNotNull(args, PARAMS_bnkFName);
			String keyPath = HiArgUtils.getStringNotNull(args, PARAMS_keyPath);
			String keyPass = HiArgUtils.getStringNotNull(args, PARAMS_keyPass);
			String desKey = HiArgUtils.getStringNotNull(args, PARAMS_3desKey);
			String httpUrl = HiArgUtils.getStringNotNull(args, PARAMS_httpUrl);
			String bankCert = HiArgUtils.getStringNotNull(args, PARAMS_bankCert);
			

//*************** 生成下载文件的签名对象 *******************
			String signSrc =  actiontype+ "|"+ instId + "|" + date + "|"+ bnkFName;		
		   if (log.isInfoEnabled()) {
				log.info("DownloadFile_signSrc:"+ signSrc);
			}
		   String signData = invSign(signSrc, keyPath,keyPass);
			// Line breaks are removed so the signature fits on one line of the query string.
			signData = signData.replaceAll("\r", "");		
			signData = signData.replaceAll("\n", "");		
		   if (log.isInfoEnabled()) {
				log.info("DownloadFile_signData:"+ signData);
			}
		   
		   
//***************调用http服务下载文件 ********************
		   HttpClient client = new HttpClient();
		   if (httpUrl.startsWith("https:")) {
	    		supportSSL(httpUrl, client);
	    	}
			PostMethod post= new PostMethod(httpUrl);
			
			// Every value travels in the query string of the POST; no request body is set.
			String queryString =  "instId=" +instId+"&"+"actiontype="+actiontype+"&"+
			"date="+  date+"&"+"filename="+bnkFName+"&"+"sign="+  signData;
			
			post.setQueryString(queryString);	
			if (log.isInfoEnabled()) {
				log.info("Download_queryString:"+ queryString);
			}
			int status = client.executeMethod(post);
			if (log.isInfoEnabled()) {
				log.info("Download_res_status:"+ status);
			}
			// Any status other than 200 releases the connection and returns -1 before any .zip
			// file is created.
			if (status != 200) {
					if (log.isInfoEnabled()) {
						log.info("Download_Conn_Failure_status:"+ status);
					}
					post.releaseConnection();
					return RETURNCODE_FAILURE_N1;
				} else {
					//******接收3des加密后的zip压缩文件 ************
			FileOutputStream fileOutputStream = new FileOutputStream(filePath+".zip");		
			InputStream inputStream=post.getResponseBodyAsStream();
			try {
				IOUtils.copy(inputStream,fileOutputStream);
			} finally {
				fileOutputStream.close();
				post.releaseConnection();//也关闭inputStream
			}
					
			//******获取HTTP HEAD中的摘要及签名信息**********		
			String Banksha1 = post.getResponseHeader("Banksha1").getValue().trim();//摘要
			String Banksign = post.getResponseHeader("Banksign").getValue().trim();//签名
			Banksign = Banksign.replaceAll("\r", "");		
			Banksign = Banksign.replaceAll("\n", "");
			Banksign = Banksign.replaceAll(" ", "+");
					
			//******获取加密后的zip文件的摘要 ************
			String digester = fileDigester(filePath+".zip");
			if(!digester.equals(Banksha1)){
				if (log.isInfoEnabled()) 
			           { log.info("\ufffd\ufffd\ufffd\u0636\ufffd\ufffd\ufffd,\ufffd\u013c\ufffd\u056a\u04aa\ufffd\ufffd\ufffd\ufffd\u0237");
			              log.info("Download_File_Digest_Wrong"); }
					       return RETURNCODE_FAILURE_N1;
				}
			
			//******验证签名**********
	    	int nRet=SvsVerify.verify(Banksha1.getBytes(), Banksign, bankCert);
	    	if(nRet != 0) 
	      {
		      if (log.isInfoEnabled()) 
	           { log.info("\ufffd\ufffd\ufffd\u0636\ufffd\ufffd\ufffd,\ufffd\ufffd\u01e9\u02a7\ufffd\u0723\ufffd\ufffd\ufffd\ufffd\ufffd\u05b5\ufffd\ufffd"+ nRet);
	              log.info("Ver_Download_Failure\ufffd\ufffdCode = "+nRet); }
			       return RETURNCODE_FAILURE_N1;
	       }
			
			//******3DES解密以及解压*****
		    writeUnzipFile(desKey,filePath);
		
			}
			return RETURNCODE_SUCCESS_0;
		} catch (Exception ex) {
			ex.printStackTrace();
			if (log.isErrorEnabled()) {
				log.error("\ufffd\u03fa\ufffd\ufffd\ufffd\ufffd\u043b\ufffd\u0221\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\ufffd:", ex);
			}
			return RETURNCODE_FAILURE_N1;
		}
	}
	
	// *************** 发送方对请求报文签名 ******************
	public static String invSign(String signDataStr, String signCert,String certPassword) throws Exception {
	    SvsSign signer = new SvsSign();
	    // The key file and password are loaded per call, and the text is encoded with the JVM
	    // default charset.
	    signer.initSignCertAndKey(signCert, certPassword);
	    String signData = signer.signData(signDataStr.getBytes());
	    return signData;
	}
	
	// *************** 3DES解密以及解压缩 文件********************
		private void writeUnzipFile(String threeDesKey,String filePath) throws Exception {
			
			// Des3Tool.decryptMode wraps the encrypted file stream, and ZipInputStream reads the
			// decrypted bytes. Each entry is copied in 2048-byte chunks into the same path
			// filePath, reopened per entry, so with several entries the file ends up holding the
			// last one.
			FileInputStream zipFileIn = new FileInputStream(filePath+".zip");
			ZipInputStream zipIn = null;
			ZipEntry entry = null;
			int BUFFER = 2048;
	        BufferedOutputStream dest = null;
			
			 try {
			 InputStream decryptInputStream=Des3Tool.decryptMode(threeDesKey,zipFileIn);
			 zipIn=new ZipInputStream(decryptInputStream);
			 while((entry = zipIn.getNextEntry()) != null) {
	            System.out.println("Extracting: " + entry);
	            int count;
	            byte data[] = new byte[BUFFER];
	            // write the files to the disk
	            FileOutputStream fos = new FileOutputStream(filePath);
	            dest = new BufferedOutputStream(fos,BUFFER);
	            
	            while ((count = zipIn.read(data, 0, BUFFER)) != -1) {
	                dest.write(data, 0, count);
	               }
	                 dest.flush();
	                 dest.close();
	      
	          }
			 } finally {
				 // Closes the last output stream, the zip stream and the raw file stream even when
				 // decryption or extraction fails.
				 if (dest != null) dest.close();
				 if (zipIn != null) zipIn.close();
				 zipFileIn.close();
			 }
	        
	}
		//*************** 获取文件摘要值********************
	public static String fileDigester(String zipFileLoad) throws Exception {
	    // Reads the whole file into memory before hashing; I/O and algorithm errors are printed
	    // and rethrown unchanged.
	    String digest = "";
	    FileInputStream in = null;
	    try {
	        in = new FileInputStream(zipFileLoad);
	        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
	        IOUtils.copy(in, byteStream);
	        digest = BOSHSCReq.digest(byteStream.toByteArray());
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	        throw e;
	    } catch (IOException e) {
	        e.printStackTrace();
	        throw e;
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	        throw e;
	    } finally {
	        try {
	            in.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    return digest;
	}
    //*************** 计算SHA-1摘要值（大写十六进制）********************
	public static String digest(byte[] contents) throws NoSuchAlgorithmException {
	    // SHA-1 yields 20 bytes, so the result is always 40 uppercase hex characters.
	    MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
	    messageDigest.update(contents);
	    return bytes2Hex(messageDigest.digest()).toUpperCase();
	}
	
	//*************** 字节数组转十六进制字符串********************
	
	public static String bytes2Hex(byte[] bts) {
	    String des = "";
	    String tmp = null;
	    for (int i = 0; i < bts.length; i++) {
	        // Masking with 0xFF maps a negative byte into 0..255. For example, byte -1 gives ff,
	        // and byte 10 gives a, which the check below pads to 0a, so each byte yields exactly
	        // two digits.
	        tmp = Integer.toHexString(bts[i] & 0xFF);
	        if (tmp.length() == 1) {
	            des += "0";
	        }
	        des += tmp;
	    }
	    return des;
	}
	
	private static void supportSSL(String url, HttpClient client) throws Exception {
		try {
			setSSLProtocol(url,client);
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
		// getPort is -1 when the URL names no port, so the default https port 443 is used.
		if (port <= 0) {
			port = 443;
		}
		Protocol authhttps = new Protocol("https",new MyProtocolSocketFactory() , port);
		// Both calls change JVM-wide settings that later https clients in the process also pick
		// up.
		Protocol.registerProtocol("https", authhttps);
		System.setProperty("apache.commons.httpclient.cookiespec", "compatibility");
		client.getHostConfiguration().setHost(host, port, authhttps);
	}

}
