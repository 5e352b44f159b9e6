/*
 * Signs a fixed four-byte string with a key from a PKCS#12 file and prints the verification
 * report. A key-store token is built from a "PKCS12,file" setting and authenticated with a
 * password. The token is then given to a PKCS7 signature object. Attached mode embeds the data in
 * the signature, so verify() is called with no separate input.
 */
import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.pki.KeyStoreBasedToken;
import es.evsabex.ism.core.types.CertifiedSignature;
import es.evsabex.ism.core.types.VerificationReport;
import es.evsabex.ism.sig.formats.SignatureFactory;

import java.io.ByteArrayInputStream;

public class SignFromPkcs12
{
    public static void main( String args[] )
    {
        try
        {
        	String p12Config = "PKCS12,ISM-Demo.p12";
        	String p12Password = "P12_PASSWORD_PLACEHOLDER";

            byte[] bytes = "data".getBytes();
			ByteArrayInputStream data = new ByteArrayInputStream( bytes );

			KeyStoreBasedToken p12Device = KeyStoreBasedToken.createInstance("Demo ID", p12Config );
			p12Device.beginAuthenticatedSession(p12Password);

			CertifiedSignature	signature;
			signature = SignatureFactory.createInstance( ISMPreferences.getInstance(),
	                "PKCS7", p12Device);
			signature.create( data, CertifiedSignature.Mode.ATTACHED );
			
			VerificationReport report = signature.verify();
			System.out.println(report.toString());
        }
        catch ( ISMException e )
        {
            e.printStackTrace();
        }
    }
}
