package es.evsabex.ism.core.pki;

import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.general.ProxySession;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Principal;
import java.security.cert.CRLException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;

public class CRLUtils {
	
	/* Abre el Proxy si está activo y aún no está abierto.
	 */
	public static void setUpProxyParameters ()
	                          throws ISMSystemException {
		ProxySession aProxy = ProxySession.getInstance();
		if (aProxy.isProxyActive() && !aProxy.isOpened()) {
			aProxy.open();
       	}
	}
	/** Establece si un certificado ha sido revocado.
	 *
	 * @param aCrl CRL con la información de revocacion.
	 * @param aCert Certificado del que se desea pedir información.
	 * @param aDate Fecha para la que se desea la información.
	 * @throws ISMCertificateException
	 * @throws ISMSystemException
	 * @throws ISMParametersException
	 */
	public static void checkAgainstCRL (X509CRL aCrl, X509Certificate aCert, Date aDate)
	                      throws ISMCertificateException, ISMSystemException, ISMParametersException {
		// Verificar que la propia CRL es válida.
		CRLUtils.verifyCRL(aCrl);

		X509CRLEntry aCrlEntry = aCrl.getRevokedCertificate(aCert.getSerialNumber());
		if (aCrlEntry != null) {
			// Si se ha revocado en o antes de la fecha pedida, se lanza excepción.
			if (aCrlEntry.getRevocationDate().compareTo(aDate) <= 0) {
				throw new ISMCertificateException(PKI.CertificateValidity.REVOKED, null, null);
			}
		}
	}

	/** Verifica que la CRL está firmada correctamente.
	 *
	 * @throws ISMCertificateException
	 * @throws ISMSystemException
	 * @throws ISMParametersException
	 */
	public static void verifyCRL (X509CRL aCrl)
                     	 throws ISMCertificateException, ISMSystemException, ISMParametersException {
		CertificationPath aCertPath = CertificationPath.getInstance();
		try {
			Principal aIssuerDN = aCrl.getIssuerDN();
			byte[] abTBSData = aCrl.getTBSCertList();
			byte[] abSignature = aCrl.getSignature();
			String aSigAlg = aCrl.getSigAlgName();
			
			aCertPath.searchCAAndVerify(aIssuerDN, abTBSData, abSignature, aSigAlg);
		}
		catch (CRLException crle) {
			throw new ISMSystemException("SYSTEM.CRLEXCEPTION", crle, null);
		}
	}
	
	/* Crea un objeto CRL desde el nombre de la URL que lo contiene.
	 */
	public static X509CRL getCRL (String aUrlName)
	              throws MalformedURLException, IOException, CRLException, ISMSystemException {
		// Abre el Proxy si es necesario.
		CRLUtils.setUpProxyParameters();
		
		URL aUrl = new URL(aUrlName);
		// Creación de la conexión.
		HttpURLConnection aConnection = (HttpURLConnection) aUrl.openConnection();
		// Si se obtiene una redirección, seguirla.
		aConnection.setInstanceFollowRedirects(true);
    	aConnection.connect();
    	// Habilita un flujo de lectura.
    	InputStream aIn = new BufferedInputStream(aConnection.getInputStream());
    	try {
    		CertificateFactory aCF = SecurityProviders.getInstance().getX509CertificateFactory();
			return (X509CRL) aCF.generateCRL(aIn);
		}
		finally {
			aIn.close();
			aConnection.disconnect();
		}
	}
}
