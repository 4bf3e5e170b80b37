/*
 * Checks whether a product is licensed and supplies a few statistics helpers. Licenses found on
 * disk or inside JARs are checked against one of two embedded public keys, wrapped as
 * EncodingSleuthLicense objects, filtered by isValid, and cached per Product. isLicensed drives
 * this. On the first request it fills the cache, prompts for a license if none was found, and
 * accepts a runtime license silently. A design-time license is accepted with a warning, and the
 * date of the last warning dialog is kept in a shared config object.
 */
package com.minezo.encodingsleuth;

import com.minezo.framework.config.ConfigRoot;
import com.minezo.framework.config.ConfigXml;
import com.minezo.licensing.JarLicenser;
import com.minezo.licensing.License;
import com.minezo.licensing.LicenseAtom;
import com.minezo.licensing.LicenseUI;
import com.minezo.licensing.LicenseValidator;
import com.minezo.licensing.Tools;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.security.PublicKey;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.jar.JarEntry;

import javax.swing.JOptionPane;

public class Utility {

	/**
	 * Config key under which isLicensed stores the last date it showed the design-time warning
	 * dialog, formatted with the default DateFormat.
	 */
	private static final String CONFIGPROP_LASTPROMPT_DEVLICENSEFORRUNTIME = "lastPrompt_UsingDevLicenseForRuntime";

	/**
	 * Represents an EncodingSleuth license and has static helper methods for building new
	 * licenses.
	 */
	protected static final class EncodingSleuthLicense extends License
	{
		/**
		 * Short US date format used both to write and to parse the expiry atom, so any expiry text
		 * must match this pattern to be read back.
		 */
		private static final DateFormat		df				= DateFormat.getDateInstance( DateFormat.SHORT,
																	Locale.US );

		/**
		 * Verifies design-time licenses, both the ones found outside JARs and the ones entered
		 * through the prompt. Null if the embedded key failed to decode.
		 */
		private static final PublicKey		designPubKey;
		/**
		 * Handed to the JarLicenser for licenses packaged inside JAR files. Null if the embedded
		 * key failed to decode.
		 */
		private static final PublicKey		runPubKey;

		/**
		 * Each key is decoded separately, so a failure in one leaves only that key null and does
		 * not stop the class from loading.
		 */
		static
		{
			PublicKey pk = null;
			try
			{
				pk = Tools.getPublicKey( "AAAAgQDEn1oLdFGuFprMNlbGymu6bYRSl7a9bwdPdjyLMLiLpzNrkS/"
						+ "XhF4EJiDGabIka6zCfBUevCwZwCjuyZqMcRSOC8eGvKDuQImNxRF0wreONRbCMR0"
						+ "il8cHPBCgcYP1il+Xahed6m2TGE+cvyG6CyRyS+btVydsjV0jfkrL96G/EwEAAQ==" );
			}
			catch ( Exception e )
			{
				pk = null;
			}

			designPubKey = pk;

			pk = null;
			try
			{
				pk = Tools.getPublicKey( "AAAAgQDaRJ7DichJF0cspyQaEYRGsUKJCXBE1yKNk4FasOMY6rlMJ/chp6I"
						+ "isN/ks+ELhx+1kFp4Qfzh8UrXUSfRhbHq+D49iqnPpoXymHybwGf1uZ3k4Qw9lbymi5SMf"
						+ "q1hSmD+uXfh1PpNHWSwczceb09TH7xTDPWNLEI3LPmB2vh1IwEAAQ==" );
			}
			catch ( Exception e )
			{
				pk = null;
			}

			runPubKey = pk;
		}

		public enum LicenseType
		{
			TRIAL,
			INDIVIDUAL,
			SEAT,
			ENTERPRISE,
			RUNTIME
		}

		/**
		 * Wraps an existing license and rejects it with IllegalArgumentException unless
		 * loadLicense finds the atoms its type requires; findLicenses and MyLicenseModifier both
		 * rely on that exception to skip unusable licenses.
		 */
		public EncodingSleuthLicense( License l )
		{
			super( l );

			if ( !loadLicense() )
			{
				throw new IllegalArgumentException( "l is not a valid " + getClass().getSimpleName() + "." );
			}
		}

		/**
		 * Used only by the static factories and createRuntimeLicense; it builds an unsigned
		 * license holding just the type atom, and callers add the other atoms.
		 */
		private EncodingSleuthLicense( String product, String majorVersion, LicenseType type )
		{
			super( product, majorVersion );

			setType( type );
		}

