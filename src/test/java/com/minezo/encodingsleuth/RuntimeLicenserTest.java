/*
 * Walks RuntimeLicenser.insertLicense through its failure results on a path that does not exist, a
 * folder, a file that is not a JAR, and a valid JAR, for which it returns NO_DESIGN_LICENSE here.
 * In that last case the JAR must stay byte for byte the same. Everything is made in a new
 * temporary folder that the finally block removes.
 */
package com.minezo.encodingsleuth;

import com.minezo.encodingsleuth.RuntimeLicenser.Result;
import com.minezo.encodingsleuth.Utility.Product;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import junit.framework.TestCase;

public class RuntimeLicenserTest extends TestCase {

    private static byte[] read(File f) throws Exception {
        RandomAccessFile raf = new RandomAccessFile(f, "r");
        // The int cast is fine for the tiny files this test writes.
        byte[] bytes = new byte[(int) raf.length()];
        raf.readFully(bytes);
        raf.close();
        return bytes;
    }

    public void testInsertLicense() throws Exception {
        Product p = Product.ENCODINGSLEUTH_TEXT;
        File dir = File.createTempFile("licenser", "");
        dir.delete();
        dir.mkdir();
        File text = new File(dir, "notes.txt");
        File jar = new File(dir, "app.jar");
        try {
            assertEquals(Result.FILE_NOT_FOUND, RuntimeLicenser.insertLicense(new File(dir, "missing.jar"), p));
            assertEquals(Result.FILE_IS_DIR, RuntimeLicenser.insertLicense(dir, p));

            FileOutputStream fos = new FileOutputStream(text);
            fos.write("not a JAR".getBytes("UTF-8"));
            fos.close();
            // A file that cannot be opened as a JAR gives ERROR_ACCESS_JAR.
            assertEquals(Result.ERROR_ACCESS_JAR, RuntimeLicenser.insertLicense(text, p));

            JarOutputStream jos = new JarOutputStream(new FileOutputStream(jar));
            jos.putNextEntry(new JarEntry("app/Main.class"));
            jos.write(new byte[] { (byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE });
            jos.close();
            byte[] before = read(jar);
            assertEquals(Result.NO_DESIGN_LICENSE, RuntimeLicenser.insertLicense(jar, p));
            // Comparing all the bytes shows the refused insert left the JAR as it was.
            assertTrue(Arrays.equals(before, read(jar)));
        }
        finally {
            // The files go before the folder, because File.delete does not remove a folder that
            // still has contents.
            text.delete();
            jar.delete();
            dir.delete();
        }
    }
}
