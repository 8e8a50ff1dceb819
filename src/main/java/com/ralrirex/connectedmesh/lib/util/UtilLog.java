package com.ralrirex.connectedmesh.lib.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
**log file handler utility class used to write log data to file, and read log data from file
**@attention the log data maybe too big to handler(memory heap out)
*/
public class UtilLog
{
    /**
     * The tag is taken from Util, not from this class.
     */
    private static final String TAG = Util.class.getSimpleName();
    private static String logFilePath = Environment.getExternalStorageDirectory() + "/MeshLibLog.txt";
    
    /**
    *write data to file
    *@param String data, the string data which to be writed to file
    */
    public static void writeData(String data)
    {
        Log.d(TAG, "writeData start " + refFormatNowDate() + " data:" + data);
        // Opens in append mode and closes on every call, also when write throws.
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(logFilePath, true)))
        {	  
        	bw.write(data);
        	bw.newLine();
        	bw.flush();
        	
        } 
        catch (IOException e) 
        {  
            e.printStackTrace();  
        }
    }
    
    /**
    *read data from file
    */
    public static List<String> readData()
    {
    		// Returns whatever lines were read before any error, or an empty list if the file is
    		// missing.
    		List<String> result = new ArrayList<String>();
    		 
    		try (BufferedReader br = new BufferedReader(new FileReader(logFilePath))) {
				
				String readline = "";
				
				while((readline = br.readLine())!=null)
				{
					result.add(readline);
				}
			} 
    		catch (Exception e) 
    		{
				e.printStackTrace();
			}
    		
            return result;
    }
    
    /**
    *format current date to simpleDateString
    */
    public static String refFormatNowDate()
    {
        Date nowTime = new Date(System.currentTimeMillis());
        SimpleDateFormat sdFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.ENGLISH);
        return sdFormatter.format(nowTime);
    }
}
