package com.fentanix.engine.gcd;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * File-based copy of the GCD, kept in a directory of the local file system.
 * Every version written while the database is available is stored here as
 * XML, one file per epoch ("gcd_&lt;epoch&gt;.xml"). When the database is not
 * available the engine reads the latest stored version from here; updates
 * are refused in that mode.
 */
public class GCDLocalFilePersistence extends GCDPersistence
{
    private static final Logger logger = Logger.getLogger(GCDLocalFilePersistence.class, SubSystem.GCD);

    private static final String FILE_PREFIX = "gcd_";
    private static final String FILE_SUFFIX = ".xml";

    /** The directory holding the version files. */
    private File directory;

    /**
     * @param directory The directory holding the version files; created on the first store.
     */
    public GCDLocalFilePersistence(String directory)
    {
        this.directory = new File(directory);
    }

    /**
     * Writes the version to its own file. The file is first written under a
     * temporary name and then renamed, so a reader never sees a partial file.
     *
     * @param version The version to store.
     * @param pruneOldVersions Whether files older than the last maxVersions epochs are removed.
     * @throws IOException If the directory or the file cannot be written.
     */
    public synchronized void store(GCDVersion version, boolean pruneOldVersions) throws IOException
    {
        if (!directory.isDirectory() && !directory.mkdirs())
        {
            throw new IOException("Cannot create directory " + directory.getAbsolutePath());
        }

        File target = getFile(version.getEpoch());
        File temp = new File(directory, FILE_PREFIX + version.getEpoch() + ".tmp");

        // storeAsXML closes the stream
        XMLOutput.storeAsXML(version, new BufferedOutputStream(new FileOutputStream(temp)));

        if (target.exists() && !target.delete())
        {
            temp.delete();
            throw new IOException("Cannot replace " + target.getAbsolutePath());
        }
        if (!temp.renameTo(target))
        {
            temp.delete();
            throw new IOException("Cannot rename " + temp.getAbsolutePath() + " to " + target.getAbsolutePath());
        }

        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("store: GCD epoch " + version.getEpoch() + " written to " + target.getAbsolutePath());
        }

        if (pruneOldVersions)
        {
            pruneVersions(version.getEpoch());
        }
    }

    /**
     * Removes the files of epochs at or below curEpoch - maxVersions.
     */
    private void pruneVersions(long curEpoch)
    {
        long bound = curEpoch - maxVersions;
        File[] files = directory.listFiles();
        if (files == null)
            return;

        for (int i = 0; i < files.length; i++)
        {
            long epoch = getEpoch(files[i]);
            if (epoch > 0 && epoch <= bound)
            {
                files[i].delete();
            }
        }
    }

    private File getFile(long epoch)
    {
        return new File(directory, FILE_PREFIX + epoch + FILE_SUFFIX);
    }

    /**
     * @return The epoch in the name of a version file, or -1 for any other file.
     */
    private static long getEpoch(File file)
    {
        String name = file.getName();
        if (!file.isFile() || !name.startsWith(FILE_PREFIX) || !name.endsWith(FILE_SUFFIX))
            return -1;
        try
        {
            return Long.parseLong(name.substring(FILE_PREFIX.length(), name.length() - FILE_SUFFIX.length()));
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    /**
     * @return The highest epoch stored, or null if no version file exists.
     */
    @Override
    protected synchronized Integer getLatestEpoch()
    {
        long latest = -1;
        File[] files = directory.listFiles();
        if (files != null)
        {
            for (int i = 0; i < files.length; i++)
            {
                latest = Math.max(latest, getEpoch(files[i]));
            }
        }
        return (latest < 0) ? null : Integer.valueOf((int) latest);
    }

    /**
     * Reads the latest stored version.
     */
    @Override
    protected synchronized GCDVersion getVersion()
    {
        Integer epoch = getLatestEpoch();
        if (epoch == null)
        {
            throw new EngineRuntimeException(ExceptionCode.GCD_DOMAIN_DOES_NOT_EXIST, null);
        }

        InputStream in = null;
        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = factory.newSAXParser();
            XMLInput handler = new XMLInput();
            in = new BufferedInputStream(new FileInputStream(getFile(epoch.longValue())));
            parser.parse(in, handler);
            return handler.getGCDVersion();
        }
        catch (SAXException e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.GCD_CANNOT_LOAD, null);
        }
        catch (ParserConfigurationException e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.GCD_CANNOT_LOAD, null);
        }
        catch (IOException e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.GCD_CANNOT_LOAD, null);
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    // nothing more to do
                }
            }
        }
    }

    /**
     * The file copy is read-only: updates to GCD objects are not allowed while it is in use.
     */
    @Override
    protected int lockVersion()
    {
        throw new EngineRuntimeException(ExceptionCode.GCD_DATABASE_UNAVAILABLE, null);
    }

    /**
     * The file copy is read-only: updates to GCD objects are not allowed while it is in use.
     */
    @Override
    protected boolean saveVersion(GCDVersion version)
    {
        throw new EngineRuntimeException(ExceptionCode.GCD_DATABASE_UNAVAILABLE, null);
    }
}
