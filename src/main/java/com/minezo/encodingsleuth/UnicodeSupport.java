package com.minezo.encodingsleuth;

import com.minezo.encodingsleuth.text.CharDataBuffer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.IllegalCharsetNameException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * This class provides functional interfaces to the Unicode database, as well as thrown 
 * exceptions when the data doesn't appear to be Unicode or doesn't appear to be valid Unicode. 
 * It is important to note that this class relies on external data resources. A number of 
 * methods throw <code>IOException</code> if they are unable to access the Unicode database 
 * resources.
 */
@SuppressWarnings("nls")
public class UnicodeSupport
{	
	/** The resource folder (relative to this class) that holds the Unicode database versions. */
	private static final String DEF_DATABASE_FOLDER = "UnicodeData";
	
	/** 
	 * The script code for common characters, to which others may be mapped.
	 */
	public final static String SCRIPTNAME_COMMON = "Common";
	
	/** 
	 * The script code for characters which should inherit their script from a 
	 * preceding non-common character.
	 */
	public final static String SCRIPTNAME_INHERIT = "Inherited";
	
	/** 
	 * The script code for characters which aren't assigned to any script.
	 */
	public final static String SCRIPTNAME_UNKNOWN = "Unknown";
	
	/**
	 * Contains a list of Unicode character properties, as named in PropList.txt and
	 * DerivedCoreProperties.txt.
	 */
	public enum CharProperty 
	{ 
		/**
		 * Constant names must match the property names in PropList.txt and
		 * DerivedCoreProperties.txt exactly. Both loaders resolve them with valueOf, so an
		 * unlisted name aborts the load.
		 */
		Name,
		Canonical_Combining_Class,
		Ideographic,
		Name_Alias,
		Decomposition_Mapping,
		Unified_Ideograph,
		Block,
		Composition_Exclusion,
		Radical,
		Age,
		Full_Composition_Exclusion,
		IDS_Binary_Operator,
		General_Category,
		Decomposition_Type,
		IDS_Trinary_Operator,
		Script,
		FC_NFKC_Closure,
		Unicode_Radical_Stroke,
		White_Space,
		NFC_Quick_Check,
		Alphabetic,
		NFKC_Quick_Check,
		Math,
		Hangul_Syllable_Type,
		NFD_Quick_Check,
		Quotation_Mark,
		Noncharacter_Code_Point,
		NFKD_Quick_Check,
		Dash,
		Default_Ignorable_Code_Point,
		Expands_On_NFC,
		Hyphen,
		Deprecated,
		Expands_On_NFD,
		STerm,
		Logical_Order_Exception,
		Expands_On_NFKC,
		Terminal_Punctuation,
		Variation_Selector,
		Expands_On_NFKD,
		Diacritic,
		Extender,
		Uppercase,
		Grapheme_Base,
		Lowercase,
		Join_Control,
		Grapheme_Extend,
		Lowercase_Mapping,
		Joining_Group,
		Grapheme_Link,
		Titlecase_Mapping,
		Joining_Type,
		Unicode_1_Name,
		Uppercase_Mapping,
		Line_Break,
		ISO_Comment,
		Case_Folding,
		Grapheme_Cluster_Break,
		Simple_Lowercase_Mapping,
		Sentence_Break,
		Simple_Titlecase_Mapping,
		Word_Break,
		Simple_Uppercase_Mapping,
		East_Asian_Width,
		Simple_Case_Folding,
		Bidi_Control,
		Other_Alphabetic,
		Soft_Dotted,
		Bidi_Mirrored,
		Other_Default_Ignorable_Code_Point,
		Bidi_Class, 
		Other_Grapheme_Extend,
		ID_Continue,
		Bidi_Mirroring_Glyph,
		Other_ID_Start,
		ID_Start,
		Other_ID_Continue,
		XID_Continue,
		Numeric_Value,
		Other_Lowercase,
		XID_Start, 
		Numeric_Type,
		Other_Math,
		Pattern_Syntax,
		Hex_Digit,
		Other_Uppercase,
		Pattern_White_Space,
		ASCII_Hex_Digit, 
		Jamo_Short_Name
	}
	
	/**
	 * An immutable set of values which are the Unicode General Category values.
	 */
	public enum GeneralCategory
	{ 
		/**
		 * Constant names are the two-letter category codes read from the data files by getGenCat
		 * through valueOf.
		 */
		Lu,
		Ll,
		Lt,
		Lm,
		Lo,
		Mn,
		Mc,
		Me,
		Nd,
		Nl,
		No,
		Pc,
		Pd,
		Ps,
		Pe,
		Pi,
		Pf,
		Po,
		Sm,
		Sc,
		Sk,
		So,
		Zs,
		Zl,
		Zp,
		Cc,
		Cf,
		Cs,
		Co,
		Cn;
		
		/** True if this category value represents punctuation, otherwise, false. */
		final boolean isPunctuation = name().startsWith("P");
		/** True if this category value represents an initial-quote, otherwise, false. */
		final boolean isInitialQuote = name().equals("Pi");
		/** True if this category value represents a final-quote, otherwise, false. */
		final boolean isFinalQuote = name().equals("Pf");
		/** True if this category value represents open-punctuation, otherwise, false. */
		final boolean isOpenPunctuation = name().equals("Ps");
		/** True if this category value represents close-punctuation, otherwise, false. */
		final boolean isClosePunctuation = name().equals("Pe");
		/** True if this category value represents private-use characters, otherwise, false. */
		final boolean isPrivateUse = name().equals("Co");
		
		/**
		 * Returns a String containing a detailed listing of this category value. 
		 * @return A string containing a summary of this <code>GeneralCategory</code> values. This implementation only returns a summary. 
		 */
		String toDetailedString()
		{
			StringBuilder sb = new StringBuilder();
			sb.append(getClass().getSimpleName());
			sb.append("(name="); sb.append(name());
			sb.append(", isPunctuation="); sb.append(isPunctuation);
			sb.append(", isInitialQuote="); sb.append(isInitialQuote);
			sb.append(", isFinalQuote="); sb.append(isFinalQuote);
			sb.append(", isOpenPunctuation="); sb.append(isOpenPunctuation);
			sb.append(", isClosePunctuation="); sb.append(isClosePunctuation);
			sb.append(", isPrivateUse="); sb.append(isPrivateUse);
			sb.append(")");
			return sb.toString();
		}
	}
	
	/** This class lets us read the Unicode database resources. */
	static class UnicodeDbReader
	{
		private InputStream is; 
		private CharsetDecoder dec;
		private StringBuilder line;
		private ByteBuffer bytes;
		private CharBuffer chars; 
		private boolean endOfInput; 
		private boolean fileIsDone;

		/**
		 * Database lines have fields in them which are parsed here.
		 */
		static class Line
		{
			private String[] fields;
			private String comment = null;
			
			/** Parse a given text for the expected data with specific formats. */
			public Line(String line)
			{
				String data = null;
				// A limit of 2 splits only at the first '#'; any further '#' stays inside the
				// comment. A line without '#' yields one part.
				String[] parts = line.split("#", 2); // Up to two parts
				if (parts.length != 0)
				{
					data = parts[0];
					if (parts.length > 1)
						this.comment = parts[1];
					
					// A limit of -1 keeps trailing empty fields, so field indexes stay fixed.
					// Example: "0041;A;;" gives four fields, the last two empty. Empty fields make
					// getCode throw NumberFormatException, which readMainDatabase relies on.
					this.fields = data.split(";", -1);
					for (int i = 0; i < fields.length; i++)
						fields[i] = fields[i].trim();
					
					// Special case: We have one empty string when we should have no fields...
					if ((fields.length == 1) && (fields[0].length() == 0))
						fields = new String[0];
				}
				else
				{
					this.comment = null;
					this.fields = new String[0];
				}
			}

			
			/** Returns the field count of the text line. */
			public int getFieldCount()
			{
				return fields.length;
			}
			
			/** Returns the unprocessed comment text for the database item. */
			public String getComment()
			{
				return comment;
			}
						
			/** Get a unicode code point as specified by this line's indexed data field. */
			public int getCode(int i)
			{
				// Parses hexadecimal. An empty or non-hex field throws NumberFormatException.
				return Integer.parseInt(fields[i], 16);
			}
			
			/** Get a string as specified from this line's indexed data field if it is non-empty and non-null. Otherwise, return a default (which may also be null). */
			public String getName(int i, String def)
			{
				if ( (fields[i] != null) && (fields[i].length() != 0) )
					return fields[i];
				
				return def;
			}
			
			/** @return the general category for this field's text or a default if the field is empty or null. */
			public GeneralCategory getGenCat(int i, GeneralCategory def)
			{
				// valueOf throws IllegalArgumentException for any name that is not a
				// GeneralCategory constant.
				if ( (fields[i] != null) && (fields[i].length() != 0) )
					return GeneralCategory.valueOf(fields[i]);
				
				return def;
			}
			
