/*
 * Supplies the key for checking an XML signature by scanning KeyInfo for X509Data and returning
 * the public key of the first X509Certificate found; purpose, algorithm and context are ignored.
 */
package es.evsabex.ism.sig.formats;

import java.security.Key;
import java.security.cert.X509Certificate;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

/**
 * Selects the public key of the certificate held in the signature's KeyInfo/X509Data.
 */
public class X509KeySelector extends KeySelector
{
    @Override
    public KeySelectorResult select(KeyInfo keyInfo, KeySelector.Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
        throws KeySelectorException
    {
        // A null KeyInfo falls through to the exception, the same as one holding no certificate.
        if (keyInfo != null)
        {
            for (Object info : keyInfo.getContent())
            {
                // Entries other than X509Data, such as KeyName or KeyValue, are skipped.
                if (!(info instanceof X509Data))
                    continue;
                for (Object o : ((X509Data) info).getContent())
                {
                    // Non-certificate X509Data content is skipped, and the first certificate in
                    // document order wins even when more follow.
                    if (o instanceof X509Certificate)
                    {
                        final Key key = ((X509Certificate) o).getPublicKey();
                        return new KeySelectorResult() {
                            public Key getKey() {
                                return key;
                            }
                        };
                    }
                }
            }
        }
        // Reached when no certificate matched, so the signature validation that called this fails
        // with this exception.
        throw new KeySelectorException("No X509 certificate found in KeyInfo");
    }
}
