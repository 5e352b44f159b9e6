/*
 * Signs a random numeric string with a certificate from a configured key store, verifies it, and
 * prints the signer's SN subject field. Callbacks for certificate choice and PIN entry are
 * registered first. PROP_VALUES is then applied to the shared preferences before signing. The same
 * byte array is used for both sign and verify.
 */
import es.evsabex.ism.core.callbacks.CallbackException;
import es.evsabex.ism.core.callbacks.CallbackRegistry;
import es.evsabex.ism.core.callbacks.CertificateSelectionCallback;
import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMConstants;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.types.CertifiedSignature;
import es.evsabex.ism.core.types.VerificationReport;
import es.evsabex.ism.gui.GuiCallbackDefaultImpl;
import es.evsabex.ism.sig.Sig;

import java.io.ByteArrayInputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Random;

public class GetDNI
{
    /**
     * Key/value pairs for setProperties: the signature device factory, the key store name and its
     * PKCS#11 setting, the output format, and the trust store location.
     */
    public static String PROP_VALUES[][] =
    {
            {"core.SignatureDevice", "es.evsabex.ism.core.pki.KeyStoreFactory" },
            {"core.KeyStore", "DNIE" },
            {"core.KeyStore.DNIE", "PKCS11,UsrPkcs11.dll,0" },
            {"core.SignatureFormat", "pkcs7" },
            {"core.TrustStore", "ZIP,certificats/DNIE/CA-dnie.zip" },
    };

	public static void main(String[] args) throws ISMException
	{
		CallbackRegistry reg = CallbackRegistry.getInstance();
		reg.setCertSelectionCallback(new CertificateSelectionCallback() {
			@Override
			public int selectCertificate(List<X509Certificate> certList) throws CallbackException
			{
				// pick the first certificate if it allows digital signature
				if ( certList.get( 0 ).getKeyUsage()[ ISMConstants.KEYUSAGE_DIGSIGNATURE ] ) {
					return 0;
				} else {
					return 1;
				}
			}
		});

		reg.setPinEntryCallback( new GuiCallbackDefaultImpl() );

		Sig sig = Sig.getInstance();
		ISMPreferences.getInstance().setProperties( PROP_VALUES );

		int MAX = 50000;
		int iRandom;
		try
		{
			SecureRandom rng = SecureRandom.getInstance( "SHA1PRNG" );
			// nextInt(50000) gives a value from 0 to 49999; for example, 4217 becomes the bytes of
			// the string "4217" that are signed.
			iRandom = rng.nextInt( MAX ); /* get a number from 0 to MAX - 1 */
		}
		catch ( NoSuchAlgorithmException e )
		{
			iRandom = new Random().nextInt( MAX );
		}
		byte[] tbsData = new Integer( iRandom ).toString().getBytes();

		CertifiedSignature signature = sig.sign( new ByteArrayInputStream( tbsData ) );
		VerificationReport rep = signature.verify( new ByteArrayInputStream( tbsData ) );
		// Output appears only when every signature in the report is correct; the SN field comes
		// from the signer of the first element.
		if ( rep.allSignaturesCorrect() )
		{
			System.out.println( rep.getElementAt( 0 ).getSigner().getSubjectData( "SN" ) );
		}

	}

}
