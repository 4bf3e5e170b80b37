/*
 * Runs EncodingSleuth end to end on encoded sample text and checks the ranking of its trial
 * decodings. The charset that encoded the text must come first, and a reading that fails to decode
 * gets score -1 and the reject answer. Every kind of input source must give the same ranking. The
 * charset, detector and scorer setters work only before getTestResults, after which they throw
 * IllegalStateException. The static defaults are copied into instances made later, so the last
 * test restores them in a finally block for the tests that follow.
 */
package com.minezo.encodingsleuth;

import com.minezo.encodingsleuth.EncodingSleuth.TDResult;
import com.minezo.encodingsleuth.text.TDScorer;
import com.minezo.encodingsleuth.text.detectors.ControlFrequency;
import com.minezo.encodingsleuth.text.detectors.Detector;
import com.minezo.encodingsleuth.text.detectors.PunctuationFrequency;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Vector;

import junit.framework.TestCase;

public class EncodingSleuthTest extends TestCase {

    static final String ACCENTED = "Caf\u00e9 society in na\u00efve d\u00e9cor: the r\u00e9sum\u00e9 (a short one) was read aloud.\n"
            + "Then everyone left, \u00e0 la fois, and the door was shut.\n";
    static final String SENTENCE = "The quick brown fox, who was very tired, jumped over the lazy dog and ran into the forest.";
    /** Typographic quotes, where U+2019 is also the apostrophe, and Chinese full-width punctuation. */
    static final String QUOTED = "\u201cI don\u2019t know,\u201d he said. \u201cIt\u2019s not what we\u2019d planned \u2014 but it\u2019ll do.\u201d\n"
            + "She laughed (a little too loudly) and didn\u2019t answer.\n";
    static final String CHINESE = "今天天气很好，我们去公园散步。公园里有很多人，有的在跑步，有的在打太极拳，还有的在看书。\n";

    protected void setUp() throws Exception {
        TestLicense.install();
    }

    /**
     * Reduces results to charset names in rank order, so two rankings can be compared with
     * List.equals.
     */
    private static List<String> ranking(List<TDResult> results) {
        List<String> names = new Vector<String>();
        for (TDResult r : results)
            names.add(r.getCharset().name());
        return names;
    }

    public void testDetectsItsOwnCharset() throws Exception {
        for (String cs : new String[] { "UTF-8", "UTF-16LE", "UTF-16BE" }) {
            // Java's UTF-16LE and UTF-16BE encoders write no byte order mark, so only the content
            // can tell the two apart.
            List<TDResult> results = new EncodingSleuth(ACCENTED.getBytes(cs)).getTestResults();
            assertEquals(cs, results.get(0).getCharset().name());
            // every default charset is tried once
            assertEquals(EncodingSleuth.getDefaultCharsets().size(), results.size());
            for (Charset c : EncodingSleuth.getDefaultCharsets())
                assertTrue(ranking(results).contains(c.name()));
            // US-ASCII cannot decode the accented letters
            for (TDResult r : results)
                if (r.getCharset().name().equals("US-ASCII")) {
                    assertTrue(r.decodeFailed());
                    // A failed decoding scores -1.0, below the -0.999 floor of the detectors'
                    // clamped scores.
                    assertEquals(-1.0, r.getScore());
                    assertEquals(Detector.Result.CERTAIN_BAD_REJECT_IMMEDIATELY, r.getFinalAnswer());
                }
        }
        // A reading with a NUL after each character has punctuation nearer the usual share.
        for (String cs : new String[] { "UTF-16LE", "UTF-16BE", "UTF-32LE", "UTF-32BE" })
            assertEquals(cs, new EncodingSleuth((QUOTED + QUOTED + QUOTED).getBytes(cs)).getTestResults().get(0).getCharset().name());
        // In UTF-32 each of these characters takes four bytes, two of them zero, so the UTF-16
        // readings of the same bytes put a NUL beside every character; the UTF-32 reading must
        // still win.
        for (String cs : new String[] { "UTF-32LE", "UTF-32BE" })
            assertEquals(cs, new EncodingSleuth((CHINESE + CHINESE + CHINESE).getBytes(cs)).getTestResults().get(0).getCharset().name());
    }

    /** The UTF-16BE reading of these bytes decodes too, into Han and Glagolitic letters. */
    public void testTellsTheUtf16ByteOrdersApart() throws Exception {
        // Each ASCII byte is followed by a zero byte, so the UTF-16BE reading turns 'T' (0x54)
        // into U+5400, a Han character, and ',' (0x2C) into U+2C00, a Glagolitic letter.
        List<TDResult> results = new EncodingSleuth(SENTENCE.getBytes("UTF-16LE")).getTestResults();
        assertEquals("UTF-16LE", results.get(0).getCharset().name());
        assertEquals("UTF-16BE", results.get(1).getCharset().name());
        assertFalse(results.get(1).decodeFailed());
        // not a tie broken by name
        assertTrue(results.get(0).getScore() > results.get(1).getScore());
    }

