/*
 * Formats phone numbers for display against per-country pattern lists held by one shared instance.
 * format(String, String) strips the input to digits, '+', '*' and '#', tries each pattern for the
 * country key in order, and returns the first output that uses up the whole input, or else the
 * stripped input; format(String) uses the device locale read once at construction.
 */
package com.mivanex.funchat.android.addresses.impl;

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
		// Must be non-null, since Hashtable.get throws on a null key; unknown keys use the US
		// list.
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
			// Stops when the pattern fails (temp null), the input is used up, or the pattern ends;
			// a failure never consumes input, so it always leaves inputI below the input length.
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
						// Digits and '+' in a pattern must equal the next input character, as the
						// 0 in "(0#) #######" does.
						if (required) {
							if (next != c) {
								temp = null;
							} else {
								temp.append(next);
								inputI++;
							}
						} else {
							temp.append(c);
							if (next == c ) {
								inputI++;
							}
						}
						break;
					case '$':  // $ matches any char as many times as possible
						// Cancelled by the loop's p++, so '$' repeats until input runs out: under
						// UK, 0033123 against "00 $" gives "00 33123".
						p--;  // back up so $ is matched again
						temp.append(next);
						inputI++;
						break;
				}
			}
			// Under JP, 031234567 gives "(03) 1234567" from the third pattern after the first two
			// fail.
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
		// Any ten phone-pad characters pass, whatever the mix of digits and '+', '*' or '#'.
		boolean result = stripped.length() >= 10;
		// TODO could do better, for now just make sure we have reasonable number of digits
		return result;
	}
}
