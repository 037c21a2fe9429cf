package WelraTec;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A memcached binary protocol frame (24-byte header, then extras, key and value) kept in a {@link DataBuffer}:
 * the send methods write one request to a connection, append/isComplete/getStatus/getValue read one response.
 */
class BinaryMessage {

	/** The SASL mechanism the client uses. */
	public static final byte[] SASL_MECHANISM = "PLAIN".getBytes(StandardCharsets.US_ASCII);
	/** The challenge a SASL exchange starts with. */
	public static final byte[] INITIAL_CHALLENGE = new byte[0];

	/** The client's name, the key of HELLO. */
	private static final byte[] AGENT = "WelraTec".getBytes(StandardCharsets.US_ASCII);
	private static final int HEADER_LENGTH = 24;
	private static final byte REQUEST_MAGIC = (byte) 0x80;
	private static final int QUIT = 0x07;
	private static final int HELLO = 0x1F;
	private static final int SASL_LIST_MECHS = 0x20;
	private static final int SASL_AUTH = 0x21;
	private static final int SASL_STEP = 0x22;
	private static final int GET_CLUSTER_CONFIG = 0xB5;

	private final DataBuffer buffer;

	public BinaryMessage(DataBuffer buffer) {
		this.buffer = buffer;
	}

	/**
	 * Introduces the client by name, asking for no optional features.
	 */
	public void sendHello(IpConnection connection) throws IOException {
		send(connection, HELLO, AGENT, INITIAL_CHALLENGE);
	}

	public void sendSaslListMechs(IpConnection connection) throws IOException {
		send(connection, SASL_LIST_MECHS, INITIAL_CHALLENGE, INITIAL_CHALLENGE);
	}

	/**
	 * Starts a SASL exchange: the key is the mechanism name, the value its first response.
	 */
	public void sendSaslAuth(IpConnection connection, byte[] mechanism, byte[] response) throws IOException {
		send(connection, SASL_AUTH, mechanism, response);
	}

	/**
	 * Sends the next response of a SASL exchange the server asked to continue (status 0x21).
	 */
	public void sendSaslStep(IpConnection connection, byte[] mechanism, byte[] response) throws IOException {
		send(connection, SASL_STEP, mechanism, response);
	}

	/**
	 * Asks for the cluster map (GET_CLUSTER_CONFIG); the response value is its JSON.
	 */
	public void sendClusterConfig(IpConnection connection) throws IOException {
		send(connection, GET_CLUSTER_CONFIG, INITIAL_CHALLENGE, INITIAL_CHALLENGE);
	}

	/**
	 * Ends the session (QUIT): the server answers, then closes the connection.
	 */
	public void sendCloseSession(IpConnection connection) throws IOException {
		send(connection, QUIT, INITIAL_CHALLENGE, INITIAL_CHALLENGE);
	}

	/**
	 * Adds received bytes to the response.
	 */
	public void append(byte[] bytes, int offset, int length) {
		buffer.write(bytes, offset, length);
	}

	/**
	 * Whether the header and the whole body of the response have arrived.
	 */
	public boolean isComplete() {
		return buffer.size() >= HEADER_LENGTH && buffer.size() >= HEADER_LENGTH + frame().getInt(8);
	}

	/**
	 * The status of a complete response (0 = success).
	 */
	public int getStatus() {
		return frame().getShort(6) & 0xFFFF;
	}

	/**
	 * The value of a complete response: its body after the extras and the key.
	 */
	public byte[] getValue() {
		ByteBuffer frame = frame();
		int start = HEADER_LENGTH + (frame.get(4) & 0xFF) + (frame.getShort(2) & 0xFFFF);
		byte[] value = new byte[HEADER_LENGTH + frame.getInt(8) - start];
		frame.get(start, value);
		return value;
	}

	private ByteBuffer frame() {
		return ByteBuffer.wrap(buffer.toByteArray());
	}

	private void send(IpConnection connection, int opcode, byte[] key, byte[] value) throws IOException {
		ByteBuffer header = ByteBuffer.allocate(HEADER_LENGTH);
		header.put(REQUEST_MAGIC).put((byte) opcode).putShort((short) key.length);
		// extras length, data type and vbucket are 0; then total body length; opaque and CAS stay 0
		header.put((byte) 0).put((byte) 0).putShort((short) 0).putInt(key.length + value.length);
		buffer.clear();
		buffer.write(header.array(), 0, HEADER_LENGTH);
		buffer.write(key, 0, key.length);
		buffer.write(value, 0, value.length);
		connection.send(buffer.toByteArray());
	}
}
