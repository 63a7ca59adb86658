package com.fentanix.engine.context;

import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

/**
 * EnvironmentHelper provides access to the JNDI environment properties
 */
public class EnvironmentHelper
{
    private static Logger logger = Logger.getLogger(EnvironmentHelper.class, SubSystem.Engine);

    /**
     * Get the GCD connection string from the JNDI environment.
     * 
     * @return the connection string, or null if it cannot be looked up
     */
    public static String getGCDConnectionString()
    {
       try
       {       
           // The lookup goes through the current call's naming context. Any failure, including a
           // non-String value, returns null.
           return (String)CallState.getCallContext().getContext().lookup("java:comp/env/gcdConnection");

       }
       catch(Throwable t)
       {
           // Setting this system property to any value suppresses the warning; the method still
           // returns null.
           if (null == System.getProperty("com.fentanix.engine.EnvironmentHelper.NoLogGCDFailure")) {
               logger.warn("Exception getting GCD Connection from environment", t);
           }
           return null;
       }
    }
}
