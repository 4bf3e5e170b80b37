/*
 * JUnit tests for the licensing classes: finding or saving an installed license, inserting and
 * reading licenses in JAR files with generated key pairs, round-tripping random bytes through
 * Base64, and signing, verifying and saving licenses. The tests share no fields. testJarLicenser
 * relies on createJar writing test.jar into the working directory, which it later reopens by name.
 * The helpers compare byte arrays and licenses, supply random flags, and build JARs from the
 * working directory tree.
 */
package com.minezo.licensing;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Map;
import java.util.Stack;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;

import junit.framework.TestCase;

public class UnitTests extends TestCase {
	
	public UnitTests(final String name) {
		super(name);
	}

	protected void setUp() throws Exception {
	}

	protected void tearDown() throws Exception {
	}

	
	// NB: This test attempts to find an installed license and create it if not present.
	public void testFindLicense() {
		// Looks up the license. If none is found, one for the same product and version is saved
		// and the lookup is repeated, so a first run passes as long as saving makes the license
		// findable.
		Map<URL,License> licenses = Tools.findLicenses("test", "1", null, null, true, true);
		if (licenses.isEmpty()) {
			License l = new License("test", "1");
			Tools.saveLicense(l, null);
		}
		licenses = Tools.findLicenses("test", "1", null, null, true, true);
		boolean found = false;
		// Any returned entry counts as found; each one is printed with its URL.
		for (URL url : licenses.keySet()) {
			found = true;
			System.out.println("At " + url + " found license" + licenses.get(url));
		}
		assertTrue(found);
	}
	