		private void setType( LicenseType type )
		{
			getAtom_Type( true ).setValue( type.toString() );
		}

		/**
		 * Checks that the atoms required by the license type are present. The getters throw when
		 * an atom is missing, because getAtom(false) returns null and getValue is then called on
		 * it, so each catch turns a missing atom into false.
		 */
		private boolean loadLicense()
		{
			LicenseAtom aType = getAtom_Type( false );
			if ( aType == null )
			{
				return false;
			}
			LicenseType type = null;
			try
			{
				// An unknown or empty type string leaves type null, which falls through every
				// branch to the final else and returns false.
				type = LicenseType.valueOf( aType.getValue() );
			}
			catch ( Exception e )
			{
				// Not a valid license type
			}

			// A trial license needs the user, the email, and an expiry that parses; INDIVIDUAL and
			// ENTERPRISE need user, organization and email; SEAT also needs a seat count that
			// parses as an int.
			if ( LicenseType.TRIAL.equals( type ) )
			{
				try
				{
					// Get license data.
					getLicenseUser();
					getEmail();
					if ( getExpireDate() == null )
					{
						return false;
					}
				}
				catch ( Exception e )
				{
					return false;
				}
			}
			else if ( LicenseType.INDIVIDUAL.equals( type ) )
			{
				try
				{
					// Get license data.
					getLicenseUser();
					getOrganization();
					getEmail();
				}
				catch ( Exception e )
				{
					return false;
				}
			}
			else if ( LicenseType.SEAT.equals( type ) )
			{
				try
				{
					// Get license data.
					getLicenseUser();
					getOrganization();
					getEmail();
					getSeats();
				}
				catch ( Exception e )
				{
					return false;
				}
			}
			else if ( LicenseType.ENTERPRISE.equals( type ) )
			{
				try
				{
					// Get license data.
					getLicenseUser();
					getOrganization();
					getEmail();
				}
				catch ( Exception e )
				{
					return false;
				}
			}
			else if ( LicenseType.RUNTIME.equals( type ) )
			{
				try
				{
					getOrganization();

					// A runtime license may have no expiry at all, but if the expiry atom exists,
					// its text must parse.
					if ( getAtom_Expiry( false ) != null && getExpireDate() == null )
					{
						return false;
					}
				}
				catch ( Exception e )
				{
					return false;
				}
			}
			else
			{
				return false;
			}

			return true;
		}

		public String getLicenseUser()
		{
			return getAtom_Licensee( false ).getValue();
		}

		public String getOrganization()
		{
			return getAtom_Organization( false ).getValue();
		}

		public String getEmail()
		{
			return getAtom_Email( false ).getValue();
		}

		public int getSeats()
		{
			// Throws NumberFormatException for non-numeric text, and NullPointerException when the
			// seats atom is absent.
			return Integer.parseInt( getAtom_Seats( false ).getValue() );
		}

		private LicenseAtom getAtom_Seats( boolean create )
		{
			return getAtomByName( "seats", create );
		}

		private LicenseAtom getAtom_Organization( boolean create )
		{
			return getAtomByName( "organization", create );
		}

		private LicenseAtom getAtom_Email( boolean create )
		{
			return getAtomByName( "email", create );
		}

		private LicenseAtom getAtom_Type( boolean create )
		{
			return getAtomByName( "type", create );
		}

		private LicenseAtom getAtom_Licensee( boolean create )
		{
			return getAtomByName( "licensedUser", create );
		}

		private LicenseAtom getAtom_Expiry( boolean create )
		{
			return getAtomByName( "expires", create );
		}

		/**
		 * With create false this returns null for a missing atom. With create true it adds an
		 * empty atom first, which lets the setters always get a non-null atom to write into.
		 */
		private LicenseAtom getAtomByName( String name, boolean create )
		{
			LicenseAtom a = getAtom( name );

			if ( a == null && create )
			{
				a = new LicenseAtom( name, "", true, false );
				addAtom( a );
			}

			return a;
		}

