/*
 * Runs the controller program as a child Java process in stubs/controller with house.txt, waits
 * for its greeting and copies its later output lines into out on a daemon thread. type writes one
 * event line to the process's standard input and allows it 300 ms; close kills the process.
 */
package com.Zensatra;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Runs stubs/controller on a free loopback port; events are typed on its standard input. */
public class ControllerProcess implements AutoCloseable {
	public final int port;
	public final List<String> out = new CopyOnWriteArrayList<>();
	final Process p;
	final PrintStream in;

	public ControllerProcess(String... hardVer) throws Exception {
		// Asks the system for a free port P and tries to bind P+123 as well, retrying until both
		// work. Both sockets close before the controller binds, so another process could still
		// take them in between.
		int free = 0;
		// both P and the push port P+123 must be free
		while (free == 0) {
			try (ServerSocket s = new ServerSocket(0); ServerSocket push = new ServerSocket(s.getLocalPort() + 123)) {
				free = s.getLocalPort();
			} catch (Exception e) {
			}
		}
		port = free;
		String java = System.getProperty("java.home") + "/bin/java";
		// An optional first argument becomes the program's third argument.
		ProcessBuilder pb = hardVer.length > 0
				? new ProcessBuilder(java, "Controller.java", "" + port, "house.txt", hardVer[0])
				: new ProcessBuilder(java, "Controller.java", "" + port, "house.txt");
		p = pb.directory(new File("stubs/controller")).redirectErrorStream(true).start();
		in = new PrintStream(p.getOutputStream(), true);
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String first = r.readLine();
		// Standard error is merged into output, so a startup error appears here as the first line.
		if (first == null || !first.startsWith("controller"))
			throw new IllegalStateException("controller did not start: " + first);
		Thread t = new Thread(() -> {
			try {
				String l;
				while ((l = r.readLine()) != null)
					out.add(l);
			} catch (Exception e) {
			}
		});
		// Daemon so that a reader blocked on the process does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	public void type(String event) throws Exception {
		in.println(event);
		Thread.sleep(300);
	}

	@Override
	public void close() {
		p.destroyForcibly();
	}
}
