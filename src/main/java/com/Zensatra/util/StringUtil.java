/*
 * Turns byte arrays and digit strings into ints. Each byte is first written as an eight-character
 * binary string, built through its two-digit hex form. The strings are joined with the first byte
 * on the left. binaryToDecimal then sums powers of two over the joined string. btoi, b2toi and
 * b1toi run this chain for one or more bytes.
 */
package com.Zensatra.util;

public class StringUtil {

	public static int Cint(String str) {
		int i = 0;
		try {
			// Any parse failure, such as null or non-numeric text, is swallowed, so the result is
			// 0.
			i = Integer.valueOf(str).intValue();
		} catch (Exception e) {
		}
		return i;
	}

	public static int binaryToDecimal(String binary) {
		int i = 0;
		int result = 0;
		int binaryLength = binary.length();
		// Reads from the last character, weighting it 2^i; "101" gives 1*1 + 0*2 + 1*4 = 5, and a
		// non-digit character makes parseInt throw.
		while (binaryLength > 0) {
			String digit = binary.substring(binaryLength - 1, binaryLength);
			int base = Integer.parseInt(digit);
			result += base * Math.pow(2.0, i);
			i++;
			binaryLength--;
		}
		return result;
	}

	public static int getBytesRealCount(byte[] b) {
		int n = 0;
		// Counts bytes up to the first zero byte; an array with no zero returns its full length.
		for (int i = 0; i < b.length; i++) {
			if (b[i] != 0x0) {
				n++;
			} else
				break;
		}
		return n;

	}

	public static boolean checkByte(byte[] b) {
		byte[] head = { b[0], b[1] };
		return true;
	}

	public static String bytes2HexString(byte[] b) {
		String ret = "";
		for (int i = 0; i < b.length; i++) {
			String hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			ret += hex.toUpperCase();
		}
		return ret;
	}

	public static String byte2BinaryString(byte b2) {
		byte[] b = { b2 };
		String s = "";
		// The byte becomes 0..255 via hex, and toBinaryString drops leading zeros, so the loop
		// pads: 5 gives "101", then "00000101".
		s = Integer.toBinaryString(Integer.parseInt(StringUtil.bytes2HexString(b), 16));
		String tmp = "";
		if (s.length() < 8)
			for (int i = 1; i <= 8 - s.length(); i++) {
				tmp += "0";
			}
		s = tmp + s;
		return s;
	}

	public static String bytes2BinaryString(byte[] b) {
		String s = "";
		for (byte b2 : b)
			s += byte2BinaryString(b2);
		return s;
	}

	/**
	 * The first byte is the most significant, so {0x01, 0x02} gives 258.
	 */
	public static final int btoi(byte[] b) {
		return binaryToDecimal(bytes2BinaryString(b));
	}

	public static final int b2toi(byte b1, byte b2) {
		byte[] b = { b1, b2 };
		return binaryToDecimal(bytes2BinaryString(b));
	}

	public static final int b1toi(byte b1) {
		byte[] b = { b1 };
		return binaryToDecimal(bytes2BinaryString(b));
	}

	public static void main(String[] args) {
		System.out.println(binaryToDecimal("0001000111001010"));
	}
}
