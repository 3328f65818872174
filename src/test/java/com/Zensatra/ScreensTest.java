/*
 * Robolectric tests of the control screens: @Before logs in and waits for navigation, and each
 * test then clicks a navigation button and drives that screen's widgets through Host. Each test
 * checks either the lines the controller printed or the text host.screen() renders, including
 * toasts. Events typed into the controller with controller.type change what the open screen shows
 * after a wait. got() is the usual wait: it polls the controller's output, then gives the app time
 * to show the reply. Each test ends with host.leave on the screen's activity.
 */
package com.Zensatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.Zensatra.activity.NavigationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** Each control screen, opened from navigation after a login to the controller stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	ControllerProcess controller;
	Host host = new Host();

	@Before
	public void login() throws Exception {
		controller = new ControllerProcess();
		host.launch();
		host.login("127.0.0.1", controller.port, "1234", 0);
		assertTrue(host.waitFor(NavigationActivity.class, 10000));
		host.screen();
	}

	@After
	public void end() throws Exception {
		host.shutdown();
		controller.close();
	}

	/** Waits for the controller to print a line, then returns what the screen shows. */
	String got(String line) throws Exception {
		// Polls for up to 40 × 100 ms, about 4 s, until the exact line appears; on failure the
		// assertion message prints all output, and the final 1.5 s lets the reply's toast reach
		// the screen.
		for (int i = 0; i < 40 && !controller.out.contains(line); i++)
			host.idle(100);
		assertTrue(controller.out.toString(), controller.out.contains(line));
		host.idle(1500);
		return host.screen();
	}

	@Test
	public void screensQueryTheirRoomsAgainAfterComingBack() throws Exception {
		// Each pair is a navigation button and a text the screen must show once the living room is
		// selected again.
		String[][] screens = { { "light", "Ceiling light" }, { "curtain", "Open curtain" }, { "tv", "Power" },
				{ "air", "button1: Cool" }, { "home", "Fan" } };
		for (String[] s : screens) {
			host.click(s[0]);
			// Pausing and resuming first checks that the screen still queries its room after
			// coming back.
			host.pauseAndResume();
			// the bedroom, then the living room again
			((Spinner) host.view("spRoom")).setSelection(1);
			host.idle(300);
			((Spinner) host.view("spRoom")).setSelection(0);
			host.idle(300);
			String screen = host.screen();
			assertTrue(s[0] + "\n" + screen, screen.contains(s[1]));
			host.back();
		}
	}

	@Test
	public void roomSendsItsOutputTcAndKiCommands() throws Exception {
		host.click("home");
		host.click("Fan");
		// Pressing Fan must reach output row 9 on the controller, and the app must toast Done.
		assertTrue(got("ko user 0 9: row 9: ran type 3 parameter 24").contains("toast: Done"));
		host.click("Good night");
		got("tc user 0 5: ran tc 5");
		host.click("Doorbell");
		got("ki user 0 17: ran ki 17");
		((Spinner) host.view("spFloor")).setSelection(1);
		host.idle(300);
		// Selecting the second floor finds no room there, so the screen only toasts.
		assertTrue(host.screen().contains("toast: No room"));
		host.leave("RoomActivity");
	}

	@Test
	public void sceneRuns() throws Exception {
		host.click("sence");
		String s = host.screen();
		assertTrue(s, s.contains("Button : Going out(alarm on) (gooutmode)") && s.contains("Button : Dinner (dinnermode)"));
		host.click("Going out(alarm on)");
		got("ko user 0 11: row 11: ran type 4 parameter 2");
		host.leave("SenceActivity");
	}

	@Test
	public void lightsSwitchAndFollowPushedStates() throws Exception {
		host.click("light");
		// Button #10 switches 22 on through output row 6, as the controller reports.
		host.press("#10");
		got("ko user 0 6: row 6: switch 22 on");
		// the polled row shows the switch's state: set, the off press; clear, the on press
		controller.type("switch 21 on");
		host.idle(1500);
		assertTrue(host.screen().contains("Button #7:  (offcon)"));
		controller.type("switch 21 off");
		host.idle(1500);
		assertTrue(host.screen().contains("Button #7:  (oncoff)"));
		// Seeking #21 to 5 runs row 22, while #26 has no output set and only toasts; a typed
		// dimmer 3 5 then shows #26 at 5/5.
		host.seek("#21", 5);
		got("ko user 0 22: row 22: ran type 5 parameter 5");
		host.seek("#26", 1);
		assertTrue(host.screen().contains("toast: This button is not set"));
		controller.type("dimmer 3 5");
		host.idle(2000);
		assertTrue(host.screen().contains("SeekBar #26: 5/5"));
		host.idle(2500); // on 828G a press locks the rows for about 2.4 s
		// Button #2 runs row 2, which switches all lights on.
		host.press("#2");
		got("ko user 0 2: row 2: all lights on");
		((Spinner) host.view("spRoom")).setSelection(1);
		host.idle(300);
		host.leave("LightListActivity");
	}

	@Test
	public void curtainsAndScreens() throws Exception {
		host.click("curtain");
		host.click("btnOpenCurtain");
		got("ko user 0 30: row 30: ran type 6 parameter 1");
		host.click("btnStopScreen");
		got("ko user 0 35: row 35: ran type 6 parameter 6");
		host.leave("CurtainActivity");
	}

	@Test
	public void tvButtons() throws Exception {
		host.click("tv");
		host.click("button18");
		got("ko user 0 40: row 40: ran type 7 parameter 1");
		host.click("button5");
		assertTrue(host.screen().contains("toast: This button is not set"));
		host.leave("TVActivity");
	}

	@Test
	public void airConditioning() throws Exception {
		host.click("air");
		// The typed readings for sensor 0 show on the living room's temphum button after the 2.5 s
		// wait.
		controller.type("temp 0 23");
		controller.type("hum 0 55");
		host.idle(2500);
		String s = host.screen();
		assertTrue(s, s.contains("Button button1: Cool") && s.contains("Button button4: Not set"));
		assertTrue(s, s.contains("Button temphum: Temperature23℃   Humidity55%"));
		host.click("button1");
		got("ko user 0 50: row 50: ran type 8 parameter 1");
		// Position 6 sends row 53 with parameter 4; position 3 has nothing set and only toasts.
		host.seek("seekBar1", 6);
		got("ko user 0 53: row 53: ran type 8 parameter 4");
		host.seek("seekBar1", 3);
		assertTrue(host.screen().contains("toast: Not set"));
		// temphum opens a list of rooms with their readings; back returns to the air screen.
		host.click("temphum");
		s = host.screen();
		assertTrue(s, s.contains("TextView textView2: Living room") && s.contains("TextView textView22: 23℃")
				&& s.contains("TextView textView3: Bedroom"));
		host.back();
		// after a pause the readout still follows the sensor; another room's bar sends nothing
		host.pauseAndResume();
		controller.type("temp 0 25");
		host.idle(2500);
		assertTrue(host.screen().contains("Temperature25℃"));
		((Spinner) host.view("spRoom")).setSelection(1);
		host.idle(300);
		// In the bedroom the same position toasts Not set, and the frequency check at the end
		// proves that only the living-room seek reached row 53.
		host.seek("seekBar1", 6);
		host.idle(2000);
		assertTrue(host.screen().contains("toast: Not set"));
		host.leave("AirconditioningActivity");
		assertEquals(1, Collections.frequency(controller.out, "ko user 0 53: row 53: ran type 8 parameter 4"));
	}

	@Test
	public void alarmArmsAndDisarms() throws Exception {
		host.click("alarm");
		assertTrue(host.screen().contains("textview3: Alarm is off"));
		// Arming makes the controller print "ta user 0 0: armed" and updates the label; a typed
		// arm 0 turns the label off with no action in the app.
		host.click("alarmed");
		host.idle(1500);
		assertTrue(controller.out.contains("ta user 0 0: armed"));
		assertTrue(host.screen().contains("textview3: Alarm is on"));
		controller.type("arm 0");
		host.idle(1500);
		assertTrue(host.screen().contains("textview3: Alarm is off"));
		host.leave("AlarmActivity");
	}
}
