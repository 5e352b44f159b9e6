/*
 * Validates an X.509 certificate at a given date through CertificateValidator and reports the
 * outcome as a ValidationResponseList. Failures are mapped to a PKI.CertificateValidity value
 * rather than thrown. It also builds a certificate's chain from the CertificateSetWithValidation
 * singleton. That chain is returned either as a list or as compact XML of Base64-encoded
 * certificates. decodeXMLCertChain parses that same XML shape back into certificates.
 */
package es.evsabex.ism.sig.local;

import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.CertificateSetWithValidation;
import es.evsabex.ism.core.pki.CertificateWrapper;
import es.evsabex.ism.core.pki.ISMCertificateException;
import es.evsabex.ism.core.pki.PKI;
import es.evsabex.ism.core.service.ISMServiceException;
import es.evsabex.ism.sig.service.IdentityService;
import es.evsabex.ism.sig.service.ValidationResponseList;
import es.evsabex.ism.sig.validation.CertificateValidator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Identity Verification Service. This service receives a certificate and a date, and checks its
 * validity at that precise moment in time.
 *
 */

public class IdentityServiceLocal implements IdentityService
{
	/**
	 * The validator is built outside the try, so exceptions from its constructor propagate to the
	 * caller. An ISMCertificateException yields a fresh list carrying the cause and its validity.
	 * An encoding error yields WRONG_ENCODING with no cause.
	 */
	@Override
	public ValidationResponseList validateCertificate(byte[] abCertificate, Date aDate, byte bOp) throws ISMSystemException, ISMParametersException
	{
		ValidationResponseList responses = new ValidationResponseList();
	
		CertificateValidator aValidator = new CertificateValidator(abCertificate);
		try
		{
			// The operation code must be set before assertAllValidity, which performs the checks.
			aValidator.setCertOp(bOp);
			aValidator.assertAllValidity(aDate);
			
			
			// Only on success is the validator's own response list returned, marked OK.
			responses = aValidator.getValidationResponses();
			responses.setCertificateValidity(PKI.CertificateValidity.OK);
			return responses;
		}
		catch (ISMCertificateException ce)
		{
			PKI.CertificateValidity cv = ce.getValidity();
			responses.setCause(ce);
			responses.setCertificateValidity(cv);
			return responses;
		}
		catch (CertificateEncodingException e)
		{
			responses.setCertificateValidity(PKI.CertificateValidity.WRONG_ENCODING);
			return responses;		
		}	
	}
		
	public ValidationResponseList validateCertificate(byte[] abCertificate, Date aDate) 
	throws ISMSystemException, ISMParametersException
	{
		// Delegates with operation code 0.
		return validateCertificate(abCertificate, aDate, (byte) 0);
	}
		
