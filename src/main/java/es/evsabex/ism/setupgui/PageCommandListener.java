package es.evsabex.ism.setupgui;

/**
 * Typed callbacks for the buttons of SetupPageBottom.
 */
public interface PageCommandListener {

	public void applyPressed();

	public void okPressed();

	public void cancelPressed();
}
