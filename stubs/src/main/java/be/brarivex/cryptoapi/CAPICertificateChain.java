/*
 * Stand-in for the Windows CryptoAPI store bridge (be.brarivex.cryptoapi): the "MY" certificate store is
 * a PKCS#12 file named by the system property cryptoapi.p12, opened with the password in the system
 * property cryptoapi.password (default empty), e.g. -Dcryptoapi.p12=/tmp/pki/user.p12 -Dcryptoapi.password=1234.
 * Signing is done for real with the key of that file.
 */
package be.brarivex.cryptoapi;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/** The certification chain of a certificate, the certificate first. */
public class CAPICertificateChain {

    private final CAPICertificate[] chain;

    public CAPICertificateChain(CAPICertificate cert) throws Exception {
        Certificate[] certs = cert.ks == null ? null : cert.ks.getCertificateChain(cert.alias);
        if (certs == null) {
            chain = new CAPICertificate[] { cert };
        } else {
            chain = new CAPICertificate[certs.length];
            for (int i = 0; i < certs.length; i++)
                chain[i] = i == 0 ? cert : new CAPICertificate((X509Certificate) certs[i]);
        }
    }

    public CAPICertificate[] getCertificateChain() {
        return chain;
    }
}
