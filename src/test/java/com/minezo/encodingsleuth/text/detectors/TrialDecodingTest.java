package com.minezo.encodingsleuth.text.detectors;

import com.minezo.encodingsleuth.EncodingSleuth;
import com.minezo.encodingsleuth.TestLicense;
import com.minezo.encodingsleuth.text.CharDataBuffer;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Vector;

import junit.framework.TestCase;

public class TrialDecodingTest extends TestCase {

    static class CountingDetector extends Detector {
        int chars;

        CountingDetector() {
            super("counting");
        }

        public double getCurrentScore() {
            return 0;
        }

        public void process(CharDataBuffer buf, boolean endOfInput) {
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

    /** Input of several blocks, with multi-byte sequences split between them. */
    public void testEveryCharacterReachesTheDetectorsOnce() throws Exception {
        TestLicense.install();
        StringBuilder text = new StringBuilder();
        while (text.length() < 30000)
            text.append("Caf\u00e9 society in na\u00efve d\u00e9cor: the r\u00e9sum\u00e9 was read. ");
        List<Charset> charsets = new Vector<Charset>();
        charsets.add(Charset.forName("UTF-8"));

        EncodingSleuth es = new EncodingSleuth(text.toString().getBytes("UTF-8"));
        es.setCharsets(charsets);
        es.addDetector(new CountingDetector());
        int counted = -1;
        for (Detector d : es.getTestResults().get(0).getDetectors())
            if (d instanceof CountingDetector)
                counted = ((CountingDetector) d).chars;
        assertEquals(text.length(), counted);
    }
}
