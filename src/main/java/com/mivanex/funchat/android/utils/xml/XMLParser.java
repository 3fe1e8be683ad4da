package com.mivanex.funchat.android.utils.xml;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Reads one document with the platform's SAX parser and passes it on to an XMLConsumer. The text
 * between two tags goes to setText, unless it is only white space; a CDATA section goes to
 * setCData as UTF-8 bytes. Malformed input is reported as an IOException.
 */
public class XMLParser extends DefaultHandler2 {
	private XMLConsumer		mConsumer;
	private StringBuilder	mText = new StringBuilder();

	public static void parse(InputStream inInput, XMLConsumer inConsumer) throws IOException {
		XMLParser handler = new XMLParser(inConsumer);
		try {
			XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			reader.setContentHandler(handler);
			reader.setErrorHandler(handler);
			reader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
			reader.parse(new InputSource(inInput));
		} catch (SAXException e) {
			throw new IOException(e);
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		}
	}

	private XMLParser(XMLConsumer inConsumer) {
		mConsumer = inConsumer;
	}

	@Override
	public void startElement(String inURI, String inLocalName, String inQName, Attributes inAttributes) {
		flushText();
		Hashtable<Object, Object> attributes = new Hashtable<Object, Object>();
		for (int index = 0; index < inAttributes.getLength(); index++) {
			attributes.put(inAttributes.getQName(index), inAttributes.getValue(index));
		}
		mConsumer.startElement(inQName, attributes);
	}

	@Override
	public void endElement(String inURI, String inLocalName, String inQName) {
		flushText();
		mConsumer.endElement(inQName);
	}

	@Override
	public void characters(char[] inChars, int inStart, int inLength) {
		mText.append(inChars, inStart, inLength);
	}

	@Override
	public void startCDATA() {
		flushText();
	}

	@Override
	public void endCDATA() {
		mConsumer.setCData(mText.toString().getBytes(Charset.forName("UTF-8")));
		mText.setLength(0);
	}

	private void flushText() {
		if (mText.toString().trim().length() > 0) {
			mConsumer.setText(mText.toString());
		}
		mText.setLength(0);
	}
}