		/**
		 * Three checks, all of which must pass: the product is compatible, a signature is present,
		 * and the license has not expired.
		 */
		public boolean isValid( Product runningProduct )
		{
			try
			{
				// A Text-only license cannot unlock the Text+Binary product. Product.valueOf
				// throws for an unknown product name, and that exception is caught below as an
				// invalid license.
				if ( Product.ENCODINGSLEUTH_ALL.equals( runningProduct ) )
				{
					if ( Product.ENCODINGSLEUTH_TEXT.equals( Product.valueOf( getProduct() ) ) )
					{
						return false;
					}
				}
			}
			catch ( RuntimeException e )
			{
				return false;
			}

			if ( getSignature() == null )
			{
				return false;
			}

			Date expireDate = getExpireDate();
			// Because getExpireDate returns null both for an absent expiry atom and for one that
			// does not parse, a null date skips the time check.
			if ( expireDate != null )
			{
				// A license stays valid until the current time passes the parsed expiry instant,
				// which the short format sets to the start of that day.
				if ( Calendar.getInstance().getTime().compareTo( expireDate ) > 0 )
				{
					return false;
				}
			}

			return true;
		}

		/**
		 * Returns null when the expiry atom is absent or its text does not match df.
		 */
		public Date getExpireDate()
		{
			try
			{
				return df.parse( getAtom_Expiry( false ).getValue() );
			}
			catch ( Exception e )
			{
				return null;
			}
		}

		/**
		 * Throws when the type atom is missing or unknown; instances built through the
		 * constructors above always hold a valid type.
		 */
		public LicenseType getType()
		{
			return LicenseType.valueOf( getAtom_Type( false ).getValue() );
		}

		/**
		 * Builds display text. For example, user "Ann" and organization "Acme" give "[Ann] at
		 * [Acme]", and a missing atom drops its part.
		 */
		public String getLicenseeText()
		{
			String organization = null;
			try
			{
				organization = getOrganization();
			}
			catch ( RuntimeException e )
			{
			}

			String licenseUser = null;
			try
			{
				licenseUser = getLicenseUser();
			}
			catch ( RuntimeException e )
			{
			}

			if ( licenseUser != null && organization != null )
			{
				return "[" + licenseUser + "] at [" + organization + "]";
			}
			else if ( licenseUser != null )
			{
				return "[" + licenseUser + "]";
			}
			else if ( organization != null )
			{
				return "[" + organization + "]";
			}
			else
			{
				return "[unknown] at [unknown]";
			}
		}

		/**
		 * Looks up licenses for the product twice, once with its major version and once without,
		 * and merges the results by URL. Each license is checked against the key that suits where
		 * it was found and is kept only if it wraps as an EncodingSleuthLicense.
		 */
		public static List<EncodingSleuthLicense> findLicenses( Product product, boolean designTime )
		{
			if ( product == null )
			{
				throw new NullPointerException( "product" );
			}

			Vector<EncodingSleuthLicense> result = new Vector<EncodingSleuthLicense>();

			// Find all licenses that match this product.
			EncodingSleuthLicense esl = null;
			Map<URL, License> licenses = Tools.findLicenses( product.name(), product.getMajorVersion(), null, null,
					true, true );
			// putAll means that, for any URL returned by both searches, the license from the
			// search without a version wins.
			licenses.putAll( Tools.findLicenses( product.name(), null, null, null, true, true ) );

			JarLicenser jl = new JarLicenser();
			// One licenser, holding the runtime key, is reused for every JAR URL in the loop.
			jl.setPublicKey( runPubKey );

			for ( URL url : licenses.keySet() )
			{
				License l = licenses.get( url );
				PublicKey key = null;
				boolean isJl = false;

				try
				{
					// Verify signature, if design-time.
					if ( url.getProtocol().equals( "jar" ) )
					{
						// This is a runtime license inside a JAR file. Verify with the JarLicenser.
						isJl = true;
						// For a JAR URL, the license already read from the map is replaced by the
						// one the JarLicenser returns, and the licenser does its own checking with
						// the runtime key and the class filter.
						key = runPubKey;
						l = jl.getLicense( product.name(), product.getMajorVersion(), null, null,
								getLicensingClassFilter() );
					}
					else
					{
						key = designPubKey;
					}

					// A null from the JarLicenser means no acceptable runtime license. A file
					// license whose signature fails the design key is skipped, and so is any
					// license that throws during these checks.
					if ( isJl && l == null )
					{
						continue;
					}
					else if ( !isJl )
					{
						if ( !l.verify( key ) )
						{
							continue;
						}
					}
				}
				catch ( Exception e )
				{
					continue;
				}

				try
				{
					esl = new EncodingSleuthLicense( l );

					// A runtime search (designTime false) keeps design-time licenses and every JAR
					// license. A design-time search keeps only design-time licenses that came from
					// outside a JAR.
					if ( !designTime && ( esl.isDesignTime() || isJl ) )
					{
						result.add( esl );
					}
					else if ( designTime && !isJl && esl.isDesignTime() )
					{
						result.add( esl );
					}
				}
				catch ( IllegalArgumentException e )
				{
					// Not a valid EncodingSleuth license. Skip.
				}
			}

			return result;
		}

