// Stand-in for the MITyC XAdES library (es.mityc.*, not on Maven Central): only the members ISM calls.
package es.mityc.javasign;

/**
 * Signature formats.
 */
public enum EnumFormatoFirma
{
    XAdES_BES
}
