package com.minezo.licensing;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import javax.xml.stream.XMLStreamException;

import junit.framework.TestCase;

public class LicenseRulesTest extends TestCase {

    public void testFromStringRefusesOtherText() {
        // Plain text, a root element with another name, and a License element with only a code
        // child are all expected to be refused.
        for (String text : new String[] { "not a licence", "<Other Product=\"x\"/>", "<License Product=\"x\"><code>x</code></License>" }) {
            try {
                License.fromString(text);
                fail(text);
            }
            catch (XMLStreamException e) {
            }
        }
    }

    /** Writes a JAR of the given class entries, and of the licence entry if one is given. */
    private static void writeJar(File f, String name, byte[] licence, String... classes) throws Exception {
        JarOutputStream jos = new JarOutputStream(new FileOutputStream(f));
        for (String c : classes) {
            jos.putNextEntry(new JarEntry(c));
            // Each entry's bytes are its own name, so different class names mean different class
            // content.
            jos.write(c.getBytes("UTF-8"));
        }
        if (licence != null) {
            jos.putNextEntry(new JarEntry(name));
            jos.write(licence);
        }
        jos.close();
    }

    /** The signature covers the JAR's classes: once they change, the licence reads back unsigned. */
    public void testJarLicenceFollowsTheClasses() throws Exception {
        String name = Tools.getJarLicensePath() + "/" + Tools.getLicenseFileName("JarRulesProduct", "1");
        File file = File.createTempFile("licensed", ".jar");
        // the changed JAR has the same name in another folder; an open JAR stays cached by its path
        File dir = File.createTempFile("changed", "");
        // createTempFile makes a file; deleting it and creating a directory of the same name gives
        // a unique folder.
        dir.delete();
        dir.mkdir();
        File changed = new File(dir, file.getName());
        try {
            writeJar(file, name, null, "a/A.class", "a/B.class");
            KeyPair kp = Tools.generateKeyPair();
            JarLicenser jl = new JarLicenser();
            jl.setPrivateKey(kp.getPrivate());
            jl.setPublicKey(kp.getPublic());
            License l = new License("JarRulesProduct", "1");
            l.addAtom(new LicenseAtom("organization", "Acme", true, false));
            JarFile jar = new JarFile(file);
            jl.insertLicense(l, jar, true, false, null);
            jar.close();

            // Read back from the file, the licence carries a signature and its organization atom.
            License read = jl.getLicense("JarRulesProduct", "1", file, null, null);
            assertNotNull(read.getSignature());
            assertEquals("Acme", read.getAtom("organization").getValue());

            // The signed licence's saved text is copied into a JAR where B.class is replaced by
            // C.class, and reading it there yields no signature.
            byte[] licence = read.save(false, true).getBytes(License.getCharset());
            writeJar(changed, name, licence, "a/A.class", "a/C.class");
            assertNull(jl.getLicense("JarRulesProduct", "1", changed, null, null).getSignature());
        }
        finally {
            // The temporary files are removed whether or not the checks pass, and the folder goes
            // last, once it is empty.
            file.delete();
            changed.delete();
            dir.delete();
        }
    }
}
