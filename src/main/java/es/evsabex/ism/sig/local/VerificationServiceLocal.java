package es.evsabex.ism.sig.local;

import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.types.CertifiedSignature;
import es.evsabex.ism.core.types.VerificationReport;
import es.evsabex.ism.sig.formats.SignatureFactory;
import es.evsabex.ism.sig.service.ConfigurableService;
import es.evsabex.ism.sig.service.VerificationService;

import java.io.InputStream;

/**
 * Esta clase es el punto de aceso para la verificación de firmas electrónicas según el formato de
 * firma requerido.
 *
 */
public class VerificationServiceLocal extends ConfigurableService implements VerificationService
{

	public VerificationServiceLocal()
    {
		
	}
	
    /**
     * This method receives a data buffer containing the original document and other buffer containing a PKCS7
     * signature
     * and returns a VerificationReport object with information about the
     * validity of the signature.
     *
     * @param	aDocument	The buffer containing the original document.
     * @param	aPkcs7	The buffer containing the signature.
     *
     * @return	The validation report.
     */
    @Override
    public VerificationReport verifySignature(InputStream aDocument, InputStream aPkcs7)
    throws ISMException	
	{
    	// Each call gets a new signature object built from the inherited prefs. parse must run
    	// before verify.
    	CertifiedSignature aSignature = SignatureFactory.createInstance(prefs);
		
		aSignature.parse(aPkcs7);
		
		return aSignature.verify(aDocument);
	}
	
    /**
     * This method returns the verification report from a signature where the data are included in the signature
     * (enveloping).
     *
     * @param aPkcs7	The buffer containing the signature with the enveloped data.
     * 
     * @return	The validation report.
     */
    @Override
    public VerificationReport verifySignature(InputStream aPkcs7)
    throws ISMException	
    {
    	// There is no separate document, so verify works on the data carried inside the signature
    	// itself.
    	CertifiedSignature aSignature = SignatureFactory.createInstance(
			prefs);
    	
    	aSignature.parse(aPkcs7);
    	
    	return aSignature.verify();
    }
}
