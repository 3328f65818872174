/*
 * Runs an air-conditioning control screen. A floor spinner and a room spinner, both filled from
 * ConfigDB, pick a room; that room's stored sets become ten labelled buttons plus thirteen
 * seek-bar positions (16 to 28 ℃), and choosing one sends the set's number through
 * ZensatraActivity.socket on a koThread. Choosing a floor calls initButton and then selRoom, and
 * choosing a room calls initButton and then getAirSetFromRoom, so the old labels and slots are
 * cleared before the new room's sets are written over them. On the 828G, 828U and 838G hardware
 * versions, a background thread posts a message every 800 ms, and a UI-thread handler writes the
 * chosen room's temperature and humidity from zensatraService onto the sensor button. The database
 * handle db is opened in onCreate and onResume and closed in onPause, and onDestroy ends the
 * polling loop.
 */
package com.Zensatra.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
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

public class AirconditioningActivity extends Activity {               
    /**
     * Built while the activity object is being constructed, with the activity as its context.
     * Every query here goes through this helper together with the handle held in db.
     */
    public ConfigDB mydb = new ConfigDB(this);
    
    protected int floorCount;
    protected int roomCount;
    
    protected int floorCountEx;
    protected int roomCountEx;
    
    protected int selectedFloor = 0;
    protected int selectedRoom = 0;
    
    /**
     * One slot per seek-bar position, 0 to 12. Each slot holds the NUM of the set stored for that
     * position, or 0 when the current room has none.
     */
    protected int temperature[] = new int[13];
    
    /**
     * Parallel arrays filled only by ShowTempHumDlg: roomsNumEx[i] is a room NUM and roomsEx[i] is
     * its name. They are used to put a name to each sensor's BELONG_ROOM.
     */
    protected int[] roomsNumEx;    
    protected String[] roomsEx;
    
    /**
     * rooms and roomsNum are parallel, so room-spinner position i shows rooms[i] and stands for
     * the database NUM roomsNum[i]. floors and floorsNum work the same way for the floor spinner.
     */
    protected String[] rooms;
    protected String[] floors;
    protected String[] floorsEx;
    
    protected int[] roomsNum;
    protected int[] floorsNum;
    protected int[] floorsNumEx;    
    
    protected SeekBar seekBar;
    
    protected RelativeLayout rl;    
    protected Handler mHandler;
    
    protected Tools tools;    
    
    protected static int viewId = 0;
    
    static boolean allAllow = false;
    
    protected Spinner SpinnerFloor;
    protected Spinner SpinnerRoom;
    
    /**
     * Filled by btnChangeImage with a touch listener that swaps button backgrounds. Nothing in
     * this class attaches it to a view.
     */
    protected View.OnTouchListener listen1;
    
    private Button TempButton;
    private SQLiteDatabase db = null;
    private List<Map<String, Object>> mData;
    private List<Button> buttons = new ArrayList<>();
 
