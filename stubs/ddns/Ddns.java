// Stand-in for the dynamic DNS service (a server that can't be had here): a plain TCP server on
// loopback that answers the app's lookup "GET /api/getdevinfo.asp?id=NAME" from a records file
// (lines "name address"). A known name gets a reply whose part from "GES" on holds fields split by
// the byte 0x05, the fourth being the address; an unknown name gets a reply without "GES".
// Run: java Ddns.java [port] [records file]
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class Ddns {
	static Map<String, String> records = new HashMap<>();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		for (String raw : Files.readAllLines(Paths.get(args.length > 1 ? args[1] : "records.txt"))) {
			String[] f = raw.replaceAll("#.*", "").trim().split("\\s+");
			if (f.length == 2)
				records.put(f[0].toLowerCase(), f[1]);
		}
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("ddns on 127.0.0.1:" + port + ", " + records.size() + " records");
		while (true) {
			try (Socket s = server.accept()) {
				s.setSoTimeout(5000);
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
				String request = in.readLine(), header;
				// the rest of the request up to its blank line, so the close sends no reset
				while ((header = in.readLine()) != null && !header.isEmpty())
					;
				s.getOutputStream().write(answer(request).getBytes(StandardCharsets.ISO_8859_1));
			} catch (IOException e) {
				System.out.println("connection: " + e.getMessage());
			}
		}
	}

	// The whole reply goes out in one write: the app reads it with a single read().
	static String answer(String request) {
		String id = null;
		if (request != null && request.startsWith("GET /api/getdevinfo.asp?id="))
			id = request.substring(27).split(" ")[0].toLowerCase();
		String address = id == null ? null : records.get(id);
		String body = address == null ? "no record" : "GES\u0005" + id + "\u0005online\u0005" + address + "\u0005";
		System.out.println("lookup " + id + ": " + (address == null ? "no record" : address));
		return (address == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK") + "\r\nContent-Type: text/plain\r\nContent-Length: "
				+ body.length() + "\r\nConnection: close\r\n\r\n" + body;
	}
}
