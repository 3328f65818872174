/*
 * Checks that back on the launcher screen asks before exiting, and that both the dialog's positive
 * button and the btncancel view end the app. A security manager set before each test turns
 * System.exit into an Exit exception, which exits catches; the manager is removed after each test.
 */
package com.Zensatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;

/** Leaving the app ends the process; here the exit is caught instead. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("removal")
public class LeaveAppTest {
	static class Exit extends SecurityException {
	}

	Host host = new Host();

	@Before
	public void trapExit() {
		System.setSecurityManager(new SecurityManager() {
			// Every other permission is allowed, so only exit is trapped.
			public void checkPermission(Permission p) {
			}

			public void checkExit(int status) {
				throw new Exit();
			}
		});
	}

	@After
	public void release() {
		System.setSecurityManager(null);
	}

	/**
	 * The looper is run after the action because the exit may be posted. fail throws an
	 * AssertionError, not Exit, so an action that does not exit fails the test.
	 */
	void exits(Runnable r) {
		try {
			r.run();
			shadowOf(Looper.getMainLooper()).idle();
			fail("the app did not exit");
		} catch (Exit e) {
		}
	}

	@Test
	public void backAsksFirstAndBothWaysExit() throws Exception {
		host.launch();
		host.idle(300);
		host.back();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Exit the program?", shadowOf(ask).getMessage().toString());
		exits(() -> ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
		exits(() -> host.view("btncancel").performClick());
	}
}