			/**
			 * Get the code-range specified by this line's indexed data item. For example, "10D00..15902"
			 * would return "0x10D00...0x15902".
			 */
			public CodeRange getCodeRange(int i)
			{
				// Splits on a literal "..". Example: "0041..005A" gives 0x41..0x5A, and "0041"
				// gives the single code 0x41.
				String[] a = fields[i].split("\\.\\.");
				if (a.length == 2)
					return new CodeRange(Integer.parseInt(a[0], 16), Integer.parseInt(a[1], 16));

				return new CodeRange(Integer.parseInt(a[0], 16));
			}
		}
		
		
		/**
		 * Creates a new UnicodeDbReader for the given input stream that must contain UTF-8.
		 * @param is The input stream containing database text.
		 */
		public UnicodeDbReader(InputStream is)
		{
			this.is = is;
			this.dec = Charset.forName("UTF-8").newDecoder();
				
			line = new StringBuilder();
			// Each buffer holds 10 KiB. Undecoded bytes and unread chars carry over between reads.
			bytes = ByteBuffer.allocate(10*1024);
			chars = CharBuffer.allocate(10*1024);
			// Flipping the empty buffer leaves zero chars readable, so the first nextLine call
			// goes straight to readChars.
			chars.flip();
			
			endOfInput = false;
			fileIsDone = false;
		}
		
		
		/**
		 * Gets the next line from the database file.
		 * @return A line with parsed database data, or <code>null</code> if no such line exists.
		 * @throws IOException for any I/O problem while reading the underlying stream.
		 */
		public Line nextLine() throws IOException
	{
		if (fileIsDone)
			return null;
		
		// CR LF counts as one line end; a lone CR or a lone LF also ends a line.
		boolean haveCr = false;
		boolean lineIsDone = false;
		
		while (true)
		{
			while (chars.remaining() > 0)
			{
				int c = chars.get();
				if (c == '\n')
				{
					lineIsDone = true;
				}
				else if (c == '\r')
				{
					haveCr = true;
					lineIsDone = true;
				}
				else
					line.append((char)c);
				
				// When the CR is the last decoded char, the buffer is refilled before peeking.
				// This keeps a CR LF split across two reads from producing an extra empty line.
				if (haveCr)
				{
					// Read one more character, if $CR, $LF is read, then consume and finish
					if (chars.remaining() < 1)
					{
						// Make sure we don't read a final $CR with the \n in a next read operation...
						readChars();
					}
					
					if ((chars.remaining() > 0) && (chars.get(chars.position()) == '\n'))
						chars.get();
				}
				
				if (lineIsDone)
					break;
			}
			
			// Solve end-of-file scenarios
			if (endOfInput && (chars.remaining() == 0) && (bytes.position() == 0))
			{
				// The end of the file is reached only when the stream is exhausted, no decoded
				// chars remain, and no partial UTF-8 bytes are left. A final line without a
				// terminator is still returned.
				lineIsDone = true;
				fileIsDone = true;
			}
			
			if (lineIsDone)
			{
				// An empty remainder at end of file yields null rather than an empty Line.
				if (fileIsDone && (line.length() == 0) )
					return null;
				
				Line result = new Line(line.toString());
				line = new StringBuilder();
				
				return result;
			}
			
			readChars();
		}
	}


	private void readChars() throws IOException
	{
		// Reads straight into the backing array after any bytes kept from the last call. A result
		// of -1 marks end of input, so the decoder flushes on this call.
		int read = is.read(bytes.array(), bytes.position(), bytes.remaining());
		if (read == -1)
			endOfInput = true;
		else
			// Read some bytes, advance the ByteBuffer position...
			bytes.position(bytes.position() + read);
		// Flip for reading
		bytes.flip();
		// Compact CharBuffer to make room for new characters
		chars.compact();

		// Decode bytes to chars
		dec.decode(bytes, chars, endOfInput);
		// The chars buffer is compacted before decoding, so unread chars stay at the front and new
		// ones are appended after them.
		chars.flip();
		// Compacting keeps an incomplete UTF-8 sequence at the end of the buffer for the next
		// read.
		bytes.compact();
	}
		
	} // End class UnicodeDbReader

	
	/**
	 * An immutable range of Unicode code-point values. The range is inclusive.
	 */
	public static class CodeRange implements Comparable<CodeRange>, Serializable
	{
		private static final long serialVersionUID = 1L;
		
		/** The first code-point of this range. */
		private int start;
		/** The last codepoint of this range. */
		private int end;
		
		/** Create a code range that contains only this one code. */
		public CodeRange(int code)
		{
			// Any code outside 0..0x10FFFF throws IllegalArgumentException.
			assertIsUnicodeCodePoint(code);
			this.start = code;
			this.end = code;
		}
		
		/** Create a code range that starts at firstCode and extends to include lastCode. */
		public CodeRange(int firstCode, int lastCode)
		{
			assertIsUnicodeCodePoint(firstCode);
			assertIsUnicodeCodePoint(lastCode);
			
			// A range of one code is allowed; an inverted range is not.
			if (lastCode < firstCode)
				throw new IllegalArgumentException("lastCode must be >= firstCode.");
			
			this.start = firstCode;
			this.end = lastCode;
		}
		
		@Override
		public int compareTo(CodeRange o)
		{
			// When only the other side is a single code, the call is delegated to it and the
			// result negated, so the single-code rule is applied from one place.
			if ((o.start == o.end) && (this.start != this.end))
				// Put the multi-code last if this range is a multi-code range..
				return -(o.compareTo(this));
			
			// A single code compares equal to any range that contains it, so a TreeMap or TreeSet
			// lookup with new CodeRange(code) finds the enclosing range. For example,
			// CodeRange(0x41) against 0x41..0x5A gives 0, and against 0x61..0x7A gives -1. Two
			// multi-code ranges are equal only when identical, and partially overlapping ones
			// throw IllegalArgumentException. So keys stored in one TreeMap or TreeSet must never
			// partially overlap.
			if (this.start == this.end)
			{
				// Non-distinct if start == end, otherwise based on bounds compared to the non-unique range.
				if (this.start < o.start)
					return -1;
				else if (this.start > o.end)
					return 1;
				else
					return 0;
			}
			
			// Else, we have a range that is not a single character...
			if (this.end < o.start)
				return -1;
			else if (this.start > o.end)
				return 1;
			else if ((this.start == o.start) && (this.end == o.end))
				return 0;
			else
				// Only a problem in the unlikely event of a cross-overlapping range. Not supported.
				throw new IllegalArgumentException("Comparing overlapping multi-code ranges is not supported (and should never happen).");
		}
		
