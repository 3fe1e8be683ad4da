package com.mivanex.funchat.android;

import java.util.Comparator;

/**
 * Orders rows by the text in one column, ignoring case. A null cell counts as "".
 */
public class ArrayColumnComparator implements Comparator<String[]> {
	private int mColumn;

	public ArrayColumnComparator(int inColumn) {
		mColumn = inColumn;
	}

	@Override
	public int compare(String[] inFirst, String[] inSecond) {
		String first = inFirst[mColumn] == null ? "" : inFirst[mColumn];
		String second = inSecond[mColumn] == null ? "" : inSecond[mColumn];
		return first.compareToIgnoreCase(second);
	}
}
