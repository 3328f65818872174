/*
 * Robolectric tests that drive the app against a controller process on loopback and follow the
 * alarm path. Typed controller events reach zensatraService's static state, raise a notification
 * and a sound, are stored in ALARM_MESSAGE and appear on AlarmMessageActivity. Each test logs in
 * through Host, types events with ControllerProcess.type and runs the main looper with idle or
 * waitFor before asserting. end runs after every test: it shuts the host down, which resets static
 * state, and kills the controller.
 */
package com.Zensatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.Zensatra.activity.AlarmMessageActivity;
import com.Zensatra.activity.NavigationActivity;
import com.Zensatra.database.ConfigDB;
import com.Zensatra.service.zensatraService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest {
	/**
	 * Set by login or by the test itself; end assumes it has been set.
	 */
	ControllerProcess controller;
	Host host = new Host();

	@After
	public void end() throws Exception {
		host.shutdown();
		controller.close();
	}

	/**
	 * hardVer, when given, is passed on to the controller. The login is user 0 with password 1234
	 * and fails unless the navigation screen appears within 10 s.
	 */
	void login(String... hardVer) throws Exception {
		controller = new ControllerProcess(hardVer);
		host.launch();
		host.login("127.0.0.1", controller.port, "1234", 0);
		assertTrue(host.waitFor(NavigationActivity.class, 10000));
	}

	/**
	 * Counts stored alarm rows in the app's own database so tests can check what was kept.
	 */
	int messages() {
		Cursor c = new ConfigDB(host.app).getReadableDatabase().rawQuery("select * from ALARM_MESSAGE", null);
		int n = c.getCount();
		c.close();
		return n;
	}

	NotificationManager notifications() {
		return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void pushedZoneRaisesTheAlarmAndTheMessagesScreenListsIt() throws Exception {
		login();
		host.idle(800);
		controller.type("arm 1");
		controller.type("zone 2");
		assertTrue(host.waitFor(AlarmMessageActivity.class, 5000));
		host.idle(1200);
		assertTrue(host.screen(), host.screen().contains("TextView : Back door"));
		assertEquals("Back door", shadowOf(notifications()).getAllNotifications().get(0).tickerText);
		// The service instance comes from Host.services, where idle stored it under its class
		// name.
		assertTrue(((zensatraService) host.services.get(zensatraService.class.getName()).get()).mediaPlayer.isPlaying());
		assertEquals(1, messages());
		// after a pause the screen still lists new alarms; a screen closed otherwise than by back
		// lists the stored ones when it opens again
		Activity screen = host.current();
		// pauseAndResume keeps the same Activity, so zone 3 must appear on that instance without a
		// new screen being opened.
		host.pauseAndResume();
		controller.type("zone 3");
		host.idle(2000);
		assertTrue(host.current() == screen && host.screen().contains("TextView : Garage window"));
		// Destroying the top screen directly, without back, keeps the stored rows, so reopening it
		// lists Back door again.
		host.stack.remove(host.stack.size() - 1).pause().stop().destroy();
		host.open(new Intent(host.app, AlarmMessageActivity.class));
		host.idle(1200);
		assertTrue(host.screen(), host.screen().contains("TextView : Back door"));

		// Back from the messages screen must clear the rows and the notifications and return to
		// navigation.
		host.back();
		assertEquals(0, messages());
		assertEquals(0, shadowOf(notifications()).size());
		assertTrue(host.current() instanceof NavigationActivity);
	}

	@Test
	public void pushedStatesReachTheService() throws Exception {
		login();
		host.idle(800);
		controller.type("switch 30 on");
		controller.type("temp 1 23");
		controller.type("temp 0 -5");
		controller.type("hum 1 55");
		controller.type("dimmer 3 4");
		controller.type("arm 1");
		host.idle(600);
		assertEquals(2, zensatraService.switchstatus[1]);
		assertEquals((byte) 0x97, zensatraService.TempInfo[1][1]);
		assertEquals(5, zensatraService.TempInfo[0][1]);
		assertEquals(55, zensatraService.HumInfo[1][1]);
		assertEquals(5, zensatraService.m_CtrlLightStates[3]);
		assertTrue(zensatraService.allowAlarm);
		// zone 1 while armed stores a message; after arm 0, zone 3 adds none, so the count stays
		// 1.
		controller.type("zone 1");
		controller.type("arm 0");
		controller.type("zone 3");
		host.idle(600);
		assertEquals(1, messages());
		assertTrue(!zensatraService.allowAlarm);
		// the service ends: its polling thread ends too
		host.services.remove(zensatraService.class.getName()).destroy();
		// threads returns an empty string once no thread runs service code; 12 s is the limit.
		assertEquals("", host.threads("com.Zensatra.service.", 12000));
	}

	@Test
	public void on828TheServicePollsTheZones() throws Exception {
		// Started with the 828 argument and armed before login, which here is user 1 with password
		// 5678.
		controller = new ControllerProcess("828");
		controller.type("arm 1");
		host.launch();
		host.login("127.0.0.1", controller.port, "5678", 1);
		assertTrue(host.waitFor(NavigationActivity.class, 10000));
		host.idle(500);
		assertTrue(zensatraService.allowAlarm);
		// the service polls every 6 s as user 0 with the User's password: no zone, no message
		host.idle(7000);
		// controller.out holds the controller's printed lines. 7 s of idle covers more than one 6
		// s poll.
		assertTrue(controller.out.toString(), controller.out.contains("ta user 0 2: zone poll, triggered 0"));
		assertEquals(0, messages());
		controller.type("zone 3");
		// 9 s allows for the next poll after zone 3 is typed.
		assertTrue(host.waitFor(AlarmMessageActivity.class, 9000));
		assertEquals("Garage window", shadowOf(notifications()).getAllNotifications().get(0).tickerText);
		assertTrue(controller.out.toString(), controller.out.contains("ta user 0 2: zone poll, triggered 100"));
		assertEquals(1, messages());
	}
}
