/*
 * Holds one named string value with two flags: sign, which puts it into the signed text, and hide,
 * which leaves it out of the saved file. The comparator orders atoms by name, then by value with
 * null values last, and License uses it to keep its atom lists in a stable order. save and fromXml
 * write and read a single "atom" element. The flags are not stored in that element; License
 * carries the sign flags in its code number.
 */
package com.minezo.licensing;

import java.util.Comparator;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class LicenseAtom {

	private String name = null;
	private String value = null;
	private boolean sign = false;
	private boolean hide = false;

	
	public LicenseAtom(String name, String value, boolean sign, boolean hide) {
		this.name = name;
		this.value = value;
		this.sign = sign;
		this.hide = hide;
	}

	public LicenseAtom(LicenseAtom a) {
		this.name = a.name;
		this.value = a.value;
		this.sign = a.sign;
		this.hide = a.hide;
	}
	
	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isSign() {
		return sign;
	}

	public void setSign(boolean sign) {
		this.sign = sign;
	}

	public boolean isHide() {
		return hide;
	}

	public void setHide(boolean hide) {
		this.hide = hide;
	}

	/**
	 * For example, ("a","x") sorts before ("b",null), and ("a",null) sorts after ("a","x").
	 */
	public static Comparator<LicenseAtom> getStandardSort() {
		return new Comparator<LicenseAtom>() {
			@Override
			public int compare(LicenseAtom o1, LicenseAtom o2) {
				int result = o1.getName().compareTo(o2.getName());
				
				if(result != 0)
					return result;
				
				if(o1.getValue() == null) {
					if(o2.getValue() == null)
						return 0;
					
					return 1;
				}
				
				if(o2.getValue() == null)
					return -1;
				
				return o1.getValue().compareTo(o2.getValue());
			}
		};
	}
	
	protected void save(XMLStreamWriter xml) throws XMLStreamException {
		xml.writeStartElement("atom");
		try {
			xml.writeAttribute("name", this.name);
			// A null value is written as empty text, so reading it back gives "" rather than null.
			xml.writeCharacters((this.value == null) ? "" : this.value);
		}
		finally {
			xml.writeEndElement();
		}
	}

	/**
	 * Returns null on a start tag other than "atom", which tells the caller to stop collecting
	 * atoms. It throws if the reader is not on a start tag.
	 */
	protected static LicenseAtom fromXml(XMLStreamReader reader) throws XMLStreamException {
		if(!reader.isStartElement())
			throw new XMLStreamException("Expected atom start element.",reader.getLocation());

		if(!reader.getLocalName().equals("atom"))
			return null;
		
		LicenseAtom a = new LicenseAtom("", null, false, false);
		
		a.setName(reader.getAttributeValue(null, "name"));
		a.setValue(reader.getElementText());
		
		// Leaves the reader on the atom's end tag, ready for the caller's next call to nextTag.
		while(!reader.isEndElement())
			reader.next();
		
		return a;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + name + "=" + value + ", hide=" + hide + ", sign=" + sign + ")";
	}

	/**
	 * Compares name, value, hide and sign. hashCode adds up the same fields, so equal atoms get
	 * equal hashes.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof LicenseAtom) {
			LicenseAtom a2 = (LicenseAtom)obj;
			
			if(!name.equals(a2.name))
				return false;
			
			if(value == null) {
				if(a2.value != null)
					return false;
			}
			else {
				if(!value.equals(a2.value))
					return false;
			}
			
			if(hide != a2.hide)
				return false;
			
			if(sign != a2.sign)
				return false;

			return true;
		}
		
		return false;
	}
	
	@Override
	public int hashCode() {
		int result = name.hashCode();
		
		if(value != null)
			result += value.hashCode();
		
		result += (sign ? 1 : 0);
		result += (hide ? 1 : 0);
		
		return result;
	}
}
