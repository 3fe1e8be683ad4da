/*
 * Checks parsing helpers on fixed input: XMLTagFactory's tag tree and its lookups,
 * ExpletiveFilter's masking, and FormDecoder reading forms that URL builds. REPLY packs the XML
 * cases into one document: an entity, nesting, mixed-case and non-boolean attributes, whitespace
 * between tags and a CDATA section.
 */
package com.mivanex.funchat.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mivanex.funchat.android.utils.network.FormDecoder;
import com.mivanex.funchat.android.utils.network.URL;
import com.mivanex.funchat.android.utils.text.ExpletiveFilter;
import com.mivanex.funchat.android.utils.xml.XMLTag;
import com.mivanex.funchat.android.utils.xml.XMLTagFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules under every reply (XML), the chat's word filter and the game page's form lines. */
@RunWith(DeviceRunner.class)
public class XmlRulesTest {
	/**
	 * The subscriber's nested item comes before the top-level item in document order, which the
	 * recursive lookups depend on.
	 */
	static final String REPLY = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
		+ "<response status=\"ok\" version=\"7\">\n"
		+ "  <subscriber id=\"s1\" name=\"Zoë &amp; co\"><inventory><list kind=\"bubble\"><item id=\"61\" owned=\"true\"/></list></inventory></subscriber>\n"
		+ "  <item id=\"top\" owned=\"TRUE\" kind=\"yes\"/>\n"
		+ "  <balance>250</balance>\n"
		+ "  <blocked><id>7</id><id>9</id></blocked>\n"
		+ "  <message id=\"110\"><![CDATA[message=action&x=<1> & é]]></message>\n"
		+ "</response>";

	@Test
	public void replyParsesIntoTags() throws IOException {
		XMLTag root = XMLTagFactory.parse(REPLY.getBytes(StandardCharsets.UTF_8));
		assertEquals("response", root.getName());
		assertEquals(7, root.getAttributeInt("version"));
		// An absent attribute read as an int gives -1.
		assertEquals(-1, root.getAttributeInt("missing"));
		assertEquals("Zoë & co", root.findFirstTagByName("subscriber", false).getAttribute("name"));
		// not recursive: only the children; recursive: depth first, so the nested item comes before the later child
		assertNull(root.findFirstTagByName("list", false));
		assertEquals("top", root.findFirstTagByName("item", false).getAttribute("id"));
		assertEquals("61", root.findFirstTagByName("item", true).getAttribute("id"));
		ArrayList<XMLTag> items = root.getTagsByName("item", true);
		assertEquals(2, items.size());
		assertEquals("61", items.get(0).getAttribute("id"));
		assertEquals(1, root.getTagsByName("item", false).size());
		assertTrue(root.getTagsByName("nothing", true).isEmpty());
		assertTrue(items.get(0).getAttributeBoolean("owned"));
		// A value such as "yes" reads as false, and so does an absent attribute.
		assertFalse(items.get(1).getAttributeBoolean("kind"));
		assertFalse(items.get(1).getAttributeBoolean("missing"));
		// text, and white space between tags is not text
		assertEquals("250", root.findFirstTagByName("balance", false).getText());
		ArrayList<XMLTag> blocked = root.findFirstTagByName("blocked", false).getTagsByName("id", false);
		assertEquals("9", blocked.get(1).getText());
		// The root holds only child tags and whitespace, so its text is null; the same holds for
		// blocked, whose content is only id tags.
		assertNull(root.getText());
		assertNull(root.findFirstTagByName("blocked", false).getText());
		XMLTag message = root.findFirstTagByName("message", false);
		// CDATA comes back as raw bytes, with the markup characters and the UTF-8 é kept as
		// written.
		assertEquals("message=action&x=<1> & é", new String(message.getCData(), StandardCharsets.UTF_8));
		// The String overload builds the same tree as the byte overload.
		assertEquals("250", XMLTagFactory.parse(REPLY).findFirstTagByName("balance", false).getText());
	}

	@Test
	public void malformedReply() {
		// The String overload returns null for unbalanced tags, while the byte overload below
		// throws IOException for text that is not XML.
		assertNull(XMLTagFactory.parse("<response><open></response>"));
		try {
			XMLTagFactory.parse("not xml".getBytes(StandardCharsets.UTF_8));
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void expletivesAreMasked() throws IOException {
		ExpletiveFilter filter = new ExpletiveFilter();
		// Matching ignores case and masks each letter with one asterisk, keeping punctuation;
		// "shellfish" contains "hell" yet stays, so only whole words are masked.
		assertEquals("**** it, what the ****! hello shellfish", filter.filter("Damn it, what the HELL! hello shellfish"));
		assertEquals("nice", filter.filter("nice"));
		// The hyphen splits the words, so both are masked at their own lengths: 6 and 7 asterisks.
		assertEquals("******-*******", filter.filter("bloody-bastard"));
	}

	@Test
	public void formDecoderReadsWhatUrlWrites() {
		URL form = new URL();
		form.addString("message", "playsound");
		// The value holds /, space, ;, & and =, which must survive URL's encoding and
		// FormDecoder's decoding unchanged.
		form.addString("paths", "a/b c.mp3;d&e=f.ogg");
		form.addInt("n", -3);
		FormDecoder decoder = FormDecoder.decoderWithString(form.toString());
		assertEquals("playsound", decoder.getValue("message"));
		assertEquals("a/b c.mp3;d&e=f.ogg", decoder.getValue("paths"));
		assertEquals("-3", decoder.getValue("n"));
		// Keys must match exactly: "path" is not "paths", so the lookup gives null.
		assertNull(decoder.getValue("path"));
		// A value runs to the next &, so "logmsg=x=1" keeps "x=1" after the first =; "empty="
		// gives an empty string, while a bare "flag" with no = gives null.
		decoder = FormDecoder.decoderWithString("message=gameover&logmsg=x=1&empty=&flag");
		assertEquals("x=1", decoder.getValue("logmsg"));
		assertEquals("", decoder.getValue("empty"));
		assertNull(decoder.getValue("flag"));
	}
}
