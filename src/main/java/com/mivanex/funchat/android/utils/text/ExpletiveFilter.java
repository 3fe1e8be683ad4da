/*
 * The constructor reads the word list once and builds a single case-insensitive pattern from it.
 * filter replaces each match with one '*' per character. An empty list leaves no pattern, and
 * filter then returns its input unchanged.
 */
package com.mivanex.funchat.android.utils.text;

import android.content.res.Resources;

import com.mivanex.funchat.android.ApplicationClass;
import com.mivanex.funchat.android.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Masks the words of R.raw.expletives (one a line) with '*', as whole words in any case.
 */
public class ExpletiveFilter {
	private Pattern mPattern;

	/**
	 * Throws IOException when the word list cannot be read.
	 */
	public ExpletiveFilter() throws IOException {
		InputStream input;
		try {
			input = ApplicationClass.getInstance().getResources().openRawResource(R.raw.expletives);
		} catch (Resources.NotFoundException e) {
			// A missing resource becomes an IOException, so callers handle a single exception
			// type.
			throw new IOException(e);
		}
		StringBuilder words = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() > 0) {
					words.append(words.length() > 0 ? "|" : "").append(Pattern.quote(line));
				}
			}
		} finally {
			reader.close();
		}
		if (words.length() > 0) {
			// The lookarounds match whole words only. A listed "cat" is masked in "cat!" but not
			// in "category".
			mPattern = Pattern.compile("(?<!\\w)(?:" + words + ")(?!\\w)",
					Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		}
	}

	public String filter(String inText) {
		if (mPattern == null || inText == null) {
			return inText;
		}
		Matcher matcher = mPattern.matcher(inText);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			// Each character becomes '*', so "Cat" becomes "***".
			matcher.appendReplacement(result, matcher.group().replaceAll(".", "*"));
		}
		matcher.appendTail(result);
		return result.toString();
	}
}
