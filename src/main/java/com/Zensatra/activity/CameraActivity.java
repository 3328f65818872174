/*
 * Shows a live H.264 feed from a network camera picked by floor and room, and sends pan and tilt
 * requests to it. onCreate reads the system address and the floor list from ConfigDB; choosing a
 * floor fills the room spinner through selRoom, and choosing a room loads that camera's address,
 * port and credentials and starts a stream thread. That thread runs connectCam,
 * requestStreamCommandH264 and responseStreamCommandH264 in turn, then reads 20-byte headers and
 * frame bodies into shared buffers and feeds them to the native decoder. When a picture is ready
 * it posts message 0, and mHandler copies the decoded 320x240 RGB_565 pixels onto the ImageView on
 * the UI thread. The volatile isrung flag and the streamThread reference stop old threads;
 * onResume must call InitDecoder before any decoding, and onPause stops the thread, closes the
 * socket and releases the decoder.
 */
package com.Zensatra.activity;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.Zensatra.database.ConfigDB;
import com.Zensatra.util.Tools;
import com.obsaTix.R;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CameraActivity  extends Activity {
	/**
	 * mydb is bound to this activity; db is the readable handle opened from it in onCreate and
	 * onResume and closed in onPause.
	 */
	public ConfigDB mydb = new ConfigDB(this);
	private List<Map<String, Object>> mData;
	protected Spinner SpinnerFloor;
	protected int[] floorsNum;
	protected String[] floors;
	protected int selectedFloor = 0;
    protected Spinner SpinnerRoom;
    protected int[] roomsNum;
    protected String[] rooms;
    protected int selectedRoom = 0;
    private SQLiteDatabase db = null;	
    private List<Button> buttons = new ArrayList<Button>();
	private Button ConButton,DisConButton,MoveUpButton,MoveDownButton,MoveLeftButton,MoveRightButton;
	private ImageView iv2;
	Bitmap bmp;
	
	protected RelativeLayout rl;

	protected int floorCount;
	protected int roomCount;
	protected static int viewId = 0;
	protected Handler mHandler;
	protected Tools tools;
	
	
	private int port;
	private String ip;
	private String ipwan;
	private String username;
	private String userpwd;
	
	public int videowidth;
	public int videoheight;
	public int iaudiotype;
	private int jpegdatalen;
	
	private Socket socket;
    private DataInputStream in;
    private OutputStream out;    
        
    static{
		// Loaded in a static block so the native decoder methods below resolve before any instance
		// uses them.
		System.loadLibrary("H264Android");
	}
	
	//H264
	  public native int InitDecoder(int width,int height);
	  public native int UninitDecoder();
	  /**
	   * As used below, a positive result is treated as the number of input bytes consumed, with
	   * decoded pixels written to out; IsPicture returning 1 is treated as a complete picture
	   * being ready in that buffer.
	   */
	  public native int DecoderNal(byte[] in,int insize,byte[] out);
	  public native int IsPicture();
	 
	//流参数
	public static final int PT_H264 = 0x60; 
    public static final int PT_G726 = 0x61;
    public static final int PT_G711 = 0x08;
    public static final int PT_DATA = 0x64;
	public static final int CHANNEL1 = 0x0B;    
	public static final int CHANNEL2 = 0x0C;
	public static final String STREAM_TYPE1 = "video_audio_data";  
	public static final String STREAM_TYPE2 = "video_audio";  
	public static final String STREAM_TYPE3 = "video_data";  
	public static final String STREAM_TYPE4 = "audio_data"; 
	public static final String STREAM_TYPE5 = "video"; 
	public static final String STREAM_TYPE6 = "audio"; 
	private String streamtype;
	private int resolution;
	
	String CL(int id) {
		String rStr = this.getResources().getString(id);
		return Tools.CL(rStr);
	}
	 /**
	  * Reads exactly recvlen bytes from the socket into buf, looping because one read may return
	  * fewer bytes. Returns recvlen, or -1 if recvlen is above 40960 (the size of SockBuf and
	  * NalBuf) or if any read throws, which includes the 5-second read timeout set in connectCam.
	  */
	 public int recvDataH264(byte[] buf,int recvlen)
	    {	    int bytesRead = 0;
	        int count = 0;
	        if (recvlen > 40*1024) {//最多40k字节
	            return -1;
	        }
	        try{
	        	in = new DataInputStream(socket.getInputStream());
		        while (bytesRead < recvlen){
		            count = in.read(buf, bytesRead, recvlen - bytesRead);
		            bytesRead += count;
		        }            
	        }catch (Exception e){
				 e.printStackTrace();
				 return -1;
			}      
	        return bytesRead;
	    }
	  
	 int width = 320;
	 int height = 240;	 
	  /**
	   * One decoded frame at 2 bytes per pixel: 320 * 240 * 2 = 153600 bytes, matching the RGB_565
	   * bitmap below and InitDecoder(320, 240) in onResume; buffer wraps this same array so the
	   * handler copies it without a new allocation.
	   */
	  byte[] mPixel = new byte[width * height * 2];
	  ByteBuffer  buffer  = ByteBuffer.wrap(mPixel);
	  /**
	   * VideoBit1 receives every decoded frame; VideoBit holds the background image shown whenever
	   * streaming stops.
	   */
	  Bitmap VideoBit1 = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);//缓存bitmap
	  Bitmap VideoBit = null;
	//请求数据
	public int requestStreamCommandH264(){
	 try
    {    	 
        String strUri;
        String strControl;
        String strTrans,strPlay,strAuthorization;      
        // The play request asks for CHANNEL2 (0x0C, formatted as 12) with media video_data and
        // sends credentials as 'Authorization: <user> <password>'. The Cseq and Transport lines go
        // in the body after the blank line, not among the headers.
        strUri = String.format("GET http://%s:%d/livestream/%d?action=play&media=%s HTTP/1.1\r\n", 
        		ip,port, CHANNEL2, STREAM_TYPE3);
        strAuthorization = String.format("Authorization: %s %s\r\n", username,userpwd);       
        strControl = "Cseq: 1\r\n";
        strTrans = strControl + "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n";
        strTrans += "\r\n";
        strPlay = "User-Agent: HiIpcam/V100R003 VodClient/1.0.0\r\n" +  
        		"Connection: Keep-Alive\r\n" +  
        		"Cache-Control: no-cache\r\n";       
        // Content-Length counts that body: 9 characters for the Cseq line, 48 for the Transport
        // line and 2 for the closing blank line, so it is always 59.
        strPlay += strAuthorization + String.format("Content-Length: %d\r\n\r\n", strTrans.length()) + strTrans;      
        strPlay = strUri + strPlay; 	 
   
        byte[] sbyte = strPlay.getBytes();           
        // Writes to the socket opened by connectCam, so that call must have succeeded first.
        // Returns 0 once written and flushed, -1 on any exception.
        out = socket.getOutputStream();
        out.write(sbyte);//向服务器发送数据
        out.flush();

    }catch (Exception e){
		 e.printStackTrace();
		 return -1;
	}        
        return 0;
    }
	//收包头
	public int responseStreamCommandH264(){
	try{
        // Expects the whole reply header in a single read of at most 500 bytes. Succeeds only if
        // it contains 'HTTP/1.1 200 OK' and the video and audio lines parse; any failure,
        // including a parse or index error, returns -1 so the caller closes the socket and
        // retries.
        byte[] inbuf = new byte[500];//接收缓存
        String strdat;        
        in = new DataInputStream(socket.getInputStream());             	
        int count = in.read(inbuf);	    
        System.out.println(inbuf);
        System.out.println("getdd"+count);
        strdat = new String(inbuf, 0, count);        
        Log.d("DEBUG", "inbuf count="+count);      
        int indexstrv,indexstrv1,indexstra,indexstr2;   
        indexstrv = strdat.indexOf("HTTP/1.1 200 OK");            
        if(indexstrv<0){
	    	return -1;
        }        
        indexstrv = strdat.indexOf("m=video");
        indexstra = strdat.indexOf("\r\nm=audio");
        indexstr2 = strdat.indexOf("\r\nTransport");	    		 
        if (indexstrv>0||indexstra>0||indexstr2>0)
        {	    			    			
        	// The video section from 'm=video' up to '\r\nm=audio' is split on '/', and fields 2
        	// and 3 become width and height; a section shaped like 'x/y/640/480' gives 640 and
        	// 480.
        	String[] strarr = strdat.substring(indexstrv,indexstra).split("\\/"); 	    		    			
        	videowidth = Integer.parseInt(strarr[2]);
        	videoheight = Integer.parseInt(strarr[3]);	    					    			
        	System.out.println("videowidth: "+ videowidth +" videoheight: "+ videoheight);
        	
        	// The audio section up to '\r\nTransport' is split on spaces and field 1 is parsed, so
        	// '\r\nm=audio 97 ...' yields 97.
        	strarr = strdat.substring(indexstra,indexstr2).split("\\ "); 	    		    			
        	iaudiotype = Integer.parseInt(strarr[1]);	   
        	System.out.println("audiotype: "+ iaudiotype);	    			
        	return 0;
         }
        else
        {   
        	return -1;	  
  	     }  		
     }catch (Exception e){
		 e.printStackTrace();//打印在logcat中
		 return -1;
	}
  }
	// 收数据
    public int GetFrameDataH264(byte[] framedata, byte[] framehead)
    {
    	try{
            // framehead must already hold the header read by GetheadH264; the body it announces is
            // read into framedata.
            int recvlen = getFrameDateLenH264(framehead);
            int ret = recvDataH264(framedata, recvlen);     
            return ret;
                 
        }catch (Exception e){
   		 e.printStackTrace();
   		 return -1;
   	}
    }
			
    /**
     * Decodes four bytes little-endian: res[0] is the lowest byte and res[3] the highest. For
     * {0x0C, 0x01, 0x00, 0x00} the result is 0x0C | 0x100 = 268. The masks and the unsigned shift
     * keep sign-extended bytes from spilling into higher bits.
     */
    public static int byte2intH264(byte[] res) {  
    	// 一个byte数据左移24位变成0xaa000000，再右移8位变成0x00aa0000
    	int targets = (res[0] & 0xff) | ((res[1] << 8) & 0xff00) // | 表示安位或
    			| ((res[2] << 24) >>> 8) | (res[3] << 24);

    	return targets;

    	}
    public int GetheadH264(byte[] framehead)
    {
    	int ires = -1;
    	try{
    		
            // Fills framehead with the next 20-byte header and returns 0, or -1 if the read fails
            // or times out.
            if (recvDataH264(framehead, 20) == 20)
            {
            	ires = 0;
            }
        }catch (Exception e){
			 e.printStackTrace();
		}
        return ires;    	
    }
    /**
     * Header bytes 4 to 7 hold a big-endian length; they are copied in reverse so byte2intH264,
     * which reads little-endian, sees them in order. 12 is then subtracted and the rest is read as
     * the body, so bytes 00 00 01 0C give 268 - 12 = 256.
     */
    public int getFrameDateLenH264(byte[] framehead)// 取帧数据的大小
    {    	
        try{
        	byte[] aResult = new byte[4]; 
        	aResult[3] = framehead[4];
        	aResult[2] = framehead[5];
        	aResult[1] = framehead[6];
        	aResult[0] = framehead[7];  

        	int length = byte2intH264(aResult)-12;
        	return length;
        }catch (Exception e){
   		 e.printStackTrace();
   		 return -1;
   		}
     }  
    
    /**
     * Closing from another thread makes a blocked read in the stream thread throw at once, so its
     * frame loop breaks. Nothing is closed if no socket was ever opened.
     */
    public void closeH264()
    {    	
        try
        {
        	if (socket != null){
        		if (in != null) in.close();
        		if (out != null) out.close();
                socket.close();
            }       
        }catch (IOException e){
        	e.printStackTrace();
        }
    }
    /**
     * Stores the camera's address, port and credentials for connectCam, the stream request and
     * moveCommand; the room listener calls it when a camera row is found.
     */
    public void CamSetParams(String aip, int aport, String ausername, String auserpwd){
    	    ip=aip;
    	    port=aport;
    	    username=ausername;
    	    userpwd=auserpwd;
    }
    /**
     * bcam_exist becomes true only after a camera row was loaded for the selected room; iswan is
     * set in onCreate from the system address.
     */
    boolean bcam_exist = false;
    private boolean iswan = false;   	    
    /**
     * Opens a new socket to ip:port with a 5-second connect timeout and a 5-second read timeout,
     * replacing the previous socket reference. When iswan is set, ip is first overwritten with the
     * system address, so the camera's stored address is not used. On failure it tries once more,
     * letting InetSocketAddress resolve the name itself, and returns -1 only if both attempts
     * fail.
     */
    public int connectCam(){
    	try{	
    	     if(iswan){
    	    	 ip=ipwan;//连接外网
    	    	 }
    	    Log.d("网络",ip+"  :"+ port);    	                                                
        	InetAddress addr = InetAddress.getByName(ip); 
            socket = null;
            socket = new Socket( ); 
            SocketAddress remoteAddr = new InetSocketAddress(addr,port);//建立连接5S超时	
            socket.connect(remoteAddr,5000); 	
            socket.setSoTimeout(5000);
            }catch (Exception e){
    		 e.printStackTrace();
    		 try{
    			 socket = new Socket( ); 
    			 SocketAddress remoteAddr = new InetSocketAddress(ip,port);//建立连接5S超时	
    			 socket.connect(remoteAddr,5000); 		
    			 socket.setSoTimeout(5000);
    		 }catch (Exception e1){
    			 e1.printStackTrace();
    			 return -1;
    		 }
    		}
    	return 0;
    }
    
    /**
     * Written by the UI thread and read by the stream threads, hence volatile. ConButton starts a
     * stream only while it is false, and moveCommand acts only while it is true.
     */
    private volatile boolean isrung = false;
    // The current stream thread: an older one stops when a new one starts, which waits for it.
    private volatile Thread streamThread;
    private int iTemp = 0;
	/**
	 * Gates decoding: received bodies are skipped until one with NAL type 7 arrives, which in
	 * H.264 is a sequence parameter set, so the decoder starts from one.
	 */
	private boolean bFindPPS = true;
	private int bytesRead = 0;
	/**
	 * Both are 40960 bytes, the body limit recvDataH264 enforces; SockBuf holds a received body
	 * and NalBuf the not yet decoded tail handed to the decoder.
	 */
	private byte[] NalBuf = new byte[40960];//40k，原始帧数据
	private byte[] SockBuf = new byte[40960];//40k	
    private byte[] framehead = new byte[20];//20字节，头信息
    /**
     * Tracks whether the ConButton thread's stream request succeeded; the room listener's thread
     * keeps its own local copy instead.
     */
    private boolean netOk = false;
    private int h264ret = 0;
    
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		// Tools.isHaveChinese picks one of two layouts; both must define every view looked up
		// below.
		if (Tools.isHaveChinese()) {
			setContentView(R.layout.camera);
		} else {
			setContentView(R.layout.cameraen);
		}		
		
		db = mydb.getReadableDatabase();
		iv2 = (ImageView) findViewById(R.id.jpgview);			
		//设为全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);//全屏        
		// Background image that message 1 shows whenever the stream is stopped.
		VideoBit =BitmapFactory.decodeResource(getResources(), R.drawable.cambg); 
				
		int sysCount = 0;
		Cursor cSysCount = mydb.selSysConfig(db);
		if (cSysCount != null) {
			sysCount = cSysCount.getCount();
		}
		Log.d("debug", "查询到的配置数量" + sysCount);
		// The first system configuration row's IP becomes ipwan, and iswan decides whether
		// connections go to it instead of each camera's own address.
		if (sysCount > 0) {
			cSysCount.moveToFirst();
			ipwan = cSysCount.getString(cSysCount
					.getColumnIndex("IP"));
			// If ZensatraActivity.ddns returns something different from its input, that result
			// replaces ipwan and the address is treated as remote.
			String strip = ZensatraActivity.ddns(ipwan);//查看是否为域名
			if (!ipwan.equals(strip)) {
				ipwan = strip;
				iswan = true;
			}
			if (!iswan) {
				// Otherwise a four-part dotted value whose first part is 10, 172 or 192 stays
				// local and any other first part marks it remote; a value with two, three, or five
				// or more parts also marks it remote, while one without a dot stays local.
				String[] strarr = ipwan.split("\\.");//查看是否为局域网IP
				if (strarr.length == 4) {
					int value = Integer.parseInt(strarr[0]);
					if (value != 10 && value != 172 && value != 192) {//A.B.C三类地址为内部地址
						iswan = true;
					}
				}else{
					strarr =ipwan.split("\\.");
					if(strarr.length >= 2){
						iswan = true;
					}
				}
			}
		}
		cSysCount.close();
		// 查询楼层信息
		floorCount = 0;
		Cursor cDevCount = null;
		cDevCount = mydb.selFloorFromDevName(db);
		if (cDevCount != null) {
			floorCount = cDevCount.getCount();
		}
		Log.d("debug", "查询到的楼层数量" + floorCount);
		// Floor numbers and names go into parallel arrays, so spinner position i maps to
		// floorsNum[i]. With no floors the floor spinner is not set up and selRoom is not reached.
		if (floorCount != 0) {
			cDevCount.moveToFirst();
			floors = new String[floorCount];
			floorsNum = new int[floorCount];
			for (int i = 0; i < floorCount; i++) {
				floorsNum[i] = cDevCount.getInt(cDevCount
						.getColumnIndex("NUM"));
				floors[i] = cDevCount.getString(cDevCount
						.getColumnIndex("NAME"));
				cDevCount.moveToNext();
			}
			cDevCount.close();
			Log.d("debug", "存在的楼层" + floors[0]);
			SpinnerFloor = (Spinner) findViewById(R.id.spFloor);
			SpinnerFloor.setPrompt(CL(R.string.selectfloor));
			ArrayAdapter<String> array_adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, floors);
			array_adapter
					.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
			SpinnerFloor.setAdapter(array_adapter);
			SpinnerFloor.getBaseline();
			// Spinner also reports this initial selection, so once laid out, floor 0's rooms load
			// and the first room's camera can start streaming without a tap.
			SpinnerFloor.setSelection(0);
			SpinnerFloor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					Spinner tmpSpr = (Spinner) parent;
					// ArrayAdapter reports an item's position as its id, so this is the index into
					// floorsNum.
					selectedFloor = (int) tmpSpr.getSelectedItemId();//获取选择的楼层
					Log.d("楼层id", String.valueOf(floorsNum[selectedFloor]));
					selRoom(floorsNum[selectedFloor]);
				}
				public void onNothingSelected(AdapterView<?> parent) {}
			});
			SpinnerFloor.setVisibility(View.VISIBLE);
		}
		cDevCount.close();

		ConButton = (Button) findViewById(R.id.conbutton);//连接摄像头			
		ConButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			// Without camera data it only shows message 3. With a camera and no running stream it
			// sets isrung before starting the thread, so a second tap cannot start another.
			if(!bcam_exist){
					
					Message msg = new Message();
					msg.what = 3;//没有摄像头信息
					mHandler.sendMessage(msg);		
			}else if(bcam_exist&&!isrung){
					Message msg = new Message();
					msg.what = 5;//连接摄像头
					mHandler.sendMessage(msg);		
				isrung = true;			
				// Captures the current thread before replacing streamThread; the new thread waits
				// for it, and the old one leaves its loops because streamThread no longer points
				// at it.
				final Thread previous = streamThread;
				(streamThread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							if (previous != null) previous.join(); // the previous stream thread ends first
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// Set again after the join because the previous thread clears isrung as it
						// exits; setting it only before the join would let that final write stop
						// this thread.
						isrung = true; 
						bFindPPS = false;
						System.out.println("start--fsdf");
						netOk = false;
						// Outer loop: connect and request until the server answers, read frames
						// until a read fails, then close and retry after 800 ms. It ends when
						// isrung is cleared or the thread is replaced or interrupted.
						while (isrung && streamThread == Thread.currentThread() && !Thread.currentThread().isInterrupted()) {
							//=====================网络通信协议开始===========================					                                            
				             if(!netOk){//							
								if(connectCam()==0){									
									if(requestStreamCommandH264()==0){									
										if(responseStreamCommandH264()==-1){
											netOk = false;
											closeH264();								
										}else{
											netOk = true;
										}						
									}else{										
										netOk = false;
										closeH264();
									}						
								}else{								
									netOk = false;
								}	
				             }
							//===================== 读取数据 ================	
				             if(!netOk){
								try {								
									Thread.sleep(800);
								} catch (InterruptedException e) {							
									e.printStackTrace();
								}				
								continue;
							}
							// Each pass reads one 20-byte header and then exactly the body length
							// it announces; a failed or timed-out read breaks out to reconnect.
							while (isrung && streamThread == Thread.currentThread() && !Thread.currentThread().isInterrupted()) {
								System.out.println("start------------------------------------ ");
								h264ret = GetheadH264(framehead);
								if (h264ret == -1) {
									System.out.println("recv fail2 ");
									break;
								}
								int cout = getFrameDateLenH264(framehead);	
								System.out.println("Get  "+ cout);
								h264ret = GetFrameDataH264(SockBuf, framehead);
							
								
								if (h264ret == -1) {
									System.out.println("recv fail1 ");
									break;

								}
								// The low five bits of SockBuf[4] are taken as the H.264 NAL unit
								// type.
								byte type = (byte) (0x1f&SockBuf[4]);								
								System.out.println("Get Type "+ type);
								if(type == 0x7){
									bFindPPS=true;
								}
								if(bFindPPS){									
									bytesRead = cout;
									int index = 0;
									// Feeds the body to the decoder until it is used up, each call
									// getting the unconsumed tail copied to the start of NalBuf.
									// For a 1000-byte body and a first return of 600, the next
									// call receives SockBuf[600..999] as 400 bytes.
									while (bytesRead > 0){
										System.arraycopy(SockBuf, index, NalBuf, 0, bytesRead);//数组内容不断移位
										iTemp = DecoderNal(NalBuf,bytesRead,mPixel);								
										if(IsPicture()==1){											 
											Message msg = new Message();
											msg.what = 0;											
											mHandler.sendMessage(msg);
											System.out.println("show------------------------------"+iTemp+" "+bytesRead);
										}
										if (iTemp > 0) {
											bytesRead -= iTemp;
											index += iTemp;
										}else{
											// A zero return just ends this body; a negative one
											// also clears bFindPPS, so decoding resumes only at
											// the next type-7 unit.
											if(iTemp<0)
												bFindPPS = false;
											break;
										}
									}
								}
							}		
							// Reached when a read fails or the stream is stopped; the socket is
							// closed, and the outer loop reconnects if the thread should still
							// run.
							closeH264();													
							netOk = false;
							System.out.println("tuichu------------------------------"+iTemp+" "+bytesRead);
							try {
								Thread.sleep(800);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						// Clears the flag on exit so ConButton can start a new stream.
						isrung = false;
					}
				})).start();
			}
		}}); 
		

		DisConButton = (Button) findViewById(R.id.disconbutton);//断开连接
		DisConButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Clearing isrung ends the stream thread at its next loop check, which may first
				// wait up to the 5-second read timeout; message 1 shows the background image.
				isrung = false;
				Message msg = new Message();
				msg.what = 1;//显示背景图
				mHandler.sendMessage(msg);
					}
				});
		MoveUpButton = (Button) findViewById(R.id.UP_Button);//移动命令
		MoveUpButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
					try {
						// Each press runs moveCommand on its own thread because it does blocking
						// network work; codes 0 to 3 are up, down, left and right.
						new Thread(new Runnable() {
							@Override
							public void run() {
								moveCommand(0);
								}
						}).start();
					} catch (Exception e) {
						e.printStackTrace();					
					}}
					});
		MoveDownButton = (Button) findViewById(R.id.DOWN_Button);//移动命令
		MoveDownButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
					try {
						new Thread(new Runnable() {
							@Override
							public void run() {
								moveCommand(1);
								}
						}).start();
					} catch (Exception e) {
						e.printStackTrace();					
					}}
					});
		MoveLeftButton = (Button) findViewById(R.id.LEFT_Button);//移动命令
		MoveLeftButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
					try {
						new Thread(new Runnable() {
							@Override
							public void run() {
								moveCommand(2);
								}
						}).start();
					} catch (Exception e) {
						e.printStackTrace();					
					}}
					});
		MoveRightButton = (Button) findViewById(R.id.RIGHT_Button);//移动命令
		MoveRightButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
					try {
						new Thread(new Runnable() {
							@Override
							public void run() {
								moveCommand(3);
								}
						}).start();
					} catch (Exception e) {
						e.printStackTrace();					
					}}
					});
		// Runs on the UI thread: 0 draws the latest decoded frame, 1 shows the background, and 2
		// to 5 show toasts from string resources. Worker threads post here because views may only
		// be changed from the UI thread.
		mHandler = new Handler() {//消息处理
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					// Frames are drawn only while streaming, so a late frame message does not
					// cover the background shown on stop.
					if (isrung) {
						if(VideoBit1!=null){
							try{								
								// rewind is needed because copyPixelsFromBuffer starts at the
								// buffer's current position and advances it.
								buffer.rewind();
								VideoBit1.copyPixelsFromBuffer(buffer);//显示buffer				
								iv2.setImageBitmap(VideoBit1);
							}catch (Exception e){
								e.printStackTrace();	
								break;
								}					
							iv2.postInvalidate();
						}
					}				
					break;
				case 1:
					if (VideoBit != null) {
						try{								
							iv2.setImageBitmap(VideoBit);
						}catch (Exception e){
							e.printStackTrace();	
							break;
							}								
						iv2.postInvalidate();
					}
					break;
				case 2:
					Toast.makeText(CameraActivity.this,
							CL(R.string.li_noccam), Toast.LENGTH_SHORT)
							.show();
					break;
				case 3:
					Toast.makeText(CameraActivity.this,
							CL(R.string.li_nocam), Toast.LENGTH_SHORT)
							.show();
					break;
				case 4:
					Toast.makeText(CameraActivity.this,
							CL(R.string.li_setcam), Toast.LENGTH_SHORT)
							.show();
					break;
				case 5:
					Toast.makeText(CameraActivity.this,
							CL(R.string.li_camconneting), Toast.LENGTH_SHORT)
							.show();
				break;
				}
			}
		};
	} 
	
	@Override
	public void onResume() {
		super.onResume();
		ZensatraActivity.tmpactivity = this;	
		// Reopens the database that onPause closed.
		db = mydb.getReadableDatabase();
		// The decoder size must match the 320x240 pixel buffer and bitmap; it is set up again on
		// every resume because onPause releases it.
		InitDecoder(320 ,240 );
	}

	@Override
	public void onPause() {
		//结束视频线程 (closing the connection ends a blocked read at once)
		isrung = false;
		closeH264();
				Message msg = new Message();
				msg.what = 1;
				mHandler.sendMessage(msg);
				try{
				// The 500 ms wait gives the stream thread time to leave the decoder before
				// UninitDecoder runs.
				Thread.sleep(500);
				}catch(Exception e)
				{
					
				}
		super.onPause();  
		UninitDecoder();	       
		ZensatraActivity.tmpactivity = null;		
		db.close();
		System.gc(); // 启动gc操作 
	}	   
		
	 public int moveCommand(int type){	 
		 // Sends one pan or tilt request over its own short-lived connection, apart from the
		 // stream socket. It shows message 2 and returns -1 unless a stream is running, connects
		 // the same way connectCam does, sends a GET with Basic authorization, reads one reply of
		 // up to 512 bytes and returns 0 only if it contains 'HTTP/1.0 200 OK'.
		 if (isrung == false) {
				Message msg = new Message();
				msg.what = 2;
				mHandler.sendMessage(msg);
				return - 1;			
		 }		 
		 Socket socket_tmp;
		 try	{		    	
				if(iswan){
					ip=ipwan;
				} 
				InetAddress addr = InetAddress.getByName(ip); 
				socket_tmp = new Socket( ); 
				SocketAddress remoteAddr = new InetSocketAddress(addr,port);//建立连接5S超时	
				socket_tmp.connect(remoteAddr,5000); 	
				socket_tmp.setSoTimeout(5000);
				}catch (Exception e){
					e.printStackTrace();	
					try	{
						socket_tmp= new Socket( ); 
					    SocketAddress remoteAddr = new InetSocketAddress(ip,port);//建立连接5S超时	
					    socket_tmp.connect(remoteAddr,5000); 
				     	socket_tmp.setSoTimeout(5000);
					    }catch (Exception e1){
							e1.printStackTrace();	
							return -1;
						}
				}
		 OutputStream out = null;      
		 
			// Type 0 to 3 selects the up, down, left or right CGI; the header line ends right
			// after 'Basic ' so the encoded credentials can be appended to it.
			String str1 = String.format("GET /web/cgi-bin/hi3510/%s? HTTP/1.1\r\nHost: %s:%d\r\nAuthorization: Basic ",
						(type==0)?("ptzup.cgi"):
						((type==1)?("ptzdown.cgi"):
						((type==2)?("ptzleft.cgi"):
						((type==3)?("ptzright.cgi"):	null))),
						ip, port);							
			String str2 = "\r\n\r\n";//结束标志
			//合并字符串		

			byte[] str1Data = str1.getBytes();
			int str1DataLen = str1.length();
				
			// Credentials are Base64 encoded as 'user:password' into a 128-byte buffer; encodeStr
			// writes 4 bytes per 3 input bytes plus a trailing zero, so the pair must stay within
			// 93 ASCII bytes.
			String qxstr = String.format("%s:%s", username,userpwd);
			int qxstrlen = qxstr.length();
			byte[] qxstrInData = qxstr.getBytes();
			byte[] qxstrOutData = new byte[128];
			int qxstrOutDataLen = encodeStr(qxstrInData, qxstrlen,
						qxstrOutData);		
			byte[] str2Data = str2.getBytes();
			int str2Datalen = str2.length();
			// The request is str1, then the encoded credentials at the length encodeStr returned
			// (without its trailing zero), then the blank line that ends the headers.
			byte[] sendData = new byte[str1DataLen + qxstrOutDataLen
						+ str2Datalen];
			System.arraycopy(str1Data, 0, sendData, 0, str1DataLen);
			System.arraycopy(qxstrOutData, 0, sendData, str1DataLen,
						qxstrOutDataLen);
			System.arraycopy(str2Data, 0, sendData, str1DataLen
						+ qxstrOutDataLen, str2Datalen);

				try	{		
					out= socket_tmp.getOutputStream(); 
					out.write(sendData);
					out.flush();
				}	catch (Exception e)	{
					e.printStackTrace();
					try {
						socket_tmp.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					 return - 1;	
					    }
				byte[] buf = new byte[512];
				try {
					DataInputStream in = new DataInputStream(socket_tmp.getInputStream());
				
				  in.read(buf);
				} catch (Exception e) {
					e.printStackTrace();					
					if (socket_tmp != null && out != null){
					try {
						out.close();
		                socket_tmp.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					}
				}
				try {
					socket_tmp.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				String resultstr = new String(buf);				 
				// The reply must carry an HTTP/1.0 status line; if the read failed, buf holds no
				// such text and the result is -1.
				int index = resultstr.indexOf("HTTP/1.0 200 OK");
				if(index<0){
					return -1;
				}
			
		return 0;
	}
	
	// Base64 编码，返回输出长度
	public  int encodeStr(byte[] Inbuf,int inbuflen,byte[] Outbuf)
	{
			// Base64 over the first inbuflen bytes of Inbuf: each full group of 3 bytes becomes 4
			// table characters, e.g. 'Man' (77, 97, 110) gives indexes 19, 22, 5, 46, which is
			// 'TWFu'. Returns the number of characters written.
			String tablestr = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";			
			byte[] table = tablestr.getBytes();			
			int nInLen = inbuflen;
			int i,j=0,k;
			byte C1,C2,C3;
	       k=nInLen/3;
	       for(i=0;i<k;i++){
	              C1=Inbuf[3*i];
	              C2=Inbuf[3*i+1];
	              C3=Inbuf[3*i+2];
	              // tmp1 joins the low 2 bits of C1 with the high 4 bits of C2; tmp2 joins the low
	              // 4 bits of C2 with the high 2 bits of C3.
	              short tmp1 = (short) ((C1<<8)|C2);
	              short tmp2 = (short) ((C2<<8)|C3);
	              tmp1 = (short) ((tmp1>>4)&0x3f);
	              tmp2 = (short) ((tmp2>>6)&0x3f);
	              Outbuf[j] = table[C1>>2];
	      		  j++;              
	              Outbuf[j] = table[tmp1];
	              j++;             
	              Outbuf[j] = table[tmp2];
	              j++;           
	              Outbuf[j] =table[C3 & 0x3f];
	              j++; 
	       }       
	       // A zero byte follows the last character but is not counted in the returned length.
	       if (nInLen%3==0)
	              Outbuf[j]=0;
	       else{                  
	              k=nInLen % 3;
	              i=nInLen/3;
	              C1=Inbuf[3*i];
	              // One leftover byte gives two characters and '=='; two leftover bytes give three
	              // characters and '='. 'M' (77) gives indexes 19 and 16, so 'TQ=='.
	              if(k==1){                          
	                     Outbuf[j]=table[(C1>>2)&0x3f];
	                     j++;
	                     Outbuf[j]=table[(C1<<4)&0x3f];
	                     j++;
	                     Outbuf[j] = '=';                               
	                     j++;
	                     Outbuf[j] = '=';
	                     j++;
	              }else{
	                     C2=Inbuf[3*i+1];
	                     short tmp1 = (short) ((C1<<8)|C2);
	                     tmp1 = (short)((tmp1>>4)&0x3f);
	                     Outbuf[j] = table[(C1>>2)&0x3f];                               
	                     j++;
	                     Outbuf[j] = table[tmp1];
	                     j++;
	                     Outbuf[j] = table[(C2<<2)&0x3f];
	                     j++;
	                     Outbuf[j] = '=';
	                     j++;
	              }
	              Outbuf[j]=0;
	       }
		return j;
	}
	/**
	 * Maps a host name to the host a relay server redirects to. Names ending in either of the
	 * first two suffixes are rewritten to the relay suffix; for a relay name it connects to port
	 * 80, sends 'GET /', reads up to 512 bytes and returns the host from the Location header
	 * without any ':port'. Returns 'NO_FOUND' for other names or when connecting, sending or
	 * reading fails.
	 */
	private String FindRightIp(String ip){
		String resIp = "NO_FOUND";
		int indextmp = ip.indexOf(".brand-one.example");
		// indexOf must be above 0, so a bare suffix with nothing before it is left unchanged.
		if(indextmp > 0){
			String ipsubstr = ip.substring(0,indextmp);
			ip = ipsubstr + ".relay.example";
		}
		indextmp = ip.indexOf(".brand-two.example");
		if(indextmp > 0){
			String ipsubstr = ip.substring(0,indextmp);
			ip = ipsubstr + ".relay.example";
		}
		int index = ip.toLowerCase().indexOf(".relay.example");
		if(index > 0){
			Socket socket_tmp = null;
			try  { 
				InetAddress addr_tmp = InetAddress.getByName(ip); 
				socket_tmp = new Socket( ); 
				SocketAddress remoteAddr_tmp = new InetSocketAddress(addr_tmp,80);//建立连接5S超时	
				socket_tmp.connect(remoteAddr_tmp,5000); 		
				socket_tmp.setSoTimeout(5000); 
			} catch (Exception e) {				
				e.printStackTrace();
				return resIp; 
			}  
			String strUri = String.format("GET / HTTP/1.1\r\nHost:%s\r\n\r\n",ip);       
			OutputStream out_tmp;
			DataInputStream in_tmp;
			byte[] sbyte = strUri.getBytes();
			try {
				out_tmp = socket_tmp.getOutputStream(); 
				out_tmp.write(sbyte);
				out_tmp.flush();
			} catch (Exception e) {				
				e.printStackTrace();
				try {
					if (socket_tmp != null ) {						
						socket_tmp.close();						
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				} 
				return resIp;
			}
	
			byte[] inbuf = new byte[512];//接收缓存
			int recvcout = 0;
			String strdat; 
			try{
				in_tmp = new DataInputStream(socket_tmp.getInputStream());               
				recvcout = in_tmp.read(inbuf);
			} catch (Exception e) {				
				e.printStackTrace();
				try {
					if (socket_tmp != null) {						
						socket_tmp.close();						
					}
					if(out_tmp != null){
							out_tmp.close();							
						} 
				} catch (Exception e1) {
					e1.printStackTrace();
				} 
				return resIp;
			} 
			strdat = new String(inbuf, 0,recvcout); 		
			String strdes = "Location: http://";       
			int index1 = strdat.indexOf(strdes); 
			int index2 = strdat.indexOf("\r\nContent-Length"); 
			String substr = strdat.substring(index1+strdes.length(), index2);
			if(substr.indexOf(":")>=0){
				String[] newipstr = substr.split("\\:");
				resIp = newipstr[0];
			}else{
				resIp = substr;
			}
			try {
				if (socket_tmp != null) {
					
					socket_tmp.close();					
				}
				if (in_tmp != null) {
					
					in_tmp.close();					
				}
				if(out_tmp != null){
						out_tmp.close();						
					} 
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		return resIp;
	}

	 /**
	  * Fills the room spinner with the rooms of floor id and installs the listener that starts a
	  * stream for the chosen room's camera. With no rooms, a single placeholder named from
	  * air_noroom with number 0 is used. Returns 0.
	  */
	 public int selRoom(int id){	    	
		 roomCount = 0;
		 Cursor cRoomCount = null;
		 try {
			 cRoomCount = mydb.selRoomFromDevName(db,id);
		 	if (cRoomCount != null) {
				roomCount = cRoomCount.getCount();
		 	}
		 	if (roomCount == 0) {
				Log.e("ERROR", "没有查到房间信息");
				rooms = new String[1];
				rooms[0] = CL(R.string.air_noroom);
				roomsNum = new int[1];
				roomsNum[0] = 0;
				SpinnerRoom = (Spinner) findViewById(R.id.spRoom);
				SpinnerRoom.setPrompt(CL(R.string.selectroom));
				SpinnerRoom = (Spinner) findViewById(R.id.spRoom);
				ArrayAdapter<String> array_adapter1 = new ArrayAdapter<String>(
						this, android.R.layout.simple_spinner_item, rooms);
				array_adapter1
						.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
				SpinnerRoom.setAdapter(array_adapter1);
				SpinnerRoom.getBaseline();
				SpinnerRoom.setSelection(0);
				SpinnerRoom.setVisibility(View.VISIBLE);
				SpinnerRoom
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							public void onItemSelected(AdapterView<?> parent,
									View view, int position, long id) {
								Spinner tmpSpr = (Spinner) parent;
								selectedRoom = (int) tmpSpr
										.getSelectedItemId();
								Log.d("房间id",
										String.valueOf(roomsNum[selectedRoom]));
								Toast.makeText(CameraActivity.this,
										CL(R.string.air_noroom),
										Toast.LENGTH_SHORT).show();
							}
							public void onNothingSelected(AdapterView<?> parent) {}
						});
				SpinnerRoom.setVisibility(View.VISIBLE);

			} else {
				cRoomCount.moveToFirst();
				rooms = new String[roomCount];
				roomsNum = new int[roomCount];
				for (int i = 0; i < roomCount; i++) {
					roomsNum[i] = cRoomCount.getInt(cRoomCount
							.getColumnIndex("NUM"));
					rooms[i] = cRoomCount.getString(cRoomCount
							.getColumnIndex("NAME"));
					cRoomCount.moveToNext();
				}
				}
		 	if (cRoomCount != null)
				cRoomCount.close();
		 	} catch (Exception e) {
				e.printStackTrace();
				if (cRoomCount != null)
					cRoomCount.close();
			}
			// Runs after both branches, rebuilding the adapter from rooms; the listener set below
			// is the one that stays installed.
			SpinnerRoom = (Spinner) findViewById(R.id.spRoom);
			SpinnerRoom.setPrompt(CL(R.string.selectroom));
			SpinnerRoom = (Spinner) findViewById(R.id.spRoom);
			ArrayAdapter<String> array_adapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item, rooms);
			array_adapter
					.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
			SpinnerRoom.setAdapter(array_adapter);
			SpinnerRoom.getBaseline();
			SpinnerRoom.setSelection(0);
			SpinnerRoom.setVisibility(View.VISIBLE);
			
			SpinnerRoom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					Spinner tmpSpr = (Spinner) parent;
					selectedRoom = (int) tmpSpr.getSelectedItemId();
					Log.d("房间id", String.valueOf(roomsNum[selectedRoom]));	
						// Selecting a room first stops any running stream, shows the background
						// and clears bcam_exist until a camera row is found.
						isrung =false;
					bcam_exist = false;
					Message msg = new Message();
					msg.what = 1;//显示背景图
					mHandler.sendMessage(msg);					
				int camcount = 0;
				Cursor cCamIp = null;
				try {
					// Only the first camera row for the room is read.
					cCamIp = mydb.selCamInfoFromRoomID(db, roomsNum[selectedRoom]);
					if (cCamIp != null) {
						camcount = cCamIp.getCount();
					}
					if (camcount > 0)
					{
						Message msg1 = new Message();
						msg1.what = 4;//设置相机信息请打开设置
						mHandler.sendMessage(msg1);				
						cCamIp.moveToFirst();
						String camIp = cCamIp.getString(cCamIp.getColumnIndex("IP"));
						int camPort = cCamIp.getInt(cCamIp.getColumnIndex("PORT"));
						String camUser = cCamIp.getString(cCamIp.getColumnIndex("USER"));
						String camPsw = cCamIp.getString(cCamIp.getColumnIndex("PSW"));
						cCamIp.close();
						CamSetParams(camIp,camPort,camUser,camPsw);	
						bcam_exist = true;		
					}
					if (cCamIp != null)
						cCamIp.close();
				} catch (Exception e) {
					e.printStackTrace();
					if (cCamIp != null)
						cCamIp.close();
					}
				// Starts a stream thread like ConButton's; it joins the previous thread, so the
				// old and the new one never use the shared socket and buffers at the same time.
				if (bcam_exist) {
					//调播放视频的socket连接					
					final Thread previous = streamThread;
					(streamThread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								if (previous != null) previous.join(); // the previous stream thread ends first
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							isrung = true; 
							bFindPPS = false;
							// This local netOk shadows the field, so this thread's connection
							// state is kept apart from a thread started by ConButton.
							boolean netOk = false;
							while (isrung && streamThread == Thread.currentThread() && !Thread.currentThread().isInterrupted()) {
								//=====================网络通信协议开始===========================					                                            
					             if(!netOk){//							
									if(connectCam()==0){									
										if(requestStreamCommandH264()==0){									
											if(responseStreamCommandH264()==-1){
												netOk = false;
												closeH264();								
											}else{
												netOk = true;
											}						
										}else{
											netOk = false;
											closeH264();
										}						
									}else{
										System.out.println("Runnable--fsd3g");
										netOk = false;
									}	
					             }
								//===================== 读取数据 ================	
					             if(!netOk){
									try {								
										Thread.sleep(800);
									} catch (InterruptedException e) {							
										e.printStackTrace();
									}				
									continue;
								}
								while (isrung && streamThread == Thread.currentThread() && !Thread.currentThread().isInterrupted()) {
									System.out.println("start------------------------------------ ");
									h264ret = GetheadH264(framehead);
									if (h264ret == -1) {
										System.out.println("recv fail2 ");
										break;
									}
									int cout = getFrameDateLenH264(framehead);	
									System.out.println("Get  "+ cout);
									h264ret = GetFrameDataH264(SockBuf, framehead);
								
									
									if (h264ret == -1) {
										System.out.println("recv fail1 ");
										break;

									}
									byte type = (byte) (0x1f&SockBuf[4]);								
									System.out.println("Get Type "+ type);
									if(type == 0x7){
										bFindPPS=true;
									}
									if(bFindPPS){									
										bytesRead = cout;
										int index = 0;
										while (bytesRead > 0){
											System.arraycopy(SockBuf, index, NalBuf, 0, bytesRead);//数组内容不断移位
											iTemp = DecoderNal(NalBuf,bytesRead,mPixel);								
											if(IsPicture()==1){											 
												Message msg = new Message();
												msg.what = 0;											
												mHandler.sendMessage(msg);
												System.out.println("show------------------------------"+iTemp+" "+bytesRead);
											}
											if (iTemp > 0) {
												bytesRead -= iTemp;
												index += iTemp;
											}else{
												// Unlike the ConButton thread, a zero or negative
												// decoder result here only ends the current body and
												// leaves bFindPPS set.
												break;
											}
										}
									}
								}		
								closeH264();													
								netOk = false;
								System.out.println("tuichu------------------------------"+iTemp+" "+bytesRead);
								try {
									Thread.sleep(800);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							isrung = false;
						}
					})).start();
					
				} else {
					// No camera for this room: the background and message 3 are shown, and
					// ConButton will not connect.
					bcam_exist = false;
					Message msg1 = new Message();
					msg1.what = 1;
					mHandler.sendMessage(msg1);						
					Message msg2 = new Message();
					msg2.what = 3;
					mHandler.sendMessage(msg2);						
				}
				}

				public void onNothingSelected(AdapterView<?> parent) {}

			});
			SpinnerRoom.setVisibility(View.VISIBLE);

			return 0;
		}
		
	

	
}
