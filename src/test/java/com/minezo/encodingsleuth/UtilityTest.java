/*
 * Checks Utility's statistics helpers and the rules of EncodingSleuthLicense. It covers the normal
 * density, plain and peak-scaled, and the mean and both kinds of standard deviation. It also
 * covers building licences through the factory methods or from a License's atoms. The private
 * license helper turns name/value pairs into an ENCODINGSLEUTH_TEXT licence and signs it only when
 * given a key, so a test can compare signed and unsigned licences with the same atoms. Each test
 * that needs signing makes its own fresh key pair.
 */
package com.minezo.encodingsleuth;

import com.minezo.encodingsleuth.Utility.EncodingSleuthLicense;
import com.minezo.encodingsleuth.Utility.EncodingSleuthLicense.LicenseType;
import com.minezo.encodingsleuth.Utility.Product;
import com.minezo.licensing.License;
import com.minezo.licensing.LicenseAtom;
import com.minezo.licensing.Tools;

import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import junit.framework.TestCase;

public class UtilityTest extends TestCase {

    public void testStatistics() {
        // With mean 0 and standard deviation 1, the density at the mean is 1/sqrt(2π) ≈ 0.3989.
        assertEquals(0.3989, Utility.normalProbability(0, 0, 1, false), 1e-4);
        // With the last argument true the value at the mean is exactly 1, so the density is
        // divided by its peak.
        assertEquals(1.0, Utility.normalProbability(0, 0, 1, true), 1e-12);
        // One standard deviation from the mean, the peak-scaled value is exp(-1/2) ≈ 0.6065.
        assertEquals(0.6065, Utility.normalProbability(1, 0, 1, true), 1e-4);

        // These eight values sum to 40, giving a mean of 5, and their squared deviations sum to 9
        // + 3 + 0 + 4 + 16 = 32.
        List<Double> values = Arrays.asList(2.0, 4.0, 4.0, 4.0, 5.0, 5.0, 7.0, 9.0);
        assertEquals(5.0, Utility.mean(values));
        // With true the divisor is n, so the result is sqrt(32/8) = 2.
        assertEquals(2.0, Utility.stdev(values, true), 1e-12);
        // With false the divisor is n − 1, so the result is sqrt(32/7) ≈ 2.138.
        assertEquals(2.138, Utility.stdev(values, false), 1e-3);

        // An empty list is expected to give a mean of 0 rather than the result of dividing by a
        // count of zero.
        assertEquals(0.0, Utility.mean(new Vector<Double>()));
        // One value with the n − 1 divisor would divide by zero; the expected result is 0.
        assertEquals(0.0, Utility.stdev(Arrays.asList(3.0), false));
    }

    /** A licence with the ENCODINGSLEUTH_TEXT product and the given atoms, signed or not. */
    private static License license(PrivateKey key, String... atoms) throws Exception {
        License l = new License(Product.ENCODINGSLEUTH_TEXT.name(), "1");
        // Atoms come as name, value pairs, so an odd count leaves the last name without a value
        // and throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < atoms.length; i += 2)
            l.addAtom(new LicenseAtom(atoms[i], atoms[i + 1], true, false));
        // A null key leaves the licence unsigned, which isValid and createRuntimeLicense are
        // expected to reject below.
        if (key != null)
            l.sign(key);
        return l;
    }

