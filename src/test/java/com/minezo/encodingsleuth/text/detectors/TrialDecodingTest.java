/*
 * Checks that EncodingSleuth hands each decoded character to the detectors exactly once, however
 * the input is cut into blocks or delivered by a stream. It also checks that a detector answering
 * CERTAIN_GOOD_ACCEPT_IMMEDIATELY gives its trial a score of 1.0. CountingDetector only counts the
 * characters it drains from each buffer, and AcceptingDetector turns certain once that count is
 * above zero. The counted helper limits the run to UTF-8, adds a counter and reads the count back
 * from the first test result's detectors.
 */
package com.minezo.encodingsleuth.text.detectors;

import com.minezo.encodingsleuth.EncodingSleuth;
import com.minezo.encodingsleuth.TestLicense;
import com.minezo.encodingsleuth.text.CharDataBuffer;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Vector;

import junit.framework.TestCase;

public class TrialDecodingTest extends TestCase {

    /**
     * Counts and never judges; equals treats any two counters as equal, and newCopy starts from
     * zero.
     */
    static class CountingDetector extends Detector {
        int chars;

        CountingDetector() {
            super("counting");
        }

        public double getCurrentScore() {
            return 0;
        }

        public void process(CharDataBuffer buf, boolean endOfInput) {
            // Each call consumes the whole buffer, so chars grows by the number of characters
            // delivered in that block.
            while (buf.hasRemaining()) {
                buf.get();
                ++chars;
            }
        }

        public void reset() {
            chars = 0;
        }

        public Detector newCopy() {
            return new CountingDetector();
        }

        public boolean equals(Object o) {
            return o instanceof CountingDetector;
        }
    }

    /** Accepts the decoding at once, once it has seen a character. */
    static class AcceptingDetector extends CountingDetector {
        public Result getCurrentResult() {
            // Before any character arrives the answer stays UNCERTAIN, so acceptance needs at
            // least one character to reach the detector.
            return chars == 0 ? Result.UNCERTAIN : Result.CERTAIN_GOOD_ACCEPT_IMMEDIATELY;
        }

        public Detector newCopy() {
            return new AcceptingDetector();
        }
    }

    private static int counted(EncodingSleuth es) throws Exception {
        List<Charset> charsets = new Vector<Charset>();
        charsets.add(Charset.forName("UTF-8"));
        es.setCharsets(charsets);
        es.addDetector(new CountingDetector());
        // Only UTF-8 is set, so the first result is the one inspected; -1 means no
        // CountingDetector was among its detectors.
        for (Detector d : es.getTestResults().get(0).getDetectors())
            if (d instanceof CountingDetector)
                return ((CountingDetector) d).chars;
        return -1;
    }

    /** Input of several blocks, with multi-byte sequences split between them. */
    public void testEveryCharacterReachesTheDetectorsOnce() throws Exception {
        TestLicense.install();
        StringBuilder text = new StringBuilder();
        // More than 30000 characters with two-byte accented letters make the UTF-8 input span
        // several blocks, some of whose edges fall inside a character.
        while (text.length() < 30000)
            text.append("Caf\u00e9 society in na\u00efve d\u00e9cor: the r\u00e9sum\u00e9 was read. ");
        byte[] bytes = text.toString().getBytes("UTF-8");
        assertEquals(text.length(), counted(new EncodingSleuth(bytes)));

        // the last block starts inside the two bytes of the e acute
        StringBuilder split = new StringBuilder();
        // 10239 one-byte letters put the first byte of é at offset 10239 and its second at offset
        // 10240.
        while (split.length() < 10239)
            split.append('a');
        split.append("\u00e9 and then some more words.");
        assertEquals(split.length(), counted(new EncodingSleuth(split.toString().getBytes("UTF-8"))));

        // a stream that, like a pipe, hands over fewer bytes than asked before its end
        assertEquals(text.length(), counted(new EncodingSleuth(new FilterInputStream(new ByteArrayInputStream(bytes)) {
            // An available() of 0 must not be taken as the end of input; the count still has to
            // match the full text.
            public int available() {
                return 0;
            }
        })));
    }

    public void testAnAcceptedTrialScoresBest() throws Exception {
        TestLicense.install();
        EncodingSleuth es = new EncodingSleuth("Plain text.".getBytes("UTF-8"));
        // With every other detector removed, the accepting detector alone decides the result.
        es.removeAllDetectors();
        es.addDetector(new AcceptingDetector());
        EncodingSleuth.TDResult best = es.getTestResults().get(0);
        assertEquals(Detector.Result.CERTAIN_GOOD_ACCEPT_IMMEDIATELY, best.getFinalAnswer());
        assertEquals(1.0, best.getScore());
    }
}
