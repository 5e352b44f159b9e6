/*
 * Stand-in for the Windows CryptoAPI store bridge (be.brarivex.cryptoapi): the "MY" certificate store is
 * a PKCS#12 file named by the system property cryptoapi.p12, opened with the password in the system
 * property cryptoapi.password (default empty), e.g. -Dcryptoapi.p12=/tmp/pki/user.p12 -Dcryptoapi.password=1234.
 * Signing is done for real with the key of that file.
 */
package be.brarivex.cryptoapi;

import be.brarivex.nativecall.cryptoapi.CryptoAPIException;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** A certificate store; openMyStore() opens the user's personal ("MY") store. */
public class CAPIStore implements Iterable<CAPICertificate> {

    private final List<CAPICertificate> certificates = new ArrayList<CAPICertificate>();

    private CAPIStore(KeyStore ks, char[] password) throws Exception {
        for (String alias : Collections.list(ks.aliases()))
            if (ks.getCertificate(alias) != null)
                certificates.add(new CAPICertificate(ks, alias, password));
    }

    /** Opens the PKCS#12 file named by cryptoapi.p12. */
    public static CAPIStore openMyStore() throws CryptoAPIException {
        String file = System.getProperty("cryptoapi.p12");
        if (file == null)
            throw new CryptoAPIException("no CryptoAPI store here: system property cryptoapi.p12 is not set");
        char[] password = System.getProperty("cryptoapi.password", "").toCharArray();
        try (InputStream in = new FileInputStream(file)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, password);
            return new CAPIStore(ks, password);
        } catch (Exception e) {
            throw new CryptoAPIException("cannot open the store " + file, e);
        }
    }

    public Iterator<CAPICertificate> iterator() {
        return certificates.iterator();
    }
}
