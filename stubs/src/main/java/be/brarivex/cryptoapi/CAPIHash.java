/*
 * Stand-in for the Windows CryptoAPI store bridge (be.brarivex.cryptoapi): the "MY" certificate store is
 * a PKCS#12 file named by the system property cryptoapi.p12, opened with the password in the system
 * property cryptoapi.password (default empty), e.g. -Dcryptoapi.p12=/tmp/pki/user.p12 -Dcryptoapi.password=1234.
 * Signing is done for real with the key of that file.
 */
package be.brarivex.cryptoapi;

import be.brarivex.nativecall.cryptoapi.CryptoAPIException;

import java.security.PrivateKey;
import java.security.Signature;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

/** A hash object bound to a private key, which signs a given hash value. */
public class CAPIHash {

    /** CRYPT_NOHASHOID: the hash value is signed as given, without the DigestInfo of its algorithm. */
    public static final int CRYPT_NOHASHOID = 1;

    private final PrivateKey key;
    private final String hashOid;

    CAPIHash(PrivateKey key, String hashOid) {
        this.key = key;
        this.hashOid = hashOid;
    }

    /**
     * Signs the hash value with PKCS#1 v1.5 padding. Without CRYPT_NOHASHOID in flags the value is
     * wrapped in the DigestInfo of the hash algorithm first. The signature comes in the usual
     * big-endian order.
     */
    public byte[] signHash(byte[] hash, int flags) throws CryptoAPIException {
        try {
            byte[] data = (flags & CRYPT_NOHASHOID) != 0 ? hash : new DigestInfo(
                    new AlgorithmIdentifier(new ASN1ObjectIdentifier(hashOid), DERNull.INSTANCE), hash).getEncoded();
            Signature sig = Signature.getInstance("NONEwithRSA");
            sig.initSign(key);
            sig.update(data);
            return sig.sign();
        } catch (Exception e) {
            throw new CryptoAPIException("CryptSignHash failed", e);
        }
    }
}
