package es.evsabex.ism.setupgui;

/**
 * One page of the setup dialog. EventForwarder asks the page to check and save its data when OK or
 * Apply is pressed.
 */
public interface SetupPage {

	/**
	 * @return true when the data shown on the page can be saved
	 */
	public boolean isPageValid();

	/**
	 * Saves the data shown on the page.
	 * 
	 * @param isOk true for OK, false for Apply
	 * @return true if everything was saved
	 */
	public boolean doPageOkOrApply(boolean isOk);
}
