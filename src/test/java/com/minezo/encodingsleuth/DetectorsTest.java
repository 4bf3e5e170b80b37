/*
 * Feeds whole strings to single detectors and checks the sign of their scores, positive for text
 * that reads as natural and negative for what a wrong decoding produces. The score helper loads a
 * string into a CharDataBuffer, flips it, runs process once with endOfInput true, and checks that
 * the detector read all input before asking for its score. The last test checks that newCopy and
 * reset both give a detector that has seen nothing, and that copies stay equal to their source.
 */
package com.minezo.encodingsleuth;

import com.minezo.encodingsleuth.UnicodeSupport.UnicodeDatabase;
import com.minezo.encodingsleuth.text.CharDataBuffer;
import com.minezo.encodingsleuth.text.detectors.ControlFrequency;
import com.minezo.encodingsleuth.text.detectors.Detector;
import com.minezo.encodingsleuth.text.detectors.LanguageDetection;
import com.minezo.encodingsleuth.text.detectors.PunctuationFrequency;

import java.nio.CharBuffer;

import junit.framework.TestCase;

public class DetectorsTest extends TestCase {

    static final String PROSE = "When the rain stopped, we walked down to the harbour (it was only a mile away) "
            + "and watched the boats come in. Nobody spoke; the gulls did all the talking.";

    private UnicodeDatabase db;

    protected void setUp() throws Exception {
        TestLicense.install();
        db = UnicodeSupport.forVersion("5.1.0");
    }

    private double score(Detector d, String text) {
        // A code point never needs more slots than it has UTF-16 chars, so text.length() is always
        // enough.
        CharDataBuffer buf = CharDataBuffer.allocate(text.length(), db);
        buf.addChars(CharBuffer.wrap(text));
        buf.flip();
        d.process(buf, true);
        // LanguageDetection rewinds the buffer once per script, so this also checks it leaves the
        // position at the limit.
        assertFalse(buf.hasRemaining());
        return d.getCurrentScore();
    }

    public void testPunctuationFrequency() {
        assertTrue(score(new PunctuationFrequency("p"), PROSE) > 0);
        // apostrophes that are final quotes, and more punctuation than usual
        assertTrue(score(new PunctuationFrequency("p"), EncodingSleuthTest.QUOTED) > 0);
        assertTrue(score(new PunctuationFrequency("p"), EncodingSleuthTest.CHINESE) > 0);
        assertTrue(score(new PunctuationFrequency("p"), "今日は天気がとても良いので、公園へ散歩に行きました。桜の花がきれいに咲いていて、たくさんの人が写真を撮っていました。\n") > 0);

        StringBuilder plain = new StringBuilder();
        while (plain.length() < 400)
            plain.append("letters and spaces and nothing else ");
        // Letters and spaces only give a punctuation share of 0, about 1.3 deviations (0.045 /
        // 0.035) below the expected share, which pulls the score below 0.
        assertTrue(score(new PunctuationFrequency("p"), plain.toString()) < 0);

        // Dropping the closing bracket leaves one unmatched opening bracket in about 150
        // characters, an imbalance near 0.0066 against a deviation of 0.005.
        assertTrue(score(new PunctuationFrequency("p"), PROSE.replace(")", ""))
                < score(new PunctuationFrequency("p"), PROSE));
        // control characters, NULs here, are left to ControlFrequency
        assertEquals(score(new PunctuationFrequency("p"), PROSE),
                score(new PunctuationFrequency("p"), PROSE.replaceAll("(.)", "$1\0")), 1e-9);
    }

    public void testLanguageDetection() {
        assertTrue(score(new LanguageDetection("l"), PROSE) > 0);

        // Latin, Greek, Cyrillic and Armenian letters in turn
        StringBuilder scattered = new StringBuilder();
        for (int i = 0; i < 80; ++i) {
            // i % 4 picks the script and i % 20 adds an offset of 0 to 19, so the script changes
            // at every letter; e.g. i = 5 gives 0x3B1 + 5, a Greek letter. Each script holds 20 of
            // the 80 letters, a share of 0.25, so 2 * 0.25 * blocks - 1 is negative unless the
            // block factor reaches 2.
            scattered.append((char) (new int[] { 'a', 0x3B1, 0x430, 0x561 }[i % 4] + i % 20));
            if (i % 5 == 4)
                scattered.append(' ');
        }
        assertTrue(score(new LanguageDetection("l"), scattered.toString()) < 0);
    }

    public void testControlFrequency() {
        // UTF-16LE bytes of plain text read as UTF-8
        assertEquals(-0.999, score(new ControlFrequency("c"), "a\0b\0c\0d\0e\0 \0f\0g\0"), 1e-9);

        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < 5; ++i)
            lines.append("\tLine ").append(i).append(" of a short indented list of things to do.\n");
        // Tabs and newlines are control characters too, yet indented lines like these must still
        // score above 0.
        assertTrue(score(new ControlFrequency("c"), lines.toString()) > 0);
    }

    /** A copy or a reset detector has seen nothing, so its score is 0; copies keep the name. */
    public void testNewCopyAndReset() {
        for (Detector d : new Detector[] { new PunctuationFrequency("x"), new LanguageDetection("x"), new ControlFrequency("x") }) {
            assertEquals(0.0, d.getCurrentScore());
            // A nonzero score shows the detector took in input, so the zero scores that follow
            // come from newCopy and reset, not from an idle detector.
            assertTrue(score(d, PROSE + "\n") != 0);
            Detector copy = d.newCopy();
            // For the detectors whose equals is shown, equality compares type and name only, so a
            // fresh copy equals the used original.
            assertEquals(d, copy);
            assertFalse(d.equals(new ControlFrequency("y")));
            assertEquals(0.0, copy.getCurrentScore());
            d.reset();
            assertEquals(0.0, d.getCurrentScore());
        }
    }
}
