/*
 * Checks LicenseProperties directly. It covers how the machine list, the Calendar unit and a count
 * give the expiry, which durations a licence for any machine accepts, and whether the text form
 * reads back equal. The make helper fixes creation at now and every field except machines, unit
 * and count.
 */
package licence;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.evsabex.ism.license.LicenseException;
import es.evsabex.ism.license.LicenseProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Duration rules of licence properties: a licence for any machine ("*") is short and never unlimited. */
class LicensePropertiesTest {

    /**
     * A single * entry marks a licence for any machine.
     */
    static final List<String> ANY = Collections.singletonList("*");
    static final List<String> MACS = Arrays.asList("AA-BB-CC-DD-EE-FF", "11-22-33-44-55-66");

    /**
     * units is a Calendar field constant and duration is a count of that unit.
     */
    static LicenseProperties make(List<String> macs, int units, int duration) throws LicenseException {
        return new LicenseProperties(new Date(), units, duration, macs, "sig", "Test product", "XXXX-XXXX-XXXX-XXXX");
    }

    @Test
    void universalLicenceIsLimitedInTime() {
        // For * the limits found here: 31 days and 6 months are accepted, while 32 days, 7 months,
        // 1 year and a count of 0 are refused.
        assertDoesNotThrow(() -> make(ANY, Calendar.DAY_OF_YEAR, 31));
        assertDoesNotThrow(() -> make(ANY, Calendar.MONTH, 6));
        LicenseException e = assertThrows(LicenseException.class, () -> make(ANY, Calendar.DAY_OF_YEAR, 32));
        assertEquals("Incorrect duration for universal license (32)", e.getMessage());
        assertThrows(LicenseException.class, () -> make(ANY, Calendar.MONTH, 7));
        assertThrows(LicenseException.class, () -> make(ANY, Calendar.YEAR, 1));
        assertThrows(LicenseException.class, () -> make(ANY, Calendar.MONTH, 0));
    }

    @Test
    void machineLicenceMayNeverExpire() throws Exception {
        // With named machines, a count of 0 is accepted and gives the never-expiry marker instead
        // of a date.
        LicenseProperties p = make(MACS, Calendar.MONTH, 0);
        assertEquals(LicenseProperties.EXPIRY_NEVER, p.getProperty(LicenseProperties.EXPIRY));
        // The MAC list is stored joined with a comma and a space.
        assertEquals("AA-BB-CC-DD-EE-FF, 11-22-33-44-55-66", p.getProperty(LicenseProperties.MAC));
        Calendar in999Years = new GregorianCalendar();
        in999Years.add(Calendar.YEAR, 999);
        // The date used for never lies more than 999 years ahead.
        assertTrue(p.getExpiryDate().after(in999Years.getTime()));
    }

    @Test
    void expiryIsCreationPlusDuration() throws Exception {
        // Creation is cut to whole seconds, for example 1234567 ms becomes 1234000, so the
        // comparison after the text round trip does not depend on milliseconds.
        Date creation = new Date((System.currentTimeMillis() / 1000) * 1000);
        LicenseProperties p = new LicenseProperties(creation, Calendar.YEAR, 5, MACS, "sig", "Test product", "XXXX-XXXX-XXXX-XXXX");
        Calendar expected = Calendar.getInstance();
        expected.setTime(creation);
        expected.add(Calendar.YEAR, 5);
        assertEquals(expected.getTime(), p.getExpiryDate());
        assertEquals(LicenseProperties.CURRENT_VERSION, p.getProperty(LicenseProperties.VERSION));

        // the properties survive their text form
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // serialize gives an InputStream, which is copied into bytes and parsed again by the
        // stream constructor.
        p.serialize().transferTo(out);
        LicenseProperties back = new LicenseProperties(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(p, back);
        assertEquals(expected.getTime(), back.getExpiryDate());
    }
}
