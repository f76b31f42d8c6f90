/*
 * Static helpers that turn a DOM document into text and read a node's text. The private
 * constructor keeps the class from being instantiated.
 */
package com.evrivo.sync;

import java.io.StringWriter;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * DOM helpers shared by the sync client and its response parsers.
 */
public class XmlUtils {

	private XmlUtils() {
	}

	/**
	 * The document as XML text with its declaration, or null when it cannot be written.
	 */
	public static String getStringFromDocument(Document doc) {
		StringWriter writer = new StringWriter();
		try {
			// An identity transformer from the platform's factory copies the DOM to the writer
			// unchanged. A failure is printed and reported as null rather than thrown.
			TransformerFactory.newInstance().newTransformer()
					.transform(new DOMSource(doc), new StreamResult(writer));
		} catch (TransformerException e) {
			e.printStackTrace();
			return null;
		}
		return writer.toString();
	}

	/**
	 * The text of the node and all its descendants; the node must not be null.
	 */
	public static String getTextFromNode(Node node) {
		return node.getTextContent();
	}
}
