/*
 * Generates RSA key pairs and turns keys into a compact Base64 text form and back, finds and
 * parses license files in several places, and saves a license to the first folder that accepts it.
 * The key text is a 4-byte big-endian modulus length, then the modulus bytes, then the exponent
 * bytes. findLicenses reads each URL that getUrls lists. saveLicense writes through
 * saveLicenseToFile. Both build paths from getLicenseFileName and getConfigFolder. A license saved
 * under a given product and version therefore lands in one of the three folders that getUrls
 * searches first.
 */
package com.minezo.licensing;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.jar.JarFile;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;

public class Tools {
    /**
     * Holds both halves of a generated pair as the text that getKeyString produces, ready for
     * getPublicKey and getPrivateKey.
     */
    public static class KeyPairText {
        public String publicKeyText;
        public String privateKeyText;
    }

    public static KeyPair generateKeyPair() throws NoSuchAlgorithmException,
                                                   InvalidKeySpecException {
        // No initialize call is made, so the pair uses the provider's default RSA key size.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        return gen.generateKeyPair();
    }

    public static KeyPairText generateKeyPairText() throws NoSuchAlgorithmException,
                                                           InvalidKeySpecException {
        KeyPair kp = generateKeyPair();
        KeyPairText result = new KeyPairText();
        // The static type of each key picks the public or the private overload of getKeyString.
        result.publicKeyText = getKeyString(kp.getPublic());
        result.privateKeyText = getKeyString(kp.getPrivate());

        return result;
    }

    public static String getKeyString(PublicKey key) throws NoSuchAlgorithmException,
                                                            InvalidKeySpecException {
        KeyFactory fact = KeyFactory.getInstance("RSA");
        RSAPublicKeySpec spec = fact.getKeySpec(key, RSAPublicKeySpec.class);
        // toByteArray gives big-endian two's complement, so a modulus with its top bit set gains a
        // leading zero byte. For example, a 2048-bit modulus gives 257 bytes. new
        // BigInteger(byte[]) in getPublicKey reverses this exactly.
        byte[] mod = spec.getModulus().toByteArray();
        byte[] exp = spec.getPublicExponent().toByteArray();
        // Only the modulus length is stored. For example, a 257-byte modulus and a 3-byte exponent
        // give 4 + 257 + 3 = 264 bytes.
        final int len = 4 + mod.length + exp.length;
        ByteBuffer buf = ByteBuffer.allocate(len);
        buf.order(ByteOrder.BIG_ENDIAN);
        // The exponent has no length prefix; the reader takes every byte after the modulus as the
        // exponent.
        buf.putInt(mod.length);
        buf.put(mod);
        buf.put(exp);

        // The buffer is sized to exactly what is written, so any bytes left over mean the length
        // sum and the writes disagree.
        if (buf.remaining() != 0) {
            throw new RuntimeException("Unexpected condition.");
        }

        return Base64Encoder.encode(buf.array());
    }

    public static String getKeyString(PrivateKey key) throws NoSuchAlgorithmException,
                                                             InvalidKeySpecException {
        KeyFactory fact = KeyFactory.getInstance("RSA");
        // Only the modulus and private exponent are kept. The key rebuilt by getPrivateKey is
        // therefore a plain RSAPrivateKeySpec key without CRT parameters.
        RSAPrivateKeySpec spec = fact.getKeySpec(key, RSAPrivateKeySpec.class);
        byte[] mod = spec.getModulus().toByteArray();
        byte[] exp = spec.getPrivateExponent().toByteArray();
        final int len = 4 + mod.length + exp.length;
        ByteBuffer buf = ByteBuffer.allocate(len);
        buf.order(ByteOrder.BIG_ENDIAN);
        buf.putInt(mod.length);
        buf.put(mod);
        buf.put(exp);

        if (buf.remaining() != 0) {
            throw new RuntimeException("Unexpected condition.");
        }

        return Base64Encoder.encode(buf.array());
    }

    public static PrivateKey getPrivateKey(String keyString) throws InvalidKeySpecException,
                                                                    NoSuchAlgorithmException {
        byte[] bytes = Base64Decoder.decode(keyString);
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        buf.order(ByteOrder.BIG_ENDIAN);
        // The first four bytes give the modulus length. Input shorter than four bytes makes getInt
        // throw BufferUnderflowException.
        final int modLen = buf.getInt();

        // A length that covers the whole input leaves nothing for the exponent or the prefix, so
        // it is rejected. For 264 bytes with modLen 257 the check passes, and the exponent gets
        // 264 - 4 - 257 = 3 bytes.
        if (modLen >= bytes.length) {
            throw new IllegalArgumentException("keyString is not a valid private key representation.");
        }

        byte[] mod = new byte[modLen];
        buf.get(mod);
        // Whatever follows the modulus is the exponent, matching the layout written by
        // getKeyString.
        byte[] exp = new byte[buf.remaining()];
        buf.get(exp);
        RSAPrivateKeySpec spec = new RSAPrivateKeySpec(new BigInteger(mod),
                                                       new BigInteger(exp));
        KeyFactory fact = KeyFactory.getInstance("RSA");
        return fact.generatePrivate(spec);
    }

