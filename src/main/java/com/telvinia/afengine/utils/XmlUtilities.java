/*
 * Wraps the JDK DOM parser and transformer to parse, build and serialize XML, and applies them to
 * a document of system elements. loadSystems collects the systems whose password child is "true"
 * into a JSON array. getSystems writes passwords from a JSON array back into the matching system
 * elements and returns the serialized XML.
 */
package com.telvinia.afengine.utils;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlUtilities {
	public static NodeList getElements(Document doc, String tagName) {
		NodeList list = doc.getElementsByTagName(tagName);
		return list;
	}

	/**
	 * Returns the text of the first matching element anywhere in the document; with no match,
	 * item(0) is null and a NullPointerException is thrown.
	 */
	public static String getValue(Document doc, String tagName) {
		String value = doc.getElementsByTagName(tagName).item(0)
				.getTextContent();
		return value;
	}

	/**
	 * Unlike the Document overload, this returns an empty string when the element has no
	 * descendant with this tag.
	 */
	public static String getValue(Element elem, String tagName) {
		String value = "";
		NodeList parentlst = elem.getElementsByTagName(tagName);
		if (parentlst != null && parentlst.getLength() > 0) {
			value = elem.getElementsByTagName(tagName).item(0).getTextContent();
		}
		return value;
	}

	/**
	 * External general and parameter entities are switched off before parsing; a parser that
	 * rejects these features still parses, using its defaults.
	 */
	public static Document createDocument(String xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// the parser does not support these features
		}
		DocumentBuilder db = null;
		Document doc = null;
		db = dbf.newDocumentBuilder();
		// The string is encoded with the platform default charset before the parser reads it.
		doc = db.parse(new ByteArrayInputStream(xml.getBytes()));
		return doc;
	}

	public static Document createNewDocument() throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;
		Document doc = null;
		db = dbf.newDocumentBuilder();
		doc = db.newDocument();
		return doc;
	}

	public static String convertDocToString(Document doc) throws Exception {
		String sys = null;
		StringWriter writer = null;
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

		writer = new StringWriter();
		transformer.transform(new DOMSource(doc), new StreamResult(writer));
		// Every CR and LF is removed, including any inside text content, so the result is one line
		// without an XML declaration.
		sys = writer.getBuffer().toString().replaceAll("\n|\r", "");

		return sys;
	}

	/**
	 * Each system element needs name and password children, or item(0) is null and the call
	 * throws. Only an exact "true" flag appends {name, pwdreqd, app_id} to the caller's array, so
	 * systems flagged true and false add one entry.
	 */
	public static void loadSystems(String systemsXml, String appName, JSONArray array)
			throws Exception {

		Document doc = XmlUtilities.createDocument(systemsXml);

		NodeList lstSystem = XmlUtilities.getElements(doc, "system");

		for (int i = 0; i < lstSystem.getLength(); i++) {
			JSONObject json = new JSONObject();
			Element currentElement = (Element) lstSystem.item(i);
			String name = currentElement.getElementsByTagName("name").item(0)
					.getTextContent();
			String reqdPass = currentElement.getElementsByTagName("password")
					.item(0).getTextContent();
			if (reqdPass.equals("true")) {
				json.put("name", name);
				json.put("pwdreqd", reqdPass);
				json.put("app_id", appName);
				array.put(json);
			}
		}
	}

	/**
	 * Each array entry needs string keys name and password. For every system whose name equals an
	 * entry's name, the first password child's text is replaced, and a later matching entry
	 * overwrites an earlier one.
	 */
	public static String getSystems(JSONArray array, String sysdoc)
			throws Exception {

		Document doc = createDocument(sysdoc);

		NodeList lstSystem = XmlUtilities.getElements(doc, "system");

		for (int i = 0; i < lstSystem.getLength(); i++) {
			Element currentElement = (Element) lstSystem.item(i);
			String name = currentElement.getElementsByTagName("name").item(0)
					.getTextContent();
			for (int j = 0; j < array.length(); j++) {
				JSONObject json = array.getJSONObject(j);
				String sys = json.getString("name");
				if (sys.equals(name)) {
					Node password = currentElement
							.getElementsByTagName("password").item(0);
					password.setTextContent(json.getString("password"));
				}
			}
		}

		String output = XmlUtilities.convertDocToString(doc);
		return output;
	}
}
