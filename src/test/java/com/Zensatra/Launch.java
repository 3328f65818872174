/*
 * Launches the app under Robolectric and prints each screen it reaches, driven by system
 * properties instead of assertions. With ip set it logs in, then replays steps through Host.
 * settle, loginwait and stepwait set the idle time before each print and default to 1500, 4000 and
 * 1000 ms.
 */
package com.Zensatra;

import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: opens the launcher screen under Robolectric and prints it. With -Dip (and
 * -Dport, -Dpassword, -Duser) it fills the login form and taps Login; -Dsteps then plays a user's
 * input, steps split by ';': click ID|#N|TEXT, press ID|#N|TEXT, text ID VALUE, select ID POS, seek ID N, dialog
 * positive|negative, back, wait MS, restart (the app's next start, in a new process). Each screen reached is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		Host host = new Host();
		host.launch();
		host.idle(Long.getLong("settle", 1500));
		System.out.println(host.screen());
		String ip = System.getProperty("ip");
		if (ip != null) {
			host.login(ip, Integer.getInteger("port", 8000), System.getProperty("password", ""), Integer.getInteger("user", 0));
			host.idle(Long.getLong("loginwait", 4000));
			System.out.println(host.screen());
		}
		for (String step : System.getProperty("steps", "").split(";")) {
			// Splits into at most three words so that text values may hold spaces. For example,
			// "text port_edit 80 80" sets "80 80".
			String[] w = step.trim().split(" ", 3);
			switch (w[0]) {
			// Everything after "click " is the key, so text keys containing spaces work.
			case "click": host.click(step.trim().substring(6)); break;
			case "press": host.press(w[1]); break;
			case "text": ((EditText) host.find(w[1])).setText(w.length > 2 ? w[2] : ""); break;
			case "select": ((Spinner) host.find(w[1])).setSelection(Integer.parseInt(w[2])); break;
			case "seek": host.seek(w[1], Integer.parseInt(w[2])); break;
			case "dialog": host.dialog(w[1]); break;
			case "back": host.back(); break;
			case "restart": host.restart(); break;
			case "wait": host.idle(Long.parseLong(w[1])); break;
			// Unknown words, including the single empty step that an unset steps property yields,
			// are skipped without a wait or a print.
			default: continue;
			}
			host.idle(Long.getLong("stepwait", 1000));
			System.out.println("> " + step.trim() + "\n" + host.screen());
		}
	}
}
