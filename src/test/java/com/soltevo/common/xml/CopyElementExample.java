package com.soltevo.common.xml;

import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.events.StartElement;

import org.w3c.dom.DocumentFragment;

/**
 * Example: prints the element children of the first element with a given name
 * in an XML file, skipping comments and whitespace.
 * 
 * Usage: {@code CopyElementExample <file.xml> <element-name>}
 */
public class CopyElementExample {

	public static void main(String[] args) throws Exception {
		// Needs two arguments, the file then the element name; fewer fail here before the file is
		// opened.
		String elementName = args[1];
		try (InputStream in = new FileInputStream(args[0])) {
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			XMLEventReader reader = inputFactory.createFilteredReader(
					inputFactory.createXMLEventReader(in),
					XmlUtils.Stax.COMMENT_AND_WHITESPACE_FILTER);

			// Leaves the reader just past the matching start tag, so the copy begins with its
			// children; throws NoSuchElementException if no element matches.
			StartElement startElement = XmlUtils.Stax.consumeUntil(reader,
					event -> event.isStartElement()
							&& event.asStartElement().getName().getLocalPart()
									.equals(elementName));

			// A fragment target keeps element children only, so text directly under the element is
			// dropped.
			DocumentFragment fragment = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder().newDocument()
					.createDocumentFragment();
			// Stops at the end tag of this element, not at a nested one with the same name.
			XmlUtils.copy(reader, fragment,
					XmlUtils.Stax.Predicates.matchingEndElement(startElement));

			System.out.println(XmlUtils.toString(fragment));
		}
	}
}