    public void testEverySourceGivesTheSameRanking() throws Exception {
        // One byte array feeds every source, so any difference in ranking must come from how a
        // source is read.
        byte[] bytes = ACCENTED.getBytes("UTF-16LE");
        List<String> expected = ranking(new EncodingSleuth(bytes).getTestResults());

        File file = File.createTempFile("sleuth", ".txt");
        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(bytes);
            fos.close();
            assertEquals(expected, ranking(new EncodingSleuth(file).getTestResults()));
        }
        finally {
            file.delete();
        }

        // Offset 2 and the length skip the two zero bytes on each side, so only the same bytes are
        // read.
        byte[] padded = new byte[bytes.length + 4];
        System.arraycopy(bytes, 0, padded, 2, bytes.length);
        assertEquals(expected, ranking(new EncodingSleuth(padded, 2, bytes.length).getTestResults()));
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        assertEquals(expected, ranking(new EncodingSleuth(buf).getTestResults()));
        // The ByteBuffer source is read up to its limit, leaving no bytes remaining.
        assertFalse(buf.hasRemaining());
        assertEquals(expected, ranking(new EncodingSleuth(new ByteArrayInputStream(bytes)).getTestResults()));
        assertEquals(expected, ranking(new EncodingSleuth(Channels.newChannel(new ByteArrayInputStream(bytes))).getTestResults()));
    }

    public void testConfiguration() throws Exception {
        byte[] bytes = ACCENTED.getBytes("UTF-8");
        List<Charset> two = new Vector<Charset>();
        two.add(Charset.forName("UTF-8"));
        two.add(Charset.forName("ISO-8859-1"));

        EncodingSleuth es = new EncodingSleuth(bytes);
        es.setCharsets(two);
        Detector punctuation = new PunctuationFrequency("default");
        // Removal goes by equals, that is type and name, so a detector never added can remove the
        // default PunctuationFrequency named "default".
        es.removeDetector(punctuation);
        // the longest charset name comes first under this scorer
        es.setScorer(new TDScorer() {
            public double getScore(TDResult r) {
                // "ISO-8859-1" has 10 characters and "UTF-8" has 5, so ISO-8859-1 ranks first
                // although the bytes are UTF-8; the scorer alone sets the order.
                return r.getCharset().name().length();
            }
        });
        try {
            // This is equal to a default detector already present, so addDetector refuses it as a
            // duplicate.
            es.addDetector(new ControlFrequency("default"));
            fail("a detector equal to one already there was added");
        }
        catch (IllegalArgumentException e) {
        }

        List<TDResult> results = es.getTestResults();
        assertEquals(2, results.size());
        assertEquals("ISO-8859-1", results.get(0).getCharset().name());
        assertEquals("UTF-8", results.get(1).getCharset().name());
        for (TDResult r : results) {
            assertFalse(r.getDetectors().contains(punctuation));
            // Each trial decoding carries its own detectors, and with punctuation removed each has
            // two.
            assertEquals(2, r.getDetectors().size());
        }

        // Once results exist, the configuration is frozen and every setter throws.
        try {
            es.setCharsets(two);
            fail("setCharsets after getTestResults");
        }
        catch (IllegalStateException e) {
        }
        try {
            es.addDetector(punctuation);
            fail("addDetector after getTestResults");
        }
        catch (IllegalStateException e) {
        }
        try {
            es.removeDetector(punctuation);
            fail("removeDetector after getTestResults");
        }
        catch (IllegalStateException e) {
        }

        es = new EncodingSleuth(bytes);
        // The setter accepts an empty list; only getTestResults refuses it, since there is nothing
        // to test.
        es.setCharsets(new Vector<Charset>());
        try {
            es.getTestResults();
            fail("no charsets to test");
        }
        catch (IllegalStateException e) {
        }

        // the static defaults shape the instances made after them
        List<Charset> defaults = EncodingSleuth.getDefaultCharsets();
        // These static changes shape every instance made after them, so the finally block undoes
        // both.
        EncodingSleuth.setDefaultCharsets(two);
        EncodingSleuth.removeDefaultDetector(punctuation);
        try {
            es = new EncodingSleuth(bytes);
            assertEquals(two, es.getCharsets());
            assertFalse(es.getDetectors().contains(punctuation));
            assertEquals(2, es.getTestResults().size());
        }
        finally {
            EncodingSleuth.setDefaultCharsets(defaults);
            // Puts back the punctuation detector removed from the defaults above.
            EncodingSleuth.addDefaultDetector(punctuation);
        }
    }
}
