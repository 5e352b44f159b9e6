package es.evsabex.ism.crypt;

import es.evsabex.ism.core.general.ISMSystemException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.Provider;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Encrypts documents for a list of recipient certificates as PKCS#7 (CMS) EnvelopedData.
 */
public class Crypt {

	/** Provider of the symmetric ciphers */
	public static final Provider BC = new BouncyCastleProvider();

	private static Crypt singleton;

	private Crypt() {
	}

	public static Crypt getInstance() {
		if (singleton == null)
			singleton = new Crypt();
		return singleton;
	}

	/**
	 * @param aDocument the data to encrypt
	 * @param aRecipients the certificates of those who can decrypt it
	 * @return the DER encoded PKCS#7 EnvelopedData
	 */
	public byte[] encrypt(InputStream aDocument, X509Certificate[] aRecipients) throws ISMSystemException {
		try {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = aDocument.read(buffer)) != -1;)
				data.write(buffer, 0, n);
			aDocument.close();

			CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
			for (X509Certificate recipient : aRecipients)
				generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(recipient).setProvider(BC));
			return generator.generate(new CMSProcessableByteArray(data.toByteArray()),
					new JceCMSContentEncryptorBuilder(CMSAlgorithm.DES_EDE3_CBC).setProvider(BC).build()).getEncoded();
		} catch (Exception e) {
			throw new ISMSystemException("SYSTEM.CRYPT_ENCRYPTERROR", e, "Crypt.encrypt");
		}
	}
}