	public void testJarLicenser() throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, SignatureException, XMLStreamException, FactoryConfigurationError {
		License l = new License("MyProduct", "1.0");
		JarLicenser jl = new JarLicenser();
		// The first JAR has no classes, no manifest and no main class. Inserting before any
		// private key is set must raise IllegalStateException.
		JarFile jar = createJar("test", false, false, false);
		try {
			jl.insertLicense(l, jar, false, false, null);
			assertTrue(false);
		} catch (IllegalStateException e) {
			assertTrue(true);
		} catch (Exception e) {
			e.printStackTrace();
			assertTrue(false);
		}
		// With a fresh private key set, a plain insert into the same JAR is expected to succeed.
		KeyPair kp = Tools.generateKeyPair();
		jl.setPrivateKey(kp.getPrivate());
		try {
			jl.insertLicense(l, jar, false, false, null);
			assertTrue(true);
		} catch (Exception e) {
			e.printStackTrace();
			assertTrue(false);
		}
		try {
			jl.insertLicense(l, jar, true, false, null);
			assertTrue(false);
		} catch (IllegalArgumentException e) {
			assertTrue(true);
		} catch (Exception e) {
			e.printStackTrace();
			assertTrue(false);
		}
		try {
			jl.insertLicense(l, jar, false, true, null);
			assertTrue(false); // Should fail because we request magic (and there's no manifest)
		} catch (IllegalArgumentException e) {
			assertTrue(true);
		} catch (Exception e) {
			e.printStackTrace();
			assertTrue(false);
		}
		jar.close();
		// The JAR is rebuilt, this time with the .class files but still without a manifest.
		jar = createJar("test", true, false, false);
		try {
			jl.insertLicense(l, jar, false, false, null);
			assertTrue(true);
		} catch (Exception e) {
			e.printStackTrace();
			assertTrue(false);
		}
		try {
			jl.insertLicense(l, jar, true, false, null); // This should succeed because the JAR was built with classes
			assertTrue(true);
		} catch (Exception e) {
			e.printStackTrace();
			assertTrue(false);
		}
		try {
			jl.insertLicense(l, jar, false, true, null); // This should fail because we're requesting a magic license without a main class
			assertTrue(false);
		} catch (IllegalArgumentException e) {
			assertTrue(true);
		} catch (Exception e) {
			e.printStackTrace();
			assertTrue(false);
		}
		jar.close();
		// The rebuilt JAR has a manifest but no Main-Class attribute, so the fourth flag is still
		// rejected.
		jar = createJar("test", false, true, false);
		try {
			jl.insertLicense(l, jar, false, false, null); // This should succeed
			assertTrue(true);
		} catch (Exception e) {
			assertTrue(false);
		}
		try {
			jl.insertLicense(l, jar, false, true, null); // This should fail because we're requesting a magic license without a main class
			assertTrue(false);
		} catch (IllegalArgumentException e) {
			assertTrue(true);
		} catch (Exception e) {
			e.printStackTrace();
			assertTrue(false);
		}
		jar.close();
		// The manifest now names this test class as Main-Class, so both the plain and the
		// fourth-flag inserts must succeed.
		jar = createJar("test", false, true, true);
		try {
			jl.insertLicense(l, jar, false, false, null); // This should succeed
			assertTrue(true);
		} catch (Exception e) {
			e.printStackTrace();
			assertTrue(false);
		}
		try {
			jl.insertLicense(l, jar, false, true, null); // This should succeed because the JAR has a main class
			assertTrue(true);
		} catch (Exception e) {
			e.printStackTrace();
			assertTrue(false);
		}
		jar.close();
		// test.jar is the file createJar("test", ...) wrote. getLicense is handed the File, not
		// the open JarFile.
		File file = new File("test.jar");
		jar = new JarFile(file);
		try {
			// Reading before a public key is set must raise IllegalStateException.
			l = jl.getLicense("MyProduct", "1.0", file, null, null);
			assertTrue(false);
		} catch (IllegalStateException e) {
			assertTrue(true);
		} catch (Exception e) {
			e.printStackTrace();
			assertTrue(false);
		}
		jl.setPublicKey(kp.getPublic());
		// With the public half of the signing pair set, the license read back must carry a
		// signature; it also replaces l for the filter checks below.
		l = jl.getLicense("MyProduct", "1.0", file, null, null);
		assertTrue(l.getSignature() != null);
		jar.close();
		// This JAR has classes, a manifest and a main class. The two filters accept every entry or
		// reject every entry.
		jar = createJar("test", true, true, true);
		JarLicenser.ClassFilter includeAll = new JarLicenser.ClassFilter() {
			public boolean includeClass(JarEntry entry) {
				return true;
			}
		};
		JarLicenser.ClassFilter excludeAll = new JarLicenser.ClassFilter() {
			public boolean includeClass(JarEntry entry) {
				return false;
			}
		};
		try {
			jl.insertLicense(l, jar, true, false, includeAll);
			assertTrue(true);
		} catch (Exception e) {
			e.printStackTrace();
			assertTrue(false);
		}
		try {
			jl.insertLicense(l, jar, true, false, excludeAll);
			assertTrue(false);
		} catch (Exception e) {
			assertTrue(true);
		}
		try {
			jl.insertLicense(l, jar, false, false, excludeAll);
			assertTrue(true);
		} catch (Exception e) {
			e.printStackTrace();
			assertTrue(false);
		}
		jar.close();
	}

	
	
	
	/**
	 * Each round picks a length, encodes and decodes that many random bytes, and compares the
	 * result. The loop stops after more than 1000 checked rounds once lengths with each remainder
	 * mod 4 (0–3) have been seen. The length drawn in the stopping round is not tested.
	 */
	public void testBase64() {
		boolean haveOne = false;
		boolean haveTwo = false;
		boolean haveThree = false;
		boolean haveZero = false;
		int testCount = 0;
		while (true) {
			// Truncation gives 0 to 1023, so an empty array can occur.
			final int len = (int)(Math.random() * 1024.0);
			final int mod = len % 4;
			if (mod == 0) {
				haveZero = true;
			}
			if (mod == 1) {
				haveOne = true;
			}
			if (mod == 2) {
				haveTwo = true;
			}
			if (mod == 3) {
				haveThree = true;
			}
			if (testCount > 1000 && haveZero && haveOne && haveTwo && haveThree) {
				break;
			}
			
			final byte[] bytes = new byte[len];
			for (int i = 0; i < len; i++) {
				// Values 128–255 wrap to negative bytes, covering the full byte range.
				bytes[i] = (byte)(Math.random() * 256.0);
			}
			final String s = Base64Encoder.encode(bytes);
			final byte[] b2 = Base64Decoder.decode(s);
			assertTrue(compareBytes(bytes, b2));
			testCount++;
		}
	}
	
