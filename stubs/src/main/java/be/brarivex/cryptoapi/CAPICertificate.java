/*
 * Stand-in for the Windows CryptoAPI store bridge (be.brarivex.cryptoapi): the "MY" certificate store is
 * a PKCS#12 file named by the system property cryptoapi.p12, opened with the password in the system
 * property cryptoapi.password (default empty), e.g. -Dcryptoapi.p12=/tmp/pki/user.p12 -Dcryptoapi.password=1234.
 * Signing is done for real with the key of that file.
 */
package be.brarivex.cryptoapi;

import be.brarivex.nativecall.cryptoapi.CryptoAPIException;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/** A certificate of a store, with access to its private key when the store holds one. */
public class CAPICertificate {

    private final X509Certificate certificate;
    final KeyStore ks;
    final String alias;
    private final char[] password;

    CAPICertificate(KeyStore ks, String alias, char[] password) throws Exception {
        this.certificate = (X509Certificate) ks.getCertificate(alias);
        this.ks = ks;
        this.alias = alias;
        this.password = password;
    }

    CAPICertificate(X509Certificate certificate) {
        this.certificate = certificate;
        this.ks = null;
        this.alias = null;
        this.password = null;
    }

    public X509Certificate getX509Certificate() {
        return certificate;
    }

    /** The key is that of the store; the pin is not used (the store password opens it). */
    public CAPIPrivateKey getPrivateKey(String pin) throws CryptoAPIException {
        try {
            if (ks != null && ks.isKeyEntry(alias))
                return new CAPIPrivateKey((PrivateKey) ks.getKey(alias, password));
        } catch (Exception e) {
            throw new CryptoAPIException("cannot get the private key of " + alias, e);
        }
        throw new CryptoAPIException("no private key for " + certificate.getSubjectX500Principal());
    }
}
