/*
 * Builds a room-control screen: floors and rooms read through ConfigDB fill two spinners, and
 * choosing a room clears the RelativeLayout rl and rebuilds it as a column of rows for the
 * all-lights linkage and for that room's on/off lights, sockets and dimmable lights. Control runs
 * from onCreate to selRoom to getLightSetFromRoom through spinner callbacks, and the last of these
 * calls a row builder for each linkage or device-group row it reads. Every builder takes view ids
 * from the static counter viewId and places its background image below an id worked out from that
 * counter. Button presses start a koThread, which sends a "ko" command carrying a linkage number
 * over ZensatraActivity.socket and reports the result in a toast. Rows share the static flags
 * allAllow and isGetSwitchStatus, and per-row background threads count down a press lockout or
 * poll status arrays in zensatraService, posting images or bar positions back to the UI thread
 * through a Handler.
 */
package com.Zensatra.activity;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.Zensatra.database.ConfigDB;
import com.Zensatra.service.zensatraService;
import com.Zensatra.util.Tools;
import com.obsaTix.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LightListActivity extends Activity{
	/**
	 * Parent of every row view. getLightSetFromRoom and the placeholder room's listener empty it,
	 * and each row builder adds four views to it, or five for a dimmable row.
	 */
	protected RelativeLayout rl;
	/** view的唯一id*/
	protected static int viewId=0;
	public ConfigDB mydb=new ConfigDB(this);
	protected int floorCount;
	/**
	 * Floor names shown in the floor spinner. floorsNum holds the NUM of the same database row at
	 * the same index, so one spinner position picks both. Both stay null when the floor query
	 * returns no rows.
	 */
	protected String[] floors;
	protected int[] floorsNum;
	protected int roomCount;
	/**
	 * Room names shown in the room spinner, parallel to roomsNum in the same way as the floor
	 * arrays. When a floor has no rooms, both hold a single placeholder entry, and its room number
	 * is 0.
	 */
	protected String[] rooms;
	protected int[] roomsNum;
	protected Spinner SpinnerFloor;
	protected Spinner SpinnerRoom;
	/**
	 * Spinner positions, not database numbers; they index floorsNum and roomsNum.
	 */
	protected int selectedFloor=0;
	protected int selectedRoom=0;
	private SQLiteDatabase db=null;
	private List<Map<String, Object>> mData;
	protected Tools tools;
	public int screenWidth;
    public int screenHeight;
    /**
     * Static, so it is shared by every row. The polling loops of the Ex rows keep running only
     * while it is true. Choosing a room sets it to false before the rebuild, and the row builders
     * set it back to true.
     */
    protected static boolean isGetSwitchStatus = false;
    public boolean bKoRun = false; 
    private List<Button> buttons = new ArrayList<>();
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Picks the Chinese or the English layout. Either layout must contain rl, spFloor and
		// spRoom, because the code below looks them up by id.
		if(Tools.isHaveChinese())
		{
			setContentView(R.layout.lightlist2);
		}
		else
		{
			setContentView(R.layout.lightlist2en);
		}
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN ,  
	            WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		
		rl=(RelativeLayout)findViewById(R.id.rl);
	
		// One readable handle is opened here and used for every query on this screen. onPause
		// closes it and onResume opens it again.
		db=mydb.getReadableDatabase();
		
		Cursor cFloor = null;      // 数据库操作接口
		floorCount=0;
		try {
			cFloor = mydb.selFloorFromDevName(db);	//返回所有楼层信息
			// If the query gives no rows, floorCount stays 0. Then the floor spinner is never set
			// up, so no room list and no device row is ever built on this screen.
			if(cFloor!=null) {
			    floorCount=cFloor.getCount();
				Log.d("debug", "查询到的楼层数量"+floorCount);
				 if(floorCount==0){
					 Log.e("ERROR", "没有查到楼层信息");
				 }else{
					 cFloor.moveToFirst();
					 floors=new String[floorCount];
					 floorsNum=new int[floorCount];
					 for(int i=0;i<floorCount;i++) {
						 // Fills the two parallel arrays in cursor order. If a NAME or NUM column
						 // is missing, getColumnIndex returns -1, the read fails, and the
						 // exception lands in the catch below.
						 floorsNum[i]=cFloor.getInt(cFloor.getColumnIndex("NUM"));
						 floors[i]=cFloor.getString(cFloor.getColumnIndex("NAME"));
						 cFloor.moveToNext();
					 }	 
				 }	       
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cFloor!=null)
				cFloor.close();
		}
		
		// 设置楼层下拉列表框的下拉选项
		if(floorCount>0){
	        SpinnerFloor=(Spinner)findViewById(R.id.spFloor); 
	        SpinnerFloor.setPrompt(CL(R.string.selectfloor));  
	        ArrayAdapter<String> array_adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, floors);  
	        array_adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);    
	        SpinnerFloor.setAdapter(array_adapter);  
	        SpinnerFloor.getBaseline();  
	        // Android calls onItemSelected for the initial selection once the spinner is laid out,
	        // so the first floor, then its first room, then its rows load without a touch.
	        SpinnerFloor.setSelection(0); 
	        SpinnerFloor.setOnItemSelectedListener( new Spinner.OnItemSelectedListener(){  
	            @Override  
	            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {  
	                Spinner tmpSpr = (Spinner)parent;  
	                // With an ArrayAdapter the item id equals the position. For example, picking
	                // the third floor gives 2, and floorsNum[2] is then the NUM passed to selRoom.
	                selectedFloor=(int)tmpSpr.getSelectedItemId();
	                Log.d("楼层id", String.valueOf(floorsNum[selectedFloor]));  
	                selRoom(floorsNum[selectedFloor]);
	            }  
	            @Override  
	            public void onNothingSelected(AdapterView<?> parent) {  
	            }         
	        });   
	        SpinnerFloor.setVisibility(View.VISIBLE);
		}
		cFloor.close();
	}
	/**
	 * Looks up a string resource and passes it through Tools.CL. Every prompt, toast and fixed
	 * label on this screen goes through this helper.
	 */
	String CL(int id){
		String str=this.getResources().getString(id);
		return Tools.CL(str);
	}
	
	/**
	 * Loads the rooms of one floor, given its NUM, into the room spinner and installs a listener
	 * that rebuilds the rows for the chosen room. It needs db to be open and always returns 0.
	 */
	public int selRoom(int floorid){
		Cursor cRooms=null;
		cRooms=mydb.selRoomFromDevName(db, floorid);
		roomCount=cRooms.getCount();
		// A room list replaces the adapter and the listener each time the floor changes. The
		// initial selection of position 0 then fires the new listener, which builds the first
		// room's rows.
		if(roomCount!=0){
			 cRooms.moveToFirst();
			 rooms=new String[roomCount];
			 roomsNum=new int[roomCount];
			 for(int i=0;i<roomCount;i++) {
				 roomsNum[i]=cRooms.getInt(cRooms.getColumnIndex("NUM"));
				 rooms[i]=cRooms.getString(cRooms.getColumnIndex("NAME"));
				 cRooms.moveToNext();
			 }	 
			 SpinnerRoom=(Spinner)findViewById(R.id.spRoom); 
			 SpinnerRoom.setPrompt(CL(R.string.selectroom));  
			 SpinnerRoom=(Spinner)findViewById(R.id.spRoom); 
		        ArrayAdapter<String> array_adapter2 = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, rooms);  
		        array_adapter2.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);    
		        SpinnerRoom.setAdapter(array_adapter2);  
		        SpinnerRoom.getBaseline();  
		        SpinnerRoom.setSelection(0);
		        SpinnerRoom.setVisibility(View.VISIBLE);  
		        SpinnerRoom.setOnItemSelectedListener( new Spinner.OnItemSelectedListener()
			        {  
			            @Override  
			            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
			            {  
			                Spinner tmpSpr = (Spinner)parent;  
			                // The position indexes roomsNum. Clearing isGetSwitchStatus first
			                // makes the old rows' polling loops see false, but getLightSetFromRoom
			                // sets it to true again as it builds the new rows.
			                selectedRoom=(int) tmpSpr.getSelectedItemId();
			                Log.d("房间id", String.valueOf(roomsNum[selectedRoom]));
			                isGetSwitchStatus = false;
			                getLightSetFromRoom(roomsNum[selectedRoom]);
			            }  
			            @Override  
			            public void onNothingSelected(AdapterView<?> parent) {  
			            }         
			        });   
		        SpinnerRoom.setVisibility(View.VISIBLE);
		}
		else{
			Log.e("ERROR", "没有查到房间信息");
			
			// No rooms: a one-entry list with room number 0 keeps the spinner usable, and choosing
			// it only empties rl.
			rooms=new String[1];
			rooms[0]=CL(R.string.air_noroom);
			 roomsNum=new int[1];
			 roomsNum[0]=0;
			 SpinnerRoom=(Spinner)findViewById(R.id.spRoom); 
			 SpinnerRoom.setPrompt(CL(R.string.selectroom));  
			 SpinnerRoom=(Spinner)findViewById(R.id.spRoom); 
		        ArrayAdapter<String> array_adapter2 = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, rooms);  
		        array_adapter2.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);    
		        SpinnerRoom.setAdapter(array_adapter2);  
		        SpinnerRoom.getBaseline();  
		        SpinnerRoom.setSelection(0);
		        SpinnerRoom.setVisibility(View.VISIBLE);  
		        SpinnerRoom.setOnItemSelectedListener( new Spinner.OnItemSelectedListener(){  
			            @Override  
			            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {  
			                Spinner tmpSpr = (Spinner)parent;  
			                selectedRoom=(int) tmpSpr.getSelectedItemId();
			                Log.d("房间id", String.valueOf(roomsNum[selectedRoom]));
			                isGetSwitchStatus = false;
			                // The placeholder entry builds no rows. It only removes the previous
			                // room's views, which also stops their background threads.
			                rl.removeAllViews();		                
			            }  
			            @Override  
			            public void onNothingSelected(AdapterView<?> parent) {  
			            }         
			        });   
		        SpinnerRoom.setVisibility(View.VISIBLE);
		}
		
		cRooms.close();
		return 0;
	}

