/*
 * Lets the user pick a floor and then a room from the local configuration database, and builds a
 * grid of command buttons for that room. onCreate loads floors into parallel name and number
 * arrays and wires the floor spinner. A floor selection calls selRoom, which fills the room
 * spinner the same way, and a room selection calls getOutputSetFromRoom, which rebuilds the button
 * grid. All these queries share the readable handle in db, which the lifecycle methods open and
 * close. Clicks start one of three inner threads that send a 12-byte command with the target
 * number in its last byte and report the reply with a toast.
 */
package com.Zensatra.activity;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Zensatra.database.ConfigDB;
import com.Zensatra.util.Tools;
import com.obsaTix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A floor spinner fills a room spinner, and the chosen room fills a grid of command buttons. Each
 * button sends a "ko", "tc" or "ki" command over ZensatraActivity.socket on a worker thread.
 */
public class RoomActivity extends Activity {
	/**
	 * Supplies the readable database stored in db and every floor, room, output-set, TC and KI
	 * query used here.
	 */
	public ConfigDB mydb = new ConfigDB(this);
	/**
	 * floors/floorsNum and rooms/roomsNum are parallel arrays: index i holds the NAME and NUM of
	 * the same cursor row, and a spinner position indexes both.
	 */
	protected String[] floors;
	protected String[] rooms;

	protected int floorCount;
	protected int roomCount;
	protected int[] floorsNum;
	protected int[] roomsNum;
	protected Spinner SpinnerFloor;
	protected Spinner SpinnerRoom;
	/**
	 * These are spinner positions, not floor or room numbers; they index floorsNum and roomsNum.
	 */
	protected int selectedFloor = 0;
	protected int selectedRoom = 0;
	private SQLiteDatabase db = null;
	protected Tools tools;
	private List<Button> buttons = new ArrayList<Button>();
	public boolean bKoRun = false;

	/**
	 * Looks up the string resource valueID and returns it after passing it through Tools.CL; every
	 * user-visible text in this class goes through here.
	 */
	String CL(int valueID) {
		String retString = getResources().getString(valueID);
		return Tools.CL(retString);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both layouts are searched below for the spinners, labels and linearLayout3 by id, so
		// each layout needs those ids.
		if (Tools.isHaveChinese()) {
			setContentView(R.layout.room2);
		} else {
			setContentView(R.layout.room2en);
		}
		// This one handle serves every query in the activity. It is closed in onPause and opened
		// again in onResume.
		this.db = this.mydb.getReadableDatabase();

		// 取消状态栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// 创建获取楼层的查询语句
		this.floorCount = 0;
		Cursor cursorFloor = this.mydb.selFloorFromDevName(this.db);
		// With zero floors the floor spinner is left unconfigured and only an error is logged; the
		// cursor is still closed at the end.
		this.floorCount = cursorFloor.getCount();
		Log.d("debug", "查询到的楼层数量" + this.floorCount);
		if (this.floorCount != 0) {
			// The cursor advances once per copied row, so spinner position i matches floors[i] and
			// floorsNum[i].
			cursorFloor.moveToFirst();
			this.floors = new String[this.floorCount];
			this.floorsNum = new int[this.floorCount];
			int col;
			for (col = 0; col < this.floorCount; col++) {
				this.floorsNum[col] = cursorFloor.getInt(cursorFloor
						.getColumnIndex("NUM"));
				this.floors[col] = cursorFloor.getString(cursorFloor
						.getColumnIndex("NAME"));
				cursorFloor.moveToNext();
			}
			Log.d("debug", "存在的楼层" + this.floors[0]);

			this.SpinnerFloor = ((Spinner) findViewById(R.id.spFloor));
			this.SpinnerFloor.setPrompt(CL(R.string.selectfloor));
			ArrayAdapter<String> array_adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, this.floors);

			array_adapter
					.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
			this.SpinnerFloor.setAdapter(array_adapter);
			this.SpinnerFloor.getBaseline();
			this.SpinnerFloor.setSelection(0);

			// The spinner reports its initial selection once laid out, so the first floor's rooms
			// load without a tap.
			this.SpinnerFloor
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							Spinner tmpSpr = (Spinner) parent;
							// An ArrayAdapter reports an item's id as its position, so picking the
							// second floor gives 1 and floorsNum[1] is passed to selRoom.
							RoomActivity.this.selectedFloor = (int) tmpSpr
									.getSelectedItemId();
							Log.d("楼层id", String
									.valueOf(RoomActivity.this.floorsNum[RoomActivity.this.selectedFloor]));
							RoomActivity.this
									.selRoom(RoomActivity.this.floorsNum[RoomActivity.this.selectedFloor]);
						}