		/**
		 * Derives an unsigned runtime license that carries the same product, version and expiry.
		 * It requires this license to be valid for its own product and to be design-time.
		 */
		public EncodingSleuthLicense createRuntimeLicense()
		{
			if ( !isValid( Product.valueOf( getProduct() ) ) )
			{
				throw new IllegalStateException(
						"This license cannot be used to create a runtime license because it is not valid." );
			}

			if ( isRunTime() )
			{
				throw new IllegalStateException(
						"This license cannot be used to create a runtime license because it not a design-time license." );
			}

			EncodingSleuthLicense l = new EncodingSleuthLicense( getProduct(), getVersion(), LicenseType.RUNTIME );
			// The runtime license carries one identifying string, taken from getRuntimeOrg.
			l.setOrganization( getRuntimeOrg() );
			l.setExpireDate( getExpireDate() );

			return l;
		}

		/**
		 * Picks an identity in order of preference: organization, then licensed user, then email,
		 * then the placeholder text.
		 */
		private String getRuntimeOrg()
		{
			String organization = null;
			try
			{
				organization = getOrganization();
			}
			catch ( RuntimeException e )
			{
			}

			String licenseUser = null;
			try
			{
				licenseUser = getLicenseUser();
			}
			catch ( RuntimeException e )
			{
			}

			if ( organization != null )
			{
				return organization;
			}
			else if ( licenseUser != null )
			{
				return licenseUser;
			}
			else
			{
				String email = getEmail();
				if ( email != null )
				{
					return email;
				}
				else
				{
					return "[unidentified]";
				}
			}
		}

		/**
		 * A trial has no version, so version-specific lookups do not match it. Its expiry is set
		 * to the current time plus the given number of days.
		 */
		public static EncodingSleuthLicense createTrialLicense( Product product, String licensee, String email, int days )
		{
			if ( product == null )
			{
				throw new NullPointerException( "product" );
			}
			if ( licensee == null )
			{
				throw new NullPointerException( "licensedUser" );
			}
			if ( email == null )
			{
				throw new NullPointerException( "email" );
			}
			// Any period shorter than fourteen days is rejected; for example, days 13 throws and
			// days 14 is accepted.
			if ( days < 14 )
			{
				throw new IllegalArgumentException( "days must be >=14" );
			}

			EncodingSleuthLicense l = new EncodingSleuthLicense( product.toString(), null, LicenseType.TRIAL );
			l.setLicenseUser( licensee );
			l.setEmail( email );

			Calendar c = Calendar.getInstance();
			// Calendar.add carries into later months and years, so adding 30 days near the end of
			// a year yields a date early in the next one.
			c.add( Calendar.DAY_OF_YEAR, days );
			l.setExpireDate( c.getTime() );

			return l;
		}

		private void setLicenseUser( String licensee )
		{
			getAtom_Licensee( true ).setValue( licensee );
		}

		/**
		 * A null date removes the expiry atom, so the license has no expiry. getAtom_Expiry(true)
		 * makes sure an atom exists whose name can be passed to removeAtom.
		 */
		private void setExpireDate( Date date )
		{
			LicenseAtom a = getAtom_Expiry( true );
			if ( date == null )
			{
				removeAtom( a.getName() );
			}
			else
			{
				a.setValue( df.format( date ) );
			}
		}

		private void setEmail( String email )
		{
			getAtom_Email( true ).setValue( email );
		}

		private void setOrganization( String org )
		{
			getAtom_Organization( true ).setValue( org );
		}

