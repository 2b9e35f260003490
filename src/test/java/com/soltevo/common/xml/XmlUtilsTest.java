/*
 * Checks the XML helpers by parsing short XML strings with StAX readers, applying a helper, and
 * asserting on the serialized DOM or on the events still left in the reader. Most copy tests first
 * call consumeUntil to move the reader just past a start tag, then copy up to its matching end
 * tag, so the copy sees only the element's content. The private helpers build readers, empty
 * documents, a start-element predicate matched by local name, and markup from a filtered reader.
 */
package com.soltevo.common.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.base.Predicate;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.NoSuchElementException;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.EventFilter;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XmlUtilsTest {

	private static XMLEventReader reader(String xml) throws XMLStreamException {
		return XMLInputFactory.newInstance().createXMLEventReader(
				new StringReader(xml));
	}

	private static Document newDocument() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.newDocument();
	}

	private static Predicate<XMLEvent> startElementNamed(String localName) {
		return event -> event.isStartElement()
				&& event.asStartElement().getName().getLocalPart()
						.equals(localName);
	}

	/**
	 * Serializes every event the filter lets through, so the string shows exactly what was
	 * dropped; an empty element such as <b/> is written as <b></b>.
	 */
	private static String filtered(String xml, EventFilter filter)
			throws XMLStreamException {
		XMLEventReader reader = XMLInputFactory.newInstance()
				.createFilteredReader(reader(xml), filter);
		StringWriter markup = new StringWriter();
		while (reader.hasNext()) {
			reader.nextEvent().writeAsEncodedUnicode(markup);
		}
		return markup.toString();
	}

	@Test
	public void toStringWritesMarkupAndRethrowsTransformErrorsUnchecked()
			throws Exception {
		Element element = newDocument().createElement("a");
		element.setAttribute("b", "c");
		element.setTextContent("text");
		// endsWith leaves room for anything the serializer writes before the element.
		assertTrue(XmlUtils.toString(element).endsWith("<a b=\"c\">text</a>"));

		try {
			// The unclosed "<a>" makes the transform fail, and the helper must rethrow that as an
			// unchecked exception that wraps the TransformerException.
			XmlUtils.toString(new StreamSource(new StringReader("<a>")));
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof TransformerException);
		}
	}

	@Test
	public void copyToNodeStopsAtMatchingEndTag() throws Exception {
		XMLEventReader reader = reader("<r><a>x<a/><!--c--></a><b/></r>");
		// This returns the outer <a>; the nested <a/> must be counted so the copy stops at the
		// outer </a>, not early.
		StartElement start = XmlUtils.Stax.consumeUntil(reader,
				startElementNamed("a"));
		Element target = newDocument().createElement("t");

		XmlUtils.copy(reader, target,
				XmlUtils.Stax.Predicates.matchingEndElement(start));

		// The outer tags are not copied, but text and the comment are kept when the target is an
		// Element.
		assertTrue(XmlUtils.toString(target).endsWith("<t>x<a/><!--c--></t>"));
		// The matching </a> itself was consumed, so the next event is <b>.
		assertEquals("b", reader.nextEvent().asStartElement().getName()
				.getLocalPart());
	}

	@Test
	public void copyToFragmentKeepsElementChildrenOnly() throws Exception {
		XMLEventReader reader = reader("<r><a>x<b/>y<c>z</c></a></r>");
		StartElement start = XmlUtils.Stax.consumeUntil(reader,
				startElementNamed("a"));
		DocumentFragment fragment = newDocument().createDocumentFragment();

		XmlUtils.copy(reader, fragment,
				XmlUtils.Stax.Predicates.matchingEndElement(start));

		NodeList children = fragment.getChildNodes();
		// With a fragment target, the text x and y is dropped; only b and c remain, and c keeps
		// its own text z.
		assertEquals(2, children.getLength());
		assertEquals("b", children.item(0).getNodeName());
		assertTrue(XmlUtils.toString(children.item(1)).endsWith("<c>z</c>"));
	}

	@Test
	public void identityTransformerCopiesUnchangedOncePerThread()
			throws Exception {
		Transformer transformer = XmlUtils.Transform.identityTransformer();
		DOMResult result = new DOMResult();
		transformer.transform(new StreamSource(new StringReader(
				"<a b=\"c\">t<d/></a>")), result);
		assertTrue(XmlUtils.toString(result.getNode()).endsWith(
				"<a b=\"c\">t<d/></a>"));

		// The same thread gets the same instance back; join makes the other thread's write visible
		// before the checks.
		assertSame(transformer, XmlUtils.Transform.identityTransformer());
		Transformer[] other = new Transformer[1];
		Thread thread = new Thread(
				() -> other[0] = XmlUtils.Transform.identityTransformer());
		thread.start();
		thread.join();
		assertNotNull(other[0]);
		assertNotSame(transformer, other[0]);
	}

	@Test
	public void filtersDropWhitespaceAndComments() throws Exception {
		String xml = "<a> <!--c--> t <b/>\n</a>";
		// Whitespace-only text (" " and "\n") is removed, while " t " survives because it has
		// other characters.
		assertTrue(filtered(xml, XmlUtils.Stax.WHITESPACE_FILTER).endsWith(
				"<a><!--c--> t <b></b></a>"));
		assertTrue(filtered(xml, XmlUtils.Stax.COMMENT_AND_WHITESPACE_FILTER)
				.endsWith("<a> t <b></b></a>"));
	}

	@Test
	public void matchingEndElementCountsNestedNamesInTheSameNamespace() {
		XMLEventFactory events = XMLEventFactory.newInstance();
		Predicate<XMLEvent> predicate = XmlUtils.Stax.Predicates
				.matchingEndElement(events.createStartElement("", "", "a"));

		// The predicate keeps state across calls: this start raises the depth, the urn:x end is
		// ignored as another namespace, the next end closes the nested a, and only the last one
		// matches.
		assertFalse(predicate.apply(events.createStartElement("", "", "a")));
		assertFalse(predicate.apply(events.createEndElement("x", "urn:x", "a")));
		assertFalse(predicate.apply(events.createEndElement("", "", "a")));
		assertTrue(predicate.apply(events.createEndElement("", "", "a")));
	}

	@Test
	public void consumeUntilReturnsFirstMatchOrThrowsAtEnd() throws Exception {
		XMLEventReader reader = reader("<r><a/><b id=\"1\"/><b/></r>");
		StartElement b = XmlUtils.Stax.consumeUntil(reader,
				startElementNamed("b"));
		assertEquals("1", b.getAttributeByName(new QName("id"))
				.getValue());
		// consumeUntil stops right after the match, so b's own end tag comes next.
		assertTrue(reader.nextEvent().isEndElement());

		try {
			// No c remains before the input ends, so a NoSuchElementException is expected.
			XmlUtils.Stax.consumeUntil(reader, startElementNamed("c"));
			fail();
		} catch (NoSuchElementException e) {
			// the input ended without a match
		}
	}
}
