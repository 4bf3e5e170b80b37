/*
 * Holds a product, an optional version, a list of atoms kept sorted by name and value, and an
 * optional signature, and converts itself to and from XML. save(true, false) produces the text
 * that sign and verify work on: product, version and the atoms marked sign, with no signature
 * attribute and no code element. save(false, ...) writes the non-hidden atoms plus a "code" number
 * that records which of them are signed, and fromString reads that back. fromUrl reads text and
 * passes it to fromString. UTF-8 is used for every conversion between text and bytes.
 */
package com.minezo.licensing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URL;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class License {

	private static Charset persistCharset = Charset.forName("UTF-8");

	private String product;
	private String version;
	private List<LicenseAtom> atoms;
	/**
	 * Protected, so code in the same package, such as JarLicenser, can set or clear it directly.
	 */
	protected byte[] signature;

	public License(String product, String version) {
		if(product == null)
			throw new NullPointerException("Product");

		init();

		this.product = product;
		this.version = version;
	}

	/**
	 * Copies each atom through LicenseAtom's copy constructor, while the signature array reference
	 * is shared with l.
	 */
	public License(License l) {
		if(l == null)
			throw new NullPointerException("l");

		init();

		this.product = l.getProduct();
		this.version = l.getVersion();
		this.signature = l.signature;

		for(LicenseAtom a : l.atoms)
			atoms.add(new LicenseAtom(a));
	}

	/**
	 * Used only by fromString, which replaces the placeholder product with the parsed one.
	 */
	private License() {
		init();

		product = "Uninitialized";
	}

	private void init() {
		atoms = new Vector<LicenseAtom>();
		signature = null;
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		if(product == null)
			throw new NullPointerException("product");

		this.product = product;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Rejects a second atom with the same name. It sorts again after each add because save writes
	 * atoms in list order, and the signed text and the code bits depend on that order.
	 */
	public void addAtom(LicenseAtom atom) {
		if(atom == null)
			throw new NullPointerException("atom");

		LicenseAtom a2 = getAtom(atom.getName());

		if(a2 != null)
			throw new IllegalArgumentException("This license already contains an atom with name=" + atom.getName() + ".");

		atoms.add(atom);

		Collections.sort(atoms, LicenseAtom.getStandardSort());
	}

	public LicenseAtom getAtom(String name) {
		for(LicenseAtom a : atoms)
			if(a.getName().equals(name))
				return a;

		return null;
	}

	public void removeAtom(String name) {
		LicenseAtom a = getAtom(name);

		if(a != null)
			atoms.remove(a);
	}

	/**
	 * Signs the UTF-8 bytes of the forSigning text with SHA1withRSA. The signature field itself is
	 * never part of what is signed.
	 */
	public void sign(PrivateKey privKey) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, UnsupportedEncodingException, XMLStreamException, FactoryConfigurationError {
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initSign(privKey);

		String signedLicense = save(true, false);

		sig.update(signedLicense.getBytes(getCharset()));

		this.signature = sig.sign();
	}

	public String save(boolean forSigning, boolean saveSignature) throws XMLStreamException, FactoryConfigurationError {
		StringWriter sw = new StringWriter();
		XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(sw);

		xml.writeStartDocument();

		try {
			save(xml, forSigning, saveSignature);
		}
		finally {
			xml.writeEndDocument();
			xml.close();
		}

		return sw.toString();
	}

	private void save(XMLStreamWriter xml, boolean forSigning, boolean saveSignature) throws XMLStreamException {
		xml.writeStartElement("License");

		try {
			xml.writeAttribute("Product", product);

			if(version != null)
				xml.writeAttribute("Version", version);

			if(!forSigning && saveSignature && signature != null)
				xml.writeAttribute("signature", Base64Encoder.encode(signature));

			// One bit is set per written atom, in list order. For three visible atoms A (signed),
			// B (unsigned) and C (signed), the bits 1, 0, 1 give code "5".
			if(atoms.size() > 0) {
				// One bit per written atom, set when the atom is signed; first atom ends up in the highest bit
				BigInteger val = new BigInteger("0");
				BigInteger one = new BigInteger("1");

				for(LicenseAtom a : atoms) {
					if((forSigning && a.isSign()) || (!forSigning && !a.isHide())) {
						a.save(xml);

						val = val.shiftLeft(1);

						if(a.isSign())
							val = val.add(one);
					}
				}

				// The code element appears only in the stored form, because it is derived from the
				// sign flags.
				if(!forSigning) {
					xml.writeStartElement("code");
					try {
						xml.writeCharacters(val.toString());
					}
					finally {
						xml.writeEndElement();
					}
				}
			}
		}
		finally {
			xml.writeEndElement();
		}
	}

	public static License fromString(String text) throws XMLStreamException {
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// DTD processing and external entities are turned off for parsing.
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		XMLStreamReader reader = factory.createXMLStreamReader(new StringReader(text));
		License l = new License();

		// Skips the prolog up to the first element.
		while(!reader.isStartElement())
			reader.next();

		// Pick up <License>
		if(!reader.getLocalName().equals("License"))
			throw new XMLStreamException("Expected License start tag.", reader.getLocation());

		l.product = reader.getAttributeValue(null, "Product");
		l.version = reader.getAttributeValue(null, "Version");
		
		String sig = reader.getAttributeValue(null, "signature");
		if(sig != null)
			l.signature = Base64Decoder.decode(sig);
		else
			l.signature = null;
		
		reader.nextTag();

		// Collect atoms
		while(reader.isStartElement()) {
			LicenseAtom a = LicenseAtom.fromXml(reader);
			if(a == null)
				break;

			// Parsed atoms all start visible, and their sign flag comes only from the code
			// element.
			a.setHide(false);
			l.atoms.add(a);

			reader.nextTag();
		}

		// Parse <code> data
		if(reader.isStartElement() && reader.getLocalName().equals("code")) {
			BigInteger code = null;
			try {
				code = new BigInteger(reader.getElementText());
			}
			catch(Exception e) {
				throw new XMLStreamException("<code> element text is zero-length or is not a valid integer.", reader.getLocation());
			}

			// Bit 0 maps to the last atom read. With code 5 and three atoms, bit 0 marks index 2
			// and bit 2 marks index 0. This matches save only while the file order of the atoms is
			// unchanged.
			int bits = l.atoms.size();

			for(int i = 0; i < bits; ++i)
				if(code.testBit(i))
					l.atoms.get(bits - i - 1).setSign(true);

			while(!reader.isEndElement())
				reader.next();
		}

		// Moves on to the License end tag, passing over the code end tag if the code branch
		// stopped on it.
		while(!reader.isEndElement() || reader.getLocalName().equals("code"))
			reader.nextTag();

		// Sorting waits until after the bit mapping, which relies on file order.
		Collections.sort(l.atoms, LicenseAtom.getStandardSort());
		
		if(!reader.isEndElement() || !reader.getLocalName().equals("License"))
			throw new XMLStreamException("Expected License end tag.", reader.getLocation());
		
		reader.close();

		return l;
	}

	/**
	 * Rebuilds the forSigning text and checks it against the stored signature. It throws
	 * IllegalStateException if there is no signature.
	 */
	public boolean verify(PublicKey key) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, UnsupportedEncodingException, XMLStreamException, FactoryConfigurationError {
		if(signature == null)
			throw new IllegalStateException("This instance is not signed.");

		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initVerify(key);

		String signedLicense = save(true, false);

		sig.update(signedLicense.getBytes(getCharset()));

		return sig.verify(signature);
	}

	public byte[] getSignature() {
		return signature;
	}

	public List<LicenseAtom> getAtoms() {
		// Returns a new list, but the atoms in it are the same objects, so changing them changes
		// this license.
		return new Vector<LicenseAtom>(atoms);
	}
	
	public int getAtomCount() {
		return atoms.size();
	}

	/**
	 * A license without a version matches any requested version, while the product must match
	 * exactly.
	 */
	public boolean isFor(String product, String version) {
		if(!this.product.equals(product))
			return false;

		if(this.version != null && !this.version.equals(version))
			return false;

		return true;
	}
	
	/**
	 * Reads the whole stream into memory in chunks of 10240 characters before parsing.
	 */
	public static License fromUrl(URL url) throws IOException, XMLStreamException {
		StringBuilder licenseText = new StringBuilder();
		InputStream in = null;
		BufferedReader br = null;
		try {
			in = url.openStream();
			br = new BufferedReader(new InputStreamReader(in, License.getCharset()));
			CharBuffer cb = CharBuffer.allocate(10240);
			while(br.read(cb) > 0) {
				cb.flip();
				licenseText.append(cb.toString());
				cb.clear();
			}
			return License.fromString(licenseText.toString());
		}
		finally {
			if(br != null)
				br.close();
			if(in != null)
				in.close();
		}

	}

	public static Charset getCharset() {
		return persistCharset;
	}
}
