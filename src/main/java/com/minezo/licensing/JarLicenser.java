/*
 * Binds a License to the contents of a JAR by signing it, and later finds such a license and
 * checks its signature again. Both paths build the same signature license in getSignatureLicense.
 * That license is a copy of the original plus a "__jar" atom holding the JAR file name and
 * "__classN" atoms holding the sorted class entry names, so the signature covers which classes the
 * JAR holds. insertLicense needs setPrivateKey to have been called first, and getLicense needs
 * setPublicKey. A ClassFilter narrows which class entries take part.
 */
package com.minezo.licensing;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.CRC32;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;

public class JarLicenser {

	private PrivateKey privKey;
	private PublicKey pubKey;
	
	/**
	 * Returning false leaves an entry out of the signed class list. A null filter includes every
	 * .class entry.
	 */
	public static interface ClassFilter {
		public boolean includeClass(JarEntry entry);
	}
	
	public void insertLicense(License l, JarFile jar, boolean requireClasses, boolean requireMain, ClassFilter cf) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, XMLStreamException, FactoryConfigurationError, IOException {
		if(privKey == null)
			throw new IllegalStateException("No private key has been provided. You must call setPrivateKey() first.");
		
		// Built before the checks so that requireClasses can look for the first class atom.
		License l2 = getSignatureLicense(l, jar, cf);

		if (requireClasses) {
			// "__class0" exists only when at least one class entry passed the filter.
			LicenseAtom clazz = l2.getAtom("__class0");
			if (clazz == null) {
				throw new IllegalArgumentException("requireClasses==true and the supplied JAR file contains no class files.");
			}
		}

		if (requireMain) {
			Manifest man = jar.getManifest();
			if (man == null) {
				throw new IllegalArgumentException("requireMain==true and the supplied JAR file contains no manifest file.");
			}

			if (man.getMainAttributes().get(Attributes.Name.MAIN_CLASS) == null) {
				throw new IllegalArgumentException("requireMain==true and the manifest for the supplied JAR file does not contain a Main-Class attribute.");
			}
		}

		// Signs the copy that carries the jar and class atoms, not l. Those atoms have hide set,
		// so save(false, true) leaves them out of the stored file, while signing and verifying
		// include them.
		l2.sign(privKey);
		
		// The rewritten archive is built in a temporary file, which is then renamed to the JAR's
		// path.
		File temp = File.createTempFile("tmp","");
		JarOutputStream jos = new JarOutputStream(new FileOutputStream(temp));
		
		String name = Tools.getJarLicensePath() + "/" + Tools.getLicenseFileName(l2.getProduct(), l2.getVersion());
		Enumeration<JarEntry> entries = jar.entries();
		while(entries.hasMoreElements()) {
			JarEntry entry = entries.nextElement();
			
			// An existing license entry at the same path is skipped, so the new one takes its
			// place.
			if(entry.getName().equals(name))
				continue;

			// Copies each entry's metadata by cloning, then copies its data in blocks of 10240
			// bytes.
			jos.putNextEntry((JarEntry)entry.clone());
			
			BufferedInputStream jis = new BufferedInputStream(jar.getInputStream(entry));
			byte[] bytes = new byte[10240];
			int read = 0;
			while((read = jis.read(bytes)) != -1)
				jos.write(bytes, 0, read);
			
			jos.flush();
			jis.close();
		}
		
		// A STORED zip entry needs its size and CRC set before its data is written.
		byte[] bytes = l2.save(false, true).getBytes(License.getCharset());
		CRC32 crc = new CRC32();
		crc.update(bytes);
		
		JarEntry je = new JarEntry(name);
		je.setMethod(JarOutputStream.STORED);
		je.setSize(bytes.length);
		je.setCrc(crc.getValue());
		jos.putNextEntry(je);
		jos.write(bytes);
		jos.closeEntry();
		jos.close();
		
		temp.renameTo(new File(jar.getName()));
		
	}

	@SuppressWarnings("unused")
	private void printEntry(JarEntry entry) {
		StringBuilder sb = new StringBuilder();
		sb.append("entry name=" + entry.getName());
		sb.append(", comment=" + entry.getComment());
		sb.append(", size=" + entry.getSize());
		sb.append(", method=" + entry.getMethod());
		sb.append(", comp size=" + entry.getCompressedSize());
		System.out.println(sb.toString());
	}

	/**
	 * Returns the first license found that matches the product and version, or null if none does.
	 * A license whose signature does not verify against its own JAR is still returned, but with
	 * signature set to null, so callers must check getSignature. modifier runs before
	 * verification. When jar is null, the JAR is taken from the license URL, and a license with no
	 * resolvable JAR is skipped.
	 */
	public License getLicense(String product, String version, File jar, LicenseValidator modifier, ClassFilter cf) throws IOException, XMLStreamException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, FactoryConfigurationError {
		if(pubKey == null)
			throw new IllegalStateException("The public key has not been set.");

		Map<URL, License> licenses = Tools.findLicenses(product, version, null, jar, true, true);
		
		for(URL url: licenses.keySet()) {
			License l1 = licenses.get(url);
			if(!l1.isFor(product, version))
				continue;
			
			if(modifier != null)
				modifier.modifyLicense(l1);
			
			File jar2 = jar;
			if(jar2 == null)
				jar2 = Tools.getJarForUrl(url);
			
			if(jar2 == null)
				continue;
			
			JarFile jar3 = null;
			try {
				jar3 = new JarFile(jar2);
			
				License l2 = getSignatureLicense(l1, jar3, cf);
				// l2 rebuilds the signed content from this JAR's name and classes and is checked
				// against l1's stored signature.
				l2.signature = l1.getSignature();
	
				if(!l2.verify(pubKey))
					l1.signature = null;
			}
			catch(Exception e) {
				// A license that could not be verified is treated as unsigned
				l1.signature = null;
			}
			
			return l1;
		}
		
		return null;
	}
	
	/**
	 * Given the same JAR name, license and filter, this produces the same atoms on both the
	 * signing and the verifying side. For example, the entries "a/B.class" and "a/A.class" become
	 * __class0=a/A.class and __class1=a/B.class.
	 */
	private License getSignatureLicense(License l, JarFile jar, ClassFilter cf) {
		License l2 = new License(l);
		
		// Uses only the file name, without its directory.
		l2.addAtom(new LicenseAtom("__jar", new File(jar.getName()).getName(), true, true));

		Vector<String> classes = new Vector<String>();
		
		
		Enumeration<JarEntry> entries = jar.entries();
        while(entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            if(entry.getName().endsWith(".class") && (cf == null || cf.includeClass(entry)))
        		classes.add(entry.getName());
        }
        
        Collections.sort(classes, new Comparator<String>() {
                @Override
        		public int compare(String arg0, String arg1) {
        			return arg0.compareTo(arg1);
        		}
        	});
        
        int classNum = 0;
        for(String s: classes) {
        	l2.addAtom(new LicenseAtom("__class" + classNum++, s, true, true));
        }
        
        return l2;
	}
	
	public void setPrivateKey(String key) throws InvalidKeySpecException, NoSuchAlgorithmException {
		setPrivateKey(Tools.getPrivateKey(key));
	}
	
	public void setPrivateKey(PrivateKey key) {
		privKey = key;
	}
	
	public void setPublicKey(String key) throws InvalidKeySpecException, NoSuchAlgorithmException {
		setPublicKey(Tools.getPublicKey(key));
	}

	public void setPublicKey(PublicKey key) {
		pubKey = key;
	}
}
