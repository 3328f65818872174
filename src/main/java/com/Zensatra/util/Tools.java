/*
 * Resolves dynamic-DNS host names, picks UI text by language, builds a command packet and checks a
 * received length header. The static LangType is shared by CL and isHaveChinese, so both follow
 * the same language setting.
 */
package com.Zensatra.util;

import android.util.Log;

import java.net.InetAddress;

public class Tools {
	static int LangType = 2;
	public static String ddns(String host) {
		String addr = host;
		// Only hosts containing the suffix after position 0 are resolved; others come back
		// unchanged, and a failed lookup returns null.
		int iip = addr.toLowerCase().indexOf(".ddns.example");
		if (iip > 0) {
			try {
				InetAddress addr_tmp = InetAddress.getByName(addr);
				addr = addr_tmp.getHostAddress();
			} catch (Exception e) {
				e.printStackTrace();
				addr = null;
			}
		}
		return addr;
	}

	// Picks one half of a "first==second" string depending on LangType
	public static String CL(String str) {
		String x = "xx";
		String en = "en";
		String cn = "cn";
		int ss = str.indexOf("==");
		// Text with no "==", or with "==" at position 0, keeps the defaults "en"/"cn". A LangType
		// other than 1 or 2 yields "xx".
		if (ss > 0) {
			en = str.substring(0, ss);
			cn = str.substring(ss + 2, str.length());
		}
		switch (LangType) {
			case 1:
				x = cn;
				break;
			case 2:
				x = en;
				break;
		}
		return x;
	}

	public static boolean isHaveChinese() {
		// in step with CL: 1 is the Chinese half
		switch (LangType) {
			case 1:
				return true;
			case 2:
				return false;
		}
		return false;
	}

	public byte[] getCommandBytes(String passwd, int user, String name, int len) throws Exception {
		Log.d("start getCommandBytes", "user:" + user + " name:" + name + " len:" + len);
		// Byte 0 holds the user flag, or stays 0 for other users. Bytes 1-8 take the password
		// chars and bytes 9-10 the name chars, each cut to its low 8 bits, and the rest stay 0.
		// len below 11, a password under 8 chars or a name under 2 chars throws.
		byte cs[] = new byte[len];
		if (user == 0) {
			cs[0] = (byte) 0xff;
		} else if (user == 1) {
			cs[0] = (byte) 0xf0;
		}
		char[] pass = passwd.toCharArray();
		cs[1] = (byte) pass[0];
		cs[2] = (byte) pass[1];
		cs[3] = (byte) pass[2];
		cs[4] = (byte) pass[3];
		cs[5] = (byte) pass[4];
		cs[6] = (byte) pass[5];
		cs[7] = (byte) pass[6];
		cs[8] = (byte) pass[7];
		char[] nm = name.toCharArray();
		cs[9] = (byte) nm[0];
		cs[10] = (byte) nm[1];

		Log.d("end getCommandBytes", "len:" + cs.length);

		return cs;
	}


	// Checks the length header of a received packet; 1 means error
	public static int CheckByte(byte[] b, int len) {
		// The first two bytes form a big-endian length, so 0x01, 0x02 gives 258.
		int h = (b[0] & 0xff) << 8 | (b[1] & 0xff);

		if (h != len)
			return 1;
		else
			return 0;


	}
}
