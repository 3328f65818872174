// Stand-in for the home controller (a device): a plain TCP server on loopback that answers the
// app's commands from a house file and its own state. Run: java Controller.java [port] [house file]
// [hardVer]. Port P answers commands; P+123 pushes frames. Events are typed on standard input:
//   zone N | switch N on|off | dimmer I LEVEL | temp I DEGREES | hum I PERCENT | arm 1|0
import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

public class Controller {
	static String hardVer = "828G";
	static byte[] id = { 1, 2, 3 };
	static String[] passwords = { "", "" };
	// The house's tables: slot number (1-based line) -> line bytes.
	static TreeMap<Integer, byte[]> devName = new TreeMap<>(), output = new TreeMap<>(),
			input = new TreeMap<>(), cam = new TreeMap<>();
	static Map<Integer, int[]> outputRows = new HashMap<>();
	// State: switches 21..124 as bits of 13 bytes, armed, zones latched for the 828 poll.
	static byte[] switches = new byte[13];
	static boolean armed = false;
	static int latchedZones = 0;
	static List<OutputStream> pushed = new CopyOnWriteArrayList<>();
	static final Charset GBK = Charset.forName("GBK");

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
		Path house = Paths.get(args.length > 1 ? args[1] : "house.txt");
		load(house);
		if (args.length > 2)
			hardVer = args[2];
		ServerSocket main = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		ServerSocket push = new ServerSocket(port + 123, 50, InetAddress.getLoopbackAddress());
		System.out.println("controller " + hardVer + " on 127.0.0.1:" + port + " (push " + (port + 123) + ")");
		daemon(() -> accept(main, false));
		daemon(() -> accept(push, true));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null)
			if (!line.trim().isEmpty())
				System.out.println(event(line.trim().split("\\s+")));
		// Without a console (for example started by a test) it runs until killed.
		Thread.currentThread().join();
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	static void accept(ServerSocket server, boolean isPush) {
		while (true) {
			try {
				Socket s = server.accept();
				if (isPush) {
					pushed.add(s.getOutputStream());
					System.out.println("push connection");
					daemon(() -> drain(s));
				} else
					daemon(() -> serve(s));
			} catch (IOException e) {
				return;
			}
		}
	}

	// The push port only ever gets the 0x01 hello.
	static void drain(Socket s) {
		try {
			InputStream in = s.getInputStream();
			while (in.read() >= 0)
				;
		} catch (IOException e) {
		}
		try {
			pushed.remove(s.getOutputStream());
			s.close();
		} catch (IOException e) {
		}
	}

	static void serve(Socket s) {
		try {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			byte[] buf = new byte[64];
			int n;
			while ((n = in.read(buf)) > 0) {
				byte[] reply = answer(Arrays.copyOf(buf, n));
				if (reply != null) {
					out.write(reply);
					out.flush();
				}
			}
		} catch (IOException e) {
		}
		try {
			s.close();
		} catch (IOException e) {
		}
	}

	static synchronized byte[] answer(byte[] c) {
		if (c.length == 1 && c[0] == 0)
			return null; // keep-alive
		if (c.length < 11) {
			System.out.println("short command " + c.length + " bytes, ignored");
			return null;
		}
		int user = (c[0] & 0xff) == 0xf0 ? 1 : 0;
		String pw = new String(c, 1, 8, GBK);
		String name = new String(c, 9, 2, GBK);
		int arg = c.length > 11 ? c[11] & 0xff : -1;
		System.out.print(name + " user " + user + (arg >= 0 ? " " + arg : "") + ": ");
		// The app sends ta as user 0 with the password of whoever logged in.
		if (!pw.equals(passwords[user]) && !(name.equals("ta") && Arrays.asList(passwords).contains(pw))) {
			System.out.println("wrong password");
			return word(2);
		}
		switch (name) {
		case "id": {
			System.out.println("login, " + hardVer);
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.writeBytes(("name=" + hardVer + "id=").getBytes(GBK));
			b.write(0);
			b.write(3);
			b.writeBytes(id);
			return b.toByteArray();
		}
		case "cs":
			return table(arg, ((c[12] & 0xff) << 8) | (c[13] & 0xff), c[14] & 0xff);
		case "ko":
			return ko(arg);
		case "tc":
		case "ki":
			System.out.println("ran " + name + " " + arg);
			return word(1);
		case "ta":
			return ta(arg, c.length > 12 ? c[12] : 0);
		case "fb": {
			System.out.println("switch states");
			byte[] r = new byte[15];
			r[1] = 15;
			System.arraycopy(switches, 0, r, 2, 13);
			return r;
		}
		}
		System.out.println("unknown command");
		return word(3);
	}

	static byte[] word(int w) {
		return String.format("%04d", w).getBytes(GBK);
	}

	static byte[] table(int t, int first, int count) {
		TreeMap<Integer, byte[]> rows;
		int len;
		switch (t) {
		case 1: {
			System.out.println("index 1");
			return index(new int[][] { { 2, 112, version(input) }, { 3, 254, version(output) } }, 3);
		}
		case 11: {
			System.out.println("index 2");
			return index(new int[][] { { 12, slots(devName), version(devName) }, { 13, slots(cam), version(cam) } }, 8);
		}
		case 2: rows = input; len = 13; break;
		case 3: rows = output; len = 4; break;
		case 12: rows = devName; len = 24; break;
		case 13: rows = cam; len = 60; break;
		default:
			System.out.println("unknown table " + t);
			return word(3);
		}
		System.out.println("table " + t + " lines " + first + ".." + (first + count - 1));
		byte[] r = new byte[2 + len * count];
		r[0] = (byte) (r.length >> 8);
		r[1] = (byte) r.length;
		for (int i = 0; i < count; i++) {
			byte[] line = rows.get(first + i);
			if (line != null)
				System.arraycopy(line, 0, r, 2 + i * len, len);
			else
				Arrays.fill(r, 2 + i * len, 2 + (i + 1) * len, (byte) 0xff);
		}
		return r;
	}

	static byte[] index(int[][] entries, int n) {
		byte[] r = new byte[2 + 5 * n];
		Arrays.fill(r, (byte) 0xff);
		r[0] = (byte) (r.length >> 8);
		r[1] = (byte) r.length;
		for (int i = 0; i < entries.length; i++) {
			int[] e = entries[i];
			byte[] b = { (byte) e[0], (byte) (e[1] >> 8), (byte) e[1], (byte) (e[2] >> 8), (byte) e[2] };
			System.arraycopy(b, 0, r, 2 + 5 * i, 5);
		}
		return r;
	}

	static int slots(TreeMap<Integer, byte[]> rows) {
		return rows.isEmpty() ? 0 : rows.lastKey();
	}

	// A table's version is computed from its lines, so a changed house is downloaded again.
	static int version(TreeMap<Integer, byte[]> rows) {
		int h = 1;
		for (Map.Entry<Integer, byte[]> e : rows.entrySet())
			h = 31 * h + e.getKey() * 17 + Arrays.hashCode(e.getValue());
		return (h & 0x7fff) + 1;
	}

	static byte[] ko(int n) {
		int[] row = outputRows.get(n);
		if (row == null) {
			System.out.println("no output row " + n);
			return word(0);
		}
		int type = row[0], par = row[1];
		if (type == 0 || type == 1) {
			if (par == 0) {
				for (int sw = 21; sw < 125; sw++)
					setSwitch(sw, type == 1);
				System.out.println("row " + n + ": all lights " + (type == 1 ? "on" : "off"));
			} else {
				setSwitch(par, type == 1);
				System.out.println("row " + n + ": switch " + par + " " + (type == 1 ? "on" : "off"));
			}
		} else
			System.out.println("row " + n + ": ran type " + type + " parameter " + par);
		return word(1);
	}

	static void setSwitch(int sw, boolean on) {
		if (sw < 21 || sw > 124)
			return;
		int i = sw - 21;
		boolean was = (switches[i / 8] >> (i % 8) & 1) != 0;
		if (on)
			switches[i / 8] |= 1 << (i % 8);
		else
			switches[i / 8] &= ~(1 << (i % 8));
		if (was != on)
			push(new byte[] { 5, 'f', 'b', (byte) sw, (byte) (on ? 1 : 0), 0 });
	}

	static boolean pushFamily() {
		return !hardVer.equals("828");
	}

	static byte[] ta(int op, byte value) {
		if (op == 0) {
			armed = value == 1;
			System.out.println(armed ? "armed" : "disarmed");
			if (pushFamily()) {
				push(new byte[] { 0, 7, 'a', 'l', (byte) (armed ? 1 : 0), 0 });
				return null;
			}
			return word(1);
		}
		if (op == 1) {
			System.out.println("alarm state " + (armed ? "armed" : "disarmed"));
			return new byte[] { 0, 6, (byte) (armed ? 1 : 0), 0, 0, 0 };
		}
		if (op == 2) {
			int z = ~latchedZones;
			System.out.println("zone poll, triggered " + Integer.toBinaryString(latchedZones & 0xffff));
			latchedZones = 0;
			return new byte[] { 0, 10, (byte) (z >> 8), (byte) z, 0, 0, 0, 0, 0, 0 };
		}
		System.out.println("unknown alarm operation");
		return word(3);
	}

	static void push(byte[] frame) {
		for (OutputStream o : pushed) {
			try {
				o.write(frame);
				o.flush();
			} catch (IOException e) {
				pushed.remove(o);
			}
		}
	}

	static synchronized String event(String[] w) {
		try {
			int a = w.length > 1 ? Integer.parseInt(w[1]) : 0;
			switch (w[0]) {
			case "zone":
				if (!armed)
					return "zone " + a + ": not armed, ignored";
				int z = ~(1 << (a - 1));
				if (pushFamily())
					push(new byte[] { 0, 6, 'a', 'l', (byte) (z >> 8), (byte) z });
				else
					latchedZones |= 1 << (a - 1);
				return "zone " + a + " triggered";
			case "switch":
				setSwitch(a, w[2].equals("on"));
				return "switch " + a + " " + w[2];
			case "dimmer":
				push(new byte[] { 7, 'f', 'b', (byte) ((Integer.parseInt(w[2]) << 5) | a), 0, 0 });
				return "dimmer " + a + " level " + w[2];
			case "temp": {
				int t = Integer.parseInt(w[2]);
				push(new byte[] { 6, 9, (byte) a, (byte) (t >= 0 ? 0x80 | t : -t), 0, 0 });
				return "sensor " + a + " temperature " + t;
			}
			case "hum":
				push(new byte[] { 6, 10, (byte) a, (byte) Integer.parseInt(w[2]), 0, 0 });
				return "sensor " + a + " humidity " + w[2];
			case "arm":
				armed = a == 1;
				push(new byte[] { 0, 7, 'a', 'l', (byte) a, 0 });
				return armed ? "armed" : "disarmed";
			}
		} catch (RuntimeException e) {
		}
		return "events: zone N | switch N on|off | dimmer I LEVEL | temp I DEGREES | hum I PERCENT | arm 1|0";
	}

	// House file: "key=value" settings and table rows, "#" starts a comment.
	//   D id type num name floor room sets pic   (DEV_NAME; name without spaces, _ for a space)
	//   O id type parameter bak                  (OUTPUT)
	//   I id b1 .. b12                           (INPUT)
	//   C id floor room ip=..&port=..&user=..&pwd=..&   (CAM)
	static void load(Path file) throws IOException {
		for (String raw : Files.readAllLines(file, GBK)) {
			String l = raw.replaceAll("#.*", "").trim();
			if (l.isEmpty())
				continue;
			if (l.contains("=") && !l.startsWith("C ")) {
				String k = l.substring(0, l.indexOf('=')).trim(), v = l.substring(l.indexOf('=') + 1).trim();
				if (k.equals("hardVer"))
					hardVer = v;
				else if (k.equals("id"))
					for (int i = 0; i < 3; i++)
						id[i] = (byte) Integer.parseInt(v.split("\\s+")[i], 16);
				else if (k.equals("password0") || k.equals("password1"))
					passwords[k.charAt(8) - '0'] = (v + "00000000").substring(0, 8);
				continue;
			}
			String[] f = l.split("\\s+");
			int n = Integer.parseInt(f[1]);
			switch (f[0]) {
			case "D": {
				byte[] b = new byte[24];
				b[0] = (byte) (n >> 8);
				b[1] = (byte) n;
				b[2] = (byte) Integer.parseInt(f[2]);
				b[3] = (byte) Integer.parseInt(f[3]);
				byte[] name = f[4].replace('_', ' ').getBytes(GBK);
				System.arraycopy(name, 0, b, 4, Math.min(16, name.length));
				for (int i = 0; i < 4; i++)
					b[20 + i] = (byte) Integer.parseInt(f[5 + i]);
				devName.put(n, b);
				break;
			}
			case "O":
				output.put(n, new byte[] { (byte) n, (byte) Integer.parseInt(f[2]), (byte) Integer.parseInt(f[3]),
						(byte) Integer.parseInt(f[4]) });
				outputRows.put(n, new int[] { Integer.parseInt(f[2]), Integer.parseInt(f[3]) });
				break;
			case "I": {
				byte[] b = new byte[13];
				b[0] = (byte) n;
				for (int i = 0; i < 12; i++)
					b[1 + i] = (byte) Integer.parseInt(f[2 + i]);
				input.put(n, b);
				break;
			}
			case "C": {
				byte[] b = new byte[60];
				b[0] = (byte) n;
				b[1] = (byte) Integer.parseInt(f[2]);
				b[2] = (byte) Integer.parseInt(f[3]);
				byte[] s = f[4].getBytes(GBK);
				System.arraycopy(s, 0, b, 4, Math.min(56, s.length));
				cam.put(n, b);
				break;
			}
			}
		}
	}
}
