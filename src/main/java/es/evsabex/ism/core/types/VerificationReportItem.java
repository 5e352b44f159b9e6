/*
 * Records the outcome of verifying one signature: signer DN, signing time, integrity and
 * authenticity flags, certificate validity, and an optional time-stamp authority (TSA) time and
 * subject. An item can be built from a certificate wrapper, a Principal, another IReportItem or a
 * parsed XML element. encodeXML writes the fields as a Signer element, and the Node constructor
 * reads that element back through parseXML. A signature counts as correct only when integrity,
 * authenticity and an OK certificate validity all hold, and toString and the XML correct attribute
 * both use this test.
 */
package es.evsabex.ism.core.types;

import es.evsabex.ism.core.general.XMLConstants;
import es.evsabex.ism.core.general.XMLConvertible;
import es.evsabex.ism.core.pki.CertificateWrapper;
import es.evsabex.ism.core.pki.PKI;

import java.io.Serializable;
import java.security.Principal;
import java.text.ParseException;
import java.util.Date;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VerificationReportItem implements Serializable, XMLConvertible, XMLConstants, IReportItem {
	
	private static final long serialVersionUID = 1L;

	private static final String TXT_COMMA = ", ";
	private static final String TXT_OK ="OK";
	private static final String TXT_ERROR = "ERROR";


	/**
	 * The DN is copied out of the wrapper here, so getSignerDN behaves the same whether or not a
	 * wrapper is kept.
	 */
	public VerificationReportItem (CertificateWrapper aSigner, SigningTime aSigningTime, boolean zAuthenticity, boolean zIntegrity, PKI.CertificateValidity certValidity) {
		m_aSigner = aSigner;
		m_aSignerDN = aSigner.getSubjectDN();
		m_aSigningTime = aSigningTime;
		m_zAuthenticity = zAuthenticity;
		m_zIntegrity = zIntegrity;
		m_certValidity = certValidity;		
	}
	
	/**
	 * Keeps no wrapper, so getSigner returns null; the DN text comes from Principal.getName.
	 */
	@Deprecated
	public VerificationReportItem (Principal aSignerDN, SigningTime aSigningTime, boolean zAuthenticity, boolean zIntegrity, PKI.CertificateValidity certValidity) {
		m_aSigner = null;
		m_aSignerDN = aSignerDN.getName();
		m_aSigningTime = aSigningTime;
		m_zAuthenticity = zAuthenticity;
		m_zIntegrity = zIntegrity;
		m_certValidity = certValidity;		
	}
	
	/**
	 * aTimeStamp is stored as the signing time, and the aTSACert string is stored as the TSA
	 * subject DN text.
	 */
	public VerificationReportItem (CertificateWrapper aSigner, SigningTime aTimeStamp, boolean zAuthenticity, boolean zIntegrity, PKI.CertificateValidity certValidity, String aTSATime, String aTSACert) {
		m_aSigner = aSigner;
		m_aSignerDN = aSigner.getSubjectDN();
		m_aSigningTime = aTimeStamp;
		m_zAuthenticity = zAuthenticity;
		m_zIntegrity = zIntegrity;
		m_certValidity = certValidity;
		m_aTSATime = aTSATime;
		m_aTSASubjectDN = aTSACert;
	}
	
	/**
	 * @param index position of the signature in the document (PDF revision), for
	 *            VerificationReport.sortReportList
	 */
	public VerificationReportItem (CertificateWrapper aSigner, SigningTime aSigningTime, boolean zAuthenticity, boolean zIntegrity, PKI.CertificateValidity certValidity, Integer index) {
		this(aSigner, aSigningTime, zAuthenticity, zIntegrity, certValidity);
		m_index = index;
	}

	public Integer getIndex() {
		return m_index;
	}

    /**
     * Copies the report fields of another item but not a signer wrapper or an index, so getSigner
     * and getIndex return null on the copy.
     */
    public VerificationReportItem (IReportItem aItem) {
    	m_aSignerDN = aItem.getSignerDN();
		m_aSigningTime = aItem.getTimeStamp();
		m_zAuthenticity = aItem.hasAuthenticity();
		m_zIntegrity = aItem.hasIntegrity();
		m_certValidity = aItem.getCertificateValidity();
		m_aTSATime = aItem.getTSATime();
		m_aTSASubjectDN = aItem.getTSASubjectDN();	
    }
    
    /**
     * Fields that are absent from the element keep their Java defaults: null references and false
     * flags.
     */
    public VerificationReportItem (Node aNode) throws ParseException {
    	parseXML (aNode);
    }
    
	/**
	 * Compares the two flags, certificate validity, signer DN and signing time. TSA time, TSA
	 * subject, wrapper and index are ignored, so items that differ only in those are equal.
	 */
	public boolean equals(Object aItem) {
		boolean zEquals = false;

		if (aItem instanceof VerificationReportItem) {
			VerificationReportItem vrItem = (VerificationReportItem)aItem;
			zEquals = (m_zIntegrity == vrItem.m_zIntegrity) && (m_zAuthenticity == vrItem.m_zAuthenticity); 
			zEquals &= (m_certValidity == vrItem.m_certValidity);
			zEquals &= (m_aSignerDN.equals(vrItem.m_aSignerDN));
			zEquals &= (m_aSigningTime.equals(vrItem.m_aSigningTime));
		} 
		
		return zEquals;
	}
	
	public SigningTime getTimeStamp(){
		return m_aSigningTime;
	}
	
	public CertificateWrapper getSigner(){
		return m_aSigner;
	}

	public String getSignerDN(){
		return m_aSignerDN;
	}
	
    /**
     * Integrity is not part of this test; toString and encodeXML also check hasIntegrity to call a
     * signature correct.
     */
    public boolean hasValidity() {
    	if (m_zAuthenticity && m_certValidity == PKI.CertificateValidity.OK)
    		return true;
    	return false;
    }
    
    public boolean hasAuthenticity(){
    	return m_zAuthenticity;
    }
	
    public boolean hasIntegrity(){
    	return m_zIntegrity;
    }
    
    public PKI.CertificateValidity getCertificateValidity(){
    	return m_certValidity;
    }
    
	public String getTSATime() {
		return m_aTSATime;
	}
	
	public String getTSASubjectDN() {
		return m_aTSASubjectDN;
	}
	
	public void setTSATime(String aTime) {
		m_aTSATime=aTime;
	}
	
	public void setTSASubjectDN(String aSubjectDN) {
		m_aTSASubjectDN=aSubjectDN;
	}
    
	public String toString(){
		
		String aToString;
		
		if (hasIntegrity()&&hasValidity()) {
			aToString=TXT_OK;
		} else {
			aToString=TXT_ERROR;
		}
		
		// When a TSA time is set it replaces the signing time, giving for example "OK (tsaTime -
		// TSA: tsaDN), CN=Signer".
		String aTime=getTimeStamp().toString();
		
		if (m_aTSATime!=null) {
			aTime=m_aTSATime+" - TSA: "+m_aTSASubjectDN;
		}
		
		aToString+=" ("+aTime+")"+TXT_COMMA+getSignerDN();
		return aToString;
	}

	
	/**
	 * Takes each child's first child value as its text. A childless element, such as the empty
	 * tsa_time written for null, gives null, which leaves TSA fields null and makes the flags
	 * false. Names match case-insensitively, and unknown names are skipped.
	 */
	private void parseXML(Node aNode) throws ParseException {
		NodeList aNodeList = aNode.getChildNodes();
		for (int ii = 0; ii < aNodeList.getLength(); ii++) {
			String aStr = null;
			if (aNodeList.item(ii).hasChildNodes())
				aStr = aNodeList.item(ii).getFirstChild().getNodeValue();
			String aNodeName = aNodeList.item(ii).getNodeName();
			if (aNodeName.equalsIgnoreCase("DN"))
				m_aSignerDN = aStr;
			if (aNodeName.equalsIgnoreCase("time"))
				m_aSigningTime = new SigningTime(new Date(Long.parseLong(aStr)));
			if (aNodeName.equalsIgnoreCase("integrity"))
				m_zIntegrity = new Boolean(aStr).booleanValue();
			if (aNodeName.equalsIgnoreCase("authenticity"))
				m_zAuthenticity = new Boolean(aStr).booleanValue();
			if (aNodeName.equalsIgnoreCase("certificate"))
				m_certValidity = PKI.CertificateValidity.parseInt(Integer.parseInt(aStr));
			if (aNodeName.equalsIgnoreCase("tsa_time"))
				m_aTSATime=aStr;
			if (aNodeName.equalsIgnoreCase("tsa_certificate"))
				m_aTSASubjectDN=aStr;
		}
	}

	public String encodeXML() {
		StringBuffer aXMLReturn  = new StringBuffer();

		// This attribute is derived on output, and parseXML never reads it back.
		aXMLReturn.append("<Signer correct=\""+ (hasValidity() && hasIntegrity()) + "\">");
		aXMLReturn.append("<DN>");
		escape(aXMLReturn,m_aSignerDN);
		aXMLReturn.append("</DN>");
		aXMLReturn.append("<time>");
		aXMLReturn.append(m_aSigningTime.getDate().getTime());
		aXMLReturn.append("</time>");
		aXMLReturn.append("<integrity>"+m_zIntegrity+"</integrity>");
		aXMLReturn.append("<authenticity>"+m_zAuthenticity+"</authenticity>");
		aXMLReturn.append("<certificate>"+m_certValidity+"</certificate>");
		aXMLReturn.append("<tsa_time");
		// A null value is written as an empty element so that parseXML restores it as null. The DN
		// is different: escape writes a null DN as text.
		if (m_aTSATime==null) aXMLReturn.append("/>");
		else {
			aXMLReturn.append(">");
			escape(aXMLReturn,m_aTSATime);
			aXMLReturn.append("</tsa_time>");
		}
		
		aXMLReturn.append("<tsa_certificate");
		if (m_aTSASubjectDN==null) aXMLReturn.append("/>");
		else {
			aXMLReturn.append(">");
			escape(aXMLReturn,m_aTSASubjectDN);
			aXMLReturn.append("</tsa_certificate>");
		}
		
		aXMLReturn.append("</Signer>");
		return aXMLReturn.toString();
	}
	
	/**
	 * Replaces the five XML special characters with entity references, e.g. "O=A&B" becomes
	 * "O=A&amp;B"; a DOM parser turns them back when the element is read.
	 */
	private void escape(StringBuffer sb, String text) {
		int i, l;
		char ch;

		// A null DN is written as "&lt;null&gt;", so after parsing it comes back as the text
		// "<null>", not as null.
		if (text == null)
			text = "<null>";

		for (i = 0, l = text.length(); i < l; i++) {
			ch = text.charAt(i);
			if (ch == '<')
				sb.append("&lt;");
			else if (ch == '>')
				sb.append("&gt;");
			else if (ch == '&')
				sb.append("&amp;");
			else if (ch == '\'')
				sb.append("&apos;");
			else if (ch == '"')
				sb.append("&quot;");
			else
				sb.append(ch);
		}
	}


	private SigningTime m_aSigningTime;

	private CertificateWrapper m_aSigner;

	/**
	 * Kept apart from m_aSigner because items built from a Principal, another item or XML have a
	 * DN but no wrapper.
	 */
	private String m_aSignerDN;
	
	private boolean m_zIntegrity;
	
	private boolean m_zAuthenticity;
	
	private PKI.CertificateValidity m_certValidity;
	
	private String m_aTSATime=null;
	
	private String m_aTSASubjectDN=null;

	/**
	 * Set only by the index constructor and null in every other case.
	 */
	private Integer m_index=null;
}
