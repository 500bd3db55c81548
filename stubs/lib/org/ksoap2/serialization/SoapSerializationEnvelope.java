// Stand-in for org.ksoap2.serialization.SoapSerializationEnvelope of ksoap2-android: writes the SOAP 1.1 request
// and reads the answer (nested element -> SoapObject, text element -> SoapPrimitive, i:nil -> null).
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

public class SoapSerializationEnvelope extends SoapEnvelope {

	private SoapObject bodyOut;
	private Object response;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(SoapObject soapObject) {
		bodyOut = soapObject;
	}

	public Object getResponse() {
		return response;
	}

	public String writeRequest() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<v:Envelope xmlns:v=\"").append(ENV).append("\" xmlns:i=\"").append(XSI)
				.append("\" xmlns:d=\"").append(XSD).append("\"><v:Body>");
		sb.append("<n0:").append(bodyOut.getName()).append(" xmlns:n0=\"").append(escape(bodyOut.getNamespace())).append("\">");
		for (int i = 0; i < bodyOut.getPropertyCount(); i++) {
			String name = bodyOut.getPropertyName(i);
			Object value = bodyOut.getProperty(i);
			if (value == null) {
				sb.append('<').append(name).append(" i:nil=\"true\"/>");
			} else {
				// Each value goes out as a plain text element with no i:type attribute. This is
				// unlike ksoap2, whose default envelope marks each value's type, such as
				// i:type="d:string".
				sb.append('<').append(name).append('>').append(escape(String.valueOf(value))).append("</").append(name).append('>');
			}
		}
		sb.append("</n0:").append(bodyOut.getName()).append("></v:Body></v:Envelope>");
		return sb.toString();
	}

	// 解析应答；Body 中是 Fault 时抛出 SoapFault
	public void parseResponse(InputStream in) throws IOException {
		response = null;
		Document doc;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler());
			doc = builder.parse(in);
		} catch (Exception e) {
			throw new IOException("bad SOAP answer: " + e.getMessage(), e);
		}
		Element body = firstChild(doc.getDocumentElement(), "Body");
		if (body == null) {
			throw new IOException("SOAP answer has no Body");
		}
		Element first = firstChild(body, null);
		if (first != null && "Fault".equals(localName(first))) {
			throw new SoapFault(text(firstChild(first, "faultcode")), text(firstChild(first, "faultstring")));
		}
		Element ret = first == null ? null : firstChild(first, null);
		response = ret == null ? null : read(ret);
	}

	private static Object read(Element e) {
		if ("true".equals(e.getAttributeNS(XSI, "nil"))) {
			return null;
		}
		if (firstChild(e, null) == null) {
			return new SoapPrimitive(e.getNamespaceURI(), localName(e), e.getTextContent());
		}
		SoapObject obj = new SoapObject(e.getNamespaceURI(), localName(e));
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				obj.addProperty(localName(n), read((Element) n));
			}
		}
		return obj;
	}

	private static Element firstChild(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (localName == null || localName.equals(localName(n)))) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String localName(Node n) {
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
	}

	private static String text(Element e) {
		return e == null ? null : e.getTextContent();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
