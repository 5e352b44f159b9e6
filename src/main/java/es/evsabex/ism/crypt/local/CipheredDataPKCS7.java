/*
 * Parses a PKCS#7 EnvelopedData from a stream once, then lets the caller list its recipients and
 * decrypt for one of them. The issuer and serial number returned by getIssuerAndSerialNumbers are
 * what decrypt expects back: it uses them both to find the certificate and private key on the
 * configured signature device and to pick the matching recipient entry in the envelope.
 */
package es.evsabex.ism.crypt.local;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.PrivateKeySelector;
import es.evsabex.ism.core.pki.SignatureDevice;
import es.evsabex.ism.crypt.Crypt;

import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;

/**
 * A PKCS#7 EnvelopedData document, decrypted with the private key of the signature device.
 */
public class CipheredDataPKCS7 {

	private final CMSEnvelopedData envelopedData;

	public CipheredDataPKCS7(InputStream aCipheredData) throws ISMSystemException {
		try {
			envelopedData = new CMSEnvelopedData(aCipheredData);
		} catch (Exception e) {
			throw new ISMSystemException("SYSTEM.CRYPT_DECRYPTERROR", e, "CipheredDataPKCS7");
		} finally {
			// Runs whether parsing succeeded or failed, so the caller's stream is closed in both
			// cases.
			try {
				aCipheredData.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}

	/**
	 * @return the issuer and serial number of each recipient certificate
	 */
	public List<IssuerAndSerialNumber> getIssuerAndSerialNumbers() {
		List<IssuerAndSerialNumber> list = new ArrayList<IssuerAndSerialNumber>();
		for (Object o : envelopedData.getRecipientInfos().getRecipients()) {
			// Each recipient is read as a key-transport recipient, the kind Crypt.encrypt adds.
			KeyTransRecipientId rid = (KeyTransRecipientId) ((RecipientInformation) o).getRID();
			list.add(new IssuerAndSerialNumber(rid.getIssuer(), rid.getSerialNumber()));
		}
		return list;
	}

	/**
	 * Decrypts the content with the device's private key of the given recipient certificate.
	 */
	public byte[] decrypt(IssuerAndSerialNumber aRecipient) throws ISMException {
		SignatureDevice device = ISMPreferences.getInstance().getSignatureDevice();
		// The device certificate is found by the DER-encoded issuer name plus serial number of the
		// chosen recipient.
		X509Certificate cert = device.getCertificate(new X500Principal(encode(aRecipient)),
				aRecipient.getCertificateSerialNumber().getValue());
		PrivateKey key = ((PrivateKeySelector) device).getMatchingPrivateKeyEntry(cert).getPrivateKey();
		try {
			// The same issuer and serial select the recipient entry whose encrypted content key
			// the private key unwraps.
			RecipientInformation recipient = envelopedData.getRecipientInfos().get(
					new KeyTransRecipientId(aRecipient.getName(), aRecipient.getCertificateSerialNumber().getValue()));
			// Crypt.BC is the content provider, as it was for encryption.
			return recipient.getContent(new JceKeyTransEnvelopedRecipient(key).setContentProvider(Crypt.BC));
		} catch (Exception e) {
			throw new ISMSystemException("SYSTEM.CRYPT_DECRYPTERROR", e, "CipheredDataPKCS7.decrypt");
		}
	}

	/**
	 * Turns the issuer name into DER bytes for the X500Principal; an encoding failure surfaces as
	 * the same decrypt error.
	 */
	private static byte[] encode(IssuerAndSerialNumber aRecipient) throws ISMSystemException {
		try {
			return aRecipient.getName().getEncoded();
		} catch (IOException e) {
			throw new ISMSystemException("SYSTEM.CRYPT_DECRYPTERROR", e, "CipheredDataPKCS7.decrypt");
		}
	}
}
