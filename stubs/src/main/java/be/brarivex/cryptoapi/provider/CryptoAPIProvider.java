/*
 * Stand-in for the Windows CryptoAPI store bridge (be.brarivex.cryptoapi): the "MY" certificate store is
 * a PKCS#12 file named by the system property cryptoapi.p12, opened with the password in the system
 * property cryptoapi.password (default empty), e.g. -Dcryptoapi.p12=/tmp/pki/user.p12 -Dcryptoapi.password=1234.
 * Signing is done for real with the key of that file.
 */
package be.brarivex.cryptoapi.provider;

import be.brarivex.cryptoapi.CAPICertificate;
import be.brarivex.cryptoapi.CAPICertificateChain;
import be.brarivex.cryptoapi.CAPIStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JCA provider "CryptoAPI": the read-only key store "CryptoAPI" (the MY store, aliases are the subject
 * names) and signatures SHA1/SHA256/SHA384/SHA512withRSA with a CryptoAPIPrivateKey.
 */
public class CryptoAPIProvider extends Provider {

    public CryptoAPIProvider() {
        super("CryptoAPI", "1.0", "Windows CryptoAPI stand-in backed by a PKCS#12 file");
        put("KeyStore.CryptoAPI", MyKeyStore.class.getName());
        put("Signature.SHA1withRSA", SHA1withRSA.class.getName());
        put("Signature.SHA256withRSA", SHA256withRSA.class.getName());
        put("Signature.SHA384withRSA", SHA384withRSA.class.getName());
        put("Signature.SHA512withRSA", SHA512withRSA.class.getName());
    }

    /** Hashes the data and signs the hash value through CAPIHash. */
    public abstract static class RSASignature extends SignatureSpi {
        private final String digest;
        private final int algId;
        private MessageDigest md;
        private CryptoAPIPrivateKey key;

        RSASignature(String digest, int algId) {
            this.digest = digest;
            this.algId = algId;
        }

        protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
            if (!(privateKey instanceof CryptoAPIPrivateKey))
                throw new InvalidKeyException("not a CryptoAPI key");
            key = (CryptoAPIPrivateKey) privateKey;
            try {
                md = MessageDigest.getInstance(digest);
            } catch (Exception e) {
                throw new InvalidKeyException(e);
            }
        }

        protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
            throw new InvalidKeyException("CryptoAPI stand-in signs only");
        }

        protected void engineUpdate(byte b) {
            md.update(b);
        }

        protected void engineUpdate(byte[] b, int off, int len) {
            md.update(b, off, len);
        }

        protected byte[] engineSign() throws SignatureException {
            try {
                return key.certificate.getPrivateKey(null).createHash(algId).signHash(md.digest(), 0);
            } catch (Exception e) {
                throw new SignatureException(e);
            }
        }

        protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
            throw new SignatureException("CryptoAPI stand-in signs only");
        }

        @Deprecated
        protected void engineSetParameter(String param, Object value) {
            throw new UnsupportedOperationException();
        }

        @Deprecated
        protected Object engineGetParameter(String param) {
            throw new UnsupportedOperationException();
        }
    }

    public static final class SHA1withRSA extends RSASignature {
        public SHA1withRSA() { super("SHA-1", 0x8004); }
    }

    public static final class SHA256withRSA extends RSASignature {
        public SHA256withRSA() { super("SHA-256", 0x800c); }
    }

    public static final class SHA384withRSA extends RSASignature {
        public SHA384withRSA() { super("SHA-384", 0x800d); }
    }

    public static final class SHA512withRSA extends RSASignature {
        public SHA512withRSA() { super("SHA-512", 0x800e); }
    }

    /** The MY store as a read-only KeyStore; load opens it (stream and password are not used). */
    public static final class MyKeyStore extends KeyStoreSpi {
        private final Map<String, CAPICertificate> certs = new LinkedHashMap<String, CAPICertificate>();

        public void engineLoad(InputStream stream, char[] password) throws IOException {
            certs.clear();
            try {
                for (CAPICertificate c : CAPIStore.openMyStore())
                    certs.put(c.getX509Certificate().getSubjectX500Principal().getName(), c);
            } catch (Exception e) {
                throw new IOException(e.getMessage(), e);
            }
        }

        public Key engineGetKey(String alias, char[] password) {
            CAPICertificate c = certs.get(alias);
            try {
                c.getPrivateKey(null);
                return new CryptoAPIPrivateKey(c, null);
            } catch (Exception e) {
                return null;
            }
        }

        public Certificate[] engineGetCertificateChain(String alias) {
            if (!engineIsKeyEntry(alias))
                return null;
            try {
                CAPICertificate[] chain = new CAPICertificateChain(certs.get(alias)).getCertificateChain();
                Certificate[] result = new Certificate[chain.length];
                for (int i = 0; i < chain.length; i++)
                    result[i] = chain[i].getX509Certificate();
                return result;
            } catch (Exception e) {
                return null;
            }
        }

        public Certificate engineGetCertificate(String alias) {
            CAPICertificate c = certs.get(alias);
            return c == null ? null : c.getX509Certificate();
        }

        public Date engineGetCreationDate(String alias) {
            return null;
        }

        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("read-only");
        }

        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("read-only");
        }

        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("read-only");
        }

        public void engineDeleteEntry(String alias) throws KeyStoreException {
            throw new KeyStoreException("read-only");
        }

        public Enumeration<String> engineAliases() {
            return Collections.enumeration(certs.keySet());
        }

        public boolean engineContainsAlias(String alias) {
            return certs.containsKey(alias);
        }

        public int engineSize() {
            return certs.size();
        }

        public boolean engineIsKeyEntry(String alias) {
            return certs.containsKey(alias) && engineGetKey(alias, null) != null;
        }

        public boolean engineIsCertificateEntry(String alias) {
            return certs.containsKey(alias) && !engineIsKeyEntry(alias);
        }

        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, CAPICertificate> e : certs.entrySet())
                if (e.getValue().getX509Certificate().equals(cert))
                    return e.getKey();
            return null;
        }

        public void engineStore(OutputStream stream, char[] password) throws IOException {
            throw new IOException("read-only");
        }
    }
}
