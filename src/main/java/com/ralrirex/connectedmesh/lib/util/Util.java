/*
 * Shared constants and static helpers for the mesh library. It covers debug-level settings read by
 * PlLog, Bluetooth UUIDs and status codes, hex and address formatting, little-endian packing of
 * shorts, ints and 40-bit times, and parsing of BLE advertising records. The scan parsers walk the
 * record as length-type-data structures and match manufacturer data against fixed byte patterns.
 * The only mutable state is the log-level fields and the int result codes, all public and
 * non-final.
 */
package com.ralrirex.connectedmesh.lib.util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class Util
{
	public static final String TAG = "Util";
	
	/**
	 * Ordered levels: a message passes a sink when that sink's level is at or below the message
	 * level, so NONE (3) blocks all three.
	 */
	public static final int DBG_LEVEL_DBG = 0;
    public static final int DBG_LEVEL_WARN = 1;
    public static final int DBG_LEVEL_ERR = 2;
    public static final int DBG_LEVEL_NONE = 3;

    /**
     * By default the file sink is off and logcat shows everything; both fields are public and can
     * be set directly.
     */
    public static int g_filelog_level = DBG_LEVEL_NONE;
    public static int g_logcat_level = DBG_LEVEL_DBG;
	
    /**
     * Standard Client Characteristic Configuration descriptor, written to turn on notifications or
     * indications.
     */
    public static final UUID UUID_CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    
    /**
     * Durations in milliseconds: 3000 and 5000.
     */
    public static final int DEFAULT_CENTRAL_JOIN_TIMEOUT = 3*1000;
    public static final int ADDITION_CENTRAL_JOIN_TIMEOUT = 5*1000;
    
    
    public static final UUID UUID_SERVICE = UUID.fromString("9e5d1e47-5c13-43a0-8635-82adffc0386f");
    public static final UUID UUID_WRITE = UUID.fromString("9e5d1e47-5c13-43a0-8635-82adffc1386f");
    public static final UUID UUID_NOTIFY = UUID.fromString("9e5d1e47-5c13-43a0-8635-82adffc2386f");
    
    public static int PL_OK = 0;
    public static int PL_BT_ERR = 1;
    public static int PL_BT_ALREADY_CONNECTED = 2;
    public static int PL_INTERNAL_ERR = 3;
    public static int PL_INPUT_ERR = 4;
    public static int PL_MESH_NOT_JOINED = 5;
    
    public static final int PL_BLE_STATUS_CONNECTED = 0;
    public static final int PL_BLE_STATUS_DISCONNECTED = 1;
    public static final int PL_BLE_STATUS_READY = 2;
    public static final int PL_BLE_STATUS_CHAR_ERR = 3;
    public static final int PL_BLE_STATUS_ENABLE_NOTIFY_ERR = 4;
    public static final int PL_BLE_STATUS_RECONNECTING = 5;
    
    public static final int PL_BLE_SCAN_TYPE_HOMEID = 1;
    public static final int PL_BLE_SCAN_TYPE_CONNECTABLE = 2;
    public static final int PL_BLE_SCAN_TYPE_DISCOVERABLE = 3;
    
    public static final int PL_JOIN_MODE_CENTRAL = 0;
    public static final int PL_JOIN_MODE_PERIPHERAL = 1;
    
    
    
    /**
     * Lowercase pairs with no separator: {0x0A, 0xFF} gives "0aff"; null or empty input returns
     * null.
     */
    public static String byte2HexStr(byte[] src)
	{   
	    StringBuilder stringBuilder = new StringBuilder("");
	    
	    if (src == null || src.length <= 0) 
	    {   
	        return null;   
	    }   
	    
	    for (int i = 0; i < src.length; i++) 
	    {   
	        int v = src[i] & 0xFF;   
	        String hv = Integer.toHexString(v);   
	        if (hv.length() < 2) 
	        {   
	            stringBuilder.append(0);   
	        }   
	        stringBuilder.append(hv);
	    }   
	    return stringBuilder.toString();   
	}
    
    /**
     * Array order, lowercase, colon between bytes only: {0xAB, 0x01} gives "ab:01". byte2BtAddr,
     * by contrast, reverses and uppercases.
     */
    public static String byte2Btaddr(byte[] src)
	{
		StringBuilder stringBuilder = new StringBuilder("");
		
		if (src == null || src.length <= 0) 
		{   
		    return null;   
		}   
		
		for (int i = 0; i < src.length; i++) 
		{   
		    int v = src[i] & 0xFF;   
		    String hv = Integer.toHexString(v);   
		    if (hv.length() < 2) 
		    {   
		        stringBuilder.append(0);   
		    }   
		    stringBuilder.append(hv);
		    
		    if(i != src.length-1) stringBuilder.append(":");//不是最后一个的话多加一个：
		}   
		return stringBuilder.toString(); 
	}

	/**
	 * Like byte2HexStr, but each pair is followed by a space, the last one included.
	 */
	public static String byte2HexStr_haspace(byte[] src)
	{
		StringBuilder stringBuilder = new StringBuilder("");

		if (src == null || src.length <= 0)
		{
			return null;
		}

		for (int i = 0; i < src.length; i++)
		{
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2)
			{
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
			stringBuilder.append(" ");
		}
		return stringBuilder.toString();
	}

	/**
	 * Covers b[start] up to but not including b[end], uppercased; trim removes only the final
	 * space, and an empty range gives "".
	 */
	public static String byte2HexStr_haspace(byte b[],int start, int end){
        StringBuilder sb = new StringBuilder("");
        for (int n = start; n < end; n++) {
            String stmp = Integer.toHexString(b[n] & 0xff);
            sb.append((stmp.length() == 1) ? "0" + stmp : stmp);
            sb.append(" ");
        }
        return sb.toString().toUpperCase().trim();
    }
	
	
	/**
	 * Spaces and colons are removed and the rest uppercased before pairing, so "0a:ff" gives
	 * {0x0A, 0xFF}. An odd leftover character is dropped; null or empty input returns null.
	 */
	public static byte[] hexStringToBytes(String hexString) { 
		if (hexString == null || hexString.equals("")) { 
			return null; 
		}
		hexString = hexString.replace(" ", "");
		hexString = hexString.replace(":", "");
		
		hexString = hexString.toUpperCase(); 
		int length = hexString.length() / 2; 
		char[] hexChars = hexString.toCharArray(); 
		byte[] d = new byte[length];
		
		for (int i = 0; i < length; i++) {
			int pos = i * 2; 
			// charToByte yields -1 for a character outside 0-9 and A-F, and that value's sign bits
			// pass into the OR.
			d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1])); 
		} 
		return d; 
	}
	
	/**
	 * Same parsing as hexStringToBytes but fills from the end: "01:02:03" gives {0x03, 0x02,
	 * 0x01}.
	 */
	public static byte[] hexStringToBytesInv(String hexString) { 
		if (hexString == null || hexString.equals("")) { 
			return null; 
		}
		hexString = hexString.replace(" ", "");
		hexString = hexString.replace(":", "");
		
		hexString = hexString.toUpperCase(); 
		int length = hexString.length() / 2; 
		char[] hexChars = hexString.toCharArray(); 
		byte[] d = new byte[length];
		  
		for (int i = 0; i < length; i++) { 
			int pos = i * 2;
			d[(length - i - 1)] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
		} 
		return d; 
	}
	
	/**
	 * Range [start, end), uppercase, no separators.
	 */
	public static String byte2HexStr(byte b[],int start, int end){
        StringBuilder sb = new StringBuilder("");
        for (int n = start; n < end; n++) {
            String stmp = Integer.toHexString(b[n] & 0xff);
            sb.append((stmp.length() == 1) ? "0" + stmp : stmp);
        }
        return sb.toString().toUpperCase().trim();
    }
	
	/**
	 * Walks the range backwards and puts a colon after every byte, including the last, which trim
	 * does not remove: {0x01, 0x02} over 0..2 gives "02:01:".
	 */
	public static String byte2HexStrInv(byte b[],int start, int end)
	{
		StringBuilder sb = new StringBuilder("");
		
        for (int n= end - 1 ; n>=start; n--)
        {
            String stmp = Integer.toHexString(b[n] & 0xff);
            sb.append((stmp.length() == 1) ? "0" + stmp : stmp);
            sb.append(":");
        }
        return sb.toString().toUpperCase().trim();
	}
	
	/**
	 * Backwards over [start, end), uppercase, with colons only between bytes: {0x01, 0x02, 0x03}
	 * gives "03:02:01".
	 */
	public static String byte2BtAddr(byte b[],int start, int end)
	{
		StringBuilder sb = new StringBuilder("");
		
        for (int n= end - 1 ; n>=start; n--)
        {
            String stmp = Integer.toHexString(b[n] & 0xff);
            sb.append((stmp.length() == 1) ? "0" + stmp : stmp);
            if(n != start) sb.append(":");
        }
        return sb.toString().toUpperCase().trim();
	}

	
	private static byte charToByte(char c) { 
		// Index in the uppercase digit string, so lowercase input must be uppercased first; any
		// other character gives -1.
		return (byte) "0123456789ABCDEF".indexOf(c);
	}
	
	/**
	 * Compares src1[0..len) with src2[offset..offset+len) and stops at the first difference; a len
	 * of 0 returns true.
	 */
	public static boolean byte_equal(byte[] src1, byte[] src2, int offset, int len)
	{
		boolean ret = true;
		for(int i=0;i<len;i++)
		{
			if(src1[i] != src2[offset+i])
			{
				ret = false;
				break;
			}
		}
		
		return ret;
	}
	public static short byte2short(byte[] input, int offset)
	{
	    // Little-endian: {0x34, 0x12} gives 0x1234; masking keeps the low byte from sign-extending
	    // into the high byte.
	    return (short) (((input[offset + 1] & 0xff) << 8) | (input[offset + 0] & 0xff));
	}
	
	public static void short2byte(short input, byte[] output, int offset)
	{
	    // Low byte first, the order byte2short reads back.
	    output[offset + 0] = (byte) input;
	    output[offset + 1] = (byte) (input >> 8);
	}
	
	public static void int2byte(int input, byte[] output, int offset)
	{
	    // Little-endian: 0x12345678 is written as 78 56 34 12 starting at offset.
	    output[offset + 0] = (byte) input;
	    output[offset + 1] = (byte) (input >> 8);
	    output[offset + 2] = (byte) (input >> 16);
	    output[offset + 3] = (byte) (input >> 24);
	}
	
	public static int byte2int(byte[] res) 
    { 
        // Reads four little-endian bytes; (res[2] << 24) >>> 8 puts byte 2 at bits 16-23 with no
        // sign spill.
        return (res[0] & 0xff)  |  ((res[1] << 8)& 0xff00)| ((res[2] << 24) >>> 8)  | (res[3] << 24);
    }
	public static void long2byte_time(long input, byte[] output, int offset)
	{
	    // Writes the low 40 bits little-endian into five bytes; bits above 39 are dropped.
	    output[offset + 0] = (byte) input;
	    output[offset + 1] = (byte) (input >> 8);
	    output[offset + 2] = (byte) (input >> 16);
	    output[offset + 3] = (byte) (input >> 24);
	    output[offset + 4] = (byte) (input >> 32);
	}
	
	/**
	 * Compares the first four bytes; both arrays must hold at least four.
	 */
	public static boolean compareVAddr(byte[] addr1, byte[] addr2)
	{
		boolean ret = true;
		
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
    //get the log level to file
    public static int get_filelog_level()
    {
        return g_filelog_level;
    }

    //set the log level to logcat
    public static void set_logcat_level(int dbg_level)
    {
        g_logcat_level = dbg_level;
    }

    //get the log level to logcat
    public static int get_logcat_level()
    {
        return g_logcat_level;
    }
    
    
    
    
    public static void sleep(long ms)
   	{
   		try {
   			// On interrupt the sleep ends early, and the interrupt flag is set again so the
   			// calling thread still sees it.
   			Thread.sleep(ms);
   		} catch (InterruptedException e) {
   			e.printStackTrace();
   			Thread.currentThread().interrupt();
   		}	
   	}
    /**
     * isMeshConnectable matches only the first four bytes of this pattern; the fifth byte is
     * checked inline as 0x01 or 0x02 depending on record length.
     */
    private static byte[] meshInfoPattern = new byte[]{(byte) 0xFF, (byte) 0xFF,
            (byte) 0xC0, (byte) 0xFF, 0x02};
    //mesh can be connectable  in manufacterdata
	public static boolean isMeshConnectable(byte[] scanRecord, byte[] mesh_info)
	{
		// Walks advertising structures, each a length byte and then that many bytes beginning with
		// the type, so length counts the type byte. It looks for manufacturer-specific data (type
		// 0xFF) of length 11 or 26. It returns whether that record's four-byte home id equals the
		// first four bytes of mesh_info; a zero length ends the walk.
		final ByteBuffer buffer = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);
        byte length;
        
        while (buffer.remaining() > 2) 
        {
            length = buffer.get();
            if (length == 0) break;
            byte type = buffer.get();
            
            // Reads length bytes after the type into a 26-byte buffer, so an 11-length record
            // leaves the rest of the buffer zero.
            if(type == (byte)0xFF && (length == 11 || length == 26) && buffer.remaining() >= length)//匹配到牌子的字段
            {
            	byte[] data = new byte[26]; 
            	
            	buffer.get(data,0, length);
            	
            	// Accepted forms: length 11 with data[4] == 0x01, or length 26 with data[4] ==
            	// 0x02 and data[20] == 0xA1.
            	if(byte_equal(data, meshInfoPattern, 0, 4)&&
            			(length == 11 && data[4] == 0x01 ||
            			length == 26 && data[4] == 0x02 && data[20] == (byte)0xA1))
            	{
            		byte[] home_id = new byte[4];
            		
            		// The home id sits at data[5..8]; the first matching record decides the
            		// result, and later records are not checked.
            		System.arraycopy(data, 5, home_id, 0, 4);
            		
            		if(byte_equal(home_id,mesh_info,0, 4))
            		{	
            			return true;
            		}	    		
            		else return false;
            	}
            	else
            	{
            		// Rewinds the read so the skip below moves past this record like any other.
            		buffer.position(buffer.position() - length);
            	}
            }
            
            // The type byte is already consumed, so length - 1 bytes remain: a length of 3 skips
            // 2. A record that runs past the buffer ends the walk.
            length -= 1;
            if (length > buffer.remaining()) break;
            // skip over this section, next
            if (length > 0) buffer.position(buffer.position() + length);           
        }
		return false;		
		
	}
	
	
	/**
	 在device过manufacturer data之后，通过特定的厂家代码 FF FF 以及 Sub code 检验是否是mesh device
	 */
	//discoverable
	private static byte[] discoverablePattern = new byte[]{(byte) 0xFF, (byte) 0xFF,
            (byte) 0xC0, (byte) 0xFF, 0x09};
	/**
	 * True when a 16-byte manufacturer record starts with discoverablePattern. Only its first 5
	 * bytes are read; the skip below then moves past the rest of the record.
	 */
	public static boolean is_device_discoverable(byte[] scanRecord)//扫描的结果（因为manufacture data只有一条，所以没有针对制定的字符串做处理）
	{
		final ByteBuffer buffer = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);//加上顺序
        byte length;
        
        while (buffer.remaining() > 2) 
        {
            length = buffer.get();
            if (length == 0) break;
            byte type = buffer.get();
            
            if(type == (byte)0xFF && length ==16 && buffer.remaining() >= 5)//匹配到普遍的字段
            {
            	byte[] data = new byte[5]; 
            	
            	buffer.get(data,0, 5);
            	
            	if(byte_equal(data, discoverablePattern, 0, 5))//五个
            	{
            		return true;
            	}	
            	// Counts the five bytes just read, so a 16-length record skips 16 - 5 - 1 = 10
            	// more bytes and lands on the next length byte.
            	length -= 5;
            }
            length -= 1;
            if (length > buffer.remaining()) break;
            // skip over this section, next
            if (length > 0) buffer.position(buffer.position() + length);           
        }
		return false;		
		
	}
	
	
	public static String FromUtf8(byte[] in)
	{
		String ret = "";
		
		try 
		{
			// Falls back to an empty string when UnsupportedEncodingException is caught.
			ret = new String(in, "UTF-8");
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		
		return ret;
	}
	
	public static byte[] toUtf8(String in)
	{
		byte[] ret = null;
		
		try 
		{
			// Stays null when UnsupportedEncodingException is caught.
			ret = in.getBytes("UTF-8");
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		
		return ret;
	}
	
}
