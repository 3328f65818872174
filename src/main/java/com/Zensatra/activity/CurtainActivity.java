/*
 * Shows a floor spinner and a room spinner filled from the local configuration database. For the
 * chosen room it shows the curtain and screen buttons that room has. A button press sends a "ko"
 * command carrying a device number over the shared socket on a worker thread. onCreate loads
 * floors and, for hardware versions 828G, 828U, 838 and 838G, wires six buttons that read their
 * device numbers from CurtainkoArr and ScreenkoArr. Selecting a floor calls selRoom; selecting a
 * room hides all six buttons, then getLightSetFromRoom (828) or getLightSetFromRoom828G (the other
 * four) shows buttons and fills the arrays. The db handle is shared by every query, opened in
 * onCreate and onResume and closed in onPause.
 */
package com.Zensatra.activity;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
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

public class CurtainActivity extends Activity 
{
	/**
	 * Built at field initialization with the activity as context; getReadableDatabase is called on
	 * it in onCreate and onResume.
	 */
	public ConfigDB mydb=new ConfigDB(this);
	protected RelativeLayout rl;
	protected Button btnCloseCurtainEX;
	protected Button btnStopCurtainEX;
	protected Button btnOpenCurtainEX;
	protected Button btnCloseScreenEX;
	protected Button btnStopScreenEX;
	protected Button btnOpenScreenEX;
	/**
	 * Positions in the floor and room spinners, used as indices into floorsNum and roomsNum; both
	 * start at 0.
	 */
	protected int selectedFloor=0;
	protected int selectedRoom=0;
	protected Spinner SpinnerFloor;
	protected Spinner SpinnerRoom;
	/**
	 * Parallel arrays filled from the NUM and NAME columns: floors[i] and rooms[i] are the spinner
	 * labels, while floorsNum[i] and roomsNum[i] are the database numbers passed to later queries.
	 */
	protected int[] floorsNum;
	protected int[] roomsNum;
	protected String[] floors;
	protected String[] rooms;
	protected int floorCount;
	protected int roomCount;
	/**
	 * Device numbers for the curtain buttons, indexed by the BELONG_ROOM column: index 0 is sent
	 * by the open button, 1 by the close button and 2 by the stop button; 0 means no device, which
	 * the click handlers answer with a toast.
	 */
	protected int[] CurtainkoArr = new int[3];
	/**
	 * Same scheme for the screen buttons, except that index 0 feeds the close button and 1 the
	 * open button; index 2 is again stop.
	 */
	protected int[] ScreenkoArr = new int[3];
	private List<Button> buttons = new ArrayList<Button>();
	/**
	 * Shared by every query in the activity; replaced in onResume and closed in onPause.
	 */
	private SQLiteDatabase db=null;
	protected Tools tools;