		public static EncodingSleuthLicense createIndividualLicense( Product product, int majVersion, String licensee,
				String email, String organization )
		{
			if ( product == null )
			{
				throw new NullPointerException( "product" );
			}
			if ( licensee == null )
			{
				throw new NullPointerException( "licensee" );
			}
			if ( email == null )
			{
				throw new NullPointerException( "email" );
			}

			EncodingSleuthLicense l = new EncodingSleuthLicense( product.toString(), String.valueOf( majVersion ),
					LicenseType.INDIVIDUAL );

			l.setLicenseUser( licensee );
			l.setOrganization( organization );
			l.setEmail( email );

			return l;
		}

		/**
		 * The seat count is stored as decimal text, which getSeats parses back; its value is not
		 * range-checked here.
		 */
		public static EncodingSleuthLicense createSeatLicense( Product product, int majVersion, String licensee,
				String email, String organization, int seats )
		{
			if ( product == null )
			{
				throw new NullPointerException( "product" );
			}
			if ( licensee == null )
			{
				throw new NullPointerException( "licensee" );
			}
			if ( email == null )
			{
				throw new NullPointerException( "email" );
			}
			if ( organization == null )
			{
				throw new NullPointerException( "organization" );
			}

			EncodingSleuthLicense l = new EncodingSleuthLicense( product.toString(), String.valueOf( majVersion ),
					LicenseType.SEAT );

			l.getAtom_Licensee( true ).setValue( licensee );
			l.getAtom_Organization( true ).setValue( organization );
			l.getAtom_Email( true ).setValue( email );
			l.getAtom_Seats( true ).setValue( String.valueOf( seats ) );

			return l;
		}

		public static EncodingSleuthLicense createEnterpriseLicense( Product product, int majVersion, String licensee,
				String email, String organization )
		{
			if ( product == null )
			{
				throw new NullPointerException( "product" );
			}
			if ( licensee == null )
			{
				throw new NullPointerException( "licensee" );
			}
			if ( email == null )
			{
				throw new NullPointerException( "email" );
			}
			if ( organization == null )
			{
				throw new NullPointerException( "organization" );
			}

			EncodingSleuthLicense l = new EncodingSleuthLicense( product.toString(), String.valueOf( majVersion ),
					LicenseType.ENTERPRISE );

			l.setLicenseUser( licensee );
			l.setOrganization( organization );
			l.setEmail( email );

			return l;
		}

		/**
		 * Throws, through getType, when the type atom is missing; isDesignTime is simply its
		 * negation.
		 */
		public boolean isRunTime()
		{
			return getType().equals( LicenseType.RUNTIME );
		}

		public boolean isDesignTime()
		{
			return !isRunTime();
		}
	}

	/**
	 * The enum constant name is the product key for license lookups, and majorVersion is the
	 * version used in the version-specific lookup.
	 */
	public enum Product
	{
		ENCODINGSLEUTH_ALL( "EncodingSleuth Text+Binary", "support@vendor.example", "1" ),
		ENCODINGSLEUTH_TEXT( "EncodingSleuth Text", "support@vendor.example", "1" );

		private String	displayName;
		private String	supportEmail;
		private String	majorVersion;

		private Product( String displayName, String supportEmail, String majorVersion )
		{
			this.displayName = displayName;
			this.supportEmail = supportEmail;
			this.majorVersion = majorVersion;
		}

		public final String getDisplayName()
		{
			return displayName;
		}

		public final String getSupportEmail()
		{
			return supportEmail;
		}

		public String getMajorVersion()
		{
			return majorVersion;
		}
	}

	/**
	 * Adapts an InputStream to the channel interface that readString uses, and reads it one byte
	 * at a time.
	 */
	static class InputStreamChannel implements ReadableByteChannel
	{
		private InputStream		is;
		private Object			syncObj	= new Object();
		private boolean			isClosed;

		public InputStreamChannel( InputStream is )
		{
			this.is = is;
			isClosed = false;
		}

		/**
		 * Fills dst until it has no room or the stream ends. At the end of the stream this returns
		 * 0 rather than -1, and readString treats a 0 as the end of input.
		 */
		public int read( ByteBuffer dst ) throws IOException
		{
			int c;
			int read = 0;

			if ( isClosed )
			{
				throw new ClosedChannelException();
			}

			while ( dst.hasRemaining() )
			{
				if ( ( c = is.read() ) == -1 )
				{
					break;
				}

				read++;
				dst.put( ( byte ) c );
			}

			return read;
		}

		/**
		 * Only marks the channel closed so later reads throw ClosedChannelException; the wrapped
		 * stream is left open.
		 */
		public void close() throws IOException
		{
			synchronized ( syncObj )
			{
				isClosed = true;
			}
		}

