/*
 * Draws the heading of a setup page: a bold label whose text setTitle replaces, with a fixed
 * spacer at its left and a horizontal rule beneath, in a strip 60 pixels high.
 */
package es.evsabex.ism.setupgui;

public class SetupPageTitle extends javax.swing.JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates new form SetupPageTitle
	 */
	public SetupPageTitle() {
		initComponents();
	}

	public void setTitle(String s) {
		this.lblTitle.setText(s);
	}

	public String getTitle() {
		return this.lblTitle.getText();
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		this.pnlGap = new javax.swing.JPanel();
		this.lblTitle = new javax.swing.JLabel();
		this.sepHorizontalLine = new javax.swing.JSeparator();

		// Height is held at 60, while width can grow up to 10000 so the strip spans the page.
		setMaximumSize(new java.awt.Dimension(10000, 60));
		setMinimumSize(new java.awt.Dimension(320, 60));
		setPreferredSize(new java.awt.Dimension(320, 60));
		setLayout(new java.awt.BorderLayout());

		// Empty spacer with no layout; its 12-pixel width indents the title from the left edge.
		this.pnlGap.setMaximumSize(new java.awt.Dimension(12, 20));
		this.pnlGap.setMinimumSize(new java.awt.Dimension(12, 20));
		this.pnlGap.setPreferredSize(new java.awt.Dimension(12, 20));

		this.pnlGap.setLayout(null);
		add(this.pnlGap, java.awt.BorderLayout.LINE_START);

		// Style 1 is Font.BOLD; "Setup" is shown only until a page calls setTitle.
		this.lblTitle.setFont(new java.awt.Font("Tahoma", 1, 18)); // NOI18N
		this.lblTitle.setText("Setup"); // NOI18N
		this.lblTitle.setMaximumSize(new java.awt.Dimension(3000, 20));
		this.lblTitle.setMinimumSize(new java.awt.Dimension(52, 20));
		this.lblTitle.setPreferredSize(new java.awt.Dimension(52, 20));
		add(this.lblTitle, java.awt.BorderLayout.CENTER);

		add(this.sepHorizontalLine, java.awt.BorderLayout.SOUTH);
	}// </editor-fold>//GEN-END:initComponents

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JLabel lblTitle;
	private javax.swing.JPanel pnlGap;
	private javax.swing.JSeparator sepHorizontalLine;
	// End of variables declaration//GEN-END:variables
}
