/*
 * Drives the app under Robolectric in place of the Android system. stack holds the open
 * activities' controllers with the top one last, and services maps class names to the services
 * built so far. idle is the engine: it runs the main looper and turns the app's start requests
 * into built services and pushed screens, so every action (click, press, back, dialog, seek) ends
 * with an idle. current, view, find and screen read the top screen, the latest dialog, toasts and
 * notifications. shutdown and restart reset the app's static fields so that the next launch in the
 * same JVM starts as a new process would.
 */
package com.Zensatra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.Zensatra.activity.AlarmMessageActivity;
import com.Zensatra.activity.LightListActivity;
import com.Zensatra.activity.NavigationActivity;
import com.Zensatra.activity.SocketMcu;
import com.Zensatra.activity.ZensatraActivity;
import com.Zensatra.service.zensatraService;
import com.obsaTix.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part under Robolectric: starts the launcher activity from the manifest, builds
 * the services and activities the app asks for, runs the main looper, and prints what a user sees.
 */
public class Host {
	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Oldest first; the last entry is the current screen, and all lifecycle calls go through these
	 * controllers so Robolectric sees them in order.
	 */
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/**
	 * Keyed by class name; a second start of the same class reuses the instance and only sends
	 * another start command.
	 */
	public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Started intents without a component, which cannot be built as screens and are kept so that
	 * screen can print them.
	 */
	public final List<Intent> otherIntents = new ArrayList<>();
	/**
	 * How many of the shown toasts screen has already printed, so each toast is printed only once.
	 */
	int toastsSeen;

	/**
	 * MediaInfo(500, 0) gives the sound a 500 ms duration and no preparation delay.
	 */
	public Host() {
		// The service's alarm sound: Robolectric's MediaPlayer plays only sources it is told of.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/"
				+ R.raw.alarm_sound), new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	/** Opens the activity that the manifest names for MAIN / LAUNCHER. */
	public Activity launch() throws Exception {
		// The first matching activity is used; if none matches, get(0) throws.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo ri = app.getPackageManager().queryIntentActivities(main, 0).get(0);
		main.setClassName(app, ri.activityInfo.name);
		return open(main);
	}

	@SuppressWarnings("unchecked")
	Activity open(Intent intent) throws Exception {
		// The previous top is paused and stopped but not destroyed, as when a new screen covers
		// it.
		if (!stack.isEmpty())
			stack.get(stack.size() - 1).pause().stop();
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup runs create, start, postCreate, resume and visible in a single call.
		ActivityController<? extends Activity> ac = Robolectric.buildActivity(c, intent).setup();
		stack.add(ac);
		return ac.get();
	}

	/** Fills the login form and taps Login. */
	public void login(String ip, int port, String password, int user) throws Exception {
		((EditText) view("autoCompleteTextView1")).setText(ip);
		((EditText) view("port_edit")).setText("" + port);
		((EditText) view("password_edit")).setText(password);
		((Spinner) view("spinner1")).setSelection(user);
		// The click idles only 100 ms, so callers wait for the next screen themselves.
		click("loginOk");
	}

	/** Ends the app as its process would end: screens, the service and their connections. */
	public void shutdown() throws Exception {
		// The stop flag and the closed sockets let threads blocked on reads end; the later 600 ms
		// sleep gives them time to do so.
		zensatraService.stop = true;
		for (SocketMcu m : new SocketMcu[] { zensatraService.serverSocket, ZensatraActivity.socket })
			if (m != null && m.socket != null)
				m.socket.close();
		// The top screen goes first, so screens are torn down in the reverse order of opening.
		while (!stack.isEmpty())
			stack.remove(stack.size() - 1).pause().stop().destroy();
		for (ServiceController<? extends Service> sc : services.values())
			sc.destroy();
		services.clear();
		Thread.sleep(600);
		// what a new process starts with
		AlarmMessageActivity.lastMessageCount = 0;
		NavigationActivity.isAlarmMessageShowing = false;
		zensatraService.hasAlarm = false;
		zensatraService.allowAlarm = false;
		// viewId is private, so it is reset by reflection.
		ReflectionHelpers.setStaticField(LightListActivity.class, "viewId", 0);
	}

	/** The app's next start in a new process: its static login state begins anew. */
	public Activity restart() throws Exception {
		// isLoging is cleared after shutdown so that the launcher screen behaves as on a first
		// start.
		shutdown();
		Field loging = ZensatraActivity.class.getDeclaredField("isLoging");
		loging.setAccessible(true);
		loging.set(null, false);
		return launch();
	}

	/**
	 * Throws if no screen is open.
	 */
	public Activity current() {
		return stack.get(stack.size() - 1).get();
	}

