/*
 * Robolectric tests of logging in: each test starts a controller process, launches the app through
 * Host and fills in the login form. It then checks the app's ConfigDB tables, its toasts, its
 * activity stack and the lines the controller printed. The controller must be created before
 * host.login, because the login uses its port. The @After method closes the host first, and closes
 * the controller only if the test got as far as creating it.
 */
package com.Zensatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.EditText;

import com.Zensatra.activity.NavigationActivity;
import com.Zensatra.activity.ZensatraActivity;
import com.Zensatra.database.ConfigDB;
import com.Zensatra.service.zensatraService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	ControllerProcess controller;
	Host host = new Host();

	@After
	public void end() throws Exception {
		host.shutdown();
		if (controller != null)
			controller.close();
	}

	/**
	 * Returns the first column of the first row as a string, so counts and joined columns are
	 * compared as text; it is used only for queries that yield a row.
	 */
	static String one(SQLiteDatabase db, String sql) {
		Cursor c = db.rawQuery(sql, null);
		c.moveToFirst();
		String v = c.getString(0);
		c.close();
		return v;
	}

	/**
	 * Counts the controller's output lines for user 0 requesting the given table with cs; each
	 * download of that table adds its lines again.
	 */
	long lines(String table) {
		return controller.out.stream().filter(l -> l.startsWith("cs user 0 " + table + ": table")).count();
	}

	@Test
	public void loginDownloadsTheHouseAndOpensNavigation() throws Exception {
		controller = new ControllerProcess();
		host.launch();
		host.login("127.0.0.1", controller.port, "1234", 0);
		assertTrue(host.waitFor(NavigationActivity.class, 10000));

		SQLiteDatabase db = new ConfigDB(host.app).getReadableDatabase();
		assertEquals("Living room", one(db, "select NAME from DEV_NAME where _id = 22"));
		// empty slots (ids 4-19 of DEV_NAME, most OUTPUT and INPUT lines) are not stored
		assertEquals("55", one(db, "select count(*) from DEV_NAME"));
		assertEquals("127", one(db, "select BAK from OUTPUT where _id = 4"));
		assertEquals("1", one(db, "select BYTE9 from INPUT where _id = 17"));
		// Four CAM columns are joined with '|' so that one assertion checks room 1's camera.
		assertEquals("127.0.0.1|8554|admin|cam123", one(db, "select IP||'|'||PORT||'|'||USER||'|'||PSW from CAM where ROOM = 1"));
		assertEquals("127.0.0.1", one(db, "select IP from IP order by _id desc"));
		// The port is picked at run time, so the expected row uses controller.port; the entered
		// 1234 is stored right-padded as 12340000.
		assertEquals("127.0.0.1|" + controller.port + "|828G|0a1b2c|12340000|0",
				one(db, "select IP||'|'||PORT||'|'||HARD_VER||'|'||MCU_ID||'|'||APASSWORD||'|'||LAST_USER from SYS_CONFIG"));
		assertTrue(host.services.containsKey(zensatraService.class.getName()));
		assertEquals("828G", zensatraService.hardVer);
	}

	/** The name resolves by stubs/ddns/hosts (surefire's argLine); the DDNS stand-in answers on port 80. */
	@Test
	public void loginByDynamicDnsName() throws Exception {
		// Runs Ddns.java with the running JDK's java launcher from stubs/ddns on port 80; stderr
		// is merged so that one reader sees all of its output.
		Process ddns = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "Ddns.java", "80")
				.directory(new File("stubs/ddns")).redirectErrorStream(true).start();
		List<String> lookups = new CopyOnWriteArrayList<>();
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(ddns.getInputStream()));
			// Waiting for its first line makes sure it is listening before the login resolves the
			// name.
			assertTrue(r.readLine().startsWith("ddns"));
			// Lookup lines are collected on another thread, which is why the test thread reads
			// them from a CopyOnWriteArrayList.
			new Thread(() -> r.lines().forEach(lookups::add)).start();
			controller = new ControllerProcess();
			host.launch();
			host.login("home.dyn-hosts.example", controller.port, "1234", 0);
			assertTrue(host.waitFor(NavigationActivity.class, 10000));
			assertTrue(lookups.toString(), lookups.contains("lookup home: 127.0.0.1"));
		} finally {
			ddns.destroyForcibly();
		}
	}

	@Test
	public void theLastThreeAddressesAreKept() throws Exception {
		controller = new ControllerProcess();
		host.launch();
		for (String ip : new String[] { "127.0.0.1", "localhost", "127.1", "localhost" }) {
			host.login(ip, controller.port, "1234", 0);
			assertTrue(host.waitFor(NavigationActivity.class, 10000));
			host.back();
		}
		assertEquals("127.0.0.1,localhost,127.1", one(new ConfigDB(host.app).getReadableDatabase(),
				"select group_concat(IP) from (select IP from IP order by _id)"));
	}

	@Test
	public void loginErrorsShowTheirMessages() throws Exception {
		controller = new ControllerProcess();
		host.launch();
		host.login("127.0.0.1", controller.port, "9999", 0);
		// Only the wrong-password reply arrives asynchronously and needs the idle; the port and
		// length checks below toast at once.
		host.idle(1500);
		assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
		host.login("127.0.0.1", 70000, "1234", 0);
		assertEquals("Enter a port from 1 to 65534", ShadowToast.getTextOfLatestToast());
		((EditText) host.view("port_edit")).setText("");
		host.click("loginOk");
		assertEquals("Enter a port from 1 to 65534", ShadowToast.getTextOfLatestToast());
		host.login("127.0.0.1", controller.port, "123456789", 0);
		assertEquals("Enter a password of 1 to 8 characters", ShadowToast.getTextOfLatestToast());
		// With the controller closed, the login gets no answer and the stack stays at one
		// activity.
		controller.close();
		host.login("127.0.0.1", controller.port, "1234", 0);
		host.idle(1500);
		assertEquals("Network error: no answer from the controller", ShadowToast.getTextOfLatestToast());
		assertEquals(1, host.stack.size());
	}

	@Test
	public void autoLoginAtTheNextStartAndForcedDownload() throws Exception {
		controller = new ControllerProcess();
		host.launch();
		((CheckBox) host.view("checkBox2")).setChecked(true);
		host.login("127.0.0.1", controller.port, "5678", 1);
		assertTrue(host.waitFor(NavigationActivity.class, 10000));
		// The number of table 12 download lines after the first login is the baseline for the two
		// restarts.
		long first = lines("12");

		host.restart();
		// Logging in with checkBox2 set leaves checkBox1 on at the next start, and navigation then
		// opens without a click.
		assertTrue(((CheckBox) host.view("checkBox1")).isChecked());
		assertTrue(host.waitFor(NavigationActivity.class, 10000));
		assertEquals("the same house is not downloaded again", first, lines("12"));

		host.restart();
		((CheckBox) host.view("checkBox3")).setChecked(true);
		host.click("loginOk");
		assertTrue(host.waitFor(NavigationActivity.class, 10000));
		assertEquals(2 * first, lines("12"));
		assertEquals(1, ZensatraActivity.user);
	}
}
