package es.evsabex.ism.core.callbacks;

import es.evsabex.ism.core.general.ISMUserException;

/**
 * Interface that defines a callback for obtaining the pin
 * of a signature device
 * 
 */
public interface PinEntryCallback 
{
    /**
     * Returns the pin of the signature device
     * 
     * @param deviceName Name of the signature device requesting the pin
     * 
     * @return pin introduced from a GUI (or retrieved otherwise)
     * 
     * @throws CallbackException Error while executing the callback
     * @throws ISMUserException 
     */
    String getPin(String deviceName) throws CallbackException, ISMUserException;
}
