package com.fentanix.engine.util;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.util.SubSystem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * SerializerHelper is a helper class for generic object serialization and
 * deserialization.
 */
public class SerializerHelper
{
    private static Logger logger = Logger.getLogger(SerializerHelper.class, SubSystem.Engine);

    /**
     * Private constructor.
     */
    private SerializerHelper()
    {
    }

    /**
     * Serialize the object.
     * 
     * @param source The source object to serialize.
     * @return The byte array.
     */
    public static byte[] serializeObject(Object source)
    {
        ObjectOutputStream out = null;

        try
        {
            // 512 is only the starting capacity; the buffer grows as needed.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
            out = new ObjectOutputStream(baos);

            // Write the Object and close the stream.
            out.writeObject(source);
            // Closing flushes the object stream's buffered data into baos, which must happen
            // before toByteArray. Nulling out stops the finally block from closing it again.
            out.close();
            out = null;

            // Want to return a byte array.
            return baos.toByteArray();
        } catch (Throwable t)
        {
            // Any failure, errors included, is wrapped. For a null source the class name argument
            // is null.
            String className = null;
            if (null != source)
                className = source.getClass().getName();
            throw new EngineRuntimeException(t, 
                ExceptionCode.E_UTIL_EXCEPTION_WRITING_OBJECT,
                new String[] { className });
        } finally
        {
            // The stream is still open here only if writing failed. A close error is logged so it
            // does not replace the wrapped exception.
            if (null != out)
            {
                try
                {
                    out.close();
                } catch (Throwable t)
                {
                    logger.error("Ignored exception closing output stream", t);
                }
            }
        }
    }

    /**
     * Deserialize the object.
     * 
     * @param data The byte array containing the object data.
     * @return The deserialized object.
     */
    public static Object deserializeObject(byte[] data) 
    {
        ObjectInputStream in = null;
        
        try
        {
            // Create the input stream.
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            in = new ObjectInputStream(bais);
            
            // Read the object.
            Object obj = in.readObject();
            in.close();

            // Want to return the deserialized object.
            in = null;
            return obj;
        }
        catch (Throwable t)
        {
            // A null or malformed array, or a class that cannot be loaded here, ends as
            // E_UTIL_EXCEPTION_READING_OBJECT.
            throw new EngineRuntimeException(t,
                ExceptionCode.E_UTIL_EXCEPTION_READING_OBJECT, null);
        }
        finally
        {
            if (null != in)
            {
                try
                {
                    in.close();
                }
                catch (Throwable t)
                {
                    logger.error("Ignored exception closing input stream", t);
                }
            }
        }
    }
}
