package es.evsabex.ism.licenseutils;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

/**
 * This class adapts SanityCheck to capture report output into a string buffer
 */
public class SanityDiagnostics extends SanityCheck {

	/**
	 * Output keeps accumulating across every log call for the life of this instance.
	 */
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	PrintWriter printWriter = new PrintWriter(baos);

	/*
	 * (non-Javadoc)
	 * 
	 * @see es.evsabex.ism.licenseutils.SanityCheck#log(java.lang.String)
	 */
	protected String log(String logTxt) {
		printWriter.println(logTxt);
		return logTxt;
	}

	protected void error(String logError) {
		log(logError);
	}

	public String getOutput(){
		// PrintWriter buffers its output, so without this flush recent lines would be missing.
		// Bytes are decoded with the platform default charset.
		printWriter.flush();
		String result = new String(baos.toByteArray());
		return result;
	}
}
