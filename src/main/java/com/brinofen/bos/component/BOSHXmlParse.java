/*
 * Builds request XML text from two parallel arrays of element names and values. createXml
 * assembles a DOM tree under a Banksh root and hands it to getDomXml, which serializes it with an
 * indented UTF-8 transformer. Either step yields null if its XML setup throws.
 */
package com.brinofen.bos.component;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class BOSHXmlParse {
	public String createXml(String[] name, String[] value) {
		// name[0] and name[1] become nested wrapper elements with value[0] and value[1] as id
		// attributes, entries 2 to length-2 become text children of name[1], and the last entry
		// becomes a text element beside name[1]. With the request component's 23 names this gives
		// Banksh > Message > CSReq with 20 children, plus Signature under Message. value needs at
		// least as many entries as name.
		final int length = name.length;
		String xmlStr = null;
		try {
			// 创建解析器工厂
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// 创建解析器
			DocumentBuilder db = dbf.newDocumentBuilder();

			// 创建dom对象
			Document doc = db.newDocument();
			// 增加root根节点
			Element Banksh = doc.createElement("Banksh");
			doc.appendChild(Banksh);

			// 增加Message节点
			Element Message = doc.createElement(name[0]);
			Message.setAttribute("id", value[0]);
			Banksh.appendChild(Message);
			// 增加CSReq节点
			Element CSReq = doc.createElement(name[1]);
			CSReq.setAttribute("id", value[1]);
			Message.appendChild(CSReq);

			// 增加子节点
			for (int i = 2; i < length - 1; i++) {
				// 创建元素
				Element eleName = doc.createElement(name[i]);
				CSReq.appendChild(eleName);

				Text eleValue = doc.createTextNode(value[i]);
				eleName.appendChild(eleValue);
			}

			// 增加Signature节点
			Element Signature = doc.createElement(name[length - 1]);
			// Attached to the first wrapper element rather than the second, so it sits outside the
			// element holding the signed fields.
			Message.appendChild(Signature);

			Text signatureText = doc.createTextNode(value[length - 1]);
			Signature.appendChild(signatureText);

			xmlStr = getDomXml(doc);
		}
		catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		// The XML, or null on failure, is also printed to standard output.
		System.out.println(xmlStr);
		return xmlStr;
	}

	/*********************************************************************************************************************
	 * 将Document类型转换为String字符串
	 * 
	 * @param doc
	 * @return String xmlStr
	 */
	private static String getDomXml(Node doc) {
		String xmlStr = null;
		try {
			// 将document转换成DOMSource类型
			DOMSource source = new DOMSource(doc);
			// 将xml转换成String 类型
			StringWriter writerStr = new StringWriter();
			Result resultStr = new StreamResult(writerStr);
			// 创建transformerFactory工程，用于输出xml结构
			Transformer transformer = TransformerFactory.newInstance()
					.newTransformer();
			// 设定输出xml的编码为UTF-8
			transformer.setOutputProperty("encoding", "UTF-8");
			// 设定是否格式化xml
			transformer.setOutputProperty("indent", "yes");
			// 将xml结构输出
			transformer.transform(source, resultStr);
			xmlStr = writerStr.getBuffer().toString();
		} catch (TransformerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return xmlStr;
	}
}
