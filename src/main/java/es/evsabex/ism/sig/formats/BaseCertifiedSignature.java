/*
 * Shared base for certified signature formats: it holds the preferences, the signature device and
 * the signer, fills a set of numeric strings at construction, and supplies the device, certificate
 * and key helpers that subclasses call while signing. The device comes from setSignatureDevice or,
 * lazily, from the preferences. A subclass is expected to call openDevice before any certificate
 * or key helper, since those dereference signDevice directly and the key helpers cast it to
 * PrivateKeySelector to read the selected or matching private key entry.
 */
package es.evsabex.ism.sig.formats;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMConstants;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.general.ISMUserException;
import es.evsabex.ism.core.pki.CertificateWrapper;
import es.evsabex.ism.core.pki.PrivateKeySelector;
import es.evsabex.ism.core.pki.SignatureDevice;
import es.evsabex.ism.core.types.CertifiedSignature;
import es.evsabex.ism.core.types.SigningTime;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Random;

import javax.xml.datatype.DatatypeFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class BaseCertifiedSignature implements
		CertifiedSignature
{
	/**
	 * Device used for certificate and key lookup; null until setSignatureDevice,
	 * getSignatureDevice or openDevice fills it.
	 */
	protected SignatureDevice signDevice;

	/**
	 * Never null after construction, because a null constructor argument is replaced by the shared
	 * ISMPreferences instance.
	 */
	protected final ISMPreferences prefs;

	protected CertificateWrapper signer;

	protected String randomValue;

	protected String randomValue2;

	protected String randomSignature;

	protected String randomSigProp;

	protected String randomSigProp2;

	protected String randomSigInfo;

	protected String randomDocument;

	protected String randomSigValue;

	protected String randomCertificate;

	protected String randomObjRef;

	protected String randomObj;

	protected String randomData;

	public BaseCertifiedSignature(ISMPreferences prefs)
			throws ISMSystemException
	{
		// Each field gets the decimal text of a random int; with a positive bound nextInt returns
		// 0 up to the bound minus one, so for 1000000 the text ranges from "0" to "999999".
		Random valueRnd = new Random();
		randomValue = Integer.toString(Math.abs(valueRnd.nextInt(1000000)));

		Random valueRnd2 = new Random();
		randomValue2 = Integer.toString(Math.abs(valueRnd2.nextInt()));

		Random signatureRnd = new Random();
		randomSignature = Integer.toString(Math.abs(signatureRnd.nextInt(100000)));

		Random sigPropRnd = new Random();
		randomSigProp = Integer.toString(Math.abs(sigPropRnd.nextInt(1000000)));

		Random sigPropRnd2 = new Random();
		randomSigProp2 = Integer.toString(Math.abs(sigPropRnd2
				.nextInt(1000000)));

		Random sigInfoRnd = new Random();
		randomSigInfo = Integer.toString(Math.abs(sigInfoRnd.nextInt(1000000)));

		Random documentRnd = new Random();
		randomDocument = Integer.toString(Math
				.abs(documentRnd.nextInt(1000000)));

		Random sigValueRnd = new Random();
		randomSigValue = Integer
				.toString(Math.abs(sigValueRnd.nextInt(1000000)));

		Random certificateRnd = new Random();
		randomCertificate = Integer.toString(Math.abs(certificateRnd
				.nextInt(10000000)));

		Random sigValueRnd2 = new Random();
		randomSigValue = Integer
				.toString(Math.abs(sigValueRnd2.nextInt(1000000)));

		Random objRefRnd = new Random();
		randomObjRef = Integer.toString(Math.abs(objRefRnd.nextInt(1000000)));

		Random objRnd = new Random();
		randomObj = Integer.toString(Math.abs(objRnd.nextInt(1000000)));

		Random dataRnd = new Random();
		randomData = Integer.toString(Math.abs(dataRnd.nextInt(1000000)));

		// Reassigns the parameter, not the field, so the final field is assigned exactly once
		// below.
		if (prefs == null)
		{
			prefs = ISMPreferences.getInstance();
		}
		this.prefs = prefs;
	}

	public void setSignatureDevice(SignatureDevice device)
	{
		signDevice = device;
	}

	/**
	 * Caches the device from the preferences on the first call; later calls return the cached
	 * device even if the preferences change.
	 */
	protected SignatureDevice getSignatureDevice() throws ISMSystemException
	{
		if (signDevice == null)
		{
			signDevice = prefs.getSignatureDevice();
		}
		return signDevice;
	}

	/**
	 * Opens the configured signature device if none has been set yet. The
	 * device must be a private key selector.
	 */
	protected void openDevice() throws ISMSystemException, ISMUserException
	{
		// Returns without calling open when the field is already set, whether by
		// setSignatureDevice or by an earlier getSignatureDevice call; only a device fetched here
		// is type-checked and opened.
		if (this.signDevice != null)
		{
			return;
		}
		SignatureDevice signDevice = getSignatureDevice();
		// The key helpers below cast signDevice to PrivateKeySelector, so any other device type is
		// rejected here with a system error.
		if (signDevice instanceof PrivateKeySelector)
		{
			this.signDevice = signDevice;
			this.signDevice.open();
		}
		else
		{
			throw new ISMSystemException(
					"SYSTEM.DEVICE_MUST_BE_KEYSTORE", null, "XML signature");
		}
	}
	
	/**
	 * Looks the certificate up on the device by issuer and serial number; the returned certificate
	 * is not kept, and callers continue with the one they passed in.
	 */
	protected void setCertificate(X509Certificate cert) throws ISMSystemException, ISMUserException
	{
		signDevice.getCertificate(cert.getIssuerDN(), cert
                .getSerialNumber());
	}

	protected X509Certificate selectCertificate()
		throws ISMSystemException, ISMUserException
	{
		return signDevice.getCertificate(ISMConstants.KEYUSAGE_ANY);
	}

	protected X509Certificate setOrChooseCertificate(X509Certificate cert)
		throws ISMSystemException, ISMUserException
	{
		// A null certificate lets the device choose one; otherwise the given certificate is looked
		// up on the device and returned unchanged.
		if (cert == null)
		{
			cert = selectCertificate();
		}
		else
		{
			setCertificate(cert);
		}
		return cert;
	}
	
	/**
	 * Both key helpers require signDevice to be a PrivateKeySelector, which openDevice ensures for
	 * a device it opens itself.
	 */
	protected PrivateKey getMatchingPrivateKey(X509Certificate cert)
	{
		return ((PrivateKeySelector)signDevice).getMatchingPrivateKeyEntry(cert).getPrivateKey();
	}
	
	protected PrivateKey getSelectedPrivateKey()
	{
		return ((PrivateKeySelector) signDevice).getSelectedPrivateKeyEntry().getPrivateKey();
	}	

	/**
	 * The XAdES SigningTime of an XML signature, or the current time when it carries none.
	 */
	protected static Date readSigningTime(Node signatureNode) throws Exception
	{
		// Searches all descendants for SigningTime in the XAdES 1.3.2 namespace; the cast requires
		// signatureNode to be an Element.
		NodeList times = ((Element) signatureNode).getElementsByTagNameNS(
				"http://uri.etsi.org/01903/v1.3.2#", "SigningTime");
		if (times.getLength() == 0)
			return SigningTime.getInstance().getDate();
		// Only the first match is used; its trimmed text is parsed as an XML Schema dateTime, so
		// text that is not a valid lexical dateTime makes the factory throw
		// IllegalArgumentException.
		return DatatypeFactory.newInstance().newXMLGregorianCalendar(
				times.item(0).getTextContent().trim()).toGregorianCalendar().getTime();
	}
}
