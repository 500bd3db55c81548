/*
 * Parses XML text in two ways. The pull-parser methods walk the whole document and collect the
 * text of the chosen elements into a map keyed by tag name. The DOM methods build a full tree and
 * return its root element. The two map readers differ only in taking an Object, converted with
 * toString, or a String, and both use getNodes to turn the wanted names into a list. The map
 * readers let parser errors reach the caller, while the DOM reader prints them and returns null.
 */
package com.quavador.wptalk.util;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;

public class XMLUtil {
	/**
	 * 解析xml文件
	 * 
	 * @param content
	 *            xml里面的内容
	 * @param nodes
	 *            节点名称
	 */
	public static Map<String, String> readXML(Object content, String... nodes)
			throws Exception {
		Map<String, String> respList = null;

		// A null or empty input gives an empty, modifiable map instead of an exception. For an
		// Object, only an actual empty String counts as empty here.
		if (content == null || "".equals(content)) {
			respList = new HashMap<String, String>();
			return respList;
		}
		InputStream is = null;
		try {
			respList = new HashMap<String, String>();
			is = new ByteArrayInputStream(content.toString().getBytes());

			XmlPullParser pullParser = Xml.newPullParser();
			pullParser.setInput(is, "utf-8");
			int eventCode = pullParser.getEventType();

			List<String> nodeList = getNodes(nodes);

			String startTag = null;
			while (eventCode != XmlPullParser.END_DOCUMENT) {

				if (eventCode == XmlPullParser.START_TAG) {
					// Tag names are lowercased before the lookup but the requested names are not,
					// so callers must pass names in lowercase. For example, a tag "Result" matches
					// only "result".
					startTag = pullParser.getName().toLowerCase(Locale.getDefault());
					if (nodeList.contains(startTag)) {
						// nextText consumes the element's text and leaves the parser on its end
						// tag. If the same tag appears twice, the later text replaces the earlier
						// one in the map.
						String text = pullParser.nextText();
						respList.put(startTag, text);
					}
				}
				eventCode = pullParser.next();
			}
		} finally {
			// This close runs whether parsing finishes or throws.
			if (is != null) {
				is.close();
			}
		}

		return respList;
	}
	
	/**
	 * 解析xml文件
	 * 
	 * @param content
	 *            xml里面的内容
	 * @param nodes
	 *            节点名称
	 */
	public static Map<String, String> readXMLStr(String content, String... nodes)
			throws Exception {
		Map<String, String> respList = null;

		if (content == null || "".equals(content)) {
			respList = new HashMap<String, String>();
			return respList;
		}
		InputStream is = null;
		try {
			respList = new HashMap<String, String>();
			is = new ByteArrayInputStream(content.getBytes());

			XmlPullParser pullParser = Xml.newPullParser();
			pullParser.setInput(is, "utf-8");
			int eventCode = pullParser.getEventType();

			List<String> nodeList = getNodes(nodes);

			String startTag = null;
			while (eventCode != XmlPullParser.END_DOCUMENT) {

				if (eventCode == XmlPullParser.START_TAG) {
					// The same lowercase rule as in readXML applies to the names passed in.
					startTag = pullParser.getName().toLowerCase(Locale.getDefault());
					if (nodeList.contains(startTag)) {
						String text = pullParser.nextText();
						respList.put(startTag, text);
					}
				}
				eventCode = pullParser.next();
			}
		} finally {
			if (is != null) {
				is.close();
			}
		}

		return respList;
	}

	/**
	 * Copies the varargs array into a list so that contains can be used. With no names given the
	 * list is empty and no tag is collected.
	 */
	private static List<String> getNodes(String... nodes) {
		List<String> nodeList = new ArrayList<String>();
		for (String node : nodes) {
			nodeList.add(node);
		}
		return nodeList;
	}

	/**
	 * 解析xml文件
	 * @param content xml内容
	 */
	public static org.w3c.dom.Element readXmlByXmlStr(String content) throws Exception {
		// Passing null makes the two-argument form fall back to UTF-8.
		return readXmlByXmlStr(content, null);
	}
	/**
	 * 解析xml文件
	 * @param content xml内容
	 * @param encoding 编码
	 */
	public static org.w3c.dom.Element readXmlByXmlStr(String content, String encoding) {
		if (encoding == null || "".equals(encoding)) {
			encoding = "utf-8";
		}
		InputStream is = null;
		org.w3c.dom.Element rootElement = null;
		try {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory
					.newInstance();
			// The parser reads the string's bytes in the chosen encoding. An unsupported encoding
			// name throws UnsupportedEncodingException, which is an IOException, so the method
			// returns null.
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			is = new ByteArrayInputStream(content.getBytes(encoding));

			org.w3c.dom.Document document = builder.parse(is);
			rootElement = document.getDocumentElement();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Null when parsing failed for any of the caught reasons, so callers must check the result
		// before use.
		return rootElement;
	}
}