    /**
     * Written on the UI thread in onCreate and onDestroy and read by the polling thread. Because
     * it is volatile, the loop sees the cleared value on its next check.
     */
    volatile boolean bTempThread = true;
    /**
     * Looks up a string resource by id and returns it after passing it through Tools.CL. Every
     * label, prompt and toast text in this class comes from here.
     */
    String CL( int id){
    	 String str=getResources().getString(id);
    	 return Tools.CL(str);
   }     
   
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tools.isHaveChinese picks between the two layouts. Both layouts must define the same
        // view ids, because every findViewById below assumes them.
        if(Tools.isHaveChinese()){
      	  setContentView(R.layout.airconditioning2);
        }else{
      	  setContentView(R.layout.airconditioning2en);
        }
        // db must be open before the floor query below and before any spinner handler runs.
        // onResume opens it again after every onPause.
        db = mydb.getReadableDatabase();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,     WindowManager.LayoutParams.FLAG_FULLSCREEN);
        rl = (RelativeLayout)findViewById(R.id.rl);           
        initButton();
        seekBar = (SeekBar)findViewById(R.id.seekBar1);
        // A maximum of 12 gives 13 positions, 0 to 12, which matches the length of temperature.
        // onProgressChanged shows each position as progress plus 16, for example 0 as 16℃ and 12
        // as 28℃.
        seekBar.setMax(12);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        temperature = new int[13];
        bTempThread = true;
        TempButton = (Button)findViewById(R.id.temphum);
        // mHandler is created only inside this branch. The room listener in selRoom sends to
        // mHandler only behind the same three-version test, so the two checks must be kept
        // identical or a send will hit a null handler.
        if(ZensatraActivity.hardVer.equals("828G")||ZensatraActivity.hardVer.equals("828U")||ZensatraActivity.hardVer.equals("838G")){
        	    TempButton.setOnClickListener(new View.OnClickListener() {
		        	public void onClick(View arg0) {
		        		ShowTempHumDlg();
		        	}		       	
		            });		                      
		            // Created on the UI thread, so handleMessage runs there and may set button
		            // text. It ignores msg.what and redraws the button from iTempIndex each time
		            // it is called.
		            mHandler = new Handler() { 		            	
						public void handleMessage(Message msg) { 
							int iZF = 0;
							boolean isTempValid = false;
							boolean isHumValid = false;		                    
							byte tempvalue = 0;
							byte humvalue = 0;
		                    // -1 means the chosen room has no sensor row; both the floor listener
		                    // and the room listener set that value. Only 0 to 7 come from the
		                    // sensor lookup.
		                    if(iTempIndex >= 0){
		                        if(zensatraService.TempInfo[iTempIndex][0] == 1){
		                        	isTempValid = true;
		                    		// The high bit of the stored byte selects the sign. When it is
		                    		// set the value is shown as is; when it is clear a minus is
		                    		// put in front. For example 0x99 gives 25℃ and 0x05 gives -5℃.
		                    		byte byteZf = (byte) (zensatraService.TempInfo[iTempIndex][1]&0x80) ;
		                    		if (byteZf == 0){
		                    			iZF = 0;
		                    		}else{
		                    			iZF = 1;
		                    		}
		                    		// The low seven bits carry the magnitude, so the shown number
		                    		// is in the range 0 to 127.
		                    		tempvalue = (byte) (zensatraService.TempInfo[iTempIndex][1]&0x7f);
		                        }
		                        // HumInfo uses the same layout as TempInfo: element 0 equal to 1
		                        // marks the reading as valid, and element 1 is the value, copied
		                        // without masking.
		                        if(zensatraService.HumInfo[iTempIndex][0] == 1){
		                        	isHumValid = true;
		                        	humvalue = zensatraService.HumInfo[iTempIndex][1];
		                        }		                                                
		                        String temp_hum_str;
		                        // A missing reading still shows the label followed by ".℃" or
		                        // ".%", so the text keeps the same shape whether or not a value
		                        // arrived.
		                        if(isTempValid)
		                        {
		                        	if(iZF==1)
		                        		temp_hum_str = CL(R.string.air_temp) + tempvalue + "℃   ";
		                        	else
		                        		temp_hum_str = CL(R.string.air_temp) + "-" + tempvalue + "℃   ";
		                        }
		                        else
		                        	temp_hum_str = CL(R.string.air_temp) + ".℃   ";
		                        if(isHumValid)
		                        	temp_hum_str += CL(R.string.air_hum) + humvalue + "%";
		                        else
		                        	temp_hum_str += CL(R.string.air_hum) + ".%";
		                        TempButton.setText(temp_hum_str);		                        
		                    }else{
		                        TempButton.setText(CL(R.string.air_nosensor));
		                    }		                    
		                } 
		            };
		            // The poller only posts messages; mHandler is non-null here because it was
		            // assigned just above. The thread runs for as long as bTempThread stays true.
		            new Thread(new Runnable() { 

		                @Override 
		                public void run() { 
		                    // The thread posts a refresh every 800 ms until bTempThread is cleared
		                    // in onDestroy. It reads the shared sensor arrays only through the
		                    // handler.
		                    while(bTempThread){		                    
		                        try { 
		                            // The sleep comes first, so the first timed refresh arrives
		                            // 800 ms after start. An interrupt is only printed and the
		                            // loop goes on.
		                            Thread.sleep(800); 
		                        } catch (InterruptedException e1) { 
		                            e1.printStackTrace(); 
		                        }

		                        Message msg = new Message(); 
		                        msg.what = 0; 
		                        mHandler.sendMessage(msg); 
		                    } 

		                } 
		            }).start(); 
        } else {
        	 // INVISIBLE keeps the button's space in the layout. mHandler stays null on these
        	 // hardware versions.
        	 TempButton.setVisibility(View.INVISIBLE);
        }
        
        floorCount = 0;
        int floorId;

        Cursor cursor_selFloorFromDevName = null;
        try{
        	// Each floor row gives a NUM, which is the key passed to selRoom, and a NAME, which is
        	// shown in the spinner.
        	cursor_selFloorFromDevName = mydb.selFloorFromDevName(db);
        	if (cursor_selFloorFromDevName != null){
        		floorCount = cursor_selFloorFromDevName.getCount(); 
        	}
        	Log.d("debug", "查询到的楼层数量" + floorCount);

        	// With zero floors the floor spinner never gets an adapter or listener, so selRoom is
        	// never called and the room spinner stays empty.
        	if(floorCount != 0)
        	{
        		cursor_selFloorFromDevName.moveToFirst();
        		floors = new String[floorCount];
        		floorsNum = new int[floorCount];
        		for(int i = 0; i < floorCount; i++)
        		{
        			// The cursor is read strictly in order, one row per index, so floors[i] and
        			// floorsNum[i] always come from the same row.
        			floorId = cursor_selFloorFromDevName.getInt(cursor_selFloorFromDevName.getColumnIndex("NUM"));
        			floorsNum[i] = floorId;
        			floors[i] = cursor_selFloorFromDevName.getString(cursor_selFloorFromDevName.getColumnIndex("NAME"));

        			cursor_selFloorFromDevName.moveToNext();
        		}
        		Log.d("debug", "存在的楼层" + floors[0]);

        		SpinnerFloor = (Spinner)findViewById(R.id.spFloor);
        		SpinnerFloor.setPrompt(CL(R.string.selectfloor));
        		ArrayAdapter<String> array_adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,floors);
        		array_adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        		SpinnerFloor.setAdapter(array_adapter);//添加到Spinner中
        		SpinnerFloor.getBaseline();
        		// The floor listener is attached after the first item is selected. The spinner
        		// reports its initial selection once it is laid out, so the first floor's rooms
        		// load without a tap.
        		SpinnerFloor.setSelection(0);
        		SpinnerFloor.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){


        			public void onItemSelected(AdapterView<?> parent, View view,
        					int position, long id) {
        				initButton();
        				Spinner tmpSpr = (Spinner)parent;  		               
        				// ArrayAdapter uses the position as the item id, so this value is the
        				// index into floorsNum.
        				selectedFloor = (int)tmpSpr.getSelectedItemId();
        				Log.d("楼层id", String.valueOf(floorsNum[selectedFloor]));
        				// Clearing the sensor slot means the handler shows "no sensor" until a
        				// room with a sensor row is chosen on the new floor.
        				iTempIndex = -1;
        				// Passes the floor's database NUM, not its spinner position. For example,
        				// position 1 with floorsNum {3, 7} queries floor 7.
        				AirconditioningActivity.this.selRoom(floorsNum[selectedFloor]);
        			}


        			public void onNothingSelected(AdapterView<?> parent) {	}

        		});//绑定到Spinner
        		SpinnerFloor.setVisibility(View.VISIBLE);

        	}
        	else
        	{
        		Log.e("ERROR", "没有查到楼层信息");
        	}
        	cursor_selFloorFromDevName.close();
        }catch (Exception e) {
        	e.printStackTrace();
        }finally{
        	   if (cursor_selFloorFromDevName != null) cursor_selFloorFromDevName.close();
        }                
    }
    
    /**
     * Only builds the touch listener and stores it in listen1; the return value is always 0. Each
     * of button1 to button10 gets its own pair of background drawables, one for pressed and one
     * for released.
     */
    public int btnChangeImage(){
                        
            listen1 = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {                                    
                    //若按下
                    if(event.getAction() == MotionEvent.ACTION_DOWN)
                    {                                  
                        // On a press, each button switches to the drawable whose name ends in 1.
                        // For example button1 goes from air13 to air131.
                        switch (v.getId()) {
                        case R.id.button1:
                            v.setBackgroundResource(R.drawable.air131);
                            break;
                        case R.id.button2:
                            v.setBackgroundResource(R.drawable.air141);
                            break;
                        case R.id.button3:
                            v.setBackgroundResource(R.drawable.air151);
                            break;
                        case R.id.button4:
                            v.setBackgroundResource(R.drawable.air161);
                            break;
                        case R.id.button5:
                            v.setBackgroundResource(R.drawable.air171);
                            break;
                        case R.id.button6:
                            v.setBackgroundResource(R.drawable.air181);
                            break;
                        case R.id.button7:
                            v.setBackgroundResource(R.drawable.air191);
                            break;
                        case R.id.button8:
                            v.setBackgroundResource(R.drawable.air201);
                            break;
                        case R.id.button9:
                            v.setBackgroundResource(R.drawable.air211);
                            break;
                        case R.id.button10:
                            v.setBackgroundResource(R.drawable.air221);
                            break;
                        }
                                            
                    }
                    
                    //若松开
                    if(event.getAction() == MotionEvent.ACTION_UP)
                    {     
                        // On release, each button goes back to its plain drawable. Ids outside
                        // button1 to button10 are left unchanged.
                        switch (v.getId()) 
                        {
                            case R.id.button1:
                                    v.setBackgroundResource(R.drawable.air13);
                                    break;
                            case R.id.button2:
                                    v.setBackgroundResource(R.drawable.air14);
                                    break;
                            case R.id.button3:
                                    v.setBackgroundResource(R.drawable.air15);
                                    break;
                            case R.id.button4:
                                    v.setBackgroundResource(R.drawable.air16);
                                    break;
                            case R.id.button5:
                                    v.setBackgroundResource(R.drawable.air17);
                                    break;
                            case R.id.button6:
                                    v.setBackgroundResource(R.drawable.air18);
                                    break;
                            case R.id.button7:
                                    v.setBackgroundResource(R.drawable.air19);
                                    break;
                            case R.id.button8:
                                    v.setBackgroundResource(R.drawable.air20);
                                    break;
                            case R.id.button9:
                                    v.setBackgroundResource(R.drawable.air21);
                                    break;
                            case R.id.button10:
                                    v.setBackgroundResource(R.drawable.air22);
                                    break;    
                        }                        
                    }                    
                    // Returning true consumes the touch, so a view using this listener also skips
                    // its own onTouchEvent, and its click listener would not fire.
                    return true;
                }                
            };
            
            return 0;
    }
    
    /**
     * Shows the temphumdlg layout with an OK button, without filling in any of its rows.
     * ShowTempHumDlg is the variant that fills the table.
     */
    private void ShowTempHum(){
    	
    	LayoutInflater factory = LayoutInflater.from(AirconditioningActivity.this);
        final View textEntryView = factory.inflate(R.layout.temphumdlg, null);
    	AlertDialog dlg = new AlertDialog.Builder(AirconditioningActivity.this).setTitle(CL(R.string.air_temphum)).setView(textEntryView)
    	.setPositiveButton(CL(R.string.ol_OK),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {}}).create();
    	dlg.show();
    }
    
    /**
     * Fills the room spinner for one floor's database NUM and attaches the room listener. A floor
     * without rooms gets a single placeholder entry instead. It always returns 0, and any
     * exception is printed and swallowed.
     */
    public int selRoom(int floorId){

    	Log.d("start selRom","floorId:"+String.valueOf(floorId));
        roomCount = 0;
        int roomId;
        Cursor cursor_selRoomFromDevName = null;                                        
        try{                        
        	// Queries by the floor's NUM. The result supplies the NUM and NAME for each room, the
        	// same columns as the floor query.
        	cursor_selRoomFromDevName = mydb.selRoomFromDevName(db,floorId);
        	if (cursor_selRoomFromDevName != null) {
        		roomCount = cursor_selRoomFromDevName.getCount();  
        	}
        	// A floor with rooms gets real entries and a listener that loads sets. An empty floor
        	// falls to the placeholder branch below.
        	if(roomCount != 0)
        	{                            
        		cursor_selRoomFromDevName.moveToFirst(); 
        		rooms = new String[roomCount];
        		roomsNum = new int[roomCount];
        		for(int i = 0; i < roomCount; i++)   
        		{
        			roomId = cursor_selRoomFromDevName.getInt(cursor_selRoomFromDevName.getColumnIndex("NUM"));                            
        			roomsNum[i] = roomId;//获得房间的id  		                   
        			rooms[i] = cursor_selRoomFromDevName.getString(cursor_selRoomFromDevName.getColumnIndex("NAME")); 
        			cursor_selRoomFromDevName.moveToNext();
        		}
        		SpinnerRoom = (Spinner)findViewById(R.id.spRoom);
        		SpinnerRoom.setPrompt(CL(R.string.selectroom));
        		SpinnerRoom = (Spinner)findViewById(R.id.spRoom);
        		ArrayAdapter<String> array_adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,rooms);
        		array_adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        		SpinnerRoom.setAdapter(array_adapter);
        		SpinnerRoom.getBaseline();
        		SpinnerRoom.setSelection(0);  
        		SpinnerRoom.setVisibility(View.VISIBLE);
        		// Replacing the listener on every floor change means the handler always reads the
        		// rooms and roomsNum arrays that were built in this call.
        		SpinnerRoom.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
        		{                                
        			public void onItemSelected(AdapterView<?> parent, View view,
        					int position, long id) {
        				initButton();
        				Spinner tmpSpr = (Spinner)parent;  		               
        				// The item id equals the position here as well, so it indexes roomsNum.
        				selectedRoom = (int)tmpSpr.getSelectedItemId();
        				Log.d("房间id", String.valueOf(roomsNum[selectedRoom]));
        				                                    
        				// initButton has just cleared the buttons and the temperature slots, so
        				// this call fills in only the sets that belong to the newly chosen room.
        				AirconditioningActivity.this.getAirSetFromRoom(roomsNum[selectedRoom]);
        				if(ZensatraActivity.hardVer.equals("828G")||ZensatraActivity.hardVer.equals("828U")||ZensatraActivity.hardVer.equals("838G"))
        				{
            				// The label is reset before the lookup, so a room without a sensor
            				// never keeps the previous room's reading.
            				AirconditioningActivity.this.TempButton.setText(CL(R.string.air_nosensor));
            				// A sensor row is matched to the room by the room's NUM. Only the
            				// first matching row is used.
            				Cursor 	FindTempIndexCousor = mydb.selTempIndexFormmRoomID(db,roomsNum[selectedRoom]);
            				int TempCount=0;
            				if (FindTempIndexCousor != null) {
            	        		TempCount = FindTempIndexCousor.getCount();              		
            	        		}                						
            						if(TempCount>0){
            							FindTempIndexCousor.moveToFirst();
            							// Sensor _IDs 81 to 88 map to slots 0 to 7 of
            							// zensatraService.TempInfo and HumInfo, so _ID 83 gives
            							// index 2. A room without a sensor row sets -1, which the
            							// handler shows as "no sensor".
            							iTempIndex = FindTempIndexCousor.getInt(FindTempIndexCousor.getColumnIndex("_ID"))-81;
            						}
            						else
            							iTempIndex = -1;
            						FindTempIndexCousor.close();
            	            		// Posts a refresh straight away so the new room's reading
            	            		// appears without waiting up to 800 ms for the poller.
            	            		Message msg = new Message(); 
            	        	        msg.what = 0; 
            	        	        mHandler.sendMessage(msg); 
            				}
            				
        		}
        		public void onNothingSelected(AdapterView<?> parent) {
        		}
        		});//绑定房间到Spinner
        		SpinnerRoom.setVisibility(View.VISIBLE);
        	}
        	else
        	{
        		Log.e("ERROR", "没有查到房间信息");
        		// The placeholder keeps the spinner non-empty. roomsNum[0] is 0 so the listener's
        		// lookup stays inside the array.
        		rooms = new String[1];               
        		rooms[0] =CL(R.string.air_noroom);
        		roomsNum = new int[1]; 
        		roomsNum[0] = 0;
        		SpinnerRoom = (Spinner)findViewById(R.id.spRoom);
                SpinnerRoom.setPrompt(CL(R.string.selectroom));
                  
        		SpinnerRoom = (Spinner)findViewById(R.id.spRoom);
        		ArrayAdapter<String> array_adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,rooms);
        		array_adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        		SpinnerRoom.setAdapter(array_adapter);
        		SpinnerRoom.getBaseline();
        		SpinnerRoom.setSelection(0);  
        		SpinnerRoom.setVisibility(View.VISIBLE);
        		// The placeholder listener only shows the "no room" toast. It never loads sets, so
        		// the buttons stay as initButton left them.
        		SpinnerRoom.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
        		{                                
        			public void onItemSelected(AdapterView<?> parent, View view,
        					int position, long id) {
        				Spinner tmpSpr = (Spinner)parent;  		               
        				selectedRoom = (int)tmpSpr.getSelectedItemId();
        				Log.d("房间id", String.valueOf(roomsNum[selectedRoom]));
        				Toast.makeText(AirconditioningActivity.this, CL(R.string.air_noroom), Toast.LENGTH_SHORT).show();
        			}
        		public void onNothingSelected(AdapterView<?> parent) {
        		}
        		});//绑定房间到Spinner
        		
        		
        		SpinnerRoom.setVisibility(View.VISIBLE);
        	}
        		Log.d("end selRom","floorId:"+String.valueOf(floorId));
        		
        }
        catch (Exception e) {  
        	e.printStackTrace();           
        }
        finally{
        	if (cursor_selRoomFromDevName != null) cursor_selRoomFromDevName.close(); 		              		    
        }		   
    	return 0;
    }
    
    
   /**
    * Resets all ten set buttons, ids 13..22, to the "not set" label, with a click that only shows
    * a toast, and empties the temperature slots. The room's sets are then filled in over this.
    */
   public void initButton(){
	   // A new zeroed array makes every seek-bar position read 0, so stopping the slider shows the
	   // "not set" toast until this room's sets are loaded.
	   temperature = new int[13];
	   for(int i=13;i<=22;i++){
	       Button button = (Button) findViewById(getButtonId(i));
	       // The leading newline pushes the label down within the button; getAirSetFromRoom uses
	       // the same prefix for set names.
	       button.setText("\n" + CL(R.string.air_noset));
	       button.setTextColor(getResources().getColor(R.color.white));
	       button.setTextSize(24);
	       button.setOnClickListener(new View.OnClickListener() {
               public void onClick(View arg0) {
                   try{                                             
                       Toast.makeText(getApplicationContext(), CL(R.string.air_noset1), Toast.LENGTH_SHORT).show();
                   }catch (Exception e) {
                       e.printStackTrace();
                   }      
               }
           });
	   }
	   
   }
    
    /**
     * Writes the room's stored sets onto the UI in one pass over the query. BELONG_ROOM 13 to 22
     * labels a button, and any other value is used as a seek-bar slot index. It always returns 0.
     */
    public int getAirSetFromRoom(int roomId){
    	Cursor cursor_selTvFromRoom = null;
    	try {    		
    		int outputSetsCount = 0;
			// Rows are selected by room NUM with 253 as the third argument. Each row supplies
			// BELONG_ROOM, NAME and NUM.
			cursor_selTvFromRoom = mydb.selTvFromRoom(db,roomId,253);
			
            if (cursor_selTvFromRoom != null) {
            	outputSetsCount = cursor_selTvFromRoom.getCount();  
    		}                               
			if(outputSetsCount!=0){ //获取设置成功
				cursor_selTvFromRoom.moveToFirst();
				// The loop relies on isLast to end. A non-zero count guarantees that moveToFirst
				// has put the cursor on a row.
				while(true){
		            int tmpId = cursor_selTvFromRoom.getInt(cursor_selTvFromRoom.getColumnIndex("BELONG_ROOM"));
		            // BELONG_ROOM values 13..22 map one to one onto button1..button10 via getButtonId.
		            // Each of those buttons gets the set's name and sends its NUM when clicked.
		            if(tmpId>=13&&tmpId<=22){
		                Button button = (Button) findViewById(getButtonId(tmpId));
		                button.setText("\n" + cursor_selTvFromRoom.getString(cursor_selTvFromRoom.getColumnIndex("NAME")));    
		                button.setTextColor(getResources().getColor(R.color.white));
		                button.setTextSize(24);		                
                        // tmpNo is copied per row, so each button sends its own set's NUM and not
                        // the last one read.
                        int tmpNo = cursor_selTvFromRoom.getInt(cursor_selTvFromRoom.getColumnIndex("NUM"));
                        button.setOnClickListener(new View.OnClickListener() {
			                public void onClick(View arg0) {
			                    try {
		                            new koThread(tmpNo).start();
		                        } catch (Exception e) {
		                            e.printStackTrace();
		                        }     
			                }
			            });
		            }else{		                
		                // Other BELONG_ROOM values index temperature directly, which matches the
		                // seek-bar position. For example BELONG_ROOM 4 with NUM 35 means that
		                // releasing the slider at 20℃ sends 35.
		                temperature[tmpId] = cursor_selTvFromRoom.getInt(cursor_selTvFromRoom.getColumnIndex("NUM"));
		            }		            		                    
		            // Checking isLast before moveToNext stops the loop on the final row without
		            // stepping past it.
		            if (cursor_selTvFromRoom.isLast()) break;
		            	cursor_selTvFromRoom.moveToNext();
				}				
			}
			else{
				Log.e("ERROR", roomId + "房间里面没有输出设备");
			}				
	    }
    	catch (Exception e) {  
        	e.printStackTrace();  
        	
        }
    	
    	finally{
    		if (cursor_selTvFromRoom != null) cursor_selTvFromRoom.close();                         
    	} 
    	return 0;
    }
       
    /**
     * Maps a set slot to its button id: 13 goes to button1, and so on one for one up to 22, which
     * goes to button10. For example 17 gives button5.
     */
    public int getButtonId(int num){
        int tmp = 0;
        switch(num){
        case 13:
            tmp = R.id.button1;
            break;
        case 14:
            tmp = R.id.button2;
            break;
        case 15:
            tmp = R.id.button3;
            break;
        case 16:
            tmp = R.id.button4;
            break;
        case 17:
            tmp = R.id.button5;
            break;
        case 18:
            tmp = R.id.button6;
            break;
        case 19:
            tmp = R.id.button7;
            break;
        case 20:
            tmp = R.id.button8;
            break;
        case 21:
            tmp = R.id.button9;
            break;
        case 22:
            tmp = R.id.button10;
            break;
        }    
        // Any number outside 13 to 22 returns 0, which matches no view. Callers pass only values
        // in that range.
        return tmp;
    }

	/**
	 * Builds an eight-row table of room name, temperature and humidity from every sensor row plus
	 * the live values in zensatraService, then shows it in a dialog.
	 */
	private void ShowTempHumDlg(){
		 LayoutInflater factory = LayoutInflater.from(AirconditioningActivity.this);
         final View textEntryView = factory.inflate(R.layout.temphumdlg, null);
         
         // Index k in these three arrays is sensor slot k, that is sensor _ID 81 + k, and it is
         // the same slot used in zensatraService.TempInfo and HumInfo.
         TextView[] RoomView = new TextView[8];
         TextView[] TempView  = new TextView[8];
         TextView[] HumView = new TextView[8];
             RoomView[0] = (TextView) textEntryView.findViewById(R.id.textView2);
             RoomView[1] = (TextView) textEntryView.findViewById(R.id.textView3);
             RoomView[2] = (TextView) textEntryView.findViewById(R.id.textView4);
             RoomView[3] = (TextView) textEntryView.findViewById(R.id.textView5);
             RoomView[4] = (TextView) textEntryView.findViewById(R.id.textView6);
             RoomView[5] = (TextView) textEntryView.findViewById(R.id.textView7);
             RoomView[6] = (TextView) textEntryView.findViewById(R.id.textView8);
             RoomView[7] = (TextView) textEntryView.findViewById(R.id.textView9);
             
             TempView[0] = (TextView) textEntryView.findViewById(R.id.textView22);
             TempView[1] = (TextView) textEntryView.findViewById(R.id.textView23);
             TempView[2] = (TextView) textEntryView.findViewById(R.id.textView24);
             TempView[3] = (TextView) textEntryView.findViewById(R.id.textView25);
             TempView[4] = (TextView) textEntryView.findViewById(R.id.textView26);
             TempView[5] = (TextView) textEntryView.findViewById(R.id.textView27);
             TempView[6] = (TextView) textEntryView.findViewById(R.id.textView28);
             TempView[7] = (TextView) textEntryView.findViewById(R.id.textView29);
             
             HumView[0] = (TextView) textEntryView.findViewById(R.id.textView32);
             HumView[1] = (TextView) textEntryView.findViewById(R.id.textView33);
             HumView[2] = (TextView) textEntryView.findViewById(R.id.textView34);
             HumView[3] = (TextView) textEntryView.findViewById(R.id.textView35);
             HumView[4] = (TextView) textEntryView.findViewById(R.id.textView36);
             HumView[5] = (TextView) textEntryView.findViewById(R.id.textView37);
             HumView[6] = (TextView) textEntryView.findViewById(R.id.textView38);
             HumView[7] = (TextView) textEntryView.findViewById(R.id.textView39);
             
             
             // Loads every room's NUM and NAME so that each sensor's BELONG_ROOM can be turned
             // into a room name below.
             Cursor cursor_selRoomFromDevName = mydb.selAllRoomName(db);             
             if (cursor_selRoomFromDevName != null) {
        		roomCountEx = cursor_selRoomFromDevName.getCount();  
             }
               Log.d("debug", "查询到的楼层数量dddd" + roomCountEx);
               
             if(roomCountEx != 0)
             {                            
                 cursor_selRoomFromDevName.moveToFirst();                         
                 roomsNumEx = new int[roomCountEx];                         
                 roomsEx = new String[roomCountEx];                 
                 
                 for(int i = 0; i < roomCountEx; i++)   
                 {
                	 
                     int value = cursor_selRoomFromDevName.getInt(cursor_selRoomFromDevName.getColumnIndex("NUM"));                   
                     Log.d("ddd", "dfdf"+value+"f"+i);
                     roomsNumEx[i] = value;
                     roomsEx[i] = cursor_selRoomFromDevName.getString(cursor_selRoomFromDevName.getColumnIndex("NAME"));                     
                     Log.e("ERROR", "没有查到楼层信息" + roomsNumEx[i] + roomsEx[i]);
                     
                     // isLast ends the loop on the final row, so the cursor is never moved past
                     // it.
                     if(cursor_selRoomFromDevName.isLast()) break;
                     cursor_selRoomFromDevName.moveToNext(); 
                 }
             }
             else
             {
                 Log.e("ERROR", "没有查到楼层信息dd");
             }
             cursor_selRoomFromDevName.close();
         
         int count = 0;
         // Each sensor row supplies _ID and BELONG_ROOM; the live readings come from
         // zensatraService, not from the database.
         Cursor cursor_selTempHumInfo = mydb.selTempHumInfo(db);
         
         if (cursor_selTempHumInfo != null) {
     		count = cursor_selTempHumInfo.getCount();  
          }
         
           if(count!=0){
        	 cursor_selTempHumInfo.moveToFirst();
        	 Log.e("ERROR", "没找到温度传感器dd" + count);
        	 
	   		   do{
	   			int iTempID = cursor_selTempHumInfo.getInt(cursor_selTempHumInfo.getColumnIndex("_ID"));
		        // Only _ID 81 to 88 are used, which keeps iTempID - 81 within the eight rows. For
		        // example _ID 85 fills row 4. Rows with any other _ID are skipped.
		        if(iTempID >80 &&iTempID < 89){
		        	boolean isTempValid = false;
		    		boolean isHumValid = false;
		    		int iZF = 0 ;
		    		int tempvalue = 0;
		    		int humvalue = 0;
		    		String floorRoomstr="";
		    		String TempStr = ".℃";
		    		String HumStr = ".%";
		    		
		    			int RoomID =cursor_selTempHumInfo.getInt(cursor_selTempHumInfo.getColumnIndex("BELONG_ROOM"));
		                             		         
                        // A linear search stops at the first room with a matching NUM. If no room
                        // matches, the name stays empty.
                        for(int i = 0; i < roomCountEx; i++)   
                        {
                        	
                           if(roomsNumEx[i]==RoomID){
                        	   floorRoomstr = roomsEx[i];
                        	   
                        	   break;
                           }		        	   
                        }
                        Log.d("cc", "roomid "+RoomID+"roomname"+floorRoomstr   +"  index  "+iTempID);
                        Log.e("ERROR", "没找到温度传感器dddd" + count);
		   				// Rows with no sensor row in the database keep whatever text the layout
		   				// defines.
		   				RoomView[iTempID-81].setText(floorRoomstr);
		   				
		    		// The reading is decoded the same way as in mHandler: bit 0x80 selects the
		    		// sign and the low seven bits give the magnitude.
		    		if(zensatraService.TempInfo[iTempID-81][0] == 1){
		    			isTempValid = true;
		    			byte byteZf = (byte) (zensatraService.TempInfo[iTempID-81][1]&0x80) ;
		    			if (byteZf == 0){
		    				iZF = 0;
		    			}else{
		    				iZF = 1;
		    			}
		    			tempvalue = zensatraService.TempInfo[iTempID-81][1]&0x7f;
		    		}
		    		if(zensatraService.HumInfo[iTempID-81][0] == 1){
		    			isHumValid = true;
		    			humvalue = zensatraService.HumInfo[iTempID-81][1];
		    		}
		    		
		                        if(isTempValid){
		                        	if(iZF==1){
		                        		// A set high bit shows the number as is, and a clear one
		                        		// puts a minus in front. For example 0x99 gives "25℃" and
		                        		// 0x05 gives "-5℃".
		                        		TempStr = (tempvalue + "℃   ");
		                        	}else{
		                        		TempStr = ("-" + tempvalue + "℃   ");
		                        	}
		                        	
		                        }
		                        
		                        if(isHumValid)
		                        	HumStr = (humvalue + "%");
		                        
		                        // A missing reading keeps the ".℃" or ".%" default, so each row
		                        // still shows a value column.
		                        TempView[iTempID-81].setText(TempStr);
		                        HumView[iTempID-81].setText(HumStr);		        
		        	
		     }		        
			}while(cursor_selTempHumInfo.moveToNext());	
	   		
           }else{
        	   Log.e("ERROR", "没找到温度传感器");
           }
		     if(cursor_selTempHumInfo!=null){
		    	   cursor_selTempHumInfo.close();
		     }	
         
         
       				// The OK button does nothing beyond closing the dialog. The table is a
       				// snapshot and does not refresh while it is open.
       				new AlertDialog.Builder(AirconditioningActivity.this).setTitle(CL(R.string.air_temphum)).setView(textEntryView)
                 .setPositiveButton(CL(R.string.ol_OK),new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int whichButton) {
                    	 
                     }
                 }).create().show();
	}
    
	/**
	 * Sensor slot 0 to 7 for the chosen room, or -1. It is written by both spinner listeners and
	 * read by mHandler, all on the UI thread.
	 */
	public int iTempIndex= -1;  //温度传感器序号
      /**
       * Sends one set number on a worker thread, so the socket call and the pause after it never
       * block the UI. A new thread is started for each button click or slider release.
       */
      public class koThread extends Thread{
	       
	       private int setNo = 0;
	       
	       public koThread(int setNo){
	           this.setNo = setNo;
	       }
	        
	       @Override
	       public void run() {
               // The shared tools field is reassigned on each run, from the worker thread.
               tools = new Tools();
               try {
	               // Builds a 12-byte "ko" command from the stored password and user. The set
	               // number then goes into its last byte.
	               byte[] inBuf = tools.getCommandBytes(ZensatraActivity.password, ZensatraActivity.user, "ko", 12);
	               Log.d("执行的设备编号：", String.valueOf(setNo));
	               // The cast keeps only the low 8 bits. For example 35 becomes 0x23, and 300
	               // would become 44.
	               inBuf[11] = (byte) setNo;
	               byte[] outBuf = new byte[6];
	               // A return value of 1 counts as success; anything else logs an error and shows
	               // no toast. outBuf receives up to 6 reply bytes.
	               if(ZensatraActivity.socket.Send(inBuf, outBuf) != 1){
	                   Log.e("ERROR", "执行失败");
	                   
	                   // Both outcomes hold the thread for 1300 ms. On success the toast appears
	                   // only after that pause.
	                   try {
	                       Thread.sleep(1300);
	                   } catch (InterruptedException e1) {
	                       e1.printStackTrace();
	                   }
	               }else{
	            	   try {
	                       Thread.sleep(1300);
	                   } catch (InterruptedException e1) {
	                       e1.printStackTrace();
	                   }
	                   // A Toast needs a Looper, which this worker thread lacks, so it is shown on
	                   // the UI thread.
	                   runOnUiThread(new Runnable() { public void run() {
	                	   Toast.makeText(AirconditioningActivity.this, CL(R.string.ko_ok), Toast.LENGTH_SHORT).show();
	                   }});
	               }
	           } catch (Exception e) {
	               e.printStackTrace();
	           }
	   }
	} 
    
    /**
     * The slider sends a set only when the drag ends. While dragging, it only updates the
     * temperature label.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener(){
     

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {  
            // The progress value indexes the slot array directly. For example progress 6, shown as
            // 22℃, sends temperature[6] if that slot is non-zero.
            int currentNum = AirconditioningActivity.this.temperature[seekBar.getProgress()];
            // 0 marks an empty slot. A set whose NUM is really 0 would therefore be treated as not
            // set.
            if(currentNum != 0){
                try {
                    new koThread(currentNum).start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                Toast.makeText(getApplicationContext(), CL(R.string.air_noset), Toast.LENGTH_SHORT).show();
                Log.e("ERROE", "没有找到这个温度值");
            }
                        
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}
           
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {            
             TextView textview=(TextView)findViewById(R.id.temp);             
             // Shows the position as a temperature: 0 gives 16℃ and 12 gives 28℃.
             textview.setText((seekBar.getProgress()+16)+"℃");
            }

    };
    
    /**
     * Lays out the floor and room labels and spinners in one row at the top, starting 340/1600 of
     * the screen width from the left. It requires these views to sit in an AbsoluteLayout.
     */
    protected void setInterface(){  

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        Log.d("debug", "屏幕尺寸："+screenWidth+"*"+screenHeight);  
        // With integer math, a 1280-pixel-wide screen gives 1280*340/1600 = 272. The label then
        // sits at 272, the floor spinner at 352, the second label at 502 and the room spinner at
        // 582.
        int x = screenWidth*340/1600;
        int y = 0;

        // Widths are fixed pixels (80 for labels, 150 for spinners) and every height is 50. Each x
        // step adds the width of the view before it, so the four views sit edge to edge.
        AbsoluteLayout.LayoutParams lp1 = new AbsoluteLayout.LayoutParams(80, 50, 0, 0);
        TextView tv1 = (TextView)findViewById(R.id.textView1);
        lp1.x = x;  
        lp1.y = y;  
        tv1.setLayoutParams(lp1);

        AbsoluteLayout.LayoutParams lp2 = new AbsoluteLayout.LayoutParams(150, 50, 0, 0);
        Spinner tv2 = (Spinner)findViewById(R.id.spFloor);
        x = x + 80;
        lp2.x = x;  
        lp2.y = y;  
        tv2.setLayoutParams(lp2);

        AbsoluteLayout.LayoutParams lp3 = new AbsoluteLayout.LayoutParams(80, 50, 0, 0);
        TextView tv3 = (TextView)findViewById(R.id.textView2);
        x = x + 150;
        lp3.x = x;  
        lp3.y = y;  
        tv3.setLayoutParams(lp3);

        AbsoluteLayout.LayoutParams lp4 = new AbsoluteLayout.LayoutParams(150, 50, 0, 0);
        Spinner tv4 = (Spinner)findViewById(R.id.spRoom);
        x = x + 80;
        lp4.x = x;  
        lp4.y = y;          
        tv4.setLayoutParams(lp4);      

    }
    
	@Override
	public void onResume() {
		super.onResume();
		// This registers the activity as the current foreground one and reopens the database.
		// onPause clears the registration and closes the database again.
		ZensatraActivity.tmpactivity = this;
		db = mydb.getReadableDatabase();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		ZensatraActivity.tmpactivity = null;
		// Closes the handle used by every query. Spinner listeners and dialogs that query db are
		// only expected to run between onResume and onPause.
		db.close();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the flag ends the polling loop after its current sleep.
		bTempThread = false;
	}

    public boolean bKoRun = false;
    public boolean bTEmpRun = false;
}
