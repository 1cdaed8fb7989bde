// Stands in for org.ksoap2.serialization.SoapSerializationEnvelope of the ksoap2 SOAP library (not in any registry): only what the client uses.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * SOAP 1.1 信封: 把 bodyOut 写成请求 XML, 把回复 Body 的第一个元素读成 bodyIn
 */
public class SoapSerializationEnvelope {
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	/** 回复 Body 内的第一个元素 (SoapObject) */
	public Object bodyIn;
	/** 请求 Body 内的元素 (SoapObject) */
	public Object bodyOut;
	/** true 时参数元素带方法的命名空间 (.NET 服务), false 时不带 */
	public boolean dotNet;

	/**
	 * The version is ignored and SOAP 1.1 is always written, unlike ksoap2, whose envelope picks
	 * its namespaces by version.
	 */
	public SoapSerializationEnvelope(int version) {
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/**
	 * 请求的 XML (UTF-8), 值带 xsi 类型 (string, int, long), null 为 xsi:nil
	 */
	public byte[] write() {
		SoapObject o = (SoapObject) bodyOut;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"" + ENV
				+ "\" xmlns:xsi=\"" + XSI + "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>");
		sb.append("<m:").append(o.name).append(" xmlns:m=\"").append(escape(o.namespace)).append("\">");
		for (int i = 0; i < o.names.size(); i++) {
			String n = o.names.get(i);
			Object v = o.values.get(i);
			sb.append('<').append(n).append(dotNet ? " xmlns=\"" + escape(o.namespace) + "\"" : "");
			if (v == null) {
				sb.append(" xsi:nil=\"true\"/>");
			} else {
				String type = v instanceof Integer ? "int" : v instanceof Long ? "long" : "string";
				sb.append(" xsi:type=\"xsd:").append(type).append("\">").append(escape(v.toString())).append("</").append(n).append('>');
			}
		}
		sb.append("</m:").append(o.name).append("></soap:Body></soap:Envelope>");
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * 读取回复, Body 的第一个元素成为 bodyIn; Fault 抛出 IOException
	 */
	public void parse(InputStream in) throws IOException {
		Element body;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
			body = element(root.getElementsByTagNameNS(ENV, "Body").item(0).getFirstChild());
		} catch (Exception e) {
			throw new IOException("bad SOAP reply", e);
		}
		// A Fault throws here, unlike ksoap2, which stores a SoapFault in bodyIn and throws it
		// only when the response is read.
		if (body == null || "Fault".equals(body.getLocalName())) {
			throw new IOException("SOAP fault: " + (body == null ? "empty body" : body.getTextContent()));
		}
		bodyIn = read(body);
	}

	/** 文本元素 (或带 xsi:type 的空元素) 为 String, 其余为 SoapObject; 无内容无类型的为 anyType{} */
	private static Object read(Element e) {
		if ("true".equals(e.getAttributeNS(XSI, "nil"))) {
			return null;
		}
		Element child = element(e.getFirstChild());
		if (child == null && (e.hasAttributeNS(XSI, "type") || e.getTextContent().length() > 0)) {
			// Text comes back as a plain String, unlike ksoap2, which wraps simple values in
			// SoapPrimitive.
			return e.getTextContent();
		}
		SoapObject o = new SoapObject(e.getNamespaceURI(), child == null ? "anyType" : e.getLocalName());
		for (; child != null; child = element(child.getNextSibling())) {
			o.addProperty(child.getLocalName(), read(child));
		}
		return o;
	}

	/** n 或其后第一个元素节点 */
	private static Element element(Node n) {
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
			n = n.getNextSibling();
		}
		return (Element) n;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\r", "&#13;");
	}
}
