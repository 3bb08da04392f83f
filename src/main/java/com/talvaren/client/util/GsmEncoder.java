package com.talvaren.client.util;

import java.text.Normalizer;

/**
 * Fits text to the GSM 03.38 default alphabet and its extension table, the SMS 7-bit charset.
 * Characters outside it are transliterated where a GSM spelling exists (accents dropped, typographic
 * quotes and dashes made plain).
 */
public class GsmEncoder {

    private static final String CHARSET_GSM = "GSM";
    private static final String CHARSET_UTF8 = "UTF-8";

    /** Stands for a character that has no GSM spelling. */
    private static final char REPLACEMENT = '?';

    /** The default alphabet in code order; the escape code 0x1B is left out. */
    private static final String GSM_BASIC = "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5"
            + "\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u00c6\u00e6\u00df\u00c9"
            + " !\"#\u00a4%&'()*+,-./0123456789:;<=>?"
            + "\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7"
            + "\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";

    /** Reached through the escape code, two septets each. */
    private static final String GSM_EXTENSION = "\f^{}\\[~]|\u20ac";

    /** Characters that do not decompose into a GSM spelling, and their replacements. */
    private static final String TRANSLIT_FROM = "\u00e7\u0153\u0152\u0142\u0141\u0111\u0110\u0131\u00f0\u00d0\u00fe\u00de"
            + "\u2018\u2019\u201a\u2032\u00b4`\u201c\u201d\u201e\u2033\u00ab\u00bb\u2013\u2014\u2212\u2026\u00a0\t";
    private static final String[] TRANSLIT_TO = {
            "\u00c7", "oe", "OE", "l", "L", "d", "D", "i", "d", "D", "th", "Th",
            "'", "'", "'", "'", "'", "'", "\"", "\"", "\"", "\"", "\"", "\"", "-", "-", "-", "...", " ", " "
    };

    private GsmEncoder() {
    }

    private static boolean isGsm(int codePoint) {
        return codePoint < 0x10000
                && (GSM_BASIC.indexOf(codePoint) >= 0 || GSM_EXTENSION.indexOf(codePoint) >= 0);
    }

    private static boolean isGsm(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (!isGsm(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The GSM spelling of a character outside the alphabet, or null if it has none.
     */
    private static String transliterate(int codePoint) {
        if (codePoint >= 0x10000) {
            return null;
        }
        int i = TRANSLIT_FROM.indexOf(codePoint);
        if (i >= 0) {
            return TRANSLIT_TO[i];
        }
        String stripped = Normalizer.normalize(String.valueOf((char) codePoint), Normalizer.Form.NFD)
                .replaceAll("\\p{Mn}+", "");
        if (stripped.length() > 0 && isGsm(stripped)) {
            return stripped;
        }
        return null;
    }

    /**
     * @param force put REPLACEMENT for characters without a GSM spelling; otherwise give null
     *            when there is one
     */
    private static String convert(String text, boolean force) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            i += Character.charCount(codePoint);
            if (isGsm(codePoint)) {
                sb.append((char) codePoint);
                continue;
            }
            String spelling = transliterate(codePoint);
            if (spelling != null) {
                sb.append(spelling);
            } else if (force) {
                sb.append(REPLACEMENT);
            } else {
                return null;
            }
        }
        return sb.toString();
    }

    /**
     * The text in GSM characters only; characters with no GSM spelling become '?'.
     */
    public static String toGSM(String text) {
        if (text == null) {
            return null;
        }
        return convert(text, true);
    }

    /**
     * The transliterated text when that makes it all GSM, else the text unchanged.
     */
    public static String toAutoGSM(String text) {
        if (text == null) {
            return null;
        }
        String converted = convert(text, false);
        return converted != null ? converted : text;
    }

    /**
     * False when the conversion lost characters, that is when it put '?' for some of them.
     */
    public static boolean isStringEncodable(String original, String converted) {
        if (original == null || converted == null) {
            return original == converted;
        }
        return count(converted, REPLACEMENT) <= count(original, REPLACEMENT);
    }

    private static int count(String text, char c) {
        int n = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == c) {
                n++;
            }
        }
        return n;
    }

    /**
     * The charset name the server takes for the text: "GSM" when all of it is in the GSM
     * alphabet, else "UTF-8".
     */
    public static String getCharset(String text) {
        return text == null || isGsm(text) ? CHARSET_GSM : CHARSET_UTF8;
    }
}
