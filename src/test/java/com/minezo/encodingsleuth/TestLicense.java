package com.minezo.encodingsleuth;

import com.minezo.encodingsleuth.Utility.EncodingSleuthLicense;
import com.minezo.encodingsleuth.Utility.Product;
import com.minezo.licensing.License;
import com.minezo.licensing.LicenseAtom;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Tests begin behind the licence check: this puts a RUNTIME licence into Utility's cache of
 * licences already judged, so it must run before EncodingSleuth or forVersion is first touched.
 */
public class TestLicense {

    @SuppressWarnings("unchecked")
    public static void install() throws Exception {
        // Keyed by ENCODINGSLEUTH_TEXT and its major version, the product Utility's check looks
        // up.
        License l = new License(Product.ENCODINGSLEUTH_TEXT.name(), Product.ENCODINGSLEUTH_TEXT.getMajorVersion());
        l.addAtom(new LicenseAtom("type", "RUNTIME", true, false));
        l.addAtom(new LicenseAtom("organization", "Tests", true, false));
        List<EncodingSleuthLicense> ls = new Vector<EncodingSleuthLicense>();
        ls.add(new EncodingSleuthLicense(l));

        // Reaches the private static field by name; renaming it makes every test fail with
        // NoSuchFieldException.
        Field f = Utility.class.getDeclaredField("licenses");
        f.setAccessible(true);
        ((Map<Product, List<EncodingSleuthLicense>>) f.get(null)).put(Product.ENCODINGSLEUTH_TEXT, ls);
    }
}
