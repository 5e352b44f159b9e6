/*
 * Checks LicensedFeature's name matching and LicenseCoverage, which wraps a comma-separated module
 * list. A feature covers its own trimmed name and any name below it after a dot, while an empty
 * name, ? and * cover nothing, and add merges two lists.
 */
package licence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.evsabex.ism.license.LicenseCoverage;
import es.evsabex.ism.license.LicensedFeature;

import org.junit.jupiter.api.Test;

/** Which features a licensed feature (and a licence's module list) covers. */
class LicensedFeatureTest {

    @Test
    void coversItselfAndDottedSubFeaturesOnly() {
        // Surrounding spaces are trimmed, so toString gives sig.
        LicensedFeature sig = new LicensedFeature(" sig ");
        assertEquals("sig", sig.toString());
        assertTrue(sig.covers("sig"));
        assertTrue(sig.covers("sig.pkcs7"));
        assertTrue(sig.covers("sig.ext.simple.nologo"));
        // signature shares the prefix sig but has no dot after it, so it is not covered, and a
        // sub-feature never covers its parent.
        assertFalse(sig.covers("signature"));
        assertFalse(sig.covers("auth"));
        assertFalse(new LicensedFeature("sig.pkcs7").covers("sig"));
    }

    @Test
    void emptyQuestionMarkAndWildcardCoverNothing() {
        // Empty, ? and * names cover nothing, not even themselves, and a null module list covers
        // nothing.
        assertFalse(new LicensedFeature("").covers(""));
        assertFalse(new LicensedFeature("?").covers("?"));
        assertFalse(new LicensedFeature("?").covers("sig"));
        assertFalse(new LicensedFeature("*").covers("sig"));
        assertFalse(new LicenseCoverage("?").covers("sig"));
        assertFalse(new LicenseCoverage(null).covers("sig"));
    }

    @Test
    void coverageOfAModuleList() {
        LicenseCoverage c = new LicenseCoverage("auth, sig.pkcs7");
        assertTrue(c.covers("sig.pkcs7"));
        // The queried name is trimmed as well.
        assertTrue(c.covers(" auth "));
        assertFalse(c.covers("sig"));
        assertFalse(c.covers("sig.xml"));
        // sig.pkcs7 is in both lists but counted once, so the merged list has 3 entries: auth,
        // sig.pkcs7 and crypt.
        LicenseCoverage both = c.add(new LicenseCoverage("sig.pkcs7,crypt"));
        assertTrue(both.covers("crypt"));
        assertEquals(3, both.toString().split(",").length);
    }

    @Test
    void equalityOnTheName() {
        // Equality and hashCode go by the trimmed name, so surrounding spaces make no difference.
        assertEquals(new LicensedFeature("sig"), new LicensedFeature(" sig"));
        assertEquals(new LicensedFeature("sig").hashCode(), new LicensedFeature("sig ").hashCode());
        assertFalse(new LicensedFeature("sig").equals(new LicensedFeature("sig.pkcs7")));
    }
}
