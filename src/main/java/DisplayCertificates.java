/*
 * Opens the configured signature device, fetches its digital-signature certificate, and prints
 * that certificate's text form. The device is closed before anything is printed, and a null
 * certificate prints nothing.
 */
import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMConstants;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.general.ISMUserException;
import es.evsabex.ism.core.pki.SignatureDevice;
import es.evsabex.ism.gui.GuiCallbackDefaultImpl;

import java.security.cert.X509Certificate;

public class DisplayCertificates
{
	public static void main( String[] args )
		throws ISMSystemException, ISMUserException
	{
		SignatureDevice	aSigDevice;

		aSigDevice = ISMPreferences.getInstance().getSignatureDevice();
		GuiCallbackDefaultImpl.setAsDefault();

		aSigDevice.open();
		X509Certificate aCert;
		try
		{
			aCert = aSigDevice.getCertificate( ISMConstants.KEYUSAGE_DIGSIGNATURE );
		}
		finally
		{
			// This runs even when getCertificate throws, so the device does not stay open; any
			// exception then leaves main.
			aSigDevice.close();
		}

		if ( aCert != null )
		{
			System.out.println( aCert.toString() );
		}

	}
}
