// Stand-in for the MITyC XAdES library (es.mityc.*, not on Maven Central): only the members ISM calls.
package es.mityc.javasign.xml.refs;

/**
 * An object to sign with the description and MIME type written in its XAdES DataObjectFormat.
 */
public class ObjectToSign
{
    private final AllXMLToSign toSign;
    private final String description;
    private final String mimeType;

    /**
     * @param toSign the object (the whole document)
     * @param description text of DataObjectFormat/Description
     * @param objectIdentifier not used (null)
     * @param mimeType text of DataObjectFormat/MimeType
     * @param encoding not used (null)
     */
    public ObjectToSign(AllXMLToSign toSign, String description, Object objectIdentifier, String mimeType, Object encoding)
    {
        this.toSign = toSign;
        this.description = description;
        this.mimeType = mimeType;
    }

    public AllXMLToSign getToSign()
    {
        return toSign;
    }

    public String getDescription()
    {
        return description;
    }

    public String getMimeType()
    {
        return mimeType;
    }
}
