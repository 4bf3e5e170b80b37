/*
 * Checks that a licence signed with a newly generated key pair, not the vendor's, is refused.
 * user.home is pointed at a new empty folder so that the saved licence is the only one found. Both
 * UnicodeSupport.forVersion and the first use of EncodingSleuth must then fail with the same
 * message. The finally block deletes the folder and restores user.home for code that runs later in
 * the same JVM.
 */
package com.minezo.encodingsleuth;

import com.minezo.encodingsleuth.Utility.EncodingSleuthLicense;
import com.minezo.encodingsleuth.Utility.Product;
import com.minezo.licensing.Tools;

import java.io.File;

import junit.framework.TestCase;

/**
 * Runs in a JVM of its own with nothing in the licence cache: the check must refuse.
 */
public class LicenceCheckTest extends TestCase {

    public void testRefusesWithoutTheVendorsSignature() throws Exception {
        // Tools.findLicenses looks in the home folder; a fresh one keeps a real licence out of it.
        String home = System.getProperty("user.home");
        // createTempFile reserves a unique name; deleting that file and making a folder in its
        // place gives an empty home folder.
        File tmp = File.createTempFile("home", "");
        tmp.delete();
        tmp.mkdir();
        System.setProperty("user.home", tmp.getPath());
        // The path where the licence is expected to be saved under the new home folder.
        File saved = new File(tmp, "." + Tools.getConfigFolder() + "/"
                + Tools.getLicenseFileName(Product.ENCODINGSLEUTH_TEXT.name(), "1"));
        try {
            EncodingSleuthLicense l = EncodingSleuthLicense.createEnterpriseLicense(Product.ENCODINGSLEUTH_TEXT, 1,
                    "Ann", "ann@example.com", "Acme");
            l.sign(Tools.generateKeyPair().getPrivate());
            assertTrue(Tools.saveLicense(l, null));
            // The file must exist at that path, which shows the licence went into the new home
            // folder.
            assertTrue(saved.isFile());

            try {
                UnicodeSupport.forVersion("5.1.0");
                fail("forVersion without a licence");
            }
            catch (IllegalStateException e) {
                assertEquals("EncodingSleuth is not licensed.", e.getMessage());
            }
            try {
                new EncodingSleuth(new byte[] { 'a' });
                fail("EncodingSleuth without a licence");
            }
            catch (ExceptionInInitializerError e) {
                assertEquals("EncodingSleuth is not licensed.", e.getCause().getMessage());
            }
        }
        finally {
            delete(tmp);
            System.setProperty("user.home", home);
        }
    }

    /**
     * Deletes depth first, because File.delete removes only empty folders.
     */
    private static void delete(File f) {
        if (f.isDirectory())
            for (File child : f.listFiles())
                delete(child);
        f.delete();
    }
}