    public static PublicKey getPublicKey(String keyString) throws InvalidKeySpecException,
                                                                   NoSuchAlgorithmException {
        // Decodes the same layout as getPrivateKey, but builds an RSAPublicKeySpec from the
        // modulus and public exponent.
        byte[] bytes = Base64Decoder.decode(keyString);
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        buf.order(ByteOrder.BIG_ENDIAN);
        final int modLen = buf.getInt();

        if (modLen >= bytes.length) {
            throw new IllegalArgumentException("keyString is not a valid public key representation.");
        }

        byte[] mod = new byte[modLen];
        buf.get(mod);
        byte[] exp = new byte[buf.remaining()];
        buf.get(exp);
        RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(mod),
                                                     new BigInteger(exp));
        KeyFactory fact = KeyFactory.getInstance("RSA");
        return fact.generatePublic(spec);
    }

    /**
     * Parses every candidate URL in getUrls order and keys each license by its URL, so the same
     * file seen twice is stored once. Missing files are skipped silently. Read and XML errors are
     * printed, and that URL is skipped.
     */
    public static Map<URL, License> findLicenses(final String product,
                                                 final String version,
                                                 final File configDir,
                                                 final File jar,
                                                 final boolean includeJar,
                                                 final boolean includeFile) {
        License license = null;
        HashMap<URL, License> result = new HashMap<URL, License>();

        Vector<URL> urls = getUrls(product, version, configDir, jar);

        for (URL url : urls) {
            try {
                // The reset keeps a failed read from reusing the license parsed from the previous
                // URL.
                license = null;
                license = License.fromUrl(url);
            } catch (FileNotFoundException ex) {
                // Ignore file not found
            } catch (IOException ex) {
                System.err.println("Error while attempting to read license file:");
                ex.printStackTrace();
            } catch (XMLStreamException e) {
                System.err.println("Error while attempting to process XML license file:");
                e.printStackTrace();
            }

            if (license != null) {
                String protocol = url.getProtocol();
                System.out.println("Found license at " + url.toString() + ", protocol=" + protocol);

                // Classpath resources from a directory have the "file" protocol and those inside a
                // jar have "jar". For example, includeJar=false and includeFile=true keep only
                // loose files.
                if ((includeJar && protocol.equals("jar"))
                    || (includeFile && protocol.equals("file"))) {
                    result.put(url, license);
                }
            }
        }

        return result;
    }

    /**
     * Lists candidates in a fixed order. For each name it adds the home config folder, then
     * configDir, then the config folder inside configDir. Then come the jar entries, then every
     * classpath match. Entries are not checked for existence here.
     */
    private static Vector<URL> getUrls(final String product,
                                       final String version,
                                       final File configDir,
                                       File jar) {
        Vector<URL> result = new Vector<URL>();
        final String userDir = getUserHomeDir();

        // This is every name we might look for
        List<String> names = new Vector<String>();
        // The versioned name comes first. For example, product "Foo" and version "2" give
        // "Foo2.license", and the next step adds "Foo.license".
        names.add(getLicenseFileName(product, version));

        if (version != null) {
            // If we're specifying a particular version, there may still be
            // a global "version-less" license installed. There really should
            // only be one OR the other but either should be honored.
            names.add(getLicenseFileName(product, null));
        }

        for (String name : names) { // For each license file name we're
                                    // interested in...

            // Look in the hidden config folder in the user's home dir
            try {
                // This is the hidden folder "." plus the package name, under the user.home
                // directory.
                result.add(new URL("file",
                                   null,
                                   userDir + "/." + getConfigFolder() + "/" + name));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            if (configDir != null) { // If we have a config dir
                // Look in config dir directly
                try {
                    result.add(new URL("file",
                                       null,
                                       configDir.getPath() + "/" + name));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                // Look in the config folder inside the config dir
                try {
                    result.add(new URL("file",
                                       null,
                                       configDir.getPath() + "/" + getConfigFolder() + "/" + name));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        }

        if (jar != null) { // we're looking for licenses in JARs...
            // Add symbolic Jar URLs for our known filenames
            for (String name : names) {
                // These URLs are built whether or not the jar holds such an entry; findLicenses
                // deals with the ones that cannot be read.
                result.add(getJarUrl(jar, getJarLicensePath() + "/" + name));
            }
        }

        // Add any resources named like our known filenames
        Vector<String> resourcePaths = new Vector<String>();

        for (String name : names) {
            resourcePaths.add(getJarLicensePath() + "/" + name);
        }

        for (String resourcePath : resourcePaths) {
            try {
                // getResources returns a match from every jar or directory on the class path, so
                // one name can give several URLs. A lookup failure just adds none.
                Enumeration<URL> urle = Tools.class.getClassLoader()
                                        .getResources(resourcePath);

                while (urle.hasMoreElements()) {
                    result.add(urle.nextElement());
                }
            } catch (IOException e) {
                // Ignore
            }
        }

        return result;
    }

    /**
     * Determines the Jar file from which this resource was loaded from.
     * @param url The URL of the resource.
     * @return A <code>java.io.File</code> which refers to the Jar file
     * (technically, the zip file) that contained this resource. If the URL does
     * not refer to a Jar file, as when running from the IDE, this returns null.
     */
    static File getJarForUrl(URL url) {
        // A jar URL path looks like "file:/x/app.jar!/com/...", and the part before "!/" names the
        // archive. A plain file path has no protocol, so the URL constructor fails and null is
        // returned.
        String[] parts = url.getPath().split("!/");
        URL jarUrl = null;

        try {
            jarUrl = new URL(parts[0]);
        } catch (MalformedURLException e1) {
            return null;
        }

        if (jarUrl.getProtocol().equals("file")) {
            try {
                File f = new File(jarUrl.getPath());

                // Make sure it's a jar
                JarFile jf = new JarFile(f);
                jf.close();

                // If we get here, it is a jar
                return f;
            } catch (IOException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    private static URL getJarUrl(final File jar, final String resourcePath) {
        try {
            // This builds the "jar:file:<path>!/<entry>" form that getJarForUrl splits apart.
            return new URL(
                "jar:file:" + jar.getPath() + "!/" + resourcePath);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new RuntimeException("This should never happen!!!");
        }
    }

    public static String getConfigFolder() {
        // This is the dotted package name, "com.minezo.licensing", used as a folder name on disk.
        return Tools.class.getPackage().getName();
    }

    public static String getJarLicensePath() {
        // This is the package name in slash form, "com/minezo/licensing", used as the path inside
        // jars and on the class path.
        return Tools.class.getPackage().getName().replace('.', '/');
    }

    public static String getLicenseFileName(String product, String version) {
        // A null version adds no suffix, which gives the version-less name that getUrls also
        // searches.
        return product + ((version != null) ? version : "") + ".license";
    }

    /**
     * Tries configDir, then the config folder inside it, then the hidden folder in the home
     * directory. It stops at the first success. A failure or exception moves on to the next
     * folder, and it returns false only when all of them fail. A null configDir skips the first
     * two.
     */
    public static boolean saveLicense(License l, File configDir) {
        boolean saved = false;

        if (configDir != null) { // Try the default configuration folder
            try {
                saved = saveLicenseToFile(l, new File(configDir.getPath()),
                                          true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!saved) { // Try the config folder inside the configuration folder
                try {
                    saved = saveLicenseToFile(l,
                                              new File(configDir.getPath()
                                                        + File.separator
                                                        + getConfigFolder()),
                                              true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (!saved) { // Try the user's home directory
            try {
                saved = saveLicenseToFile(l,
                                          new File(getUserHomeDir()
                                                    + File.separator + "."
                                                    + getConfigFolder()),
                                          true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return saved;
    }

    private static boolean saveLicenseToFile(final License l,
                                             final File folder,
                                             final boolean overwrite) throws IOException,
                                                                             XMLStreamException,
                                                                             FactoryConfigurationError {
        // The name comes from the license's own product and version, so findLicenses finds it when
        // given the same product and version.
        File file = new File(folder.getAbsolutePath() + File.separator
                             + getLicenseFileName(l.getProduct(),
                                                  l.getVersion()));

        // saveLicense always passes overwrite=true, so an existing file is replaced.
        if (!file.exists() || overwrite) {
            if (!file.getParentFile().exists()) {
                // If the folders cannot be created, this returns false so saveLicense can try its
                // next location.
                if (!file.getParentFile().mkdirs()) {
                    return false;
                }
            }

            if (file.exists() || file.createNewFile()) {
                // Append is false, so an existing file is truncated before the license text is
                // written.
                FileOutputStream fos = new FileOutputStream(file, false);
                // The text is encoded with License.getCharset.
                fos.write(l.save(false, true).getBytes(License.getCharset()));
                fos.close();
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private static String getUserHomeDir() {
        // This is the JVM's user.home property, shared by getUrls and saveLicense for the hidden
        // config folder.
        return System.getProperty("user.home");
    }
}
