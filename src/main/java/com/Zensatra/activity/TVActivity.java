/*
 * Lets the user pick a floor and then a room from a local database, and binds 21 on-screen buttons
 * to the TV devices in that room so that a press sends a command over a shared socket. onCreate
 * fills the floor spinner. Choosing a floor calls selRoom, which fills the room spinner. Choosing
 * a room resets every button through initButton, then getTvSetFromRoom rebinds the buttons that
 * have a device; getTvId turns a button number into its view id for both steps. Each press starts
 * a koThread, which sends the command and reports the result with toasts and a message to
 * mHandler.
 */
package com.Zensatra.activity;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.Zensatra.database.ConfigDB;
import com.Zensatra.util.Tools;
import com.obsaTix.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TVActivity extends Activity{
	
	/**
	 * Built with this activity as its context when the object is constructed; db below is the
	 * handle obtained from it and passed into every query.
	 */
	public ConfigDB mydb=new ConfigDB(this);
	String CL(int id){
		String str=getResources().getString(id);
		return Tools.CL(str);
	}
	
	
	
	protected  int floorCount;//楼层数量
	protected  int selectedFloor=0;//选中的楼层在列表中的位置
	private SQLiteDatabase db = null;	
	protected Spinner SpinnerFloor;
	/**
	 * Parallel to floorsNum: spinner position i shows floors[i] and uses floorsNum[i] as the floor
	 * number for the room query.
	 */
	protected String[] floors;//传给SpinnerFloor的存储楼层名字的数组
	protected int[] floorsNum;//楼层名字对应的file表里面num的数组
	protected Spinner SpinnerRoom;
	protected int selectedRoom=0;//选中的房间在列表中的位置
	protected int roomCount;
	/**
	 * Parallel to roomsNum in the same way as floors and floorsNum.
	 */
	protected String[] rooms;
	protected int[] roomsNum;//房间名字对应的file表里面num的数组
	
	protected Tools tools;
	protected Handler mHandler;
	
	public boolean bKoRun=false;
	
	
	private List<Button> buttons = new ArrayList<Button>();
	private List<Map<String, Object>> mData;

	protected RelativeLayout rl;
	protected static int viewId=0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Tools.isHaveChinese()) {
			setContentView(R.layout.tv2);
		} else {
			setContentView(R.layout.tv2en);
		}
		db =mydb.getReadableDatabase();
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		rl=(RelativeLayout)this.findViewById(R.id.rl);
		
		//按钮添加默认事件
		initButton();
		
		//楼层选择初始化
		floorCount=0;
		Cursor myCursor=mydb.selFloorFromDevName(db);
		// The arrays are sized to the row count, so rows fill indexes 0 to floorCount-1 in cursor
		// order.
		floorCount=myCursor.getCount();
		Log.d("debug", "查询到的楼层数量"+floorCount);
		if(floorCount!=0){
			// The cursor must be moved to the first row before the do-while reads it. With zero
			// rows the arrays stay null and the floor spinner is never bound, so no room query
			// runs.
			myCursor.moveToFirst();
			floors=new String[floorCount];
			floorsNum=new int[floorCount];
			int i=0;
			do{
				floorsNum[i]=myCursor.getInt(myCursor.getColumnIndex("NUM"));
				floors[i]=myCursor.getString(myCursor.getColumnIndex("NAME"));
				i++;
			}while(myCursor.moveToNext());
		}
		
		myCursor.close();
		if(floorCount>0){
			
			SpinnerFloor=(Spinner)findViewById(R.id.spFloor);
			// 设置Spinner
			SpinnerFloor.setPrompt(CL(R.string.selectfloor));
			
			ArrayAdapter<String> array_adapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,floors);			
			array_adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
			
			SpinnerFloor.setAdapter(array_adapter);
			SpinnerFloor.getBaseline();
			SpinnerFloor.setSelection(0);															
			// This listener is the only path that calls selRoom.
			SpinnerFloor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){				
			
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Buttons are reset first, so none keeps a device from a room shown before.
					initButton();
					Spinner tmpSpr=(Spinner)parent;
					// With an ArrayAdapter the item id equals the position, so selectedFloor
					// indexes floorsNum directly, e.g. position 2 gives floorsNum[2].
					selectedFloor=(int) tmpSpr.getSelectedItemId();
					Log.d("楼层id", String.valueOf(floorsNum[selectedFloor]));
					selRoom(floorsNum[selectedFloor]);
				}
			
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
		
			
			});
			
			SpinnerFloor.setVisibility(View.VISIBLE);
		}
		
		
		// Created on the UI thread, so handleMessage runs there even when a koThread sends the
		// message. Only what 0 has a case; other values pass through the switch and show nothing.
		mHandler=new Handler(){
			// 重写handleMessage方法,根据msg中的what值判断是否执行后续操作
			public void handleMessage(Message msg) {
				switch(msg.what){
				case 0:
					Toast.makeText(TVActivity.this,
							CL(R.string.ko_ok),
							Toast.LENGTH_SHORT).show();			
					break;
				}
			}
		};
	}
	
	/**
	 * 
	 * 根据筛选好的楼层编号显示筛选出来的楼层下的所有房间名字
	 * @param floor:楼层编号
	 */
	public int selRoom(int floor){
		
		// Rebuilds rooms, roomsNum and the room spinner each time a floor is chosen.
		Cursor roomCursor=mydb.selRoomFromDevName(db, floor);
		roomCount=roomCursor.getCount();
		if(roomCount!=0){
			roomCursor.moveToFirst();
			rooms=new String[roomCount];
			roomsNum=new int[roomCount];
			int i=0;
			do{
				roomsNum[i]=roomCursor.getInt(roomCursor.getColumnIndex("NUM"));
				rooms[i]=roomCursor.getString(roomCursor.getColumnIndex("NAME"));
				i++;
			}while(roomCursor.moveToNext());
			
			SpinnerRoom=(Spinner)findViewById(R.id.spRoom);
			// 设置Spinner		
			SpinnerRoom.setPrompt(CL(R.string.selectroom));
			SpinnerRoom=(Spinner)findViewById(R.id.spRoom);
			
			ArrayAdapter<String> array_adapterRoom=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,rooms);			
			array_adapterRoom.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
			
			SpinnerRoom.setAdapter(array_adapterRoom);
			SpinnerRoom.getBaseline();
			SpinnerRoom.setSelection(0);															
			SpinnerRoom.setVisibility(View.VISIBLE);
			
			SpinnerRoom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){				
			
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Reset before rebind: without initButton, a button bound for the previous
					// room would still send to that room's device.
					initButton();
					Spinner tmpSpr=(Spinner)parent;
					selectedRoom=(int) tmpSpr.getSelectedItemId();
					Log.d("房间id", String.valueOf(roomsNum[selectedRoom]));
					getTvSetFromRoom(roomsNum[selectedRoom]);
				}
			
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
		
			
			});
			SpinnerRoom.setVisibility(View.VISIBLE);
		}else{
			// With no rooms, a single placeholder entry with number 0 is shown. Its listener only
			// shows a toast, so every button keeps its initButton default.
			Log.e("ERROR","没有查到楼层信息");
			rooms=new String[1];
			rooms[0]=CL(R.string.air_noroom);
			roomsNum=new int[1];
			roomsNum[0]=0;
			SpinnerRoom=(Spinner)findViewById(R.id.spRoom);
			// 设置Spinner		
			SpinnerRoom.setPrompt(CL(R.string.selectroom));
			SpinnerRoom=(Spinner)findViewById(R.id.spRoom);
			
			ArrayAdapter<String> array_adapterRoom=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,rooms);			
			array_adapterRoom.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
			
			SpinnerRoom.setAdapter(array_adapterRoom);
			SpinnerRoom.getBaseline();
			SpinnerRoom.setSelection(0);															
			SpinnerRoom.setVisibility(View.VISIBLE);
			
			SpinnerRoom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){				
			
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					
					Spinner tmpSpr=(Spinner)parent;
					selectedRoom=(int) tmpSpr.getSelectedItemId();
					Log.d("房间id", String.valueOf(roomsNum[selectedRoom]));
					Toast.makeText(TVActivity.this,
							CL(R.string.air_noroom),
							Toast.LENGTH_SHORT).show();
				}
			
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
		
			
			});
			SpinnerRoom.setVisibility(View.VISIBLE);
		
		}
		
		roomCursor.close();
		// Always returns 0, whichever branch ran.
		return 0;
	}
	
	
	
	
	
	
	
	/**
	 * 初始化按钮
	 */
	
	public void initButton() {
		Button button;
		// Covers numbers 0 through 20 inclusive, 21 buttons. Each id from getTvId must exist in
		// the loaded layout, because the result is cast and used directly.
		for (int i = 0; i <=20; i++) {
			button=(Button) findViewById(getTvId(i));
			
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					try {
							Toast.makeText(getApplicationContext(), CL(R.string.air_noset1),
									Toast.LENGTH_SHORT).show();
					
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	
	}
	/**
	 * 
	 * 
	 * 查询该房间的所有电视设备并给相关按钮添加事件
	 * 
	 */
	public int getTvSetFromRoom(int room){
		
		//先查询这个房间的所有电视设备
		Cursor cursor=mydb.selTvFromRoom(db, room,0xFE);
		// Zero rows only logs an error, so every button keeps the default set by initButton.
		int outputSetsCount=cursor.getCount();
		
		if(outputSetsCount!=0){
			cursor.moveToFirst();
			do{
				// The button is picked by the row's BELONG_ROOM value through getTvId, not by row
				// position.
				Button button=(Button) findViewById(getTvId(cursor.getInt(cursor.getColumnIndex("BELONG_ROOM"))));
				// Captured in a final local, so each listener keeps its own device number after
				// the cursor moves on.
				final int tmpNo=cursor.getInt(cursor.getColumnIndex("NUM"));
				button.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						try {
							
							// Every click starts a new thread, so the send never blocks the UI
							// thread.
							new koThread(tmpNo).start();
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});
				
				if(cursor.isLast()){break;}
				
			}while(cursor.moveToNext());
		}else{
			Log.e("ERROR", room+"房间里面没有输出设备");
		}
		
		
		cursor.close();
		return 0;
	}
	
	
	/**
	 * 
	 * 发送ko命令的线程
	 * 
	 *
	 */
	public class koThread extends Thread{

		private int setNo;
		
		public koThread(int setNo){
			
			this.setNo=setNo;
		}
		
		@Override
		public void run() {
			Message msg;
			tools=new Tools();
			try{
				// The command buffer is built from the credentials held statically in
				// ZensatraActivity.
				byte[] inBuf = tools.getCommandBytes(
						ZensatraActivity.password,ZensatraActivity.user,"ko",12); 
				
				
				Log.d("执行的设备编号：", String.valueOf(setNo));
				// The cast keeps only the low 8 bits of the device number, e.g. 300 becomes 44.
				inBuf[11] = (byte) setNo;// 设备编号
				byte[] outBuf = new byte[6];
				// A return of 1 counts as success and anything else as failure. Both paths wait
				// 1300 ms before reporting.
				int ret = ZensatraActivity.socket.Send(inBuf, outBuf);
				if (ret != 1) {
					try {
						Thread.sleep(1300);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					
					// This worker thread has no Looper of its own, and the Toast needs one, so it
					// is shown on the UI thread.
					runOnUiThread(new Runnable() { public void run() {
						Toast.makeText(TVActivity.this, CL(R.string.ko_no_ok), Toast.LENGTH_SHORT).show();
					}});
					Log.e("ERROR", "执行失败");
					 msg=new Message();
					msg.what=1;
					mHandler.sendMessage(msg);
				}else{
					
					
					try {
						Thread.sleep(1300);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					 msg=new Message();
					msg.what=0;
					mHandler.sendMessage(msg);
					
					runOnUiThread(new Runnable() { public void run() {
						Toast.makeText(TVActivity.this, CL(R.string.ko_ok), Toast.LENGTH_SHORT).show();
					}});
				}
				
			}catch(Exception e){				
				 // Any exception from building or sending sends what 1. mHandler has no case for
				 // it, so only the stack trace records the failure.
				 msg=new Message();
				msg.what=1;
				mHandler.sendMessage(msg);
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * 根据按钮数字返回按钮id值
	 */
	public int getTvId(int num) {
		// Returns 0 for a number outside 0 to 20. The mapping does not follow numeric order, e.g.
		// 0 gives button10, 10 gives button21 and 19 gives button11.
		int id = 0;
		switch (num) {
		case 0:
			id=R.id.button10;
			break;
		case 1:
			id = R.id.button1;
			break;
		case 2:
			id = R.id.button2;
			break;
		case 3:
			id = R.id.button3;
			break;
		case 4:
			id = R.id.button4;
			break;
		case 5:
			id = R.id.button5;
			break;
		case 6:
			id = R.id.button6;
			break;
		case 7:
			id = R.id.button7;
			break;
		case 8:
			id = R.id.button8;
			break;
		case 9:
			id = R.id.button9;
			break;
		case 10:
			id = R.id.button21;
			break;
		case 11:
			id = R.id.button19;
			break;
		case 12:
			id = R.id.button18;
			break;
		case 13:
			id = R.id.button12;
			break;
		case 14:
			id = R.id.button13;
			break;
		case 15:
			id = R.id.button14;
			break;
		case 16:
			id = R.id.button15;
			break;
		case 17:
			id = R.id.button16;
			break;
		case 18:
			id = R.id.button17;
			break;
		case 19:
			id = R.id.button11;
			break;
		case 20:
			// Runs on into default, which only breaks, so the id stays button22.
			id = R.id.button22;			
		default:
			break;
		}

		return id;
	}

	

	protected void setInterface(){
		DisplayMetrics dm = getResources().getDisplayMetrics();
		
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		Log.d("debug","屏幕尺寸："+screenWidth+"*"+screenHeight);
		
		// Scales a 340-pixel offset on a 1600-pixel-wide screen to the current width, e.g. 1280 px
		// gives 1280*340/1600 = 272.
		int SpinnerX=screenWidth*340/1600;
		int SpinnerY=0;
		AbsoluteLayout.LayoutParams ps3=new AbsoluteLayout.LayoutParams(80,50,0,0);
		TextView tv3=(TextView)findViewById(R.id.textView1);
		ps3.x=SpinnerX;
		ps3.y=SpinnerY;
		tv3.setLayoutParams(ps3);
		
		//楼层Spinner
		AbsoluteLayout.LayoutParams ps1=new AbsoluteLayout.LayoutParams(150,50,0,0);
		Spinner tv1=(Spinner)findViewById(R.id.spFloor);
		
		// The widths are 80, 150, 80 and 150, so the offsets 0, 80, 230 and 310 place label, floor
		// spinner, label and room spinner end to end on one row at y 0: 80+150 = 230 and 230+80 =
		// 310.
		ps1.x=SpinnerX+80;
		ps1.y=SpinnerY;
		tv1.setLayoutParams(ps1);
		
		//房间label
		AbsoluteLayout.LayoutParams ps4=new AbsoluteLayout.LayoutParams(80,50,0,0);
		TextView tv4=(TextView)findViewById(R.id.textView2);
		
		ps4.x=SpinnerX+230;
		ps4.y=SpinnerY;
		tv4.setLayoutParams(ps4);
		
		//房间Spinner
		AbsoluteLayout.LayoutParams ps2=new AbsoluteLayout.LayoutParams(150,50,0,0);
		Spinner tv2=(Spinner)findViewById(R.id.spRoom);
		
		ps2.x=SpinnerX+310;
		ps2.y=SpinnerY;
		tv2.setLayoutParams(ps2);
		
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// The activity is published while it is in the foreground and cleared on pause; the
		// database closed on pause is opened again.
		ZensatraActivity.tmpactivity = this;
		db =mydb.getReadableDatabase();
	}

	@Override
	public void onPause() {
		super.onPause();
		ZensatraActivity.tmpactivity = null;
		// A query started between this call and the next onResume would use the closed handle.
		db.close();
	}
}
