// Stand-in for the MITyC XAdES library (es.mityc.*, not on Maven Central): only the members ISM calls.
package es.mityc.firmaJava.libreria.xades;

/**
 * XAdES schema versions, with the namespace of each.
 */
public enum XAdESSchemas
{
    XAdES_132("http://uri.etsi.org/01903/v1.3.2#");

    private final String schemaUri;

    XAdESSchemas(String schemaUri)
    {
        this.schemaUri = schemaUri;
    }

    public String getSchemaUri()
    {
        return schemaUri;
    }
}
