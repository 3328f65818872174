// Stand-in for the IP camera (a device): on a loopback port it answers the app's live stream
// request with the stream header and then loops the NAL units of clip.h264 (a test pattern made
// with ffmpeg), and answers the pan/tilt requests. Run: java Camera.java [port] [user] [password]
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;

public class Camera {
	static String user = "admin", password = "cam123";
	static List<byte[]> nals = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8554;
		if (args.length > 2) {
			user = args[1];
			password = args[2];
		}
		split(Files.readAllBytes(Paths.get(args.length > 3 ? args[3] : "clip.h264")));
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("camera on 127.0.0.1:" + port + ", " + nals.size() + " NAL units");
		while (true) {
			Socket s = server.accept();
			Thread t = new Thread(() -> serve(s));
			t.setDaemon(true);
			t.start();
		}
	}

	// Splits an Annex B stream at its 3- or 4-byte start codes; each unit gets a 4-byte one.
	static void split(byte[] b) {
		int start = -1;
		for (int i = 0; i + 2 < b.length; i++)
			if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) {
				if (start >= 0)
					add(Arrays.copyOfRange(b, start, i > 0 && b[i - 1] == 0 ? i - 1 : i));
				start = i + 3;
			}
		if (start >= 0)
			add(Arrays.copyOfRange(b, start, b.length));
	}

	static void add(byte[] payload) {
		byte[] nal = new byte[payload.length + 4];
		nal[3] = 1;
		System.arraycopy(payload, 0, nal, 4, payload.length);
		nals.add(nal);
	}

	static void serve(Socket s) {
		try (s) {
			s.setSoTimeout(5000);
			byte[] buf = new byte[2048];
			int n = s.getInputStream().read(buf);
			if (n <= 0)
				return;
			String req = new String(buf, 0, n, "ISO-8859-1");
			OutputStream out = s.getOutputStream();
			if (req.startsWith("GET /web/cgi-bin/hi3510/ptz")) {
				String move = req.substring(27, req.indexOf(".cgi"));
				String basic = Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
				boolean ok = req.contains("Authorization: Basic " + basic + "\r\n");
				System.out.println("move " + move + (ok ? "" : ": refused, wrong user or password"));
				out.write((ok ? "HTTP/1.0 200 OK\r\n\r\n" : "HTTP/1.0 401 Unauthorized\r\n\r\n").getBytes());
			} else if (req.contains("/livestream/")) {
				if (!req.contains("Authorization: " + user + " " + password + "\r\n")) {
					System.out.println("stream refused: wrong user or password");
					out.write("HTTP/1.1 401 Unauthorized\r\n\r\n".getBytes());
					return;
				}
				System.out.println("stream started");
				out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\n\r\n"
						+ "m=video 96/H264/320/240\r\nm=audio 8 G711\r\nTransport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n\r\n").getBytes());
				out.flush();
				Thread.sleep(300);
				for (int i = 0;; i = (i + 1) % nals.size()) {
					byte[] nal = nals.get(i);
					byte[] head = new byte[20];
					int len = nal.length + 12;
					head[4] = (byte) (len >> 24);
					head[5] = (byte) (len >> 16);
					head[6] = (byte) (len >> 8);
					head[7] = (byte) len;
					out.write(head);
					out.write(nal);
					out.flush();
					if ((nal[4] & 0x1f) <= 5)
						Thread.sleep(100);
				}
			} else
				System.out.println("unknown request: " + req.split("\r\n")[0]);
		} catch (Exception e) {
			System.out.println("connection closed");
		}
	}
}
