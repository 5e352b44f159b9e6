package es.evsabex.ism.sig.formats;

/**
 * Place where a signature was produced (XAdES SignatureProductionPlace).
 */
public class SignaturePlace
{
    public String city;
    public String stateOrProvince;
    public String postalCode;
    public String countryName;
}
