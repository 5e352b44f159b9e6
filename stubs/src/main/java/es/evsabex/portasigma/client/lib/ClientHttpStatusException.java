// Stand-in for the PortaSigma client library (es.evsabex.portasigma.client.lib, not served): only the members ISM calls.
package es.evsabex.portasigma.client.lib;

/** An HTTP answer from the PortaSigma service that is not a success, with its status code. */
public class ClientHttpStatusException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int httpStatus;

    public ClientHttpStatusException(int httpStatus, String message) {
        super(message);
        this.httpStatus = httpStatus;
    }

    public int getHttpStatus() {
        return httpStatus;
    }
}
