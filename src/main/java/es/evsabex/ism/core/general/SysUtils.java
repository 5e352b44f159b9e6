/*
 * Static system helpers: one starts a separate JVM on the current classpath, the other copies a
 * file, and both wrap IOException in project exceptions.
 */
package es.evsabex.ism.core.general;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Collection of system helper methods
 */
public class SysUtils {

	public static final String WINDOWS_XP = "Windows XP";
	public static final String WINDOWS_VISTA = "Windows Vista";
	public static final String MAC_OS_X = "Mac OS X";
	
	
	public static void runJava(String mainClass, String... args) throws ISMSystemException {
		
		try {
			String classpath = System.getProperty("java.class.path");
			
			// Four fixed slots (launcher, -cp, classpath, main class) plus one per argument, so
			// two arguments give six entries.
			String [] pbArgs = new String[4+args.length];
			pbArgs[0] = "java.exe";
			pbArgs[1] = "-cp";
			pbArgs[2] = classpath;
			pbArgs[3] = mainClass;
			
			int pos = 4;
			for (String a: args) {
				pbArgs[pos++] = a ;
			}
			
			ProcessBuilder builder = new ProcessBuilder(pbArgs);
			// Error output is merged into standard output, which is shared with this process's
			// console.
			builder.redirectErrorStream(true);
			builder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
			// Returns once the process starts; the child is neither awaited nor kept.
			builder.start();
			
		} catch (IOException e) {
			throw new ISMSystemException(ISMSystemException.IOEXCEPTION, e, "Running Java process for "+mainClass);
		}
			
	}
	
	/**
	 * Copies a file byte by byte (binary files, such as DER licences, stay intact).
	 */
	public static void copyFile(String source, String destination) throws SysUtilsException {
		try {
			// REPLACE_EXISTING overwrites an existing destination instead of failing.
			Files.copy(Paths.get(source), Paths.get(destination), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new SysUtilsException(e.toString());
		}
	}

}
