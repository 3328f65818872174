/*
 * Login screen of an Android client for a networked controller. It restores saved connection
 * settings from a local SQLite config database, validates what the user types and hands the values
 * to a LoginThread. That thread connects over SocketMcu, checks the password and hardware
 * identity, and then copies the controller's configuration tables into local tables, downloading
 * only the tables whose version numbers changed. A Handler on the main thread receives small
 * integer codes from the worker threads and turns them into dialogs, toasts and list refreshes.
 * After a successful login the activity starts a background service and the navigation screen,
 * while polling threads write alarm, switch, temperature, humidity and light states into static
 * arrays of that service. Static fields hold the login values and the sockets so that the threads
 * and other screens share them.
 */
package com.Zensatra.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.Zensatra.database.ConfigDB;
import com.Zensatra.service.zensatraService;
import com.Zensatra.update.UpdateManager;
import com.Zensatra.util.StringUtil;
import com.Zensatra.util.Tools;
import com.obsaTix.R;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class ZensatraActivity extends Activity{
	
//数据库
	protected ConfigDB mydb = null;
	/**
	 * Both handles come from the same ConfigDB helper opened in onCreate; most queries go through
	 * rdb and every insert, update and delete goes through wdb.
	 */
	private SQLiteDatabase wdb  = null;
	private	SQLiteDatabase rdb = null;

	private	Spinner spinner;
	private	Spinner userSpinner;
	private AutoCompleteTextView IPtextView;
	private List<String> IPs;
	private EditText portEdit;
	private EditText pwdEdit;
	private CheckBox cbAutoLogin;
	private  CheckBox cbRemember;
	private static CheckBox cbDownload;
	private Button loginOk;
	private Button loginCancel;
	public 	int IPCount;
	private ArrayAdapter adapter;
	
	/**
	 * Guards startLogin against starting a second LoginThread; it is set there and cleared only by
	 * the handler's error codes 1 to 4.
	 */
	protected static boolean isLoging = false;
	public static 	 boolean allowAlarm = false;
	protected static boolean isClicked = false;
	
	/**
	 * For both flags 0 means the box is checked (remember the password, log in automatically) and
	 * 1 means unchecked, matching the REMEMBER and AUTOLOGIN columns read in initLogin.
	 */
	public static int iRemember;
	public static int iAotoLogin;	
	/**
	 * The last login values that passed validation, with the password already padded to eight
	 * characters; the download and alarm code builds its commands from these statics rather than
	 * from the text fields.
	 */
	public static 	 String ip;
	public static 	 int port;
	public static 	 String password;
	public static 	 int user;
	/**
	 * Hardware version and ID first come from the stored config and are replaced by what the
	 * controller reports at login; a mismatch between the two forces a full table download, and
	 * DownloadIndex1 compares the version with fixed model strings.
	 */
	public static  String hardVer;	
	public static  String hardId;
	/**
	 * socket carries the login, the downloads and the polling; socketEx is a second connection
	 * that GetAlarmInfoThreadEx opens on the same host at port plus 123. close() shuts both.
	 */
	public static SocketMcu socket;
	public static SocketMcu socketEx;
	int stringid = 0;
	
	/**
	 * Looks up a string resource and returns it after passing it through Tools.CL; every
	 * user-facing text in the dialogs, toasts and notifications goes through here.
	 */
	String CL(int id)
	{
    	String str = getResources().getString(id);

    	return Tools.CL(str);		
	}

	
	protected ProgressDialog progressDialog;
	/**
	 * Cancel button of the login progress dialog. It only raises stopDownload, which the index
	 * loops check between entries and DataDownload turns into -2, so a table that is already
	 * downloading finishes before the stop takes effect.
	 */
	protected class progressDialogListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface arg0, int arg1) {
			stopDownload = true;		
			progressDialog.dismiss();
		}
	}
	
	/** Called when the activity is first created. */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Layout and spinner labels both depend on Tools.isHaveChinese, so the two layouts must
		// define the same view IDs for the lookups below to work.
		if(Tools.isHaveChinese())
			setContentView(R.layout.main2);
		else
			setContentView(R.layout.main2en);
		tmpactivity = null;
		
		// Clears the 8 by 2 temperature and humidity tables. Column 0 becomes 1 once a reading for
		// that sensor arrives and column 1 holds the reading, as GetAlarmInfoThreadEx writes them.
		for(int i=0;i<8;i++){
    		for(int j=0;j<2;j++){
    		zensatraService.TempInfo[i][j] = 0;
    		zensatraService.HumInfo[i][j] = 0;}}
		tmpstr= CL(R.string.soft_update_title);
	try{
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);	
				bInt = new byte[2];
	
				// The database, the handler and the spinner are set up before initLogin because
				// initLogin may start an automatic login. That login reads the spinner's selected
				// user, and its thread writes through wdb and posts to mHandler.
				mydb = new ConfigDB(getApplicationContext());
				rdb = mydb.getReadableDatabase();	
				wdb = mydb.getWritableDatabase();			
				msg = new Message();
				handleMsg();	
				notifyAction();
				
				spinner = (Spinner) findViewById(R.id.spinner1);
				if(Tools.isHaveChinese())
					adapter = ArrayAdapter.createFromResource(this, R.array.users, android.R.layout.simple_spinner_item);
				else
					adapter = ArrayAdapter.createFromResource(this, R.array.usersEn, android.R.layout.simple_spinner_item);
				adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
			
				spinner.setAdapter(adapter);
				spinner.setOnItemSelectedListener(new SpinnerXMLSelectedListener());
				spinner.setVisibility(View.VISIBLE);
				
				//登入页面的初始化
				initLogin();
				
			}
			catch(Exception e){
				// Any failure during setup is only printed; the activity stays open with whatever
				// had been initialised.
				e.printStackTrace();
			}
	}
	

	
	public  NotificationManager notificationManager;
	/**
	 * Posts a notification whose tap reopens this activity through a PendingIntent built from the
	 * launching intent. notifyActionEx posts under the same notification ID, so each call replaces
	 * the other's notification instead of adding one, and close() removes it with cancelAll.
	 */
	public void notifyAction()
	{
		// 定义NotificationManager
		String ns = Context.NOTIFICATION_SERVICE;
		notificationManager = (NotificationManager) getSystemService(ns);

		// 定义通知栏展现的内容信息
		int icon = R.drawable.icon;
		CharSequence tickerText = CL(R.string.ol_Connting);
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);

		// 定义下拉通知栏时要展现的内容信息
		Context context = this;
		CharSequence contentTitle = getResources().getString(R.string.app_name);
		CharSequence contentText = "";
		Intent notificationIntent = getIntent();
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		
		notification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);
		
		// 用notificationManager的notify方法通知用户生成标题栏消息通知
		notificationManager.notify(R.id.zensatra_service_id, notification);
	}
	
	public void notifyActionEx()
	{
		// 定义NotificationManager
		String ns = Context.NOTIFICATION_SERVICE;
		notificationManager = (NotificationManager) getSystemService(ns);

		// 定义通知栏展现的内容信息
		int icon = R.drawable.icon;
		CharSequence tickerText = CL(R.string.conting);
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);

		// 定义下拉通知栏时要展现的内容信息
		Context context = this;
		CharSequence contentTitle = CL(R.string.ol_NetErr1);
		CharSequence contentText = "";
		Intent notificationIntent = getIntent();
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		
		notification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);
		
		// 用notificationManager的notify方法通知用户生成标题栏消息通知
		notificationManager.notify(R.id.zensatra_service_id, notification);
	}
	
	protected Message msg;
	public  Handler mHandler ;
	protected boolean alarmthreadrun=false;

	/**
	 * Set while an alarm dialog is on screen; alarm messages that arrive in that time are dropped,
	 * not queued, and the flag clears only when the user presses OK.
	 */
	protected boolean alerting=false;
	
	/**
	 * Activity that alarm dialogs are attached to. This class only ever sets it to null, in
	 * onCreate and onDestroy, so message 5 shows nothing until a non-null activity is stored here.
	 */
	public static Activity tmpactivity;

	/**
	 * Builds the Handler on the calling thread, which is the main thread when called from
	 * onCreate, so the worker threads' sendMessage calls run the UI work below. Codes: 0 login
	 * done, 1 to 4 login failures, 5 alarm, 6 start login, 8 refresh the IP list, 98 connection
	 * error during download.
	 */
	protected void handleMsg(){
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case 0:		// 登入成功
					progressDialog.dismiss();
					// Rebinding picks up the IP that LoginThread inserted just before it sent this
					// code; GetAlarmStatusThread then reads whether alarms are allowed.
					bindIP();
					new GetAlarmStatusThread().start();
					break;
					
				case 5:		// 报警提示
						if(!alerting && tmpactivity!=null){
						    alerting=true;
							new AlertDialog.Builder(tmpactivity)
									.setTitle(CL(R.string.ol_Alarm))
									.setMessage(alarmstr)
									.setPositiveButton(CL(R.string.ol_OK),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													alerting=false;
												}

											}).show();
						}
						break;
				// The error codes clear isLoging so startLogin can run again; code 0 and a
				// cancelled download, which sends nothing, leave it set.
				case 1:		// 网络连接错误
					progressDialog.dismiss();
					Toast.makeText(getApplicationContext(), CL(R.string.ol_NetErr1), Toast.LENGTH_SHORT).show();
					isLoging = false;
					break;
				case 2:		// 密码错误
					progressDialog.dismiss();
					Toast.makeText(getApplicationContext(), CL(R.string.ol_pswerro), Toast.LENGTH_SHORT).show();
					
					isLoging = false;
					break;
				case 3:		// 连接错误
					progressDialog.dismiss();
					Toast.makeText(getApplicationContext(), CL(R.string.ol_NetErr1LF), Toast.LENGTH_SHORT).show();
					
					isLoging = false;
					break;
				case 4:		// 使用权限错误
					progressDialog.dismiss();
					Toast.makeText(getApplicationContext(), CL(R.string.ol_quanxianerr), Toast.LENGTH_SHORT).show();
					
					isLoging = false;
					break;	
				case 6:		// 自动登入，不等用户触发
					startLogin();
				break;

				case 8:	
					bindIP();
					break;
					
				case 98:		// 获取数据时，连接错误	
					progressDialog.dismiss();
					loginthread.stop();
					break;
				}
			}
		};
	}
	
	/**
	 * Creates and shows the spinner dialog and resets stopDownload. It must run on the main thread
	 * before each LoginThread starts: the handler's result codes dismiss this dialog, and a true
	 * stopDownload left from the last login would make the next download report a cancel.
	 */
	protected void processTread(){
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
		progressDialog.setTitle(CL(R.string.ol_PWait));
		progressDialog.setMessage(CL(R.string.ol_conting));
		progressDialog.setButton(CL(R.string.ol_Cancel), new progressDialogListener());
		stopDownload = false;
		
		progressDialog.show();
	}
	
	protected byte[] bInt;
	//数据下载正常为0，用户取消为-2，其他为-1
	protected int DataDownload()
	{
		int iRet = -1;
		Log.d("start DataDownload", "");		
		
	    if(DownloadIndex1() == 0 && DownloadIndex2() == 0)
	    {
	    	if(stopDownload)
	    		iRet = -2;
	    	else
	    	{
	    		Log.d("end DataDownload", "");
	    		iRet = 0;
	    	}
	    }
		return iRet;
	}

	/**
	 * Reply buffer reallocated before every request by the login and download code. socket.Send
	 * fills it and the parser reads it right after, so its contents are valid only until the next
	 * request.
	 */
	public byte[] outBuf;
	public byte[] inBuf;
	
	/**
	 * Replaces the dev_name table with iCnt rows fetched in batches of 40, each row 24 bytes after
	 * a 2-byte reply header. In the request, byte 11 selects the table (12 here), bytes 12 and 13
	 * hold the 1-based first row big-endian and byte 14 holds the row count. For iCnt 100 the
	 * requests cover rows 1-40, 41-80 and 81-100, and the loop ends once 40 times the batch index
	 * exceeds 100.
	 */
	protected int DownloadDevName(int iCnt) throws Exception{
		Log.d("start DownloadDevName", "maxLine:"+iCnt);
		int iOnceCnt = 40;
		int iLineLen = 24;
		mydb.delAllFromTable(wdb, "dev_name");
		int ind = 0;
		// When iCnt is an exact multiple of 40, the last pass asks for zero rows and allocates a
		// 2-byte buffer, so its row loop does not run; with iCnt 80 the third request starts at
		// row 81 with count 0.
		while((iOnceCnt*ind)<= iCnt){
			Log.d("查询devname次数",String.valueOf(ind));
			byte[] inBuf;
			if(((ind+1)*iOnceCnt)>iCnt){
				int leftnum = iCnt - iOnceCnt*ind;
				inBuf = tools.getCommandBytes(password, user, "cs", 15);
				inBuf[11] = 12;
				inBuf[12] = (byte) (((iOnceCnt*ind+1) >> 8) & 0xff);
				inBuf[13] = (byte) ((iOnceCnt*ind+1) & 0xff);
				inBuf[14] = (byte) leftnum;
				
				outBuf = new byte[2+iLineLen*leftnum];
			}
			else{
				inBuf = tools.getCommandBytes(password, user, "cs", 15);
				inBuf[11] = 12;
				inBuf[12] = (byte) (((iOnceCnt*ind+1) >> 8) & 0xff);
				inBuf[13] = (byte) ((iOnceCnt*ind+1) & 0xff);
				inBuf[14] = (byte) iOnceCnt;

				outBuf = new byte[2+iLineLen*iOnceCnt];
				}
			
			socket.Send(inBuf, outBuf);
			String str = new String(outBuf, "gbk").trim();
			Log.v("DEBUG", str);
			

			// A failed CheckByte only logs here; the rows are still parsed and stored.
			if(Tools.CheckByte(outBuf, outBuf.length) != 0 )
			{
				Log.e("警告", "主机返回的字节数错误");
			}

			// Row layout: bytes 0-1 ID, 2 type, 3 number, 4-19 a 16-byte GBK name that is trimmed,
			// 20 flag, 21 attribute, 22 time, 23 total time. A row whose two ID bytes are both
			// 0xFF (read as -1 from a signed byte) is unconfigured and skipped.
			for(int i=2; i<(outBuf.length-1); i+= iLineLen)
			{
				if((outBuf[i] == -1) && (outBuf[i+1] == -1))				
				{
					Log.e("ERROR", "没有配置的行");
					continue;
				}


				byte[] temp = new byte[16];
				for(int j=0; j<16; j++)
					temp[j] = outBuf[i+4+j];

				Log.d("debug",
					String.valueOf(StringUtil.b2toi(outBuf[i], outBuf[i+1]))			// ID
					+"|"+String.valueOf(StringUtil.b1toi(outBuf[i+2]))					// Dev_Type
					+"|"+String.valueOf(StringUtil.b1toi(outBuf[i+3]))					// Dev_Num
					+"|"+new String(temp, "gbk").trim()									// Name
					+"|"+String.valueOf(StringUtil.b1toi(outBuf[i+20]))					// Flag
					+"|"+String.valueOf(StringUtil.b1toi(outBuf[i+21]))					// Attr
					+"|"+String.valueOf(StringUtil.b1toi(outBuf[i+22]))					// Time
					+"|"+String.valueOf(StringUtil.b1toi(outBuf[i+23]))	);					// Total_time
				mydb.insDevName(wdb, StringUtil.b2toi(outBuf[i], outBuf[i+1]),			// ID
						StringUtil.b1toi(outBuf[i+2]),										//Dev_Type
						StringUtil.b1toi(outBuf[i+3]),										// Dev_Num
						new String(temp, "gbk").trim(),										// Name
						StringUtil.b1toi(outBuf[i+20]),										// Flag
						StringUtil.b1toi(outBuf[i+21]),										// Attr
						StringUtil.b1toi(outBuf[i+22]),										// Time
						StringUtil.b1toi(outBuf[i+23]));									// Total_time

				}

			ind++;
			String str1 = "onceLine:"+String.valueOf((iOnceCnt*ind))+" maxLine:" + iCnt;
			Log.d("DEBUG", str1);
		}
			
		Log.d("end DownloadDevName", "");		
		return 0;
		
	}
	
	
	/**
	 * Sends the fb command on the main socket and copies bytes 2 to 14 of a 15-byte reply into the
	 * service's switchstatus array, the bit array that GetAlarmInfoThreadEx later updates one
	 * switch at a time. A send failure or a reply of any other length returns -1 and leaves the
	 * array untouched.
	 */
	protected int GetSwitchsStatus() throws Exception{
		
		byte[] senddata = tools.getCommandBytes(password, user, "fb", 11);
		byte[] recvBuf = new byte[15];
		
		int iRet = -1;
		
		iRet = socket.socketSendEx(senddata);
		
		if(iRet == 0){
			iRet = socket.socketRecvEx(recvBuf);
			Log.d("Get fb", "fb:"+iRet);
			if(iRet == 15){
				
				System.arraycopy(recvBuf, 2, zensatraService.switchstatus, 0, 13);
				iRet = 0;
			}
			else{
				iRet = -1;
			}
		}
		else{
			iRet = -1;
		}
		
		return iRet;
	}

	/**
	 * Uses the same batching as DownloadDevName with table code 3, 240 rows per request and 4-byte
	 * rows (ID, type, X, Y). For the 254 rows DownloadIndex1 asks for, the first request covers
	 * rows 1-240 and the second covers rows 241-254 in a 58-byte reply.
	 */
	protected int DownloadOutput(int iCnt) throws Exception{
		Log.d("start DownloadOutput", "maxLine:"+iCnt);
		int iOnceCnt = 240;
		int iLineLen = 4;

		mydb.delAllFromTable(wdb, "output");
		int ind = 0;
		while((iOnceCnt*ind)<= iCnt){

			Log.d("查询output次数",String.valueOf(ind));
			byte[] inBuf;
			if(((ind+1)*iOnceCnt)>iCnt){
				int leftnum = iCnt - iOnceCnt*ind;
				inBuf = tools.getCommandBytes(password, user, "cs", 15);
				inBuf[11] = 3;
				inBuf[12] = (byte) (((iOnceCnt*ind+1) >> 8) & 0xff);
				inBuf[13] = (byte) ((iOnceCnt*ind+1) & 0xff);
				inBuf[14] = (byte) leftnum;
				
				outBuf = new byte[2+iLineLen*leftnum];
			}
			else{
				inBuf = tools.getCommandBytes(password, user, "cs", 15);
				inBuf[11] = 3;
				inBuf[12] = (byte) (((iOnceCnt*ind+1) >> 8) & 0xff);
				inBuf[13] = (byte) ((iOnceCnt*ind+1) & 0xff);
				inBuf[14] = (byte) iOnceCnt;

				outBuf = new byte[2+iLineLen*iOnceCnt];
				
			}
			
			socket.Send(inBuf, outBuf);
			String str = new String(outBuf, "gbk").trim();
			Log.v("DEBUG", str);
			

			if(Tools.CheckByte(outBuf, outBuf.length) != 0 )
			{
				Log.e("警告", "主机返回的字节数错误");
			}

			for(int i=2; i<(outBuf.length-1); i+= iLineLen)
			{

				// Here the single ID byte marks an empty row, unlike the two ID bytes of dev_name.
				if((outBuf[i] == -1))				
				{
					Log.e("ERROR", "没有配置的行");
					continue;
				}
				Log.d("debug",
					String.valueOf(StringUtil.b1toi(outBuf[i]))			// ID
					+"|"+String.valueOf(StringUtil.b1toi(outBuf[i+1]))		// Type
					+"|"+String.valueOf(StringUtil.b1toi(outBuf[i+2]))		// X
					+"|"+String.valueOf(StringUtil.b1toi(outBuf[i+3])));		// Y

				mydb.insOutput(wdb, StringUtil.b1toi(outBuf[i]),				// ID
					StringUtil.b1toi(outBuf[i+1]),	//Type
					StringUtil.b1toi(outBuf[i+2]),	// X
					StringUtil.b1toi(outBuf[i+3]));	// Y
				}

			ind++;
			String str1 = "onceLine:"+String.valueOf((iOnceCnt*ind))+" maxLine:" + iCnt;
			Log.d("DEBUG", str1);
		}

		Log.d("end DownloadOutput", "");		
		return 0;
		
	}
	
	/**
	 * Table code 2, 76 rows per request, 13-byte rows whose bytes each become one unsigned column
	 * in the order logged below. With 112 rows the requests cover 1-76 and then 77-112, and the
	 * second reply is 2 plus 36 times 13, which is 470 bytes.
	 */
	protected int DownloadInput(int iCnt) throws Exception{
		Log.d("start Download Input", "maxLine:"+iCnt);
		int iOnceCnt = 76;
		int iLineLen = 13;
		mydb.delAllFromTable(wdb, "input");
		int ind = 0;
		while((iOnceCnt*ind)<= iCnt){
			Log.d("查询Input次数",String.valueOf(ind));
			byte[] inBuf;
			if(((ind+1)*iOnceCnt)>iCnt){
				int leftnum = iCnt - iOnceCnt*ind;
				inBuf = tools.getCommandBytes(password, user, "cs", 15);
				inBuf[11] = 2;
				inBuf[12] = (byte) (((iOnceCnt*ind+1) >> 8) & 0xff);
				inBuf[13] = (byte) ((iOnceCnt*ind+1) & 0xff);
				inBuf[14] = (byte) leftnum;
				
				outBuf = new byte[2+iLineLen*leftnum];
			}
			
			else{
				inBuf = tools.getCommandBytes(password, user, "cs", 15);
 				inBuf[11] = 2;
				inBuf[12] = (byte) (((iOnceCnt*ind+1) >> 8) & 0xff);
				inBuf[13] = (byte) ((iOnceCnt*ind+1) & 0xff);
				inBuf[14] = (byte) iOnceCnt;
								
				outBuf = new byte[2+iLineLen*iOnceCnt];
				}
			
			socket.Send(inBuf, outBuf);
			String str = new String(outBuf, "gbk").trim();
			Log.v("DEBUG", str);
			
			if(Tools.CheckByte(outBuf, outBuf.length) != 0 )
			{
				Log.e("警告", "主机返回的字节数错误");
			}

			for(int i=2; i<(outBuf.length-1); i+= iLineLen)
			{

				if((outBuf[i] == -1))				
				{
					Log.e("ERROR", "没有配置的行");
					continue;
				}
				
				Log.d("debug",
					String.valueOf(StringUtil.b1toi(outBuf[i]))						// ID
					+"|"+String.valueOf(StringUtil.b1toi(outBuf[i+1]))	// Type
					+"|"+String.valueOf(StringUtil.b1toi(outBuf[i+2]))		// T0
					+"|"+String.valueOf(StringUtil.b1toi(outBuf[i+3]))		// T1
					+"|"+String.valueOf(StringUtil.b1toi(outBuf[i+4]))		// T2
					+"|"+String.valueOf(StringUtil.b1toi(outBuf[i+5]))		// T3
					+"|"+String.valueOf(StringUtil.b1toi(outBuf[i+6]))		// ONE
					+"|"+String.valueOf(StringUtil.b1toi(outBuf[i+7]))		// ONF
					+"|"+String.valueOf(StringUtil.b1toi(outBuf[i+8]))		// R
					+"|"+String.valueOf(StringUtil.b1toi(outBuf[i+9]))		// D
					+"|"+String.valueOf(StringUtil.b1toi(outBuf[i+10]))		// P
					+"|"+String.valueOf(StringUtil.b1toi(outBuf[i+11]))	// GroupID
				    +"|"+String.valueOf(StringUtil.b1toi(outBuf[i+12])));	// Alarm
				mydb.insInput(wdb, StringUtil.b1toi(outBuf[i]),						// ID
					StringUtil.b1toi(outBuf[i+1]),	//Type
					StringUtil.b1toi(outBuf[i+2]),	// T0
					StringUtil.b1toi(outBuf[i+3]),	// T1
					StringUtil.b1toi(outBuf[i+4]),	// T2
					StringUtil.b1toi(outBuf[i+5]),	// T3
					StringUtil.b1toi(outBuf[i+6]),	// ONE
					StringUtil.b1toi(outBuf[i+7]),	// ONF
					StringUtil.b1toi(outBuf[i+8]),	// R
					StringUtil.b1toi(outBuf[i+9]),	// D
					StringUtil.b1toi(outBuf[i+10]),	// P
					StringUtil.b1toi(outBuf[i+11])	// GroupID
					,StringUtil.b1toi(outBuf[i+12])	// Alarm
					);
			
				}

			ind++;
			String str1 = "onceLine:"+String.valueOf((iOnceCnt*ind))+" maxLine:" + iCnt;
			Log.d("DEBUG", str1);
		}
		
		Log.d("end DownloadInput", "");		
		return 0;
		
	}

	public	String tmpstr;
	/**
	 * Fetches three 5-byte entries of index table 1 (17 bytes with the header) and compares each
	 * entry's version in bytes 3-4 with the VERSION stored in the local Index1 table. Entry code 2
	 * is the input table and is checked only for the 828G, 828U, 838 and 838G models; code 3 is
	 * the output table. A table is downloaded again when no local entry exists, when the versions
	 * differ or when a forced download is on. Returns 98 on a failed CheckByte and -1 on any
	 * exception.
	 */
	protected int DownloadIndex1(){
		Log.d("start DownloadIndex1", "start");		
		 byte[] inBuf;
    	 byte[] index1buf;
		try{
			int iCnt = 17;
			inBuf = tools.getCommandBytes(password, user, "cs", 15);
    		inBuf[11] = 1;
    		inBuf[12] = 0;
	    	inBuf[13] = 1;
    		inBuf[14] = 3;
    		outBuf = new byte[iCnt];
    		index1buf = new byte [iCnt];
  			
    		socket.Send(inBuf, outBuf);
    	
    		System.arraycopy(outBuf, 0, index1buf, 0, iCnt);
    		new String(outBuf, "gbk").trim();
    		if(Tools.CheckByte(outBuf, outBuf.length) != 0)
    		{
    			return 98;
    		}
  		
    	// x visits the entries at offsets 2, 7 and 12 and stops early once the user cancels.
    	for(int x=2;x<16 && !stopDownload; x+=5)
    	{
    	
    		if(hardVer.equals("828G")||hardVer.equals("828U")||hardVer.equals("838")||hardVer.equals("838G"))
    		{
        		if(index1buf[x]==2)
        		{
        			int version = StringUtil.b2toi(index1buf[x+3], index1buf[x+4]);
        			Cursor cursor = mydb.selIndex1(rdb, 2);
        			if (cursor.getCount() == 0) 
        			{
        					Log.e("ERROR", "Index1表没有查到Input相关数据");
        					// The table is downloaded before its version is recorded. An exception
        					// during the download therefore returns -1 with the old version still
        					// stored, and the next login downloads that table again.
        					DownloadInput(112);
        					mydb.insIndex1(wdb, 2, StringUtil.b1toi(outBuf[x]), version);
        			}
        			else 
        			{
        				cursor.moveToFirst();
        				int newVersion = cursor.getInt(cursor.getColumnIndex("VERSION"));
        				if(isForceDownLoad|| newVersion != version){
        					Log.e("ERROR", "版本不一致，下载input表");
        					DownloadInput(112);
        					mydb.updIndex1(wdb, 2,  StringUtil.b1toi(outBuf[x]), version);
        				}
        				else
        				{
        					Log.e("debug", "版本一致，不用下载input表");
        				}
        			}
        			cursor.close();
        		}
    		}
    		if(index1buf[x]==3)
			{
    			int version = StringUtil.b2toi(index1buf[x+3], index1buf[x+4]);
				Cursor cursor = mydb.selIndex1(rdb, 3);
				if (cursor.getCount() == 0) 
				{
						Log.e("ERROR", "Index1表没有查到相关数据");
						DownloadOutput(254);
						mydb.insIndex1(wdb, 3, StringUtil.b1toi(outBuf[x]), version);
				}
				else 
				{
					cursor.moveToFirst();
					int newVersion = cursor.getInt(cursor.getColumnIndex("VERSION"));
					if(isForceDownLoad||newVersion != version){
						Log.e("ERROR", "版本不一致，下载output表");
							DownloadOutput(254);
							mydb.updIndex1(wdb, 3, StringUtil.b1toi(outBuf[x]), version);
					}
					else Log.e("debug", "版本一致，不用下载output表");
				}
				cursor.close();
			}
    	}
		}
		catch(Exception e){
			e.printStackTrace();
			return -1;
		}
		Log.d("end DownloadIndex1", "end");		
		return 0;
		}
	
	/**
	 * Applies the same scheme to index table 11: eight 5-byte entries in a 42-byte reply, visited
	 * at offsets 2, 7 and so on up to 37. Code 12 means dev_name and code 13 means cam. For both,
	 * bytes 1-2 of the entry give the row count that is passed to the download and saved with the
	 * version.
	 */
	protected int DownloadIndex2(){
		Log.d("start DownloadIndex2", "start");		
		 byte[] inBuf;
    	 byte[] index2buf;
		try{
			int iCnt = 42;
		inBuf = tools.getCommandBytes(password, user, "cs", 15);
    		inBuf[11] = 11;
    		inBuf[12] = 0;
	    	inBuf[13] = 1;
    		inBuf[14] = 8;
    		outBuf = new byte[iCnt];
    		index2buf = new byte[iCnt];
  			
    		socket.Send(inBuf, outBuf);
   	
    		System.arraycopy(outBuf, 0, index2buf, 0, iCnt);
    		String str = new String(index2buf, "gbk").trim();
  			Log.v("DEBUG", str);
  			if(Tools.CheckByte(index2buf, index2buf.length) != 0 )
    		{
    			return 98;
    		}
    	for(int x=2;x<41 && !stopDownload; x+=5){
    	if(index2buf[x]==12)
    	{
    		int version = StringUtil.b2toi(index2buf[x+3], index2buf[x+4]);
    		Cursor cursor = mydb.selIndex2(wdb, 12);
    		if (cursor.getCount() == 0) 
    		{
    				Log.e("ERROR", "Index2表没有查到相关数据");
    				DownloadDevName(StringUtil.b2toi(index2buf[x+1], index2buf[x+2]));
    				mydb.insIndex2(wdb, 12, StringUtil.b2toi(index2buf[x+1], index2buf[x+2]), version);
    		}
    		else 
    		{
				cursor.moveToFirst();
				int newVersion = cursor.getInt(cursor.getColumnIndex("VERSION"));
				if(isForceDownLoad || newVersion != version){
					Log.e("ERROR", "版本不一致，下载dev_name表");
						DownloadDevName(StringUtil.b2toi(index2buf[x+1], index2buf[x+2]));
						mydb.updIndex2(wdb, 12, StringUtil.b2toi(index2buf[x+1], index2buf[x+2]), version);
				}
				else Log.d("debug", "版本一致，不用下载dev_name表");
			}
    		cursor.close();
    	}
    	else if(index2buf[x]==13){
    		Log.d("debug", "CAM表 设置");
    		int version = StringUtil.b2toi(index2buf[x+3], index2buf[x+4]);
    		Cursor cursor = mydb.selIndex2(wdb, 13);
    		if (cursor.getCount() == 0) 
    		{
   				Log.e("ERROR", "Index2表没有查到CAM相关数据");
   				DownloadCam(StringUtil.b2toi(index2buf[x+1], index2buf[x+2]));
   				mydb.insIndex2(wdb, 13, StringUtil.b2toi(index2buf[x+1], index2buf[x+2]), version);
    		}
    		else 
    		{
				cursor.moveToFirst();
				int newVersion = cursor.getInt(cursor.getColumnIndex("VERSION"));
				if(isForceDownLoad || newVersion != version){
					Log.e("ERROR", "版本不一致，下载CAM表");
						DownloadCam(StringUtil.b2toi(index2buf[x+1], index2buf[x+2]));
						mydb.updIndex2(wdb, 13, StringUtil.b2toi(index2buf[x+1], index2buf[x+2]), version);
				}
				else Log.d("debug", "版本一致，不用下载CAM表");
			}
    		cursor.close();
    	}
    	}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return -1;
		}
		Log.d("end DownloadIndex2", "end");		
		return 0;
		}
	
	/**
	 * Decodes base64 bytes through a 256-entry lookup table in which 255 marks a character outside
	 * the alphabet. Each group of four accepted characters yields 24 bits, written as three bytes
	 * high byte first; a rejected character decrements j so the group waits for another one. The
	 * output length is src_len / 4 * 3, less one per trailing '='. For 8 input characters ending
	 * in '==' that is 4: one full group gives 3 bytes, then the case-1 tail takes 12 bits from two
	 * characters and shifts out 4 to leave one byte.
	 */
	String Base64Decode(byte[] src ,int src_len){
		
		   byte[] dest;
		   int dest_len = src_len / 4 * 3; 
		   if(src[src_len-1] == '=') dest_len--; 
		   if(src[src_len-2] == '=') dest_len--; 
		   int n = dest_len / 3; 
		   dest = new byte[dest_len + 3]; 
		   int SourceIndex = 0, DestIndex = 0, Value = 0, i, j;
		
		   final int[] BASE64_DECODE_TABLE=
				   new int[]{

				   	/*00*/	255,255,255,255,255,255,255,255,255,255,255,255,255,255,255,255,
				   	/*10*/	255,255,255,255,255,255,255,255,255,255,255,255,255,255,255,255,
				   	/*20*/	255,255,255,255,255,255,255,255,255,255,255, 62,255,255,255, 63,
				    /*30*/	52, 53, 54, 55, 56, 57, 58, 59, 60, 61,255,255,255,255,255,255,
				    /*40*/	255, 0,  1,  2,  3,  4,  5,  6,  7,  8,  9, 10, 11, 12, 13, 14,
				    /*50*/	15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,255,255,255,255,255,
				    /*60*/	255, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40,
				   	/*70*/	41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51,255,255,255,255,255,
				    /*80*/	255,255,255,255,255,255,255,255,255,255,255,255,255,255,255,255,
				    /*90*/	255,255,255,255,255,255,255,255,255,255,255,255,255,255,255,255,
				   	/*A0*/	255,255,255,255,255,255,255,255,255,255,255,255,255,255,255,255,
					/*B0*/	255,255,255,255,255,255,255,255,255,255,255,255,255,255,255,255,
				    /*C0*/	255,255,255,255,255,255,255,255,255,255,255,255,255,255,255,255,
					/*D0*/	255,255,255,255,255,255,255,255,255,255,255,255,255,255,255,255,
				    /*E0*/	255,255,255,255,255,255,255,255,255,255,255,255,255,255,255,255,
					/*F0*/	255,255,255,255,255,255,255,255,255,255,255,255,255,255,255,255,
				};
		   
		   
		   while (n-- != 0)
		   	{ 
		   	   for (i = j = 0;  j <4;  j++)
	           { 
		   		int iTest;
		   		iTest = BASE64_DECODE_TABLE[src[SourceIndex++]];
	            if (iTest  != 255)
	              { 
	                Value = (Value << 6) |iTest; 
	                i++; 
	              } 
	            else
	              { 
	                j--; // 跳过非Base64字符
	              } 
	           } 
		       dest[DestIndex+2] = (byte)Value; 
		   	   Value >>= 8; 
 		   	   dest[DestIndex+1] = (byte)Value; 
 		   	   Value >>= 8; 
 		   	   dest[DestIndex+0] = (byte)Value; 
 		   	   Value = 0; 
		   	   DestIndex += 3; 
		   	} 
		   switch (dest_len %  3)
		   	{ 
		   	    case 1 : 
		   	        {
		   	        int iTest;
		   	    	iTest = BASE64_DECODE_TABLE[src[SourceIndex++]];
		            if (iTest  != 255)
			              { 
			                Value = (Value << 6) |iTest; 
			              } 
		            iTest = BASE64_DECODE_TABLE[src[SourceIndex++]];
		            if (iTest  != 255)
			              { 
			                Value = (Value << 6) |iTest; 
			              } 
		            Value >>= 4; 
		            dest[DestIndex+0] = (byte)Value; 
		            DestIndex++; 
		            break;
		   	        }
		   	    case 2: 
		   	    	{ 
		   	    	int iTest;
		   	    	iTest = BASE64_DECODE_TABLE[src[SourceIndex++]];
		            if (iTest  != 255)
			              { 
			                Value = (Value << 6) |iTest; 
			              } 
		            iTest = BASE64_DECODE_TABLE[src[SourceIndex++]];
		            if (iTest  != 255)
			              { 
			                Value = (Value << 6) |iTest; 
			              } 
		            iTest = BASE64_DECODE_TABLE[src[SourceIndex++]];
		            if (iTest  != 255)
			              { 
			                Value = (Value << 6) |iTest; 
			              } 
		            Value >>= 2; 
		            dest[DestIndex+1] = (byte)Value; 
		            Value >>= 8; 
		            dest[DestIndex+0] = (byte)Value; 
		            DestIndex += 2; 
		            break; 
		   	      }
		   	}
		   src_len = DestIndex - dest_len;
	        // The decoded bytes are copied into a zeroed 64-byte buffer and turned into a String
	        // with the platform charset, so the unused tail appears as NUL characters in the
	        // result.
	        byte[] str1Data = new byte[64];
	        System.arraycopy(dest, 0, str1Data, 0, dest.length-3);
			String strDecode = new String(str1Data);
		   return strDecode; 
	

	}
	
	/**
	 * Table code 13, 8 rows per request, 60-byte rows: an ID and two more bytes at 0-2, then a
	 * 56-byte text at 4-59. From each '&'-separated pair only the part after '=' is kept, and only
	 * when the pair splits into exactly two parts; a row with fewer than four pairs is not
	 * inserted.
	 */
	protected int DownloadCam(int iCnt) throws Exception{
		Log.d("start DownloadCam", "maxLine:"+iCnt);
		int iOnceCnt = 8;
		int iLineLen = 60;

		mydb.delAllFromTable(wdb, "cam");
		int ind = 0;
		while((iOnceCnt*ind)<= iCnt){

			Log.d("查询output次数",String.valueOf(ind));
			byte[] inBuf;
			if(((ind+1)*iOnceCnt)>iCnt){
				int leftnum = iCnt - iOnceCnt*ind;
				inBuf = tools.getCommandBytes(password, user, "cs", 15);
				inBuf[11] = 13;
				inBuf[12] = (byte) (((iOnceCnt*ind+1) >> 8) & 0xff);
				inBuf[13] = (byte) ((iOnceCnt*ind+1) & 0xff);
				inBuf[14] = (byte) leftnum;
				
				outBuf = new byte[2+iLineLen*leftnum];
			}
			else{
				inBuf = tools.getCommandBytes(password, user, "cs", 15);
				inBuf[11] = 13;
				inBuf[12] = (byte) (((iOnceCnt*ind+1) >> 8) & 0xff);
				inBuf[13] = (byte) ((iOnceCnt*ind+1) & 0xff);
				inBuf[14] = (byte) iOnceCnt;

				outBuf = new byte[2+iLineLen*iOnceCnt];
				
			}
			
			socket.Send(inBuf, outBuf);
			String str = new String(outBuf, "gbk").trim();
			Log.v("DEBUG", str);
			

			if(Tools.CheckByte(outBuf, outBuf.length) != 0 )
			{
				Log.e("警告", "主机返回的字节数错误");
			}

			for(int i=2; i<(outBuf.length-1); i+= iLineLen)
			{

				if((outBuf[i] == -1))				
				{
					Log.e("ERROR", "没有配置的行");
					continue;
				}
				
				byte[] temp = new byte[56];
				for(int j=0; j<56; j++)
					temp[j] = outBuf[i+4+j];
				// These locals hide the static ip, port and password only inside the row loop, so
				// the next batch request is still built with the login password.
				String CamInfoStr =null;
				String ip=null;
				String password=null;
				String username=null;
				int    port=0;
				
				
				CamInfoStr=new String(temp).trim();
				Log.v("DEBUG", CamInfoStr);
				// 格式: 字段=值&字段=值&...，依次为IP、端口、用户名、密码
				String[] strarr=CamInfoStr.split("\\&");
				String[] strarr1;
				if(strarr.length>=4)
				{
					
					strarr1=strarr[0].split("\\=");
					if(strarr1.length==2)
						ip=strarr1[1];
					
					// A port that is not a number throws NumberFormatException, which ends the
					// whole cam download and makes DownloadIndex2 return -1.
					strarr1=strarr[1].split("\\=");
					if(strarr1.length==2)
						port=Integer.parseInt(strarr1[1]);

					strarr1=strarr[2].split("\\=");
					if(strarr1.length==2)
						username=strarr1[1];

					strarr1=strarr[3].split("\\=");
					if(strarr1.length==2)
						password=strarr1[1];
				
				Log.d("debug",
					String.valueOf(StringUtil.b1toi(outBuf[i]))			// ID
					+"|"+String.valueOf(StringUtil.b1toi(outBuf[i+1]))
					+"|"+String.valueOf(StringUtil.b1toi(outBuf[i+2]))
					+"|"+new String(temp, "gbk").trim());

				mydb.insCam(wdb, StringUtil.b1toi(outBuf[i]),				// ID
					StringUtil.b1toi(outBuf[i+1]),
					StringUtil.b1toi(outBuf[i+2]),
					ip,										// Ip
					port,									// port
					username,								// CamUserName
					password);								// CamPassword 
				}
			}

			ind++;
			String str1 = "onceLine:"+String.valueOf((iOnceCnt*ind))+" maxLine:" + iCnt;
			Log.d("DEBUG", str1);
		}

		Log.d("end DownloadCam", "");		
		return 0;
		
	}

	
	@Override
	 protected void onDestroy(){
	  super.onDestroy();
	  if(mydb!=null)
		  	mydb.close();
	  tmpactivity = null;
	 }
	
	/**
	 * Reloads the saved IPs into IPs and the autocomplete box, which shows suggestions after one
	 * typed character. LoginThread uses IPs to tell whether an IP is new, and uses IPCount, the
	 * count loaded here, to delete the earliest entry before inserting once three or more are
	 * stored. When there are no rows, the previous list and adapter stay as they were.
	 */
	public  void bindIP(){
		 //查询IP并绑定到IP输入框
		IPCount = 0;
	    	Cursor cursor =  mydb.selIP(rdb);
		IPCount = cursor.getCount();
	    	Log.d("debug", "查询到的IP数量"+IPCount);
	    	if(IPCount != 0){
			cursor.moveToFirst();
			IPs.clear(); 
			while(!cursor.isAfterLast()){
				IPs.add(cursor.getString(cursor.getColumnIndex("IP")));
				cursor.moveToNext();
			}	
			ArrayAdapter<String> tmpadapter= new ArrayAdapter<String>(
	        		this,
	                R.layout.list_item,
	                IPs
	                 );  
			IPtextView.setAdapter(tmpadapter);  
			IPtextView.setThreshold(1);  
	    	}
	    	else
	    	{
	    		Log.e("ERROR", "没有查到IP信息");
	    	}
	    	cursor.close();
	}
	
	/**
	 * Fills the form from the single system-config row and wires up the controls; the port,
	 * password and checkbox views are looked up only when that row exists. The checkbox listeners
	 * keep one rule, that auto-login implies remember-password: unchecking remember clears
	 * auto-login, and checking auto-login checks remember. The update check starts in its own
	 * thread, and if the auto-login box is checked a login starts at the end.
	 */
	protected void initLogin(){
		try{
			//获取IP
			IPtextView = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextView1);  
			IPs = new ArrayList<String>();  
			//查询IP并绑定到IP输入框
			bindIP();

			//查询上次输入的用户名与密码并绑定
	    	Cursor cursor =  mydb.selSysConfig(rdb);
	    	int iCnt = cursor.getCount();
	    	Log.d("debug", "查询到的配置数量"+iCnt);
	    	if(iCnt != 0){
		    	cursor.moveToFirst();
		    	IPtextView.setText(cursor.getString(cursor.getColumnIndex("IP")));
		    	portEdit=(EditText)findViewById(R.id.port_edit);
		    	
		    	portEdit.setText(cursor.getString(cursor.getColumnIndex("PORT")));
		    	// isClicked only records that the user touched the form; every control here sets
		    	// it, and nothing in this class reads it.
		    	portEdit.setOnTouchListener(new View.OnTouchListener (){
			      public boolean onTouch(View v, MotionEvent event) {
			    	  isClicked = true;
					return false;
				}});
		    	
		    	cbRemember=(CheckBox)findViewById(R.id.checkBox1);
		    	cbAutoLogin=(CheckBox)findViewById(R.id.checkBox2);
		    	
		    	hardVer = cursor.getString(cursor.getColumnIndex("HARD_VER"));
		    	hardId = cursor.getString(cursor.getColumnIndex("MCU_ID"));
		    	
		    	pwdEdit=(EditText)findViewById(R.id.password_edit);
		    	
		    	pwdEdit.setClickable(true);
		    	
		    	pwdEdit.setOnTouchListener(new View.OnTouchListener (){
				      public boolean onTouch(View v, MotionEvent event) {
				    	  isClicked = true;
						return false;
					}});
		    
		    	IPtextView.setOnKeyListener(new View.OnKeyListener(){

					@Override
					public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
						if (arg1==KeyEvent.KEYCODE_ENTER){
							pwdEdit.requestFocus();	
						}

						return false;
					}
					
				});  
		    	
		    	spinner.setOnTouchListener(new View.OnTouchListener (){
				      public boolean onTouch(View v, MotionEvent event) {
				    	  isClicked = true;
						return false;
				      }});
		    	
		    	// spinner1 is the same view as spinner, so restoring LAST_USER here selects the
		    	// user that a login later reads through spinner.getSelectedItemId.
		    	userSpinner =  (Spinner) findViewById(R.id.spinner1);
		    	userSpinner.setSelection(cursor.getInt(cursor.getColumnIndex("LAST_USER")));	    	
		    	
		    	Log.d("debugdddd", "查询到的"+cursor.getInt(cursor.getColumnIndex("REMEMBER")));
		    	// A stored REMEMBER of 0 means remember, and only then is the saved password
		    	// filled in.
		    	if(cursor.getInt(cursor.getColumnIndex("REMEMBER")) == 0){
		    		cbRemember.setChecked(true);
		    		pwdEdit.setText(cursor.getString(cursor.getColumnIndex("APASSWORD")));
		    		iRemember = 0;
		    	}
		    	else {
		    		cbRemember.setChecked(false);
		    		iRemember = 1;
		    	}
		    	
		    	cbRemember.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
		    		public void onCheckedChanged(CompoundButton view, boolean isChecked) {
		    			if(!isChecked){
		    				cbAutoLogin.setChecked(false);
		    				iAotoLogin = 1;
		    				isClicked = true;
		    			}
		    		}});

		    	if(cursor.getInt(cursor.getColumnIndex("AUTOLOGIN")) == 0){
		    		cbAutoLogin.setChecked(true);
		    		iAotoLogin = 0;
		    	}
		    	else {
		    		cbAutoLogin.setChecked(false);
		    		iAotoLogin = 1;
		    	}	    	
		    	
		    	cbAutoLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
		    		public void onCheckedChanged(CompoundButton view, boolean isChecked) {
		    			if(isChecked){
		    				cbRemember.setChecked(true);
		    				iRemember = 0;
		    				isClicked = true;
		    			}
		    		}});
		    	
		    	
		    	cbDownload= (CheckBox)findViewById(R.id.checkBox3);
		    	cbDownload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
		    		public void onCheckedChanged(CompoundButton view, boolean isChecked) {
		    			isClicked = true;
		    		}});
		    	
	    	}
	    	else
	    	{
	    		Log.e("ERROR", "没有查到配置信息");
	    	}
	    	cursor.close();

	    	socket = new SocketMcu();
			tools = new Tools();
	    	
	  		loginOk = (Button) findViewById(R.id.loginOk);
	  		loginOk.setOnClickListener(new Button.OnClickListener(){
				public void onClick(View arg0) {
					isClicked = true;
					
					// The forced-download choice is read from the third checkbox at every click,
					// overwriting the value left by an earlier login.
					if(cbDownload.isChecked())
						isForceDownLoad = true;
					else
						isForceDownLoad = false;
					
					ip = IPtextView.getText().toString().trim();
					try {
						port = Integer.parseInt(portEdit.getText().toString().trim());
					} catch (NumberFormatException e) {
						port = 0; // not a number: the port error below
					}
					password = pwdEdit.getText().toString().trim();
					
					// Validation checks the IP, then the port, then the password, and shows one
					// toast for the first failure. The port must be 1 to 65534 and the password 1
					// to 8 characters; shorter passwords are padded with '0' characters, so 'abc'
					// becomes 'abc00000'.
					if(ip.length() != 0){
						if(port > 0 && port < 65535){		
							if(password.length() != 0 && password.length() <= 8){ 
								
								if(password.length() < 8){
									String padding = "00000000";
									password += padding.substring(0,8-password.length());
								}
					    			// The progress dialog is shown before the thread starts, so
					    			// every result message from that thread finds a dialog to
					    			// dismiss.
					    			processTread();
					    			// For an ArrayAdapter the item ID is the position, so user is
					    			// the index of the chosen entry, the same value saved as
					    			// LAST_USER.
					    			user = (int) spinner.getSelectedItemId();  				
				    			
								if(cbAutoLogin.isChecked()){
						    			iAotoLogin = 0;
						    		}
						    		else {
						    			iAotoLogin = 1;
						    		}
						    		
						    		if(cbRemember.isChecked()){
						    			iRemember = 0;
						    		}
						    		else {
						    			iRemember = 1;
						    		}
						    		Log.d("DEBUG", "ip:"+ip+" port:"+port+" user:"+user);
								// The thread receives its own copies of the values, while the
								// download and alarm code reads the statics set just above.
								loginthread = new LoginThread(ip, port, password, user, iAotoLogin, iRemember);
					    			loginthread.start();
							}
							else
								Toast.makeText(getApplicationContext(), CL(R.string.ol_pwswerr), Toast.LENGTH_SHORT).show();
		    				}
						else
							Toast.makeText(getApplicationContext(), CL(R.string.ol_porterr), Toast.LENGTH_SHORT).show();
					}
					else 
						Toast.makeText(getApplicationContext(), CL(R.string.ol_iperr), Toast.LENGTH_SHORT).show();
				}
	  		});

	  		loginCancel = (Button) findViewById(R.id.btncancel);
	  		loginCancel.setOnClickListener(new Button.OnClickListener(){
				public void onClick(View arg0) {
					close();
				}
			});
	   	
		    // The update check runs every time the login screen starts, in parallel with a
		    // possible automatic login.
		    new UpdateThread().start();

		    	if(cbAutoLogin.isChecked())
				startLogin();
	    	}
			catch(Exception e)
			{
				Log.v("DEBUG", e.getMessage());
			}
	}
	
	/**
	 * Follows the same validation and start sequence as the login button and is reached from the
	 * automatic login and from handler code 6; isLoging makes repeated calls do nothing while a
	 * login is running. The port text is parsed without a fallback, so a non-numeric port throws
	 * NumberFormatException to the caller.
	 */
	public  void startLogin(){
		if(isLoging == false){
			isLoging = true;
			setTitle("登录中,请稍候...");
			cbDownload = (CheckBox) findViewById(R.id.checkBox3);
			if(cbDownload.isChecked())
				isForceDownLoad = true;
			else
				isForceDownLoad = false;
			
			ip = IPtextView.getText().toString().trim();
			port = Integer.parseInt(portEdit.getText().toString().trim());
			password = pwdEdit.getText().toString().trim();
			
			if(ip.length() != 0){
				if(port > 0 && port < 65535){		
					if(password.length() != 0 && password.length() <= 8){ 
						
						if(password.length() < 8){
							String padding = "00000000";
							password += padding.substring(0,8-password.length());
						}
			    			processTread();
			    			user = (int) spinner.getSelectedItemId();  				
		    			
						if(cbAutoLogin.isChecked()){
				    			iAotoLogin = 0;
				    		}
				    		else {
				    			iAotoLogin = 1;
				    		}
				    		
				    		if(cbRemember.isChecked()){
				    			iRemember = 0;
				    		}
				    		else {
				    			iRemember = 1;
				    		}
				    		Log.d("DEBUG", "ip:"+ip+" port:"+port+" user:"+user);
						loginthread = new LoginThread(ip, port, password, user, iAotoLogin, iRemember);
			    			loginthread.start();
					}
					else
						Toast.makeText(getApplicationContext(), "请输入正确的密码!", Toast.LENGTH_SHORT).show();
    			}
				else
					Toast.makeText(getApplicationContext(), "请输入正确的端口号!", Toast.LENGTH_SHORT).show();
			}
			else 
				Toast.makeText(getApplicationContext(), "请输入正确的ip地址!", Toast.LENGTH_SHORT).show();
			}
	}
	
	class SpinnerXMLSelectedListener implements AdapterView.OnItemSelectedListener{
 
		/**
		 * Selections are not acted on here; the chosen user is read only when a login starts.
		 */
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,long arg3) 
		{
		}

		public void onNothingSelected(AdapterView<?> arg0) {

		}
	}

	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	  // Back opens an exit confirmation instead of closing the screen. Returning true for
	  // KEYCODE_BACK consumes the key, and only the OK button calls close(); other keys get the
	  // default handling.
	  if (keyCode == KeyEvent.KEYCODE_BACK)
	  {
  		new AlertDialog.Builder(this)
		 		.setTitle("  ")
		 		.setMessage(CL(R.string.ol_exit))
		 		.setPositiveButton(CL(R.string.ol_OK), new DialogInterface.OnClickListener() {
  			public void onClick(DialogInterface arg0, int arg1) {
  				close();
		  	}
  		  }).show();
	  }	  
	  return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	
	// 断开链接并退出进程
	public  void close(){
		// System.exit ends the whole process, including the polling threads, whose loops never end
		// on their own. The sockets and notifications are cleaned up first because nothing runs
		// after exit.
		if(socket != null)
			socket.close();

		if(socketEx != null)
			socketEx.close();
		
		Log.v("关闭进程", "");
		
		notificationManager.cancelAll();
		System.exit(0);
	}

	@Override
	public void onPause()
	{
	    super.onPause();
	}
	
	
	/**
	 * Turns the host the user typed into the address to connect to. A name that contains the
	 * checked suffix after its first character is looked up through an HTTP request to port 80 of
	 * that host, with 5-second connect and read timeouts, sending the part before the suffix as
	 * the id parameter. Any other name goes through InetAddress, so a hostname becomes a dotted
	 * address and an unknown name is returned as given. Every network failure returns the input
	 * unchanged.
	 */
	public static String ddns(String ip){
	
		String resIp = ip;
		int index = ip.toLowerCase().indexOf(".dyn-hosts.example");
		if (index > 0) {
			InetAddress addr_tmp;
			Socket socket_tmp = null;
			try {
				addr_tmp = InetAddress.getByName(ip);
				socket_tmp = new Socket();
				Log.d("DEBUG", addr_tmp.getHostAddress());
				SocketAddress remoteAddr_tmp = new InetSocketAddress(addr_tmp,
						80);
				socket_tmp.connect(remoteAddr_tmp, 5000);
				socket_tmp.setSoTimeout(5000);
			} catch (Exception e) {
				e.printStackTrace();
				if (socket_tmp != null)
					try {
						socket_tmp.close();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				return resIp;
			}

			String name = ip.substring(0, index);
			String send_str = String
					.format("GET /api/getdevinfo.asp?id=%s HTTP/1.1\r\nUser-Agent:MyIP\r\nHost:%s\r\n\r\n",
							name, ip);
			Log.d("DEBUG", send_str);
			byte sbyte[] = send_str.getBytes();
			OutputStream out_tmp = null;
			try {
				out_tmp = socket_tmp.getOutputStream();
				out_tmp.write(sbyte);
				out_tmp.flush();
			} catch (Exception e) {
				e.printStackTrace();
				if (socket_tmp != null)
					try {
						socket_tmp.close();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				return resIp;
			}

			byte inbuf[] = new byte[512];
			DataInputStream in_tmp;
			int recvcout;
			try {
				in_tmp = new DataInputStream(socket_tmp.getInputStream());
				// Only what one read returns, at most 512 bytes, is parsed.
				recvcout = in_tmp.read(inbuf);
			} catch (Exception e) {
				e.printStackTrace();
				try {
					if (socket_tmp != null)
						socket_tmp.close();
					if (out_tmp != null)
						out_tmp.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				return resIp;
			}

			String strdat = new String(inbuf, 0, Math.max(recvcout, 0)); // -1: closed without data
			Log.d("DEBUG", strdat);
			
			// 应答字段以0x05分隔，第4个字段为IP
			byte sByte [] = new byte[1];
			sByte[0]=0x05;
			String s= new String (sByte);
			System.out.println(strdat);
			// The marker 'GES' must appear after the reply's first character, and the text from
			// there must split into more than three fields; otherwise the name is returned as
			// given.
			int i=strdat.indexOf("GES");
			if(i>0)
			{
				String sub=strdat.substring(i);
				if(sub.indexOf(s)>0)
				{
					String as[]=sub.split(s);
					if(as.length>3)
						resIp=as[3];
				}
			}

			try {
				if (socket_tmp != null)
					socket_tmp.close();
				if (in_tmp != null)
					in_tmp.close();
				if (out_tmp != null)
					out_tmp.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				resIp = InetAddress.getByName(ip).getHostAddress();
			} catch (UnknownHostException e) {}
		}
		return resIp;	}
	/**
	 * Variant that sends a plain GET / to a name with the checked suffix and takes the host from
	 * the redirect header of the reply, dropping any ':port'. A name without the suffix is
	 * returned as given, without being resolved.
	 */
	public static String dns(String ip){
	

		String resIp = ip;
		int index = ip.toLowerCase().indexOf(".dyn-hosts.example");
		if (index > 0) {
			InetAddress addr_tmp;
			Socket socket_tmp = null;
			try {
				addr_tmp = InetAddress.getByName(ip);
				socket_tmp = new Socket();
				Log.d("DEBUG", addr_tmp.getHostAddress());
				SocketAddress remoteAddr_tmp = new InetSocketAddress(addr_tmp, 80);
				socket_tmp.connect(remoteAddr_tmp, 5000);
				socket_tmp.setSoTimeout(5000);
			} catch (Exception e) {
				e.printStackTrace();
				if (socket_tmp != null)
					try {
						socket_tmp.close();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				return resIp;
			}

			String send_str = String.format("GET / HTTP/1.1\r\nHost:%s\r\n\r\n",
					ip);
			Log.d("DEBUG", send_str);
			byte sbyte[] = send_str.getBytes();
			OutputStream out_tmp = null;
			try {
				out_tmp = socket_tmp.getOutputStream();
				out_tmp.write(sbyte);
				out_tmp.flush();
			} catch (Exception e) {
				e.printStackTrace();
				if (socket_tmp != null)
					try {
						socket_tmp.close();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				return resIp;
			}

			byte inbuf[] = new byte[512];
			DataInputStream in_tmp;
			int recvcout;
			try {
				in_tmp = new DataInputStream(socket_tmp.getInputStream());
				recvcout = in_tmp.read(inbuf);
			} catch (Exception e) {
				e.printStackTrace();
				try {
					if (socket_tmp != null)
						socket_tmp.close();
					if (out_tmp != null)
						out_tmp.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				return resIp;
			}

			String strdat = new String(inbuf, 0, recvcout);
			Log.d("DEBUG", strdat);
			
			// 从重定向地址中取出主机部分
			String strdes = "Location: http://";
			int index1=strdat.indexOf(strdes);
			int index2=strdat.indexOf("\r\nServer");
			
			String substr=strdat.substring(index1 + strdes.length(),index2);
			if(substr.indexOf(":")>=0){
				String as[] = substr.split("\\:");
				resIp= as[0];
			}
			else
			{
				resIp=substr;
			}
			try {
				if (socket_tmp != null)
					socket_tmp.close();
				if (in_tmp != null)
					in_tmp.close();
				if (out_tmp != null)
					out_tmp.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return resIp;
	}

	protected LoginThread loginthread;
	protected boolean stopDownload;
	protected boolean netErrShowing = false;
	protected static Boolean isForceDownLoad;
	
	//**************************************************************************
	//************************************登录线程***********************************
	//**************************************************************************
	public class LoginThread extends Thread {
		/**
		 * run uses these copies for the connect and the id command, while the downloads it
		 * triggers read the outer static fields.
		 */
		private String ip;
		private int port;
		private String password;
		private int user;
		private int iAutoLogin;
		private int iRemember;
	
		public LoginThread(String ip, int port, String password, int user, int iAutoLogin, int iRemember){
			Log.d("longin", "longin"+iRemember);
			this.ip= ip;
			this.port=port;
			this.password=password;
			this.user=user;
			this.iAutoLogin = iAutoLogin;
			this.iRemember = iRemember;
		}
		
		/**
		 * Connects, sends the id command and sorts the reply by Send's return value: 2 posts the
		 * password error, 4 the permission error, 0 or 1 continues, and anything else posts code
		 * 3. A failed connect or any exception posts code 1. On success it downloads the changed
		 * tables and, only if that returns 0, saves the IP and settings, starts the service and
		 * opens NavigationActivity. A cancelled download (-2) posts nothing, because its cancel
		 * button already closed the dialog. ddns runs here because it blocks on the network.
		 */
		public void run(){
			Log.d("debug", "进入登录线程");	
			int ret = socket.login(ddns(ip), port);
			
			if (ret == 0) {
				try {
					Log.d("DEBUG", "user:"+user);
					byte[] inBuf = tools.getCommandBytes(password, user, "id", 11);
					outBuf = new byte[120];
					ret = socket.Send(inBuf, outBuf);
					
					String str = new String(outBuf, "gbk").trim();
					Log.v("DEBUG", str);

					if (ret == 2) {// 密码错误
						Message msg = new Message();
						msg.what = 2;
						mHandler.sendMessage(msg);
					}
					
					else if (ret == 4) {// 权限错误
						Log.v("DEBUG", str);
						Message msg = new Message();
						msg.what = 4;
						mHandler.sendMessage(msg);
					}
					
					else if (ret == 1 || ret == 0)// 登录没问题
					{
						// 解析硬件版本与主机ID
						int nameindex = str.indexOf("name=");
						int idindex = str.indexOf("id=");
						// The hardware version is the text between 'name=' and 'id='. The ID is
						// the three bytes starting five bytes after 'id=', each printed as two
						// lowercase hex digits: OR-ing with 0xFFFFFF00 gives an eight-digit hex
						// string whose last two digits are kept, so 0x0A becomes 'ffffff0a' and
						// then '0a'. String positions serve as buffer offsets, which holds while
						// the text before 'id=' is single-byte GBK and nothing is trimmed at the
						// front.
						String substrVer = str.substring(nameindex+5, idindex);
						
						String strID = Integer.toHexString(outBuf[idindex+2+3] & 0xFF | 0xFFFFFF00).substring(6);
						strID += Integer.toHexString(outBuf[idindex+2+4] & 0xFF | 0xFFFFFF00).substring(6);
						strID += Integer.toHexString(outBuf[idindex+2+5] & 0xFF | 0xFFFFFF00).substring(6);
						
						Log.v("IDDD", substrVer+":"+strID);

						// A different model or ID means the cached tables belong to another
						// device, so every table is downloaded whatever its version.
						if(!(substrVer.equals(ZensatraActivity.hardVer) && strID.equals(ZensatraActivity.hardId))) isForceDownLoad = true;
						
						ZensatraActivity.hardVer = substrVer;
						ZensatraActivity.hardId = strID;
						
						ret = DataDownload();

						if(ret == 0)
						{
							// Switch states are fetched only for 828G and 838G, and the result is
							// ignored, so a failure there does not stop the login.
							if(hardVer.equals("828G")||hardVer.equals("838G")){
								GetSwitchsStatus();
							}
							//如果ip不存在数据库中，将IP跟数据添加
							if(!IPs.contains(ip))
							{
								if(IPCount >= 3)
									mydb.delEarliestIP(wdb);
								mydb.insIP(wdb, System.currentTimeMillis(), ip);
			    		}

							Message msg = new Message();
							msg.what = 0;
							mHandler.sendMessage(msg);
							// The password is saved in every case; initLogin shows it again only
							// when REMEMBER is 0.
							mydb.updSysConfig(wdb, ip, port, iRemember, iAutoLogin, password, user, hardVer, hardId);
							ZensatraActivity.this.startService(new Intent(ZensatraActivity.this, zensatraService.class));
							
							Intent intent = new Intent(ZensatraActivity.this,
									NavigationActivity.class);
							startActivity(intent);
						}
						else if (ret != -2)// 常规错误
						{
							Message msg = new Message();
							msg.what = 1;
							mHandler.sendMessage(msg);
						}
					} else{
						Message msg = new Message();
						msg.what = 3;
						mHandler.sendMessage(msg);}
			
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = 1;
					mHandler.sendMessage(msg);
				}
			} else{ 
				Log.v("ERROR", "登录失败");
				Message msg = new Message();
				msg.what = 1;
				mHandler.sendMessage(msg);
			}
		}
	}

	public class UpdateThread extends Thread
	{
		/**
		 * Prepares a Looper on this worker thread before UpdateManager runs, so that a Handler
		 * created on this thread has a looper to attach to.
		 */
		public void run()
		{
	        Looper.prepare(); 
	        try {
	    		Log.d("DEBUG", "检查更新的线程");		
				UpdateManager manager = new UpdateManager(ZensatraActivity.this);
				manager.checkUpdate();
			} catch (Exception e) {
				e.printStackTrace();
			}
	        Looper.myLooper().quit(); // nothing is posted to this thread: loop() returns at once
	        Looper.loop(); 
		}

		
	}
	
	//**************************************************************************************
	//************************************定时查看报警  线程*****************************************
	//**************************************************************************************
	
	public class GetAlarmInfoThreadEx extends Thread{
		boolean bSwitch = false;
		int Num = 0;
		int iReCon = 4;
		int recFlag = 0;
		@Override
		public void run() {
			int ret;
			byte[] recvBuf = new byte[6];
			byte[] recvdataBuf = new byte[60];
			byte[] senddata = new byte[1];
			senddata[0]=0x01;
			socketEx= new SocketMcu();
			Log.i("socketEx","socketEx "+socket.SocketIp+" "+socket.SocketPort);
			socketEx.login(socket.SocketIp,socket.SocketPort+123);
			try {
				Thread.sleep(100);
				socketEx.socketSendEx(senddata);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		
			long lastTime = System.currentTimeMillis();
			while(true)
			{
				try 
				{
					Thread.sleep(400);
		 			long nowTime = System.currentTimeMillis();  //系统时间
					if(!netErrShowing)                         //网存在异常？
					{
						if(socketEx.socket != null && !socketEx.socket.isOutputShutdown() && !socketEx.socket.isClosed() && socketEx.socket.isConnected() && !socketEx.socket.isInputShutdown()&&!socketEx.socket.isClosed())
						{
							iReCon=4;
						}
						else
						{
							// A connection that looks closed or shut down is reconnected on every
							// 400 ms pass for as long as it stays in that state.
							socketEx.ReConnect();
							iReCon--;
						}
						
						// 每分钟发送一次心跳，失败则重连
						if(nowTime - lastTime >=60000)
						{
	        			if (socketEx.socketSendEx(senddata)!=0)
		        		{
		        			socketEx.close();
		        			socketEx.ReConnect();
		        			socketEx.socketSendEx(senddata);  
		        		}	
	        				lastTime = System.currentTimeMillis();
						}
						// The buffer is zeroed before each read so that bytes left from a longer
						// earlier read cannot match a signature below.
						for(int j=0;j<60;j++){
							recvdataBuf[j]= 0; }

						ret = socketEx.socketRecvEx(recvdataBuf);
						if(ret >= 6)
						{

							// Every 6-byte window at offsets 0 to 54 is tested against the frame
							// signatures, so several frames in one read are all handled.
							for(int l=0;l<(55);l++){
								System.arraycopy(recvdataBuf, l, recvBuf, 0, 6);
		    				// Alarm frame: bits 0-7 of byte 5 stand for alarms 1-8 and bits 0-7 of
		    				// byte 4 for alarms 9-16, and a 0 bit means the alarm is active. With
		    				// byte 5 = 0xFE only bit 0 is clear, so the name of alarm 1 is looked
		    				// up and message 5 is posted.
		    				if(recvBuf[0]==0x00 && recvBuf[1]== 0x06 && recvBuf[2]==0x61&& recvBuf[3]==0x6c){
		    					if(recvBuf[4] != 255 && recvBuf[5] != 255)
		    					{
		    	    				byte[] MessageArr = new byte[16];
		    	    		        byte uvVale;
		    	    		        byte value;

		    	    		        for(int ii=0;ii<16;ii++)
		    	    		        {
		    	    					if(ii<8)
		    	    					{
		    	    						uvVale = (byte)(recvBuf[5] >> ii);
		    	    						 value= (byte)(uvVale & 1);
		    	    						 if(value==0)
		    	    							MessageArr[ii] = 1;	
		    	    					}
		    	    					else
		    	    					{
		    	    						uvVale = (byte)(recvBuf[4] >> (ii-8));
		    	    						 value= (byte)(uvVale & 1);
		    	    						 if(value==0)
		    	    							MessageArr[ii] = 1;	

		    	    					}
		    	    				} 
		    	    			for(int j=0;j<16;j++)
		    	    			{
		    	                	if(MessageArr[j]==1)
		    	                	{//如果有报警输出，则显示报警信息
		    	                		Cursor cursor =  mydb.selAlarmStrFromID(j+1);//查询报警字符串
		    	                		int c= 0;
		    	                		if(cursor!=null)
		    	                		{
		    	                			c =  cursor.getCount();
		    	                		}
		    	                    	if(c > 0){
		    	                    		cursor.moveToFirst();
		    	                    		alarmstr = cursor.getString(cursor.getColumnIndex("NAME"));

		    	                    		Message msg = new Message();
		    	                    		msg.what = 5;
		    	                    		mHandler.sendMessage(msg);
		    	                    	}
		    	                    	if(cursor!=null)
		    	                    		cursor.close();
		    	                	}
		    	                	}
		    					}
		    					}
		    				else if(recvBuf[0]==0x05 && recvBuf[1]== 0x66 && recvBuf[2]==0x62){                  //开关状态反馈
		    					// Switch feedback: byte 3 minus 21 is the switch number, stored as
		    					// bit num%8 of byte num/8. Byte 3 = 30 gives num 9, so bit 1 (mask
		    					// 0x02) of byte 1 is cleared when byte 4 is 0 and set otherwise;
		    					// the XOR with all ones inverts the mask for the clear.
		    					int num = recvBuf[3]-21;
		    					int byteindex = num/8;												
		    					int byteoff = num%8;
		    					byte value = 1;
		    					value = (byte) (value << byteoff);
		    					byte recCmd = recvBuf[4];
		    					if(num >= 0 && byteindex < zensatraService.switchstatus.length)
		    					{
		    						if(recCmd==0)
		    						{
		    							value = (byte) (value ^ 0xFFFFFFFF);
		    							zensatraService.switchstatus[byteindex] = (byte) (zensatraService.switchstatus[byteindex] & value);
		    						}
		    						else
		    						{
		    								zensatraService.switchstatus[byteindex] = (byte) (zensatraService.switchstatus[byteindex] | value);
		    						}
		    					}
		    					
		    				
		    				}

		    				else if(recvBuf[0]==0x00 && recvBuf[1]== 0x07 && recvBuf[2]==0x61&& recvBuf[3]==0x6c){                  //是否允许报警
		    					// A nonzero byte 4 allows alarms, and GetAlarmInfoThread sends its
		    					// alarm query only while this flag is set.
		    					if(recvBuf[4]!=0){	    	    					
		    							zensatraService.allowAlarm = true;
		    							}
		    					else{
		    						zensatraService.allowAlarm = false;
		    					}
		    				}
		    				else if(recvBuf[0]==0x06 && recvBuf[1]==0x09 ){                  //温度
		    					// Byte 2 picks the sensor row, bounded by the array length, and
		    					// byte 3 is stored as a signed reading, with column 0 marking it
		    					// as received.
		    					int ti = recvBuf[2];
		    					if(ti >= 0 && ti < zensatraService.TempInfo.length)
		    					{
		    						zensatraService.TempInfo[ti][0] = 1;	
		    						zensatraService.TempInfo[ti][1] = recvBuf[3];
		    					}
		    				}
                            else if(recvBuf[0]==0x06 && recvBuf[1]==0x0a ){                  //湿度
		    					int hi = recvBuf[2];
		    					if(hi >= 0 && hi < zensatraService.HumInfo.length)
		    					{
		    						zensatraService.HumInfo[hi][0] = 1;	
		    						zensatraService.HumInfo[hi][1] = recvBuf[3];
		    					}
		    					
		    				}
                            else if(recvBuf[0]==0x07 && recvBuf[1]== 0x66 && recvBuf[2]==0x62){                  //可调光灯状态反馈
		    					// Dimmable light: the low 5 bits give the channel and the top 3
		    					// bits the state. Shifting the signed byte right by 5 keeps the
		    					// sign, so top bits 100 give -4 and 101 give -3, which are
		    					// remapped to 4 and 5 before the state plus 1 is stored. Byte 0x25
		    					// gives channel 5 and a stored state of 2.
		    					int no = recvBuf[3] & 0x1f;                                    //0 - 30
		    					if( no>= 0 && no < 31 )
		    					{
		    						int nStatus = recvBuf[3] >>5; 
		    						if( nStatus == -4 )
		    							nStatus = 4;
		    						if( nStatus == -3 )
		    							nStatus = 5;
		    						
		    						zensatraService.m_CtrlLightStates[no] = nStatus+1;

		    						Log.v("可调","ddd"+no+"dddss"+nStatus);
		    					
		    					}
		    				}
						}
						}
					}
				} 
			 catch (InterruptedException e) {
					e.printStackTrace();
				} 
				
			}
		}
		
	}
	
	/**
	 * Runs once after login: sends the ta command with sub-code 1 as user 0 and sets the service's
	 * allowAlarm from byte 2 of the 6-byte reply, where 0 means not allowed. A Send return of 1 to
	 * 4 leaves the flag unchanged. An exception posts code 2, which the handler shows as the
	 * password error toast.
	 */
	public class GetAlarmStatusThread extends Thread{
		@Override
		public void run() {
			tools = new Tools();
			try{
				int ret;
				byte[] recvBuf ;
				byte[] inBuf = tools.getCommandBytes(password, 0, "ta", 14);
	    		inBuf[11] = 1;
	    		inBuf[12] = 0;
		    	inBuf[13] = 0;
		    	recvBuf = new byte[6];
	    		ret = socket.Send(inBuf, recvBuf);
	    		if(ret >0 && ret < 5)
	    		{
	    		}
	    		else
	    		{
	    		  if(recvBuf[2]==0){
	    		    		zensatraService.allowAlarm = false;
	    		    		}
	    		    	else{
	    		    			zensatraService.allowAlarm=true;
	    		    		}
	    		}
	    						
			} catch(Exception e){
				Message msg = new Message();
				msg.what = 2;
				mHandler.sendMessage(msg);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Name of the latest alarm, written by the polling threads just before they post message 5 and
	 * read by the handler's dialog.
	 */
	protected String alarmstr;
	/**
	 * Command builder shared by the login and polling code; initLogin creates it, and each alarm
	 * thread replaces it with a new instance when it starts.
	 */
	public Tools tools;
	
	/**
	 * Polls the main connection every 6 seconds and does nothing while netErrShowing is true.
	 * While alarms are allowed it sends ta sub-code 2 and decodes 16 alarm bits from bytes 2 and
	 * 3; otherwise it sends a single zero byte.
	 */
	public class GetAlarmInfoThread extends Thread{
		
		@Override
		public void run() {
			int iReCon = 4;
		    tools = new Tools();
			
			while(true){
				try 
				{
					Thread.sleep(6000);
				} 
				catch (InterruptedException e) {
					e.printStackTrace();
				} 
				if(!netErrShowing)
				{
						if(socket.socket != null && !socket.socket.isClosed() && socket.socket.isConnected())
						{
							iReCon = 4;
						}
						else{
							iReCon--;
						}
						
						// After four checks in a row find the socket down, the counter resets and
						// one polling round is skipped; on the other down checks polling still
						// goes ahead.
						if(iReCon == 0)
						{
							iReCon = 4;
							continue;
						}
						
						if(zensatraService.allowAlarm){
							try{
								int ret;
								byte[] recvBuf ;
								byte[] inBuf = tools.getCommandBytes(password, 0, "ta", 14);
					    		inBuf[11] = 2;
					    		inBuf[12] = 0;
						    	inBuf[13] = 0;
						    	recvBuf = new byte[10];
					    		// Pre-filling with 0xFF makes any byte the reply does not
					    		// overwrite read as all bits set, which means no alarm.
					    		for(int i=0;i<10;i++)
					    		{
					    			recvBuf[i]=(byte)0xff;
					    		}
						    	Log.i("alarm","alarmstar");
					    		ret = socket.Send(inBuf, recvBuf);
					    		if((ret >0 && ret < 5) || recvBuf[3] == 255 || recvBuf[2] == 255)
					    		{
					    			continue;
					    		}
				    			// Uses the same active-low decoding as the pushed alarm frame,
				    			// with byte 3 for alarms 1-8 and byte 2 for alarms 9-16.
				    			byte  MessageArr[] = new byte[16];
				    			byte uvVale,value;
								int i;
								for(i=0;i<16;i++)
								{
									if(i<8)
									{
										uvVale = (byte)(recvBuf[3] >> i);
										 value= (byte)(uvVale & 1);
										 if(value==0)
											MessageArr[i] = 1;	
									}
									else
									{
										uvVale = (byte)(recvBuf[2] >> (i-8));
										 value= (byte)(uvVale & 1);
										 if(value==0)
											MessageArr[i] = 1;	

									}
								}
								for(i=0;i<16;i++)
								{
									if(MessageArr[i]==1){//如果有报警输出，则显示报警信息
										Cursor cursor =  mydb.selAlarmStrFromID(i+1);//查询报警字符串
		                		                		int c =  cursor.getCount();
		                		                    	if(c > 0){
		                		                    		cursor.moveToFirst();
		                		                    		alarmstr = cursor.getString(cursor.getColumnIndex("NAME"));
		                		                    	}
		                		                    	cursor.close();

										// Message 5 is posted even when no name is found, and in
										// that case the dialog shows whatever alarmstr held
										// before.
										Message msg = new Message();
										msg.what = 5;
										mHandler.sendMessage(msg);
									}
								}
							}
							catch(Exception e){
								e.printStackTrace();
							}
							continue;
						}
						byte[] inBuf = new byte[1];
						socket.socketSendEx(inBuf);
				}
				
			} // while
		}
		
	}
}
