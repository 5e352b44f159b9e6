package es.evsabex.ism.winmenu;

import es.evsabex.ism.setupgui.SetupDialog;

public class Setup extends ClickSignBase {

    /**
     * @param args the command line arguments
     */
    public static void main (String[] args) throws Exception {
        Setup setup = new Setup();
        setup.run(args);

        setup.exit();
    }

    private Setup() {
        // hide the startup window
        super(true);
        hideStartupWindow();
    }

        @Override
    protected void specificRun(String[] args) {
        SetupDialog setupDialog = new SetupDialog(null, true);
        // select specified page => assume "-p <name>" format
        if (args != null && args.length >= 2) {
            if (args[0].equals("-p")) {
                setupDialog.selectPage(args[1]);
            }
        }
        MenuUtils.showFinalDialog(setupDialog);
    }

}