		@Override
		public boolean equals(Object obj)
		{
			// Note: this is unsupported for overlapping ranges, but more useful than compareTo
			// for anywhere that equality is really needed.
			
			if (!(obj instanceof CodeRange))
				return false;
			
			CodeRange other = (CodeRange)obj;
			
			// We're equal if we have exactly the same start/end range...
			if ( (other.start == this.start) && (other.end == this.end) )
				return true;
			
			// Single-character matching multi-character is OK...
			if ((this.start == this.end))
			{
				// Matches the containment rule of compareTo: a single code equals any range
				// holding it.
				if ((this.start >= other.start) && (this.start <= other.end) )
					return true;

				return false;
			}
			
			if ((other.start == other.end))
			{
				if ((other.start >= this.start) && (other.start <= this.end) )
					return true;

				return false;
			}
			
			// Multi-character ranges that aren't EXACT matches are never equal...
			return false;
		}

		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			sb.append(getClass().getSimpleName());
			// Bounds print in decimal; 0x41..0x5A shows as CodeRange(65-90).
			sb.append("("); sb.append(start);
			sb.append("-"); sb.append(end);
			sb.append(")");
			return sb.toString();
		}
	}
	
	
	/**
	 * This class represents the data from the Unicode database for one Unicode version
	 * (as best as it is understood by this data structure).
	 */
	public static class UnicodeDatabase implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		String version;
		
		/**
		 * An instance of this class represents the little-bit of Unicode data that may
		 * be derived from a single Unicode code-point. For range-characters (such as
		 * CJK ideograph ranges), <code>CharData</code> objects 
		 * continue to represent only individual code-points, NOT entire ranges. 
		 */
		public class CharData implements Comparable<CharData>, Serializable
		{
			private static final long serialVersionUID = 1L;
			
			/** This character's Unicode code point. */
			public final int code;
			/** This character's Uppercase Unicode code point. */
			public final int uCode;
			/** This character's Lowercase Unicode code point. */
			public final int lCode;
			/** This character's Titlecase Unicode code point. */
			public final int tCode;
			/** This character's folded Unicode code point. */
			int fCode;
			/** This character's Unicode character name. */
			public final String name;
			/** This character's Unicode general category. */
			public final GeneralCategory cat;
			/** This character's Script name, as found in the Unicode script database. */
			public final String script;
			/** This character's context script. */
			public final String contextScript;
			/** True if this is an alphabetic character. */
			private boolean isAlphabetic = false;
			/** True if this is a lowercase character. */
			private boolean isLowercase = false;
			/** True if this is an uppercase character. */
			private boolean isUppercase = false;
			/** Not set by the database loader; remains null. */
			private Boolean isTitlecase = null;
			
			
			/**
			 * Create a new set of character data.
			 * @param code - the unicode code point.
			 * @param uppercaseCode - the uppercase code if it is different than 
			 *        code, otherwise the same as code.
			 * @param lowercaseCode - the lowercase code if it is different than 
			 *        code, otherwise the same as code.
			 * @param titlecaseCode - the titlecase code if it is different than 
			 *        code, otherwise the same as code.
			 * @param name - the unicode information text.
			 * @param cat - the associated unicode general category. 
			 */
			CharData(int code, int uppercaseCode, int lowercaseCode, int titlecaseCode, String name, GeneralCategory cat)
			{
				this.code = code;
				// Starts unfolded; readDatabase overwrites it from CaseFolding.txt once all
				// characters exist.
				this.fCode = code;
				this.uCode = uppercaseCode;
				this.lCode = lowercaseCode;
				this.tCode = titlecaseCode;
				this.name = name;
				this.cat = cat;
				
				// Requires scriptsByCode to be loaded before any CharData is built; codes in no
				// script range get SCRIPTNAME_UNKNOWN.
				ScriptInfo si = scriptsByCode.get(new CodeRange(code));
				if (si == null)
					this.script = SCRIPTNAME_UNKNOWN;
				else
					this.script = si.name;
				this.contextScript = script;
				}
			
			/** Create a copy of a character data object. The script name can be 
			 *  changed which is done when text is first used. New names will
			 *  generally be designated scripts such as Latn (for Latin) which
			 *  are sometimes assigned to a character in the context of text rather
			 *  than because that is its permanent name. Also, common characters
			 *  will generally take on the name of an enclosing script.
			 */
			CharData(CharData orig, String contextScript /*may be null*/, String name /*may be null*/)
			{
				this.code = orig.code;
				this.fCode = orig.fCode;
				this.lCode = orig.lCode;
				this.uCode = orig.uCode;
				this.tCode = orig.tCode;
				this.name = name == null ? orig.name : name;
				this.cat = orig.cat;
				this.script = orig.script;
				// A null context falls back to the database script, not to orig.contextScript.
				this.contextScript = contextScript == null ? orig.script : contextScript;
			}
			
			/** True if this is a final-quote character, otherwise, false. */
			public boolean isFinalQuote()
			{
				return cat.isFinalQuote;
			}
			
			/** True if this is a initial-quote character, otherwise, false. */
			public boolean isInitialQuote()
			{
				return cat.isInitialQuote;
			}
			
			/** True if this is a close-punctuation, otherwise, false. */
			public boolean isClosePunctuation()
			{
				return cat.isClosePunctuation;
			}
			
			/** True if this is a open-punctuation, otherwise, false. */
			public boolean isOpenPunctuation()
			{
				return cat.isOpenPunctuation;
			}

			/** 
			 * Compare two <code>CharData</code> objects by code, then by script name. 
			 * @param o - The second object to compare.
			 * @return A value &lt; 0 if this character &lt; second-object, a value = 0 if this character == second-object,
			 *  or a value &gt; zero if this character &gt; second-object.
			 */
			public int compareTo(CharData o)
			{
				// Codes are limited to 0..0x10FFFF, so the subtraction cannot overflow.
				int val = this.code - o.code;
				
				if (val == 0)
					return this.script.compareTo(o.script);
				
				return val;
			}
			
			/**
			 * Two characters are equal if they have the same code value.
			 * NOTE: This is a very minimal implementation of the requirements, but should suffice for the purpose of
			 * this class.
			 */
			public boolean equals(Object obj)
			{
				if (!(obj instanceof CharData))
					return false;
				
				CharData other = (CharData) obj;
				if (this.code == other.code)
					return true;
				
				return false;
			}
			
			/** 
			 * Returns a hash-code suitable for using this object as a key in a HashMap. 
			 * @see java.lang.Object#hashCode()
			 */
			public int hashCode()
			{
				return code + script.hashCode();
			}
			
			/** Returns true if this is a punctuation character. */
			public boolean isPunctuation()
			{
				return cat.isPunctuation;
			}

			/** Returns the lower-case version of this character. If this is already
			 *  a lower-case character, that instance is returned for speed. */
			public CharData lowerCase()
			{
				// Returns the stored database instance, not a context copy. The result is null
				// when the mapped code has no stored data.
				return getCharData(lCode);
			}

			/** Returns the upper-case version of this character. If this is already
			 *  an upper-case character, that instance is returned for speed. */
			public CharData upperCase()
			{
				return getCharData(uCode);
			}
			
			/** Returns the title-case version of this character. If this is already
			 *  a title-case character, that instance is returned for speed. */
			public CharData titleCase()
			{
				return getCharData(tCode);
			}

			/** Returns true if this is a private-use character. */
			public boolean isPrivateUse()
			{
				return cat.isPrivateUse;
			}
			
			/** Returns the Java/Unicode character or surrogate pair that defines
			 *  this character data.
			 */
			public char[] getChars()
			{
				// BMP codes yield one char and others a surrogate pair; 0x10000 gives D800 DC00.
				return Character.toChars(code);
			}
			
			/** Provides a CodeRange for this single unicode code-point. */
			public CodeRange getCodeRange()
			{
				return new CodeRange(code);
			}

			/** True if this is an alphabetic character that is potentially lowercase/uppercase. */
			public boolean isCased()
			{
				// The Lowercase and Uppercase flags come only from the property files. Before
				// those are read, only Lt characters count as cased.
				if (cat.equals(GeneralCategory.Lt) || isLowercase || isUppercase)
					return true;
				
				return false;
			}
			
			/** True if this is an alphabetic character, otherwise, false. */
			public boolean isAlphabetic()
			{
				return isAlphabetic;
			}
			
			/** True if this is an lowercase character, otherwise, false. */
			public boolean isLowercase()
			{
				return isLowercase;
			}
			
			/** True if this is an uppercase character, otherwise, false. */
			public boolean isUppercase()
			{
				return isUppercase;
			}
			
			/** True if this is an titlecase character, otherwise, false. */
			public boolean isTitlecase()
			{
				return cat.equals(GeneralCategory.Lt);
			}
			
			/**
			 * Returns a String containing a summary of this character data. 
			 * @return A string containing a summary of this <code>CharData</code> object. This implementation only returns a summary. 
			 */
			public String toString()
			{
				StringBuilder sb = new StringBuilder();
				sb.append(getClass().getSimpleName());
				sb.append("(script="); sb.append(this.script);
				sb.append(", code="); sb.append(this.code);
				sb.append(", fCode="); sb.append(this.fCode);
				sb.append(", lCode="); sb.append(this.lCode);
				sb.append(", uCode="); sb.append(this.uCode);
				sb.append(", tCode="); sb.append(this.tCode);
				sb.append(", name="); sb.append(this.name);
				sb.append(", isAlphabetic="); sb.append(this.isAlphabetic);
				sb.append(", isLowercase="); sb.append(this.isLowercase);
				sb.append(", isUppercase="); sb.append(this.isUppercase);
				sb.append(", isTitlecase="); sb.append(this.isTitlecase);
				sb.append(")");
				return sb.toString();
			}
			
			void addProp(CharProperty prop)
			{
				// Only these three properties are stored; every other property is ignored.
				if (prop.equals(CharProperty.Uppercase))
					isUppercase = true;
				else if (prop.equals(CharProperty.Lowercase))
					isLowercase = true;
				else if (prop.equals(CharProperty.Alphabetic))
					isAlphabetic = true;
			}

			public CharData foldedCase()
			{
				return getCharData(fCode);
			}
		}
		
		
		public class CharDataIterable implements Iterable<CharData>, Iterator<CharData>
		{
			int plane, block, code;
			CharData cd;
			private int end = -1;
			
			/** Creates an iterator over all of the Unicode database. 
			 */
			CharDataIterable()
			{
				this.plane = 0;
				this.block = 0;
				this.code = 0;
				
				findFirst();
			}
			
			/** Creates an iterator over part of the Unicode database covering the specified range. 
			 * @param range - the code range to iterate over.
			 */
			CharDataIterable(CodeRange range)
			{
				end = range.end;
				// A code splits into plane (bits 16-23), block (bits 8-15) and index (bits 0-7).
				// Example: 0x1F600 is plane 1, block 0xF6, index 0x00.
				this.plane = (range.start & 0x00FF0000) >> 16;
				this.block = (range.start & 0x0000FF00) >> 8;
				this.code = (range.start & 0x000000FF);
				
				findFirst();
			}
			
			private void findFirst()
			{
				do
				{
					// Skip null planes
					if (chars[plane] == null)
						continue;
					
					// Found a good plane, search blocks...
					do
					{
						// Skip null blocks...
						if (chars[plane][block] == null)
							continue;
						
						// Search through characters in this block...
						cd = chars[plane][block][code];
						// A null plane or block leads via continue to the loop condition, which
						// moves on through incPlane or incBlock.
						do
						{
							if (cd != null)
							{
								// Return the found character, next time around hasNext will increment to the next character
								code--;
								// The position is stepped back one, so the incCode call in the
								// first hasNext lands on this same character.
								return;
							}
						} while (incCode());
						return;
					} while (incBlock());
					return;
				} while (incPlane());
			}

			/**
			 * @see java.lang.Iterable#iterator()
			 */
			public Iterator<CharData> iterator()
			{
				// The iterable is its own iterator, so each instance can be walked only once.
				return this;
			}

			/**
			 * @see java.util.Iterator#hasNext()
			 */
			public boolean hasNext()
			{
				// hasNext advances the position, so it must be called exactly once before each
				// next.
				incCode();
				
				// Skip to next valid character...
				return (cd != null) && ( (end == -1) || (cd.code <= end) );
			}
			
			private boolean incCode()
			{
				if (plane == chars.length)
					return false;
				
				do
				{
					// Increment code, if rolls over, increment block
					code++;
					// Rolls over into the next non-null block, and through incBlock into the next
					// non-null plane.
					if (code == 256)
					{
						if (!incBlock())
							return false;
					}
					
					cd = chars[plane][block][code];
					if (cd != null)
						break;
				} while (true);
				
				return true;
			}
			
			private boolean incBlock()
			{
				code = 0;
				do
				{
					// Increment block, if rolls over, increment plane
					block ++;
					if (block == 256)
					{
						if (!incPlane())
							return false;
					}
					
					if (chars[plane][block] != null)
						break;
				} while (true);
				
				return true;
			}
			
			private boolean incPlane()
			{
				block = 0;
				do
				{
					// Increment plane, stop after the last plane
					plane ++;
					if (plane == chars.length)
						return false;
					
					if (chars[plane] != null)
						break;
				} while (true);
				
				return true;
			}

			/**
			 * @see java.util.Iterator#next()
			 */
			public CharData next()
			{
				return cd;
			}

			/**
			 * @see java.util.Iterator#remove()
			 */
			public void remove()
			{
				throw new UnsupportedOperationException("This method is intentionally not supported.");
			}
		}
		
		public class ScriptInfo implements Serializable
		{
			private static final long serialVersionUID = 1L;
			
			/** The name of the script. */
			String name;
			/** The total number of this type of letters in this script. */
			int allLetters;
			/** The sub-set of all letters that are already in case-folded form. */
			int caseFoldedLetters;
			/** The total number of this type of non-letters (numbers, punctuation, etc.) in this script. */
			int nonLetters;
			private int lowerLetters;
			private int upperLetters;
			private int titleLetters;

			ScriptInfo(String name)
			{
				this.name = name;
				}
			
			/** Returns the number of alphabetic-characters (alphabets, syllabaries, and ideographs) in this script. */
			public int getAllLettersCount()
			{
				return this.allLetters;
			}
			
			/** Returns the number of case-folded letters (which will always also be letters) that exist in this script. */
			public int getCaseFoldedLetterCount()
			{
				return this.caseFoldedLetters;
			}

			/** Returns the name of the script. */
			public String getName()
			{
				return this.name;
			}
			
			/** Returns the number of non-alphabetic characters (numbers, punctuation, etc.). */
			public int getNonLettersCount()
			{
				return this.nonLetters;
			}
			
			void countChar(CharData cd)
			{
				// Letters are decided by the Alphabetic property, not the category. One letter may
				// add to several of the upper, lower and title counts.
				if (!cd.isAlphabetic())
					this.nonLetters++;
				else
				{
					allLetters ++;
					if (cd.isUppercase())
						upperLetters ++;
					if (cd.isLowercase())
						lowerLetters ++;
					if (cd.isTitlecase())
						titleLetters ++;
					// A letter with no entry in the folding data keeps fCode equal to code and
					// counts as already folded.
					if (cd.code == cd.fCode)
						caseFoldedLetters++;
				}
			}
			
			/**
			 * A ScriptInfo is equal to another object if its is another ScriptInfo with the same content.
			 * Otherwise, it is <i>not</i> equal.
			 */
			public boolean equals(Object obj)
			{
				if (obj instanceof ScriptInfo)
				{
					ScriptInfo other = (ScriptInfo)obj; 
					if (this.name.equals(other.name)
						&& (this.allLetters == other.allLetters)
						&& (this.caseFoldedLetters == other.caseFoldedLetters)
						&& (this.lowerLetters == other.lowerLetters)
						&& (this.nonLetters == other.nonLetters)
						&& (this.titleLetters == other.titleLetters)
						&& (this.upperLetters == other.upperLetters) )
						return true;
				}
				
				return false;
			}
			
			/**
			 * Returns a String containing a summary of this script information. 
			 * @return A string containing a summary of this <code>ScriptInfo</code> values. This implementation only returns a summary. 
			 */
			public String toString()
			{
				StringBuilder sb = new StringBuilder();
				sb.append(getClass().getSimpleName());
				sb.append("("); sb.append(this.name);
				sb.append(" letters="); sb.append(this.allLetters);
				sb.append(" caseFoldedLetters="); sb.append(this.caseFoldedLetters);
				sb.append(" nonLetters="); sb.append(this.nonLetters);
				sb.append(")");
				return sb.toString();
			}
		}
		
		public class CharProcessor
		{
			private class ScriptState
			{
				String currentScript = null;
				int runLength = 0;
			}
			
			/**
			 * The run state lives on the processor, so a run continues across successive calls and
			 * buffers.
			 */
			ScriptState state = new ScriptState();
			private boolean assignSpecial;
			
			public CharProcessor(boolean assignSpecial)
			{
				this.assignSpecial = assignSpecial;
			}
			
			public CoderResult process(CharBuffer in, CharDataBuffer out, boolean endOfInput)
			{
				// Follows the CharsetDecoder result contract: OVERFLOW when out is full, UNDERFLOW
				// when the input is used up.
				while (in.remaining() != 0)
				{
					// If out is full, report overflow
					if (out.remaining() == 0)
						return CoderResult.OVERFLOW;
					
					// Saved so the malformed length below covers one char for a BMP code and two
					// for a surrogate pair.
					int spos = in.position();
					int code = in.get();

					// Are we at a surrogate pair that needs resolving?
					if (Character.isHighSurrogate((char)code))
					{
						// If in has no more characters, leave the high surrogate in it and wait for more input
						if (in.remaining() < 1)
						{
							in.position(spos);
							return CoderResult.UNDERFLOW;
						}
						
						char code2 = in.get();
						if (!Character.isLowSurrogate(code2))
							return CoderResult.malformedForLength(2);
						
						code = Character.toCodePoint((char)code, code2);
					}
					
					// Codes with no stored data, including omitted surrogate and private-use
					// ranges, and category Cn are both reported as malformed.
					CharData cd = getCharData(code);

					// Unknown or unassigned characters are reported as malformed input
					if ( (cd == null) || cd.cat.equals(GeneralCategory.Cn) )
						return CoderResult.malformedForLength(in.position() - spos);

					///////////////////////////////////////////////////////////////////////
					// At this point we know we have a character...
					
					if (assignSpecial)
					{
						// We have a character that should inherit and we're already in a run of some
						// other script...
						boolean inherit = cd.script.equals(SCRIPTNAME_INHERIT) || cd.script.equals(SCRIPTNAME_COMMON) || cd.cat.equals(GeneralCategory.Mc) || cd.cat.equals(GeneralCategory.Me) || cd.cat.equals(GeneralCategory.Mn);
						// Common and Inherit characters and combining marks (Mn, Mc, Me) take the
						// current run's script. Example: after a character of script X, a
						// following Common character becomes a copy with contextScript X, and
						// runLength becomes 2.
						if (inherit && (state.currentScript != null))
						{
							// This character gets assigned to the context script...
							cd = new CharData(cd, state.currentScript, null);
							state.runLength ++;
						}
						else
						{
							// If this character already had the context script, we keep the same context script.
							if (cd.script.equals(state.currentScript))
								state.runLength ++;
							else
							{
								// This type of character isn't allowed to inherit the current script name,
								// so just use the actual script name...
								state.currentScript = cd.script;
								// With no current run, a Common or Inherit character starts a run
								// under its own script name.
								state.runLength = 1;
							}
						}
					}
					
					// Output holds the database instance unless the character took a context
					// script, in which case it holds a copy.
					out.put(cd);
				}
				
				return CoderResult.UNDERFLOW;
			}
		}

		/** 
		 * This two-level hierarchy contains a first-level array that is indexed by character code plane number.
		 * The second-level contains an array of 256 blocks, which each contain an array of 256 characters.
		 */
		CharData[][][]	chars = null;
		
		/** Blocks allow us to associate a range of code-values with a string description. */
		TreeMap<CodeRange, String> blocks = new TreeMap<CodeRange, String>();
		
		/** Non-characters may be used internally, but are not intended for exchange with others. */
		TreeSet<CodeRange> nonCharacters = new TreeSet<CodeRange>();
		
		/** Character pairs are sets of characters that are primarily intended to be used 
		 *  together, such as brackets, braces, parentheses, etc.
		 */
		private TreeMap<CharData, Pair> pairsByChar = new TreeMap<CharData, Pair>();
		
		/** 
		 * Script names are sets of characters that have related meanings or may be used within 
		 * the same context. Each script goes as far as its definition in the unicode database extends.
		 */
		TreeMap<CodeRange, ScriptInfo> scriptsByCode = new TreeMap<CodeRange, ScriptInfo>();
		
		/** Scripts can be found by their name. This list contains the values used in scriptsByCode. */
		TreeMap<String, ScriptInfo> scriptsByName = new TreeMap<String, ScriptInfo>();
		
		/** Folding the case of a character allows case-insensitive comparisons. 
		 *  Folding does NOT result in titlecase characters, which Unicode considers an intermediate form 
		 *  of "capitalization."
		 */
		TreeMap<Integer, Integer> folding = new TreeMap<Integer, Integer>();
		
		
		
		/**
		 * Loads the Unicode database of the given version from the given location.
		 * @param version The version string of the database.
		 * @param dbRoot The URL of the folder containing the Unicode data files.
		 * @throws IOException if the database fails to read.
		 */
		UnicodeDatabase(String version, URL dbRoot) throws IOException
		{
			readDatabase(version, dbRoot);
		}
		
		
		/** Loads the Unicode database from a resource URL that MUST refer 
		 *  to a directory containing all required Unicode data files. 
		 *  The version is recorded as a version string.
		 * @param ver - The version string to record.
		 * @param dbRoot - the URL pointing to a directory containing all the required Unicode data files for one particular version of the Unicode data.
		 * @throws IOException - if the database fails to read.
		 */
		private void readDatabase(String ver, URL dbRoot) throws IOException
		{
			version = ver;
			scriptsByCode.clear();
			scriptsByName.clear();
			blocks.clear();
			// There are 17 planes, because 0x10FFFF >> 16 is 16. Blocks of 256 are allocated only
			// when addChar first needs them.
			chars = new CharData[17][][];
			nonCharacters.clear();
			pairsByChar.clear();
			
			long start = System.currentTimeMillis();
			long startAll = System.currentTimeMillis();
			
			System.out.println("Reading Unicode version " + ver + " from " + dbRoot.toString());
			
			// Scripts must be read first, because new character data looks up its script...
			readScriptsDatabase(dbRoot);
			System.out.println((System.currentTimeMillis() - start) + " millis in readScriptsDatabase"); start = System.currentTimeMillis();
			
			
			// Folding database
			readFoldingDatabase(dbRoot);
			System.out.println((System.currentTimeMillis() - start) + " millis in readFoldingDatabase"); start = System.currentTimeMillis();
			
			// Block database
			readBlocksDatabase(dbRoot);
			System.out.println((System.currentTimeMillis() - start) + " millis in readBlocksDatabase"); start = System.currentTimeMillis();
			
			// Main character database
			readMainDatabase(dbRoot);
			System.out.println((System.currentTimeMillis() - start) + " millis in readMainDatabase"); start = System.currentTimeMillis();
			
			// Character properties supplement the main database's data
			readPropsDatabase(dbRoot);
			System.out.println((System.currentTimeMillis() - start) + " millis in readPropsDatabase"); start = System.currentTimeMillis();
			
			// Core properties supplement the main database's data
			readDerivedCoreProps(dbRoot);
			System.out.println((System.currentTimeMillis() - start) + " millis in readDerivedCoreProps"); start = System.currentTimeMillis();

			// Folding is applied only after the main and property files are loaded, because a
			// CharData must already exist for every folded code. A code listed in CaseFolding.txt
			// but not stored aborts the whole load. That includes codes in the omitted surrogate
			// and private-use ranges.
			for (Integer c : folding.keySet())
			{
				int cFolded = folding.get(c);
				CharData cd = getCharData(c);
				if  (cd == null)
					throw new RuntimeException("Code " + c + " is mentioned in the case-folding data (folds to " + cFolded + "), but does not exist in the database.");
				cd.fCode = cFolded;
			}
			
			// Script counts are taken last, so countChar sees the final fCode and the Alphabetic,
			// Lowercase and Uppercase flags set from the property files.
			for (CharData cd : charDataIterator())
			{
				ScriptInfo si = getScript(cd.code);
				si.countChar(cd);
			}
			// The folding map is only valid while loading; after this it is null.
			folding = null;
			
			System.out.println((System.currentTimeMillis() - startAll) + " millis to completely read and initialize database");
		}
		
		/** 
		 * Reads the folding database. 
		 */
		private void readFoldingDatabase(URL dbRoot) throws IOException
		{
			URL path = new URL(dbRoot.toExternalForm() + "/CaseFolding.txt");
			
			InputStream is = null;
			try
			{
				is = path.openStream();
				if (is == null)
					throw new FileNotFoundException("Case folding database not found at resource path " + path);
		
				// Create a reader...
				UnicodeDbReader reader = new UnicodeDbReader(is);
				
				// Read case folding data...
				for (UnicodeDbReader.Line line = reader.nextLine(); line != null; line = reader.nextLine())
				{
					if (line.getFieldCount() == 0)
						continue;
					int code = line.getCode(0);
					String type = line.getName(1, null);
					// Only status C and S entries are kept, so each code folds to a single code
					// point. Other statuses can list several space-separated codes that getCode
					// cannot parse.
					if (type.equals("C") || type.equals("S"))
					{
						int foldedCode = line.getCode(2);
						folding.put(code, foldedCode);
					}
				}
			}
			finally
			{
				if (is != null)
					is.close();
			}

			System.out.println("Loaded " + folding.size() + " folding definitions.");
		}

		ScriptInfo getScript(int code)
		{
			if (!isUnicodeCodePoint(code))
				throw new IllegalArgumentException(code + " is not within the Unicode code range.");
			
			ScriptInfo si = scriptsByCode.get(new CodeRange(code));
			// The Unknown entry is always created in readScriptsDatabase, so this fallback is
			// never null after a load.
			if (si == null)
				si = scriptsByName.get(SCRIPTNAME_UNKNOWN);
			return si;
		}
		
		/** 
		 * Reads the properties data (supplements the main database). 
		 */
		private void readPropsDatabase(URL dbRoot) throws IOException
		{
			URL path = new URL(dbRoot.toExternalForm() + "/PropList.txt");
			
			InputStream is = null;
			try
			{
			    is = path.openStream();
			    if (is == null)
			    	throw new FileNotFoundException("Unicode database not found at resource path " + path);
		
				// Create a reader...
				UnicodeDbReader reader = new UnicodeDbReader(is);
				
				// Read Unicode Data props...
				for (UnicodeDbReader.Line line = reader.nextLine(); line != null; line = reader.nextLine())
				{
					if (line.getFieldCount() == 0)
						continue;
					
					CodeRange range = line.getCodeRange(0);
					String name = line.getName(1, "");
					// A missing name gives "", and valueOf then throws IllegalArgumentException.
					CharProperty prop = CharProperty.valueOf(name);
					addProp(prop, range);
					
					// Besides setting flags, noncharacter ranges are kept so isNotACharacter can
					// find them by containment.
					if (prop.equals(CharProperty.Noncharacter_Code_Point))
						nonCharacters.add(range);
				}
			}
			finally
			{
				if (is != null)
					is.close();
			}
		}
		

		/** 
		 * Reads the block database. 
		 */
		private void readBlocksDatabase(URL dbRoot) throws IOException
		{
			URL path = new URL(dbRoot.toExternalForm() + "/Blocks.txt");
			
			InputStream is = null;
			try
			{
			    is = path.openStream();
			    if (is == null)
			    	throw new FileNotFoundException("Unicode database not found at resource path " + path);

				// Create a reader...
				UnicodeDbReader reader = new UnicodeDbReader(is);
				
				// Read Unicode Data blocks...
				for (UnicodeDbReader.Line line = reader.nextLine(); line != null; line = reader.nextLine())
				{
					if (line.getFieldCount() == 0)
						continue;
					
					CodeRange range = line.getCodeRange(0);
					String name = line.getName(1, "Unnamed Block");
					// Keyed by range, so a single-code lookup finds the enclosing block.
					blocks.put(range, name);
				}
			}
			finally
			{
				if (is != null)
					is.close();
			}
		}

		
		/** 
		 * Reads the scripts database. 
		 */
		private void readScriptsDatabase(URL dbRoot) throws IOException
		{
			URL path = new URL(dbRoot.toExternalForm() + "/Scripts.txt");
			
			InputStream is = null;
			try
			{
				is = path.openStream();
				if (is == null)
					throw new FileNotFoundException("Unicode database not found at resource path " + path);
		
				scriptsByName.clear();
				scriptsByCode.clear();
				// Pre-seeded so getScript can always fall back to it.
				scriptsByName.put(SCRIPTNAME_UNKNOWN, new ScriptInfo(SCRIPTNAME_UNKNOWN));
		
				// Create a reader...
				UnicodeDbReader reader = new UnicodeDbReader(is);
				
				// Read Unicode Data scripts...
				for (UnicodeDbReader.Line line = reader.nextLine(); line != null; line = reader.nextLine())
				{
					if (line.getFieldCount() == 0)
						continue;
					
					CodeRange range = line.getCodeRange(0);

					String name = line.getName(1, "<none>");
					ScriptInfo si = scriptsByName.get(name);
					if (si == null)
					{
						si = new ScriptInfo(name);
						scriptsByName.put(name, si);
					}
					// Every range for the same name shares one ScriptInfo, so countChar totals
					// cover the whole script.
					scriptsByCode.put(range, si);
				}
			}
			finally
			{
				if (is != null)
					is.close();
			}
		}

		
		/** 
		 * Reads the derived core properties database (supplements the main database). 
		 */
		private void readDerivedCoreProps(URL dbRoot) throws IOException
		{
			URL path = new URL(dbRoot.toExternalForm() + "/DerivedCoreProperties.txt");
			
			InputStream is = null;
			try
			{
				is = path.openStream();
				if (is == null)
					throw new FileNotFoundException("Unicode database not found at resource path " + path);
				
				// Create a reader...
				UnicodeDbReader reader = new UnicodeDbReader(is);

				// Read Unicode Data core properties...
				for (UnicodeDbReader.Line line = reader.nextLine(); line != null; line = reader.nextLine())
				{
					if (line.getFieldCount() == 0)
						continue;
					CodeRange range = line.getCodeRange(0);

					String propName = line.getName(1, "<none>");
					// Must name a CharProperty constant, or valueOf throws
					// IllegalArgumentException.
					CharProperty prop = CharProperty.valueOf(propName);
					
					addProp(prop, range);
		}
			}
			finally
			{
				if (is != null)
					is.close();
			}
		}

	
		/** 
		 * Add a property to all characters it applies to.
		 */
		private void addProp(CharProperty prop, CodeRange range)
		{
			// Only codes with stored data are visited; codes in the range without a CharData get
			// nothing.
			for (CharData cd : charDataIterator(range))
				cd.addProp(prop);
		}
		
		
		/** 
		 * Reads the core Unicode data database. 
		 */
		private void readMainDatabase(URL dbRoot) throws IOException
		{
			long start = System.currentTimeMillis();
			
			Map<String, CharData> pairs = new TreeMap<String, CharData>();
			
			URL path = new URL(dbRoot.toExternalForm() + "/UnicodeData.txt");
			
			InputStream is = null;
			try
			{
				is = path.openStream();
				if (is == null)
					throw new FileNotFoundException("Unicode database not found at resource path " + path);
				
				// Create a reader...
				UnicodeDbReader reader = new UnicodeDbReader(is);
				
				// Read Unicode Data...
				for (UnicodeDbReader.Line line = reader.nextLine(); line != null; line = reader.nextLine())
				{
					if (line.getFieldCount() == 0)
						continue;
					int code = line.getCode(0);

					int uppercaseCode = code;
					try
					{
						// An empty mapping field throws NumberFormatException and leaves the code
						// itself as the mapping.
						uppercaseCode = line.getCode(12);
					}
					catch (NumberFormatException nfe)
					{
					}
					
					int lowercaseCode = code;
					try
					{
						lowercaseCode = line.getCode(13);
					}
					catch (NumberFormatException nfe)
					{
					}
					
					int titlecaseCode = code;
					try
					{
						titlecaseCode = line.getCode(14);
					}
					catch (NumberFormatException nfe)
					{
					}

					String name = line.getName(1, "<none>");
					GeneralCategory cat = line.getGenCat(2, GeneralCategory.Cn);
					
					CharData cd = new CharData(code, uppercaseCode, lowercaseCode, titlecaseCode, name, cat);

					// Quotes, brackets and range markers are held back by name until the whole
					// file is read, so each can be matched with a partner that may appear later.
					if (cat.equals(GeneralCategory.Pi) ||
						cat.equals(GeneralCategory.Pf) ||
						cat.equals(GeneralCategory.Pe) ||
						cat.equals(GeneralCategory.Ps) ||
						(name.indexOf(", First>") != -1) ||
						(name.indexOf(", Last>") != -1))
					{
						pairs.put(name, cd);
					}
					else
						addChar(cd);
				}
			}
			finally
			{
				if (is != null)
					is.close();
			}

			System.out.println((System.currentTimeMillis() - start) + " millis in readMainDatabase.read");
			
			// Keys are copied first because partners are removed from pairs inside the loop;
			// iterating keySet directly while removing would throw
			// ConcurrentModificationException.
			List<String> keys = new Vector<String>();
			for (String k : pairs.keySet())
				keys.add(k);
			
			for (String key : keys)
			{
				CharData cd1 = pairs.get(key);
				// A key already taken as the partner of an earlier key reads back as null here.
				if (cd1 == null)
					continue; // Already removed as the partner of an earlier key.
					
				// The exact-name cases must come before the generic LEFT/RIGHT substitution.
				// Otherwise, for example, LEFT ARC LESS-THAN BRACKET would look for RIGHT ARC
				// LESS-THAN BRACKET and find nothing.
				if (key.equals("LEFT ARC LESS-THAN BRACKET"))
				{
					// Special case: LEFT ARC LESS-THAN BRACKET and RIGHT ARC GREATER-THAN BRACKET
					String key2 = "RIGHT ARC GREATER-THAN BRACKET";
					CharData cd2 = pairs.get(key2);
					if (cd2 != null)
					{
						addPair(cd1, cd2);
						pairs.remove(key);
						pairs.remove(key2);
					}
				}
				else if (key.equals("DOUBLE LEFT ARC GREATER-THAN BRACKET"))
				{
					// Special case: DOUBLE LEFT ARC GREATER-THAN BRACKET and DOUBLE RIGHT ARC LESS-THAN BRACKET
					String key2 = "DOUBLE RIGHT ARC LESS-THAN BRACKET";
					CharData cd2 = pairs.get(key2);
					if (cd2 != null)
					{
						addPair(cd1, cd2);
						pairs.remove(key);
						pairs.remove(key2);
					}
				}
				else if (key.equals("OGHAM FEATHER MARK"))
				{
					// Special case: OGHAM FEATHER MARK and OGHAM REVERSED FEATHER MARK
					String key2 = "OGHAM REVERSED FEATHER MARK";
					CharData cd2 = pairs.get(key2);
					if (cd2 != null)
					{
						addPair(cd1, cd2);
						pairs.remove(key);
						pairs.remove(key2);
					}
				}
				else if (key.equals("PRESENTATION FORM FOR VERTICAL LEFT WHITE LENTICULAR BRACKET"))
				{
					// Special case: PRESENTATION FORM FOR VERTICAL LEFT WHITE LENTICULAR BRACKET and PRESENTATION FORM FOR VERTICAL RIGHT WHITE LENTICULAR BRAKCET
					String key2 = "PRESENTATION FORM FOR VERTICAL RIGHT WHITE LENTICULAR BRAKCET";
					CharData cd2 = pairs.get(key2);
					if (cd2 != null)
					{
						addPair(cd1, cd2);
						pairs.remove(key);
						pairs.remove(key2);
					}
				}
				else if (key.contains("LEFT "))
				{
					// Example: LEFT PARENTHESIS looks for RIGHT PARENTHESIS. Only the LEFT name
					// starts a pair; the RIGHT name is removed here as its partner.
					String key2 = key.replace("LEFT ", "RIGHT ");
					CharData cd2 = pairs.get(key2);
					if (cd2 != null)
					{
						addPair(cd1, cd2);
						pairs.remove(key);
						pairs.remove(key2);
					}
				}
				else if (key.contains("LEFT-POINTING "))
				{
					String key2 = key.replace("LEFT-POINTING ", "RIGHT-POINTING ");
					CharData cd2 = pairs.get(key2);
					if (cd2 != null)
					{
						addPair(cd1, cd2);
						pairs.remove(key);
						pairs.remove(key2);
					}
				}
				else if (key.equals("TIBETAN MARK GUG RTAGS GYON"))
				{
					// Special case: TIBETAN MARK GUG RTAGS GYON and TIBETAN MARK GUG RTAGS GYAS
					String key2 = "TIBETAN MARK GUG RTAGS GYAS";
					CharData cd2 = pairs.get(key2);
					if (cd2 != null)
					{
						addPair(cd1, cd2);
						pairs.remove(key);
						pairs.remove(key2);
					}
				}
				else if (key.equals("TIBETAN MARK ANG KHANG GYON"))
				{
					// Special case: TIBETAN MARK ANG KHANG GYON and TIBETAN MARK ANG KHANG GYAS
					String key2 = "TIBETAN MARK ANG KHANG GYAS";
					CharData cd2 = pairs.get(key2);
					if (cd2 != null)
					{
						addPair(cd1, cd2);
						pairs.remove(key);
						pairs.remove(key2);
					}
				}
				else if (key.equals("REVERSED DOUBLE PRIME QUOTATION MARK"))
				{
					// Special case: REVERSED DOUBLE PRIME QUOTATION MARK and DOUBLE PRIME QUOTATION MARK
					String key2 = "DOUBLE PRIME QUOTATION MARK";
					CharData cd2 = pairs.get(key2);
					if (cd2 != null)
					{
						addPair(cd1, cd2);
						pairs.remove(key);
						pairs.remove(key2);
					}
				}
				else if (key.contains("HIGH-REVERSED-9 "))
				{
					// Special case: HIGH-REVERSED-9 QUOTATION MARK and LOW-9 QUOTATION MARK
					String key2 = key.replace("HIGH-REVERSED-9 ", "LOW-9 ");
					// Example: SINGLE HIGH-REVERSED-9 QUOTATION MARK pairs with SINGLE LOW-9
					// QUOTATION MARK.
					CharData cd2 = pairs.get(key2);
					if (cd2 != null)
					{
						addPair(cd1, cd2);
						pairs.remove(key);
						pairs.remove(key2);
					}
				}
				else if (key.contains("BOTTOM "))
				{
					// Example: BOTTOM SQUARE BRACKET pairs with TOP SQUARE BRACKET, with the
					// BOTTOM character as the pair start.
					String key2 = key.replace("BOTTOM ", "TOP ");
					CharData cd2 = pairs.get(key2);
					if (cd2 != null)
					{
						addPair(cd1, cd2);
						pairs.remove(key);
						pairs.remove(key2);
					}
				}
				else if (key.endsWith(", First>"))
				{
					boolean omit = false;
					
					// Surrogate and private-use ranges get no CharData. getCharData returns null
					// for them, and CharProcessor reports them as malformed.
					if (key.contains("<Non Private Use High Surrogate, First>")
						|| key.contains("<Private Use High Surrogate, First>")
						|| key.contains("<Low Surrogate, First>")
						|| key.contains("<Private Use, First>")
						|| key.contains("<Plane 15 Private Use, First>")
						|| key.equals("<Plane 16 Private Use, First>") )
						{
						omit = true;
						}
					
					// Example: "<CJK Ideograph, First>" looks for "<CJK Ideograph, Last>".
					String key2 = key.replace(", First>", ", Last>");
					CharData cd2 = pairs.get(key2);
					if (cd2 != null)
					{
						if (!omit)
							addRange(cd1, cd2);

						// Both markers are removed even when the range is omitted, so they are not
						// added as single characters below.
						pairs.remove(key);
						pairs.remove(key2);
					}
					else
						System.out.println("Missing end marker for " + key);
					}
				}
			
			// Anything still here matched no rule or lacked a partner, and is stored as a lone
			// character.
			for (String key : pairs.keySet())
			{
				CharData c = pairs.get(key);
				System.out.println("Corresponding paired item not found for " + key + " cat=" + c.cat);
				addChar(c);
			}
		}

		
		private void addChar(CharData cd)
		{
			// The same split as the iterator uses. A later add for the same code replaces the
			// earlier one.
			int plane = (cd.code & 0x00FF0000) >> 16;
			int block = (cd.code & 0x0000FF00) >> 8;
			int c = (cd.code & 0x000000FF);

			CharData[][] p = chars[plane];
			if (p == null)
			{
				chars[plane] = new CharData[256][];
				p = chars[plane];
			}
			
			CharData[] b = p[block];
			if (b == null)
			{
				p[block] = new CharData[256];
				b = p[block];
			}
			
			b[c] = cd;
		}
		
		
		private void addPair(CharData cd1, CharData cd2)
		{
			if (cd1 == null)
				throw new NullPointerException("cd");
			if (cd2 == null)
				throw new NullPointerException("cd2, cd.name=" + cd1.name);
			
			addChar(cd1);
			addChar(cd2);
			
			Pair p = new Pair(cd1, cd2);
			// Indexed under both ends, so getPair finds the pair from either character. The key
			// order is code, then script.
			pairsByChar.put(p.start, p);
			pairsByChar.put(p.end, p);
		}

		
		private void addRange(CharData cd1, CharData cd2)
		{
			String newName = cd1.name.replace(", First>", " character>");
			// Fills every code from First to Last inclusive. Each copy maps case to itself and
			// takes the First marker's category. Example: "<CJK Ideograph, First>" yields entries
			// named "<CJK Ideograph character>".
			for (int i = cd1.code; i <= cd2.code; i++)
				addChar(new CharData(i, i, i, i, newName, cd1.cat));
		}
		
		
		/**
		 * Returns null outside 0..0x10FFFF and for codes with no stored data.
		 */
		public CharData getCharData(int code)
		{
			// Is this outside the legal Unicode range?
			if (!isUnicodeCodePoint(code))
				return null;
			
			// For codes within the legal unicode range, just lookup whatever was loaded
			// from the main database.
			int plane = (code & 0x00FF0000) >> 16;
			int block = (code & 0x0000FF00) >> 8;
			int c = (code & 0x000000FF);
			
			CharData[][] p = chars[plane];
			if (p == null)
				return null;
			
			CharData[] b = p[block];
			if (b == null)
				return null;
			
			return b[c];
		}

		
		public CharData getCharData(char highSurrogate, char lowSurrogate)
		{
			// toCodePoint does not check its inputs; (D800, DC00) gives 0x10000.
			return getCharData(Character.toCodePoint(highSurrogate, lowSurrogate));
		}

		
		/** Returns a copy of the character data with the given context script. */
		CharData getCharData(int code, String script)
		{
			// Requires stored data for code; with none, cd is null and the copy constructor throws
			// NullPointerException.
			CharData cd = getCharData(code);
			return new CharData(cd, script, null);
		}
		
		
		public Iterable<CharData> charDataIterator()
		{
			return new CharDataIterable();
		}
		
		
		public Iterable<CharData> charDataIterator(CodeRange range)
		{
			return new CharDataIterable(range);
		}
		

		public Pair getPair(int code)
		{
			// getCharData returns null for unknown codes, and TreeMap.get(null) throws
			// NullPointerException under natural ordering.
			return getPair(getCharData(code));
		}
		
		
		public Pair getPair(CharData cd)
		{
			return pairsByChar.get(cd);
		}
		
		
		public List<String> getAllScripts()
		{
			return new Vector<String>(scriptsByName.keySet());
		}
		

		/**
		 * Indicates if the given code has, according to the Unicode specification, been identified as a 
		 * non-character.
		 * @param code The code-point to test.
		 * @return True if the given code is a Unicode non-character, otherwise, false.
		 */
		public boolean isNotACharacter(int code)
		{
			if (!isUnicodeCodePoint(code))
				return false;
			
			// Found by containment, so a code inside a noncharacter range matches.
			return this.nonCharacters.contains(new CodeRange(code));
		}
		

		/** A code is unassigned if it is within the Unicode range, 
		 *  but does not otherwise have a character associated with it. */
		public boolean isUnassigned(int code)
		{
			// Codes outside 0..0x10FFFF are never reported as unassigned.
			if ((getCharData(code) == null)
					&& !isNotACharacter(code)
					&& isUnicodeCodePoint(code))
				return true;
			
			return false;
		}


		/** Get the information for a script by its name. */
		public ScriptInfo getScriptInfo(String s)
		{
			return this.scriptsByName.get(s);
		}


		/** Returns the version string of this Unicode database. */
		public String getVersion()
		{
			return this.version;
		}


		/** Returns the default version of this Unicode database. */
		public static UnicodeDatabase defaultVersion()
		{
			return UnicodeSupport.defaultVersion();
		}

	}//End class Unicode Database


	/**
	 * A pair indicates two characters with a match relationship, such as 
	 * a left and right parenthesis. 
	 */
	public static class Pair implements Comparable<Pair>, Serializable
	{
		private static final long serialVersionUID = 1L;
		
		public final UnicodeDatabase.CharData start;
		public final UnicodeDatabase.CharData end;
		
		Pair(UnicodeDatabase.CharData start, UnicodeDatabase.CharData end)
		{
			this.start = start;
			this.end = end;
			}
		
		@Override
		public int compareTo(Pair o)
		{
			// Codes are at most 0x10FFFF, so the subtraction cannot overflow.
			return this.start.code - o.start.code;
		}
	}
	
	
	/**
	 * This object is a union of a Unicode version's database URL and its loaded database.
	 */
	static class CachedDatabase
	{
		URL url;
		UnicodeDatabase db;
		
		public CachedDatabase(URL url, String version) throws IOException
		{
			this.url = url;
			// Loading is eager; every file is read before this constructor returns.
			this.db = new UnicodeDatabase(version, url);
		}
	}
	

	/** All Unicode databases are discovered and loaded at start-up time. 
	 */
	static TreeMap<String, CachedDatabase> versions = new TreeMap<String, CachedDatabase>();
	
	
	static
	{
		try
		{
			// Every discovered version is fully loaded here. A failure surfaces as
			// ExceptionInInitializerError on the first use of the class.
			resetVersions();
		}
		catch (IOException e)
		{
		    throw new RuntimeException("Failed to initialize the default set of Unicode versions." );
		}
	}
		
	
	/**
	 * Throwing here also blocks creation through reflection.
	 */
	private UnicodeSupport()
	{
		// No instances of UnicodeSupport may be created.
		throw new UnsupportedOperationException(UnicodeSupport.class.getSimpleName() + " cannot be instantiated.");
	}
	
	
	/** Returns the specified Unicode database. This may only be used if the
	 *  license file says it is valid. The version string must be in the form
	 *  "5.1.0". The set of versions available is found in the UnicodeData folder
	 *  under the EncodingSleuth package path. If the specified version cannot
	 *  be found, an IllegalArgumentException is thrown; if it cannot be loaded,
	 *  it is removed from the version list and a RuntimeException is thrown.
	 */
	public static UnicodeDatabase forVersion(String version)
	{
		// The license check runs before any lookup, so even unknown versions fail with
		// IllegalStateException when unlicensed.
		if (!Utility.isLicensed(Utility.Product.ENCODINGSLEUTH_TEXT))
			throw new IllegalStateException("EncodingSleuth is not licensed.");
		
		CachedDatabase cdb = versions.get(version);
		if (cdb == null)
			throw new IllegalArgumentException("Version " + version + " is unknown.");
		
		if (cdb.db == null)
		{
			try
			{
				cdb.db = new UnicodeDatabase(version, cdb.url);
			}
			catch (Exception e)
			{
				// Force-remove troublesome version and report the error...
				versions.remove(version);
				throw new RuntimeException("Version " + version + " could not be loaded. It has been removed from the version list.", e);
			}
		}
		
		return cdb.db;
	}
	

	/** Replaces and pre-initializes Unicode database version specified by a version 
	 *  string and URL. This method may be used to add support for Unicode versions 
	 *  that are not part of the default release, however no validity checking of the
	 *  data files is performed. It is up to the user to be sure that url refers to 
	 *  a location that contains the required Unicode data files and which are the
	 *  required <u>formats</u> needed to properly interpret the particular 
	 *  Unicode version specified by the version string. If passing in a URL that
	 *  only contains files for one version, and there is already a version-mapping
	 *  for the specified <code>version</code>, that mapping will be replaced. 
	 */
	public static void addCustomVersion(String version, URL url) throws IOException
	{
		if (version == null)
			throw new NullPointerException("version");
		if (url == null)
			throw new NullPointerException("url");
		
		// The database is built before put, so on IOException any existing mapping for version
		// stays in place.
		versions.put(version, new CachedDatabase(url, version));
	}

	
	private static void findDatabases() throws IOException
	{
		// Clears every entry, including versions added through addCustomVersion.
		versions.clear();
		
		// Looks for the UnicodeData packages and registers each version that has a
		// valid Unicode database...
		
		// Our valid protocols are either file or jar...
		URL db = UnicodeSupport.class.getResource(DEF_DATABASE_FOLDER);
		System.out.println(db);
		// The folder is resolved relative to this class's package. Only file and jar resources are
		// handled.
		if (db.getProtocol().equals("file"))
		{
			// File resource databases are easy to find - they're folders under the UnicodeData
			// folder. Find any folder that actually have ucd folders...
			File root = new File(URI.create(db.toString()));
			for (File f : root.listFiles())
			{
				if (isDatabaseFolder(f))
				{
					// Each version's folder name becomes its version string, and its data is read
					// from the ucd subfolder.
					URL verUrl = new File(f, "ucd").toURI().toURL();
					versions.put(f.getName(), new CachedDatabase(verUrl, f.getName()));
				}
			}
		}
		else if (db.getProtocol().equals("jar"))
		{
			// Jar resource databases are only a little more complicated. Remember that all folders
			// end with "/" in jar files.
			String[] parts = db.getPath().split("!/");
			
			// Example: the path "file:/x/app.jar!/pkg/UnicodeData" gives protocol "file" and jar
			// path "/x/app.jar".
			String jarProt = parts[0].substring(0, parts[0].indexOf(':'));
			if (!jarProt.equals("file"))
				throw new RuntimeException("Only local jar files (whose resource protocol is \"file\") are supported. Protocol \"" + jarProt + "\" is not supported.");
			
			String file = new File(URI.create(parts[0])).getPath();

			JarFile jf = new JarFile(file);
			
			Enumeration<JarEntry> entries = jf.entries();
			while (entries.hasMoreElements())
			{
			    JarEntry je = entries.nextElement();
			    if (!je.isDirectory())
			    	// We're only looking for directory entries...
			    	continue;
			    
			    // Expect parent to be named UnicodeData, pick up the directory name as we encounter it...
			    File f = new File(je.getName());
			    try
				{
				    // Example: the entry "pkg/UnicodeData/X/" has file name "X" and parent name
				    // "UnicodeData", so it registers version "X".
				    if ((f.getParentFile() != null) && f.getParentFile().getName().equals(DEF_DATABASE_FOLDER))
				    {
						String ver = f.getName();
						URL path = UnicodeSupport.class.getResource(DEF_DATABASE_FOLDER + "/" + ver + "/ucd");
						versions.put(ver, new CachedDatabase(path, ver));
				    }
				}
			    catch (Throwable t)
				{
			    	// Report exception for troubleshooting purposes, but don't halt handling of 
			    	// other possible entries...
			    	System.out.println("Error with jar entry " + je.getName());
			    	t.printStackTrace();
				}
			}
			jf.close();
		}
		else
		{
			throw new RuntimeException("Unsupported protocol " + db.getProtocol() + " encountered while searching for Unicode databases. Only file and jar protocols are supported.");
		}
	}
	

	private static boolean isDatabaseFolder(File f)
	{
		if (!f.isDirectory())
			return false;
		
		for (File f2 : f.listFiles())
			if (f2.isDirectory() && (f2.getName().equals("ucd")) )
				return true;
		
		return false;
	}

	
	/**
	 * Returns true if the value represents a Unicode code within Unicode planes 0-16.
	 * @param code - the value to test.
	 * @return True if the value is within the Unicode code range.
	 */
	public static boolean isUnicodeCodePoint(int code)
	{
		// Covers the 17 planes 0 through 16.
		if ( (code < 0) || (code > 0x10FFFF) )
			return false;
		
		return true;
	}
	
	
	/**
	 * If the code value is not within the Unicode codespace, this method throws 
	 * an exception. Otherwise, it returns normally.
	 * @param code - the code to test
	 * @throws IllegalArgumentException - if the code value is outside o the Unicode codespace 0x000000-0x10FFFF (inclusive).
	 */
	public static void assertIsUnicodeCodePoint(int code)
	{
		if (!isUnicodeCodePoint(code))
			throw new IllegalArgumentException(code + " is not within the Unicode code range (0x000000-0x10FFFF).");
	}
	
	
	/** Returns a list of all available Unicode version numbers. */
	public static List<String> versions()
	{
		return new Vector<String>(versions.keySet());
	}
	
	
	/** Returns the default version. Currently, this is 5.1.0. */
	public static UnicodeDatabase defaultVersion()
	{
		// This string must match a discovered folder name, or forVersion throws
		// IllegalArgumentException.
		return forVersion("5.1.0");
	}
	

	/** Restore all default built-in versions. */
	public static void resetVersions() throws IOException
	{
		findDatabases();
	}
	

	/** Returns true if this system supports the specified character set name.
	 *  Null or illegal names are reported as unsupported.
	 */
	public static boolean charsetIsSupported(String csName)
	{
		// Checked first because Charset.isSupported throws IllegalArgumentException on null. A
		// malformed name throws IllegalCharsetNameException, caught below.
		if (csName == null)
			return false;
		
		try
		{
			return Charset.isSupported(csName);
		}
		catch (IllegalCharsetNameException e)
		{
			return false;
		}
	}
	
}
