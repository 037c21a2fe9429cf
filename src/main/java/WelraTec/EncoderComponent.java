package WelraTec;

import java.io.ByteArrayOutputStream;

/**
 * Encodes its input data. Format 3 with mode 2 percent-encodes it for a URL: every byte but
 * A-Z, a-z, 0-9, '-', '_', '.', '~' and '*' becomes '%' and two upper-case hex digits (a space is %20).
 */
public class EncoderComponent extends ComponentBase {

	private static final int FORMAT_URL = 3;
	private static final int MODE_ENCODE = 2;

	private final Object lock;
	private byte[] inputData = ByteArrays.EMPTY;
	private int format;
	private int mode;

	public EncoderComponent(Object owner, Object lock) {
		this.lock = lock;
	}

	public void setInputData(byte[] data) {
		inputData = data;
	}

	public void setFormat(int format) {
		this.format = format;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public byte[] getOutputData() throws ComponentException {
		if (format != FORMAT_URL || mode != MODE_ENCODE)
			throw new ComponentException("Encoding format " + format + " in mode " + mode + " is not supported.");
		synchronized (lock) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (byte b : inputData) {
				int c = b & 0xFF;
				if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || "-_.~*".indexOf(c) >= 0) {
					out.write(c);
				} else {
					out.write('%');
					out.write(Character.toUpperCase(Character.forDigit(c >> 4, 16)));
					out.write(Character.toUpperCase(Character.forDigit(c & 15, 16)));
				}
			}
			return out.toByteArray();
		}
	}
}
