/*
 * Holds one parsed XML element as a mutable tree node: its name, its attribute table, optional
 * text and raw byte data, and a child list created on first use. Nodes are linked with appendChild
 * and then searched by element name, either among direct children only or depth-first through the
 * whole subtree. Attribute values are stored as strings and converted by the typed getters when
 * read.
 */
package com.mivanex.funchat.android.utils.xml;

import java.util.ArrayList;
import java.util.Hashtable;

import org.xml.sax.Attributes;

public class XMLTag  {
	private static final String TAG = "XMLTag";
	private String						mName;
	private String						mText;
	private byte[]							mData;
	/**
	 * Keys are the attributes' qualified names and values their string values; if the SAX
	 * attributes repeat a qName, the last value wins.
	 */
	private Hashtable<Object, Object>	mAttributes;
	/**
	 * Stays null until the first appendChild, so readers must check for null rather than for an
	 * empty list.
	 */
	private ArrayList<XMLTag>	mChildren;
	
	public XMLTag(final String inName, final Attributes inAttributes) {
		this.mName = inName;
		this.mAttributes = new Hashtable<Object, Object>();
		for (int index = 0; index < inAttributes.getLength(); index++) {
			this.mAttributes.put(inAttributes.getQName(index), inAttributes.getValue(index));
		}
	}
	
	/**
	 * Keeps the table itself, which getAttributes returns.
	 */
	public XMLTag(final String inName, final Hashtable<Object, Object> inAttributes) {
		this.mName = inName;
		this.mAttributes = inAttributes;
	}
	
	public String getName() {
		return this.mName;
	}
	
	
	public String getText() {
		return this.mText;
	}
	
	public byte[] getCData() {
		return this.mData;
	}
	
	public Hashtable<Object, Object> getAttributes() {
		return this.mAttributes;
	}
	
	public String getAttribute(final String inName) {
		return (String)this.mAttributes.get(inName);
	}
	
	public int getAttributeInt(final String inName) {
		String result = (String)this.mAttributes.get(inName);
		// A missing attribute gives -1, so it cannot be told apart from a stored "-1"; a value
		// that is present but not numeric still throws NumberFormatException.
		return (result != null) ? Integer.parseInt(result) : -1; 
	}
	
	public double getAttributeDouble(final String inName) {
		String result = (String)this.mAttributes.get(inName);
		// There is no default here: a missing attribute passes null to parseDouble, which throws.
		// getAttributeFloat behaves the same way, while getAttributeBoolean returns false for a
		// missing value or any value other than "true".
		return Double.parseDouble(result); 
	}
	
	public float getAttributeFloat(final String inName) {
		String result = (String)this.mAttributes.get(inName);
		return Float.parseFloat(result); 
	}
	
	public boolean getAttributeBoolean(final String inName) {
		String result = (String)this.mAttributes.get(inName);
		return Boolean.parseBoolean(result); 
	}
	
	public void setText(final String inText) {
		this.mText = inText;
	}
	
	public void setData(final byte[] inData) {
		this.mData = inData;
	}
	
	public XMLTag findFirstTagByName(final String inName, final boolean inRecurse) {
		if (this.mChildren != null) {
			int max = this.mChildren.size();
			// Each child's name is checked before the search descends into it. With children A
			// (containing x) and then x, the x nested inside A is returned, not the later direct
			// child.
			for (int index = 0; index < max; index++) {
				XMLTag tag = this.mChildren.get(index);
				if (tag.getName().equals(inName)) {
					return tag;
				}
				if (inRecurse) {
					tag = tag.findFirstTagByName(inName, true);
					if (tag != null) {
						return tag;
					}
				}
			}
		}
		
		return null;
	}
	
	
	public ArrayList<XMLTag> getTagsByName(final String inName, final boolean inRecurse) {
		ArrayList<XMLTag> array = new ArrayList<XMLTag>();
		this.addTagsByName(inName, array, inRecurse);
		return array;
	}
	
	public int numChildren() {
		int size = 0;
		if (this.mChildren != null) {
			size = this.mChildren.size();
		}
		return size;
	}
	
	public XMLTag getChildAtIndex(final int index) {
		return this.mChildren.get(index);
	}

	public void addTagsByName(	final String inName, 
												final ArrayList<XMLTag> inArray, 
												final boolean inRecurse) {
		if (this.mChildren != null) {
			int max = this.mChildren.size();
			for (int index = 0; index < max; index++) {
				XMLTag tag = this.mChildren.get(index);
				// A matching child is still searched when recursing, so nested elements of the
				// same name are all collected in document order.
				if (tag.getName().equals(inName)) {
					inArray.add(tag);
				}
				if (inRecurse) {
					tag.addTagsByName(inName, inArray, true);
				}
			}
		}
	}

	public void appendChild(final XMLTag inChild) {
		if (this.mChildren == null) {
			this.mChildren = new ArrayList<XMLTag>();
		}
		this.mChildren.add(inChild);
	}
	
	public void removeChild(final XMLTag inChild) {
		if (this.mChildren != null) {
			this.mChildren.remove(this.mChildren.indexOf(inChild));
		}
	}
	
}
