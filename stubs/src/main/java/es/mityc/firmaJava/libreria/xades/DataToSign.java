// Stand-in for the MITyC XAdES library (es.mityc.*, not on Maven Central): only the members ISM calls.
package es.mityc.firmaJava.libreria.xades;

import es.mityc.firmaJava.role.SimpleClaimedRole;
import es.mityc.javasign.EnumFormatoFirma;
import es.mityc.javasign.xml.refs.ObjectToSign;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

/**
 * What FirmaXML.signFile signs and how: the document, the objects, roles, format and schema.
 */
public class DataToSign
{
    private EnumFormatoFirma xadesFormat;
    private XAdESSchemas esquema = XAdESSchemas.XAdES_132;
    private boolean enveloped;
    private Document document;
    private String xmlEncoding;
    private boolean addPolicy;
    private final List<ObjectToSign> objects = new ArrayList<ObjectToSign>();
    private final List<SimpleClaimedRole> claimedRoles = new ArrayList<SimpleClaimedRole>();

    public void setXadesFormat(EnumFormatoFirma xadesFormat) { this.xadesFormat = xadesFormat; }
    public EnumFormatoFirma getXadesFormat() { return xadesFormat; }

    public void setEsquema(XAdESSchemas esquema) { this.esquema = esquema; }
    public XAdESSchemas getEsquema() { return esquema; }

    public void setEnveloped(boolean enveloped) { this.enveloped = enveloped; }
    public boolean isEnveloped() { return enveloped; }

    public void setDocument(Document document) { this.document = document; }
    public Document getDocument() { return document; }

    public void setXMLEncoding(String xmlEncoding) { this.xmlEncoding = xmlEncoding; }
    public String getXMLEncoding() { return xmlEncoding; }

    /** When set, the signature carries an implied signature policy (SignaturePolicyImplied). */
    public void setAddPolicy(boolean addPolicy) { this.addPolicy = addPolicy; }
    public boolean isAddPolicy() { return addPolicy; }

    public void addObject(ObjectToSign object) { objects.add(object); }
    public List<ObjectToSign> getObjects() { return objects; }

    public void addClaimedRol(SimpleClaimedRole role) { claimedRoles.add(role); }
    public List<SimpleClaimedRole> getClaimedRoles() { return claimedRoles; }
}
