/*
 * Runs a polling loop that signs PDF and XML files found in an inbox folder, writes each signed
 * file to an outbox folder and deletes the source. run drives a state machine: OPEN_DEVICE opens
 * an authenticated session and picks a certificate, GET_FOLDERS loads and checks the folders,
 * LOOPING signs in passes until restart is set, and ERROR waits for a restart. restart() only sets
 * a volatile flag that the loop polls. Two or three command-line arguments override the preference
 * folders and turn on batch mode, in which any exception ends the process with status 1.
 */
package es.evsabex.ism.autosign;

import es.evsabex.annotations.NeedLicense;
import es.evsabex.ism.autosign.gui.TrayMenu;
import es.evsabex.ism.autosign.i18n.Messages;
import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.CommandLineClass;
import es.evsabex.ism.core.general.ISMDocument;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.CertificateSet;
import es.evsabex.ism.core.pki.SignatureDevice;
import es.evsabex.ism.core.types.CertifiedSignature;
import es.evsabex.ism.gui.CommandLineClassWithGui;
import es.evsabex.ism.gui.GuiCallbackDefaultImpl;
import es.evsabex.ism.gui.GuiCommons;
import es.evsabex.ism.sig.formats.CertifiedSignaturePDF;
import es.evsabex.ism.sig.formats.SignatureFactory;
import es.evsabex.ism.sig.formats.SignatureFieldSelectionCallback;

import java.awt.TrayIcon;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

public class AutoSign extends CommandLineClassWithGui implements SetupChangeListener {

	/**
	 * Set by restart() and read by the running loop, hence volatile; the loop clears it once it
	 * has acted on it.
	 */
	public volatile boolean restart = false;
	/**
	 * True when the folders came from the command line; it keeps loadParameters from overwriting
	 * them and makes any error exit the process.
	 */
	public boolean batchProcessing = false;

