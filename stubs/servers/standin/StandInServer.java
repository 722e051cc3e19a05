/*
 * Stand-in for the app's plain-http outside services, reached as the JVM's http proxy: the city
 * search server (pw.foreca.com), the weather data server (fnw2.foreca.com) and the video server
 * (videos.example). Answers are computed from stubs/data/places.csv and today's date.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class StandInServer {

	static final List<String> VIDEOS = Arrays.asList("cloudy", "cloudy_night", "dust", "fog",
			"hailstone", "light_rain", "overcast", "rain", "rain_showers", "rainstorm", "sleet",
			"snow", "sunny", "sunny_night", "t_storms");
	static final String[] WINDS = { "N", "NE", "E", "SE", "S", "SW", "W", "NW" };

	private final HttpServer server;
	private final List<String[]> places;

	private StandInServer(List<String[]> places) throws IOException {
		this.places = places;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the server and makes it the JVM's http proxy. */
	public static StandInServer start() throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get("stubs/data/places.csv"))) {
			if (!line.isEmpty() && !line.startsWith("name,")) {
				rows.add(line.split(","));
			}
		}
		StandInServer s = new StandInServer(rows);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(s.port()));
		System.setProperty("http.nonProxyHosts", "localhost|127.*|[::1]");
		return s;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/**
	 * Starts TlsVersionServer in its own JVM (TLS breaks inside Robolectric) with the default
	 * version file, and makes it the JVM's https proxy. The caller destroys the process.
	 */
	public static Process startTls(String keystorePath) throws IOException {
		return startTls(keystorePath, "stubs/data/version.json");
	}

	/** As startTls(keystore), serving the version JSON of the given file. */
	public static Process startTls(String keystorePath, String versionJson) throws IOException {
		String cp = System.getProperty("java.class.path");
		URL self = StandInServer.class.getClassLoader().getResource("standin/TlsVersionServer.class");
		if (self != null && self.getProtocol().equals("file")) {
			cp = new File(URI.create(self.toString())).getParentFile().getParent();
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process p = new ProcessBuilder(java, "-cp", cp, "standin.TlsVersionServer", keystorePath, versionJson)
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String port = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
		if (port == null) {
			p.destroy();
			throw new IOException("TLS stand-in did not start");
		}
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", port.trim());
		return p;
	}

	private void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String host = uri.getHost();
		if (host == null) {
			host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
		}
		Map<String, String> q = query(uri.getRawQuery());
		String path = uri.getPath();
		byte[] body = null;
		String type = "text/plain; charset=UTF-8";
		if (host.equals("pw.foreca.com") && path.equals("/gp/search.php") && q.containsKey("q")) {
			body = search(q.get("q")).getBytes(StandardCharsets.UTF_8);
		} else if (host.equals("fnw2.foreca.com") && path.equals("/showdata.php")) {
			try {
				body = weather(Double.parseDouble(q.get("lon").trim()), Double.parseDouble(q.get("lat").trim()))
						.getBytes(StandardCharsets.UTF_8);
				type = "text/xml; charset=UTF-8";
			} catch (RuntimeException e) {
				body = null;
			}
		} else if (host.equals("videos.example") && path.startsWith("/videos/") && path.endsWith(".mp4")
				&& VIDEOS.contains(path.substring(8, path.length() - 4))) {
			// The body is 4096 patterned bytes, not a playable MP4 file as the video server sends.
			body = new byte[4096];
			for (int i = 0; i < body.length; i++) {
				body[i] = (byte) (i * 31 + path.length());
			}
			type = "video/mp4";
		}
		ex.getResponseHeaders().set("Content-Type", type);
		// Requests for any other host or path get 404 here, whereas a real http proxy would
		// forward them to that host.
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					m.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return m;
	}

	/**
	 * Places whose name contains the query (case-insensitive), as
	 * "row#name#country#latitude#longitude#score"; the score is where the query starts in the name.
	 */
	String search(String query) {
		StringBuilder sb = new StringBuilder();
		String needle = query.trim().toLowerCase(Locale.ROOT);
		for (int i = 0; i < places.size(); i++) {
			String[] p = places.get(i);
			int at = p[0].toLowerCase(Locale.ROOT).indexOf(needle);
			if (!needle.isEmpty() && at >= 0) {
				sb.append(i + 1).append('#').append(p[0]).append('#').append(p[1]).append('#')
						.append(p[2]).append('#').append(p[3]).append('#').append(at).append('\n');
			}
		}
		return sb.toString();
	}

	/** Observation and three daily forecasts for the place nearest to lon/lat, varied by the date. */
	String weather(double lon, double lat) {
		int best = 0;
		double bestD = Double.MAX_VALUE;
		for (int i = 0; i < places.size(); i++) {
			double dLat = Double.parseDouble(places.get(i)[2]) - lat;
			double dLon = (Double.parseDouble(places.get(i)[3]) - lon) * Math.cos(Math.toRadians(lat));
			double d = Math.sqrt(dLat * dLat + dLon * dLon);
			if (d < bestD) {
				bestD = d;
				best = i;
			}
		}
		String[] p = places.get(best);
		int base = Integer.parseInt(p[4]);
		String[] codes = p[5].trim().split(" +");
		LocalDate today = LocalDate.now();
		int day = today.getDayOfYear();
		String code = codes[day % codes.length];
		int t = base + day % 5 - 2;
		int ws = 1 + (day + best) % 7;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<weather>\n");
		sb.append("<obs station=\"").append(p[0]).append("\" dist=\"").append(Math.round(bestD * 111))
				.append("\" dt=\"").append(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
				.append("\" t=\"").append(t).append("\" tf=\"").append(t - ws / 2)
				.append("\" s=\"").append(code).append("\" wn=\"").append(WINDS[(day + best) % 8])
				.append("\" ws=\"").append(ws).append("\" p=\"").append(1000 + (day * 7 + best) % 30)
				.append("\" rh=\"").append(45 + (day * 3 + best * 7) % 50)
				.append("\" v=\"").append(code.charAt(2) == '0' ? 20000 : 6000).append("\"/>\n");
		for (int k = 1; k <= 3; k++) {
			int d = day + k;
			sb.append("<fc dt=\"").append(today.plusDays(k)).append("\" tx=\"").append(base + 2 + d % 4)
					.append("\" tn=\"").append(base - 3 - d % 3).append("\" s=\"").append(codes[d % codes.length])
					.append("\"/>\n");
		}
		return sb.append("</weather>\n").toString();
	}
}