	public boolean bKoRun =false;     
	/**
	 * Reads a string resource and returns it passed through Tools.CL; every toast and room prompt
	 * text in this activity goes through here.
	 */
	String CL(int id)
	{
		String info=getResources().getString(id);
		return Tools.CL(info) ;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Tools.isHaveChinese picks between the two layouts; both must define every view id looked
		// up below, since findViewById results are used without null checks.
		if(Tools.isHaveChinese())
			setContentView(R.layout.curtain2);
		else
			setContentView(R.layout.curtain2en);
			
		
		// Opened before the floor query below; onResume opens it again once the activity comes to
		// the foreground.
		db=mydb.getReadableDatabase();
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
        rl		= (RelativeLayout) findViewById(R.id.rl);
        
        // Only these four hardware versions get fixed click handlers; for 828 the listeners are
        // set per room by getLightSetFromRoom, and for other versions the EX fields stay null.
        // getLightSetFromRoom828G, which uses them, is only called for these same four versions.
        if(ZensatraActivity.hardVer.equals("828G")||ZensatraActivity.hardVer.equals("828U")||ZensatraActivity.hardVer.equals("838")||ZensatraActivity.hardVer.equals("838G"))
        {
            btnCloseCurtainEX = (Button)findViewById(R.id.btnCloseCurtain);
            btnCloseCurtainEX.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View arg0) {
    				// Read at click time, not at wiring time, so the number sent is whatever
    				// getLightSetFromRoom828G last stored for the current room.
    				int currentNum=CurtainkoArr[1];
    				if(currentNum!=0)
    				{
        				try {
    						new koThread(currentNum).start();
    	 				} catch (Exception e) {
    						e.printStackTrace();
    					}
    				}
    				else
    				{
    					Toast.makeText(getApplicationContext(),  CL(R.string.air_noset1), Toast.LENGTH_SHORT).show();
    				}
    			}
    		});

            btnStopCurtainEX = (Button)findViewById(R.id.btnStopCurtain);
            btnStopCurtainEX.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View arg0) {
    				// Stop uses index 2, which getLightSetFromRoom828G also checks before showing
    				// this button.
    				int currentNum=CurtainkoArr[2];
    				if(currentNum!=0)
    				{
        				try {
    						new koThread(currentNum).start();
    	 				} catch (Exception e) {
    						e.printStackTrace();
    					}
    				}
    				else
    				{
    					Toast.makeText(getApplicationContext(), CL(R.string.air_noset1), Toast.LENGTH_SHORT).show();
    				}
    			}
    		});
            btnOpenCurtainEX = (Button)findViewById(R.id.btnOpenCurtain);
            btnOpenCurtainEX.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View arg0) {
    				// Open takes index 0 of the curtain array, unlike the screen buttons, where
    				// index 0 drives close.
    				int currentNum=CurtainkoArr[0];		
    				if(currentNum!=0)
    				{
        				try {
    						new koThread(currentNum).start();
    	 				} catch (Exception e) {
    						e.printStackTrace();
    					}
    				}
    				else
    				{
    					Toast.makeText(getApplicationContext(), CL(R.string.air_noset1), Toast.LENGTH_SHORT).show();
    				}
    			}
    		});	

            btnCloseScreenEX = (Button)findViewById(R.id.btnCloseScreen);
            btnCloseScreenEX.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View arg0) {
    				// Screen close reads index 0; for example, with ScreenkoArr {21, 22, 0}, close
    				// sends 21, open sends 22 and stop stays hidden.
    				int Num=ScreenkoArr[0];
    				if(Num!=0)
    				{
        				try {
    						new koThread(Num).start();
    	 				} catch (Exception e) {
    						e.printStackTrace();
    					}
    				}
    				else
    				{
    					Toast.makeText(getApplicationContext(),  CL(R.string.air_noset1), Toast.LENGTH_SHORT).show();
    				}
    			}
    		});

            btnStopScreenEX = (Button)findViewById(R.id.btnStopScreen);
            btnStopScreenEX.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View arg0) {
    				int Num=ScreenkoArr[2];
    				if(Num!=0)
    				{
        				try {
    						new koThread(Num).start();
    	 				} catch (Exception e) {
    						e.printStackTrace();
    					}
    				}
    				else
    				{
    					Toast.makeText(getApplicationContext(), CL(R.string.air_noset1), Toast.LENGTH_SHORT).show();
    				}
    			}
    		});
            btnOpenScreenEX = (Button)findViewById(R.id.btnOpenScreen);
            btnOpenScreenEX.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View arg0) {
    				int Num=ScreenkoArr[1];		
    				if(Num!=0)
    				{
        				try {
    						new koThread(Num).start();
    	 				} catch (Exception e) {
    						e.printStackTrace();
    					}
    				}
    				else
    				{
    					Toast.makeText(getApplicationContext(), CL(R.string.air_noset1), Toast.LENGTH_SHORT).show();
    				}
    			}
    		});	
        }
      
		// Floors come from selFloorFromDevName; each row supplies NUM and NAME, read in cursor
		// order into the parallel arrays.
		floorCount=0;
		Cursor cs=mydb.selFloorFromDevName(db);
		floorCount=cs.getCount();
		Log.d("debug", "查询到的楼层数量"+floorCount);
		// With no floors the arrays stay null and no spinner listener is set, so selRoom never
		// runs and no room or button is shown.
		if(floorCount!=0)
		{
			cs.moveToFirst();
			floors = new String[floorCount];
			floorsNum = new int[floorCount];
			for(int i=0;i<floorCount;i++)
			{
				floorsNum[i]=cs.getInt(cs.getColumnIndex("NUM"));
				floors[i]=cs.getString(cs.getColumnIndex("NAME"));
				cs.moveToNext();
			}
		}
		
		cs.close();
		// The cursor is already closed; from here only the copied arrays are used.
		if(floorCount>0)
		{
			Log.d("debug", "存在的楼层"+floors[0]);		
			SpinnerFloor=(Spinner) findViewById(R.id.spFloor);
			SpinnerFloor.setPrompt("请选择楼层");//设置提示
	  
			ArrayAdapter<String> array_adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, floors);
			array_adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);//设置下拉样式
			SpinnerFloor.setAdapter(array_adapter);
			SpinnerFloor.getBaseline();
			// After the adapter is set, the spinner reports its initial selection once laid out,
			// so selRoom runs for the first floor without a touch.
			SpinnerFloor.setSelection(0);
			SpinnerFloor.setOnItemSelectedListener(new OnItemSelectedListener()
			{
				@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
					{
						// 将所选spinner的值传入下级spinner的适配器中
						Spinner tmpSpr = (Spinner) parent;
						// ArrayAdapter ids equal positions, so this is the index into floorsNum;
						// for example, picking the second entry gives 1 and queries the rooms of
						// floorsNum[1].
						selectedFloor=(int) tmpSpr.getSelectedItemId();
						Log.d("楼层id",String.valueOf(floorsNum[selectedFloor]));
						selRoom(floorsNum[selectedFloor]);
					}
					@Override
						public void onNothingSelected(AdapterView<?> arg0) 
						{
							
						}	
				});
			SpinnerFloor.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fills the room spinner for floor number fID and installs a listener that refreshes the
	 * buttons for each chosen room; it returns 0 in every case. With no rooms it shows one
	 * placeholder entry whose listener only hides buttons and shows a toast.
	 */
	public int selRoom(int fID)
	{
		Cursor cs=mydb.selRoomFromDevName(db,fID);
		roomCount=cs.getCount();
		// Rows are copied into rooms and roomsNum in cursor order, the same way floors are read in
		// onCreate.
		if(roomCount!=0)
		{
			cs.moveToFirst();
			rooms = new String[roomCount];
			roomsNum = new int[roomCount];
			for(int i=0;i<roomCount;i++)
			{
				roomsNum[i]=cs.getInt(cs.getColumnIndex("NUM"));
				rooms[i]=cs.getString(cs.getColumnIndex("NAME"));
				cs.moveToNext();
			}
			SpinnerRoom=(Spinner) findViewById(R.id.spRoom);
			SpinnerRoom.setPrompt(CL(R.string.selectroom));//设置提示
			SpinnerRoom=(Spinner) findViewById(R.id.spRoom);
	  
			ArrayAdapter<String> array_adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, rooms);
			array_adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);//设置下拉样式
			SpinnerRoom.setAdapter(array_adapter);
			SpinnerRoom.getBaseline();
			SpinnerRoom.setSelection(0);
			SpinnerRoom.setVisibility(View.VISIBLE);
			// The listener is replaced each time selRoom runs, so it always indexes the roomsNum
			// array built for the current floor.
			SpinnerRoom.setOnItemSelectedListener(new OnItemSelectedListener() 
			{
				@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
					{
						Spinner tmpSpr = (Spinner) parent;
						selectedRoom=(int) tmpSpr.getSelectedItemId();
						Log.d("房间id",String.valueOf(roomsNum[selectedRoom]));
						// All six buttons are hidden first so nothing from the previous room stays
						// visible; the hardware-specific method then shows only those with
						// configured devices.
						Button btnCloseCurtain = (Button)findViewById(R.id.btnCloseCurtain);
						btnCloseCurtain.setVisibility(View.INVISIBLE);
						btnCloseCurtain = (Button)findViewById(R.id.btnStopCurtain);
						btnCloseCurtain.setVisibility(View.INVISIBLE);
						btnCloseCurtain = (Button)findViewById(R.id.btnOpenCurtain);
						btnCloseCurtain.setVisibility(View.INVISIBLE);
						btnCloseCurtain = (Button)findViewById(R.id.btnCloseScreen);
						btnCloseCurtain.setVisibility(View.INVISIBLE);
						btnCloseCurtain = (Button)findViewById(R.id.btnStopScreen);
						btnCloseCurtain.setVisibility(View.INVISIBLE);
						btnCloseCurtain = (Button)findViewById(R.id.btnOpenScreen);
						btnCloseCurtain.setVisibility(View.INVISIBLE);
						// A hardware version other than these five leaves every button hidden.
						if(ZensatraActivity.hardVer.equals("828"))
						{
							getLightSetFromRoom(roomsNum[selectedRoom]);
						}
						else if(ZensatraActivity.hardVer.equals("828G")||ZensatraActivity.hardVer.equals("828U")||ZensatraActivity.hardVer.equals("838")||ZensatraActivity.hardVer.equals("838G"))
						{
							getLightSetFromRoom828G(roomsNum[selectedRoom]);
						}
					}
					@Override
						public void onNothingSelected(AdapterView<?> arg0) 
						{
						} 
			});
			SpinnerRoom.setVisibility(View.VISIBLE);
		}
		else					//无房间
		{
			// The placeholder keeps roomsNum non-empty so the listener's index 0 is valid; its
			// number 0 is only logged, never queried.
			rooms = new String[1];
			rooms[0]= CL(R.string.air_noroom);
			roomsNum = new int[1];
			roomsNum[0]=0;
			SpinnerRoom=(Spinner) findViewById(R.id.spRoom);
			SpinnerRoom.setPrompt(CL(R.string.selectroom));//设置提示
			SpinnerRoom=(Spinner) findViewById(R.id.spRoom);
	  
			ArrayAdapter<String> array_adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, rooms);
			array_adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);//设置下拉样式
			SpinnerRoom.setAdapter(array_adapter);
			SpinnerRoom.getBaseline();
			SpinnerRoom.setSelection(0);
			SpinnerRoom.setVisibility(View.VISIBLE);
			SpinnerRoom.setOnItemSelectedListener(new OnItemSelectedListener() 
			{
				@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
					{
						Spinner tmpSpr = (Spinner) parent;
						selectedRoom=(int) tmpSpr.getSelectedItemId();
						
						Log.d("房间id",String.valueOf(roomsNum[selectedRoom]));
						Button btnCloseCurtain = (Button)findViewById(R.id.btnCloseCurtain);
						btnCloseCurtain.setVisibility(View.INVISIBLE);
						btnCloseCurtain = (Button)findViewById(R.id.btnStopCurtain);
						btnCloseCurtain.setVisibility(View.INVISIBLE);
						btnCloseCurtain = (Button)findViewById(R.id.btnOpenCurtain);
						btnCloseCurtain.setVisibility(View.INVISIBLE);
						btnCloseCurtain = (Button)findViewById(R.id.btnCloseScreen);
						btnCloseCurtain.setVisibility(View.INVISIBLE);
						btnCloseCurtain = (Button)findViewById(R.id.btnStopScreen);
						btnCloseCurtain.setVisibility(View.INVISIBLE);
						btnCloseCurtain = (Button)findViewById(R.id.btnOpenScreen);
						btnCloseCurtain.setVisibility(View.INVISIBLE);
						
						// Unlike the normal listener, no device lookup runs here.
						Toast.makeText(CurtainActivity.this, CL(R.string.air_noroom), Toast.LENGTH_SHORT).show();

					}
					@Override
						public void onNothingSelected(AdapterView<?> arg0) 
						{
						} 
			});
			SpinnerRoom.setVisibility(View.VISIBLE);
		}
		// Closed only after both branches, since the normal branch reads from the cursor before
		// building the spinner.
		cs.close();
		return 0;
	}

	/**
	 * Used for hardware version 828. It finds the first output of room Num on loop 0 and on loop 1
	 * and binds them to the close and open buttons. Each button is shown only when its row exists,
	 * and the method returns 0 in every case.
	 */
	public int getLightSetFromRoom(int Num)
	{
		int rowCount;
		Button btnCloseCurtain = (Button)findViewById(R.id.btnCloseCurtain);
		Button btnOpenCurtain = (Button)findViewById(R.id.btnOpenCurtain);

       int curtainNum;
       // Passed unchanged as the belongRoom argument of both queries; the stop and screen buttons
       // stay hidden on this path.
       int belongRoom=2;
       int Loop=0;  //一路
       Cursor cs = mydb.selLightOrCurtainFromRoom(db, Num, belongRoom, Loop);
		rowCount = cs.getCount();
		if(rowCount==0)
		{
			Log.e("ERROR", Num+"房间里面没有输出设备");
		}
		else 
		{
			cs.moveToFirst();
			// Only the first row is used; further rows for the same loop are ignored.
			curtainNum = cs.getInt(cs.getColumnIndex("NUM"));
			btnCloseCurtain.setVisibility(View.VISIBLE);	
			// Copied into a final local because the anonymous listener can only capture final
			// locals; each call replaces the button's previous listener.
			final int curtainNum2=curtainNum;
			btnCloseCurtain.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					try {
						new koThread(curtainNum2).start();
	 				} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		cs.close();

       Loop=1;  //二路
       cs = mydb.selLightOrCurtainFromRoom(db, Num, belongRoom, Loop);
		rowCount = cs.getCount();
		if(rowCount==0)
		{
			Log.e("ERROR", Num+"房间里面没有输出设备");
		}
		else 
		{
			cs.moveToFirst();
			curtainNum = cs.getInt(cs.getColumnIndex("NUM"));
			btnOpenCurtain.setVisibility(View.VISIBLE);	
			final int curtainNum2=curtainNum;
			btnOpenCurtain.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					try {
						new koThread(curtainNum2).start();
	 				} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		cs.close();
		return 0;
	}

	
	
	/**
	 * Used for versions 828G, 828U, 838 and 838G. It looks up the room's device teams and stores
	 * each member's device number in CurtainkoArr or ScreenkoArr at the slot given by its
	 * BELONG_ROOM column, then shows the buttons those slots support. The click handlers wired in
	 * onCreate send whatever this method last stored. Returns 0 in every case.
	 */
	public int getLightSetFromRoom828G(int Num)
	{
		int rowCount;
		Button btnCloseCurtain = (Button)findViewById(R.id.btnCloseCurtain);
		btnCloseCurtain.setVisibility(View.INVISIBLE);
		btnCloseCurtain = (Button)findViewById(R.id.btnStopCurtain);
		btnCloseCurtain.setVisibility(View.INVISIBLE);
		Button btnOpenCurtain = (Button)findViewById(R.id.btnOpenCurtain);
		btnOpenCurtain.setVisibility(View.INVISIBLE);

		Button btnCloseScreen = (Button)findViewById(R.id.btnCloseScreen);
		btnCloseScreen.setVisibility(View.INVISIBLE);
		Button btnStopScreen = (Button)findViewById(R.id.btnStopScreen);
		btnStopScreen.setVisibility(View.INVISIBLE);
		Button btnOpenScreen = (Button)findViewById(R.id.btnOpenScreen);
		btnOpenScreen.setVisibility(View.INVISIBLE);
       
		Cursor cs; 
		// Zeroed first so a slot the room lacks holds 0 and its handler shows a toast instead of
		// driving the previous room's device.
		for(int i=0;i<3;i++)
		{
			CurtainkoArr[i]=0;
		}
		for(int i=0;i<3;i++)
		{
			ScreenkoArr[i]=0;
		}
       // Team type 251 is looked up first; type 249 is tried only when the room has none, so a
       // room with both uses 251 alone.
       cs = mydb.selDevteamFromID(db, Num,251);
		rowCount = cs.getCount();
		if(rowCount>0)
		{
			int devteamnum=0;
			// Open and close are shown as soon as a team row exists, even if it has no member
			// devices; their handlers then find 0 and show a toast.
			btnCloseCurtainEX.setVisibility(View.VISIBLE);
			btnOpenCurtainEX.setVisibility(View.VISIBLE);
			cs.moveToFirst();
			devteamnum = cs.getInt(cs.getColumnIndex("NUM"));
			Log.d("devteamnum", String.valueOf(devteamnum));
			cs.close();
			// Only the first team row's NUM is used; its member devices are fetched next.
			cs = mydb.selDevFromDevteamID(db, 2, 251, devteamnum);
			rowCount = cs.getCount();
			if(rowCount>0)
			{
				Log.d("ikoddddevteamnum", String.valueOf(devteamnum));
				int BELONG_ROOM;
				int iKoNum;
				cs.moveToFirst();
				boolean bloop=true;
				// Walks every member row; BELONG_ROOM must be 0, 1 or 2, or the array store throws
				// ArrayIndexOutOfBoundsException. For example, rows (0, 17) and (1, 18) give
				// CurtainkoArr {17, 18, 0}: open sends 17, close sends 18 and stop stays hidden.
				// If two rows share a BELONG_ROOM, the later one wins.
				while(bloop)
				{
					BELONG_ROOM = cs.getInt(cs.getColumnIndex("BELONG_ROOM"));
					iKoNum = cs.getInt(cs.getColumnIndex("NUM"));
					CurtainkoArr[BELONG_ROOM]=iKoNum;
					Log.d("iko", String.valueOf(iKoNum));
					Log.d("iko4", String.valueOf(BELONG_ROOM));
					if(cs.isLast())
						bloop=false;
					else
						cs.moveToNext();
				}//while(bloop)
			}
			cs.close();
		}	
		else
		{
			cs.close();
		    cs = mydb.selDevteamFromID(db, Num,249);    //窗帘组
			rowCount = cs.getCount();
			if(rowCount>0)
			{
				int devteamnum=0;
				btnCloseCurtainEX.setVisibility(View.VISIBLE);
				btnOpenCurtainEX.setVisibility(View.VISIBLE);
				cs.moveToFirst();
				devteamnum = cs.getInt(cs.getColumnIndex("NUM"));
				cs.close();
				cs = mydb.selDevFromDevteamID(db, 2, 249, devteamnum);
				rowCount = cs.getCount();
				if(rowCount>0)
				{
					int BELONG_ROOM;
					int iKoNum;
					cs.moveToFirst();
					boolean bloop=true;
					while(bloop)
					{
						BELONG_ROOM = cs.getInt(cs.getColumnIndex("BELONG_ROOM"));
						iKoNum = cs.getInt(cs.getColumnIndex("NUM"));
						CurtainkoArr[BELONG_ROOM]=iKoNum;
						Log.d("iko1", String.valueOf(iKoNum));
						Log.d("iko2", String.valueOf(BELONG_ROOM));
						if(cs.isLast())
							bloop=false;
						else
							cs.moveToNext();
					}//while(bloop)
				}
			}
		}
		cs.close();
		// Stop is shown only when slot 2 received a positive device number.
		if(CurtainkoArr[2]>0)
		{
			btnStopCurtainEX.setVisibility(View.VISIBLE);
		}
	    // Screens are looked up independently of curtains, so a room can show both groups at once.
	    cs = mydb.selDevteamFromID(db, Num,250);
		rowCount = cs.getCount();
		if(rowCount>0)
		{
			int devteamnum=0;
			btnCloseScreenEX.setVisibility(View.VISIBLE);
			btnOpenScreenEX.setVisibility(View.VISIBLE);
			cs.moveToFirst();
			devteamnum = cs.getInt(cs.getColumnIndex("NUM"));
			Log.d("devteamnum", String.valueOf(devteamnum));
			cs.close();
			cs = mydb.selDevFromDevteamID(db, 2, 250, devteamnum);
			rowCount = cs.getCount();
			if(rowCount>0)
			{
				int BELONG_ROOM;
				int iKoNum;
				cs.moveToFirst();
				boolean bloop=true;
				while(bloop)
				{
					BELONG_ROOM = cs.getInt(cs.getColumnIndex("BELONG_ROOM"));
					iKoNum = cs.getInt(cs.getColumnIndex("NUM"));
					ScreenkoArr[BELONG_ROOM]=iKoNum;
					if(cs.isLast())
						bloop=false;
					else
						cs.moveToNext();
				}//while(bloop)
			}
			cs.close();
		}	
		if(ScreenkoArr[2]>0)
		{
			btnStopScreenEX.setVisibility(View.VISIBLE);
		}
		cs.close();
		return 0;
	}
	
	
// 设置界面属性
	protected void setInterface()
	{
        // Places the two labels and two spinners in one row at absolute positions: the row starts
        // at 340/1600 of the screen width, and each item's x is the previous x plus the previous
        // item's width.
        DisplayMetrics dm = this.getResources().getDisplayMetrics();    //获取屏幕分辨率  
        int screenWidth = dm.widthPixels;         //获取屏幕宽度  
        int screenHeight = dm.heightPixels;      
        
        Log.d("debug", "屏幕尺寸："+screenWidth+"*"+screenHeight);
        int x=0;
        int y=0;
        // Integer arithmetic: a 1600-pixel-wide screen gives left = 340, placing the items at x =
        // 340, 420, 570 and 650, all at y = 0; a 1280-pixel screen gives 272.
        int left=screenWidth*340/1600;
        
		// Widths and heights are fixed pixel sizes (80 or 150 wide, 50 high) and do not scale with
		// the screen.
		AbsoluteLayout.LayoutParams lp1 = new AbsoluteLayout.LayoutParams(80,50,0,0);     
		TextView tv1=(TextView)findViewById(R.id.textView1);
		x=left; y=0;
		lp1.x=x; lp1.y=y; 
		tv1.setLayoutParams(lp1);
		
		AbsoluteLayout.LayoutParams lp2 = new AbsoluteLayout.LayoutParams(150,50,0,0);     
		Spinner tv2=(Spinner)findViewById(R.id.spFloor);
		x+=80; y=0;
		lp2.x=x; lp2.y=y; 
		tv2.setLayoutParams(lp2);

		AbsoluteLayout.LayoutParams lp3 = new AbsoluteLayout.LayoutParams(80,50,0,0);     
		TextView tv3=(TextView)findViewById(R.id.textView2);
		x+=150; y=0;
		lp3.x=x; lp3.y=y; 
		tv3.setLayoutParams(lp3);
		
		AbsoluteLayout.LayoutParams lp4 = new AbsoluteLayout.LayoutParams(150,50,0,0);     
		Spinner tv4=(Spinner)findViewById(R.id.spRoom);
		x+=80; y=0;
		lp4.x=x; lp4.y=y; 
		tv4.setLayoutParams(lp4);	
		
		
	}

	@Override
	public void onResume() {
	    super.onResume();
	    // Registers this screen as the current activity while it is in the foreground and reopens
	    // the database. onPause clears the registration and closes the database.
	    ZensatraActivity.tmpactivity =this;
	    db=mydb.getReadableDatabase();
	}
	
	 @Override  
	public void onPause()
	{  
	        super.onPause();  
	        ZensatraActivity.tmpactivity =null;
	        // The database opened in onCreate or onResume is closed here.
	        db.close();
	}

	/**
	 * Sends one command per instance; each press starts a new thread, so several commands can be
	 * in progress at once.
	 */
	public class koThread  extends Thread
	{
		/**
		 * Device number to send; only its low 8 bits reach the command.
		 */
		private int setNo;
	
		public koThread(int setNo)
		{
			this.setNo=setNo;
		}

		public void run()
		{
			// Assigns the shared tools field; each thread overwrites it with a new instance.
			tools = new Tools();
			try {
				// The 12-byte command is built by Tools.getCommandBytes from the stored password
				// and user with the "ko" code; byte 11 is then overwritten with the device number.
				byte[] inBuf = tools.getCommandBytes(ZensatraActivity.password, ZensatraActivity.user, "ko",12);
				// The cast keeps the low 8 bits, so device 17 stays 17, but 300 would become 44.
				inBuf[11]=(byte) setNo;
				Log.d("执行的设备编号：",String.valueOf(setNo));
	
				// Six-byte reply buffer; Send returning 1 counts as success and any other value as
				// failure.
				byte[] outBuf = new byte[6];
				int i=ZensatraActivity.socket.Send(inBuf, outBuf);
				if(i!=1)
				{
					Log.e("ERROR", "执行失败");
					// Both outcomes wait 2.5 seconds before the toast, holding this worker thread
					// but not the UI thread.
					try {
						Thread.sleep(2500);// 等待的毫秒数
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// A Toast cannot be shown from a plain worker thread, so it is shown on the UI
					// thread and this thread ends.
					runOnUiThread(new Runnable() { public void run() {
						Toast.makeText(CurtainActivity.this, CL(R.string.ko_no_ok), Toast.LENGTH_SHORT).show();
					}});
				}
				else
				{
					try {
						Thread.sleep(2500);// 等待的毫秒数
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					runOnUiThread(new Runnable() { public void run() {
						Toast.makeText(CurtainActivity.this, CL(R.string.ko_ok), Toast.LENGTH_SHORT).show();
					}});
				}
			} catch (Exception e1) {
				// An exception from building or sending the command is only printed, and no toast
				// appears in that case.
				e1.printStackTrace();
			}
		}
	}
}
