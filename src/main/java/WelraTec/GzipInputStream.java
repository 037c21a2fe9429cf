package WelraTec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Class that wraps an InputStream to compress it using
 * GZIP compression.
 */
class GzipInputStream extends InputStream {

	private InputStream source = null;
	private boolean finished = false;
	private ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private byte[] buffer = ByteArrays.EMPTY;
	private int bufferLength = 0;
	private int bufferPos = 0;
	GZIPOutputStream gzip = null;

	/**
	 * Creates a new instance of the GzipInputStream class.
	 * @param rspFileContent content (if any) compressed ahead of the source stream's data
	 * @param source the source stream to be wrapped for gzip compression.
	 */
	public GzipInputStream(byte[] rspFileContent, InputStream source) {
		this.source = source;
		try {
			// GZIPOutputStream writes its header into pending here, so the first read returns the
			// header.
			this.gzip = new GZIPOutputStream(this.pending);
			// Compressed ahead of the source data, as part of the same gzip stream.
			if (rspFileContent != null && rspFileContent.length > 0) {
				this.gzip.write(rspFileContent, 0, rspFileContent.length);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Gets the next byte in the stream, or -1 if end of stream reached.
	 * @return next byte in the stream
	 * @exception IOException on read error
	 */
	@Override
	public int read() throws IOException {
		if (remaining() == 0) {
			fillBuffer();
			if (remaining() == 0) {
				return -1;
			}
		}
		// The mask maps bytes to 0..255, so a 0xFF byte is not mistaken for -1 (end of stream).
		return this.buffer[this.bufferPos++] & 0xFF;
	}

	/**
	 * Reads bytes into the specified array.
	 * @param target the array in which to read the bytes
	 * @return the number of bytes read
	 * @exception IOException on read error
	 */
	@Override
	public int read(byte[] target) throws IOException {
		return read(target, 0, target.length);
	}

	/**
	 * Reads up to a specified number of bytes into an array.
	 * @param target the byte array into which to read them.
	 * @param off the offset in the array at which to place the bytes
	 * @param len the number of bytes to read
	 * @return the number of bytes read
	 * @exception IOException on read error
	 */
	@Override
	public int read(byte[] target, int off, int len) throws IOException {
		int i = 0;
		while (i < len) {
			if (remaining() == 0) {
				fillBuffer();
			}
			if (remaining() == 0) {
				break;
			}
			int l = Math.min(len - i, remaining());
			System.arraycopy(this.buffer, this.bufferPos, target, off + i, l);
			i += l;
			this.bufferPos += l;
		}
		// -1 only when nothing was read and len > 0; a zero-length request returns 0.
		return (i == 0 && len > 0) ? -1 : i;
	}

	/**
	 * Returns the number of bytes available for reading, including the number of bytes
	 * in the temporary buffer.
	 * @return the number of bytes available for reading
	 * @exception IOException on read error
	 */
	@Override
	public int available() throws IOException {
		// The source count is of uncompressed bytes, so this is only an estimate of the compressed
		// output.
		int i = this.remaining() + this.source.available();
		return i > 0 ? i : 0;
	}

	/**
	 * Ends the compressor and closes the source stream that is being wrapped by this object.
	 * @exception IOException if closing the stream fails for some reason
	 */
	@Override
	public void close() throws IOException {
		this.gzip.close();
		this.source.close();
		this.source = null;
	}

	// Fills the buffer with the next compressed data.
	private void fillBuffer() throws IOException {
		if (this.finished) {
			return;
		}
		// The deflater may buffer input and emit nothing, so reading continues until output
		// appears or the source ends.
		while (remaining() == 0) {
			byte[] bytes = new byte[4096];
			int i = this.source.read(bytes, 0, bytes.length);
			// A read of 0 is also treated as end of input; finish writes the remaining data and
			// the gzip trailer.
			if (i <= 0) {
				this.gzip.finish();
				this.gzip.close();
				this.finished = true;
			}
			else this.gzip.write(bytes, 0, i);
			// Moved out and reset so pending never holds more than one batch of output.
			if (this.pending.size() > 0) {
				this.buffer = this.pending.toByteArray();
				this.bufferPos = 0;
				this.bufferLength = this.buffer.length;
				this.pending.reset();
			}
		}
	}

	// Returns the number of bytes left in the buffer.
	private int remaining() {
		return this.bufferLength - this.bufferPos;
	}

}
