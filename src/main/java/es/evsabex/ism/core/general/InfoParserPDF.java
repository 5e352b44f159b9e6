package es.evsabex.ism.core.general;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;

/**
 * Reads the text of a PDF document to find the e-mail addresses in it
 */
public class InfoParserPDF {

	private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");

	private String pdfPath;

	public InfoParserPDF(String pdfPath) {
		this.pdfPath = pdfPath;
	}

	/**
	 * e-mail addresses found in the text, without duplicates and without those whose domain is
	 * one of the excluded domains (an empty entry excludes nothing)
	 */
	public ArrayList<String> getNonExcludedEmails(String[] excludedDomains) throws IOException {
		ArrayList<String> emails = new ArrayList<String>();
		PDDocument document = PDDocument.load(new File(pdfPath));
		String text;
		try {
			text = new PDFTextStripper().getText(document);
		} finally {
			document.close();
		}
		Matcher m = EMAIL.matcher(text);
		while (m.find()) {
			String email = m.group();
			String domain = email.substring(email.indexOf('@') + 1);
			boolean excluded = false;
			for (String excludedDomain : excludedDomains) {
				if (excludedDomain.length() > 0 && domain.equalsIgnoreCase(excludedDomain)) {
					excluded = true;
				}
			}
			if (!excluded && !emails.contains(email)) {
				emails.add(email);
			}
		}
		return emails;
	}
}