/** 根据选中房间的房间号，显示所有输出设备 
	 */
	public  int getLightSetFromRoom(int roomnum){
		// Removing the old rows detaches their image views, so their countdown and polling loops
		// end. viewId is not reset here, so view ids keep growing across rebuilds.
		rl.removeAllViews();
		/**
		 * 先添加所有灯
		 */
		Cursor alllightcCursor=null;
		int alllightnum=0;
		int alllightdownnum=0;
		
		alllightcCursor=mydb.selLightOrCurtain(db, 0,0);		//查询全关联动编号
		// The all-lights row appears only when both the all-off and the all-on linkage exist. It
		// is placed at the top with belowId 0 and uses SwitchId 0, which is what makes its presses
		// overwrite the whole switch status array.
		if(alllightcCursor.getCount()!=0){
			
			alllightcCursor.moveToFirst();
			alllightdownnum=alllightcCursor.getInt(alllightcCursor.getColumnIndex("_id"));
		
			Cursor alllightOnCursor=mydb.selLightOrCurtain(db, 0, 1);		//查询全开联动编号
			if(alllightOnCursor.getCount()!=0){
				
				alllightOnCursor.moveToFirst();
				alllightnum=alllightOnCursor.getInt(alllightOnCursor.getColumnIndex("_id"));
				
				addLight( alllightnum, alllightdownnum, 0, CL(R.string.li_alllight),0);
			}			
			alllightOnCursor.close();
			}
		alllightcCursor.close();	
		
		/**
		 * 查询灯具
		 * 先查询开动作为联动的灯
		 */
		Cursor cr=mydb.selLightOrCurtainFromRoom(db, roomnum, 1,0);
		// Each row from this query is a switch: NUM is its close linkage and PARAMETER its switch
		// number. The matching linkage rows come from selLightSetByParameter.
		int count=cr.getCount();
		
		if(count<1){
			Log.e("ERRORwww", roomnum + "房间里面没有输出设备");
		} else {
			cr.moveToFirst();
			// count is both the loop condition and the linkage count. A switch with no linkage
			// rows sets it to 1, so the walk goes on. The normal exit is the isLast break on cr.
			while( count > 0 ) {
				int closeid=cr.getInt(cr.getColumnIndex("NUM"));
				int SwitchId=cr.getInt(cr.getColumnIndex("PARAMETER"));
				Cursor cLight = null;      // 数据库操作接口
				// The walk ends on 0 only when the linkage query fails.
				count=0;
				try {
					// Each linkage row found for the switch becomes its own view row. Its _id is
					// the open linkage, and all such rows share the switch's close linkage and
					// name.
					cLight = mydb.selLightSetByParameter(db, SwitchId);
					if(cLight!=null){  // 如果具备联动
						count=cLight.getCount();
						if(count!=0){
							cLight.moveToFirst();
							Log.d("debug", "查到的灯光数量:"+String.valueOf(count)+SwitchId);
							do{
								int openid=cLight.getInt(cLight.getColumnIndex("_id")); // 获取 联动灯编号 
								Log.d("debug", "查到的:"+openid+SwitchId);
								// viewId is static and only ever incremented, so it is 0 only
								// before the first row of the process. Every later row goes below
								// viewId-3, which is the image view of the four-view row added
								// just before.
								if(viewId==0) // 第一个添加，无需下拉
								{ 
									 addLight( openid, closeid, 0, cr.getString(cr.getColumnIndex("NAME")),SwitchId);
								}
								else{ 
									// On hardware versions 828 and 828U every light uses the plain
									// two-button row, whatever its BAK value.
									if(ZensatraActivity.hardVer.equals("828") || ZensatraActivity.hardVer.equals("828U")) {
										addLight( openid, closeid, viewId-3, cr.getString(cr.getColumnIndex("NAME")),SwitchId);
									} else {
										// A BAK of 127 selects the single-toggle row, which can
										// poll the switch state. Any other value gets the separate
										// on and off buttons.
										if(cLight.getInt(cLight.getColumnIndex("BAK")) == 127) {
											Log.d("debug", "查到的灯dd量:");
											addLightEx( openid, closeid, viewId-3, cr.getString(cr.getColumnIndex("NAME")),SwitchId); 
										}
										else {
											Log.d("debug", "查到的ff灯dd量:");
											addLight( openid, closeid, viewId-3, cr.getString(cr.getColumnIndex("NAME")),SwitchId);
										}	
									}
								}
								// The walk stops on isLast instead of calling moveToNext past the
								// end, so the do-while needs no bounds test.
								if(cLight.isLast())
									break;
								cLight.moveToNext();
							}while(true);
						}
						else{
							Log.e("ERROR", roomnum + "房间里面没有输出设备");
							count=1;
						}
					}
					// The switch cursor moves on only after its linkage cursor has been walked.
					// The finally block still closes cLight when the break leaves the loop.
					if(cr.isLast())
						break;
					cr.moveToNext();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if(cLight!=null)
						cLight.close();
				}
			}
		}
		cr.close();	
		
		/**
		 * 查询灯具结束
		 */		
		cr=mydb.selLightOrCurtainFromRoom(db, roomnum, 3,0);
		// Type 3 gives the room's socket switches. They are walked the same way as the lights, but
		// rows are always placed below viewId-3, and only BAK chooses the variant.
		count=cr.getCount();
		if(count<1){
			Log.e("ERRORwww", roomnum + "房间里面没有输出设备");
		} else {
			cr.moveToFirst();
			while( count > 0 ) {
				int closeid=cr.getInt(cr.getColumnIndex("NUM"));
				int SwitchId=cr.getInt(cr.getColumnIndex("PARAMETER"));
				Cursor cLight = null;      // 数据库操作接口
				// The walk ends on 0 only when the linkage query fails.
				count=0;
				try {
					cLight = mydb.selLightSetByParameter(db, SwitchId);
					if(cLight!=null){  // 如果具备联动
						count=cLight.getCount();
						if(count!=0){
							cLight.moveToFirst();
							Log.d("debug", "查到的灯光数量:"+String.valueOf(count)+SwitchId);
							do{
								int openid=cLight.getInt(cLight.getColumnIndex("_id")); // 获取 联动灯编号 
								Log.d("debug", "查到的:"+openid+SwitchId);
								// BAK 127 selects addChaZuoEx, the polled single-toggle socket
								// row. Here no hardware version is checked.
								if(cLight.getInt(cLight.getColumnIndex("BAK")) == 127) {
									Log.d("debug", "查到的灯dd量:");
									addChaZuoEx( openid, closeid, viewId-3, cr.getString(cr.getColumnIndex("NAME")),SwitchId); 
								}
								else {
									Log.d("debug", "查到的ff灯dd量:");
									addChaZuo( openid, closeid, viewId-3, cr.getString(cr.getColumnIndex("NAME")),SwitchId); 
								}								
								if(cLight.isLast())
									break;
								cLight.moveToNext();
							}while(true);
						}
						else{
							Log.e("ERROR", roomnum + "房间里面没有输出设备");
							count=1;
						}
					}
					if(cr.isLast())
						break;
					cr.moveToNext();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if(cLight!=null)
						cLight.close();
				}
			}
		}
		cr.close();	
		/*
		 * 可调灯
		 */
		boolean firstCrt = true;
		Cursor cDevteam = null;
		try {
			// Group type 252 lists dimmable lights. NUM is the group number that addCtrlLight uses
			// to look up its level linkages.
			cDevteam = mydb.selDevteamFromID(db, roomnum, 252);
			if(cDevteam != null && cDevteam.getCount()>0) {
				cDevteam.moveToFirst();
				int devteamnum = 0;
				String name = "";
				do {
					devteamnum = cDevteam.getInt(cDevteam.getColumnIndex("NUM"));
					name = cDevteam.getString(cDevteam.getColumnIndex("NAME"));
					// The first dimmable row follows a four-view row, so its image is at viewId-3.
					// Each dimmable row adds five views, so rows after it use viewId-4.
					if(firstCrt) {
						firstCrt = false;
						addCtrlLight(viewId-3, devteamnum, name);
					} else {
						addCtrlLight(viewId-4, devteamnum, name);
					}
					if(cDevteam.isLast()) {
						break;
					}
					cDevteam.moveToNext();
				} while (true);
			}
		} finally {				// finally 一定会执行
			if(cDevteam != null) {
				cDevteam.close();
			}
		}
		
		/*
		 * 可调灯dd
		 */
		firstCrt = true;
		cDevteam = null;
		try {
			// Group type 248 lists dimmable lights with status polling. PIC is their index into
			// zensatraService.m_CtrlLightStates, and NUM selects their level linkages.
			cDevteam = mydb.selDevteamFromID(db, roomnum, 248);
			if(cDevteam != null && cDevteam.getCount()>0) {
				cDevteam.moveToFirst();
				int devteamnum = 0;
				String name = "";
				int devteamnum1 = 0;
				do {
					devteamnum = cDevteam.getInt(cDevteam.getColumnIndex("PIC"));
					devteamnum1 = cDevteam.getInt(cDevteam.getColumnIndex("NUM"));
					name = cDevteam.getString(cDevteam.getColumnIndex("NAME"));
					// The first row of this group is placed below viewId-3 and the rest below
					// viewId-4, the same offsets as the previous group.
					if(firstCrt) {
						firstCrt = false;
						addCtrlLightEx(viewId-3, devteamnum, devteamnum1, name);
					} else {
						addCtrlLightEx(viewId-4, devteamnum, devteamnum1, name);
					}
					if(cDevteam.isLast()) {
						break;
					}
					cDevteam.moveToNext();
				} while (true);
			}
		} finally {				// finally 一定会执行
			if(cDevteam != null) {
				cDevteam.close();
			}
		}
		return 0;
	}
	
	/**
	 * @param openKo 开灯联动编号
	 * @param closeKo 关灯联动编号
	 * @param belowId 位于该view下方，为0时置顶
	 * @param name 开关名称
	 * @param SwitchId 开关编号
	 */
	public void addLight(final int openKo,final int closeKo,int belowId,String name,final int SwitchId)
	{
		// Adds one on/off row: a 472×87 background image, an on button at its right edge, an off
		// button at its left edge and the name label, taking four consecutive ids. Example: with
		// viewId at 8 they get 9, 10, 11 and 12, and a row added next with belowId viewId-3 sits
		// under image 9.
		Log.d("debug", "添加灯光,openid:"+String.valueOf(openKo)+" closeId:"+String.valueOf(closeKo)+" belowId:"+String.valueOf(belowId)+" name:"+ name+" viewid:"+String.valueOf(viewId));
		// Counter for this row's lockout, held in a one-element array so that the touch listeners
		// and the countdown thread can all change it.
		byte[]  iShowTime = {0};
		
		
		ImageView iv=new ImageView(this);
		iv.setImageResource(R.drawable.light_background);
		viewId++;
		Log.d("view 1", Integer.toString(viewId));
		iv.setId(viewId);
		RelativeLayout.LayoutParams lp1=new RelativeLayout.LayoutParams(472, 87);
		// A belowId of 0 pins the row to the top of rl. Otherwise it stacks under the view with
		// that id.
		if(belowId==0){
			lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		}
		else{
			lp1.addRule(RelativeLayout.BELOW, belowId);
		}
		lp1.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		rl.addView(iv,lp1);

		final Button btn3=new Button(this);
		viewId++;
		Log.d("view 2", Integer.toString(viewId));
		btn3.setId(viewId);
		btn3.setHeight(87);
		btn3.setWidth(81);
		btn3.setBackgroundResource(R.drawable.lighton1);
		// onTouch returns true, so the event is consumed and the button images are swapped by hand
		// on down and up.
		btn3.setOnTouchListener(new Button.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
			    case MotionEvent.ACTION_DOWN:    
			    	// Only on hardware 828G and 838G is a press ignored, and that while any row's
			    	// release has set allAllow or this row is still counting down.
			    	if((ZensatraActivity.hardVer.equals("828G") || ZensatraActivity.hardVer.equals("838G"))&& ((allAllow==true)||(iShowTime[0] > 0)) )
			    	{
			    		Log.d("debug", "allAllow  false");
			    		break;
			    	}
			    	btn3.setBackgroundResource(R.drawable.lighton2);
			    
			    	/**
			    	 * 如果是照明
			    	 * 
			    	 */
			    	if(SwitchId==0){
			    		for (int i = 0; i < 13; i++)
			    		{
			    			zensatraService.switchstatus[i] = 0;
			    		}			    		
					}   
			    		
			        try {
			        	
						// Each accepted press starts a new one-shot thread, so the network send
						// never blocks the UI thread.
						new koThread(openKo).start();
						
					} catch (Exception e) {
						e.printStackTrace();
					}
			        break;
			    case MotionEvent.ACTION_UP:    
			    	if((ZensatraActivity.hardVer.equals("828G") || ZensatraActivity.hardVer.equals("838G"))&& ((allAllow==true)||(iShowTime[0] > 0)) )
			    	{
			    		Log.d("debug", "allAllow  false");
			    		break;
			    	}
			    	Log.d("debug", "allAllow  true");
			    	// The release starts the lockout: allAllow becomes true and the counter 3. The
			    	// countdown thread lowers it once per 800 ms, so presses are refused for about
			    	// 1.6 to 2.4 seconds, depending on where that thread's sleep stands.
			    	allAllow = true;
		            iShowTime[0] = 3;
			    	btn3.setBackgroundResource(R.drawable.lighton1);
			        break;
				}
				return true;
			}
		});
		RelativeLayout.LayoutParams lp3=new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		// viewId-1 is still this row's image, because only the button itself has taken an id since
		// then.
		lp3.addRule(RelativeLayout.ALIGN_TOP, viewId-1);
		lp3.addRule(RelativeLayout.ALIGN_RIGHT, viewId-1);
		rl.addView(btn3,lp3);

		Button btn2=new Button(this);
		btn2.setHeight(87);
		btn2.setWidth(81);
		viewId++;
		Log.d("view 3", Integer.toString(viewId));
		btn2.setId(viewId);
		
		btn2.setBackgroundResource(R.drawable.lightoff1);
		btn2.setOnTouchListener(new Button.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
			    case MotionEvent.ACTION_DOWN:  
			    	if((ZensatraActivity.hardVer.equals("828G") || ZensatraActivity.hardVer.equals("838G"))&& ((allAllow==true)||(iShowTime[0] > 0)) )
			    	{
			    		Log.d("debug", "allAllow  false");
			    		break;
			    	}
			    	 /**
			    	 * 如果是照明
			    	 * 
			    	 */
			    	if(SwitchId==0){
			    		for (int i = 0; i < 13; i++)
			    		{
			    			// Filling the status bytes with -1 sets every bit, so the polled rows
			    			// show as off at their next poll.
			    			zensatraService.switchstatus[i] = -1;
			    		}			    		
					} 
			    	btn2.setBackgroundResource(R.drawable.lightoff2);
			        
			        try {
			        	
						new koThread(closeKo).start();
						
					} catch (Exception e) {
						e.printStackTrace();
					}
			        break;
			    case MotionEvent.ACTION_UP:    
			    	if((ZensatraActivity.hardVer.equals("828G") || ZensatraActivity.hardVer.equals("838G"))&& ((allAllow==true)||(iShowTime[0] > 0)) )
			    	{
			    		Log.d("debug", "allAllow  false");
			    		break;
			    	}
			    	Log.d("debug", "allAllow  true");
			    	allAllow = true;
		            iShowTime[0] = 3;
			    	btn2.setBackgroundResource(R.drawable.lightoff1);
					break;
				}
				return true;
			}
		});
		RelativeLayout.LayoutParams lp2=new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		// The off button has just taken viewId, so the image is now two ids back; it is aligned to
		// the image's left edge.
		lp2.addRule(RelativeLayout.ALIGN_TOP, viewId-2);
		lp2.addRule(RelativeLayout.ALIGN_LEFT, viewId-2);
		rl.addView(btn2,lp2);

		TextView tv=new TextView(this);
		viewId++;
		Log.d("view 1", Integer.toString(viewId));
		tv.setId(viewId);
		
		tv.setText(name);
		tv.setTextSize(20);
		RelativeLayout.LayoutParams lp4=new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		// The label has taken the fourth id, so the image is viewId-3.
		lp4.addRule(RelativeLayout.ALIGN_TOP, viewId-3);
		lp4.addRule(RelativeLayout.CENTER_IN_PARENT, viewId-3);
		rl.addView(tv,lp4);
		// Sets the shared flag again, after the room change cleared it, so the polled rows built
		// after this one keep polling.
		isGetSwitchStatus = true;
		Log.d("debug", "end 添加灯光");
		// Per-row countdown thread. Every 800 ms it lowers iShowTime and clears allAllow when it
		// reaches 0. It ends once the row is removed.
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The loop runs until the row's image is removed from rl. The view is captured by
				// the anonymous class, so it must not be reassigned.
				while (iv.getParent() != null) {
					try {
						Thread.sleep(800);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					if (iShowTime[0] > 0) {
						iShowTime[0]--;
						Log.d("debug", "iShowTime set  true" + iShowTime[0]);
						if(iShowTime[0] == 0) {
							Log.d("debug", "allAllow set  true");
							allAllow = false;
						}
					}
				}
			}}).start();
	}

	/**
	 * @param openKo 开灯联动编号
	 * @param closeKo 关灯联动编号
	 * @param belowId 位于该view下方，为0时置顶
	 * @param name 开关名称
	 * @param SwitchId 开关编号
	 */
	public void addLightEx(final int openKo,final int closeKo,int belowId,String name,final int SwitchId)
	{
		// Builds a light row whose right-hand button is a single toggle and whose left-hand button
		// only shows state. For switch numbers from 21 up, a thread polls the status bit and
		// rewires the toggle to match. It takes four ids like addLight.
		Log.d("debug", "添加灯光,openid:"+String.valueOf(openKo)+" closeId:"+String.valueOf(closeKo)+" belowId:"+String.valueOf(belowId)+" name:"+ name+" viewid:"+String.valueOf(viewId));
		// Shared between the toggle listeners and the polling thread. It is only lowered inside
		// the polling loop, which runs only for SwitchId 21 and above.
		final byte[]  iShowTime = {0};
		
		ImageView iv=new ImageView(this);
		iv.setImageResource(R.drawable.light_background);
		viewId++;
		Log.d("view 1", Integer.toString(viewId));
		iv.setId(viewId);
		RelativeLayout.LayoutParams lp1=new RelativeLayout.LayoutParams(472, 87);
		if(belowId==0){
			lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		}
		else{
			lp1.addRule(RelativeLayout.BELOW, belowId);
		}
		lp1.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		rl.addView(iv,lp1);

		// The left-hand button gets no touch listener; it only shows the state chosen by the
		// handler.
		final Button btn3=new Button(this);
		viewId++;
		Log.d("view 2", Integer.toString(viewId));
		btn3.setId(viewId);
		btn3.setHeight(87);
		btn3.setWidth(81);
		btn3.setBackgroundResource(R.drawable.lightoff1);
		RelativeLayout.LayoutParams lp3=new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		lp3.addRule(RelativeLayout.ALIGN_TOP, viewId-1);
		lp3.addRule(RelativeLayout.ALIGN_LEFT, viewId-1);
		rl.addView(btn3,lp3);

		final Button btn2=new Button(this);
		btn2.setHeight(87);
		btn2.setWidth(81);
		viewId++;
		Log.d("view 3", Integer.toString(viewId));
		btn2.setId(viewId);
		
		btn2.setBackgroundResource(R.drawable.offclon);
		// Until the first poll message arrives, or for good when SwitchId is below 21, a press
		// always sends the open linkage.
		btn2.setOnTouchListener(new Button.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) 
				{
			    case MotionEvent.ACTION_DOWN:   
			    	Log.d("debug", "iShowdddTime"+iShowTime[0]);
			    	// This first listener refuses a press only when allAllow is set and this row's
			    	// own counter is above 0.
			    	if(allAllow==true && (iShowTime[0] > 0) )
			    	{
			    		break;
			    	}
			    	btn2.setBackgroundResource(R.drawable.offclon);
			        
			        try {
			        	
						new koThread(openKo).start();
						
					} catch (Exception e) {
						e.printStackTrace();
					}
			        break;
			    case MotionEvent.ACTION_UP:    
			    	 Log.d("debug", "iShowdddfdfTime"+iShowTime[0]);
			    	 // The release starts a lockout only when none is running, which keeps a
			    	 // second release from resetting the counter.
			    	 if((allAllow==false)&&(iShowTime[0] <= 0))
			    	 {
			    		
			    		allAllow = true;
			    		iShowTime[0] = 3;
			    		btn2.setBackgroundResource(R.drawable.offclon);
			    	 }
				break;
				}
				return true;
			}
		});
		RelativeLayout.LayoutParams lp2=new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		lp2.addRule(RelativeLayout.ALIGN_TOP, viewId-2);
		lp2.addRule(RelativeLayout.ALIGN_RIGHT, viewId-2);
		rl.addView(btn2,lp2);

		TextView tv=new TextView(this);
		viewId++;
		Log.d("view 1", Integer.toString(viewId));
		tv.setId(viewId);
		
		tv.setText(name);
		tv.setTextSize(20);
		RelativeLayout.LayoutParams lp4=new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		lp4.addRule(RelativeLayout.ALIGN_TOP, viewId-3);
		lp4.addRule(RelativeLayout.CENTER_IN_PARENT, viewId-3);
		rl.addView(tv,lp4);
		
		Log.d("debug", "end 添加灯光");
		// Only switch numbers from 21 up have a bit in zensatraService.switchstatus, so lower
		// numbers get no polling thread.
		if(SwitchId >= 21)
		{
			isGetSwitchStatus = true;
			// The Handler is created on the UI thread, so handleMessage runs there and may change
			// the buttons. Each message installs a new toggle listener that sends the command
			// opposite to the state it shows.
			final Handler handler = new Handler() { 
				  @Override 
				  public void handleMessage(Message msg) { 
				   // 处理消息  
					  switch(msg.what)
					  {
					  	// A message of 0 means the bit is set, and the row shows off. A press then
					  	// sends the open linkage and switches the images to on before any poll
					  	// confirms it.
					  	case 0:
					  		btn3.setBackgroundResource(R.drawable.lightoff1);
							btn2.setBackgroundResource(R.drawable.offcon);
							btn2.setOnTouchListener(new Button.OnTouchListener() {
								
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									switch (event.getAction()) 
									{
								    case MotionEvent.ACTION_DOWN: 
								    	Log.d("debug", "iShowTioome"+iShowTime[0]);
								    	// The replacement listeners refuse a press while either
								    	// allAllow or this row's counter is set, which is stricter
								    	// than the first listener.
								    	if(allAllow==true || (iShowTime[0] > 0) )
								    	{
								    		break;
								    	}
								    	btn2.setBackgroundResource(R.drawable.oncloff);
								    	btn3.setBackgroundResource(R.drawable.lighton1);     
								        try {							        	
											new koThread(openKo).start();										
										} catch (Exception e) {
											e.printStackTrace();
										}
								        break;
								    case MotionEvent.ACTION_UP: 
								    	Log.d("debug", "iShowTihhhme"+iShowTime[0]);    
								    	if((allAllow==false)&&(iShowTime[0] <= 0))
								    	{
								    		allAllow = true;
								    		iShowTime[0] = 3;
								    		btn2.setBackgroundResource(R.drawable.oncoff);
								    	}
									break;
									}
									return true;
								}
							}); 
							
							break;
						// A message of 1 means the bit is clear, and the row shows on. A press
						// then sends the close linkage.
						case 1:
							btn3.setBackgroundResource(R.drawable.lighton1);
							btn2.setBackgroundResource(R.drawable.oncoff);
							btn2.setOnTouchListener(new Button.OnTouchListener() {
								
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									switch (event.getAction()) 
									{
								    case MotionEvent.ACTION_DOWN:  
								    	Log.d("debug", "iShowTimhghhe"+iShowTime[0]);
								    	if(allAllow==true || (iShowTime[0] > 0))
								    	{
								    		break;
								    	}
								    	btn3.setBackgroundResource(R.drawable.lightoff1);  
								    	btn2.setBackgroundResource(R.drawable.offclon);
								    	
								        try {
											new koThread(closeKo).start();
										} catch (Exception e) {
											e.printStackTrace();
										}
								        break;
								    case MotionEvent.ACTION_UP:  
								    	Log.d("debug", "iShowTijjjme"+iShowTime[0]);
								    	if((allAllow==false)&&(iShowTime[0] <= 0))
								    	{
								    		allAllow = true;
								    		iShowTime[0] = 3;
								    		btn2.setBackgroundResource(R.drawable.offcon);
								    	}
									break;
									}
									return true;
								}
							});
							break;
						}
					  }
				};
				Runnable runnable =new Runnable() {  
					 	   @Override  
					 	   public void run() {  
							// Ends when a room change removes the row, or when isGetSwitchStatus
							// is false at the moment of the check.
							while(isGetSwitchStatus && iv.getParent() != null)
							{	 
								try {
									Thread.sleep(800);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
								// While a lockout counts down, polling is skipped, so the images
								// set by the press are not overwritten for those ticks. The tick
								// that reaches 0 also clears the shared allAllow.
								if(iShowTime[0] > 0)
								{
									iShowTime[0]--;
									if(iShowTime[0] == 0)
									{
										allAllow = false;
									}
									continue;
								}
								// Switch numbers from 21 upward map to bits of
								// zensatraService.switchstatus, eight per byte, lowest bit first.
								// Example: SwitchId 35 gives num 14, byte 1, bit 6, mask 0x40.
								int num = SwitchId-21;
								int byteindex = num / 8;
								int byteoff = num % 8;
								byte value = zensatraService.switchstatus[byteindex];
								byte value1 = 0x001; 
								value1 <<= byteoff;
								byte ret = (byte)(value  & value1);
								// A clear bit is posted as 1 (shown on) and a set bit as 0 (shown
								// off). A message is posted on every tick, even when the state has
								// not changed.
								if (ret == 0) {
									Message msg=new Message();
									msg.what=1;
									handler.sendMessage(msg); 
								} else {
									Message msg=new Message();
									msg.what=0;
									handler.sendMessage(msg); 
								}
							}
					 	 }  
					 	  };  
				
				new Thread(runnable).start(); // 开始获取开关状态的线程      
		}
			
	}
	
	/**
	 * @param openKo 开插座联动编号
	 * @param closeKo 关插座联动编号
	 * @param belowId 位于该view下方，为0时置顶
	 * @param name 开关名称
	 * @param SwitchId 开关编号
	 */
	public void addChaZuo(final int openKo,final int closeKo,int belowId,String name,final int SwitchId)
	{
		// Same row as addLight with socket images: SwitchId 0 overwrites the 13 status bytes, and
		// on hardware 828G and 838G the same shared lockout applies.
		Log.d("debug", "添加灯光,openid:"+String.valueOf(openKo)+" closeId:"+String.valueOf(closeKo)+" belowId:"+String.valueOf(belowId)+" name:"+ name+" viewid:"+String.valueOf(viewId));
		// Per-row lockout counter, set to 3 on release and lowered by the thread started at the
		// end of this method.
		byte[]  iShowTime = {0};
		
		
		ImageView iv=new ImageView(this);
		iv.setImageResource(R.drawable.light_background);
		viewId++;
		Log.d("view 1", Integer.toString(viewId));
		iv.setId(viewId);
		RelativeLayout.LayoutParams lp1=new RelativeLayout.LayoutParams(472, 87);
		if(belowId==0){
			lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		}
		else{
			lp1.addRule(RelativeLayout.BELOW, belowId);
		}
		lp1.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		rl.addView(iv,lp1);

		final Button btn3=new Button(this);
		viewId++;
		Log.d("view 2", Integer.toString(viewId));
		btn3.setId(viewId);
		btn3.setHeight(87);
		btn3.setWidth(81);
		btn3.setBackgroundResource(R.drawable.chazuoon1);
		btn3.setOnTouchListener(new Button.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
			    case MotionEvent.ACTION_DOWN:
			    	// Presses are refused here only on hardware 828G and 838G, exactly as in the
			    	// light row.
			    	if((ZensatraActivity.hardVer.equals("828G") || ZensatraActivity.hardVer.equals("838G"))&& ((allAllow==true)||(iShowTime[0] > 0)) )
			    	{
			    		Log.d("debug", "allAllow  false");
			    		break;
			    	}
			    	
			    	btn3.setBackgroundResource(R.drawable.chazuoon2);			    
			    	/**
			    	 * 如果是照明
			    	 * 
			    	 */
			    	if(SwitchId==0){
			    		for (int i = 0; i < 13; i++)
			    		{
			    			zensatraService.switchstatus[i] = 0;
			    		}			    		
					}   
			    		
			        try {
			        	
						new koThread(openKo).start();
						
					} catch (Exception e) {
						e.printStackTrace();
					}
			        break;
			    case MotionEvent.ACTION_UP:    
			    	if((ZensatraActivity.hardVer.equals("828G") || ZensatraActivity.hardVer.equals("838G"))&& ((allAllow==true)||(iShowTime[0] > 0)) )
			    	{
			    		Log.d("debug", "allAllow  false");
			    		break;
			    	}
			    	Log.d("debug", "allAllow  true");
			    	allAllow = true;
		            iShowTime[0] = 3;
			    	btn3.setBackgroundResource(R.drawable.chazuoon1);
			        break;
				}
				return true;
			}
		});
		RelativeLayout.LayoutParams lp3=new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		lp3.addRule(RelativeLayout.ALIGN_TOP, viewId-1);
		lp3.addRule(RelativeLayout.ALIGN_RIGHT, viewId-1);
		rl.addView(btn3,lp3);

		Button btn2=new Button(this);
		btn2.setHeight(87);
		btn2.setWidth(81);
		viewId++;
		Log.d("view 3", Integer.toString(viewId));
		btn2.setId(viewId);
		
		btn2.setBackgroundResource(R.drawable.chazuooff1);
		btn2.setOnTouchListener(new Button.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
			    case MotionEvent.ACTION_DOWN:  
			    	if((ZensatraActivity.hardVer.equals("828G") || ZensatraActivity.hardVer.equals("838G"))&& ((allAllow==true)||(iShowTime[0] > 0)) )
			    	{
			    		Log.d("debug", "allAllow  false");
			    		break;
			    	}
			    	 /**
			    	 * 如果是照明
			    	 * 
			    	 */
			    	if(SwitchId==0){
			    		for (int i = 0; i < 13; i++)
			    		{
			    			zensatraService.switchstatus[i] = -1;
			    		}			    		
					} 
			    	btn2.setBackgroundResource(R.drawable.chazuooff2);
			        
			        try {
			        	
						new koThread(closeKo).start();
						
					} catch (Exception e) {
						e.printStackTrace();
					}
			        break;
			    case MotionEvent.ACTION_UP:    
			    	if((ZensatraActivity.hardVer.equals("828G") || ZensatraActivity.hardVer.equals("838G"))&& ((allAllow==true)||(iShowTime[0] > 0)) )
			    	{
			    		Log.d("debug", "allAllow  false");
			    		break;
			    	}
			    	Log.d("debug", "allAllow  true");
			    	allAllow = true;
		            iShowTime[0] = 3;
			    	btn2.setBackgroundResource(R.drawable.chazuooff1);
					break;
				}
				return true;
			}
		});
		RelativeLayout.LayoutParams lp2=new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		lp2.addRule(RelativeLayout.ALIGN_TOP, viewId-2);
		lp2.addRule(RelativeLayout.ALIGN_LEFT, viewId-2);
		rl.addView(btn2,lp2);

		TextView tv=new TextView(this);
		viewId++;
		Log.d("view 1", Integer.toString(viewId));
		tv.setId(viewId);
		
		tv.setText(name);
		tv.setTextSize(20);
		RelativeLayout.LayoutParams lp4=new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		lp4.addRule(RelativeLayout.ALIGN_TOP, viewId-3);
		lp4.addRule(RelativeLayout.CENTER_IN_PARENT, viewId-3);
		rl.addView(tv,lp4);
		// Sets the shared polling flag again after the room change cleared it.
		isGetSwitchStatus = true;
		Log.d("debug", "end 添加灯光");
		new Thread(new Runnable() {

			@Override
			public void run() {
				while (iv.getParent() != null) {
					try {
						Thread.sleep(800);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					if (iShowTime[0] > 0) {
						iShowTime[0]--;
						Log.d("debug", "iShowTime set  true" + iShowTime[0]);
						if(iShowTime[0] == 0) {
							Log.d("debug", "allAllow set  true");
							allAllow = false;
						}
					}
				}
			}}).start();

	}
	
	
	/**
	 * @param openKo 开插座联动编号
	 * @param closeKo 关插座联动编号
	 * @param belowId 位于该view下方，为0时置顶
	 * @param name 开关名称
	 * @param SwitchId 开关编号
	 */
	public void addChaZuoEx(final int openKo,final int closeKo,int belowId,String name,final int SwitchId)
	{
		// Same toggle-and-indicator row as addLightEx, with socket images. The same bit mapping
		// for switch numbers from 21 and the same lockout rules apply.
		Log.d("debug", "添加灯光,openid:"+String.valueOf(openKo)+" closeId:"+String.valueOf(closeKo)+" belowId:"+String.valueOf(belowId)+" name:"+ name+" viewid:"+String.valueOf(viewId));
		final byte[]  iShowTime = {0};
		
		ImageView iv=new ImageView(this);
		iv.setImageResource(R.drawable.light_background);
		viewId++;
		Log.d("view 1", Integer.toString(viewId));
		iv.setId(viewId);
		RelativeLayout.LayoutParams lp1=new RelativeLayout.LayoutParams(472, 87);
		if(belowId==0){
			lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		}
		else{
			lp1.addRule(RelativeLayout.BELOW, belowId);
		}
		lp1.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		rl.addView(iv,lp1);

		final Button btn3=new Button(this);
		viewId++;
		Log.d("view 2", Integer.toString(viewId));
		btn3.setId(viewId);
		btn3.setHeight(87);
		btn3.setWidth(81);
		btn3.setBackgroundResource(R.drawable.chazuooff1);
		RelativeLayout.LayoutParams lp3=new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		lp3.addRule(RelativeLayout.ALIGN_TOP, viewId-1);
		lp3.addRule(RelativeLayout.ALIGN_LEFT, viewId-1);
		rl.addView(btn3,lp3);

		final Button btn2=new Button(this);
		btn2.setHeight(87);
		btn2.setWidth(81);
		viewId++;
		Log.d("view 3", Integer.toString(viewId));
		btn2.setId(viewId);
		
		btn2.setBackgroundResource(R.drawable.offclon);
		btn2.setOnTouchListener(new Button.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) 
				{
			    case MotionEvent.ACTION_DOWN:   
			    	Log.d("debug", "iShowdddTime"+iShowTime[0]);
			    	if(allAllow==true && (iShowTime[0] > 0) )
			    	{
			    		break;
			    	}
			    	btn2.setBackgroundResource(R.drawable.offclon);
			        
			        try {
			        	
						new koThread(openKo).start();
						
					} catch (Exception e) {
						e.printStackTrace();
					}
			        break;
			    case MotionEvent.ACTION_UP:    
			    	 Log.d("debug", "iShowdddfdfTime"+iShowTime[0]);
			    	 if((allAllow==false)&&(iShowTime[0] <= 0))
			    	 {
			    		
			    		allAllow = true;
			    		iShowTime[0] = 3;
			    		btn2.setBackgroundResource(R.drawable.offclon);
			    	 }
				break;
				}
				return true;
			}
		});
		RelativeLayout.LayoutParams lp2=new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		lp2.addRule(RelativeLayout.ALIGN_TOP, viewId-2);
		lp2.addRule(RelativeLayout.ALIGN_RIGHT, viewId-2);
		rl.addView(btn2,lp2);

		TextView tv=new TextView(this);
		viewId++;
		Log.d("view 1", Integer.toString(viewId));
		tv.setId(viewId);
		
		tv.setText(name);
		tv.setTextSize(20);
		RelativeLayout.LayoutParams lp4=new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		lp4.addRule(RelativeLayout.ALIGN_TOP, viewId-3);
		lp4.addRule(RelativeLayout.CENTER_IN_PARENT, viewId-3);
		rl.addView(tv,lp4);
		
		Log.d("debug", "end 添加灯光");
		// Below switch number 21 there is no polling thread, so the first listener stays in place
		// and the counter is never lowered.
		if(SwitchId >= 21)
		{
			isGetSwitchStatus = true;
			final Handler handler = new Handler() { 
				  @Override 
				  public void handleMessage(Message msg) { 
				   // 处理消息  
					  switch(msg.what)
					  {
					  	// A set bit: the row shows the socket off, and a press sends the open
					  	// linkage.
					  	case 0:
					  		btn3.setBackgroundResource(R.drawable.chazuooff1);
							btn2.setBackgroundResource(R.drawable.offcon);
							btn2.setOnTouchListener(new Button.OnTouchListener() {
								
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									switch (event.getAction()) 
									{
								    case MotionEvent.ACTION_DOWN: 
								    	Log.d("debug", "iShowTioome"+iShowTime[0]);
								    	if(allAllow==true || (iShowTime[0] > 0) )
								    	{
								    		break;
								    	}
								    	btn2.setBackgroundResource(R.drawable.oncloff);
								    	btn3.setBackgroundResource(R.drawable.chazuoon1);     
								        try {							        	
											new koThread(openKo).start();										
										} catch (Exception e) {
											e.printStackTrace();
										}
								        break;
								    case MotionEvent.ACTION_UP: 
								    	Log.d("debug", "iShowTihhhme"+iShowTime[0]);    
								    	if((allAllow==false)&&(iShowTime[0] <= 0))
								    	{
								    		allAllow = true;
								    		iShowTime[0] = 3;
								    		btn2.setBackgroundResource(R.drawable.oncoff);
								    	}
									break;
									}
									return true;
								}
							}); 
							
							break;
						// A clear bit: the row shows the socket on, and a press sends the close
						// linkage.
						case 1:
							btn3.setBackgroundResource(R.drawable.chazuoon1);
							btn2.setBackgroundResource(R.drawable.oncoff);
							btn2.setOnTouchListener(new Button.OnTouchListener() {
								
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									switch (event.getAction()) 
									{
								    case MotionEvent.ACTION_DOWN:  
								    	Log.d("debug", "iShowTimhghhe"+iShowTime[0]);
								    	if(allAllow==true || (iShowTime[0] > 0))
								    	{
								    		break;
								    	}
								    	btn3.setBackgroundResource(R.drawable.chazuooff1);  
								    	btn2.setBackgroundResource(R.drawable.offclon);
								    	
								        try {
											new koThread(closeKo).start();
										} catch (Exception e) {
											e.printStackTrace();
										}
								        break;
								    case MotionEvent.ACTION_UP:  
								    	Log.d("debug", "iShowTijjjme"+iShowTime[0]);
								    	if((allAllow==false)&&(iShowTime[0] <= 0))
								    	{
								    		allAllow = true;
								    		iShowTime[0] = 3;
								    		btn2.setBackgroundResource(R.drawable.offcon);
								    	}
									break;
									}
									return true;
								}
							});
							break;
						}
					  }
				};
				Runnable runnable =new Runnable() {  
					 	   @Override  
					 	   public void run() {  
							while(isGetSwitchStatus && iv.getParent() != null)
							{	 
								try {
									Thread.sleep(800);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
								// Polling is skipped while this row's lockout counts down. The
								// tick that reaches 0 also clears allAllow for every row.
								if(iShowTime[0] > 0)
								{
									iShowTime[0]--;
									if(iShowTime[0] == 0)
									{
										allAllow = false;
									}
									continue;
								}
								// Same mapping as the light toggle: switch 21 is bit 0 of byte 0,
								// and switch 29 is bit 0 of byte 1.
								int num = SwitchId-21;
								int byteindex = num / 8;
								int byteoff = num % 8;
								byte value = zensatraService.switchstatus[byteindex];
								byte value1 = 0x001; 
								value1 <<= byteoff;
								byte ret = (byte)(value  & value1);
								if (ret == 0) {
									Message msg=new Message();
									msg.what=1;
									handler.sendMessage(msg); 
								} else {
									Message msg=new Message();
									msg.what=0;
									handler.sendMessage(msg); 
								}
							}
					 	 }  
					 	  };  
				
				new Thread(runnable).start(); // 开始获取开关状态的线程      
		}
			
	}
	
	
	/**
	 * Shared press lockout for all rows. A release sets it, and it is cleared when the releasing
	 * row's counter, or any row's counter, ticks down to 0.
	 */
	static boolean allAllow = false;
	
	/**
	 * One-shot worker per command: it sends the linkage number held in setNo and shows a success
	 * or failure toast on the UI thread.
	 */
	public class koThread extends Thread{  
		private int setNo;
		
		public koThread(int _setNo)
		{
			setNo=_setNo;
		}
		
		
		public void run(){  
			
			byte[] inBuf;
			// Each run replaces the activity's shared tools field with a new Tools before building
			// the command.
			tools = new Tools();
			try {
				// Builds the 12-byte "ko" command from the stored password and user. The linkage
				// number goes into the last byte.
				inBuf = tools.getCommandBytes(ZensatraActivity.password, ZensatraActivity.user, "ko", 12);
		    	Log.d("执行的设备编号：",String.valueOf(setNo));
				// The cast keeps only the low 8 bits, so numbers 0 to 255 are sent as they are,
				// and 300, for example, would go out as 44.
				inBuf[11] = (byte)setNo;
				byte[] outBuf = new byte[6];
				// Send fills the 6-byte reply buffer, and a return of 1 counts as success. Any
				// other value, or an exception, does not.
				if(ZensatraActivity.socket.Send(inBuf,outBuf)!=1){
					Log.e("ERROR", "执行失败");
					// The worker has no Looper, so the toast is shown on the UI thread.
					try {
					Thread.sleep(1300);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					runOnUiThread(new Runnable() { public void run() {
						Toast.makeText(LightListActivity.this, CL(R.string.ko_no_ok), Toast.LENGTH_SHORT).show();
					}});
				}
				else {
					// After a success the toast is posted first and the thread then sleeps 1300
					// ms. After a failure it sleeps first, then posts the toast.
					runOnUiThread(new Runnable() { public void run() {
						Toast.makeText(LightListActivity.this, CL(R.string.ko_ok), Toast.LENGTH_SHORT).show();
					}});
					try {
						Thread.sleep(1300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	} 
	protected void setInterface(){
		// Places the two labels and two spinners in one line at the top with AbsoluteLayout
		// params, so those views need an AbsoluteLayout parent.
		AbsoluteLayout.LayoutParams lp1,lp2,lp3,lp4;
		int wSpinner,hSpinner,wTextview,hTextview;
		int x,y;

		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth=dm.widthPixels;
		screenHeight=dm.heightPixels;
		Log.d("debug", "屏幕尺寸："+screenWidth+"*"+screenHeight);
		
		wTextview=80;
		hTextview=50;
		wSpinner=150;
		hSpinner=50;

		// Starts at 340/1600 of the screen width. For an 800-pixel width: floor label at 170,
		// floor spinner at 250, room label at 400 and room spinner at 480, all at y 0.
		x=screenWidth*340/1600;
		y=0;
		
		lp1=new AbsoluteLayout.LayoutParams(wTextview,hTextview,0,0);
		TextView tv1=(TextView)findViewById(R.id.textView1);
		
		lp1.x=x;
		lp1.y=y;
		tv1.setLayoutParams(lp1);
		lp2=new AbsoluteLayout.LayoutParams(wSpinner,hSpinner,0,0);
		Spinner tv2=(Spinner)findViewById(R.id.spFloor);
		x=x+wTextview;
		lp2.x=x;
		lp2.y=y;
		tv2.setLayoutParams(lp2);
		
		lp3=new AbsoluteLayout.LayoutParams(wTextview,hTextview,0,0);
		TextView tv3=(TextView)findViewById(R.id.textView2);
		x=x+wSpinner;
		lp3.x=x;
		lp3.y=y;
		tv3.setLayoutParams(lp3);
		lp4=new AbsoluteLayout.LayoutParams(wSpinner,hSpinner,0,0);
		Spinner tv4=(Spinner)findViewById(R.id.spRoom);
		x=x+wTextview;
		lp4.x=x;
		lp4.y=y;
		tv4.setLayoutParams(lp4);
	}
	
	@Override 
	public void onResume(){ 
	  super.onResume();
	  // While this screen is in front, ZensatraActivity.tmpactivity points to it. onPause clears it.
	  ZensatraActivity.tmpactivity = this;
	  // Reopens the handle that onPause closed, so the spinner callbacks can query again.
	  db=mydb.getReadableDatabase();
	 }
	 
	 @Override 
	 public void onPause(){ 
	  super.onPause(); 
	  ZensatraActivity.tmpactivity = null;
	  // The database handle is opened in onCreate and again in onResume.
	  db.close();
	 }	

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The rows' countdown and polling threads end once their rows are removed.
		rl.removeAllViews();
	}
	 
	 /*********************可调灯begin*********************/
	public void addCtrlLight(int belowId, int devteamnum, String name)
	{
		// Adds a dimmable row of five views: background, full-on button, off button, label, and a
		// six-step SeekBar between the buttons. Each step sends the linkage stored for that level.
		Log.d("debug", "添加可调灯光, "+"belowId:"+ String.valueOf(belowId)+" name:"+ name+" viewid:"+String.valueOf(viewId));
		ImageView iv=new ImageView(this);
		iv.setImageResource(R.drawable.light_background);
		viewId++;
		final SeekBar tb = new SeekBar(this);
		Log.d("view 1", Integer.toString(viewId));
		iv.setId(viewId);
		RelativeLayout.LayoutParams lp1=new RelativeLayout.LayoutParams(472, 87);
		
		// Index is the level 0 to 5, value is that level's linkage number; 0 means none is set.
		final int[] koArr = {0,0,0,0,0,0};
		for(int i = 0; i < 6; i++) {
			koArr[i] = 0;
		}
		// 按档位(BELONG_ROOM)记录对应的联动编号
		Cursor cDev = mydb.selDevFromDevteamID(db, 2, 252, devteamnum);
		// Each device of the group gives a level (BELONG_ROOM) and a linkage (NUM). A level
		// outside 0 to 5 throws here, and a repeated level keeps the last row's linkage.
		if(cDev.getCount() > 0) {
			cDev.moveToFirst();
			int Num = 0;
			int KoNum = 0;
			do {
				Num = cDev.getInt(cDev.getColumnIndex("BELONG_ROOM"));
				KoNum = cDev.getInt(cDev.getColumnIndex("NUM"));
				koArr[Num] = KoNum;
				if(cDev.isLast()) {
					break;
				}
				cDev.moveToNext();
			} while(true);
		}
		cDev.close();
		if(belowId==0){
			lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		}
		else{
			lp1.addRule(RelativeLayout.BELOW, belowId);
		}
		lp1.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		rl.addView(iv,lp1);
		final Button btn3=new Button(this);
		viewId++;
		Log.d("view 2", Integer.toString(viewId));
		btn3.setId(viewId);
		btn3.setHeight(87);
		btn3.setWidth(81);
		btn3.setBackgroundResource(R.drawable.lighton1);
		btn3.setOnTouchListener(new Button.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
			    case MotionEvent.ACTION_DOWN:    
			    	btn3.setBackgroundResource(R.drawable.lighton2);
			        try {
			        	// setProgress does not call onStopTrackingTouch, so the bar moves without
			        	// sending koArr[5] a second time.
			        	tb.setProgress(5);
			        	if(koArr[5] != 0) {
			        		new koThread(koArr[5]).start();
			        	} else {
							// Level 5 has no linkage, so nothing is sent and only a hint appears.
							Toast.makeText(getApplicationContext(), CL(R.string.air_noset1), Toast.LENGTH_SHORT).show();
		            	}
					} catch (Exception e) {
						e.printStackTrace();
					}
			        break;
			    case MotionEvent.ACTION_UP:    
			    	btn3.setBackgroundResource(R.drawable.lighton1);
			        break;
				}
				return true;
			}
		});
		RelativeLayout.LayoutParams lp3=new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		lp3.addRule(RelativeLayout.ALIGN_TOP, viewId-1);
		lp3.addRule(RelativeLayout.ALIGN_RIGHT, viewId-1);
		rl.addView(btn3,lp3);
		Button btn2=new Button(this);
		btn2.setHeight(87);
		btn2.setWidth(81);
		viewId++;
		Log.d("view 3", Integer.toString(viewId));
		btn2.setId(viewId);
		btn2.setBackgroundResource(R.drawable.lightoff1);
		btn2.setOnTouchListener(new Button.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
			    case MotionEvent.ACTION_DOWN:  
			    	btn2.setBackgroundResource(R.drawable.lightoff2);
			        try {
			        	// Off always means level 0: the bar moves to its start and koArr[0] is
			        	// sent if it is set.
			        	tb.setProgress(0);
			        	if(koArr[0] != 0) {
			        		new koThread(koArr[0]).start();
			        	} else {
							Toast.makeText(getApplicationContext(), CL(R.string.air_noset1), Toast.LENGTH_SHORT).show();
		            	}
					} catch (Exception e) {
						e.printStackTrace();
					}
			        break;
			    case MotionEvent.ACTION_UP:  
			    	btn2.setBackgroundResource(R.drawable.lightoff1);
					break;
				}
				return true;
			}
		});
		RelativeLayout.LayoutParams lp2=new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		lp2.addRule(RelativeLayout.ALIGN_TOP, viewId-2);
		lp2.addRule(RelativeLayout.ALIGN_LEFT, viewId-2);
		rl.addView(btn2,lp2);
		TextView tv=new TextView(this);
		viewId++;
		Log.d("view 1", Integer.toString(viewId));
		tv.setId(viewId);
		tv.setText(name);
		tv.setTextSize(20);
		RelativeLayout.LayoutParams lp4=new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		lp4.addRule(RelativeLayout.ALIGN_TOP, viewId-3);
		lp4.addRule(RelativeLayout.CENTER_IN_PARENT, viewId-3);
		rl.addView(tv,lp4);
		Log.d("debug", "end 添加灯光");
		
		// The bar takes the fifth id, so the image is viewId-4, the on button viewId-3 and the off
		// button viewId-2.
		viewId++;
		tb.setId(viewId);
		tb.setMax(5);
		tb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Only the level where the finger lifts is sent. For example, dragging from 1 to 4
				// sends koArr[4], and sends nothing, with a toast instead, if that slot is 0.
				int currentNum = koArr[seekBar.getProgress()];
				if(currentNum != 0) {
					try {
						new koThread(currentNum).start();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
        			Toast.makeText(getApplicationContext(), CL(R.string.air_noset1), Toast.LENGTH_SHORT).show();
            	}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				
			}
		});
		RelativeLayout.LayoutParams lp5=new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		// Sits at the bottom of the background, between the off button on the left and the on
		// button on the right.
		lp5.addRule(RelativeLayout.ALIGN_BOTTOM, viewId-4);
		lp5.addRule(RelativeLayout.LEFT_OF, viewId-3);
		lp5.addRule(RelativeLayout.RIGHT_OF, viewId-2);
		rl.addView(tb,lp5);
	}
	 /*********************可调灯end*********************/
	
	/*********************可调灯dd**********************/
	public void addCtrlLightEx(int belowId, int devteamnum_PIC, int devteamnum_NUM, String name)
	{
		// Same row as addCtrlLight, except that it also polls zensatraService every 800 ms and moves
		// the bar to match.
		Log.d("debug", "添加可调灯光, "+"belowId:"+ String.valueOf(belowId)+" name:"+ name+" viewid:"+String.valueOf(viewId));
		// Counter checked by the polling loop, where it is lowered while above 0. Nothing in this
		// row raises it, so the loop polls on every tick.
		byte[]  iShowTime = new byte[1];
		ImageView iv=new ImageView(this);
		iv.setImageResource(R.drawable.light_background);
		viewId++;
		final SeekBar tb = new SeekBar(this);
		Log.d("view 1", Integer.toString(viewId));
		iv.setId(viewId);
		RelativeLayout.LayoutParams lp1=new RelativeLayout.LayoutParams(472, 87);
		
		final int[] koArr = {0,0,0,0,0,0};
		for(int i = 0; i < 6; i++) {
			koArr[i] = 0;
		}
		// 按档位(BELONG_ROOM)记录对应的联动编号
		Cursor cDev = mydb.selDevFromDevteamID(db, 2, 248, devteamnum_NUM);
		// Level linkages come from the group's NUM, while the polled state comes from its PIC.
		if(cDev.getCount() > 0) {
			cDev.moveToFirst();
			int Num = 0;
			int KoNum = 0;
			do {
				Num = cDev.getInt(cDev.getColumnIndex("BELONG_ROOM"));
				KoNum = cDev.getInt(cDev.getColumnIndex("NUM"));
				koArr[Num] = KoNum;
				if(cDev.isLast()) {
					break;
				}
				cDev.moveToNext();
			} while(true);
		}
		cDev.close();
		if(belowId==0){
			lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		}
		else{
			lp1.addRule(RelativeLayout.BELOW, belowId);
		}
		lp1.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		rl.addView(iv,lp1);
		final Button btn3=new Button(this);
		viewId++;
		Log.d("view 2", Integer.toString(viewId));
		btn3.setId(viewId);
		btn3.setHeight(87);
		btn3.setWidth(81);
		btn3.setBackgroundResource(R.drawable.lighton1);
		btn3.setOnTouchListener(new Button.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
			    case MotionEvent.ACTION_DOWN:    
			    	btn3.setBackgroundResource(R.drawable.lighton2);
			        try {
			        	tb.setProgress(5);
			        	if(koArr[5] != 0) {
			        		new koThread(koArr[5]).start();
			        	} else {
							Toast.makeText(getApplicationContext(), CL(R.string.air_noset1), Toast.LENGTH_SHORT).show();
		            	}
					} catch (Exception e) {
						e.printStackTrace();
					}
			        break;
			    case MotionEvent.ACTION_UP:    
			    	btn3.setBackgroundResource(R.drawable.lighton1);
			        break;
				}
				return true;
			}
		});
		RelativeLayout.LayoutParams lp3=new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		lp3.addRule(RelativeLayout.ALIGN_TOP, viewId-1);
		lp3.addRule(RelativeLayout.ALIGN_RIGHT, viewId-1);
		rl.addView(btn3,lp3);
		Button btn2=new Button(this);
		btn2.setHeight(87);
		btn2.setWidth(81);
		viewId++;
		Log.d("view 3", Integer.toString(viewId));
		btn2.setId(viewId);
		btn2.setBackgroundResource(R.drawable.lightoff1);
		btn2.setOnTouchListener(new Button.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
			    case MotionEvent.ACTION_DOWN:  
			    	btn2.setBackgroundResource(R.drawable.lightoff2);
			        try {
			        	tb.setProgress(0);
			        	if(koArr[0] != 0) {
			        		new koThread(koArr[0]).start();
			        	} else {
							Toast.makeText(getApplicationContext(), CL(R.string.air_noset1), Toast.LENGTH_SHORT).show();
		            	}
					} catch (Exception e) {
						e.printStackTrace();
					}
			        break;
			    case MotionEvent.ACTION_UP:  
			    	btn2.setBackgroundResource(R.drawable.lightoff1);
					break;
				}
				return true;
			}
		});
		RelativeLayout.LayoutParams lp2=new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		lp2.addRule(RelativeLayout.ALIGN_TOP, viewId-2);
		lp2.addRule(RelativeLayout.ALIGN_LEFT, viewId-2);
		rl.addView(btn2,lp2);
		TextView tv=new TextView(this);
		viewId++;
		Log.d("view 1", Integer.toString(viewId));
		tv.setId(viewId);
		tv.setText(name);
		tv.setTextSize(20);
		RelativeLayout.LayoutParams lp4=new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		lp4.addRule(RelativeLayout.ALIGN_TOP, viewId-3);
		lp4.addRule(RelativeLayout.CENTER_IN_PARENT, viewId-3);
		rl.addView(tv,lp4);
		Log.d("debug", "end 添加灯光");
		
		viewId++;
		tb.setId(viewId);
		tb.setMax(5);
		tb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int currentNum = koArr[seekBar.getProgress()];
				if(currentNum != 0) {
					try {
						new koThread(currentNum).start();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
        			Toast.makeText(getApplicationContext(), CL(R.string.air_noset1), Toast.LENGTH_SHORT).show();
            	}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				
			}
		});
		RelativeLayout.LayoutParams lp5=new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		lp5.addRule(RelativeLayout.ALIGN_BOTTOM, viewId-4);
		lp5.addRule(RelativeLayout.LEFT_OF, viewId-3);
		lp5.addRule(RelativeLayout.RIGHT_OF, viewId-2);
		rl.addView(tb,lp5);
		
		// Runs on the UI thread. The polled state is shifted down by one, so a state of 4 puts the
		// bar at level 3.
		final Handler handler = new Handler() { 
			  @Override 
			  public void handleMessage(Message msg) { 
			   // 处理消息  
				  tb.setProgress(msg.what - 1);
				}
			};
		// Sets the shared polling flag again after the room change cleared it.
		isGetSwitchStatus = true;
		Runnable runnable =new Runnable() {  
		 	   @Override  
		 	   public void run() {  
				while(isGetSwitchStatus && iv.getParent() != null)
				{	 
					try {
						Thread.sleep(800);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					// While this counter is above 0 the tick only counts down. When it reaches 0
					// it also clears the shared allAllow.
					if(iShowTime[0] > 0)
					{
						iShowTime[0]--;
						if(iShowTime[0] == 0)
						{
							allAllow = false;
						}
						continue;
					}
					Message msg=new Message();
					// PIC indexes the status array filled by zensatraService. A value outside that
					// array throws in this thread.
					msg.what=zensatraService.m_CtrlLightStates[devteamnum_PIC];
					// Posted every 800 ms, so a level the user drags to is replaced by the polled
					// state at the next tick.
					handler.sendMessage(msg); 
				}
		 	 }  
		 	  };  
		
		new Thread(runnable).start(); // 开始获取可调灯状态的线程
	}
	 /*****************可调灯dd end**********************/
}
