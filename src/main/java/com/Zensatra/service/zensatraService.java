/*
 * Loads connection settings from a local config database, then runs one background thread that
 * polls a controller over a socket and turns reported alarm bits into a notification, an alarm
 * sound and a logged database row. onCreate opens the databases and sets stop to true. Each
 * onStart reloads the config through initService; if stop is still true it starts the thread
 * matching hardVer, otherwise it sets reStart so the running thread reconnects. The static
 * volatile stop and reStart flags, and the static status arrays the second thread fills, are
 * shared between the service, its threads and other classes.
 */
package com.Zensatra.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import com.Zensatra.activity.AlarmMessageActivity;
import com.Zensatra.activity.ZensatraActivity;
import com.Zensatra.activity.SocketMcu;
import com.Zensatra.database.ConfigDB;
import com.Zensatra.util.Tools;
import com.obsaTix.R;

import java.text.SimpleDateFormat;

public class zensatraService extends Service {
	// reconnect countdown start value
	private static final int MAXRECON = 4;
	/**
	 * Set by onStart when a thread is already running; the thread reconnects on its next pass and
	 * clears it.
	 */
	public static volatile boolean reStart = false;
	/**
	 * True means no polling thread should run; threads also set it after a failed login, so the
	 * next onStart starts a fresh thread rather than only asking for a reconnect.
	 */
	public static volatile boolean stop=false;
	/**
	 * These connection settings are copied by initService from the first config row.
	 */
	public static int port;
	public static String ip;
	public static String hardVer;
	public static String hardId;
	public static String password;
	public static int user;
	public static SocketMcu serverSocket;
	public Tools tools;
	/**
	 * Eight sensors; [0] becomes 1 once a reading arrives and [1] holds the raw reading byte.
	 * HumInfo uses the same layout.
	 */
	public static byte[][] TempInfo = new byte[8][2];
	public static byte[][] HumInfo = new byte[8][2];
	/**
	 * One bit per switch: 13 bytes give switches 0 to 103, numbered from 21 in received frames.
	 */
	public static byte[] switchstatus = new byte[13];
	/**
	 * Holds the decoded level plus one per index, so 0 means nothing reported yet.
	 */
	public static int[] m_CtrlLightStates = new int[32];
	public static NotificationManager notificationMgr=null;
	private SQLiteDatabase rdb = null;
	private SQLiteDatabase wdb = null;
	public MediaPlayer mediaPlayer;
	protected ConfigDB mydb;
	protected String alarmstr;
	/**
	 * Set from a received frame in GetAlarmInfoThreadEx; GetAlarmInfoThread uses it to choose
	 * between the alarm query and a one-byte send.
	 */
	public static boolean allowAlarm=false;
	/**
	 * Set true whenever an alarm is logged; this class does not clear it.
	 */
	public static boolean hasAlarm=false;
	@Override
	public void onCreate() {
		super.onCreate();
	    Log.d("debug", "onCreate ");
	    notificationMgr=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	    setForeground(true);
	    mediaPlayer=MediaPlayer.create(this, R.raw.alarm_sound);
	    mydb = new ConfigDB(getApplicationContext());
		rdb = mydb.getReadableDatabase();
		wdb = mydb.getWritableDatabase();
		reStart=false;
		// Starting with stop true makes the first onStart launch a thread.
		stop=true;
	}
	
