/*
 * Checks SocketMcu's status parsing against a loopback server that writes the next reply after
 * each read. Login returns 0 once connected, and Send maps each reply to a number. The padded "
 * 0003\0\0" still gives 3, while an unanswered login to port 1 gives 99.
 */
package com.Zensatra;

import static org.junit.Assert.assertEquals;

import com.Zensatra.activity.SocketMcu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class SocketMcuTest {
	/** The controller's status words: "0001".."0004" give 1..4, anything else 0, no answer 99. */
	@Test
	public void statusWords() throws Exception {
		String[] replies = { "0001", "0002", "0004", "name=828Gid=", " 0003\0\0" };
		int[] expected = { 1, 2, 4, 0, 3 };
		// Port 0 lets the system pick a free port, which login gets through getLocalPort.
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			Thread t = new Thread(() -> {
				try (Socket s = server.accept()) {
					InputStream in = s.getInputStream();
					for (String r : replies) {
						in.read(new byte[32]);
						s.getOutputStream().write(r.getBytes());
					}
				} catch (Exception e) {
				}
			});
			t.start();
			SocketMcu mcu = new SocketMcu();
			assertEquals(0, mcu.login("127.0.0.1", server.getLocalPort()));
			for (int i = 0; i < replies.length; i++)
				assertEquals(replies[i], expected[i], mcu.Send(new byte[11], new byte[12]));
			t.join();
		}
		SocketMcu none = new SocketMcu();
		assertEquals(99, none.login("127.0.0.1", 1));
	}
}
