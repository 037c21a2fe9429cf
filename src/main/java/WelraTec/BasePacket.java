package WelraTec;

/**
 * A packet: its type byte, a length tag, the payload length and the payload. The tag's bit 0x10
 * gives the width of the length field: set, two bytes big-endian; clear, one byte.
 */
public abstract class BasePacket {

	private byte type;
	private int lengthTag;
	private byte[] payload = ByteArrays.EMPTY;

	public void setType(byte type) {
		this.type = type;
	}

	public byte toByteValue(long value) {
		return (byte) value;
	}

	public void setLengthTag(int tag) {
		lengthTag = tag;
	}

	public byte[] getPayload() {
		return payload;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	public byte[] toBytes() {
		int width = (lengthTag & 0x10) != 0 ? 2 : 1;
		byte[] bytes = new byte[2 + width + payload.length];
		bytes[0] = type;
		bytes[1] = toByteValue(lengthTag);
		if (width == 2) bytes[2] = toByteValue(payload.length >> 8);
		bytes[1 + width] = toByteValue(payload.length);
		System.arraycopy(payload, 0, bytes, 2 + width, payload.length);
		return bytes;
	}
}
