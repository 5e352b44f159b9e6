/*
 * Fills the inherited about dialog from the manufacturer that ManufacturerFactory.getInstance()
 * returns when the dialog is built.
 */
package es.evsabex.ism.gui;

import es.evsabex.ism.gui.model.AboutData;
import es.evsabex.ism.manufacturer.Manufacturer;
import es.evsabex.ism.manufacturer.ManufacturerFactory;

import java.awt.Frame;

/**
 * About dialog of the Cardvendor brand, filled from the active manufacturer.
 */
public class Bit4idAbout extends AboutDialog {

	private static final long serialVersionUID = 1L;

	public Bit4idAbout(Frame parent, boolean modal) {
		super(parent, modal, aboutData(ManufacturerFactory.getInstance()));
	}

	private static AboutData aboutData(Manufacturer m) {
		return new AboutData(m.getApplicationName(), m.getVersion(),
				m.getCopyright() + "<br><a href='" + m.getUrl() + "'>" + m.getUrl() + "</a>");
	}
}
