/*
 * Shows the alarm messages stored in the local database as a two-column table of time and message.
 * updateUIThread posts code 1 to mHandler once a second until onDestroy sets closeMe. The handler
 * calls updateUI on the UI thread, which queries the messages and either shows a placeholder line
 * when there are none or rebuilds the whole table when the row count has grown past
 * lastMessageCount. Drawing is skipped while NavigationActivity.isAlarmMessageShowing is false.
 * The back key deletes every stored message, cancels the service's notifications and clears its
 * hasAlarm flag.
 */
package com.Zensatra.activity;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.Zensatra.database.ConfigDB;
import com.Zensatra.service.zensatraService;
import com.Zensatra.util.Tools;
import com.obsaTix.R;

public class AlarmMessageActivity extends Activity {
	/**
	 * Static, so it outlives this activity. The back key and a new screen reset it to 0.
	 */
	public static int lastMessageCount = 0;
	/**
	 * Database helper opened in onCreate and closed in onDestroy; both database handles come from
	 * it.
	 */
	protected ConfigDB mydb;
	public Handler mHandler;
	protected Message msg;
	/**
	 * Read handle for the message query; the write handle below is used only for the delete on
	 * back.
	 */
	private SQLiteDatabase db = null;
	private SQLiteDatabase wdb = null;
	/**
	 * Set on the UI thread in onDestroy and read by updateUIThread to end its loop.
	 */
	private boolean closeMe = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarmmessage);
		// Opening this screen clears the service's pending-alarm flag.
		zensatraService.hasAlarm = false;
		// updateUI does nothing while this is false. onPause sets it false and onResume sets it
		// back.
		NavigationActivity.isAlarmMessageShowing = true;
		// the new screen's table is empty, so the stored messages are drawn again
		lastMessageCount = 0;

		mydb = new ConfigDB(getApplicationContext());
		db = mydb.getReadableDatabase();
		wdb = mydb.getWritableDatabase();

		msg = new Message();
		// 处理消息
		handleMsg();

		// Started after handleMsg so mHandler is already set when the first post is made.
		new updateUIThread().start();
	}

	protected void handleMsg() {
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					AlarmMessageActivity.this.updateUI();
					break;
				}
			}
		};
	}

	String CL(int id) {
		String str = this.getResources().getString(id);
		return Tools.CL(str);
	}

	/**
	 * Runs once a second from the handler. Each path creates fresh rows inside linearLayout2 after
	 * removing the old ones.
	 */
	public void updateUI() {
		if (NavigationActivity.isAlarmMessageShowing == false)
			return;
		Cursor cor = null;
		try {
			cor = mydb.selAlarmMessage(db);
			if (cor != null) {
				int msgCount = cor.getCount();
				Log.d("debug", "查询到的报警信息数量" + msgCount);
				// With no rows the placeholder is rebuilt on every tick, and lastMessageCount is
				// left as it was.
				if (msgCount == 0) {
					Log.e("ERROR", "没有查到报警信息");

					LinearLayout layout1 = (LinearLayout) this
							.findViewById(R.id.linearLayout2);
					layout1.removeAllViews();
					LinearLayout linearLayout = new LinearLayout(this);
					linearLayout.setOrientation(LinearLayout.HORIZONTAL);
					linearLayout.setGravity(Gravity.CENTER);

					TextView ta = new TextView(this);
					ta.setText(CL(R.string.noAlarmMsg));
					ta.setTextSize(15);
					ta.setHeight(35);
					ta.setWidth(250);
					ta.setGravity(Gravity.CENTER);
					ta.setTextColor(getResources().getColor(R.color.white));
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					linearLayout.addView(ta, layoutParams);
					TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);

					layout1.addView(linearLayout, tableParams);

				} else {
					// Only redraw when new alarm messages have arrived
					if (lastMessageCount >= msgCount)
						return;
					lastMessageCount = msgCount;
					// The cursor is positioned on the first row; the loop below reads a row and
					// then moves on, once for each of msgCount rows.
					cor.moveToFirst();
					LinearLayout layout1 = (LinearLayout) this
							.findViewById(R.id.linearLayout2);

					// Removes the old rows, then adds a header row of time and message labels
					// before the data rows.
					layout1.removeAllViews();

					LinearLayout linearLayout = new LinearLayout(this);
					linearLayout.setOrientation(LinearLayout.HORIZONTAL);
					linearLayout.setGravity(Gravity.CENTER);

					TextView tb1 = new TextView(this);
					tb1.setText(CL(R.string.alarmTime));
					tb1.setTextSize(15);
					tb1.setHeight(35);
					tb1.setWidth(250);
					tb1.setGravity(Gravity.CENTER);
					tb1.setTextColor(getResources().getColor(R.color.white));
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					linearLayout.addView(tb1, layoutParams);
					TextView tb2 = new TextView(this);
					tb2.setText(CL(R.string.alarmMsg));
					tb2.setTextSize(15);
					tb2.setHeight(35);
					tb2.setWidth(250);
					tb2.setGravity(Gravity.CENTER);
					tb2.setTextColor(getResources().getColor(R.color.white));
					LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					linearLayout.addView(tb2, layoutParams1);
					TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					layout1.addView(linearLayout, tableParams);

					for (int i = 0; i < msgCount; i++) {
						LinearLayout linearLayout1 = new LinearLayout(this);
						linearLayout1.setOrientation(LinearLayout.HORIZONTAL);
						linearLayout1.setGravity(Gravity.CENTER);
						TextView textView1 = new TextView(this);
						// Columns are read by name; getColumnIndex gives -1 for a missing column,
						// and the exception that follows is caught below.
						textView1.setText(cor.getString(cor
								.getColumnIndex("TIME")));
						textView1.setTextSize(15);
						textView1.setHeight(35);
						textView1.setWidth(250);
						textView1.setGravity(Gravity.CENTER);
						textView1.setTextColor(getResources().getColor(
								R.color.white));
						LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);
						linearLayout1.addView(textView1, layoutParams2);
						TextView textView2 = new TextView(this);
						textView2.setText(cor.getString(cor
								.getColumnIndex("MESSAGE")));
						textView2.setTextSize(15);
						textView2.setHeight(35);
						textView2.setWidth(250);
						textView2.setGravity(Gravity.CENTER);
						textView2.setTextColor(getResources().getColor(
								R.color.white));
						LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);
						linearLayout1.addView(textView2, layoutParams3);

						TableLayout.LayoutParams tableParams1 = new TableLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);
						layout1.addView(linearLayout1,tableParams1);
						cor.moveToNext();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the cursor on every path, including the early return when no new rows exist.
			if (cor != null)
				cor.close();
		}
	}

	public void onResume() {
		super.onResume();
		// Lets updateUI draw again; lastMessageCount is kept, so the table redraws only if rows
		// were added.
		NavigationActivity.isAlarmMessageShowing = true;
		ZensatraActivity.tmpactivity = this;
	}

	public void onPause() {
		super.onPause();
		NavigationActivity.isAlarmMessageShowing = false;
		ZensatraActivity.tmpactivity = null;
	}

	public void onDestroy() {
		if (mydb != null) {
			mydb.close();
		}
		// updateUIThread ends after its current sleep; until then it can still post a message.
		closeMe = true;
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Deletes every stored alarm message and resets the count so the next screen draws
			// from zero; the super call still handles the key, so the screen closes.
			mydb.delAllFromTable(wdb, "alarm_message");
			zensatraService.notificationMgr.cancelAll();
			zensatraService.hasAlarm = false;
			lastMessageCount = 0;
		}
		return super.onKeyDown(keyCode, event);

	}

	public class updateUIThread extends Thread {
		public void run() {
			while (!closeMe) {
				try {
					Message msg = new Message();
					msg.what = 1;
					// An exception is printed and the loop goes on; the sleep is skipped for that
					// pass.
					mHandler.sendMessage(msg);
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