		public boolean isOpen()
		{
			synchronized ( syncObj )
			{
				return !isClosed;
			}
		}
	}

	/**
	 * Passed to LicenseUI.prompt to judge a license the user enters. It accepts the license only
	 * if it wraps as an EncodingSleuthLicense, passes isValid for the product, and verifies
	 * against the design key.
	 */
	private static class MyLicenseModifier implements LicenseValidator
	{

		private Product	product;

		public MyLicenseModifier( Product product )
		{
			this.product = product;
		}

		/**
		 * The license is left unchanged.
		 */
		public void modifyLicense( License l )
		{
		}

		public LicenseValidationResult validate( License l )
		{
			try
			{
				EncodingSleuthLicense l2 = new EncodingSleuthLicense( l );
				if ( l2.isValid( product ) && l.verify( EncodingSleuthLicense.designPubKey ) )
				{
					return LicenseValidationResult.VALID;
				}
			}
			catch ( IllegalArgumentException e )
			{
			}
			catch ( Exception e )
			{
			}

			return LicenseValidationResult.LICENSE_NOT_VALID;
		}
	}

	/**
	 * Cache of valid licenses by product. The presence of a key, even one mapped to an empty list,
	 * tells isLicensed that the product has been requested before.
	 */
	private static HashMap<Product, List<EncodingSleuthLicense>>	licenses							= new HashMap<Product, List<EncodingSleuthLicense>>();

	/**
	 * Persistent settings store, used only for the date of the last design-time warning.
	 */
	private static ConfigRoot																		config								= new ConfigXml(
																															"EncodingSleuth",
																															null );

	private Utility()
	{
	}

	/**
	 * A runtime license returns true at once. A design-time license returns true, and on the first
	 * request also prints a warning and may show a dialog. Returns false when the list has no
	 * license of either kind.
	 */
	static boolean isLicensed( Product product )
	{
		boolean firstRequest = !licenses.containsKey( product );
		if ( firstRequest )
		{
			cacheLicenses( product );
		}

		List<EncodingSleuthLicense> ls = licenses.get( product );
		// The license prompt runs only on the first request and only when nothing was found, so
		// later calls return false without asking again.
		if ( firstRequest && ls.size() == 0 )
		{
			promptForLicense( product );
		}

		// Read again because promptForLicense may have replaced the cached list through
		// cacheLicenses.
		ls = licenses.get( product );

		EncodingSleuthLicense dev = null;
		// If several design-time licenses are present, the last one in the list is the one named
		// in the warning.
		for ( EncodingSleuthLicense l : ls )
		{
			if ( l.isRunTime() )
			{
				return true;
			}
			else if ( l.isDesignTime() )
			{
				dev = l;
			}
		}

		if ( dev == null )
		{
			System.out.println( "No valid licenses found." );
			return false;
		}

		// Running under a design-time license: warn the user, showing the dialog at most once a day.
		if ( firstRequest )
		{
			boolean prompt = false;
			Calendar last = Calendar.getInstance();
			Calendar now = Calendar.getInstance();
			DateFormat df = DateFormat.getDateInstance();
			String sLastPrompt = config.getProperty( CONFIGPROP_LASTPROMPT_DEVLICENSEFORRUNTIME, "" );

			// A non-empty stored date compares greater than the empty string. An empty value means
			// no prompt has been recorded yet, so a prompt is due.
			if ( sLastPrompt.compareTo( "" ) > 0 )
			{
				try
				{
					last.setTime( df.parse( sLastPrompt ) );
					// A prompt is due when the year, month or day differs from today. A stored
					// date that fails to parse also counts as due.
					if ( last.get( Calendar.YEAR ) != now.get( Calendar.YEAR ) )
					{
						prompt = true;
					}
					else if ( last.get( Calendar.MONTH ) != now.get( Calendar.MONTH ) )
					{
						prompt = true;
					}
					else if ( last.get( Calendar.DAY_OF_MONTH ) != now.get( Calendar.DAY_OF_MONTH ) )
					{
						prompt = true;
					}
				}
				catch ( Exception e )
				{
					prompt = true;
				}
			}
			else
			{
				prompt = true;
			}

			String msg = 
			      "The " + product.getDisplayName() + " runtime component by Example Vendor, Inc. \r\n"
					+ "is running under a design-time license assigned to " + dev.getLicenseeText() + ".\r\n\r\n"
					+ "If you are not this entity, please send a request to " + product.getSupportEmail() + " for \r\n"
					+ "assistance in resolving this issue. \r\n\r\n"
					+ "If you are this entity, you may use the developer tools to create a runtime license \r\n"
					+ "for EncodingSleuth.";

			// The warning goes to standard error on every first request, even when the dialog is
			// not shown.
			System.err.println( msg );

			if ( prompt )
			{
				// The date is saved before the dialog is shown, so today's date is already stored
				// by the time the dialog appears.
				config.setProperty( CONFIGPROP_LASTPROMPT_DEVLICENSEFORRUNTIME, df.format( now.getTime() ) );
				config.save();

				JOptionPane.showMessageDialog( null, msg, "Software Developer License", JOptionPane.WARNING_MESSAGE );
			}
		}

		return true;
	}

