/*
 * Checked throwable carrying just a message; it subclasses Throwable directly.
 */
package es.evsabex.ism.core.general;

public class SysUtilsException extends Throwable {

    private static final long serialVersionUID = 1L;

    public SysUtilsException(String message) {
        super(message);
    }
    
}
