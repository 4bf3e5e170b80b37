/*
 * Checks the Unicode character database loaded by UnicodeSupport. It covers the version list and
 * custom versions, and loading the data files from a path with a space, both as a folder and as a
 * JAR. It also covers per-character properties and case mappings. The last test shows how
 * CharProcessor gives Inherited characters the script of their run, stops on an unassigned code
 * point, and joins a surrogate pair split across two calls.
 */
package com.minezo.encodingsleuth;

import com.minezo.encodingsleuth.UnicodeSupport.CodeRange;
import com.minezo.encodingsleuth.UnicodeSupport.GeneralCategory;
import com.minezo.encodingsleuth.UnicodeSupport.Pair;
import com.minezo.encodingsleuth.UnicodeSupport.UnicodeDatabase;
import com.minezo.encodingsleuth.UnicodeSupport.UnicodeDatabase.CharData;
import com.minezo.encodingsleuth.text.CharDataBuffer;
import com.minezo.encodingsleuth.text.ScriptStats;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.CharBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import junit.framework.TestCase;

public class UnicodeDatabaseTest extends TestCase {

    private UnicodeDatabase db;

    protected void setUp() throws Exception {
        TestLicense.install();
        db = UnicodeSupport.forVersion("5.1.0");
    }

    public void testVersions() throws Exception {
        assertTrue(UnicodeSupport.versions().contains("5.1.0"));
        // forVersion and defaultVersion return the same instance, so 5.1.0 is the default and the
        // database is shared, not reloaded.
        assertSame(db, UnicodeSupport.defaultVersion());
        try {
            // An unknown version throws IllegalArgumentException rather than returning null.
            UnicodeSupport.forVersion("0.0.0");
            fail("an unknown version was found");
        }
        catch (IllegalArgumentException e) {
        }

        // Registers the 5.1.0 data folder under a new name; resetVersions then drops the custom
        // entry, so later tests see only the built-in versions.
        UnicodeSupport.addCustomVersion("custom", UnicodeSupport.class.getResource("UnicodeData/5.1.0/ucd"));
        List<String> versions = UnicodeSupport.versions();
        assertTrue(versions.contains("custom") && versions.contains("5.1.0"));
        assertEquals("custom", UnicodeSupport.forVersion("custom").getVersion());
        UnicodeSupport.resetVersions();
        assertFalse(UnicodeSupport.versions().contains("custom"));
    }

    /** The library installed, as classes or as a JAR, in a folder whose name has a space. */
    public void testVersionsUnderAFolderWithASpace() throws Exception {
        File dir = File.createTempFile("unicode data", "");
        dir.delete();
        dir.mkdir();
        // deleteOnExit removes files in reverse order of registration, so registering each folder
        // before its contents lets it be deleted last, once it is empty.
        dir.deleteOnExit();
        File jar = new File(dir, "data.jar");
        jar.deleteOnExit();
        JarOutputStream jos = new JarOutputStream(new FileOutputStream(jar));
        String path = "";
        File ucd = new File(dir, "classes");
        ucd.deleteOnExit();
        // Each path part becomes both a JAR folder entry and a nested folder, so both copies share
        // the same layout down to ucd.
        for (String part : "com/minezo/encodingsleuth/UnicodeData/5.1.0/ucd".split("/")) {
            path += part + "/";
            jos.putNextEntry(new JarEntry(path));
            ucd = new File(ucd, part);
            ucd.deleteOnExit();
        }
        ucd.mkdirs();
        byte[] buf = new byte[8192];
        for (String name : new String[] { "UnicodeData.txt", "Scripts.txt", "Blocks.txt", "PropList.txt", "DerivedCoreProperties.txt", "CaseFolding.txt" }) {
            File copy = new File(ucd, name);
            copy.deleteOnExit();
            InputStream in = UnicodeSupport.class.getResourceAsStream("UnicodeData/5.1.0/ucd/" + name);
            OutputStream out = new FileOutputStream(copy);
            jos.putNextEntry(new JarEntry(path + name));
            // read returns -1 at end of stream, which ends the copy.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                jos.write(buf, 0, n);
            }
            in.close();
            out.close();
        }
        jos.close();

        URL classes = UnicodeSupport.class.getProtectionDomain().getCodeSource().getLocation();
        for (URL data : new URL[] { new File(dir, "classes").toURI().toURL(), jar.toURI().toURL() }) {
            // A null parent makes this loader define UnicodeSupport afresh, and the data URL comes
            // first in the search, so its UnicodeData resources win over those next to the
            // classes.
            ClassLoader loader = new URLClassLoader(new URL[] { data, classes }, null);
            Class<?> c = Class.forName(UnicodeSupport.class.getName(), true, loader);
            assertEquals(data.toString(), Arrays.asList("5.1.0"), c.getMethod("versions").invoke(null));
            // The space shows up encoded as %20, which shows the resource came from the temporary
            // folder.
            assertTrue(c.getResource("UnicodeData").toString().contains("unicode%20data"));
        }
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
        // One Pair is returned for either bracket of the pair.
        assertSame(p, db.getPair(')'));

        // U+FFFE is a noncharacter, which the database does not count as unassigned, while U+0378
        // is unassigned in 5.1.0.
        assertTrue(db.isNotACharacter(0xFFFE));
        assertFalse(db.isUnassigned(0xFFFE));
        assertTrue(db.isUnassigned(0x378));
        assertFalse(db.isUnassigned('a'));
        assertTrue(db.getAllScripts().contains("Inherited"));
        assertTrue(db.getScriptInfo("Latin").getAllLettersCount() > 0);

        int count = 0;
        // The range A to Z includes both ends, so the iterator yields 26 entries in code order.
        for (CharData cd : db.charDataIterator(new CodeRange('A', 'Z')))
            assertEquals('A' + count++, cd.code);
        assertEquals(26, count);
    }

    /** Simple mappings are UnicodeData.txt fields 12 to 14; folding comes from CaseFolding.txt. */
    public void testCaseMappings() {
        // The three forms of the DŽ digraph have a title case that differs from both upper and
        // lower case, so they test the three mappings apart.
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
            // The space is a Common character and has no Latin run context to check.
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
        // U+0378 is unassigned, so processing stops as malformed after writing only the entry for
        // a, leaving position 1.
        assertTrue(db.new CharProcessor(true).process(CharBuffer.wrap("a\u0378"), bad, true).isMalformed());
        assertEquals(1, bad.position());

        // a surrogate pair split between two buffers
        CharBuffer in = CharBuffer.allocate(4);
        in.put("a\uD835").flip();
        UnicodeDatabase.CharProcessor p = db.new CharProcessor(true);
        CharDataBuffer pair = CharDataBuffer.allocate(4, db);
        // The lone high surrogate cannot be decoded yet, so the first call reports underflow and
        // writes only a.
        assertTrue(p.process(in, pair, false).isUnderflow());
        // compact keeps any char left unread, so the pair is whole for the second call whether or
        // not the processor kept the high surrogate itself.
        in.compact();
        in.put('\uDC00').flip();
        assertTrue(p.process(in, pair, true).isUnderflow());
        pair.flip();
        assertEquals('a', pair.get().code);
        // (0xD835 - 0xD800) * 0x400 + (0xDC00 - 0xDC00) + 0x10000 = 0x1D400, so both halves became
        // one entry.
        assertEquals(0x1D400, pair.get().code);
        assertFalse(pair.hasRemaining());
    }
}
