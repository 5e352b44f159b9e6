// Stand-in for the PortaSigma client library (es.evsabex.portasigma.client.lib, not served): only the members ISM calls.
package es.evsabex.portasigma.client.lib;

/** Checks a signer's citizen id for the upload dialog. */
public interface CitizenIdValidator {

    /**
     * @return { format valid, control character valid (null where the country has none) }
     */
    Boolean[] validateId(String country, String id);
}
