/*
 * Stand-in for the app-update server https://downloads.example/app/version.md, run as its own
 * process (TLS breaks inside Robolectric) and reached as the JVM's https proxy: it answers
 * CONNECT, then speaks TLS with the keystore's certificate and serves the version JSON file.
 * Usage: java standin.TlsVersionServer <keystore.p12> [version.json]; prints its port first.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class TlsVersionServer {

	public static void main(String[] args) throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args[0])) {
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		String jsonFile = args.length > 1 ? args[1] : "stubs/data/version.json";

		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		System.out.println(server.getLocalPort());
		System.out.flush();
		while (true) {
			Socket s = server.accept();
			new Thread(() -> serve(s, tls, jsonFile)).start();
		}
	}

	private static void serve(Socket s, SSLContext tls, String jsonFile) {
		try (Socket plain = s) {
			String connect = readHead(plain.getInputStream());
			OutputStream out = plain.getOutputStream();
			// Any other CONNECT target gets 404 here, whereas an ordinary https proxy would open a
			// tunnel to whatever host and port is named.
			if (!connect.startsWith("CONNECT downloads.example:443 ")) {
				out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			try (SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(plain, null, plain.getPort(), false)) {
				ssl.setUseClientMode(false);
				String request = readHead(ssl.getInputStream());
				byte[] body = new byte[0];
				String status = "404 Not Found";
				if (request.startsWith("GET /app/version.md ")) {
					body = Files.readAllBytes(Paths.get(jsonFile));
					status = "200 OK";
				}
				OutputStream o = ssl.getOutputStream();
				o.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: " + body.length
						+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				o.write(body);
				o.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Reads a request line and its headers up to the empty line, byte by byte. */
	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			head.write(c);
			String h = head.toString(StandardCharsets.ISO_8859_1);
			if (h.endsWith("\r\n\r\n") || h.endsWith("\n\n")) {
				break;
			}
		}
		return head.toString(StandardCharsets.ISO_8859_1);
	}
}
