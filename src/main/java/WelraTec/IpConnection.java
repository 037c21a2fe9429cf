package WelraTec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * A TCP client connection: opens a socket to host and port (directly, through an HTTP CONNECT tunnel or a
 * SOCKS4/SOCKS5 proxy), can switch to TLS, sends bytes, and hands what arrives to its {@link DataReceiver}.
 */
class IpConnection {

	private final String host;
	private final int port;
	private DataReceiver receiver;
	private int timeout;
	private String database;
	private LogWriter logger;
	private ConnectionProperties properties;
	private boolean implicitSsl;
	private String sslServerCert;
	private boolean reuseBuffer;
	private byte[] readBuffer;
	private String firewallHost;
	private int firewallPort = -1;
	private String firewallUser;
	private String firewallPassword;
	private int firewallType;
	private Socket socket;
	private InputStream in;
	private OutputStream out;

	public IpConnection(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public void setDataReceiver(DataReceiver receiver) {
		this.receiver = receiver;
	}

	/**
	 * Seconds to wait for the connection and for each read; 0 waits without end.
	 */
	public void setTimeout(int seconds) {
		this.timeout = seconds;
	}

	/**
	 * The database the connection serves (shown in the log).
	 */
	public void setDatabase(String database) {
		this.database = database;
	}

	public void setLogger(LogWriter logger) {
		this.logger = logger;
	}

	/**
	 * The properties of the connection this one belongs to, kept with it.
	 */
	public void setProperties(ConnectionProperties props) {
		this.properties = props;
	}

	/**
	 * IMPLICIT starts TLS as soon as the socket is open; any other mode (EXPLICIT) waits for {@link #startSsl()}.
	 */
	public void setSslStartMode(String mode) {
		this.implicitSsl = "IMPLICIT".equalsIgnoreCase(mode);
	}

	/**
	 * The server certificate(s) to trust, as PEM text or the path of a PEM/DER file; unset uses the JDK's trust store.
	 */
	public void setSslServerCert(String cert) {
		this.sslServerCert = cert;
	}

	/**
	 * Applies one name=value setting. ReduceMemoryAllocation=1 reads into one reused buffer instead of a new one per read.
	 */
	public void config(String setting) {
		int eq = setting.indexOf('=');
		String name = eq < 0 ? setting : setting.substring(0, eq).trim();
		if (!name.equalsIgnoreCase("ReduceMemoryAllocation")) throw new IllegalArgumentException("Unknown setting: " + name);
		reuseBuffer = Strings.toBoolean(eq < 0 ? "" : setting.substring(eq + 1), false);
	}

	public void setFirewallHost(String host) {
		this.firewallHost = host;
	}

	/**
	 * The proxy port; -1 takes the usual one (80 for a tunnel, 1080 for SOCKS).
	 */
	public void setFirewallPort(int port) {
		this.firewallPort = port;
	}

	public void setFirewallUser(String user) {
		this.firewallUser = user;
	}

	public void setFirewallPassword(String password) {
		this.firewallPassword = password;
	}

	/**
	 * 0 none, 1 HTTP CONNECT tunnel, 2 SOCKS4, 3 SOCKS5.
	 */
	public void setFirewallType(int type) {
		this.firewallType = type;
	}

	/**
	 * True opens the connection, false closes it.
	 */
	public void setConnected(boolean connected) throws Exception {
		if (!connected) {
			disconnect();
			return;
		}
		boolean proxied = firewallType != 0 && !Strings.isNullOrEmpty(firewallHost);
		log("Connecting to {0}:{1} ({2})", host, String.valueOf(port), Strings.defaultIfNull(database, ""));
		Socket s = new Socket();
		try {
			s.setSoTimeout(timeout * 1000);
			if (proxied) {
				int p = firewallPort > 0 ? firewallPort : firewallType == 1 ? 80 : 1080;
				s.connect(new InetSocketAddress(firewallHost, p), timeout * 1000);
				DataInputStream pin = new DataInputStream(s.getInputStream());
				OutputStream pout = s.getOutputStream();
				if (firewallType == 1) openTunnel(pin, pout);
				else if (firewallType == 2) openSocks4(pin, pout);
				else openSocks5(pin, pout);
			} else {
				s.connect(new InetSocketAddress(host, port), timeout * 1000);
			}
		} catch (IOException e) {
			s.close();
			throw e;
		}
		socket = s;
		in = s.getInputStream();
		out = s.getOutputStream();
		if (implicitSsl) startSsl();
	}

	/**
	 * Switches the open connection to TLS and completes the handshake.
	 */
	public void startSsl() throws Exception {
		log("Starting TLS with {0}", host);
		SSLContext context = SSLContext.getInstance("TLS");
		TrustManagerFactory trust = null;
		if (!Strings.isNullOrEmpty(sslServerCert)) {
			byte[] cert = sslServerCert.trim().startsWith("-----BEGIN") ? sslServerCert.getBytes(StandardCharsets.US_ASCII)
				: Files.readAllBytes(Path.of(sslServerCert));
			KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
			store.load(null, null);
			int i = 0;
			for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(cert))) {
				store.setCertificateEntry("server" + i++, c);
			}
			trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust.init(store);
		}
		context.init(null, trust == null ? null : trust.getTrustManagers(), null);
		SSLSocket ssl = (SSLSocket) context.getSocketFactory().createSocket(socket, host, port, true);
		if (trust == null) {
			// with the JDK's trust store the certificate must also name the host
			SSLParameters params = ssl.getSSLParameters();
			params.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(params);
		}
		ssl.startHandshake();
		socket = ssl;
		in = ssl.getInputStream();
		out = ssl.getOutputStream();
	}

	public boolean isConnected() {
		return socket != null;
	}

	/**
	 * Sends the bytes to the peer.
	 */
	public void send(byte[] data) throws IOException {
		if (socket == null) throw new IOException("Not connected to " + host + ":" + port);
		out.write(data);
		out.flush();
	}

	/**
	 * Waits (up to the timeout) for bytes from the peer and hands them to the receiver;
	 * the connection is closed when the peer closed it or the receiver returns false.
	 */
	public void doEvents() throws Exception {
		byte[] bytes = reuseBuffer && readBuffer != null ? readBuffer : new byte[8192];
		if (reuseBuffer) readBuffer = bytes;
		int n = in.read(bytes);
		if (n < 0) {
			log("Connection closed by {0}", host);
			disconnect();
		} else if (!receiver.onBytesReceived(bytes, 0, n)) {
			disconnect();
		}
	}

	public void disconnect() {
		if (socket == null) return;
		try {
			socket.close();
		} catch (IOException e) {
			// closing anyway
		}
		socket = null;
		in = null;
		out = null;
	}

	/**
	 * Closes the connection and lets go of its receiver, logger, properties and buffer.
	 */
	public void dispose() {
		disconnect();
		receiver = null;
		logger = null;
		properties = null;
		readBuffer = null;
	}

	private void log(String message, Object... args) {
		if (logger != null) logger.log(3, LogCategory.PROTOCOL, message, args);
	}

	private void openTunnel(DataInputStream pin, OutputStream pout) throws IOException {
		String target = (host.indexOf(':') >= 0 ? "[" + host + "]" : host) + ":" + port;
		StringBuilder request = new StringBuilder("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n");
		if (!Strings.isNullOrEmpty(firewallUser)) {
			String auth = firewallUser + ":" + Strings.defaultIfNull(firewallPassword, "");
			request.append("Proxy-Authorization: Basic ")
				.append(Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8))).append("\r\n");
		}
		pout.write(request.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
		pout.flush();
		String status = readLine(pin);
		String[] parts = status.split(" ");
		if (parts.length < 2 || !parts[1].startsWith("2")) throw new IOException("Firewall tunnel refused: " + status);
		while (readLine(pin).length() > 0) {
			// skip the proxy's headers
		}
	}

	private void openSocks4(DataInputStream pin, OutputStream pout) throws IOException {
		byte[] address = InetAddress.getByName(host).getAddress();
		if (address.length != 4) throw new IOException("SOCKS4 needs an IPv4 address for " + host);
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		request.write(new byte[] { 4, 1, (byte) (port >> 8), (byte) port }, 0, 4);
		request.write(address, 0, 4);
		byte[] user = Strings.defaultIfNull(firewallUser, "").getBytes(StandardCharsets.ISO_8859_1);
		request.write(user, 0, user.length);
		request.write(0);
		pout.write(request.toByteArray());
		pout.flush();
		byte[] reply = new byte[8];
		pin.readFully(reply);
		if (reply[1] != 0x5A) throw new IOException("SOCKS4 proxy refused the connection: code " + (reply[1] & 0xFF));
	}

	private void openSocks5(DataInputStream pin, OutputStream pout) throws IOException {
		boolean login = !Strings.isNullOrEmpty(firewallUser);
		pout.write(login ? new byte[] { 5, 2, 0, 2 } : new byte[] { 5, 1, 0 });
		pout.flush();
		int method = pin.readUnsignedShort() & 0xFF;
		if (method == 2) {
			byte[] user = firewallUser.getBytes(StandardCharsets.UTF_8);
			byte[] password = Strings.defaultIfNull(firewallPassword, "").getBytes(StandardCharsets.UTF_8);
			ByteArrayOutputStream auth = new ByteArrayOutputStream();
			auth.write(1);
			auth.write(user.length);
			auth.write(user, 0, user.length);
			auth.write(password.length);
			auth.write(password, 0, password.length);
			pout.write(auth.toByteArray());
			pout.flush();
			if ((pin.readUnsignedShort() & 0xFF) != 0) throw new IOException("SOCKS5 proxy refused the user " + firewallUser);
		} else if (method != 0) {
			throw new IOException("SOCKS5 proxy accepts none of the offered login methods");
		}
		byte[] name = host.getBytes(StandardCharsets.US_ASCII);
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		request.write(new byte[] { 5, 1, 0, 3, (byte) name.length }, 0, 5);
		request.write(name, 0, name.length);
		request.write(port >> 8);
		request.write(port);
		pout.write(request.toByteArray());
		pout.flush();
		byte[] reply = new byte[4];
		pin.readFully(reply);
		if (reply[1] != 0) throw new IOException("SOCKS5 proxy refused the connection: code " + (reply[1] & 0xFF));
		// skip the bound address (IPv4, name or IPv6) and port
		int skip = reply[3] == 1 ? 4 : reply[3] == 4 ? 16 : pin.readUnsignedByte();
		pin.readFully(new byte[skip + 2]);
	}

	private static String readLine(DataInputStream pin) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c = pin.readUnsignedByte(); c != '\n'; c = pin.readUnsignedByte()) {
			if (c != '\r') line.append((char) c);
		}
		return line.toString();
	}
}