	/**
	 * The root must be the document's first node and be named Certificates, in any case. Each
	 * child must be a Certificate element holding exactly one node, its Base64 text. Any
	 * whitespace between elements forms an extra text node and fails these checks. The compact
	 * output of encodeXMLCertChain meets them. The certificates keep document order.
	 */
	private List<X509Certificate> decodeXMLCertChain(String aXMLCertChain)
	throws ISMSystemException, DOMException, ISMCertificateException
	{
		LinkedList<X509Certificate> aCertChain = new LinkedList<X509Certificate>();
		
		try
		{
			DocumentBuilderFactory aFactory = DocumentBuilderFactory.newInstance();
			// No DOCTYPE, so no external entities can be resolved
			aFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder aXMLBuilder = aFactory.newDocumentBuilder();
			// getBytes uses the platform default charset; this is harmless for ASCII Base64
			// content.
			InputStream aIS = new ByteArrayInputStream(aXMLCertChain.getBytes());
			Document aXMLDocument = aXMLBuilder.parse(aIS);
			
			Node aNode = aXMLDocument.getFirstChild();
			String aNodeName = aNode.getNodeName();
			if (!aNodeName.equalsIgnoreCase("Certificates"))
			{
				throw new ISMSystemException("SYSTEM.INVALIDCERTCHAIN", null , null);
			}
			
			NodeList aNodeList = aNode.getChildNodes();
			for (int ii=0; ii < aNodeList.getLength(); ii++)
			{
				aNodeName = aNodeList.item(ii).getNodeName();
				if (!aNodeName.equalsIgnoreCase("Certificate"))
				{
					throw new ISMSystemException("SYSTEM.INVALIDCERTCHAIN", null , null);
				}		
				NodeList aNodes = aNodeList.item(ii).getChildNodes();
				// Rejects empty Certificate elements as well as ones with mixed or nested content.
				if (aNodes.getLength() != 1)
				{
					throw new ISMSystemException("SYSTEM.INVALIDCERTCHAIN", null , null);
				}
				X509Certificate aCert = 
					decodeBase64Certificate(aNodes.item(0).getNodeValue());
				aCertChain.add(aCert);		
			}

			return aCertChain;
		}
		catch (ParserConfigurationException e)
		{
			throw new ISMServiceException("SERVICE.XML_PARSE_ERROR", e, null);
		}	
		catch (IOException e)
		{
			throw new ISMServiceException("SERVICE.XML_PARSE_ERROR", e, null);
		}
		catch (SAXException e)
		{
			throw new ISMServiceException("SERVICE.XML_PARSE_ERROR", e, null);
		}
	}
	
	private X509Certificate decodeBase64Certificate(String aCertString) 
	throws ISMSystemException, ISMCertificateException
	{
		// Base64 text is decoded to DER bytes, then parsed by CertificateWrapper, which may throw
		// ISMCertificateException.
		byte[] abCert = Base64.decode(aCertString);
		CertificateWrapper aCertW = new CertificateWrapper(abCert);
		return aCertW.getCertificate();
	}
	
	@Override
	public String getCertChain(byte[] abCertificate)
		throws ISMException, CertificateEncodingException
	{
		// The chain comes from the shared singleton certificate set and is then serialised to XML.
		CertificateSetWithValidation aCertPath = CertificateSetWithValidation.getInstance();		
		CertificateWrapper aCertW = new CertificateWrapper(abCertificate);
		List<X509Certificate> aCertChain = aCertPath.getCertChain(aCertW.getCertificate());
		return encodeXMLCertChain(aCertChain);
	}
	
	@Override
	public List<X509Certificate> getCertChainList(byte[] abCertificate) 
	throws ISMException, CertificateEncodingException
{
	// Same chain lookup as getCertChain, but the list is returned without XML encoding.
	CertificateSetWithValidation aCertPath = CertificateSetWithValidation.getInstance();		
	CertificateWrapper aCertW = new CertificateWrapper(abCertificate);
	return aCertPath.getCertChain(aCertW.getCertificate());
}
	
	/**
	 * Two certificates give
	 * "<Certificates><Certificate>b64</Certificate><Certificate>b64</Certificate></Certificates>"
	 * with no whitespace. An empty list gives "<Certificates/>".
	 */
	private String encodeXMLCertChain(List<X509Certificate> aCertChain) 
	throws ISMCertificateException
	{
		String aXMLCertChain = "<Certificates";
		if (aCertChain.size()  >= 1)
		{
			aXMLCertChain += ">";
			Iterator<X509Certificate> aIt = aCertChain.iterator();
			while (aIt.hasNext())
			{
				try
				{
					X509Certificate aCert = aIt.next();
					aXMLCertChain += "<Certificate>";
					aXMLCertChain += new String(Base64.encode(aCert.getEncoded()));
					aXMLCertChain += "</Certificate>";	
				}
				catch (CertificateEncodingException e)
				{
					// The first certificate that cannot be encoded aborts the whole chain with
					// WRONG_ENCODING.
					throw new ISMCertificateException(PKI.CertificateValidity.WRONG_ENCODING, e, null);
				}
			}
			aXMLCertChain += "</Certificates>";	
		}
		else
		{
			aXMLCertChain += "/>";		
		}
		return aXMLCertChain;
	}
}
