package WelraTec;

/**
 * Receives the bytes an {@link IpConnection} reads from its peer.
 */
interface DataReceiver {

	/**
	 * Takes length bytes of the array from offset; returns false to end the connection.
	 */
	boolean onBytesReceived(byte[] bytes, int offset, int length) throws Exception;
}
