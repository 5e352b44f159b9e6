/*
 * Turns an IVerificationData into one HTML text and shows it in the inherited InfoDialog with a
 * larger minimum size. The text starts with the overall verdict from allSignaturesValid. It then
 * adds one block for each index from 0 to getSize()-1, with a horizontal rule between blocks. Item
 * name, subject, email and issuer values pass through escapeHtml before they are inserted.
 */
package es.evsabex.ism.gui;

import es.evsabex.ism.gui.i18n.Messages;
import es.evsabex.ism.gui.model.GUIText;
import es.evsabex.ism.gui.model.IVerificationData;

import java.awt.Dimension;
import java.awt.Frame;
import java.util.Objects;

/**
 * Shows the result of a signature or time stamp verification: the overall result, then for each
 * item its signer, issuer, date, integrity, validity and certificate status.
 */
public class VerificationUI extends InfoDialog {

	private static final long serialVersionUID = 1L;

	public VerificationUI(Frame parent, boolean modal, IVerificationData data) {
		super(parent, toHtml(data), GUIText.SIGNATURE_VERIFICATION_RESULTS);
		setModal(modal);
		setMinimumSize(new Dimension(500, 350));
		GuiCommons.setEvsabexIconFor(this);
	}

	private static String toHtml(IVerificationData data) {
		StringBuilder html = new StringBuilder("<html><h3>" + GUIText.RESULT_OF_SIGNATURE_VERIFICATION + "</h3>");
		html.append(data.allSignaturesValid() ? GUIText.VERIFICATION_OK : GUIText.VERIFICATION_KO);
		for (int i = 0; i < data.getSize(); i++) {
			html.append("<hr><b>").append(escapeHtml(data.getVerifiedItemName(i))).append("</b><br>");
			html.append(GUIText.SIGNED_BY).append(" <b>").append(escapeHtml(data.getSubjectCN(i))).append("</b> (")
					.append(escapeHtml(data.getSubjectDN(i))).append(")<br>");
			html.append(GUIText.EMAIL_ADDRESS).append(" ")
					.append(escapeHtml(Objects.requireNonNullElse(data.getSubjectEmail(i), Messages.getString("GUI.NOT_FOUND")))).append("<br>");
			html.append(GUIText.CERTIFICATE_ISSUER).append(" ").append(escapeHtml(data.getIssuerCN(i))).append(" (")
					.append(escapeHtml(data.getIssuerDN(i))).append(")<br>");
			html.append(GUIText.SIGNED_ON).append(" ").append(data.getSigningTime(i)).append("<br>");
			html.append(Messages.getString("VerificationUI.INTEGRITY")).append(" ")
					.append(Messages.getString(data.hasIntegrity(i) ? "GUI.VALID" : "GUI.INVALID")).append("<br>");
			html.append(Messages.getString("VerificationUI.VALIDITY")).append(" ")
					.append(Messages.getString(data.hasValidity(i) ? "GUI.VALID" : "GUI.INVALID")).append("<br>");
			html.append(Messages.getString("VerificationUI.CERTIFICATE")).append(" ")
					.append(data.getCertificateValidity(i).getMessage()).append("<br>");
		}
		return html.toString();
	}

	private static String escapeHtml(Object value) {
		// String.valueOf turns null into "null". The & is replaced first so the entities added
		// afterwards are not escaped again; for example "<a&b>" gives "&lt;a&amp;b&gt;".
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
}
