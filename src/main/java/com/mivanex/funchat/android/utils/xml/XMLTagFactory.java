/*
 * Builds an XMLTag tree from bytes, a stream or a string by passing a new factory to XMLParser and
 * reading the root once parsing returns. Each element start creates a node, attaches it to the
 * node on top of a stack and pushes it; each element end pops it, so text and byte data go to the
 * innermost open element. The SAX callbacks inherited from DefaultHandler are empty; the overloads
 * that take a name and a Hashtable do the building.
 */
package com.mivanex.funchat.android.utils.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLTagFactory extends DefaultHandler implements XMLConsumer {
	private static final String TAG = "XMLTagFactory";
	/**
	 * Holds the open elements, innermost last; it stores XMLTag entries even though the list is
	 * declared raw.
	 */
	private ArrayList mStack = new ArrayList();
	private XMLTag mRoot = null;
	
	public static XMLTag parse(byte inData[]) throws IOException {
		XMLTagFactory xmlFactory = new XMLTagFactory();
		ByteArrayInputStream	input = new ByteArrayInputStream(inData);
		XMLParser.parse(input, xmlFactory);
		return xmlFactory.getTags();
		
	}
	
	public static XMLTag parse(InputStream input) throws IOException {
		XMLTagFactory xmlFactory = new XMLTagFactory();
		XMLParser.parse(input, xmlFactory);
		return xmlFactory.getTags();
		
	}
	
	
	/**
	 * Converts the string with the platform default charset; an IOException is printed and null is
	 * returned instead of the exception being thrown.
	 */
	public static XMLTag parse(String inData) {
		XMLTag tags = null;
		
		try {
			XMLTagFactory xmlFactory = new XMLTagFactory();
			ByteArrayInputStream	input = new ByteArrayInputStream(inData.getBytes());
			XMLParser.parse(input, xmlFactory);
			tags = xmlFactory.getTags();
		} catch(IOException ex) {
			ex.printStackTrace();
		}
		
		return tags;
		
	}
	
	
	/**
	 * Private, so instances come only from the static parse methods. Each of those uses one
	 * factory per document, because the stack and the root are never reset.
	 */
	private XMLTagFactory() {
		
	}
	
	public XMLTag getTags() {
		return this.mRoot;
	}
	
	/**
	 * Receive notification of the beginning of the document.
	 * 
	 * @see org.xml.sax.ContentHandler#startDocument
	 */
	public void startDocument( ) {
	}
	
	/**
	 * Receive notification of the end of the document.
	 * 
	 * @see org.xml.sax.ContentHandler#endDocument
	 */
	public void endDocument( ) {
	}
	
	/**
	 * Receive notification of the beginning of an element.
	 * 
	 * @see org.xml.sax.ContentHandler#startElement
	 */
	public void startElement(	final String inURI, 
								final String inSimpleName,
								final String inQualifiedName, 
								final Attributes inAttributes ) throws SAXException {
	}
	
	public void startElement(	final String inName, 
			final Hashtable inAttributes ) {
		XMLTag child = new XMLTag(inName, inAttributes);
		XMLTag parent = this.peek();
		if (parent != null) {
			parent.appendChild(child);
		}

		// The first element started becomes the root. An element started later with an empty stack
		// gets no parent and is not kept.
		if (this.mRoot == null) {
			this.mRoot = child;
		}
		this.push(child);
}
	
	public void setText(final String inText) {
		// Must be called while an element is open; with an empty stack, peek returns null.
		XMLTag tag = this.peek();
		tag.setText(inText);
	}
	
	public void setCData(final byte[] inBytes) {
		XMLTag tag = this.peek();
		tag.setData(inBytes);
	}
	
	/**
	 * Receive notification of the end of an element.
	 * 
	 * @see org.xml.sax.ContentHandler#endElement
	 */
	public void endElement(	final String inURI, 
							final String inSimpleName, 
							final String inQualifiedName ) throws SAXException {
	}
	
	public void endElement(final String inName ) {
		this.pop();
	}
	
	private XMLTag peek() {
		int index = this.mStack.size() -1;
		if (index >= 0) {
			return (XMLTag)this.mStack.get(index);
		} else {
			return null;
		}
	}
	
	private XMLTag pop() {
		XMLTag obj = null;
		int index = this.mStack.size() -1;
		if (index >= 0) {
			obj = (XMLTag)this.mStack.get(index);
			this.mStack.remove(index);
		} 
		return obj;
	}
	
	private void push(final XMLTag obj) {
		this.mStack.add(obj);
	}
	
}