	public void testLicenses() throws InvalidKeySpecException, NoSuchAlgorithmException, InvalidKeyException, SignatureException, UnsupportedEncodingException, XMLStreamException, FactoryConfigurationError {
		
		// Each key is converted to its string form and back, so signing also checks that key
		// strings round-trip.
		final KeyPair kp = Tools.generateKeyPair();
		final KeyPair kp2 = Tools.generateKeyPair();
		final PublicKey pubKey = Tools.getPublicKey(Tools.getKeyString(kp.getPublic()));
		final PrivateKey privKey = Tools.getPrivateKey(Tools.getKeyString(kp.getPrivate()));
		final PublicKey pubKey2 = Tools.getPublicKey(Tools.getKeyString(kp2.getPublic()));
		final PrivateKey privKey2 = Tools.getPrivateKey(Tools.getKeyString(kp2.getPrivate()));
		final int iterations = 100;
		boolean hadZero = false;
		for (int i = 0; i < iterations; i++) {
			int atoms = (int)(Math.random() * 100.0);
			// Atom counts are otherwise 0 to 99. Forcing zero at iteration 10 guarantees an
			// atomless license is tested.
			if (i == 10 && !hadZero) atoms = 0; // Ensure that a license without atoms is tested.
			if (atoms == 0) hadZero = true;
			String version = null;
			// Version is null about half the time, exercising the null path in saving, parsing and
			// licensesMatch.
			if (randomBoolean()) version = "012345"; 
			final License l = new License("test", version);
			for (int j = 0; j < atoms; j++) {
				l.addAtom(new LicenseAtom("atom" + j, "value" + j, randomBoolean(), randomBoolean()));
			}
			l.sign(privKey);
			assertTrue(l.verify(pubKey));
			assertFalse(l.verify(pubKey2));
			byte[] sig1 = l.getSignature();
			// Re-signing unchanged content with the same key must give identical signature bytes.
			l.sign(privKey);
			byte[] sig2 = l.getSignature();
			assertTrue(Arrays.equals(sig1, sig2));
			l.sign(privKey2);
			assertTrue(l.verify(pubKey2));
			assertFalse(l.verify(pubKey));
			if (l.getAtomCount() > 0) {
				final LicenseAtom a = l.getAtoms().get(0);
				sig1 = l.getSignature();
				String xmlSign = l.save(true, false);
				String xmlSave = l.save(false, false);
				// Flipping the first atom's sign flag must change the signature and the save(true,
				// false) output. The save(false, false) output must change unless the atom is
				// hidden.
				a.setSign(!a.isSign());
				l.sign(privKey2);
				assertFalse(Arrays.equals(sig1, l.getSignature()));
				assertTrue(a.isHide() || !xmlSave.equals(l.save(false, false))); // We really would need an XML comparison utility to do this properly.
				assertFalse(xmlSign.equals(l.save(true, false)));
				sig1 = l.getSignature();
				xmlSign = l.save(true, false);
				xmlSave = l.save(false, false);
				// Flipping the hide flag must leave the signature unchanged. When the atom is
				// signed, the save(true, false) output must stay the same, while the save(false,
				// false) output must change in length.
				a.setHide(!a.isHide());
				l.sign(privKey2);
				assertTrue(!a.isSign() || xmlSign.equals(l.save(true, false)));
				assertTrue(Arrays.equals(sig1, l.getSignature()));
				assertTrue(!xmlSave.equals(l.save(false, false)));            // We really would need an XML comparison utility to do this properly.
				assertTrue(xmlSave.length() != l.save(false, false).length()); // We really would need an XML comparison utility to do this properly.
			}
			 
			// save(false, false) output must parse back with the same product, version and visible
			// atoms but no signature. save(false, true) output must carry the same signature
			// bytes.
			License l2 = License.fromString(l.save(false, false));
			assertTrue(this.licensesMatch(l, l2));
			l2 = License.fromString(l.save(false, false));
			assertTrue(l2.getSignature() == null);
			l2 = License.fromString(l.save(false, true));
			assertTrue(Arrays.equals(l.getSignature(), l2.getSignature()));

			
			System.out.println("License test: " + i + " of " + iterations);
		}
		System.out.println("");
		// Test for duplicate keys on license creation
		License l = new License("test", null);
		l.addAtom(new LicenseAtom("test", "value1", false, false));
		boolean ok = false;
		try {
			l.addAtom(new LicenseAtom("test", "value2", false, false));
		} catch (IllegalArgumentException e) {
			ok = true;
		}
		assertTrue(ok);
	}
	
