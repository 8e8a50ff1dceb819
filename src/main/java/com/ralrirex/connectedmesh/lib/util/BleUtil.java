/*
 * Static helpers for Bluetooth-side data handling: two logcat wrappers, hex formatting of byte
 * arrays, 32-bit little-endian packing, a four-byte address compare, and parsing of text into
 * bytes. Text parsing runs in two steps. First, adjustSendData, using isDataOk, compacts an ASCII
 * buffer down to its hex digits; then strToHexByte turns digit pairs into bytes. getBtAddr parses
 * a fixed-length colon-separated address string into six bytes in reverse order. The only state
 * kept between calls is the private logging switch.
 */
package com.ralrirex.connectedmesh.lib.util;

import android.util.Log;

public class BleUtil
{
	public final static int  BTADDR_NORMAL_LEN=17;
	public final static String TAG = "BleUtil";
	private static boolean DEBUG =false;

    /**
     * Writes at warning priority, not debug, under the caller's tag.
     */
    public static void my_log(String TAG, String log) {
        Log.w(TAG, log);
    }
    //log on?
    private static boolean logEnabled = true;

    /**
     * Debug-priority output, emitted only while logEnabled is true; the flag starts true and is
     * never reassigned in this class.
     */
    public static void txrx_log(String TAG, String log)
    {
        if(logEnabled){
            Log.d(TAG, log);
        }
    }
	/**
	 * Each byte becomes two lowercase hex digits plus a space, with a trailing space on the last:
	 * {0x0A, 0xFF} gives "0a ff ". Null or empty input returns null, not an empty string.
	 */
	public static String bytesToHexString(byte[] src)
	{   
	    StringBuilder stringBuilder = new StringBuilder("");
	    
	    if (src == null || src.length <= 0) 
	    {   
	        return null;   
	    }   
	    
	    for (int i = 0; i < src.length; i++) 
	    {   
	        // Masking with 0xFF makes negative bytes print as 80..ff instead of a sign-extended
	        // int.
	        int v = src[i] & 0xFF;   
	        String hv = Integer.toHexString(v);   
	        if (hv.length() < 2) 
	        {   
	            stringBuilder.append(0);   
	        }   
	        stringBuilder.append(hv +" ");

	    }   
	    return stringBuilder.toString();   
	}
	/**
	 * Walks from the last byte to the first, joining with colons and no trailing separator: {0x01,
	 * 0x02} gives "02:01".
	 */
	public static String bytesToHexStringInv2(byte[] src)
	{
		StringBuilder stringBuilder = new StringBuilder("");
		
		if (src == null || src.length <= 0)
		{
			return null;
		}
		
		for (int i = src.length-1 ; i >= 0; i--) 
		{   
		    int v = src[i] & 0xFF;   
		    String hv = Integer.toHexString(v);   
		    if (hv.length() < 2) 
		    {   
		        stringBuilder.append(0);   
		    }   
		    stringBuilder.append(hv);
		    if(i >0)
		    {
		        stringBuilder.append(":");   
		    }
		}   
		return stringBuilder.toString();   
	}
	
	/**
	 * Little-endian: 0x12345678 gives {0x78, 0x56, 0x34, 0x12}; the unsigned shift for the top
	 * byte keeps sign bits out.
	 */
	public static byte[] int2byte(int res) { 
        byte[] targets = new byte[4];
         
        targets[0] = (byte) (res & 0xff);
        targets[1] = (byte) ((res >> 8) & 0xff);
        targets[2] = (byte) ((res >> 16) & 0xff);
        targets[3] = (byte) (res >>> 24);
   
        return targets; 
    }

	
	public static int byte2int(byte[] res) 
    { 
        // Inverse of int2byte, reading the first four bytes as little-endian; (res[2] << 24) >>> 8
        // places byte 2 at bits 16-23 with no sign spill, while byte 3 may set the sign.
        return (res[0] & 0xff)  |  ((res[1] << 8)& 0xff00)| ((res[2] << 24) >>> 8)  | (res[3] << 24);
    }
	//return true if the first 4 bytes are equal
	public static boolean compareVAddr(byte[] addr1, byte[] addr2)
	{
		boolean ret = true;
		
		// Both arrays need at least four bytes or indexing throws.
		for(int i=0; i<4; i++)
		{
			if(addr1[i] != addr2[i])
			{
				ret = false;
				break;
			}
		}
		
		return ret;
	}