	/**
	 * Loads the license agreement for the default locale's country, shows the license prompt, and
	 * saves the license that is returned. Any exception, such as one from a license that does not
	 * wrap, ends the method silently and leaves the cache as it was.
	 */
	private static void promptForLicense( Product product )
	{
		try
		{
			Locale lc = Locale.getDefault();
			InputStream is = Utility.class.getResourceAsStream( "/license agreements/EncodingSleuth License_"
					+ lc.getCountry() + ".htm" );
			// Falls back to the EN agreement when no agreement exists for the locale's country.
			if ( is == null )
			{
				is = Utility.class.getResourceAsStream( "/license agreements/EncodingSleuth License_EN.htm" );
			}

			if ( is == null )
			{
				System.err.println( "The license agreement could not be found. EncodingSleuth is not licensed." );
				return;
			}

			String agreement = readString( is, Charset.forName( "UTF-8" ) );

			LicenseUI ui = LicenseUI.prompt( product.displayName, EncodingSleuthLicense.designPubKey, agreement,
					new MyLicenseModifier( product ) );

			// Save the license entered by the user.
			License l = ui.getLicense();
			EncodingSleuthLicense license = new EncodingSleuthLicense( l );
			// On success the cache is rebuilt from disk so the new license is found. On failure
			// the user is told the folder and file name for saving it manually.
			if ( !Tools.saveLicense( license, null ) )
			{
				// Couldn't save the license.
				System.out.println( "Failed to save license to the file system." );
				System.out.println( "You may save the license file manually in you home directory in a folder named ."
						+ Tools.getConfigFolder()
						+ ". Name the file "
						+ Tools.getLicenseFileName( l.getProduct(), l.getVersion() )
						+ " and make sure it is encoded as UTF-8." );
			}
			else
			{
				cacheLicenses( product );
			}

		}
		catch ( Exception e )
		{
		}
	}

	/**
	 * Decodes the whole stream with the given charset through fixed 10240-unit buffers. Bytes left
	 * undecoded at the end of one pass are carried into the next pass by compact.
	 */
	private static String readString( InputStream is, Charset cs ) throws IOException
	{
		// Setting the limit to zero makes the buffer start empty, so the first compact leaves it
		// ready for writing with nothing carried over.
		ByteBuffer bytes = ByteBuffer.allocate( 10240 );
		bytes.limit( 0 );

		CharBuffer chars = CharBuffer.allocate( 10240 );
		chars.limit( 0 );

		StringBuilder content = new StringBuilder();

		ReadableByteChannel chan = new InputStreamChannel( is );
		boolean endOfInput = false;

		CharsetDecoder dec = cs.newDecoder();

		do
		{
			bytes.compact();

			// InputStreamChannel returns 0 only at the end of the stream, because the byte buffer
			// always has room after compact.
			if ( chan.read( bytes ) == 0 )
			{
				endOfInput = true;
			}

			bytes.flip();
			chars.compact();
			CoderResult cr = dec.decode( bytes, chars, endOfInput );
			// At the end of input, the loop runs again if the char buffer was filled completely,
			// so that decoded output still pending is drained in another pass.
			endOfInput = endOfInput && chars.hasRemaining();
			chars.flip();

			if ( cr.isError() )
			{
				throw new CharacterCodingException();
			}

			content.append( chars.toString() );

			// Empties the char buffer after its contents are appended, so the next compact starts
			// from nothing.
			chars.limit( 0 );
		}
		while ( !endOfInput );

		return content.toString();
	}

