package com.Zensatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** The launcher's own update check; the update server's part is played on update_url's port. */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
	HttpServer server;

	void serve(String version, byte[] apk) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8099), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			// Any path other than the two served ones, or a null APK, gets a 404 with no body
			// (length -1).
			byte[] body = path.equals("/version.txt") ? version.getBytes() : path.equals("/new.apk") ? apk : null;
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				OutputStream os = ex.getResponseBody();
				os.write(body);
				os.close();
			}
			ex.close();
		});
		server.start();
	}

	@After
	public void stop() {
		if (server != null)
			server.stop(0);
	}

	Host check() throws Exception {
		Host host = new Host();
		host.launch();
		host.idle(800);
		return host;
	}

	@Test
	public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
		// Only the length of this zero-filled APK is checked later.
		byte[] apk = new byte[50000];
		serve("versionCode=2\napk=http://127.0.0.1:8099/new.apk\n", apk);
		Host host = check();
		AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Software update", shadowOf(notice).getTitle().toString());
		// Accepting the notice opens a progress dialog whose update_progress bar must reach 100.
		host.dialog("positive");
		ProgressBar bar = (ProgressBar) ShadowDialog.getLatestDialog().findViewById(host.app.getResources()
				.getIdentifier("update_progress", "id", host.app.getPackageName()));
		host.idle(1000);
		assertEquals(100, bar.getProgress());
		// The first intent Host recorded must be a package-archive ACTION_VIEW on a file of the
		// served length.
		Intent install = host.otherIntents.get(0);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.length, new File(install.getData().getPath()).length());
	}

	@Test
	public void sameVersionSaysSo() throws Exception {
		serve("versionCode=1\napk=http://127.0.0.1:8099/new.apk\n", new byte[1]);
		check();
		assertEquals("You have the latest version", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void missingApkShowsTheFailure() throws Exception {
		// versionCode 3 points to gone.apk, which gets a 404, so accepting the notice ends in the
		// failure dialog.
		serve("versionCode=3\napk=http://127.0.0.1:8099/gone.apk\n", null);
		Host host = check();
		host.dialog("positive");
		host.idle(500);
		assertEquals("Update failed", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		assertTrue(host.otherIntents.isEmpty());
	}

	@Test
	public void unreachableServerShowsNothing() throws Exception {
		// Without a server nothing is shown: neither a toast nor a dialog.
		check();
		assertNull(ShadowToast.getLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}
}
