package es.evsabex.ism.deliver;

/**
 * This class contains information regarding the result of a document delivery
 * to a given email address.
 * 
 */

public class DeliverResult 
{
	private String email = null;
	private int resultCode = 0;
	
	
	/**
	 * Leaves email null and resultCode 0 until the setters are called.
	 */
	public DeliverResult (){}
	
	public DeliverResult (String email, int resultCode)
	{
		this.email = email;
		this.resultCode = resultCode;
	}
	
	public int getResultCode()
	{
		return resultCode;
	}
	
	public String getEmail()
	{
		return email;
	}
	
	public void setResultCode(int code)
	{
		resultCode = code;
	}
	
	public void setEmail (String email)
	{
		this.email = email;
	}
}
