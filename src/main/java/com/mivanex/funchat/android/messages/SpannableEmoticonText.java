/*
 * init must run before getInstance, which otherwise returns null. The constructor maps each smiley
 * text to a drawable id and joins all the texts into one alternation pattern. addSmileySpans then
 * covers each match with an ImageSpan.
 */
package com.mivanex.funchat.android.messages;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.mivanex.funchat.android.R;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows the smiley texts of R.array.default_smiley_texts as the drawables that
 * R.array.default_smiley_names names at the same index.
 */
public class SpannableEmoticonText {
	private static SpannableEmoticonText mInstance;
	private Context mContext;
	private Hashtable<String, Integer> mSmileyIds = new Hashtable<String, Integer>();
	private Pattern mPattern;

	public static void init(Context inContext) {
		mInstance = new SpannableEmoticonText(inContext);
	}

	public static SpannableEmoticonText getInstance() {
		return mInstance;
	}

	private SpannableEmoticonText(Context inContext) {
		mContext = inContext;
		Resources resources = inContext.getResources();
		String[] texts = resources.getStringArray(R.array.default_smiley_texts);
		String[] names = resources.getStringArray(R.array.default_smiley_names);
		StringBuilder pattern = new StringBuilder();
		// Only pairs up to the shorter array are used. Quoting makes characters such as ")"
		// literal. At any position, the first listed text that matches wins.
		for (int index = 0; index < texts.length && index < names.length; index++) {
			// getIdentifier gives 0 when no such drawable exists. Those texts are still matched
			// but stay as text.
			mSmileyIds.put(texts[index], resources.getIdentifier(names[index], "drawable", inContext.getPackageName()));
			pattern.append(pattern.length() > 0 ? "|" : "").append(Pattern.quote(texts[index]));
		}
		mPattern = Pattern.compile(pattern.toString());
	}

	public CharSequence addSmileySpans(CharSequence inText) {
		// The builder copies the input, so the caller's text is not modified.
		SpannableStringBuilder builder = new SpannableStringBuilder(inText);
		Matcher matcher = mPattern.matcher(inText);
		while (matcher.find()) {
			Integer resId = mSmileyIds.get(matcher.group());
			if (resId != null && resId != 0) {
				builder.setSpan(new ImageSpan(mContext, resId), matcher.start(), matcher.end(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return builder;
	}
}