	/**
	 * Only a 17-character string, such as six pairs joined by colons, is parsed; any other length
	 * leaves bTAddr untouched. bTAddr needs six slots and is filled in reverse, so the first pair
	 * lands in bTAddr[5].
	 */
	public static void getBtAddr(String addr, byte[] bTAddr)
	{
		byte[] addr_tmp;
		
		if(BTADDR_NORMAL_LEN == addr.length())
		{
			addr_tmp = addr.getBytes();
			
			for(int i=0; i<addr_tmp.length; i++)
			{
				// Maps each ASCII hex digit to its 0-15 value; the separators at indexes 2, 5, 8,
				// 11 and 14 are also changed but never read below.
				if(addr_tmp[i] >= 'a') addr_tmp[i] = (byte) (addr_tmp[i] - 'a' + 10);
				else if(addr_tmp[i] >= 'A') addr_tmp[i] = (byte) (addr_tmp[i] - 'A' + 10);
				else if(addr_tmp[i] >= '0') addr_tmp[i] -=  '0';
			}
		
			bTAddr[5] = (byte) ((addr_tmp[0]<<4) | addr_tmp[1]);
			bTAddr[4] = (byte) ((addr_tmp[3]<<4) | addr_tmp[4]);
			bTAddr[3] = (byte) ((addr_tmp[6]<<4) | addr_tmp[7]);
			bTAddr[2] = (byte) ((addr_tmp[9]<<4) | addr_tmp[10]);
			bTAddr[1] = (byte) ((addr_tmp[12]<<4) | addr_tmp[13]);
			bTAddr[0] = (byte) ((addr_tmp[15]<<4) | addr_tmp[16]);
		}
	}

	/**
	 * Returns null for an empty string or one with no hex digits. The result has data_len/2 + 1
	 * bytes: index 0 stays zero and decoded bytes start at index 1, so "0aff" gives {0x00, 0x0A,
	 * 0xFF}; an odd trailing digit is not decoded.
	 */
	public static byte[] strToHexByte(String text)
	{
		int data_len;
		byte[] data_temp;
		byte[] data;

		if(0 == text.length())
		{
			return null;
		}

		data_temp = text.getBytes();//只支持半角
		// Compacts data_temp in place, so from here on only its first data_len bytes are hex
		// digits.
		data_len = adjustSendData(data_temp);

		if(data_len == 0)
		{
			return null;
		}
		else
		{
			data = new byte[data_len/2 + 1];//数据长度变成一般

			for(int i=0; i<data_len; i++)
			{
				if(data_temp[i] >= 'a') data_temp[i] = (byte) (data_temp[i] - 'a' + 10);
				else if(data_temp[i] >= 'A') data_temp[i] = (byte) (data_temp[i] - 'A' + 10);
				else if(data_temp[i] >= '0') data_temp[i] -=  '0';
			}

			for(int i=0;i<data_len/2;i++)
			{
				data[i+1] = (byte) ((data_temp[i<<1]<<4)
						| data_temp[(i<<1) + 1]);
			}

			return data;
		}
	}

	//调整发送数据，去除用户输入的非十六进制字符。返回实际的数据长度
	public static int adjustSendData(byte[] data)
	{
		int data_len;
		int index;

		if(0 == data.length)
		{
			return 0;
		}

		index = 0;
		data_len = 0;

		// 去除ASC2码小于0x30和大于0x39，小于0x41和大于0x46，小于0x61和大于0x66的字符
		for(int i=0; i<data.length; i++)
		{
			if(isDataOk(data[i]))
			{
				data[index] = data[i];
				index++;
			}
		}

		data_len = index;

		return data_len;
	}
	public static boolean isDataOk(byte data)
	{
		boolean state = false;

		if((data >= '0') && (data <= '9'))
			state = true;
		else if((data >= 'A') && (data <= 'F'))
			state = true;
		else if((data >= 'a') && (data <= 'f'))
			state = true;

		return state;

	}
}
