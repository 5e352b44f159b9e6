package es.evsabex.ism.core.callbacks;

import es.evsabex.ism.core.general.ISMUserException;

/**
 * Interface that defines a callback to provide certain user
 * information.
 * 
 */
public interface UserInformationCallback
{
    /**
     * Gets a user confirmation of a process (that might then be done)
     * 
     * @param category Category of the process
     * @param message Information provided to the user
     * @param mayCancel true if the operation can be cancelled by the user
     * 
     * @return true if the user confirms; false if the user cancelled
     * 
     * @throws CallbackException Error while executing the callback 
     * @throws ISMUserException 
     */
    boolean getConfirmation(String category, String message, boolean mayCancel)
    											throws CallbackException, ISMUserException;
    
}
