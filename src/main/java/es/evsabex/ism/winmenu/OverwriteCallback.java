package es.evsabex.ism.winmenu;

import es.evsabex.ism.winmenu.i18n.Messages;

/**
 * Decides what to do when an output file already exists.
 */
public interface OverwriteCallback {

	/**
	 * The choices; the names are the dialog buttons, in the order parseInt reads them back.
	 */
	enum OverwriteOptions {
		OVERWRITE, ADD_SIGNATURE, CANCEL;

		/** Overwrite, add signature, cancel */
		public static final String[] OPTION_NAMES_FULL = { Messages.getString("OVERWRITE.OVERWRITE"),
				Messages.getString("OVERWRITE.ADD_SIGNATURE"), Messages.getString("OVERWRITE.CANCEL") };

		/** Overwrite, cancel: any answer but the first is not OVERWRITE */
		public static final String[] OPTION_NAMES_SIMPLE = { Messages.getString("OVERWRITE.OVERWRITE"),
				Messages.getString("OVERWRITE.CANCEL") };

		/**
		 * @param option the index of the dialog button; -1 (dialog closed) and others give CANCEL
		 */
		public static OverwriteOptions parseInt(int option) {
			switch (option) {
			case 0:
				return OVERWRITE;
			case 1:
				return ADD_SIGNATURE;
			default:
				return CANCEL;
			}
		}
	}

	/**
	 * @param fileName the output file that already exists
	 */
	OverwriteOptions checkOverwrite(String fileName);
}
