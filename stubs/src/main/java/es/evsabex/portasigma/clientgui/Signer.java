// Stand-in for the PortaSigma client dialogs (es.evsabex.portasigma.clientgui, not served): only the members ISM calls.
package es.evsabex.portasigma.clientgui;

/** One signer typed in the upload dialog. */
public class Signer {

    public String name;
    public String email;
    public String country;
    public String citizenId;

    public Signer(String name, String email, String country, String citizenId) {
        this.name = name;
        this.email = email;
        this.country = country;
        this.citizenId = citizenId;
    }
}
