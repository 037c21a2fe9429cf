package WelraTec;

import java.io.ByteArrayOutputStream;

/**
 * A growable byte buffer holding one protocol message being written or read.
 */
class DataBuffer extends ByteArrayOutputStream {

	/**
	 * Empties the buffer.
	 */
	public void clear() {
		reset();
	}
}
