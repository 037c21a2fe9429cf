package WelraTec;

import javax.security.sasl.SaslException;

/**
 * One SASL authentication mechanism: turns each challenge of the peer into the next response.
 */
abstract class SaslMechanism {

	protected boolean clientMode;
	protected byte[] challenge = new byte[0];

	/**
	 * Whether this side is the client (it answers the server's challenges).
	 */
	public void setClientMode(boolean clientMode) {
		this.clientMode = clientMode;
	}

	/**
	 * The last challenge the peer sent (empty at the start).
	 */
	public void setChallenge(byte[] challenge) {
		this.challenge = challenge == null ? new byte[0] : challenge;
	}

	/**
	 * The response to the current challenge.
	 */
	public abstract byte[] getResponse() throws SaslException;
}
