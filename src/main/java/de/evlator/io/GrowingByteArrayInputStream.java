/*
 * Keeps bytes in memory as an InputStream: the package-private write methods append to one growing
 * array and reads consume from the front. aOffset marks the first unread byte and aLength how many
 * follow. ensure makes room before each write, first by moving unread bytes to the front and only
 * then by allocating a larger array. The constructor can create a GrowingByteArrayOutputStream
 * linked back through its aInput field, handed out by getOutputStream. Reads, writes and pump
 * synchronize on this object.
 */
package de.evlator.io;

import de.evlator.util.Helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class GrowingByteArrayInputStream extends InputStream {

	static final int DEFAULT_GROWSIZE = 32768;
	
	private static final String EMPTY_STRING = "";

	private boolean aClosed;
	private int aGrowSize;

	private byte[] aBuffer = Helper.EMPTY_BYTE_ARRAY;

	/**
	 * Linked output stream; null when constructed with hasOutput false.
	 */
	GrowingByteArrayOutputStream aOutput;
	private int aLength;
	private int aOffset;
	
	GrowingByteArrayInputStream(final int growsize, final boolean hasOutput) {
		if (hasOutput) (aOutput = new GrowingByteArrayOutputStream(growsize, false)).aInput = this;
		aGrowSize = growsize;
	}
	
	public GrowingByteArrayInputStream() {
		this(DEFAULT_GROWSIZE, true);
	}
	
	public GrowingByteArrayInputStream(final int growSize) {
		this(growSize, true);
	}
	
	public OutputStream getOutputStream() {
		return aOutput;
	}

	@Override
	public synchronized void close() throws IOException {
		if (aClosed) {
			// Closing twice has no effect.
			return;
		}
		aClosed = true;
		// Dropping the buffer frees its memory; reads after close throw IOException and clear does
		// nothing.
		aBuffer = null;
		aLength = 0;
	}

	@Override
	public synchronized int available() throws IOException {
		return aLength;
	}

	@Override
	public synchronized int read() throws IOException {
		if (aClosed) {
			throw new IOException();
		}
		if (aLength == 0) return -1;
		--aLength;
		return aBuffer[aOffset++] & 0xFF;
	}

	@Override
	public int read(final byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}

	@Override
	public synchronized int read(final byte[] buffer, final int offset, final int length) throws IOException {
		if (aClosed) throw new IOException();
		if (length == 0) return 0;
		// Copies at most what is buffered: with 10 bytes buffered and 64 requested, 10 are copied
		// and aOffset advances by 10.
		final int wanted = Math.min(aLength, length);
		if (wanted > 0) {
			System.arraycopy(aBuffer, aOffset, buffer, offset, wanted);
			aLength -= wanted;
			aOffset += wanted;
			return wanted;
		}
		// Returns -1 whenever nothing is buffered. It does not
		// wait for further writes.
		return -1;
	}

	void write(final byte[] buffer) throws IOException {
		write(buffer, 0, buffer.length);
	}

	synchronized void write(final byte[] buffer, final int offset, final int length) throws IOException {
		ensure(length);
		System.arraycopy(buffer, offset, aBuffer, aOffset + aLength, length);
		aLength += length;
	}

	synchronized void write(int b) throws IOException {
		ensure(1);
		aBuffer[aOffset + aLength++] = (byte)b;
	}

	private void ensure(final int length) {
		// Room is needed only when the free tail after the unread bytes is smaller than length.
		if (aBuffer.length - aOffset - aLength < length) {
			// If even compacting cannot make room, the array grows by length rounded up to whole
			// grow steps: an 8-byte array with 8 unread bytes and a 40000-byte write with step
			// 32768 gives 8 + 65536 before Helper.idealByteArraySize.
			if (aBuffer.length - aLength < length) {
				byte[] newBuffer;
				{
					int increase = aBuffer.length;
					increase += (length / aGrowSize + (length % aGrowSize != 0 ? 1 : 0)) * aGrowSize;
					newBuffer = new byte[Helper.idealByteArraySize(increase)];
				}
				System.arraycopy(aBuffer, aOffset, newBuffer, 0, aLength);
				aBuffer = newBuffer;
				aOffset = 0;
			} else {
				// Otherwise unread bytes are moved to the front, reclaiming space already consumed
				// by reads.
				if (aOffset < aBuffer.length) System.arraycopy(aBuffer, aOffset, aBuffer, 0, aLength);
				aOffset = 0;
			}
		}
	}

	public byte[] getBytes() {
		if (aLength > 0) {
			final byte[] b = new byte[aLength];
			System.arraycopy(aBuffer, aOffset, b, 0, Math.min(aBuffer.length - aOffset, aLength));
			System.arraycopy(aBuffer, 0, b, Math.min(aBuffer.length - aOffset, aLength), aLength - Math.min(aBuffer.length - aOffset, aLength));
			return b;
		}
		return Helper.EMPTY_BYTE_ARRAY;
	}
	
	@Override
	public String toString() {
		return getClass().getName() + "[size=" + (aBuffer != null ? aBuffer.length : 0) + " growsize=" + aGrowSize + " offset=" + aOffset + " length=" + aLength + " closed=" + aClosed + "]";
	}

	public void clear() {
		if (aClosed) return;
		aBuffer = Helper.EMPTY_BYTE_ARRAY;
		aOffset = 0;
		aLength = 0;		
	}
	
	/**
	 * Returns the internal array after moving unread bytes to index 0; it can be longer than the
	 * unread data, so available() gives the count, and later writes change its content.
	 */
	public byte[] getBytesNoCopy() {
		if (aLength > 0) {
			align();			
			return aBuffer;
		}
		return Helper.EMPTY_BYTE_ARRAY;
	}

	public String getString() {
		return getString(Charset.defaultCharset());
	}
	
	public String getString(final Charset charset) {
		if (aLength > 0) {
			if (aOffset + aLength > aBuffer.length) align();
			// Decodes straight from the internal array without copying it.
			return charset.decode(ByteBuffer.wrap(aBuffer, aOffset, aLength)).toString();
		}
		return EMPTY_STRING;
	}

	private void align() {
		if (aOffset == 0) return;
		if (aOffset + aLength > aBuffer.length) {
			if (aBuffer.length == aLength) {
				final int l = aLength - 1;
				if (aBuffer.length / 2 > aOffset) {
					while (aOffset-- != 0) {
						final byte b = aBuffer[0];
						System.arraycopy(aBuffer, 1, aBuffer, 0, l);
						aBuffer[l] = b;
					}					
				} else {
					while (aOffset++ != aLength) {
						final byte b = aBuffer[l];
						System.arraycopy(aBuffer, 0, aBuffer, 1, l);
						aBuffer[0] = b;
					}					
				}
			}
		} else System.arraycopy(aBuffer, aOffset, aBuffer, 0, aLength);
		aOffset = 0;
	}

	/**
	 * Writes all buffered bytes in one call, empties the buffer and returns the count; the array
	 * is kept for reuse.
	 */
	public synchronized int pump(final OutputStream output) throws IOException {
		if (aLength > 0) {
			output.write(aBuffer, aOffset, aLength);
			final int len = aLength;
			aOffset = 0;
			aLength = 0;
			return len;
		}
		return 0;
	}
	
}
