/*
 * Lays phone numbers over per-country display patterns, tried in array order: '#' takes one digit,
 * '$' takes all remaining input, digits and '+' must match exactly, and other pattern characters
 * are inserted. The shared instance records the device locale once, and format(String) uses it;
 * input is first stripped to phone-pad characters.
 */
package com.mivanex.funchat.android.address.impl;

import com.mivanex.funchat.android.utils.Utils;

import java.util.Hashtable;

public class PhoneNumberFormatter {

	private static PhoneNumberFormatter mgInstance = new PhoneNumberFormatter();
	
	private Hashtable<String,String[]> mFormats;
	private String mDefaultLocale;
	
	public static PhoneNumberFormatter getInstance() {
		return mgInstance;
	}
	
	private PhoneNumberFormatter() {
		String[] usPhoneFormats = {
				"+1 (###) ###-####", 
				"1 (###) ###-####",
				"011 $",
				"###-####",
				"(###) ###-####",
				};
		String[] ukPhoneFormats = {
				"+44 ##########",
				"00 $",
				"0### - ### ####",
				"0## - #### ####",
				"0#### - ######",
		};
		String[] jpPhoneFormats = {
				"+81 ############",
				"001 $",
				"(0#) #######",
				"(0#) #### ####",
		};
		mFormats = new Hashtable<String,String[]>();
		mFormats.put("US",usPhoneFormats);
		mFormats.put("UK",ukPhoneFormats);
		mFormats.put("JP",jpPhoneFormats);
		// Hashtable rejects null keys, so format(String) depends on this being non-null; keys
		// other than US, UK and JP fall back to the US patterns.
		mDefaultLocale = Utils.getDeviceLocale();
		assert mDefaultLocale != null;
	}

	public String format(String inPhoneNumber) {
		String result = format(inPhoneNumber,mDefaultLocale);
		return result;
	}
	
	public String format(String inPhoneNumber, String inLocale) {
		String result = null;
		
		String[] localeFormats = mFormats.get(inLocale);
		if (localeFormats == null) {
			localeFormats = mFormats.get("US");
		}
		String input = strip(inPhoneNumber);
		for (String phoneFormat : localeFormats) {
			int inputI = 0;
			StringBuffer temp = new StringBuffer();
			// A failed pattern sets temp to null without consuming input, which ends this loop
			// with inputI short of the input length.
			for (int p=0; temp != null && inputI<input.length() && p<phoneFormat.length(); p++) {
				char c = phoneFormat.charAt(p);
				boolean required = canBeInputByPhonePad(c);
				char next = input.charAt(inputI);
				switch (c) {
					case '#':  // fill in any digit
						if ('0' <= next && next <= '9') {
							temp.append(next);
							inputI++;
						} else {
							temp = null;
						}
						break;
					default:
						if (required) {
							if (next != c) {
								temp = null;
							} else {
								temp.append(next);
								inputI++;
							}
						} else {
							// Stripped input holds no spaces, brackets or dashes, so these
							// literals are inserted without consuming input.
							temp.append(c);
							if (next == c ) {
								inputI++;
							}
						}
						break;
					case '$':  // $ matches any char as many times as possible
						// The loop's p++ undoes this, so '$' copies every remaining character:
						// 0114412345 against "011 $" gives "011 4412345".
						p--;  // back up so $ is matched again
						temp.append(next);
						inputI++;
						break;
				}
			}
			// A pattern wins once all input is used, even with pattern characters left: under US,
			// 5551 gives 555-1, and 55512345678 fits no pattern and is returned stripped.
			if (inputI == input.length()) {
				result = temp.toString();
				break;
			}
		}
		if (result == null || result.length() == 0) {
			// Not able to format, just show as input.
			result = input;
		}
		return result;
	}
	
	public String strip(String inPhoneNumber) {
		StringBuffer res = new StringBuffer();
		for (int i=0; i<inPhoneNumber.length(); i++) {
			char next = inPhoneNumber.charAt(i);
			if (canBeInputByPhonePad(next)) {
				res.append(next);
			}
		}
		return res.toString();
	}
	
	public boolean canBeInputByPhonePad(char inChar) {
		// Note: other non-numeric characters like spaces are stripped out
		if (inChar == '+' || inChar == '*' || inChar == '#') {
			return true;
		} else if ('0' <= inChar && inChar <= '9') {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isValidPhoneNumber(String inCandidate) {
		String stripped = strip(inCandidate);
		// Counts '+', '*' and '#' as well as digits, so "(555) 123-4567" strips to ten characters
		// and passes.
		boolean result = stripped.length() >= 10;
		// TODO could do better, for now just make sure we have reasonable number of digits
		return result;
	}
}