	static {
		// Loads the preferences singleton when the class loads; a failure here is only printed,
		// and run meets it again later.
		try {
			ISMPreferences.getInstance();
		} catch (ISMSystemException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The default field callback picks a field without prompting, so the loop can sign PDFs
	 * unattended.
	 */
	public AutoSign(String aName, boolean silent) {
		super(aName, silent);
		showDialog = true;
		sigFieldCbk = new FieldAutoCallbackImpl();
	}

	public void setSignatureFieldSelectionCallback(SignatureFieldSelectionCallback sigFieldCbk) {
		this.sigFieldCbk = sigFieldCbk;
	}

	/**
	 * Clearing batch mode makes the next loadParameters call read the folders from preferences
	 * instead of keeping the command-line values.
	 */
	public void setupChanged() {
		batchProcessing = false;
	}

	/**
	 * In LOOPING the current pass and pause still finish before the device is reopened; in ERROR
	 * the properties are reloaded and OPEN_DEVICE is retried.
	 */
	public void restart() {
		restart = true;
	}

	// Requires the "sig.loop" license feature
	@NeedLicense(feature = "sig.loop")
	public void run(String[] args) throws Exception {

		File inbox = null, outbox = null;
		X509Certificate cert = null;
		SignatureDevice device = null;

		logDate = true;
		State state = State.OPEN_DEVICE;

		ISMPreferences prefs = null;
		String subjectRegex = null;
		try {
			// Three arguments also set the DN regex and fall through into the two-argument case;
			// for example "in out CN=.*" stores in and out as the folders. Any other count leaves
			// the preferences as they are.
			switch (args.length) {
			case 3:
				subjectRegex = args[2];
			case 2:
				prefs = ISMPreferences.getInstance();
				prefs.setProperty("signloop.Inbox", args[0]);
				prefs.setProperty("signloop.Outbox", args[1]);
				batchProcessing = true;
				inboxName = args[0];
				outboxName = args[1];
				break;
			}
		} catch (ISMSystemException e) {
			// Without preferences the loop starts in ERROR and idles until a restart is requested.
			state = State.ERROR;
		}

		TrayMenu tray = null;
		tray = new TrayMenu("SignLoop", this);
		this.hideStartupWindow();
		// This loop never exits normally; only System.exit or a rethrow in silent mode ends run.
		while (true) {
			try {
				switch (state) {
				case OPEN_DEVICE:
					prefs = ISMPreferences.getInstance();
					device = prefs.getSignatureDevice();
					// The session opened here is closed only in the ERROR state.
					device.beginAuthenticatedSession();

					if (subjectRegex == null) {
						cert = device.getCertificate((byte) -1);
					} else {
						List certificates = device.getCertificates((byte) -1);
						// With no matching certificate an exception is thrown, which leads to
						// ERROR, or to an exit in batch mode.
						cert = CertificateSet.findCertificate(subjectRegex, certificates);
						if (cert == null) {
							String message = String.format("Cannot find a Certificate with DN \"%1$s\"",
									new Object[] { subjectRegex });

							throw new Exception(message);
						}
					}

					state = State.GET_FOLDERS;
					break;

				case GET_FOLDERS:

					// Get directories
					loadParameters(false);

					inbox = new File(inboxName);
					outbox = new File(outboxName);

					// Tell the world
					log(String.format(Messages.getString("AutoSign.STARTING")));
					log(String.format(Messages.getString("AutoSign.CERT_IS"), new Object[] { cert.getSubjectDN()
							.toString() }));
					log(String.format(Messages.getString("AutoSign.INBOX_IS"), new Object[] { inboxName }));
					log(String.format(Messages.getString("AutoSign.OUTBOX_IS"), new Object[] { outboxName }));

					// Show it on the Tray Menu
					tray.resetTooltip(inboxName, outboxName);

					// Both paths must be existing directories with different names. The state is
					// set to ABORT before throwing so the handler ends the process with -1.
					if ((inbox.isDirectory()) && (outbox.isDirectory())) {
						if (inboxName.equals(outboxName)) {
							state = State.ABORT;
							throw new Exception(Messages.getString("AutoSign.CANNOT_BE_EQUAL"));
						}
						state = State.LOOPING;
					} else {
						state = State.ABORT;
						throw new Exception(Messages.getString("AutoSign.NOT_DIRS"));
					}

					break;
				case LOOPING:
					List passwords = null;
					try {
						String semicolonSepPasswords = prefs.getEncryptedProperty("signloop.PdfPasswords");
						// "a;b" yields ["a", "b"]; any failure, including a missing property,
						// leaves passwords null, and then no passwords are set on PDF signatures.
						passwords = Arrays.asList(semicolonSepPasswords.split(";"));
					} catch (Throwable e) {
					}
					// Each pass is followed by a 5000 ms pause, and restart is checked only after
					// the pause, so at least one pass always runs.
					do {
						tray.setActive();
						signAllFiles(inbox, outbox, cert, passwords, device);
						tray.setInactive();

						// Pause PAUSE_MS milliseconds before trying again
						Thread.sleep(PAUSE_MS);
					} while (!restart);

					state = State.OPEN_DEVICE;
					restart = false;

					break;
				case ERROR:
					tray.setStopped();
					if (device != null) {
						device.endAuthenticatedSession();
					}
					// Polls every 500 ms while waiting for restart.
					Thread.sleep(500);
					if (restart) {
						if (prefs == null) {
							prefs = ISMPreferences.getInstance();
						}
						prefs.reloadProperties(true);
						state = State.OPEN_DEVICE;
						restart = false;
					}
					// else wait until a restart is requested
					break;
				}
			} catch (Exception e) {
				// This is inside the loop so it doesn't stop
				if (batchProcessing) {
					System.out.flush();
					e.printStackTrace();
					System.exit(1);
				} else if (silent) {
					throw e;
				} else {
					tray.displayMessage("SignLoop",
							Messages.getString("AutoSign.FATAL_EXCEPTION_INIT") + e.getMessage(),
							TrayIcon.MessageType.ERROR);
					error(e.getMessage());
					e.printStackTrace();
					if (state == State.ABORT) {
						System.exit(-1);
					}
					state = State.ERROR;
				}
			}
		}
	}

	static enum State {
		OPEN_DEVICE, GET_FOLDERS, LOOPING, ERROR, ABORT;
	}

	@Override
	protected String log(String message) {
		// The log file is opened in append mode and closed for each message, so every line is on
		// disk at once; a write failure is reported but does not stop logging.
		String formattedMessage = super.log(message);
		if (logFile != null) {
			try {
				PrintWriter w = new PrintWriter(new FileWriter(logFile, true));
				w.println(formattedMessage);
				w.close();
			} catch (Exception e) {
				error(e.getMessage());
			}
		}
		return formattedMessage;
	}

	/**
	 * In batch mode the folder names from the command line are kept. A missing log-file property
	 * leaves logFile as it was. A preferences failure prints the usage text.
	 */
	private void loadParameters(boolean resetDevice) {
		ISMPreferences prefs;
		try {
			prefs = ISMPreferences.getInstance();
			prefs.reloadProperties(resetDevice);
			if (!batchProcessing) {
				inboxName = prefs.getPathProperty("signloop.Inbox").getAbsolutePath();
				outboxName = prefs.getPathProperty("signloop.Outbox").getAbsolutePath();
			}

			try {
				logFile = prefs.getPathProperty("signloop.LogFile");
			} catch (Exception _e) {
			}
		} catch (ISMSystemException e) {
			parameterError();
		}
	}

	/**
	 * A new signature object is built for each file. For example, "Report.pdf" gives format "PDF"
	 * and is written to outbox/Report.pdf, while "notes.txt" is skipped.
	 */
	private void signAllFiles(File inbox, File outbox, X509Certificate cert, List<String> passwords,
			SignatureDevice device) throws Exception {

		File[] files = inbox.listFiles();
		for (File f : files) {
			String fileName = f.getName();
			String format = ISMDocument.getExtension(fileName).toUpperCase();
			// Only PDF and XML files are signed
			if (!format.equals("PDF") && !format.equals("XML")) {
				continue;
			}
			CertifiedSignature signature = SignatureFactory.createInstance(ISMPreferences.getInstance(), format, device);
			String resultName = outbox.getAbsolutePath() + File.separator + fileName;

			// Set a callback if signing PDF
			if (signature instanceof CertifiedSignaturePDF) {
				((CertifiedSignaturePDF) signature).setSignatureFieldSelectionCallback(sigFieldCbk);
				if (passwords != null) {
					((CertifiedSignaturePDF) signature).setPasswords(passwords.toArray(new String[0]));
				}
			}

			// I/O errors are only reported; any other error stops the loop
			try {
				signFile(f, resultName, cert, signature);

				log(String.format(Messages.getString("AutoSign.SIGNING_AS"),
						new Object[] { fileName, resultName }));
			} catch (Exception e) {
				// An IOException, whether thrown directly or as the cause of an
				// ISMSystemException, is only printed. The source file then stays in the inbox and
				// is tried again on the next pass. Any other error is logged and rethrown, which
				// ends the pass.
				boolean isIoException = (e instanceof IOException)
						|| ((e instanceof ISMSystemException) && (e.getCause() instanceof IOException));

				if (!isIoException) {
					String errorMsg = String.format(Messages.getString("AutoSign.CANT_SIGN"), new Object[] { fileName,
							resultName, e.getMessage() });

					error(errorMsg);
					throw e;
				}

				e.printStackTrace();
			}
		}
	}

	/**
	 * The source file is deleted only after signing and writing succeed; an exception from either
	 * step skips the delete, while the finally block still closes the input.
	 */
	private void signFile(File f, String signedName, X509Certificate cert, CertifiedSignature signature)
			throws FileNotFoundException, ISMException {
		FileInputStream input = new FileInputStream(f);
		try {
			signature.create(input, CertifiedSignature.Mode.ATTACHED, cert);
			ISMDocument.writeToFile(signedName, signature.getEncoded());
		} finally {
			ISMDocument.closeQuietly(input);
		}
		f.delete();
	}

	private void parameterError() {
		error(Messages.getString("AutoSign.USAGE") + CommandLineClass.NEWLINE
				+ Messages.getString("AutoSign.USAGE_INBOX") + CommandLineClass.NEWLINE
				+ Messages.getString("AutoSign.USAGE_OUTBOX"), null);
	}

	/**
	 * The instance is not silent, so an error from run is reported and the process exits with
	 * status 0.
	 */
	public static void main(String[] args) throws Throwable {
		AutoSign autoSign = new AutoSign("SignLoop", false);

		try {
			GuiCallbackDefaultImpl.setAsDefault();
			GuiCommons.setNativeLookAndFeel();
			autoSign.run(args);
		} catch (Throwable e) {
			autoSign.error(e.getMessage(), e);
			if (autoSign.silent) {
				throw e;
			}
		}
		System.exit(0);
	}

	// Pause in milliseconds before checking the folders again
	private static final int PAUSE_MS = 5000;

	private static final String SIGN_LOOP = "SignLoop";

	/**
	 * Taken from the arguments in batch mode, otherwise set to the absolute path from preferences.
	 */
	private String inboxName;
	private String outboxName;

	// Log options
	private File logFile;

	// For PDF signatures
	private SignatureFieldSelectionCallback sigFieldCbk;
}
