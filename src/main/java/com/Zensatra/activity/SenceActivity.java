/*
 * Builds a grid of scene buttons from the rows returned by ConfigDB.selSence, four buttons to a
 * horizontal row, and on a tap sends a "ko" command carrying that row's NUM over the shared
 * ZensatraActivity.socket on a background thread, then reports the outcome in a toast. onCreate
 * opens the readable database before createSence reads from it, and onPause closes it. onResume
 * publishes this activity in ZensatraActivity.tmpactivity and onPause clears it again.
 */
package com.Zensatra.activity;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TableLayout;
import android.widget.Toast;

import com.Zensatra.database.ConfigDB;
import com.Zensatra.util.Tools;
import com.obsaTix.R;

public class SenceActivity extends Activity {
	/**
	 * Created with this before onCreate runs; createSence replaces it with a fresh instance, while
	 * db stays the handle opened in onCreate.
	 */
	protected ConfigDB mydb =new ConfigDB(this);
	private SQLiteDatabase db=null;
	public boolean bKoRun=false;
	private Tools tools;
	
	/**
	 * Looks up a string resource by id and passes it through Tools.CL; every button suffix and
	 * toast text goes through here.
	 */
	String CL(int id)
	{
		String s=getResources().getString(id);
		return Tools.CL(s);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Tools.isHaveChinese())
			setContentView(R.layout.sence2);
		else
			setContentView(R.layout.sence2en);
		// Must be opened before createSence, which hands this handle to selSence; onPause closes
		// it.
		db=mydb.getReadableDatabase();
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);//全屏显示		  
		createSence();		
	}
	
	public void createSence()
	{
		mydb =new ConfigDB(this);
		Cursor cursorSence=mydb.selSence(db);
		int cursorSenceRowCount=cursorSence.getCount();
		if(cursorSenceRowCount!=0)
		{
			cursorSence.moveToFirst();
			LinearLayout ll2=(LinearLayout) this.findViewById(R.id.linearLayout2);
			ll2.removeAllViews();
			LinearLayout linearLayout=null;
			// Row i goes into the horizontal layout i/4; with 6 scenes, one full row is attached
			// at i=3 and the last two buttons are attached after the loop.
			for(int i=0;i<cursorSenceRowCount;i++) {
				if (i%4==0)//每4个建一个水平线性布局，用来放4个图标按钮
				{
					linearLayout=new LinearLayout(this);//建一个水平线性布局
					linearLayout.setOrientation(LinearLayout.HORIZONTAL);//设置线性布局的方向为水平
					linearLayout.setGravity(Gravity.CENTER);//设置线性布局居中
				}					
				Button b=new Button(this);
				// Only for these hardware versions do PARAMETER and BAK change the label:
				// PARAMETER 1 with BAK 1 appends sen_alarmoff, PARAMETER 2 with BAK 1 appends
				// sen_alarmon, and anything else shows the plain name.
				if(ZensatraActivity.hardVer.equals("828G")||ZensatraActivity.hardVer.equals("828U")||ZensatraActivity.hardVer.equals("838")||ZensatraActivity.hardVer.equals("838G"))
				{
					int para=cursorSence.getInt(cursorSence.getColumnIndex("PARAMETER"));
					int bak=cursorSence.getInt(cursorSence.getColumnIndex("BAK"));
				    Log.v("sence", para+"dd"+bak);
					if(para==1&&bak==1)
						b.setText("\n\n"+cursorSence.getString(cursorSence.getColumnIndex("NAME"))+CL(R.string.sen_alarmoff));
					else if(para==2&&bak==1)
						b.setText("\n\n"+cursorSence.getString(cursorSence.getColumnIndex("NAME"))+CL(R.string.sen_alarmon));
					else
						b.setText("\n\n"+cursorSence.getString(cursorSence.getColumnIndex("NAME")));
				}
				else
				   b.setText("\n\n"+cursorSence.getString(cursorSence.getColumnIndex("NAME")));
				b.setTextSize(12);
				b.setWidth(180);
				b.setHeight(110);				
				// The PIC column picks the background image through getSenceDrawable.
				b.setBackgroundResource(getSenceDrawable(
						cursorSence.getInt(cursorSence.getColumnIndex("PIC"))));				
				// Copied into a final local so each listener keeps its own row's scene number;
				// each click starts a new thread, which keeps the socket I/O off the UI thread.
				final int tmpNo=cursorSence.getInt(cursorSence.getColumnIndex("NUM"));	
				b.setOnClickListener(new OnClickListener() 
				{
					public void onClick(View v)
					{
						try {
							new koThread(tmpNo).start();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				LayoutParams lp1=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				linearLayout.addView(b, lp1);//把图标按钮加入水平线性布局		
				if (i%4==3)//每4个跳出，把水平线性布局加入主布局ll2
					ll2.addView(linearLayout, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));					
				cursorSence.moveToNext();
			}	
			// Attaches the last, partly filled row; when the count is a multiple of 4, that row
			// was already added inside the loop.
			if(cursorSenceRowCount%4!=0)
			   ll2.addView(linearLayout, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));				
		}
		else
		{
			Log.e("ERROR", "没有找到情景模式");
		}		    
		// Reached in both branches, so the cursor is closed even when no scene rows exist.
		cursorSence.close();
	}
	
	/**
	 * Maps PIC values 1 to 8 to their scene drawables; any other value, including 0 or a negative
	 * number, gets defaultmode.
	 */
	public int getSenceDrawable(int i)
	{
		switch(i)
		{
		case 1: return R.drawable.gooutmode;
		case 2: return R.drawable.homemode;
		case 3: return R.drawable.getupmode;
		case 4: return R.drawable.restmode;
		case 5: return R.drawable.dinnermode;
		case 6: return R.drawable.filmmode;
		case 7: return R.drawable.wcmode;
		case 8: return R.drawable.meetingmode;
		default: return R.drawable.defaultmode;
		}
	}
	
	public class koThread extends Thread //线程来执行某个设备
	{  
        private int setNo;
		public koThread(int findNo)//构造函数，接收要执行的设备编号(findNo)
        {
        	this.setNo = findNo;
        }
		public void run()
		{
			tools=new Tools();			
			try {
				// Builds a 12-byte "ko" command from the stored password and user; byte 11 is then
				// replaced by the scene number, which keeps only its low 8 bits, so 300 is sent as
				// 44.
				byte[] writeReadBytes=tools.getCommandBytes(ZensatraActivity.password, ZensatraActivity.user,"ko",12);
				Log.d("执行的设备编号：", String.valueOf(setNo));//真正执行的按钮编号			
		        writeReadBytes[11]=(byte)setNo;
				byte[] outBuf=new byte[6];
				// Send makes up to three attempts; only a return of 1 (reply "0001") counts as
				// success, and every other value shows ko_no_ok.
				int nRt = ZensatraActivity.socket.Send(writeReadBytes, outBuf);
				if(nRt!=1)					
				{
					Log.e("ERROR","执行失败");
					try {
						// Both branches wait 1300 ms before posting the toast through
						// runOnUiThread, because this code runs on the worker thread.
						Thread.sleep(1300);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
			        runOnUiThread(new Runnable() { public void run() {
			        	Toast.makeText(SenceActivity.this, CL(R.string.ko_no_ok), Toast.LENGTH_SHORT).show();
			        }});
				}
				else
				{
					try {
						Thread.sleep(1300);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					runOnUiThread(new Runnable() { public void run() {
						Toast.makeText(SenceActivity.this, CL(R.string.ko_ok), Toast.LENGTH_SHORT).show();
					}});
				}	
			} catch (Exception e) {
				e.printStackTrace();
			}		
		}
	}
	@Override
	public void onResume() {  
	    super.onResume();
	    // Cleared again in onPause, so it points at this activity only while it is in the
	    // foreground.
	    ZensatraActivity.tmpactivity=this;
	}
	@Override
	public void onPause() {  
	    super.onPause();
	    ZensatraActivity.tmpactivity=null;
	    db.close();
	}
}
