package com.dradalia.android.phone.common;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.DOMException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Static helper. Every I/O, SAX, parser-configuration or DOM failure during parsing reaches the
 * caller as a ConfigParserException.
 */
public final class SaxXmlParserWrapper {
	/**
	 * Parses an InputStream with a given SAX 2.0 handler.
	 * 
	 * @param inputStream
	 *            InputStream to parse
	 * @param saxHandler
	 *            Handler to start
	 * @throws ConfigParserException
	 *             An exception to indicate something went wrong during the
	 *             parsing
	 */
	public static void parse(InputStream inputStream, DefaultHandler saxHandler) throws ConfigParserException {
		if (inputStream == null) {
			throw new IllegalArgumentException("inputStream");
		}
		// No encoding or system ID is set on the source, so the parser detects the encoding from
		// the bytes themselves.
		parse(new InputSource(inputStream), saxHandler);
	}

	/**
	 * Parses an InputSource with a given SAX 2.0 handler.
	 * 
	 * @param inputSource
	 *            InputSource to parse
	 * @param saxHandler
	 *            Handler to start
	 * @throws ConfigParserException
	 *             An exception to indicate something went wrong during the
	 *             parsing
	 */
	public static void parse(InputSource inputSource, DefaultHandler saxHandler) throws ConfigParserException {
		if (inputSource == null) {
			throw new IllegalArgumentException("inputStream");
		}

		if (saxHandler == null) {
			throw new IllegalArgumentException("saxHandler");
		}

		try {
			// A new factory and parser are built on every call, so concurrent calls share no
			// parser state.
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser parser = spf.newSAXParser();
			XMLReader xmlReader = parser.getXMLReader();

			// do not resolve external entities; ignored where the parser lacks these features
			try {
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException ignored) {
			}

			// Only the content handler is registered. The handler's error, DTD and entity-resolver
			// callbacks are not installed on the reader.
			xmlReader.setContentHandler(saxHandler);
			xmlReader.parse(inputSource);
		} catch (IOException e) {
			throw new ConfigParserException("无法解析该XML文档.", e);
		} catch (SAXException e) {
			throw new ConfigParserException("无法解析该XML文档.", e);
		} catch (ParserConfigurationException e) {
			throw new ConfigParserException("无法解析该XML文档.", e);
		} catch (DOMException e) {
			throw new ConfigParserException("无法解析该XML文档.", e);
		}
	}

	/**
	 * An exception to indicate something went wrong during the parsing
	 * 
	 */
	public static final class ConfigParserException extends SAXException {
		private static final long serialVersionUID = -8593607220242308209L;

		public ConfigParserException(String message) {
			super(message);
		}

		public ConfigParserException(String message, Exception e) {
			// The cause is kept only as text in the message, so getException() on this exception
			// stays null.
			super(message + " " + e.toString());
		}
	}

}