	/** Runs the main looper and starts what the app asked for, for about ms milliseconds. */
	@SuppressWarnings("unchecked")
	public void idle(long ms) throws Exception {
		// The loop always runs at least once. Each round runs the looper, builds or reuses every
		// requested service, opens every requested screen and then sleeps 20 ms so app threads can
		// post work. A final looper pass runs whatever they posted last. For example, idle(100)
		// makes at most about five rounds.
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Intent s;
			while ((s = shadowOf(app).getNextStartedService()) != null) {
				String name = s.getComponent().getClassName();
				ServiceController<? extends Service> sc = services.get(name);
				if (sc == null) {
					sc = Robolectric.buildService((Class<? extends Service>) Class.forName(name), s).create();
					services.put(name, sc);
				}
				// Sent with no flags and start id 1 every time.
				sc.withIntent(s).startCommand(0, 1);
			}
			Intent a;
			while ((a = shadowOf(app).getNextStartedActivity()) != null) {
				// Only an intent with an explicit component names a class that can be opened.
				if (a.getComponent() != null)
					open(a);
				else
					otherIntents.add(a);
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the current screen is of the given class, or ms pass. */
	public boolean waitFor(Class<?> screen, long ms) throws Exception {
		// Checks after each 50 ms idle, so it returns soon after the screen changes; it returns
		// false once ms have passed.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			idle(50);
			if (screen.isInstance(current()))
				return true;
		}
		return false;
	}

	/**
	 * Returns null when no view with that id is on the current screen; an unknown name gives id 0
	 * from getIdentifier.
	 */
	public <T extends View> T view(String idName) {
		int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
		return current().findViewById(id);
	}

	/** A view of the current screen by its id name, #number (ids the code sets) or text. */
	public View find(String key) {
		// "#N" is parsed as a numeric id, for views given ids in code. Otherwise an id name is
		// tried, then exact trimmed text, first on the screen and then in the latest dialog.
		View v = key.startsWith("#") ? current().findViewById(Integer.parseInt(key.substring(1))) : view(key);
		if (v == null)
			v = byText(current().getWindow().getDecorView(), key);
		if (v == null && ShadowDialog.getLatestDialog() != null)
			v = byText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), key);
		return v;
	}

	/**
	 * Depth-first; returns the first TextView, buttons included, whose trimmed text equals text.
	 */
	static View byText(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = byText(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	public void click(String key) throws Exception {
		View v = find(key);
		if (v == null)
			throw new IllegalArgumentException("no view " + key);
		v.performClick();
		idle(100);
	}

	/** Touches a view: down, then up (rows that act on touch rather than on click). */
	public void press(String key) throws Exception {
		View v = find(key);
		// Both events share downTime t and the up event is stamped 100 ms later, with a looper
		// pass between them as a held finger would allow.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		idle(100);
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 1, 1, 0));
		idle(100);
	}

	/** Presses a button of the latest dialog: positive, negative or neutral. */
	public void dialog(String which) throws Exception {
		// Any word other than positive or negative presses the neutral button.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		int b = which.equals("positive") ? AlertDialog.BUTTON_POSITIVE
				: which.equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
		d.getButton(b).performClick();
		idle(100);
	}

	/** Drags a seek bar to n, as a finger would: start, move, let go. */
	public void seek(String key, int n) throws Exception {
		SeekBar sb = (SeekBar) find(key);
		// Start and stop are called around setProgress so that code reacting only on stop sees the
		// new value.
		SeekBar.OnSeekBarChangeListener l = shadowOf(sb).getOnSeekBarChangeListener();
		l.onStartTrackingTouch(sb);
		sb.setProgress(n);
		l.onStopTrackingTouch(sb);
		idle(100);
	}

	/**
	 * An open dialog gets the back press first. Otherwise the key goes to the activity. If that
	 * finishes it and a screen lies below, the top is destroyed and the one below is restarted and
	 * resumed. A finishing last screen stays on the stack.
	 */
	public void back() throws Exception {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			d.onBackPressed();
			idle(100);
			return;
		}
		Activity a = current();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle(100);
		if (a.isFinishing() && stack.size() > 1) {
			stack.remove(stack.size() - 1).pause().stop().destroy();
			stack.get(stack.size() - 1).restart().start().resume();
		}
	}

	/** The screen goes to the background and comes back, as when the user leaves and returns. */
	public void pauseAndResume() throws Exception {
		// Runs the whole background cycle on the same instance; no new Activity is created.
		stack.get(stack.size() - 1).pause().stop().restart().start().resume();
		idle(100);
	}

	/** Threads still running code of classes whose names start with prefix, after up to ms. */
	public String threads(String prefix, long ms) throws Exception {
		// Rescans all threads after every 100 ms of idle until none has a stack frame from a class
		// starting with prefix, or the time runs out. Each thread is listed once, at its first
		// matching frame; an empty result means all have ended.
		for (long end = System.currentTimeMillis() + ms; ; idle(100)) {
			String left = "";
			for (Thread t : Thread.getAllStackTraces().keySet())
				for (StackTraceElement e : t.getStackTrace())
					if (t.isAlive() && e.getClassName().startsWith(prefix)) {
						left += t + " at " + e + "\n";
						break;
					}
			if (left.isEmpty() || System.currentTimeMillis() > end)
				return left;
		}
	}

	/** Goes back from a screen; its worker and polling threads are to end. */
	public void leave(String screen) throws Exception {
		back();
		// screen is a simple class name, so the prefix also covers that activity's inner classes.
		String left = threads("com.Zensatra.activity." + screen, 5000);
		if (!left.isEmpty())
			throw new AssertionError("threads left:\n" + left);
	}

	/** What the user sees: the screen's views, the latest toast and an open dialog. */
	public String screen() {
		// Each view line is two spaces, the class name, a space, the id, ": " and the value. With
		// an empty id this gives "  TextView : Back door", which is the form the tests match.
		StringBuilder sb = new StringBuilder("== " + current().getClass().getSimpleName() + "\n");
		dump(current().getWindow().getDecorView(), sb);
		List<Toast> toasts = shadowOf(app).getShownToasts();
		// Only toasts shown since the last call are printed; toastsSeen then moves to the end of
		// the list.
		for (Toast t : toasts.subList(toastsSeen, toasts.size()))
			sb.append("toast: ").append((String) ReflectionHelpers.getField(shadowOf(t), "text")).append('\n');
		toastsSeen = toasts.size();
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			sb.append("dialog:");
			if (d instanceof AlertDialog)
				sb.append(" ").append(shadowOf((AlertDialog) d).getTitle()).append(" / ")
						.append(shadowOf((AlertDialog) d).getMessage());
			sb.append('\n');
			dump(d.getWindow().getDecorView(), sb);
		}
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications())
			sb.append("notification: ").append(n.tickerText).append('\n');
		for (Intent i : otherIntents)
			sb.append("started: ").append(i.getAction()).append(' ').append(i.getData()).append(' ').append(i.getType()).append('\n');
		return sb.toString();
	}

	/** An image's size, its centre pixel and a hash of its pixels, so a changed picture shows. */
	static String image(ImageView v) {
		// A missing or non-bitmap drawable prints just "image".
		if (!(v.getDrawable() instanceof BitmapDrawable))
			return "image";
		Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		// The centre is the ARGB colour of the middle pixel, so a 320x240 frame samples pixel
		// (160, 120); the hash changes when any pixel changes.
		return String.format("image %dx%d centre %08x pixels %08x", b.getWidth(), b.getHeight(),
				b.getPixel(b.getWidth() / 2, b.getHeight() / 2), Arrays.hashCode(px));
	}

	/**
	 * Invisible or gone views are skipped together with their children. Ids in the app's resource
	 * package (top byte 0x7f) print by entry name, other positive ids print as #N, and views
	 * without an id print an empty id.
	 */
	void dump(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		String id = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? app.getResources().getResourceEntryName(v.getId())
				: v.getId() > 0 ? "#" + v.getId() : "";
		String val = null;
		// CompoundButton is tested before TextView because it is one; its checked state prints as
		// [x] or [ ].
		if (v instanceof CompoundButton)
			val = ((TextView) v).getText() + (((CompoundButton) v).isChecked() ? " [x]" : " [ ]");
		else if (v instanceof TextView)
			val = ((TextView) v).getText().toString().replace("\n", " ").trim();
		else if (v instanceof AbsSpinner)
			val = String.valueOf(((AbsSpinner) v).getSelectedItem());
		else if (v instanceof ProgressBar)
			val = ((ProgressBar) v).getProgress() + "/" + ((ProgressBar) v).getMax();
		else if (v instanceof ImageView)
			val = image((ImageView) v);
		// A background created from an app resource adds that drawable's name in brackets.
		int bg = v.getBackground() == null ? 0 : shadowOf(v.getBackground()).getCreatedFromResId();
		if (val != null && (bg >>> 24) == 0x7f)
			val += " (" + app.getResources().getResourceEntryName(bg) + ")";
		// A view prints only when it has a value and either an id or non-empty text, so plain
		// layouts are left out.
		if (val != null && (id.length() > 0 || val.length() > 0))
			sb.append("  ").append(v.getClass().getSimpleName()).append(' ').append(id).append(": ").append(val).append('\n');
		// A spinner's item views are not walked, because its selected item already stands for it.
		if (v instanceof ViewGroup && !(v instanceof AbsSpinner))
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				dump(((ViewGroup) v).getChildAt(i), sb);
	}

}
