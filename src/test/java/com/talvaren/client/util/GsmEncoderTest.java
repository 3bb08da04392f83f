package com.talvaren.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GsmEncoderTest {

    @Test
    public void charsetIsGsmOnlyForGsmText() {
        // The extension table counts as GSM.
        assertEquals("GSM", GsmEncoder.getCharset("Price: 5\u20ac [x] {y} ~ | ^ \\ \u00e9\u00e8 \u00c5\u00df"));
        assertEquals("UTF-8", GsmEncoder.getCharset("\u00e1 la carte"));
        assertEquals("UTF-8", GsmEncoder.getCharset("\u041f\u0440\u0438\u0432\u0435\u0442"));
    }

    @Test
    public void automaticTransliteratesOnlyWhenAllOfItFits() {
        assertEquals("a la \"carte\" - ok...",
                GsmEncoder.toAutoGSM("\u00e1 la \u201ccarte\u201d \u2013 ok\u2026"));
        assertEquals("GSM", GsmEncoder.getCharset(GsmEncoder.toAutoGSM("\u00e1 la carte")));

        // One character without a GSM spelling keeps the whole text, sent as UTF-8.
        String mixed = "\u00e1 \u041f\u0440\u0438";
        assertEquals(mixed, GsmEncoder.toAutoGSM(mixed));
        assertTrue(GsmEncoder.isStringEncodable(mixed, GsmEncoder.toAutoGSM(mixed)));
        assertEquals("UTF-8", GsmEncoder.getCharset(GsmEncoder.toAutoGSM(mixed)));
    }

    @Test
    public void forcedGsmMarksLostCharacters() {
        String mixed = "\u00e1 \u041f\u0438 \ud83d\ude00 ok?";
        String gsm = GsmEncoder.toGSM(mixed);
        assertEquals("a ?? ? ok?", gsm);
        assertEquals("GSM", GsmEncoder.getCharset(gsm));
        assertFalse(GsmEncoder.isStringEncodable(mixed, gsm));

        // Transliteration alone loses nothing; a '?' of the text itself is no loss.
        assertTrue(GsmEncoder.isStringEncodable("na\u00efve?", GsmEncoder.toGSM("na\u00efve?")));
        assertEquals("naive?", GsmEncoder.toGSM("na\u00efve?"));
    }
}
