package WelraTec;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import javax.security.sasl.SaslException;

/**
 * The SASL PLAIN mechanism (RFC 4616), client side: one message, NUL user NUL password, in UTF-8.
 */
class SaslPlainMechanism extends SaslMechanism {

	private final String user;
	private final String password;
	private boolean responded;

	public SaslPlainMechanism(String user, String password) {
		this.user = user;
		this.password = password;
	}

	@Override
	public byte[] getResponse() throws SaslException {
		if (!clientMode) throw new SaslException("PLAIN: only the client side is supported");
		// PLAIN is a single client message: a second round or a server challenge is a protocol error
		if (responded || challenge.length > 0) throw new SaslException("PLAIN: unexpected challenge from the server");
		responded = true;
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		byte[] u = Strings.defaultIfNull(user, "").getBytes(StandardCharsets.UTF_8);
		byte[] p = Strings.defaultIfNull(password, "").getBytes(StandardCharsets.UTF_8);
		message.write(0);
		message.write(u, 0, u.length);
		message.write(0);
		message.write(p, 0, p.length);
		return message.toByteArray();
	}
}
