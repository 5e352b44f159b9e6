package es.evsabex.ism.sig.validation;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.CertificateWrapper;
import es.evsabex.ism.core.pki.ISMCertificateException;
import es.evsabex.ism.sig.service.ValidationResponse;

import java.security.cert.X509Certificate;
import java.util.Date;

public class ValidatorByCertificateInfo implements CertificateStatusValidator {

    /**
     * This method checks the revocation either with OCSP or CRL, depending on
     * the information in the certificate and the configured OCSP responders.
     * 
     * @throws ISMSystemException
     */
    @Override
    public ValidationResponse verifyRevocation(X509Certificate cert, Date date)
            throws ISMCertificateException, ISMSystemException,
            ISMParametersException {
        // OCSP is tried first if any responder is known; CRLs are used
        // otherwise, or if only the default OCSP responders failed.
        ISMSystemException lastException = null;
        CertificateWrapper certWrapper = new CertificateWrapper(cert);
        String defaultOSCPResponders = ISMPreferences.getInstance()
                .getOCSPResponders();
        boolean hasDefaultResp = defaultOSCPResponders != null
                && !defaultOSCPResponders.equals("");
        boolean certHasOcspResponders = certWrapper.getOcspResponders().size() > 0;
        if (hasDefaultResp || certHasOcspResponders) {
            try {
                ValidationResponse ocspResponse = ValidatorByOCSP.getInstance()
                        .verifyRevocationAcceptTimeouts(cert, date);
                if (ocspResponse != null || certHasOcspResponders)
                    return ocspResponse;
            } catch (ISMSystemException e) {
                lastException = e;
                // Failures of responders named in the certificate are final
                if (certHasOcspResponders)
                    throw lastException;
            }
        }
        if (certWrapper.getCrlDistributionPoints().size() > 0) {
            return ValidatorByCRL.getInstance().verifyRevocation(cert, date);
        }
        if (lastException != null)
            throw lastException;
        return null;
    }

}
