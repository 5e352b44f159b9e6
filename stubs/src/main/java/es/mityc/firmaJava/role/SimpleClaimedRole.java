// Stand-in for the MITyC XAdES library (es.mityc.*, not on Maven Central): only the members ISM calls.
package es.mityc.firmaJava.role;

/**
 * A role claimed by the signer (XAdES ClaimedRole).
 */
public class SimpleClaimedRole
{
    private final String role;

    public SimpleClaimedRole(String role)
    {
        this.role = role;
    }

    public String getRole()
    {
        return role;
    }
}
