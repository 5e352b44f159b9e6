/*
 * Stand-in for the Windows CryptoAPI store bridge (be.brarivex.cryptoapi): the "MY" certificate store is
 * a PKCS#12 file named by the system property cryptoapi.p12, opened with the password in the system
 * property cryptoapi.password (default empty), e.g. -Dcryptoapi.p12=/tmp/pki/user.p12 -Dcryptoapi.password=1234.
 * Signing is done for real with the key of that file.
 */
package be.brarivex.cryptoapi.provider;

import be.brarivex.cryptoapi.CAPICertificate;

import java.security.PrivateKey;

/** A private key of the store for the JCA; it cannot be exported and signs through CryptoAPIProvider. */
public class CryptoAPIPrivateKey implements PrivateKey {

    final CAPICertificate certificate;

    public CryptoAPIPrivateKey(CAPICertificate certificate, String pin) {
        this.certificate = certificate;
    }

    public String getAlgorithm() {
        return certificate.getX509Certificate().getPublicKey().getAlgorithm();
    }

    public String getFormat() {
        return null;
    }

    public byte[] getEncoded() {
        return null;
    }
}
