/*
 * Stand-in for the Windows CryptoAPI store bridge (be.brarivex.cryptoapi): the "MY" certificate store is
 * a PKCS#12 file named by the system property cryptoapi.p12, opened with the password in the system
 * property cryptoapi.password (default empty), e.g. -Dcryptoapi.p12=/tmp/pki/user.p12 -Dcryptoapi.password=1234.
 * Signing is done for real with the key of that file.
 */
package be.brarivex.nativecall.cryptoapi;

/** Failure of a CryptoAPI call. */
public class CryptoAPIException extends Exception {

    public CryptoAPIException(String message) {
        super(message);
    }

    public CryptoAPIException(String message, Throwable cause) {
        super(message, cause);
    }
}
