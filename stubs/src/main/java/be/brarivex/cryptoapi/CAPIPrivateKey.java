/*
 * Stand-in for the Windows CryptoAPI store bridge (be.brarivex.cryptoapi): the "MY" certificate store is
 * a PKCS#12 file named by the system property cryptoapi.p12, opened with the password in the system
 * property cryptoapi.password (default empty), e.g. -Dcryptoapi.p12=/tmp/pki/user.p12 -Dcryptoapi.password=1234.
 * Signing is done for real with the key of that file.
 */
package be.brarivex.cryptoapi;

import be.brarivex.nativecall.cryptoapi.CryptoAPIException;

import java.security.PrivateKey;

/** A private key handle of the store. */
public class CAPIPrivateKey {

    private final PrivateKey key;

    CAPIPrivateKey(PrivateKey key) {
        this.key = key;
    }

    /**
     * Creates a hash object for signing. algId is a CryptoAPI ALG_ID: CALG_SHA1 (0x8004),
     * CALG_SHA_256 (0x800c), CALG_SHA_384 (0x800d) or CALG_SHA_512 (0x800e).
     */
    public CAPIHash createHash(int algId) throws CryptoAPIException {
        switch (algId) {
        case 0x8004: return new CAPIHash(key, "1.3.14.3.2.26");
        case 0x800c: return new CAPIHash(key, "2.16.840.1.101.3.4.2.1");
        case 0x800d: return new CAPIHash(key, "2.16.840.1.101.3.4.2.2");
        case 0x800e: return new CAPIHash(key, "2.16.840.1.101.3.4.2.3");
        default: throw new CryptoAPIException("unsupported ALG_ID " + algId);
        }
    }
}
