// Stand-in for the MITyC XAdES library (es.mityc.*, not on Maven Central): only the members ISM calls.
package es.mityc.javasign.xml.refs;

/**
 * Marks the whole XML document as the signed object.
 */
public class AllXMLToSign
{
}
