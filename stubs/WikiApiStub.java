// Stands in for the wiki's web API (api.php) on this machine: run `java stubs/WikiApiStub.java <port>`
// from the project root. It answers action=query&prop=revisions&format=xml for titles=T with rvlimit=N
// and either rvstart=now (newest first) or rvstartid=R&rvdir=older (newest not after R), from the
// revisions stored as stubs/wiki/<T>/<revid>.wiki, and with the API's "missing" page for unknown titles.
// Other parameters are ignored. A plain socket loop, because the JDK's HttpServer refuses the raw "|"
// that java.net.URL sends in rvprop=ids|timestamp|...
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.Instant;
import java.util.*;
import java.util.stream.*;

public class WikiApiStub {
	public static void main(String[] args) throws IOException {
		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
			while (true) {
				try (Socket socket = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
					String request = in.readLine(); // GET /w/api.php?... HTTP/1.1
					if (request == null) // a connection closed at once, e.g. a check that the port is open
						continue;
					for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) { }
					byte[] body = answer(params(request.split(" ")[1])).getBytes(StandardCharsets.UTF_8);
					OutputStream out = socket.getOutputStream();
					out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml; charset=utf-8\r\nContent-Length: " + body.length
							+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
					out.write(body);
				}
			}
		}
	}

	static Map<String, String> params(String target) {
		Map<String, String> params = new HashMap<>();
		for (String pair : target.substring(target.indexOf('?') + 1).split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return params;
	}

	static String answer(Map<String, String> params) throws IOException {
		String title = params.getOrDefault("titles", "").replace('_', ' ');
		Path folder = Paths.get("stubs", "wiki", title.replace(' ', '_'));
		if (!Files.isDirectory(folder))
			return "<?xml version=\"1.0\"?><api batchcomplete=\"\"><query><pages><page _idx=\"-1\" ns=\"0\" title=\""
					+ escape(title) + "\" missing=\"\" /></pages></query></api>";
		long startId = Long.parseLong(params.getOrDefault("rvstartid", String.valueOf(Long.MAX_VALUE)));
		List<Long> revIds;
		try (Stream<Path> files = Files.list(folder)) {
			revIds = files.map(f -> f.getFileName().toString()).filter(n -> n.endsWith(".wiki"))
					.map(n -> Long.parseLong(n.substring(0, n.length() - 5))).filter(id -> id <= startId)
					.sorted(Comparator.reverseOrder()).limit(Long.parseLong(params.getOrDefault("rvlimit", "1")))
					.collect(Collectors.toList());
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><api batchcomplete=\"\"><query><pages><page ns=\"0\" title=\"" + escape(title) + "\"><revisions>");
		for (long id : revIds) {
			Path file = folder.resolve(id + ".wiki");
			xml.append("<rev revid=\"").append(id).append("\" timestamp=\"").append(Instant.ofEpochMilli(Files.getLastModifiedTime(file).toMillis()))
					.append("\" xml:space=\"preserve\">").append(escape(Files.readString(file))).append("</rev>");
		}
		return xml.append("</revisions></page></pages></query></api>").toString();
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
