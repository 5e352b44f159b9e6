package es.evsabex.ism.deliver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.methods.multipart.PartSource;

/**
 * A multipart file part read from a stream. The stream is read at once, so that the part's length
 * is known and the part can be sent more than once.
 */
public class InputStreamSource implements PartSource {

	private final String fileName;

	private final byte[] data;

	public InputStreamSource(String fileName, InputStream is) throws IOException {
		this.fileName = fileName;
		this.data = is.readAllBytes();
	}

	public long getLength() {
		return data.length;
	}

	public String getFileName() {
		return fileName;
	}

	public InputStream createInputStream() throws IOException {
		return new ByteArrayInputStream(data);
	}
}
