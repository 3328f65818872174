/*
 * Shows a full-screen menu whose eight buttons each start another activity, and watches for alarms
 * reported by zensatraService. When Tools.isHaveChinese() returns false, it loads the alternate
 * layout and places the buttons by screen size in setInterface. A background thread polls
 * zensatraService.hasAlarm every half second. It opens AlarmMessageActivity unless
 * isAlarmMessageShowing is already set. onResume and onPause publish this activity through
 * ZensatraActivity.tmpactivity, and onDestroy sets closeNav to end the polling loop.
 */
package com.Zensatra.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;

import com.Zensatra.service.zensatraService;
import com.Zensatra.util.Tools;
import com.obsaTix.R;

public class NavigationActivity extends Activity {
	
	/**
	 * Static, so it is shared with other screens; while it is true the polling thread starts no
	 * further alarm screen, and this class only ever sets it to true.
	 */
	public static boolean isAlarmMessageShowing = false;
	private Button homeButton,senceButton,lightButton,curtainButton,tvButton,airButton,alarmButton,videoButton;
	/**
	 * Volatile so the polling thread sees the write made on the UI thread in onDestroy.
	 */
	private volatile boolean closeNav;
	
	/**
	 * Looks up a string resource by id and returns it after passing it through Tools.CL.
	 */
	String CL(int id){
		String str = getResources().getString(id);
		return Tools.CL(str);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        if(Tools.isHaveChinese())
        	setContentView(R.layout.navigation);
        else
        {
        	setContentView(R.layout.navigationen);
        }
        
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Must run after setContentView, since setInterface finds the buttons in the layout just
		// loaded.
		if(Tools.isHaveChinese() == false)
		{
			setInterface();
		}
		
		homeButton=(Button) findViewById(R.id.home);
		homeButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(NavigationActivity.this, RoomActivity.class); 
				NavigationActivity.this.startActivity(intent); 
			}
			
		});
		
		senceButton=(Button) findViewById(R.id.sence);
		senceButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(NavigationActivity.this, SenceActivity.class); 
				NavigationActivity.this.startActivity(intent); 
			}
			
		});
		
		lightButton=(Button) findViewById(R.id.light);
		lightButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent(NavigationActivity.this, LightListActivity.class); 
				NavigationActivity.this.startActivity(intent);
			}
			
		});
		
		curtainButton=(Button) findViewById(R.id.curtain);
		curtainButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent(NavigationActivity.this, CurtainActivity.class); 
				NavigationActivity.this.startActivity(intent);
			}
			
		});
		
		tvButton=(Button) findViewById(R.id.tv);
		tvButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent(NavigationActivity.this, TVActivity.class); 
				NavigationActivity.this.startActivity(intent);
			}
			
		});
		
		airButton=(Button) findViewById(R.id.air);
		airButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent(NavigationActivity.this, AirconditioningActivity.class); 
				NavigationActivity.this.startActivity(intent);
			}
			
		});
		
		alarmButton=(Button) findViewById(R.id.alarm);
		alarmButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent(NavigationActivity.this, AlarmActivity.class); 
				NavigationActivity.this.startActivity(intent);
		
	
			}
			
		});
		
		videoButton=(Button) findViewById(R.id.video);
		videoButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(NavigationActivity.this, CameraActivity.class); 
				NavigationActivity.this.startActivity(intent);
			}
			
		});
		
		// Cleared before the thread starts; the thread keeps polling until onDestroy sets it.
		closeNav = false;
		new GetAlarmInfoThreadEx().start();
   }
   
    
    
    protected void setInterface()
    {
    	DisplayMetrics dm = getResources().getDisplayMetrics();
		int nScreenWidth = dm.widthPixels;
		int nScreenHeight = dm.heightPixels;
		Log.d("debug", "屏幕尺寸："+nScreenWidth+"*"+nScreenHeight);
		
		// Offsets scale from an 800x480 base with integer division, so on 800x480 off_x=108,
		// off_y=60 and y_2=210; on 1280x800 off_x=172, off_y=100 and y_2=250.
		int off_x = 108*nScreenWidth/800;
		int off_y = 60*nScreenHeight/480;
		int y_2 = off_y + 150;
		
		// Button sizes stay fixed in pixels (122x150 here, 120x150 for the rest); only positions
		// scale.
		AbsoluteLayout.LayoutParams lp1 = new AbsoluteLayout.LayoutParams(122,150,0,0);
		Button tmpTextView1  = (Button)findViewById(R.id.home);
		lp1.x = off_x;
		lp1.y = off_y;
		tmpTextView1.setLayoutParams(lp1);
		
		AbsoluteLayout.LayoutParams lp2 = new AbsoluteLayout.LayoutParams(120,150,0,0);
		Button tmpTextView2  = (Button)findViewById(R.id.sence);
		// On 800x480 this gives x=108+122+108-60=278 and y=60-60=0; the rise is capped at 75, so
		// with off_y=100 y becomes 25 instead of 0.
		lp2.x = lp1.x+122+ off_x - 60;
		lp2.y = lp1.y - (off_y>75?75:off_y);
		tmpTextView2.setLayoutParams(lp2);
		
		AbsoluteLayout.LayoutParams lp3 = new AbsoluteLayout.LayoutParams(120,150,0,0);
		Button tmpTextView3  = (Button)findViewById(R.id.light);
		// On 800x480, x=278+60+108=446.
		lp3.x = lp2.x +60 + off_x;
		lp3.y = lp1.y  - (off_y>75?75:off_y);
		tmpTextView3.setLayoutParams(lp3);
		
		AbsoluteLayout.LayoutParams lp4 = new AbsoluteLayout.LayoutParams(120,150,0,0);
		Button tmpTextView4  = (Button)findViewById(R.id.tv);
		lp4.x = off_x;
		lp4.y = y_2;
		tmpTextView4.setLayoutParams(lp4);
		
		AbsoluteLayout.LayoutParams lp5 = new AbsoluteLayout.LayoutParams(120,150,0,0);
		Button tmpTextView5  = (Button)findViewById(R.id.curtain);
		// The second row mirrors the first, with the middle buttons shifted down by the same
		// capped amount instead of up.
		lp5.x = lp4.x+122+off_x-60;
		lp5.y = y_2+(off_y>75?75:off_y);
		tmpTextView5.setLayoutParams(lp5);
		
		AbsoluteLayout.LayoutParams lp6 = new AbsoluteLayout.LayoutParams(120,150,0,0);
		Button tmpTextView6  = (Button)findViewById(R.id.air);
		lp6.x = lp5.x+60+off_x;
		lp6.y = y_2 + (off_y>75?75:off_y);
		tmpTextView6.setLayoutParams(lp6);
	
		
		AbsoluteLayout.LayoutParams lp7 = new AbsoluteLayout.LayoutParams(120,150,0,0);
		Button tmpTextView7  = (Button)findViewById(R.id.alarm);
		// The alarm and video buttons sit a fixed 155 px right of the air column, for example
		// 446+155=601 on 800x480, above each other at the two row heights.
		lp7.x = lp6.x+155;
		lp7.y = off_y;
		tmpTextView7.setLayoutParams(lp7);
		
		AbsoluteLayout.LayoutParams lp8 = new AbsoluteLayout.LayoutParams(120,150,0,0);
		Button tmpTextView8  = (Button)findViewById(R.id.video);
		lp8.x = lp6.x+155;
		lp8.y = y_2;
		tmpTextView8.setLayoutParams(lp8);
    	
    }
    
     
  
     
     @Override
 	 public void onResume() {
 		super.onResume();
 		// Exposes this activity only while it is in the foreground; onPause clears it.
 		ZensatraActivity.tmpactivity = this;
 	 }

 	 @Override
 	public void onPause() {
 		super.onPause();
 		ZensatraActivity.tmpactivity = null;
 	 }
     
    @Override
	public void onDestroy() {
		// Set before super so the polling loop exits at its next check, after at most one more
		// sleep.
		closeNav = true;
		super.onDestroy();
	}
    
    public class GetAlarmInfoThreadEx extends Thread
    {
		public void run()
		{
			while(!closeNav)
			{
				try
				{
					Thread.sleep(500);
					// Clearing hasAlarm consumes the alarm, and setting isAlarmMessageShowing
					// keeps later polls from opening a second message screen.
					if(!isAlarmMessageShowing && zensatraService.hasAlarm)
					{
						zensatraService.hasAlarm = false;
						isAlarmMessageShowing = true;
						Intent intent = new Intent(NavigationActivity.this, AlarmMessageActivity.class); 
						NavigationActivity.this.startActivity(intent);
					}
				}catch(Exception e)
				{
					// Any exception is printed and polling continues; only closeNav ends the loop.
					e.printStackTrace();
				}
			}
		}
    }
}
