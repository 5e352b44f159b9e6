/*
 * Prints one line for each certificate file in the trust store named by the core.TrustStore
 * property. Each line joins the file name, issuer DN, subject DN, expiry date and serial number.
 * The private run method is called once from main, which then exits with 0.
 */
import es.evsabex.ism.core.general.CommandLineClass;
import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.CertificateSet;

import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;

public class ListTrustedCAs extends CommandLineClass {

    public static void main(String[] args) throws ISMSystemException, ISMParametersException {
        ListTrustedCAs o = new ListTrustedCAs();
        o.run();

        System.exit(0);
    }

    public ListTrustedCAs() {
        super("Trusted CA List");
    }

    // =========================================================================
    // private
    // =========================================================================

    private void run() throws ISMSystemException, ISMParametersException {
        CertificateSet caCertSet = new CertificateSet("core.TrustStore");
        String sep = "||";

        List<CertificateSet.CertFile> certFileList = caCertSet.getCertificateFileList();
        Iterator<CertificateSet.CertFile> aIt = certFileList.iterator();
        while (aIt.hasNext()) {
            CertificateSet.CertFile certFile = aIt.next();
            X509Certificate c = certFile.certificate;
            // The separator starts the line but does not end it; file ca.cer gives
            // "||ca.cer||issuer||subject||date||serial".
            String text = sep + certFile.filename;
            text += sep + c.getIssuerDN() + sep + c.getSubjectDN() + sep;
            text += c.getNotAfter() + sep;
            text += c.getSerialNumber();

            System.out.println(text);
        }
    }
}
