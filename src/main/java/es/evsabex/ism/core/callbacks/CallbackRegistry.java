package es.evsabex.ism.core.callbacks;

import es.evsabex.ism.core.general.ISMUserException;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Generic class for registering callbacks
 *
 */
public class CallbackRegistry
        implements PinEntryCallback, CertificateSelectionCallback,
        		   UserInformationCallback
{
    // singleton reference
    private static CallbackRegistry s_aSingleObject = null;

    // Pin entry callback associated with this session
    private PinEntryCallback pinEntryCbk;

    // Certificate selection callback
    private CertificateSelectionCallback certSelectionCbk;

    // User Information callback
    private UserInformationCallback userInfoCbk;

    /**
     * Created lazily on the first call. Every caller shares this one registry and its three
     * callbacks.
     */
    public static CallbackRegistry getInstance ()
    {
        if (s_aSingleObject == null)
            s_aSingleObject = new CallbackRegistry ();
        return s_aSingleObject;
    }

     // Méthode empêchant la duplication du singleton
    private CallbackRegistry()
    {
    }


    /**
     * Returns the pin entry callback object being used,
     * i.e., getPinEntryCallback().getPin() will return the
     * Pin of the signature device from a GUI
     *
     * @return PinEntryCallback object
     */
    public PinEntryCallback getPinEntryCallback()
    {
        // May be null until setPinEntryCallback has been called.
        return pinEntryCbk;
    }

    /**
     * Sets the PinEntryCallback
     *
     * @param pinEntryCbk PinEntryCallback object
     */
    public void setPinEntryCallback(PinEntryCallback pinEntryCbk)
    {
        this.pinEntryCbk = pinEntryCbk;
    }

    /**
     * Sets the CertificateSelectionCallback
     *
     * @param certSelectionCbk CertificateSelectionCallback object
     */
    public void setCertSelectionCallback (CertificateSelectionCallback certSelectionCbk)
    {
        this.certSelectionCbk = certSelectionCbk;
    }

    /**
     * Sets the UserInformationCallback
     *
     * @param userInfoCbk UserInformationCallback object
     */
    public void setUserInformationCallback (UserInformationCallback userInfoCbk)
    {
        this.userInfoCbk = userInfoCbk;
    }

	/**
	 * Each delegating method throws a CallbackException naming the unset interface instead of
	 * returning a default. Setting a callback back to null brings that failure back.
	 */
	@Override
	public String getPin(String deviceName) throws CallbackException,
			ISMUserException 
	{
		if (pinEntryCbk == null)
		{
            throw new CallbackException("PinEntryCallback");
		}
		
		return pinEntryCbk.getPin(deviceName);
	}

	@Override
	public int selectCertificate(List<X509Certificate> certList)
			throws CallbackException, ISMUserException 
	{
		if (certSelectionCbk == null)
		{
            throw new CallbackException("CertificateSelectionCallback");
		}
		
		// The index comes straight from the registered callback, and no range check is done here.
		return certSelectionCbk.selectCertificate(certList);
	}

	@Override
	public boolean getConfirmation(String category, String message,
			boolean mayCancel) 
		throws CallbackException, ISMUserException 
	{
		if (userInfoCbk == null)
		{
            throw new CallbackException("UserInformationCallback");
		}
		
		return userInfoCbk.getConfirmation(category, message, mayCancel);
	}
	
	
}
