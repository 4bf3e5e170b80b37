/*
 * Checks CharDataBuffer as a buffer of decoded code points, and ScriptStats measurements taken
 * over one. testBuffer drives the cycle of add, flip, get, compact and clear, and the two inputs
 * the buffer refuses. testScriptStats runs one ScriptStats per script over the same mixed Latin
 * and Greek line, rewinding the shared buffer between them. setUp installs the test licence before
 * UnicodeSupport.forVersion is first called.
 */
package com.minezo.encodingsleuth;

import com.minezo.encodingsleuth.UnicodeSupport.UnicodeDatabase;
import com.minezo.encodingsleuth.text.CharDataBuffer;
import com.minezo.encodingsleuth.text.ScriptStats;

import java.nio.BufferOverflowException;
import java.nio.CharBuffer;

import junit.framework.TestCase;

public class CharDataBufferTest extends TestCase {

    private UnicodeDatabase db;

    protected void setUp() throws Exception {
        TestLicense.install();
        db = UnicodeSupport.forVersion("5.1.0");
    }

    public void testBuffer() {
        CharDataBuffer buf = CharDataBuffer.allocate(8, db);
        // U+10400 DESERET CAPITAL LETTER LONG I takes one slot
        buf.addChars(CharBuffer.wrap("ab\uD801\uDC00cd"));
        // Six UTF-16 chars become five entries, so position is 5 after adding.
        assertEquals(5, buf.position());
        buf.flip();
        assertEquals(0, buf.position());
        assertEquals(5, buf.limit());
        buf.get();
        buf.get();
        assertEquals(0x10400, buf.get().code);
        // compact moves the two unread entries, c and d, to the front, so position becomes 2 and
        // limit goes back to the capacity of 8.
        buf.compact();
        assertEquals(2, buf.position());
        assertEquals(8, buf.limit());
        buf.flip();
        assertEquals('c', buf.get().code);

        try {
            // A low surrogate with no high surrogate before it is refused with
            // IllegalStateException, not stored.
            buf.addCode(0xDC00);
            fail("a lone low surrogate was taken");
        }
        catch (IllegalStateException e) {
        }

        buf.clear();
        // Eight characters fill the capacity of 8 exactly, so a ninth must overflow.
        buf.addChars(CharBuffer.wrap("12345678"));
        try {
            buf.addCode('9');
            fail("a full buffer took more");
        }
        catch (BufferOverflowException e) {
        }
    }

    public void testScriptStats() {
        // a1 b2 c3 _4 alpha5 beta6 tonos7 gamma8 _9 d10 e11
        String text = "abc \u03b1\u03b2\u0384\u03b3 de";
        // The text has no surrogates, so its 11 chars need exactly 11 slots.
        CharDataBuffer buf = CharDataBuffer.allocate(text.length(), db);
        buf.addChars(CharBuffer.wrap(text));
        buf.flip();

        ScriptStats latin = new ScriptStats("Latin");
        latin.process(buf, true);
        assertEquals(5, latin.getCharCount());
        assertEquals(1.0, latin.getLetterRatio());
        // the first block runs from a to the space before alpha, the second from d to the end
        assertEquals(2, latin.getMinBlockSize());
        // Blocks of 4 (a, b, c and the space) and 2 (d, e) give a maximum of 4, a mean of 3 and a
        // deviation of 1.
        assertEquals(4, latin.getMaxBlockSize());
        assertEquals(3.0, latin.getAverageBlockSize());
        assertEquals(1.0, latin.getBlockSizeStdev());
        assertEquals(2.0, latin.getLargeBlockWeight());

        // latin.process read the buffer to its end, so it is rewound before Greek reads the same
        // entries.
        buf.position(0);
        ScriptStats greek = new ScriptStats("Greek");
        greek.process(buf, true);
        // The tonos U+0384 is Greek but not a letter, so 3 of 4 Greek characters are letters, a
        // ratio of 0.75.
        assertEquals(4, greek.getCharCount());
        assertEquals(3, greek.getLetterCount());
        assertEquals(0.75, greek.getLetterRatio());
        assertEquals(5, greek.getMaxBlockSize());
    }
}
