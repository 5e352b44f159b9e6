package es.evsabex.ism.core.callbacks;

import es.evsabex.ism.core.general.ISMUserException;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Interface that defines a callback for selecting a certificate
 * to use in a signature from a lis of certificates
 *
 */
public interface CertificateSelectionCallback
{
    /**
     * Returns the index of the selected certificate from the given
     * list of certificates.
     *
     * @param certList List of X509Certificates
     * @return index of the selected certificate from the given list
     * @throws CallbackException Error while executing the callback
     * @throws ISMUserException
     */
    public int selectCertificate(List<X509Certificate> certList)
            throws CallbackException, ISMUserException;
}
