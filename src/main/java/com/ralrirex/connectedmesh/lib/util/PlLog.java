/*
 * Two-sink logger: each call prints to logcat when Util's logcat level allows it, then writes to a
 * log4j file when the file level allows it. Levels run debug 0, warn 1, error 2, none 3, and a
 * message passes when the configured level is at or below its own. The file side is set up lazily
 * by initConfig on the first message that passes, and the shared initialized flag keeps later
 * calls from reconfiguring. With Util's default file level of none, nothing reaches the file until
 * g_filelog_level is lowered.
 */
package com.ralrirex.connectedmesh.lib.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class PlLog
{
    private static boolean initialized = false;
    /**
     * Root logger, so the appenders that LogConfigurator installs receive every message.
     */
    private static final Logger logger = Logger.getRootLogger();

    private PlLog()
    {}

    private static String getLogFn()
    {
        // Hour-resolution name; it is computed only once in initConfig, so the process keeps the
        // name for the hour of its first file message.
        SimpleDateFormat format1 = new SimpleDateFormat("yyyy_MM_dd_HH" );
        return "pl_" + format1.format(Calendar.getInstance().getTime()) + ".log";
    }

    /**
     * 初始化文件日志配置（只执行一次）
     */
    private static void initConfig()
    {
        if (!initialized)
        {
            LogConfigurator logConfiger = new LogConfigurator();

            String logPath = Environment.getExternalStorageDirectory() + File.separator + "acmemesh" + File.separator + "log" + File.separator + "connected";
            File f = new File(logPath);
            if (!f.exists())
            {
                f.mkdirs();
            }

            logConfiger.setFileName(logPath + File.separator + getLogFn());
            logConfiger.setRootLevel(Level.DEBUG);
            logConfiger.setUseFileAppender(true);
            logConfiger.setFilePattern("[%d] %m%n");
            logConfiger.setImmediateFlush(true);
            logConfiger.setInternalDebugging(false);
            // Size-based rolling: a file rolls at 1 MiB (1,048,576 bytes), keeping up to 20
            // backups.
            logConfiger.setMaxBackupSize(20);
            logConfiger.setMaxFileSize(1024 * 1024);
            logConfiger.setUseLogCatAppender(true);
            logConfiger.setLogCatPattern("%m%n");

            logConfiger.configure();
            initialized = true;
        }
    }

    /**
     * log.d
     * 
     * @param tag String: 日志tag
     * @param msg String: 日志内容
     */
    public static void d(String tag, String msg)
    {
        if (Util.get_logcat_level() <= Util.DBG_LEVEL_DBG)
        {
            // Every level goes to logcat at warning priority; only the tag prefix marks the real
            // level.
            Log.w("PlLog_d " + tag, msg);
        }

        // With the default file level NONE (3), this returns before any file setup happens.
        if (Util.get_filelog_level() > Util.DBG_LEVEL_DBG)
        {
            return;
        }

        // Must run before the first logger call so the file appender exists.
        initConfig();
        logger.debug(tag + " " + msg);
    }

    /**
     * logcat.w
     * 
     * @param tag String: 日志tag
     * @param msg String: 日志内容
     */
    public static void w(String tag, String msg)
    {
        if (Util.get_logcat_level() <= Util.DBG_LEVEL_WARN)
        {
            Log.w("PlLog_w " + tag, msg);
        }

        if (Util.get_filelog_level() > Util.DBG_LEVEL_WARN)
        {
            return;
        }

        initConfig();
        logger.warn(tag + " " + msg);
    }

    /**
     * log.e
     * 
     * @param tag String: 日志tag
     * @param msg String: 日志内容
     */
    public static void e(String tag, String msg)
    {
        if (Util.get_logcat_level() <= Util.DBG_LEVEL_ERR)
        {
            Log.w("PlLog_e " + tag, msg);
        }

        if (Util.get_filelog_level() > Util.DBG_LEVEL_ERR)
        {
            return;
        }

        initConfig();
        logger.error(tag + " " + msg);
    }
}