						public void onNothingSelected(AdapterView<?> arg0) {

						}
					});
			this.SpinnerFloor.setVisibility(View.VISIBLE);
		} else {
			Log.e("ERROR", "没有查到楼层信息");
		}

		cursorFloor.close();
	}

	/**
	 * Replaces the room spinner's adapter and listener with the rooms of floor number floorid,
	 * read from a new cursor on the shared db; it returns 0 on every path.
	 */
	public int selRoom(int floorid) {
		Cursor cursorRoom = this.mydb.selRoomFromDevName(this.db, floorid);
		this.roomCount = cursorRoom.getCount();

		if (this.roomCount != 0) {
			cursorRoom.moveToFirst();
			this.rooms = new String[this.roomCount];
			this.roomsNum = new int[this.roomCount];

			// Same copy loop as for floors: position i in the room spinner matches rooms[i] and
			// roomsNum[i].
			for (int col = 0; col < this.roomCount; col++) {
				this.roomsNum[col] = cursorRoom.getInt(cursorRoom
						.getColumnIndex("NUM"));
				this.rooms[col] = cursorRoom.getString(cursorRoom
						.getColumnIndex("NAME"));
				cursorRoom.moveToNext();
			}
			this.SpinnerRoom = ((Spinner) findViewById(R.id.spRoom));
			this.SpinnerRoom.setPrompt(CL(R.string.selectroom));
			this.SpinnerRoom = ((Spinner) findViewById(R.id.spRoom));
			ArrayAdapter<String> array_adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, this.rooms);

			array_adapter
					.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
			this.SpinnerRoom.setAdapter(array_adapter);
			this.SpinnerRoom.getBaseline();
			this.SpinnerRoom.setSelection(0);
			this.SpinnerRoom.setVisibility(View.VISIBLE);

			this.SpinnerRoom
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						// The chosen position is mapped through roomsNum to the room's NUM, and
						// getOutputSetFromRoom rebuilds the grid for it.
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							Spinner tmpSpr = (Spinner) parent;
							RoomActivity.this.selectedRoom = (int) tmpSpr
									.getSelectedItemId();

							Log.d("房间id", String
									.valueOf(RoomActivity.this.roomsNum[RoomActivity.this.selectedRoom]));
							RoomActivity.this
									.getOutputSetFromRoom(RoomActivity.this.roomsNum[RoomActivity.this.selectedRoom]);
						}

						public void onNothingSelected(AdapterView<?> arg0) {

						}
					});
			this.SpinnerRoom.setVisibility(View.VISIBLE);
		} else {
			Log.e("ERROR", "没有查到楼层信息");
			// With no rooms, a single placeholder entry with number 0 is shown so the spinner
			// still has something to select.
			this.rooms = new String[1];
			this.rooms[0] = CL(R.string.air_noroom);
			this.roomsNum = new int[1];
			this.roomsNum[0] = 0;

			this.SpinnerRoom = ((Spinner) findViewById(R.id.spRoom));
			this.SpinnerRoom.setPrompt(CL(R.string.selectroom));
			this.SpinnerRoom = ((Spinner) findViewById(R.id.spRoom));
			ArrayAdapter<String> array_adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, this.rooms);

			array_adapter
					.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
			this.SpinnerRoom.setAdapter(array_adapter);
			this.SpinnerRoom.getBaseline();
			this.SpinnerRoom.setSelection(0);
			this.SpinnerRoom.setVisibility(View.VISIBLE);

			this.SpinnerRoom
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						// Choosing the placeholder runs no query: it empties the button grid left
						// from a previous room and shows the no-room toast.
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							Spinner tmpSpr = (Spinner) parent;
							RoomActivity.this.selectedRoom = (int) tmpSpr
									.getSelectedItemId();

							Log.d("房间id", String
									.valueOf(RoomActivity.this.roomsNum[RoomActivity.this.selectedRoom]));

							LinearLayout linearLayout3 = (LinearLayout) RoomActivity.this
									.findViewById(R.id.linearLayout3);
							linearLayout3.removeAllViews();
							Toast.makeText(RoomActivity.this,
									CL(R.string.air_noroom), Toast.LENGTH_SHORT)
									.show();

						}

						public void onNothingSelected(AdapterView<?> arg0) {

						}
					});
			this.SpinnerRoom.setVisibility(View.VISIBLE);
		}
		cursorRoom.close();
		return 0;
	}

	/**
	 * Rebuilds linearLayout3 as rows of up to three buttons for room roomid: output sets first,
	 * then TC and KI entries on some hardware versions. count runs across all three sections, so a
	 * section continues filling the row where the previous one stopped; the method returns 0.
	 */
	public int getOutputSetFromRoom(int roomid) {
		int count = 0;
		LinearLayout linearLayout3 = (LinearLayout) findViewById(R.id.linearLayout3);
		LinearLayout linearLayout = null;
		// Clearing first makes a room change replace the old buttons instead of appending to them.
		linearLayout3.removeAllViews();
		Cursor cursorOutputSets = this.mydb.selOutputSetsFromRoom(this.db,
				roomid);
		int len = cursorOutputSets.getCount();

		if (len != 0) {
			cursorOutputSets.moveToFirst();
		
			// len is nonzero here, so moveToFirst lands on a row; each pass handles the current
			// row and the loop exits after the last one.
			while (true) {
		
				Log.d("查到的设备", cursorOutputSets
						.getString(cursorOutputSets.getColumnIndex("BELONG_SETS"))
						+ "|"
						+ cursorOutputSets.getString(cursorOutputSets.getColumnIndex("OUTPUT_TYPE")));
				// Only rows with BELONG_SETS at most 0 or OUTPUT_TYPE above 2 get a button:
				// BELONG_SETS 0 with OUTPUT_TYPE 1 is shown, BELONG_SETS 3 with OUTPUT_TYPE 1 is
				// skipped.
				if ((cursorOutputSets.getInt(cursorOutputSets.getColumnIndex("BELONG_SETS")) <= 0)
						|| (cursorOutputSets.getInt(cursorOutputSets.getColumnIndex("OUTPUT_TYPE")) > 2)) {

					// A new row starts at count 0, 3, 6 and is attached to linearLayout3 once its
					// third button is placed at count 2, 5, 8.
					if ((count % 3) == 0) {
						linearLayout = new LinearLayout(this);
						linearLayout.setOrientation(LinearLayout.HORIZONTAL);
						linearLayout.setGravity(Gravity.CENTER);

					}

					Button button = new Button(this);
					String btnName;
					button.setBackgroundResource(R.drawable.selector);
					// OUTPUT_TYPE 0 and 1 prefix the name with the off or on text, 9 picks a relay
					// prefix from PARAMETER, and every other type uses the bare name.
					if (cursorOutputSets.getInt(cursorOutputSets.getColumnIndex("OUTPUT_TYPE")) == 0) {
						btnName = CL(R.string.ro_off)
								+ cursorOutputSets.getString(cursorOutputSets.getColumnIndex("NAME"));
					} else if (cursorOutputSets.getInt(cursorOutputSets.getColumnIndex("OUTPUT_TYPE")) == 1) {
						btnName = CL(R.string.ro_on)
								+ cursorOutputSets.getString(cursorOutputSets.getColumnIndex("NAME"));
					} else if (cursorOutputSets.getInt(cursorOutputSets.getColumnIndex("OUTPUT_TYPE")) == 3) {
						btnName = cursorOutputSets.getString(cursorOutputSets.getColumnIndex("NAME"));
					} else if (cursorOutputSets.getInt(cursorOutputSets.getColumnIndex("OUTPUT_TYPE")) == 8) {
						btnName = cursorOutputSets.getString(cursorOutputSets.getColumnIndex("NAME"));
					} else if (cursorOutputSets.getInt(cursorOutputSets.getColumnIndex("OUTPUT_TYPE")) == 9) {
						int val = cursorOutputSets.getInt(cursorOutputSets.getColumnIndex("PARAMETER"));
						// Masking keeps only the top two bits of the low byte: PARAMETER 0x45
						// gives 0x40 = 64 and the relay-on prefix, 0x05 gives 0 and relay-off, and
						// 0x85 gives neither.
						byte valbyte = (byte) val;
						valbyte &= 0xC0;
						if (valbyte == 0) {
							btnName = CL(R.string.ro_relayoff)
									+ cursorOutputSets.getString(cursorOutputSets.getColumnIndex("NAME"));
						} else if (valbyte == 64) {
							btnName = CL(R.string.ro_relayon)
									+ cursorOutputSets.getString(cursorOutputSets.getColumnIndex("NAME"));
						} else
							btnName = cursorOutputSets.getString(cursorOutputSets.getColumnIndex("NAME"));
					} else {
						btnName = cursorOutputSets.getString(cursorOutputSets.getColumnIndex("NAME"));
					}

					button.setText(btnName);
					// setWidth and setHeight take pixels, so the button size does not scale with
					// screen density.
					button.setWidth(141);
					button.setHeight(80);
					// NUM is copied into a final local per button, so each listener sends its own
					// row's number after the cursor has moved on and been closed.
					final int tmpNo = cursorOutputSets.getInt(cursorOutputSets
							.getColumnIndex("NUM"));
					button.setOnClickListener(new View.OnClickListener() {
					
						public void onClick(View arg0) {
							try {
								// The socket send and the sleeps in the thread stay off the UI
								// thread; a failure to start the thread is only printed.
								new RoomActivity.koThread(tmpNo).start();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
							WRAP_CONTENT, WRAP_CONTENT);
					linearLayout.addView(button, lp1);

					if (count % 3 == 2) {
						TableLayout.LayoutParams lp2 = new TableLayout.LayoutParams(
								WRAP_CONTENT, WRAP_CONTENT);
						linearLayout3.addView(linearLayout, lp2);
					}
					this.buttons.add(button);
					count++;
				}
				if (cursorOutputSets.isLast()) {
					break;
				}
				cursorOutputSets.moveToNext();
			}

		} else {
			Log.e("ERROR", roomid + "房间里面没有输出设备");
		}
		cursorOutputSets.close();

		// TC and KI buttons appear only when hardVer equals one of these four strings exactly;
		// other versions get output-set buttons only.
		if (ZensatraActivity.hardVer.equals("828U") || ZensatraActivity.hardVer.equals("828G") ||
				ZensatraActivity.hardVer.equals("838") || ZensatraActivity.hardVer.equals("838G")) {
			// The same cursor variable is reused for the TC query and then the KI query, each
			// closed before the next assignment.
			Cursor cursor = this.mydb.selTCIndexFormmRoomID(this.db, roomid);
			int tccount = cursor.getCount();

			if (tccount > 0) {
				cursor.moveToFirst();

				String btnName;
				while (true) {
					btnName = cursor.getString(cursor
							.getColumnIndex("NAME"));

					if ((count % 3) == 0) {
						linearLayout = new LinearLayout(this);
						linearLayout.setOrientation(LinearLayout.HORIZONTAL);
						linearLayout.setGravity(Gravity.CENTER);

					}

					Button button = new Button(this);
					button.setBackgroundResource(R.drawable.selector);
					button.setWidth(141);
					button.setText(btnName);
					button.setHeight(80);
					// TC buttons send the row's NUM, captured per button as for output sets.
					final int tmpNo = cursor.getInt(cursor.getColumnIndex("NUM"));
					button.setOnClickListener(new View.OnClickListener() {
					
						public void onClick(View arg0) {
							try {
								new RoomActivity.TcThread(tmpNo).start();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
							WRAP_CONTENT, WRAP_CONTENT);
					linearLayout.addView(button, lp1);

					if (count % 3 == 2) {
						TableLayout.LayoutParams lp2 = new TableLayout.LayoutParams(
								WRAP_CONTENT, WRAP_CONTENT);
						linearLayout3.addView(linearLayout, lp2);
					}
					this.buttons.add(button);
					count++;
					if (cursor.isLast()) {
						break;
					}
					cursor.moveToNext();
				}

			}
			cursor.close();
			String btnName;
			cursor = this.mydb.selKiInfo(this.db, roomid);
			tccount = cursor.getCount();

			if (tccount > 0) {
				cursor.moveToFirst();

				while (true) {
					btnName = cursor.getString(cursor
							.getColumnIndex("NAME"));

					if ((count % 3) == 0) {
						linearLayout = new LinearLayout(this);
						linearLayout.setOrientation(LinearLayout.HORIZONTAL);
						linearLayout.setGravity(Gravity.CENTER);

					}

					Button button = new Button(this);
					button.setBackgroundResource(R.drawable.selector);
					button.setWidth(141);
					button.setText(btnName);
					button.setHeight(80);
					// KI buttons send the row's _ID rather than NUM as their target number.
					final int id = cursor.getInt(cursor.getColumnIndex("_ID"));
					button.setOnClickListener(new View.OnClickListener() {
					
						public void onClick(View arg0) {
							try {
								new RoomActivity.kiThread(id).start();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
							WRAP_CONTENT, WRAP_CONTENT);
					linearLayout.addView(button, lp1);

					if (count % 3 == 2) {
						TableLayout.LayoutParams lp2 = new TableLayout.LayoutParams(
								WRAP_CONTENT, WRAP_CONTENT);
						linearLayout3.addView(linearLayout, lp2);
					}
					this.buttons.add(button);
					count++;
					if (cursor.isLast()) {
						break;
					}
					cursor.moveToNext();
				}

			}

			cursor.close();
		}

        // Attaches a partly filled last row: with 5 buttons the first row is attached at count 2,
        // and the second, holding counts 3 and 4, only here. With no buttons count is 0 and the
        // block is skipped.
        if (count % 3 != 0) {
            TableLayout.LayoutParams lp2 = new TableLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            linearLayout3.addView(linearLayout, lp2);
        }

        return 0;
    }

    /**
     * Sends one "ko" command for output-set number setNo, waits 300 ms and shows a success or
     * failure toast.
     */
    public class koThread extends Thread {
        private int setNo = 0;

        public koThread(int setNo) {
            this.setNo = setNo;
        }

        @Override
        public void run() {

            // Each click's thread stores a new Tools in the activity's shared tools field before
            // using it.
            RoomActivity.this.tools = new Tools();

            try {
                // getCommandBytes builds a 12-byte frame from the stored password and user; byte
                // 11 is then overwritten with the target number cast to a byte, so 300 becomes 44.
                byte[] sndbuf = RoomActivity.this.tools.getCommandBytes(ZensatraActivity.password, ZensatraActivity.user, "ko", 12);
                Log.d("执行的设备编号：", String.valueOf(this.setNo));
                sndbuf[11] = (byte) this.setNo;

                byte[] rcvbuf = new byte[6];
                // Send fills the 6-byte reply buffer; a return value of 1 is treated as success
                // and anything else as failure.
                int ok = ZensatraActivity.socket.Send(sndbuf, rcvbuf);

                if (ok != 1) {
                    Log.e("ERROR", "执行失败");
                    try {
                        sleep(300);
                    } catch (InterruptedException e) {
						e.printStackTrace();
					}
					// A Toast needs a Looper, which this worker thread lacks, so it is shown on the
					// UI thread.
					runOnUiThread(new Runnable() { public void run() {
						Toast.makeText(RoomActivity.this, CL(R.string.ko_no_ok), Toast.LENGTH_SHORT).show();
					}});
				} else {
					try {
						sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					runOnUiThread(new Runnable() { public void run() {
						Toast.makeText(RoomActivity.this, CL(R.string.ko_ok), Toast.LENGTH_SHORT).show();
					}});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends one "tc" command for TC number setNo; it waits 1300 ms before reporting, and on
	 * failure shows the failure toast both at once and after the wait.
	 */
	public class TcThread extends Thread {
		private int setNo = 0;

		public TcThread(int setNo) {
			this.setNo = setNo;
		}

		@Override
		public void run() {

			// Replaces the shared tools field before building the command, like koThread.
			RoomActivity.this.tools = new Tools();

			try {
				// Same 12-byte frame as koThread, with "tc" as the command and setNo in byte 11.
				byte[] sndbuf = RoomActivity.this.tools.getCommandBytes(ZensatraActivity.password, ZensatraActivity.user, "tc", 12);
				Log.d("执行的设备编号：", String.valueOf(this.setNo));
				sndbuf[11] = (byte) this.setNo;

				byte[] rcvbuf = new byte[6];
				int ok = ZensatraActivity.socket.Send(sndbuf, rcvbuf);

				if (ok != 1) {
					Log.e("ERROR", "执行失败");
					runOnUiThread(new Runnable() { public void run() {
						Toast.makeText(RoomActivity.this, CL(R.string.ko_no_ok), Toast.LENGTH_SHORT).show();
					}});
					try {
						sleep(1300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					runOnUiThread(new Runnable() { public void run() {
						Toast.makeText(RoomActivity.this, CL(R.string.ko_no_ok), Toast.LENGTH_SHORT).show();
					}});

				} else {
					try {
						sleep(1300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					runOnUiThread(new Runnable() { public void run() {
						Toast.makeText(RoomActivity.this, CL(R.string.ko_ok), Toast.LENGTH_SHORT).show();
					}});

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends one "ki" command for the KI row _ID in setNo, with the same 1300 ms wait and toast
	 * pattern as TcThread.
	 */
	public class kiThread extends Thread {
		private int setNo = 0;

		public kiThread(int setNo) {
			this.setNo = setNo;
		}

		@Override
		public void run() {

			RoomActivity.this.tools = new Tools();

			try {
				// Same 12-byte frame with "ki"; an _ID above 255 is truncated to its low byte.
				byte[] sndbuf = RoomActivity.this.tools.getCommandBytes(ZensatraActivity.password, ZensatraActivity.user, "ki", 12);
				Log.d("执行的设备编号：", String.valueOf(this.setNo));
				sndbuf[11] = (byte) this.setNo;

				byte[] rcvbuf = new byte[6];
				int ok = ZensatraActivity.socket.Send(sndbuf, rcvbuf);

				if (ok != 1) {
					Log.e("ERROR", "执行失败");
					runOnUiThread(new Runnable() { public void run() {
						Toast.makeText(RoomActivity.this, CL(R.string.ko_no_ok), Toast.LENGTH_SHORT).show();
					}});
					try {
						sleep(1300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					runOnUiThread(new Runnable() { public void run() {
						Toast.makeText(RoomActivity.this, CL(R.string.ko_no_ok), Toast.LENGTH_SHORT).show();
					}});

				} else {
					try {
						sleep(1300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					runOnUiThread(new Runnable() { public void run() {
						Toast.makeText(RoomActivity.this, CL(R.string.ko_ok), Toast.LENGTH_SHORT).show();
					}});

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Places the two labels and two spinners in one line at pixel offsets scaled from the screen
	 * width: at 1280 wide adjustX is 272, so they sit at x 272, 352, 502 and 582.
	 */
	protected void setInterface() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		Log.d("debug", "屏幕尺寸：" + screenWidth + "*" + screenHeight);
		// Integer math multiplies before dividing, so the fraction is kept until the final
		// truncation.
		int adjustX = screenWidth * 340 / 1600;

		AbsoluteLayout.LayoutParams lp1 = new AbsoluteLayout.LayoutParams(80,
				50, 0, 0);
		TextView myText = (TextView) findViewById(R.id.textView1);
		lp1.x = adjustX;
		lp1.y = 0;
		myText.setLayoutParams(lp1);

		AbsoluteLayout.LayoutParams lp2 = new AbsoluteLayout.LayoutParams(150,
				50, 0, 0);
		Spinner mySpr = (Spinner) findViewById(R.id.spFloor);
		lp2.x = lp1.x + 80;
		lp2.y = 0;
		mySpr.setLayoutParams(lp2);

		AbsoluteLayout.LayoutParams lp3 = new AbsoluteLayout.LayoutParams(80,
				50, 0, 0);
		myText = (TextView) findViewById(R.id.textView2);
		lp3.x = lp2.x + 150;
		lp3.y = 0;
		myText.setLayoutParams(lp3);

		AbsoluteLayout.LayoutParams lp4 = new AbsoluteLayout.LayoutParams(150,
				50, 0, 0);
		mySpr = (Spinner) findViewById(R.id.spRoom);
		lp4.x = lp3.x + 80;
		lp4.y = 0;
		mySpr.setLayoutParams(lp4);
	}

	public void onResume() { // 在活动从暂停状态变到活动状态时调用，就是运行
		super.onResume();
		// Registers this activity in the static ZensatraActivity.tmpactivity while it is in the
		// foreground; onPause clears it.
		ZensatraActivity.tmpactivity = this;
		// Reopens db so that spinner selections after returning from a pause query an open handle.
		this.db = this.mydb.getReadableDatabase();
	}

	public void onPause() { // 在运行过程中切换到另一个程序上时调用。
		super.onPause();
		// Cleared so the static field no longer points at this activity while it is paused.
		ZensatraActivity.tmpactivity = null;
		// Closes the handle opened in onCreate or onResume.
		this.db.close();
	}
}
