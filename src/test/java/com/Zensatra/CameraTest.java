/*
 * Robolectric test of the camera screen against a separate camera process on port 8554 and a
 * controller process. It checks that frames arrive and change, that direction buttons reach the
 * camera, that disconnecting and changing rooms behave as expected, and that leaving ends the
 * screen's threads. image takes the jpgview line from Host.screen, whose text begins with the
 * bitmap size and centre pixel, so frames are compared as text.
 */
package com.Zensatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.Zensatra.activity.NavigationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
	/**
	 * Returns the text after "jpgview: " up to the end of its line, so it assumes that view is on
	 * screen.
	 */
	String image(Host host) {
		String s = host.screen();
		return s.substring(s.indexOf("jpgview: ") + 9, s.indexOf('\n', s.indexOf("jpgview: ")));
	}

	/** The house's camera row points at the camera stand-in on port 8554. */
	@Test
	public void roomCameraStreamsMovesAndDisconnects() throws Exception {
		// The camera's output lines, filled by a reader thread while the test thread reads them,
		// hence a copy-on-write list.
		List<String> camera = new CopyOnWriteArrayList<>();
		Process cam = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "Camera.java", "8554")
				.directory(new File("stubs/camera")).redirectErrorStream(true).start();
		BufferedReader r = new BufferedReader(new InputStreamReader(cam.getInputStream()));
		// Blocks until the camera prints its greeting, so its port is listening before login.
		assertTrue(r.readLine().startsWith("camera"));
		new Thread(() -> r.lines().forEach(camera::add)).start();
		Host host = new Host();
		try (ControllerProcess controller = new ControllerProcess()) {
			host.launch();
			host.login("127.0.0.1", controller.port, "1234", 0);
			assertTrue(host.waitFor(NavigationActivity.class, 10000));
			host.click("video");
			host.idle(2000);
			String frame = image(host);
			assertTrue(frame, frame.startsWith("image 320x240 centre ffffff00"));
			host.idle(1000);
			// A frame taken one second later must differ, at least in its pixel hash.
			assertNotEquals(frame, image(host));
			for (String b : new String[] { "UP_Button", "DOWN_Button", "LEFT_Button", "RIGHT_Button" })
				host.click(b);
			host.idle(800);
			assertTrue(camera.toString(), camera.containsAll(List.of("move up", "move down", "move left", "move right")));
			host.click("disconbutton");
			host.idle(500);
			assertTrue(image(host).startsWith("image 320x240 centre ff000080"));

			// The clock covers the selection and its 1.5 s idle; under 3 s means the room change
			// did not block the main looper.
			long t = System.currentTimeMillis();
			((Spinner) host.view("spRoom")).setSelection(1);
			host.idle(1500);
			assertTrue(System.currentTimeMillis() - t < 3000); // the room change does not hold the screen
			host.click("UP_Button");
			host.idle(300);
			String s = host.screen();
			assertTrue(s, s.contains("toast: This room has no camera") && s.contains("toast: The camera is not connected"));

			// back after a pause: the room's camera is found and streams; leaving ends the stream
			host.pauseAndResume();
			((Spinner) host.view("spRoom")).setSelection(0);
			host.idle(3000);
			assertTrue(image(host).startsWith("image 320x240 centre ffffff00"));
			host.leave("CameraActivity");
		} finally {
			host.shutdown();
			cam.destroyForcibly();
		}
	}
}