	/**
	 * Returns 0 only when a config row was found and copied into the static fields; returns -1
	 * when there are no rows or any exception is thrown, and onStart then keeps no thread running.
	 */
	public  int  initService()
	{
		int ret = -1;
		try
		{
        Cursor cs = mydb.selSysConfig(rdb);
		int count = cs.getCount();
		Log.d("debug", "查询到的配置数量" + count);
		if (count == 0) {
			Log.e("ERROR", "没有查到配置信息");
		} else {
			// Only the first row is read.
			cs.moveToFirst();
			ip = cs.getString(cs.getColumnIndex("IP"));
			port = cs.getInt(cs.getColumnIndex("PORT"));
			user = cs.getInt(cs.getColumnIndex("LAST_USER"));
			password = cs.getString(cs.getColumnIndex("APASSWORD"));
			hardVer = cs.getString(cs.getColumnIndex("HARD_VER"));
			hardId = cs.getString(cs.getColumnIndex("MCU_ID"));
			ret = 0;
		}
		cs.close();
		}
        catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
		
	}

	
	/**
	 * Used for hardVer "828": logs in on the stored port, then every six seconds either queries
	 * the alarm status or sends one byte, until stop is set.
	 */
	public class GetAlarmInfoThread extends Thread {
        public void run() {
        	// Counts consecutive passes with an unusable socket; when it reaches 0 it resets to 4
        	// and that pass is skipped, so four bad passes in a row give 3, 2, 1, then 0 and a
        	// skip.
        	int iReCon=MAXRECON;
        	tools = new Tools();
    		serverSocket = new SocketMcu();
    		serverSocket.SocketIp=ip;
    		serverSocket.SocketPort=port;
    		Log.i("zensatraService","serverSocket "+ip+" "+port);
    		if(serverSocket.login(ZensatraActivity.ddns(ip),port) != 0)
    		  { 
    			stop=true;
    			return;
    		  }
        	 while(!stop)
   		     {
        		   
        		 try {
						// Interrupts are only logged; the loop continues.
						sleep(6*1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
   		            if(reStart)	{
        				serverSocket.ReConnect();   	
        				reStart=false;
   		            }
   		            if(serverSocket.socket == null || serverSocket.socket.isClosed()|| !serverSocket.socket.isConnected()){
        				iReCon--;
   		            }
   		            else {
   		            	iReCon=MAXRECON;  		            	
    				}
   		           if(iReCon==0){   			        	   
   					  iReCon=MAXRECON; 
   					continue; 	
   					}
   		            if(allowAlarm){   			  
        	    		try {
        	         	    // Builds a 14-byte "ta" command from the password, then sets bytes 11
        	         	    // to 13 to 2, 0, 0.
        	         	    byte[]  inBuf = tools.getCommandBytes(password, 0 , "ta", 14);
        	   			    inBuf[11] = 2;
        	   			    inBuf[12] = 0;
        	   			    inBuf[13] = 0;
        	         	    // Prefilled with 0xff, so bytes the reply does not write keep that
        	         	    // value.
        	         	    byte[] outBuf	= new byte[10];
        	         	   for(int i =0;i<10;i++)
        	               {
        	         		outBuf[i] =(byte)0xff;
        	                
        	                }
        	         	   Log.i("alarm", "alarmstar");
        			       int ret=serverSocket.Send(inBuf, outBuf);
        			       // A return of 1 to 4 skips this pass without decoding.
        			       if((ret>0&&ret<5) || outBuf[3] == 0xff || outBuf[2] == 0xff)
        			    	   continue;
        			       byte Msg00;
   					
        				int i;
        				   byte[] MessageArr=new byte[16];
        				   // a cleared bit marks a triggered alarm zone
        			     for (i=0;i<16;i++)
           			     {
           				    // Zones 1 to 8 come from bits 0 to 7 of outBuf[3], zones 9 to 16 from
           				    // outBuf[2]; for example outBuf[3] = 0xFB has bit 2 clear, so
           				    // MessageArr[2] = 1, meaning zone 3.
           				    if (i<8)
           				    {
           					  Msg00=(byte)(outBuf[3]>>i);
           					  Msg00&=0x01;
           					  if (Msg00==0)
           					      MessageArr[i]=1;
           				    }
           				    else
           				      {
           				        Msg00=(byte)(outBuf[2]>>(i-8));
           				        Msg00&=0x01;
           				        if (Msg00==0)
           					      MessageArr[i]=1;

           				       }
           			     }
        			     for (i = 0; i < 16; i++) {
    						if (MessageArr[i] == 1) {
    							// Zone i+1 is looked up by id; a zone with no stored name raises
    							// nothing.
    							Cursor cs = mydb.selAlarmStrFromID(i+1);
    							int count = cs.getCount();
    							if (count > 0) {
    								cs.moveToFirst();
    								alarmstr = cs.getString(cs.getColumnIndex("NAME"));   								
    								displayNotificationMessage(alarmstr);
    								mediaPlayer.start();
    								SimpleDateFormat sDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
    								String date=sDateFormat.format(new java.util.Date());
    								mydb.insAlarmMessage(wdb, date, alarmstr, 0);  								
    								hasAlarm=true;
    							}
    							cs.close();
    						}
    					}

        			     
        	    		} catch (Exception e) {					
        	    			e.printStackTrace();
        	    			
					}
        	    	}
        	    
   		            else 
   		            {   		            	
   		         // With alarms off, a single zero byte is sent instead of the alarm query.
   		         byte[]  inBuf = new byte[1];
        	       serverSocket.socketSendEx(inBuf);
   		            }
   		     }
        	 serverSocket.close(); // stop: the connection is released
         }
	}
   /**
    * Used for hardVers 828G, 828U, 838 and 838G: logs in on port+123, sends 0x01, then every 400
    * ms reads up to 60 bytes and decodes the known 6-byte frames found in them.
    */
   public class GetAlarmInfoThreadEx extends Thread {
	    boolean bSwitch=false;
		int Num=0;	
		/**
		 * Tracked as in GetAlarmInfoThread but never used to skip a pass here.
		 */
		int iReCon = MAXRECON;
		int recFlag=0;
	    public void run() {
      	   byte[] recvBuf =new byte[6];
      	   byte[] recvdataBuf =new byte[60];
      	   byte[] senddata=new byte[1];
      	   senddata[0]=0x01;
   		   serverSocket = new SocketMcu();
   		   serverSocket.SocketIp=ip;
   		   serverSocket.SocketPort=port;
   		   Log.i("zensatraService","serverSocket "+ip+" "+port);
   		   // For example, a stored port of 8000 connects to 8123.
   		   if(serverSocket.login(ZensatraActivity.ddns(ip),port+123) != 0){   			
   			stop=true;
   			return;
   		  } else{
   			        try {
   					sleep(100);
   					serverSocket.socketSendEx(senddata);
   					} catch (InterruptedException e) {
   						e.printStackTrace();
   					}
   		           }
   		   long lastTime = System.currentTimeMillis();
      	 while(!stop)
		     {
      		 try {
						sleep(400);
						if(reStart)	{
    						serverSocket.ReConnect();   	
    						reStart=false;
		            	}
      		 long currenttime = System.currentTimeMillis();
      		 // Every 15 seconds the connection is closed and reopened even when it looks healthy,
      		 // then the timer restarts.
      		 if(currenttime-lastTime>=15*1000)
      		 {
      			 Log.d("DEBUG","ReConnect");
      			 serverSocket.close();
      			 serverSocket.ReConnect();
      			 lastTime = System.currentTimeMillis();
      		 }
      		 // An unusable socket is reconnected at once, before the read.
      		 if(serverSocket.socket == null||serverSocket.socket.isOutputShutdown()||serverSocket.socket.isClosed()|| !serverSocket.socket.isConnected()||serverSocket.socket.isInputShutdown()||serverSocket.socket.isClosed())
      		 {
      			serverSocket.ReConnect();
      			Log.d("DEBUG",ip+" "+port);
      			iReCon--;
      		 }
      		 else
      		 {
      			 iReCon = MAXRECON;
      		 }
      		
      		 // Zeroing stops bytes from an earlier, longer read from being matched again.
      		 for(int i =0;i<60;i++)
      			 recvdataBuf[i]=0;
      		int len = 0;
      		 len = serverSocket.socketRecvEx(recvdataBuf);
      		 // Reads shorter than 6 bytes are ignored; otherwise all 55 windows are scanned,
      		 // including the zeroed tail.
      		 if(len>=6)
			 {				
				// scan every 6-byte window of the received data for a known frame
				for(int j = 0;j < (60-5);j++)
				{
    				System.arraycopy(recvdataBuf,j,recvBuf, 0, 6);
				    // Alarm frame 0,6,97,108: byte 5 carries zones 1 to 8 and byte 4 zones 9 to
				    // 16, decoded as in GetAlarmInfoThread.
				    if((recvBuf[0] ==0)&&(recvBuf[1]==6)&&(recvBuf[2] ==97)&&(recvBuf[3] ==108))
						{					
				    	 if((recvBuf[4]!=0xff)&&(recvBuf[5]!=0xff))
  				    	   {
				         byte[] MessageArr=new byte[16];
				    	 int i;
				    	 // a cleared bit marks a triggered alarm zone
				    	 for (i=0;i<16;i++)
				    	     {
  				    		if (i<8)
  				    			 {
  				    			  byte Msg00=(byte)(recvBuf[5]>>(i));
  				    			  Msg00&=0x01;
  				    			  if (Msg00==0)
  				    				  MessageArr[i]=1;
  				    			 }
  				    		   else
  				    			 {
  				    			 byte Msg00=(byte)(recvBuf[4]>>(i-8));
  				    			 Msg00&=0x01;
  				    			 if (Msg00==0)
  				    				MessageArr[i]=1;
				
  				    			 }
  				    		}
  				    		
  				    	for ( i = 0; i < 16; i++)
  						{
  							if (MessageArr[i] == 1)
  							{
  								Cursor cs = mydb.selAlarmStrFromID(i+1);
  								int count = 0;
  								// A null cursor counts as no rows.
  								if(cs!=null)
  									count=cs.getCount();
  								if (count > 0) {
  									cs.moveToFirst();
  									alarmstr = cs.getString(cs.getColumnIndex("NAME"));   								
  									displayNotificationMessage(alarmstr);
  									mediaPlayer.start();
  									SimpleDateFormat sDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
  									String date=sDateFormat.format(new java.util.Date());
  									mydb.insAlarmMessage(wdb, date, alarmstr, 0);  								
  									hasAlarm=true;
    							}
  								if(cs!=null)
									cs.close();
  								}
  							}
  						}
    				    }
				    
				    else if((recvBuf[0] ==5)&&(recvBuf[1]==102)&&(recvBuf[2] ==98))
				       {	
				    	   // Switch frame 5,102,98: byte 3 minus 21 is the switch number; for
				    	   // example byte 3 = 30 gives switch 9, which is byte 1, bit 1. A
				    	   // negative or too-large number moves on to the next window.
				    	   int num = recvBuf[3]-21;
          	   			   int byteindex=num/8;
                           int byteoff =num%8;
                           byte value = 1;
                           value <<= byteoff;
                           if(num<0 || byteindex>=switchstatus.length)
                        	   continue;
              	               if(recvBuf[4]==0){
  				            	// Inverting leaves a mask with only the target bit clear, so a
  				            	// zero byte 4 clears that switch and any other value sets it.
  				            	value^=0xFFFFFFFF;  			            
  				            	switchstatus[byteindex]&=value;	    			            
  				            }
  				            else
  				            	{
  				    			switchstatus[byteindex]|=value; 			    			
  				    	       }
				    		}
				    else if((recvBuf[0] ==0)&&(recvBuf[1]==7)&&(recvBuf[2] ==97)&&(recvBuf[3] ==108))
				       {
				    	  // Frame 0,7,97,108: a nonzero byte 4 enables alarm decoding in
				    	  // GetAlarmInfoThread.
				    	  if(recvBuf[4]==0)
				    		  allowAlarm=false; 
				    	  else	  
				    		  allowAlarm=true;
				       }
				    	else if((recvBuf[0] ==6)&&(recvBuf[1]==9)&&(recvBuf[2]>=0)&&(recvBuf[2]<TempInfo.length))
 					   {
				    		           // Frame 6,9,index,value stores a temperature; only indexes
				    		           // 0 to 7 pass the check.
				    		           TempInfo[recvBuf[2]][0]=1;
				    		           TempInfo[recvBuf[2]][1]=recvBuf[3];
 					   }
				    	
				    	else if((recvBuf[0] ==6)&&(recvBuf[1]==10)&&(recvBuf[2]>=0)&&(recvBuf[2]<HumInfo.length))
 					   {
				    		           // Frame 6,10 stores humidity in the same way.
				    		           HumInfo[recvBuf[2]][0]=1;
				    		           HumInfo[recvBuf[2]][1]=recvBuf[3];
 					   }
				   else if(recvBuf[0]==7 && recvBuf[1] == 102 && recvBuf[2] == 98)
					{
						// Frame 7,102,98: the low five bits of byte 3 are the index, and 31 is
						// rejected.
						int index = recvBuf[3]&0x1f;
						if(index>=0 && index<31)
						{
							// The byte is sign-extended, so the top three bits give -4 to 3; -4
							// and -3 become 4 and 5. For example byte 0x83 gives index 3 and -4,
							// so 4 is decoded and 5 stored.
							int value = recvBuf[3]>>5;
							if(value==-4)
								value=4;
							if(value==-3)
								value=5;
							m_CtrlLightStates[index] = value+1;
							Log.v("可调","ddd"+index+"dddss"+value);
						}
					}
						}
  				 }
  				 
			}
      		 catch (InterruptedException e1) {
						e1.printStackTrace();
					}
		     }
      	 serverSocket.close(); // stop: the connection is released
	    }
   }


	
	@Override
	public IBinder onBind(Intent intent) {
		// No binding is offered; the service only runs through start requests.
		return null;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The polling thread ends after its current pass and closes its connection; closing it
		// here too ends a blocked read at once.
		stop=true;
		if(serverSocket!=null)
			serverSocket.close();
    		if(mediaPlayer!=null){
    			mediaPlayer.release();
    			mediaPlayer=null;
    		}	
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.d("Service", "onStart ");
		if(this.initService()!=0){
			Log.i("Service", "关闭线程");
			stop=true;
		} else{					
			if(stop)
			{
				Log.i("Service", "重启线程");
				stop=false;
				// hardVer selects the thread; any other version starts no thread while stop stays
				// false.
				if(hardVer.equals("828"))
			       {
			    	new  GetAlarmInfoThread().start();
			       }
	
			    else if(hardVer.equals("828G")||hardVer.equals("828U")||hardVer.equals("838")||hardVer.equals("838G"))
			       {
			    	new  GetAlarmInfoThreadEx().start();
			     	
			       }
			}
			else
			{	
				Log.i("Service", "重连socket");
				// A thread is already running, so it is only asked to reconnect with the settings
				// just reloaded.
				reStart=true;
			}
		}	
	}
	/**
	 * Posts under one fixed id, so each alarm replaces the previous notification; tapping it opens
	 * AlarmMessageActivity.
	 */
	private void displayNotificationMessage(String message) {
			// create the notification
			Notification notification = new Notification(R.drawable.icon, message,
					System.currentTimeMillis());
			// create the pending intent and launch the activity
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, AlarmMessageActivity.class), 0);
			String title = this.getResources().getString(R.string.app_name);
			notification.setLatestEventInfo(this, title, message, pendingIntent);
			notificationMgr.notify(R.id.zensatra_service_id, notification);
	}	
	
}
