package com.soltevo.common.xml;

import com.google.common.base.Predicate;
import com.google.common.base.Throwables;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.EventFilter;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlUtils {

	private XmlUtils() {
		// Utility class
	}

	/**
	 * Convert any instance of {@link javax.xml.transform.Source} (including
	 * DOMSource) into a String.
	 * 
	 * @param xmlSource
	 *            source to convert to string
	 * @return String representation of {@code xmlSource}
	 */
	public static String toString(Source xmlSource) {
		try {
			StreamResult streamResult = new StreamResult(new StringWriter());

			TransformerFactory.newInstance().newTransformer()
					.transform(xmlSource, streamResult);

			return streamResult.getWriter().toString();
		} catch (Exception e) {
			// Checked transform exceptions are rethrown as unchecked.
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Convert a DOM Node into it's string representation
	 * 
	 * @param node
	 *            node to convert to string
	 * @return String representation of {@code node}
	 */
	public static String toString(Node node) {
		return toString(new DOMSource(node));
	}

	/**
	 * Copy the content between the {@link XMLStreamConstants#START_DOCUMENT} or
	 * {@link XMLStreamConstants#START_ELEMENT} (exclusive) and
	 * {@code terminationPredicate} (exclusive) to {@code documentFragment}.
	 * 
	 * @param reader
	 *            {@link XMLEventReader} containing the XML to copy
	 * @param documentFragment
	 *            {@link DocumentFragment} to which the XML should be copied
	 * @param terminationPredicate
	 *            Predicate to test XMLEvents against to determine when its time
	 *            to stop reading and writing
	 */
	public static void copy(XMLEventReader reader,
			DocumentFragment documentFragment,
			Predicate<XMLEvent> terminationPredicate) throws XMLStreamException {
		// The events are written into a temporary element first, because a DOMResult needs a node
		// to append to. The child elements are then moved into the fragment.
		Document document = documentFragment.getOwnerDocument();
		Element fragmentContainerElement = document
				.createElement("fragment-container");
		copy(reader, fragmentContainerElement, terminationPredicate);

		NodeList childNodes = fragmentContainerElement.getChildNodes();
		//Since element.appendChild() will implicitly remove children from the
		// element, we need to copy the uncopied child nodes into a
		// non-modifying list prior to attempting to copy them over.
		List<Element> childElements = new ArrayList<Element>(
				childNodes.getLength());

		// Only Element children are kept, so text and comments that sit directly under the
		// container are dropped from the fragment.
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node node = childNodes.item(i);

			if (node instanceof Element) {
				childElements.add((Element) node);
			}
		}

		// appendChild moves each element out of the live NodeList. Iterating the snapshot list
		// keeps the loop from skipping nodes as indexes shift.
		for (Element childElement : childElements) {
			documentFragment.appendChild(childElement);
		}
	}

	/**
	 * Copy the content between the {@link XMLStreamConstants#START_DOCUMENT} or
	 * {@link XMLStreamConstants#START_ELEMENT} (exclusive) and
	 * {@code terminationPredicate} (exclusive) to {@code node}.
	 * 
	 * @param reader
	 *            {@link XMLEventReader} containing the XML to copy
	 * @param node
	 *            {@link Node} to which the XML should be copied
	 * @param terminationPredicate
	 *            Predicate to test XMLEvents against to determine when its time
	 *            to stop reading and writing
	 */
	public static void copy(XMLEventReader reader, Node node,
			Predicate<XMLEvent> terminationPredicate) throws XMLStreamException {
		XMLEventWriter xmlEventWriter = XMLOutputFactory.newInstance()
				.createXMLEventWriter(new DOMResult(node));
		try {

			// The first event is read without checking hasNext, so an exhausted reader throws
			// here.
			XMLEvent event = reader.nextEvent();

			// The event that satisfies the predicate is consumed from the reader but never
			// written, so the terminating end tag stays out of the copy. If the reader runs out
			// first, the last event read is also not written.
			while (!terminationPredicate.apply(event) && reader.hasNext()) {
				xmlEventWriter.add(event);
				event = reader.nextEvent();
			}

			// The writer is flushed before closing so that buffered events reach the DOM node.
			xmlEventWriter.flush();
		} finally {
			xmlEventWriter.close();
		}
	}

	public static class Transform {
		/**
		 * One transformer is created per thread because a Transformer instance must not be used by
		 * several threads at once.
		 */
		private static final ThreadLocal<Transformer> IDENTITY_TRANSFORMER = new ThreadLocal<Transformer>() {
			@Override
			protected Transformer initialValue() {
				try {
					return JaxpContext.transform().transformerFactory()
							.newTransformer();
				} catch (TransformerConfigurationException e) {
					throw Throwables.propagate(e);
				} catch (TransformerFactoryConfigurationError e) {
					throw Throwables.propagate(e);
				}
			}
		};

		private Transform() {
			// Utility class
		}

		/**
		 * Obtain a ThreadLocal version of an identity Transformer which copies
		 * underlying information from one data structure to another.
		 * 
		 * Note: These are thread local -- do not pass back to users and do not
		 * use for long running operations.
		 * 
		 * @return thread local identity transformer
		 */
		public static Transformer identityTransformer() {
			return IDENTITY_TRANSFORMER.get();
		}
	}

	public static class Stax {
		public static final EventFilter WHITESPACE_FILTER = new EventFilter() {
			@Override
			public boolean accept(XMLEvent event) {
				// Whitespace-only character events, such as indentation between tags, are dropped.
				// Other text is kept.
				return !(event.isCharacters() && event.asCharacters()
						.isWhiteSpace());
			}

		};

		public static final EventFilter COMMENT_AND_WHITESPACE_FILTER = new EventFilter() {
			@Override
			public boolean accept(XMLEvent event) {
				if (event.isCharacters() && event.asCharacters().isWhiteSpace()) {
					return false;
				} else if (event.getEventType() == XMLStreamConstants.COMMENT) {
					return false;
				} else {
					return true;
				}
			}
		};

		private Stax() {
			// Utility class
		}

		public static class Predicates {

			private Predicates() {
				// Utility class
			}

			/**
			 * The counter starts at 1 because the caller has already consumed startElement. Nested
			 * elements with the same name raise it, so only the end tag that balances the outer
			 * start ends the match. For example, in a > a > /a > /a, the count goes 1, 2, 1, 0,
			 * and the second /a returns true. The predicate keeps this count between calls, so
			 * each instance is good for one scan only.
			 */
			public static Predicate<XMLEvent> matchingEndElement(
					final StartElement startElement) {
				// The predicate compares qualified names only, so an element with the same name
				// but a different namespace is not counted.
				return new Predicate<XMLEvent>() {
					int endElementsOutstanding = 1;

					@Override
					public boolean apply(XMLEvent event) {
						if (event.isStartElement()
								&& startElement.getName().equals(
										event.asStartElement().getName())) {
							endElementsOutstanding++;
						} else if (event.isEndElement()
								&& startElement.getName().equals(
										event.asEndElement().getName())) {
							endElementsOutstanding--;
						}

						return endElementsOutstanding == 0;
					}
				};
			}

		}

		/**
		 * Loops through events until an event matches the predicate.
		 * 
		 * @param reader
		 *            reader to consume events from
		 * @param predicate
		 *            predicate the returned event must match
		 * @return the first event matching {@code predicate}
		 */
		@SuppressWarnings("unchecked")
		public static <T extends XMLEvent> T consumeUntil(
				XMLEventReader reader, Predicate<XMLEvent> predicate)
				throws XMLStreamException {
			// No hasNext check is made. If no event matches, nextEvent throws once the input ends.
			// The cast to T is unchecked, so a wrong T fails only where the caller uses the
			// result.
			XMLEvent event = reader.nextEvent();

			while (!predicate.apply(event)) {
				event = reader.nextEvent();
			}

			return (T) event;
		}

	}
}