    public void testLicenceTypes() throws Exception {
        // Trials must last at least 14 days, so 13 is expected to throw IllegalArgumentException.
        try {
            EncodingSleuthLicense.createTrialLicense(Product.ENCODINGSLEUTH_TEXT, "Ann", "ann@example.com", 13);
            fail("a trial shorter than 14 days");
        }
        catch (IllegalArgumentException e) {
        }
        EncodingSleuthLicense trial = EncodingSleuthLicense.createTrialLicense(Product.ENCODINGSLEUTH_TEXT, "Ann", "ann@example.com", 14);
        assertEquals(LicenseType.TRIAL, trial.getType());
        assertTrue(trial.getExpireDate().after(new Date()));
        // A trial has no organization, so its licensee text is just the user name in brackets.
        assertEquals("[Ann]", trial.getLicenseeText());

        EncodingSleuthLicense[] ls = {
            EncodingSleuthLicense.createIndividualLicense(Product.ENCODINGSLEUTH_TEXT, 1, "Ann", "ann@example.com", "Acme"),
            EncodingSleuthLicense.createSeatLicense(Product.ENCODINGSLEUTH_TEXT, 1, "Ann", "ann@example.com", "Acme", 5),
            EncodingSleuthLicense.createEnterpriseLicense(Product.ENCODINGSLEUTH_ALL, 1, "Ann", "ann@example.com", "Acme"),
        };
        for (EncodingSleuthLicense l : ls) {
            // Each licence is saved to text, parsed back with License.fromString and wrapped
            // again, so type, product and licensee must all survive the round trip.
            EncodingSleuthLicense read = new EncodingSleuthLicense(License.fromString(l.save(false, true)));
            assertEquals(l.getType(), read.getType());
            assertEquals(l.getProduct(), read.getProduct());
            assertTrue(read.isDesignTime());
            assertEquals("[Ann] at [Acme]", read.getLicenseeText());
        }
        assertEquals(5, ls[1].getSeats());

        // Without its seats atom a seat licence no longer passes the constructor's checks.
        ls[1].removeAtom("seats");
        try {
            new EncodingSleuthLicense(ls[1]);
            fail("a seat licence without seats");
        }
        catch (IllegalArgumentException e) {
        }
        try {
            // NONE is not an accepted licence type.
            new EncodingSleuthLicense(license(null, "type", "NONE", "organization", "Acme"));
            fail("an unknown type");
        }
        catch (IllegalArgumentException e) {
        }
    }

    /** isValid looks for a signature, not at whose it is. */
    public void testIsValid() throws Exception {
        PrivateKey key = Tools.generateKeyPair().getPrivate();
        String[] individual = { "type", "INDIVIDUAL", "licensedUser", "Ann", "email", "ann@example.com", "organization", "Acme" };

        // The same atoms fail unsigned and pass once signed.
        assertFalse(new EncodingSleuthLicense(license(null, individual)).isValid(Product.ENCODINGSLEUTH_TEXT));
        EncodingSleuthLicense signed = new EncodingSleuthLicense(license(key, individual));
        assertTrue(signed.isValid(Product.ENCODINGSLEUTH_TEXT));
        // A licence for the text product is not valid for ENCODINGSLEUTH_ALL.
        assertFalse(signed.isValid(Product.ENCODINGSLEUTH_ALL));

        // A trial whose expires atom is a date already past fails even though it is signed; dates
        // are written month/day/year, as in 12/31/45 below.
        EncodingSleuthLicense expired = new EncodingSleuthLicense(license(key, "type", "TRIAL", "licensedUser", "Ann",
                "email", "ann@example.com", "expires", "1/1/20"));
        assertFalse(expired.isValid(Product.ENCODINGSLEUTH_TEXT));
    }

    public void testRuntimeLicence() throws Exception {
        PrivateKey key = Tools.generateKeyPair().getPrivate();

        EncodingSleuthLicense design = new EncodingSleuthLicense(license(key, "type", "ENTERPRISE", "licensedUser", "Ann",
                "email", "ann@example.com", "organization", "Acme"));
        // A runtime licence made from an enterprise licence names only the organization and has no
        // expiry date.
        EncodingSleuthLicense runtime = design.createRuntimeLicense();
        assertTrue(runtime.isRunTime());
        assertEquals("Acme", runtime.getOrganization());
        assertEquals("[Acme]", runtime.getLicenseeText());
        assertNull(runtime.getExpireDate());
        try {
            // A RUNTIME licence cannot produce another runtime licence; IllegalStateException is
            // expected.
            new EncodingSleuthLicense(license(key, "type", "RUNTIME", "organization", "Acme")).createRuntimeLicense();
            fail("a runtime licence from a runtime licence");
        }
        catch (IllegalStateException e) {
        }

        // A trial has no organization, so its runtime licence takes the user name as organization
        // and keeps the trial's expiry date.
        EncodingSleuthLicense trial = new EncodingSleuthLicense(license(key, "type", "TRIAL", "licensedUser", "Ann",
                "email", "ann@example.com", "expires", "12/31/45"));
        runtime = trial.createRuntimeLicense();
        assertEquals("Ann", runtime.getOrganization());
        assertEquals(trial.getExpireDate(), runtime.getExpireDate());

        // An unsigned licence cannot produce a runtime licence either.
        try {
            new EncodingSleuthLicense(license(null, "type", "ENTERPRISE", "licensedUser", "Ann", "email", "ann@example.com",
                    "organization", "Acme")).createRuntimeLicense();
            fail("a runtime licence from an unsigned licence");
        }
        catch (IllegalStateException e) {
        }
    }
}
