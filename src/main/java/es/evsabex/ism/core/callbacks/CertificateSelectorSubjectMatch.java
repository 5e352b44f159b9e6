/*
 * Selects a certificate by passing a pattern, fixed at construction, to
 * CertificateSet.findCertificate and returning that certificate's position in the list, or
 * throwing a CallbackException when nothing is found.
 */
package es.evsabex.ism.core.callbacks;

import es.evsabex.ism.core.general.ISMUserException;
import es.evsabex.ism.core.pki.CertificateSet;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * CertificateSelectionCallback that implements returning
 * the first certificate that mactches a regular expresion
 * provided when constructing this object
 *
 */
public class CertificateSelectorSubjectMatch implements CertificateSelectionCallback
{
    // Certificate selector regex
    String regex;

    public CertificateSelectorSubjectMatch (String regex)
    {
        this.regex = regex;
    }

    @Override
    public int selectCertificate(List<X509Certificate> certList)
            throws CallbackException, ISMUserException
    {
        // The index stays -1 when the pattern is null, so a null pattern always ends in the
        // exception below.
        int selectedIndex = -1;

        if (regex != null)
        {
            X509Certificate foundCert = CertificateSet.findCertificate(regex,
                    certList);

            if (foundCert == null)
            {
                selectedIndex = -1;
            }
            else
            {
                // indexOf gives the first position equal to the found certificate, so a match at
                // the third element yields 2.
                selectedIndex = certList.indexOf(foundCert);
            }
        }

        // if no certificate matched, fail
        if (selectedIndex == -1)
        {
            String message = String.format("Certificate selector '%1$s' did not match any available certificate"
                    , regex);
            // The one-argument constructor uses the CALLBACK.NULL key, with this message as its
            // reason.
            throw new CallbackException(message);
        }

        return selectedIndex;
    }

}
