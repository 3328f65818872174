/*
 * Screen that switches an alarm on a remote device on or off and shows its current state. Each
 * button click starts a taThread that builds a 14-byte "ta" command with byte 12 set to the wanted
 * state and sends it over the shared socket. The worker posts a code to mHandler, which runs on
 * the UI thread: 0 and 1 confirm off and on, 2 and 10 report failure, 3 and 4 only redraw.
 * GetAlarmStatusThread asks for the state once at start and, for some hardware versions, then
 * polls the service's allowAlarm flag every 500 ms until onDestroy clears
 * GetAlarmStatusThreadStatus.
 */
package com.Zensatra.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.Zensatra.service.zensatraService;
import com.Zensatra.util.Tools;
import com.obsaTix.R;

public class AlarmActivity extends Activity {
	public Button alarmed;
	public Button disAlarm;
	public TextView strAlarm;
	protected Handler mHandler;
	protected Tools tools;
	/**
	 * Last state drawn by the status thread, which is the only writer. It stays null until the
	 * first status reply and is compared with the service's allowAlarm flag to spot changes.
	 */
	public Boolean AlarmStatus;
	/**
	 * Volatile so the polling loop on the worker thread sees the false written by onDestroy on the
	 * UI thread.
	 */
	public volatile Boolean GetAlarmStatusThreadStatus;

