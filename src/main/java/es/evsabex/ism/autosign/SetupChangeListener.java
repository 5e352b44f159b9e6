/*
 * Callbacks for a setup change and for a restart request; AutoSign implements both.
 */
package es.evsabex.ism.autosign;

public abstract interface SetupChangeListener {
	public abstract void setupChanged();

	public abstract void restart();
}
