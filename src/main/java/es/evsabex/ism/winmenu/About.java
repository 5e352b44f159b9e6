package es.evsabex.ism.winmenu;

/**
 * Show the about dialog.
 */
public class About extends ClickSignBase {



    /**
     * Show the about dialog and exit.
     */
    public static void main(final String[] args) throws Exception {
        // The dialog is shown and closed inside run, and the process exits afterwards.
        final About app = new About();
        app.run(args);
        app.exit();
    }

    /** Constructor for the about menu command. */
    private About() {
        super(true);
        // The startup window is hidden so that only the about dialog appears.
        hideStartupWindow();
    }

    @Override
	protected void specificRun(String[] args) {
    	MenuUtils.showFinalDialog(manufacturer.getAboutDialog());
	}


}
