package es.evsabex.ism.gui;

import es.evsabex.ism.gui.model.AboutData;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * About dialog: application name and version as title, the HTML text of the AboutData below.
 */
public class AboutDialog extends InfoDialog {

	private static final long serialVersionUID = 1L;

	public AboutDialog(Frame parent, boolean modal, AboutData aboutData) {
		super(parent, "<html><h2>" + aboutData.getApplication() + " " + aboutData.getVersion() + "</h2>"
				+ aboutData.getHtml(), aboutData.getApplication());
		setModal(modal);
		GuiCommons.setEvsabexIconFor(this);
	}
}
