package com.ralrirex.connectedmesh.lib.util;

import org.apache.log4j.Level;

/**
 * The log4j configurator PlLog uses: the served android-logging-log4j one, with the short names
 * PlLog calls handing on to its setters.
 */
public class LogConfigurator extends de.mindpipe.android.logging.log4j.LogConfigurator
{
    public void d(String fileName)
    {
        setFileName(fileName);
    }

    public void a(Level level)
    {
        setRootLevel(level);
    }

    public void e(boolean useFileAppender)
    {
        setUseFileAppender(useFileAppender);
    }

    public void b(String filePattern)
    {
        setFilePattern(filePattern);
    }

    public void b(int maxBackupSize)
    {
        setMaxBackupSize(maxBackupSize);
    }

    public void f(boolean useLogCatAppender)
    {
        setUseLogCatAppender(useLogCatAppender);
    }

    public void c(String logCatPattern)
    {
        setLogCatPattern(logCatPattern);
    }
}
