/*
 * Checks the launcher's first start. The login form must show the seeded address and port, the
 * database must hold the seeded gateway and mask, and Login with an empty address must only show a
 * toast without starting a screen.
 */
package com.Zensatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.Zensatra.activity.ZensatraActivity;
import com.Zensatra.database.ConfigDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {
	@Test
	public void launcherShowsSeededAddressAndRefusesAnEmptyOne() throws Exception {
		Host host = new Host();
		host.launch();
		host.idle(200);
		assertEquals(ZensatraActivity.class, host.current().getClass());
		assertEquals("192.168.1.200", ((EditText) host.view("autoCompleteTextView1")).getText().toString());
		assertEquals("8000", ((EditText) host.view("port_edit")).getText().toString());
		// LoginTest.one reads a single value; the SQL || operator joins the two columns with a
		// space.
		assertEquals("192.168.1.1 255.255.255.0",
				LoginTest.one(new ConfigDB(host.app).getReadableDatabase(), "select GATEWAY||' '||MASK from SYS_CONFIG"));

		((EditText) host.view("autoCompleteTextView1")).setText("");
		host.click("loginOk");
		assertEquals("Enter the controller address", ShadowToast.getTextOfLatestToast());
		// No start request and a single stacked screen together show that login did not move on.
		assertNull(shadowOf(host.app).getNextStartedActivity());
		assertEquals(1, host.stack.size());
	}
}
