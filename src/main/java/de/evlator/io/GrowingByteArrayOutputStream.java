/*
 * Forwards every write to its paired GrowingByteArrayInputStream, so bytes written here become
 * readable from that input half.
 */
package de.evlator.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writing half of a GrowingByteArrayInputStream: every byte written is queued in aInput.
 */
class GrowingByteArrayOutputStream extends OutputStream {

	GrowingByteArrayInputStream aInput;

	GrowingByteArrayOutputStream(final int growsize, final boolean hasInput) {
		// Creates the input half and links it back to this stream. Without hasInput, aInput stays
		// null and must be set before the first write.
		if (hasInput) (aInput = new GrowingByteArrayInputStream(growsize, false)).aOutput = this;
	}

	@Override
	public void write(final int b) throws IOException {
		aInput.write(b);
	}

	@Override
	public void write(final byte[] buffer, final int offset, final int length) throws IOException {
		aInput.write(buffer, offset, length);
	}

}
