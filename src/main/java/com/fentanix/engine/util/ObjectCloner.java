package com.fentanix.engine.util;

import com.fentanix.api.core.Connection;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.perflog.Perflog;
import com.fentanix.apiimpl.property.PropertyImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Serialize object as a means of cloning
 *
 */
public class ObjectCloner
{
	// prevent instantiation of this class
    private ObjectCloner()  {
    }
    
    private static Perflog perfLogger = Perflog.Instance();
    
    /**
     * deep copy the object.
     * This must be used for objects that support the binary serialiazation protocol
     * @param oldObj the object to copy
     * @return the deep copy
     */
    public static Object deepCopy(Object oldObj)
    {
    	long t1 = System.currentTimeMillis();
    	try {
    		// get the deep copy via serialization
    		return makeCopy(oldObj);
    	} catch (IOException ioe)
    	{
    		throw new EngineRuntimeException(ioe, ExceptionCode.E_OBJECT_CLONE_FAILED, null);
    	} catch (ClassNotFoundException cnf)
    	{
    		throw new EngineRuntimeException(cnf, ExceptionCode.E_OBJECT_CLONE_FAILED, null);
    	}
    	finally
    	{
            perfLogger.countIn("ObjectCloner:deepCopy ", System.currentTimeMillis() - t1, true);
            if (perfLogger.isSQLEnabled() && oldObj != null)
            {
                perfLogger.countIn( "ObjectCloner:deepCopy " + oldObj.getClass().getName(), System.currentTimeMillis() - t1, true);
            }    		
    	}
    }
    
	/**
	 * Make a deep copy of a given object
	 * @return the new object
	 */
	private static Object makeCopy( Object oldObj) 
		throws IOException, ClassNotFoundException
	{
		if(null == oldObj)
			return null;
		
		EngineUtilOutputStream oos = null;
		EngineUtilInputStream ois = null;

		try
		{
			// serialize and pass the object
			ByteArrayOutputStream bos = 
				new ByteArrayOutputStream();

			oos = new EngineUtilOutputStream(bos);
			oos.putObject(oldObj);
			oos.flush();
			
			ByteArrayInputStream bin = 
				new ByteArrayInputStream(bos.toByteArray());
			
			ois = new EngineUtilInputStream(bin, checkForConnection(oldObj));
			return ois.getObject();
		}
		finally
		{
			if(null != oos)
				oos.close();
			if(null != ois)
				ois.close();
		}
	}
	
	private static Connection checkForConnection(Object obj)
	{
		if(obj instanceof EngineObjectImpl)
			return ((EngineObjectImpl)obj).getConnection();
		else if(obj instanceof PropertyImpl)
			return ((PropertyImpl)obj).getConnection();
		else
			return null;
	}
}
