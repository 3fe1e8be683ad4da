package com.mivanex.funchat.android.addresses.impl;

import java.util.regex.Pattern;

/**
 * Checks an address against the pattern SignupWindow uses: a local part, '@', a domain and a 2-4
 * letter ending, the whole string.
 */
public class EmailAddressValidator {
	private static final Pattern rfc2822 = Pattern.compile(
			"[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}"
			);

	public boolean validate(String inCandidate) {
		return inCandidate != null && rfc2822.matcher(inCandidate).matches();
	}
}
