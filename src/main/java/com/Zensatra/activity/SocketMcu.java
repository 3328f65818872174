/*
 * Manages one TCP connection to the host. login connects with 10 s timeouts and stores the target
 * in remoteAddr; ReConnect reuses that address with 5 s timeouts whenever a later call finds the
 * socket closed or unconnected. Send wraps socketSend and retries while it returns 99. socketSend
 * writes one request, reads one reply into the caller's buffer, and maps the trimmed GBK text
 * "0001" to "0004" onto 1 to 4 and anything else onto 0. socketSendEx and socketRecvEx split the
 * write and the read into separate calls, and all of them share the socket, in and out fields.
 */
package com.Zensatra.activity;

import android.util.Log;

import com.Zensatra.util.StringUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class SocketMcu {
	public OutputStream out;
	public Socket socket;
	public SocketAddress remoteAddr=null;
	public DataInputStream in;
	public String SocketIp;
	public int SocketPort;

	private String FindRightIp(String sv_ip) {
		String sv_rip = "NO_FOUND";
		String str_tmp = sv_ip.toLowerCase();
		int i1 = str_tmp.indexOf(".nwsvr.com");

		if (i1 > 0) {
			InetAddress addr_tmp = null;
			Socket socket_tmp = null;
			try {
				addr_tmp = InetAddress.getByName(sv_ip);
				socket_tmp = new Socket();
				Log.d("DEBUG", addr_tmp.getHostAddress());
				SocketAddress remoteAddr_tmp = new InetSocketAddress(addr_tmp,
						80);
				socket_tmp.connect(remoteAddr_tmp, 5000);
				socket_tmp.setSoTimeout(5000);

			} catch (Exception e) {
				e.printStackTrace();
				try {
					if (socket_tmp != null) {
						socket_tmp.close();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return sv_rip;
			}

			String send_str = String.format("GET / HTTP/1.1\r\nHost:%s\r\n\r\n",
					sv_ip);
			Log.d("DEBUG", send_str);
			byte[] sbyte = send_str.getBytes();
			OutputStream out_tmp;
			try {
				out_tmp = socket_tmp.getOutputStream();
				out_tmp.write(sbyte);
				out_tmp.flush();

			} catch (Exception e) {
				e.printStackTrace();
				try {
					if (socket_tmp != null) {
						socket_tmp.close();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return sv_rip;
			}

			// A single read of at most 512 bytes, so the Location and Content-Length headers must
			// arrive in that first chunk.
			byte[] inbuf = new byte[512];
			DataInputStream in_tmp;
			int recvcout = 0;
			try {
				in_tmp = new DataInputStream(socket_tmp.getInputStream());
				recvcout = in_tmp.read(inbuf);
			} catch (Exception e) {
				e.printStackTrace();
				try {
					if (socket_tmp != null) {
						socket_tmp.close();
					}
					if (out_tmp != null) {
						out_tmp.close();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				return sv_rip;
			}
			String strdat = new String(inbuf, 0, recvcout);
			Log.d("DEBUG", strdat);
			String strdes = "Location: http://";

			i1 = strdat.indexOf(strdes);
			int i2 = strdat.indexOf("\r\nContent-Length");
			String substr = strdat.substring(i1 + strdes.length(), i2);
			if (substr.indexOf(":") >= 0) {
				String[] str1 = substr.split("\\:");
				sv_rip = str1[0];

			} else
				sv_rip = substr;

			try {
				if (socket_tmp != null) {
					socket_tmp.close();
				}
				if (in_tmp != null) {
					in_tmp.close();
				}
				if (out_tmp != null) {
					out_tmp.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
		return sv_rip;
	};

	/**
	 * Stores the IP and port first so the fallback can use them. The first attempt resolves the
	 * name explicitly; the second lets InetSocketAddress resolve it. Returns 0 once either attempt
	 * connects, and 99 if both fail.
	 */
	public int login(String urlStr, int port) {
		Log.d("DEBUG", "开始登录主机。");
		try {
			SocketIp = urlStr;
			SocketPort = port;
			InetAddress addr = InetAddress.getByName(urlStr);

			socket = new Socket();
			remoteAddr = new InetSocketAddress(addr, SocketPort);
			socket.connect(remoteAddr, 10000);
			socket.setSoTimeout(10000);
		} catch (Exception e1) {
			e1.printStackTrace();
			try {
				socket = new Socket();
				remoteAddr = new InetSocketAddress(SocketIp,
						SocketPort);
				Log.i("socketEx", "socketEx sddsss");
				socket.connect(remoteAddr, 10000);
				socket.setSoTimeout(10000);
			} catch (Exception ex) {
				ex.printStackTrace();
				return 99;
			}
		}
		Log.d("DEBUG", "登录成功d。");
		return 0;
	};
	
	 
	/**
	 * Reuses remoteAddr, so login must have run first. Returns 0 with a new connected socket, or
	 * -1 with socket left null.
	 */
	public int ReConnect()
	{
		Log.d("DEBUG", "重新连接主机。"+SocketPort);
		try {
			if (socket != null) {
				if ((socket.isClosed() == false)||(socket.isConnected())) {
					socket.close();
				}
			}
			
			socket = null;				
			socket = new Socket();
			socket.connect(remoteAddr, 5000);
			socket.setSoTimeout(5000);
		} catch (Exception e) {
			e.printStackTrace();
			socket = null;
			Log.d("DEBUG", "连接主机失败。"+SocketPort);
			return -1;
		}
		Log.d("DEBUG", "连接主机成功。"+SocketPort);
		return 0;
	}
	
	/**
	 * The socket is closed only when in is also non-null, so before any receive has run only out
	 * is closed.
	 */
	public void close() {
		try {
			if (out != null)
				out.close();
			if (socket != null)
			if (in != null) {
				in.close();
				socket.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

	};
	
	/**
	 * Only 99 triggers another attempt; two connection failures followed by a "0001" reply return
	 * 1, and a reply of 0 returns at once.
	 */
	public int Send(byte[] sendBuffer, byte[] recBuffer)
	{
		int i=99;
		for (int k = 0; k < 3; k++)
		{
			i=socketSend(sendBuffer, recBuffer);
			if (i!=99)
				break;			
		}
		return i;
	};
	/**
	 * Returns 0 once the bytes are written, -1 when the socket is unusable and reconnecting fails,
	 * and 99 after an exception, in which case the socket is also closed.
	 */
	public int socketSendEx(byte[] sendBuffer)
	{//99发送异常，-1连接失败
		int i = -1;			
		try
		{
			// Because || short-circuits, ReConnect runs only when the existing socket fails the
			// usability test.
			if (((socket != null) && (socket.isOutputShutdown() == false)
					&& (((socket.isClosed() == false) && (socket.isConnected())) || (socket.isInputShutdown()))
					|| (ReConnect() == 0)) && (socket != null))
			{
				out = socket.getOutputStream();
				out.write(sendBuffer);
				out.flush();
				i = 0;
			}
		}
        catch (Exception ex)
        {
        	ex.printStackTrace();
        	try
            {
        	  if ((socket != null) && (socket.isClosed() == false))
              {
        		socket.close();
              }
            }
            catch (IOException ex1)
            {
        	  ex1.printStackTrace();
        	}
        	i = 99;
        }
        
        return i;
		
	}
	
	/**
	 * Returns the byte count from one read (-1 at end of stream), or -1 when no socket can be
	 * obtained or an exception occurs.
	 */
	public int socketRecvEx(byte[] recBuffer)
	{
		int i = 0;	
		try
		{
			 int intret = 0;
			 if ((((socket == null) || (socket.isClosed() == true)) || (socket.isConnected() == false)))
             {
                 
				 if (ReConnect() != 0)
                 {
                     i = -1;
                 }
             }
             // A failed ReConnect leaves socket null, so this branch returns -1.
             if (socket == null)
            	 i = -1;
             else
 	        {
 	        	in = new DataInputStream(socket.getInputStream());	        	
 	        	intret = in.read(recBuffer);
 	        	String outStr = StringUtil.bytes2BinaryString(recBuffer);
 	            Log.v("debug:", outStr);
                // The decoded text is only logged; the caller receives the raw byte count.
                String returnData = new String(recBuffer, "gbk").trim();// 设备返回的数据
 	            Log.d("返回数据", returnData + '|');
 	            i=intret;
 	        }
	    }
	    catch (Exception ex)
	    {
	        i = -1;
	    }
		return i;
	};
	
	public int socketSend(byte[] sendBuffer, byte[] recBuffer)
	{
		//99连接失败	
		//0 ERROR
		int i=99;
		int k=99;						    
        try
        {
            // k becomes 0 only when the socket is usable or ReConnect succeeds; otherwise the
            // method falls through and returns 99.
            if ((socket == null) || (socket.isClosed() == true) || (socket.isConnected() == false))
            {
                if (ReConnect() != 0)
                {
                    i = 99;
                    k=i;
                }
                else k=0;
            }
            else k=0;
            if (k==0)
            {		         	         
	             Log.d("发送数据", new String(sendBuffer, "gbk").trim());	     
	     	     in = new DataInputStream(socket.getInputStream());
	     	     out = socket.getOutputStream();     	     
	     	     out.write(sendBuffer);
	     	     out.flush();     	    
	     	     // A reply shorter than the buffer leaves the rest as it was; with a fresh zeroed
	     	     // buffer, trim() strips those NUL characters, so "0001" followed by zeros still
	     	     // matches.
	     	     in.read(recBuffer);
	     	     String outStr = StringUtil.bytes2BinaryString(recBuffer);
	             Log.v("debug:", outStr);
	             String returnData = new String(recBuffer, "gbk").trim();// 设备返回的数据
	     	     Log.d("返回数据", returnData + '|');
	     	     if(returnData.equals("0001"))
	     	    	return 1;
	     	     else if(returnData.equals("0002"))
	     	    	return 2; 
	     	     else if(returnData.equals("0003"))
	     	    	return 3; 
	     	     else if(returnData.equals("0004"))
	     	    	return 4; 
	     	     else
	     	    	return 0;
            }          
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
        	try {
				// Closing here makes the next call's isClosed check trigger ReConnect, and
				// returning 99 lets Send try again.
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        	i = 99;
        }
        return i;
		
	};
	
			
}