	String CL(int id) {
		String str = this.getResources().getString(id);
		return Tools.CL(str);
	}

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Tools.isHaveChinese())
			setContentView(R.layout.alarm2);
		else
			setContentView(R.layout.alarm2en);

		// Registers this screen in a static field; onResume sets it again and onPause clears it.
		ZensatraActivity.tmpactivity = this;

		// 全屏显示
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		tools = new Tools();

		// Built on the UI thread, so the worker threads only post codes and every view change
		// happens here.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					Toast.makeText(AlarmActivity.this,
							AlarmActivity.this.CL(R.string.ko_ok),
							Toast.LENGTH_SHORT).show();
					// Writing the service flag also feeds the polling loop: it next sees
					// allowAlarm (false) differ from AlarmStatus (true), posts code 3 and redraws
					// the same off state.
					zensatraService.allowAlarm = false;
					AlarmActivity.this.setDrawable(R.drawable.cancelalarm2,
							R.drawable.setalarm1);
					AlarmActivity.this.strAlarm.setText(AlarmActivity.this
							.CL(R.string.AL_AlOFF));
					break;
				case 1:
					Toast.makeText(AlarmActivity.this,
							AlarmActivity.this.CL(R.string.ko_ok),
							Toast.LENGTH_SHORT).show();
					zensatraService.allowAlarm = true;
					AlarmActivity.this.setDrawable(R.drawable.cancelalarm1,
							R.drawable.setalarm2);
					AlarmActivity.this.strAlarm.setText(AlarmActivity.this
							.CL(R.string.AL_AlON));
					break;
				// Code 2 comes from the set thread and 10 from the status thread; both only toast
				// and leave the buttons as they are.
				case 2:
				case 10:
					Toast.makeText(AlarmActivity.this,
							AlarmActivity.this.CL(R.string.ko_no_ok),
							Toast.LENGTH_SHORT).show();
					break;
				// Codes 3 and 4 come from reading the state, so they redraw without writing
				// allowAlarm back.
				case 3:
					AlarmActivity.this.setDrawable(R.drawable.cancelalarm2,
							R.drawable.setalarm1);
					AlarmActivity.this.strAlarm.setText(AlarmActivity.this
							.CL(R.string.AL_AlOFF));
					break;
				case 4:

					AlarmActivity.this.setDrawable(R.drawable.cancelalarm1,
							R.drawable.setalarm2);
					AlarmActivity.this.strAlarm.setText(AlarmActivity.this
							.CL(R.string.AL_AlON));
					break;
				}
			}
		};

		strAlarm = (TextView) findViewById(R.id.textview3);

		alarmed = (Button) findViewById(R.id.alarmed);
		alarmed.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				try {
					// Runs the network call off the UI thread; each click starts a new thread, so
					// rapid clicks can send several commands. Argument 1 asks to turn the alarm
					// on.
					new taThread(1).start();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		disAlarm = (Button) findViewById(R.id.disAlarm);
		disAlarm.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				try {
					new taThread(0).start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Set before the thread starts, so an onDestroy during the first query still ends it.
		GetAlarmStatusThreadStatus = true;
		new GetAlarmStatusThread().start();
	}

	/**
	 * The first id is the background for the disable button and the second for the enable button;
	 * both buttons are looked up by id again.
	 */
	public void setDrawable(int disAlarmId, int alarmedId) {
		Button disAlarm = (Button) findViewById(R.id.disAlarm);
		disAlarm.setBackgroundResource(disAlarmId);
		Button alarmed = (Button) findViewById(R.id.alarmed);
		alarmed.setBackgroundResource(alarmedId);
	}

	public void onResume() {
		super.onResume();
		ZensatraActivity.tmpactivity = this;
	}

	public void onPause() {
		super.onPause();
		ZensatraActivity.tmpactivity = null;
	}

	public void onDestroy() {
		super.onDestroy();
		// Ends the polling loop within about one 500 ms sleep; a running taThread is not stopped.
		GetAlarmStatusThreadStatus = false;
	}

	public class taThread extends Thread {
		private int isSetAlarm;

		public taThread(int isSetAlarm) {
			this.isSetAlarm = isSetAlarm;
		}

		public void run() {

			// Replaces the activity's shared tools field; the status thread does the same.
			tools = new Tools();
			Message msg;
			try {
				byte[] gdIn = tools.getCommandBytes(ZensatraActivity.password,
						ZensatraActivity.user, "ta", 14);
				Log.d("执行的设备编号：", String.valueOf(isSetAlarm));
				// Byte 11 = 0 marks a set command (the status query uses 1), and byte 12 carries 0
				// for off or 1 for on.
				gdIn[11] = 0;
				gdIn[12] = (byte) isSetAlarm;
				gdIn[13] = 0;
				byte[] gdOut = new byte[6];
				// "828" sends through Send with a reply buffer and counts a return of 1 as
				// success. The four later versions reconnect first, then use socketSendEx, where 0
				// is success. Any other hardVer sends nothing and posts no code.
				if (ZensatraActivity.hardVer.equals("828")) {  
					int ret = ZensatraActivity.socket.Send(gdIn, gdOut);
					if (ret != 1) {
						Log.e("ERROR", "执行失败");
						msg = new Message();
						msg.what = 2;
						mHandler.sendMessage(msg);
					} else {
						msg = new Message();
						if (isSetAlarm == 0)
							msg.what = 0;
						else
							msg.what = 1;
						mHandler.sendMessage(msg);
					}
				}
				else if (ZensatraActivity.hardVer.equals("828G") || ZensatraActivity.hardVer.equals("828U")
						|| ZensatraActivity.hardVer.equals("838") || ZensatraActivity.hardVer.equals("838G")) {
					ZensatraActivity.socket.ReConnect();
					int ret = ZensatraActivity.socket.socketSendEx(gdIn);
					if (ret != 0) {
						Log.e("ERROR", "执行失败");
						msg = new Message();
						msg.what = 2;
						mHandler.sendMessage(msg);
					} else {
						msg = new Message();
						if (isSetAlarm == 0)
							msg.what = 0;
						else
							msg.what = 1;
						mHandler.sendMessage(msg);
					}
				}

			} catch (Exception e) {
				// Any exception, such as a missing socket, is reported as code 2.
				msg = new Message();
				msg.what = 2;
				mHandler.sendMessage(msg);
				e.printStackTrace();
			}
		}
	}

	public class GetAlarmStatusThread extends Thread {
		public void run() {
			tools = new Tools();
			Message msg;
			try {
				byte[] gdIn = tools.getCommandBytes(ZensatraActivity.password,
						ZensatraActivity.user, "ta", 14);
				// Byte 11 = 1 turns the same "ta" command into a status query.
				gdIn[11] = 1;
				gdIn[12] = 0;
				gdIn[13] = 0;
				byte[] gdOut = new byte[6];
				int ret = ZensatraActivity.socket.Send(gdIn, gdOut);
				// Returns 1 to 4 count as failure; any other value, 0 included, reads gdOut[2].
				// Example: ret 6 with gdOut[2] = 1 sets AlarmStatus true and posts 4.
				if (ret > 0 && ret < 5) {
					Log.e("ERROR", "执行失败");
					msg = new Message();
					msg.what = 10;
					mHandler.sendMessage(msg);
				} else {
					msg = new Message();
					if (gdOut[2] == 0x00) {
						AlarmStatus = false;
						msg.what = 3;
					} else {
						AlarmStatus = true;
						msg.what = 4;
					}
					mHandler.sendMessage(msg);
				}
				// Poll the service's alarm state and refresh the buttons when it changes
				if (ZensatraActivity.hardVer.equals("828G") || ZensatraActivity.hardVer.equals("828U")
						|| ZensatraActivity.hardVer.equals("838") || ZensatraActivity.hardVer.equals("838G")) {
					// Only these versions keep polling; for "828" the thread ends after the single
					// query.
					while (GetAlarmStatusThreadStatus) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (zensatraService.allowAlarm != AlarmStatus) {
							AlarmStatus = zensatraService.allowAlarm;
							Message msg1 = new Message();
							if (!AlarmStatus)
								msg1.what = 3;
							else
								msg1.what = 4;
							mHandler.sendMessage(msg1);
						}
					}
				}
			} catch (Exception e1) {
				// An exception here also ends any polling, so the buttons stop following the
				// service flag.
				msg = new Message();
				msg.what = 10;
				mHandler.sendMessage(msg);
				e1.printStackTrace();
			}
		}
	}
}
