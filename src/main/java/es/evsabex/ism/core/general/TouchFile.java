/*
 * Persists one date in the file as text produced by ISO8601DateParser; setDate overwrites the file
 * and getDate parses its first line back.
 */
package es.evsabex.ism.core.general;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Class TouchFile. 
 * 
 * This class allows you to write dates into files.
 */
public class TouchFile extends File {

	private static final long serialVersionUID = -6603564939973379580L;

	/**
	 * Constant for NULL date (January 1, 1970)
	 */
	public static final Date NULLDATE = new Date(0);

	public TouchFile(String pathname) {
		super(pathname);
	}

	public Date getDate() {
		Date date;
		try (BufferedReader reader = new BufferedReader(new FileReader(this))) {
			String isoDate = reader.readLine();
			date = ISO8601DateParser.parse(isoDate);
		} catch (Exception e) {
			date = NULLDATE;
		}
		return date;
	}
	
	public void setDate(Date date) throws IOException {
		String isoDate = ISO8601DateParser.toString(date);
		
		// FileWriter truncates the file, so only the new date remains; I/O errors propagate to the
		// caller.
		try (FileWriter writer = new FileWriter(this)) {
			writer.write(isoDate);
		}
	}

}
