package org.kobjects;

import java.io.IOException;
import java.io.InputStream;

/** InputStream wrapper which reads from a fixed
 *  length window of the underlying stream. 
 */

public class BoundInputStream extends InputStream {
	InputStream inputStream;
	int remaining;
	
	/** Creates a window of the given length off the given stream */
	public BoundInputStream(InputStream inputStream, int remaining) {
		this.inputStream = inputStream;
		this.remaining = remaining;
	}
	
	public int available() throws IOException {
		int count = inputStream.available();
		if (count >= remaining)
			return remaining;
		else
			return count;
	}
	
	public int read() throws IOException {
		if (remaining <= 0) return -1;
		remaining--;
		return inputStream.read();
	}
	
	public int read(byte[] b, int off, int len) throws IOException {
		// window exhausted: report end of stream
		if (remaining <= 0 && len > 0)
			return -1;
		// Clamp so the underlying stream is never read past the window.
		if (len > remaining)
			len = remaining;
		len = inputStream.read(b, off, len);
		// On -1 or 0 the window stays unchanged.
		if (len > 0)
			remaining -= len;
		return len;
	}
	
	public void close() {
		try {
			inputStream.close();
		} catch (IOException e) {
		}
	}
}