	/**
	 * Versions match when both are null or both are equal. The loop walks l's atoms, skipping
	 * hidden ones, and compares each to l2's atom at a separate running index. A mismatch fails
	 * the test directly instead of returning false. Extra atoms in l2 are not checked, and if l2
	 * has fewer, get throws IndexOutOfBoundsException.
	 */
	private boolean licensesMatch(final License l, final License l2) {
		if (!l.getProduct().equals(l2.getProduct())) {
			return false;
		}
		if (l.getVersion() == null) {
			if (l2.getVersion() != null) {
				return false;
			}
		} else {
			if (l2.getVersion() == null) {
				return false;
			}
			if (!l.getVersion().equals(l2.getVersion())) {
				return false;
			}
		}
		int i = 0;
		for (LicenseAtom a1: l.getAtoms()) {
			if (a1.isHide()) {
				continue; // Hidden atoms are not present in the saved license.
			}
			if (!a1.equals(l2.getAtoms().get(i))) {
				assertTrue(false);
			}
			i++;
		}
		return true;
	}
	
	private boolean randomBoolean() {
		if (Math.random() > 0.5) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns true only for equal lengths and equal bytes. On failure it prints the first
	 * differing position (or a length notice), then both arrays as comma-separated signed values.
	 */
	private boolean compareBytes(final byte[] bytes, final byte[] b2) {
		boolean result = true;
		if (bytes.length == b2.length) {
			for (int i = 0; i < bytes.length; i++) {
				if (bytes[i] != b2[i]) {
					System.out.println("Disagree at position " + i + ": " + bytes[i] + " and " + b2[i]);
					result = false;
					break;
				}
			}
		} else {
			System.out.println("Different lengths:");
			result = false;
		}
		if (!result) {
			for (int i = 0; i < bytes.length; i++) {
				System.out.print(bytes[i] + ",");
			}
			System.out.println();
			for (int i = 0; i < b2.length; i++) {
				System.out.print(b2[i] + ",");
			}
			System.out.println();
			return result;
		}
		return result;
	}
	
	/**
	 * A manifest is written only when manifest or main is set. The working directory tree is
	 * walked depth-first with a stack, so the returned JarFile, which the caller must close, holds
	 * every file under it, minus .class files when classes is false.
	 */
	private JarFile createJar(final String name, final boolean classes, final boolean manifest, final boolean main) throws IOException {
		Manifest manifestData = null;
		if (main || manifest) {
			manifestData = new Manifest();
			manifestData.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
			if (main) {
				manifestData.getMainAttributes().put(Attributes.Name.MAIN_CLASS, this.getClass().getName());
			}
		}
		final File jarFile = new File(name + ".jar");
		final FileOutputStream fileOut = new FileOutputStream(jarFile);
		JarOutputStream jarOut = null;
		if (manifestData == null) {
			jarOut = new JarOutputStream(fileOut);
		} else {
			jarOut = new JarOutputStream(fileOut, manifestData);
		}
		// The root is canonical, so a canonical child path differs from its plain path only for a
		// filesystem link.
		final File root = new File(".").getCanonicalFile();
		final Stack<File> stack = new Stack<File>();
		stack.push(root);
		while (!stack.empty()) {
			final File dir = stack.pop();
			for (final File child : dir.listFiles()) {
				try {
					// Skip filesystem links
					if (!child.getCanonicalFile().equals(child)) {
						continue;
					}
				} catch (final Exception e) {
					continue;
				}
				// Skips the JAR being written, so the walk never reads its own partial output.
				if (!child.equals(jarFile.getCanonicalFile())) {
					if (!classes && child.getName().endsWith(".class")) {
						continue;
					}
					if (child.isDirectory()) {
						stack.push(child);
					} else {
						// The entry name is the path minus the root prefix. For root /home/p and
						// file /home/p/src/A.java the name is /src/A.java, with a leading
						// separator.
						final JarEntry entry = new JarEntry(child.getPath().substring(root.getPath().length()));
						entry.setSize(child.length());
						entry.setMethod(JarEntry.DEFLATED);
						jarOut.putNextEntry(entry);
						byte[] bytes = new byte[ 1000 ];
						FileInputStream input = new FileInputStream(child);
						// Copies in 1000-byte chunks until read returns -1.
						int read = input.read(bytes);
						while (read != -1) {
							jarOut.write(bytes, 0, read);
							read = input.read(bytes);
						}
						input.close();
					}
				}
			}
		}
		jarOut.flush();
		// The stream is closed before the file is reopened, so the JarFile reads the finished
		// archive.
		jarOut.close();
		return new JarFile(jarFile);
	}

}