	/**
	 * Searches for runtime-usable licenses and keeps those that pass isValid for this product.
	 */
	private static void cacheLicenses( Product product )
	{
		List<EncodingSleuthLicense> lics = EncodingSleuthLicense.findLicenses( product, false );

		Vector<EncodingSleuthLicense> validLics = new Vector<EncodingSleuthLicense>();
		// The empty list is stored before filling, so the product counts as requested even if no
		// license qualifies.
		licenses.put( product, validLics );
		for ( EncodingSleuthLicense l : lics )
		{
			if ( l.isValid( product ) )
			{
				validLics.add( l );
			}
		}
	}

	/**
	 * Calculates the normal (Gaussian) probability density of x for the specified {@code mean} and
	 * {@code standard deviation}. When {@code normalize} is set to true the result is scaled so that
	 * x equal to the mean yields 1.
	 */
	public static double normalProbability( double x, double mean, double stdev, boolean normalize )
	{
		double invSqrtTwoPi = 1 / Math.sqrt( 2 * Math.PI );
		double normal = 0;

		if ( normalize )
		{
			// To normalize our results for a more friendly display, we will make use of the fact that
			// a normal distribution can be modeled by GAUSSIAN_NORMAL = [NORMAL_DISTRIBUTION] * (1 / [NORMAL_DISTRIBUTION(meanValue)])
			// For this situation we will build a percentage that provides a much more understandable value for
			// the display such that the mean value will always return 1.
			normal = 1 / normalProbability( mean, mean, stdev, false );
		}

		// For example, with x 1, mean 0 and stdev 1, the density is about 0.3989 times e^-0.5,
		// which is about 0.242; normalized, it becomes e^-0.5, which is about 0.607.
		double prob = ( invSqrtTwoPi / stdev ) * Math.exp( - ( Math.pow( ( x - mean ), 2 ) / ( 2 * Math.pow( stdev, 2 ) ) ) );

		if ( normalize )
		{
			prob *= normal;
		}

		return prob;
	}

	/**
	 * Calculates the mean value from the provided data set.
	 */
	public static double mean( List<Double> list )
	{
		// An empty list gives 0 instead of dividing by zero.
		if ( list.size() == 0 )
		{
			return 0;
		}

		double total = 0;
		for ( Double d : list )
		{
			total += d;
		}

		return total / list.size();
	}

	/**
	 * Calculates the stdev for the specified list of data. The returned value is the
	 * standard deviation calculated under the context of a sample or population depending on the setting
	 * provided by the {@code pop} parameter.
	 * 
	 * @param list 			A {@link List} of {@link Double} data elements
	 * @param pop			{@code true} calculate the stdev under the context of a {@code population data set}, {@code false}
	 * 						calculate the stdev under the context of a {@code sample data set}
	 * @return				The standard deviation associated with {@code list}
	 */
	public static double stdev( List<Double> list, boolean pop )
	{
		// A list with fewer than two values gives 0. A sample deviation would divide by zero for a
		// single value.
		if ( list.size() < 2 )
		{
			return 0;
		}

		double mean = mean( list );
		double v = 0;

		for ( Double d : list )
		{
			v += Math.pow( d - mean, 2 );
		}

		// For [2,4,4,4,5,5,7,9] the mean is 5 and the squared deviations sum to 32, giving 32/8=4,
		// so the population deviation is 2. The sample variance is 32/7≈4.571, so the sample
		// deviation is ≈2.138.
		if ( pop )
		{
			// Population
			v = v / list.size();
		}
		else
		{
			// Sample
			v = v / ( list.size() - 1 );
		}

		return Math.sqrt( v );
	}

	/**
	 * Given to the JarLicenser in findLicenses to choose which JAR entries the runtime license
	 * check covers.
	 */
	static JarLicenser.ClassFilter getLicensingClassFilter()
	{
		return licensingClassFilter;
	}

	/**
	 * Classes under com/minezo/ are excluded from the JAR licensing check. All other
	 * entries are included.
	 */
	private static final JarLicenser.ClassFilter	licensingClassFilter	= new JarLicenser.ClassFilter()
																			{

																				public boolean includeClass( JarEntry entry )
																				{
																					// The match is on the entry's path, so any class
																					// whose path starts with the same top-level package
																					// prefix as this class is excluded.
																					return !entry.getName()
																							.startsWith(
																									"com/minezo/" );
																				}
																			};

}
