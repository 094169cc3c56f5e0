package de.evlator.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtil {

	private StreamUtil() {
	}

	/**
	 * Reads the stream to its end as UTF-8 text and closes it.
	 */
	public static String getContent(final InputStream pInput) throws IOException {
		try {
			final ByteArrayOutputStream lOutput = new ByteArrayOutputStream();
			pump(pInput, lOutput);
			return lOutput.toString("UTF-8");
		} finally {
			pInput.close();
		}
	}

	/**
	 * Copies all bytes left in pInput to pOutput; neither stream is closed.
	 */
	public static long pump(final InputStream pInput, final OutputStream pOutput) throws IOException {
		final byte[] lBuffer = new byte[8192];
		long lTotal = 0;
		int lRead;
		while ((lRead = pInput.read(lBuffer)) != -1) {
			pOutput.write(lBuffer, 0, lRead);
			lTotal += lRead;
		}
		return lTotal;
	}

}
