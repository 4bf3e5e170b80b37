package com.minezo.encodingsleuth;

import com.minezo.encodingsleuth.Utility.EncodingSleuthLicense;
import com.minezo.encodingsleuth.Utility.Product;
import com.minezo.licensing.JarLicenser;
import com.minezo.licensing.Tools;

import java.io.File;
import java.io.IOException;
import java.security.PrivateKey;
import java.util.List;
import java.util.jar.JarFile;

/**
 * Command-line program for converting a design-time license into a
 * runtime-only license and adding the runtime license to a specified .jar file.
 * If no valid design-time license is found for the product, no runtime license
 * is created or inserted.
 */
public class RuntimeLicenser {

    /**
     * Private key for signing runtime licenses, or null if it could not be
     * loaded.
     */
    private static final PrivateKey runPrivKey;
    static {
        PrivateKey pk = null;
        try {
            // A failure here is caught rather than thrown, so the class still loads and runPrivKey
            // is left null.
            pk = Tools.getPrivateKey("PRIVATE_KEY_PLACEHOLDER");
        } catch(Exception e) {
            System.out.println("Failed to initialize private key for " +
                               "signing licenses.");
            pk = null;
        }

        runPrivKey = pk;
    }


    /**
     * Constant that indicates various error conditions.
     */
    public static enum Result {
        /** Runtime license successfully added to file. */
        SUCCESS,
        /** Systems error: Specified file not found. */
        FILE_NOT_FOUND,
        /** System error: Specified file is a directory. */
        FILE_IS_DIR,
        /** System error: The JAR file could not be accessed. */
        ERROR_ACCESS_JAR,
        /** Customer error: Failed to find valid design-time license. */
        NO_DESIGN_LICENSE,
        /** Error while trying to create or insert new runtime license. */
        ERROR_LICENSE
    }


    /**
     * Private constructor--methods are static, so instantiation is not allowed.
     */
    private RuntimeLicenser() {

    }


    /**
     * Main method, for inserting a runtime license into the specified JAR file.
     */
    public static void main(final String[] args) {

        // A wrong argument count prints usage and exits with status 0.
        if (2 != args.length) {
            printUsage();
            System.exit(0);
        }

        final File f = new File(args[0]);
        final Product product;
        try {
            // The name must match an enum constant exactly, including case. An unknown name makes
            // valueOf throw, and the program exits with status 1.
            product = Product.valueOf(args[1]);
        } catch (Exception e) {
            System.out.println(args[1] + " is not a valid product name.");
            System.exit(1);
            // This return is never reached at run time, but it lets the compiler treat product as
            // definitely assigned below.
            return;
        }

        final Result r = insertLicense(f, product);

        // Each outcome has its own message. FILE_IS_DIR, NO_DESIGN_LICENSE and SUCCESS go to
        // System.out, and the other errors go to System.err.
        if (r.equals(Result.FILE_IS_DIR)) {
            System.out.println("The file " + f.getAbsolutePath() +
                    " is a directory rather than a Java Archive (JAR) file.");
        } else if (r.equals(Result.FILE_NOT_FOUND)) {
            System.err.println("The specified file does not exist.");
        } else if (r.equals(Result.ERROR_ACCESS_JAR)) {
            System.err.println("An error occurred while trying to access the " +
                    "specified JAR file. There is probably a problem with the" +
                    " file format or permissions.");
        } else if (r.equals(Result.NO_DESIGN_LICENSE)) {
            System.out.println("Failed to find a valid design-time license " +
                               "for " + product + " major version " +
                               product.getMajorVersion() + ".");
        } else if (r.equals(Result.ERROR_LICENSE)) {
            System.err.println("Failed to sign runtime license, or to insert" +
                               " it into the specified JAR file.");
        } else if (r.equals(Result.SUCCESS)) {
            System.out.println("Successfully inserted new runtime license " +
                    "into " + f.getPath() + ".");
        }

        // The exit status is the Result ordinal, so SUCCESS exits with 0 and each error keeps its
        // position in the enum as its code. Reordering or inserting constants changes the codes
        // that callers see.
        System.exit(r.ordinal());
    }


    /**
     * Inserts a runtime license, for the specified product, into the specified
     * target file.
     *
     * @param f
     *            File to target.
     * @param product
     *            Product license to encode.
     * @return {@link Result} specifying the outcome.
     */
    public static Result insertLicense(final File f, final Product product) {
        // The existence check comes before the directory check, so a missing path reports
        // FILE_NOT_FOUND and never FILE_IS_DIR.
        if (!f.exists()) {
            return Result.FILE_NOT_FOUND;
        }

        if (f.isDirectory()) {
            return Result.FILE_IS_DIR;
        }

        JarFile jar = null;
        try {
            // Opening the archive here rejects files that exist but cannot be read as a JAR,
            // before any licenses are looked up.
            jar = new JarFile(f);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return Result.ERROR_ACCESS_JAR;
        }

        final List<EncodingSleuthLicense> licenses =
            EncodingSleuthLicense.findLicenses(product, true);

        EncodingSleuthLicense license = null;
        // The first license that is both valid for the product and design-time wins, and the rest
        // are ignored. An empty list leaves license null, which gives NO_DESIGN_LICENSE.
        for (final EncodingSleuthLicense l : licenses) {
            if (l.isValid(product) && l.isDesignTime()) {
                license = l;
                break;
            }
        }

        if (null != license && license.isValid(product)) {
            // The runtime license is derived from the chosen design-time license. It is signed
            // with runPrivKey when it is inserted.
            final EncodingSleuthLicense l2 = license.createRuntimeLicense();

            final JarLicenser jl = new JarLicenser();
            try {
                jl.setPrivateKey(runPrivKey);
                jl.insertLicense(l2, jar, true, false,
                        Utility.getLicensingClassFilter());
            } catch (Exception e) {
                e.printStackTrace();
                return Result.ERROR_LICENSE;
            }

            return Result.SUCCESS;
        }

        return Result.NO_DESIGN_LICENSE;
    }


    /**
     * Prints program usage to System.out.
     */
    private static void printUsage() {
        System.out.println("Usage:");
        System.out.println("  java " + RuntimeLicenser.class.getName() +
                " <path to jar> <product> ");
        System.out.println("");
        System.out.println("where ");
        System.out.println("  <path to jar> is the relative or absolute path " +
                "to the");
        System.out.println("     JAR file into which the license should " +
                "be inserted.");
        System.out.println("");
        System.out.println("  <product> is the name of the product to be " +
                "licensed");
        System.out.println("    (" + Product.ENCODINGSLEUTH_TEXT + " or " +
                Product.ENCODINGSLEUTH_ALL + ")");
        System.out.println("");
    }

}
