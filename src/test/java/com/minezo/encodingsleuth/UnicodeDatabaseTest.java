package com.minezo.encodingsleuth;

import com.minezo.encodingsleuth.UnicodeSupport.CodeRange;
import com.minezo.encodingsleuth.UnicodeSupport.GeneralCategory;
import com.minezo.encodingsleuth.UnicodeSupport.Pair;
import com.minezo.encodingsleuth.UnicodeSupport.UnicodeDatabase;
import com.minezo.encodingsleuth.UnicodeSupport.UnicodeDatabase.CharData;
import com.minezo.encodingsleuth.text.CharDataBuffer;
import com.minezo.encodingsleuth.text.ScriptStats;

import java.nio.CharBuffer;
import java.util.List;

import junit.framework.TestCase;

public class UnicodeDatabaseTest extends TestCase {

    private UnicodeDatabase db;

    protected void setUp() throws Exception {
        TestLicense.install();
        db = UnicodeSupport.forVersion("5.1.0");
    }

    public void testVersions() throws Exception {
        assertTrue(UnicodeSupport.versions().contains("5.1.0"));
        assertSame(db, UnicodeSupport.defaultVersion());
        try {
            UnicodeSupport.forVersion("0.0.0");
            fail("an unknown version was found");
        }
        catch (IllegalArgumentException e) {
        }

        UnicodeSupport.addCustomVersion("custom", UnicodeSupport.class.getResource("UnicodeData/5.1.0/ucd"));
        List<String> versions = UnicodeSupport.versions();
        assertTrue(versions.contains("custom") && versions.contains("5.1.0"));
        assertEquals("custom", UnicodeSupport.forVersion("custom").getVersion());
        UnicodeSupport.resetVersions();
        assertFalse(UnicodeSupport.versions().contains("custom"));
    }

    public void testCharacters() {
        CharData a = db.getCharData('a');
        assertEquals(GeneralCategory.Ll, a.cat);
        assertEquals("Latin", a.script);
        assertTrue(a.isAlphabetic() && a.isLowercase() && a.isCased());
        assertEquals("Greek", db.getCharData(0x3B1).script);

        Pair p = db.getPair('(');
        assertEquals('(', p.start.code);
        assertEquals(')', p.end.code);
        assertSame(p, db.getPair(')'));

        assertTrue(db.isNotACharacter(0xFFFE));
        assertFalse(db.isUnassigned(0xFFFE));
        assertTrue(db.isUnassigned(0x378));
        assertFalse(db.isUnassigned('a'));
        assertTrue(db.getAllScripts().contains("Inherited"));
        assertTrue(db.getScriptInfo("Latin").getAllLettersCount() > 0);

        int count = 0;
        for (CharData cd : db.charDataIterator(new CodeRange('A', 'Z')))
            assertEquals('A' + count++, cd.code);
        assertEquals(26, count);
    }

    /** Simple mappings are UnicodeData.txt fields 12 to 14; folding comes from CaseFolding.txt. */
    public void testCaseMappings() {
        int[][] expected = {
            // code, upper, lower, title, folded
            { 'A', 'A', 'a', 'A', 'a' },
            { 'a', 'A', 'a', 'A', 'a' },
            { 0x1C4, 0x1C4, 0x1C6, 0x1C5, 0x1C6 },
            { 0x1C5, 0x1C4, 0x1C6, 0x1C5, 0x1C6 },
            { 0x1C6, 0x1C4, 0x1C6, 0x1C5, 0x1C6 },
        };
        for (int[] e : expected) {
            CharData cd = db.getCharData(e[0]);
            assertEquals(e[1], cd.upperCase().code);
            assertEquals(e[2], cd.lowerCase().code);
            assertEquals(e[3], cd.titleCase().code);
            assertEquals(e[4], cd.foldedCase().code);
        }
    }

    /** A combining accent and a ZWNJ belong to the Inherited script and take the run's script. */
    public void testInheritedCharacters() {
        String text = "cafe\u0301 no\u200Cw";
        CharDataBuffer out = CharDataBuffer.allocate(text.length(), db);
        assertTrue(db.new CharProcessor(true).process(CharBuffer.wrap(text), out, true).isUnderflow());
        out.flip();
        for (int i = 0; i < text.length(); ++i) {
            CharData cd = out.get();
            if (!cd.script.equals(UnicodeSupport.SCRIPTNAME_COMMON))
                assertEquals(cd.toString(), "Latin", cd.contextScript);
        }
        assertEquals("Inherited", db.getCharData(0x200C).script);

        out.position(0);
        ScriptStats latin = new ScriptStats("Latin");
        latin.process(out, true);
        // one block over the whole text
        assertEquals(text.length(), latin.getMinBlockSize());
        assertEquals(text.length(), latin.getMaxBlockSize());

        CharDataBuffer bad = CharDataBuffer.allocate(4, db);
        assertTrue(db.new CharProcessor(true).process(CharBuffer.wrap("a\u0378"), bad, true).isMalformed());
        assertEquals(1, bad.position());
    }
}
