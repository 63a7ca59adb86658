package com.fentanix.apiimpl.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.log4j.FileAppender;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.helpers.OptionConverter;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A file appender that keeps the log in memory and writes it to its file a whole file at a time:
 * when the kept text reaches the maximum file size, and when the appender is closed. The files are
 * rolled as by a rolling file appender: the file written before becomes file.1, file.1 becomes
 * file.2, and so on up to the maximum backup index.
 */
public class MemoryAppender extends FileAppender
{
    private long maxFileSize = 10 * 1024 * 1024;
    private int maxBackupIndex = 1;
    private final StringBuilder kept = new StringBuilder();

    public MemoryAppender()
    {
    }

    /**
     * Sets the size at which the kept text is written, as a number optionally followed by KB, MB
     * or GB.
     */
    public void setMaxFileSize(String value)
    {
        maxFileSize = OptionConverter.toFileSize(value, maxFileSize + 1);
    }

    /** Sets the number of older files kept. */
    public void setMaxBackupIndex(int maxBackups)
    {
        this.maxBackupIndex = maxBackups;
    }

    /** Nothing is opened: the file is written only when the kept text is. */
    public void activateOptions()
    {
        if (fileName == null)
            LogLog.warn("File option not set for appender [" + name + "].");
    }

    public synchronized void append(LoggingEvent event)
    {
        if (closed || layout == null)
            return;
        kept.append(layout.format(event));
        if (layout.ignoresThrowable())
        {
            String[] lines = event.getThrowableStrRep();
            if (lines != null)
            {
                for (int i = 0; i < lines.length; i++)
                    kept.append(lines[i]).append(org.apache.log4j.Layout.LINE_SEP);
            }
        }
        if (kept.length() >= maxFileSize)
            writeKept();
    }

    /** Rolls the files and writes the kept text as the new file. */
    private void writeKept()
    {
        if (fileName == null || kept.length() == 0)
            return;
        File file = new File(fileName);
        if (maxBackupIndex > 0)
        {
            File oldest = new File(fileName + "." + maxBackupIndex);
            if (oldest.exists())
                oldest.delete();
            for (int i = maxBackupIndex - 1; i >= 1; i--)
            {
                File f = new File(fileName + "." + i);
                if (f.exists())
                    f.renameTo(new File(fileName + "." + (i + 1)));
            }
            if (file.exists())
                file.renameTo(new File(fileName + ".1"));
        }
        Writer w = null;
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(file, false);
            w = (getEncoding() != null) ? new OutputStreamWriter(fos, getEncoding()) : new OutputStreamWriter(fos);
            w.write(kept.toString());
        }
        catch (IOException e)
        {
            errorHandler.error("Cannot write the log to " + fileName, e, 0);
        }
        finally
        {
            if (w != null)
            {
                try
                {
                    w.close();
                }
                catch (IOException e)
                {
                    errorHandler.error("Cannot close " + fileName, e, 0);
                }
            }
            else if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    errorHandler.error("Cannot close " + fileName, e, 0);
                }
            }
        }
        kept.setLength(0);
    }

    /** Writes the kept text and closes the appender. */
    public synchronized void close()
    {
        if (closed)
            return;
        writeKept();
        closed = true;
    }
}
