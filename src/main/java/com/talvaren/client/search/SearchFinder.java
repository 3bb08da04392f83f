package com.talvaren.client.search;

/**
 * Finds a search query inside texts, names and phone numbers. Every method trims the query and
 * answers with the {start, endExclusive} bounds of the first match in the given text, or with
 * NO_INDECES when there is none (null or empty input included).
 */
public final class SearchFinder {

	/** Returned for every miss; compare with != */
	public static final int[] NO_INDECES = new int[] { -1, -1 };

	private SearchFinder() {}

	/**
	 * First case-insensitive occurrence of the query in the text.
	 */
	public static int[] indexOfText(CharSequence text, CharSequence query) {
		if (text == null || query == null)
			return NO_INDECES;
		String q = query.toString().trim();
		String t = text.toString();
		if (q.length() == 0)
			return NO_INDECES;
		// regionMatches compares char by char, so the bounds stay those of the original text.
		for (int i = 0; i + q.length() <= t.length(); i++) {
			if (t.regionMatches(true, i, q, 0, q.length()))
				return new int[] { i, i + q.length() };
		}
		return NO_INDECES;
	}

	public static boolean containsText(CharSequence text, CharSequence query) {
		return indexOfText(text, query) != NO_INDECES;
	}

	/**
	 * A name (which may be a raw number) matches as text does. Loaders include by containsName and
	 * adapters bold by indexOfName, so both go through here.
	 */
	public static int[] indexOfName(CharSequence name, CharSequence query) {
		return indexOfText(name, query);
	}

	public static boolean containsName(CharSequence name, CharSequence query) {
		return indexOfName(name, query) != NO_INDECES;
	}

	/**
	 * Compares the digits only: "5550102" is found in "+1 (555) 010-2345" and the bounds cover
	 * "555) 010-2" in the formatted text. A query without digits never matches.
	 */
	public static int[] indexOfAddress(CharSequence address, CharSequence query) {
		if (address == null || query == null)
			return NO_INDECES;
		String q = digitsOf(query.toString().trim(), null);
		if (q.length() == 0)
			return NO_INDECES;
		int[] positions = new int[address.length()];
		String digits = digitsOf(address, positions);
		int start = digits.indexOf(q);
		if (start < 0)
			return NO_INDECES;
		return new int[] { positions[start], positions[start + q.length() - 1] + 1 };
	}

	public static boolean containsAddress(CharSequence address, CharSequence query) {
		return indexOfAddress(address, query) != NO_INDECES;
	}

	/**
	 * The digits of the text; positions, when given, receives the index of each digit in the text.
	 */
	private static String digitsOf(CharSequence text, int[] positions) {
		StringBuilder digits = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= '0' && c <= '9') {
				if (positions != null)
					positions[digits.length()] = i;
				digits.append(c);
			}
		}
		return digits.toString();
	}
}
