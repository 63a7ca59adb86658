package com.fentanix.engine.queueitem.classloader;

import com.fentanix.api.core.Connection;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.engine.context.CallState;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * <p>CodeModuleClassLoader:<br />
 * A class loader that sources all its class files & resources from
 * a Code Module associated with an object store when it's constructed.
 * </p>
 */
public class CodeModuleClassLoader extends ClassLoaderBase
{
    
    /** Enumeration over a list of resource URLs */
    private class URLEnumeration implements Enumeration
    {

        private Iterator elements = null;

        public URLEnumeration(List ele)
        {
            // Takes the iterator now, so later changes to the list are not seen safely.
            elements = ele.iterator();
        }

        public boolean hasMoreElements()
        {
            return elements.hasNext();
        }

        public Object nextElement()
        {
            return elements.next();
        }
    }

    /** Object for synchronizing access to system resource */
    private static String           syncObjSystemResource           = new String();

    /** CodeModule Id associated with this class loader */
    private Id                      codeModuleId                    = null;

    /** 
     * Selects whether the factories return this legacy class loader or
     * the RTS code module class loader.
     */
    private static String cmcl_version          = ConfigValueLookup.getValue("com.fentanix.engine.cmcl.version", null);
    /**
     * Only the exact value "legacy" selects this loader. An unset property gives false.
     */
    private static boolean useLegacyCMCL        = "legacy".equals(cmcl_version);

    static
    {
        logger.traceDetail("use legacy CMCL? " + useLegacyCMCL);
    }

    private String                  topLevelClassName               = null;


    public static ClassLoader factory(ClassLoader parent, Id osId, Id cmId)  {
        
        // Otherwise the RTS loader is used, which needs the connection from the current call
        // context.
        if (useLegacyCMCL)
            return new CodeModuleClassLoader(parent, osId, cmId);
        
        Connection conn = CallState.getCallContext().getConnection();
        return com.fentanix.apiimpl.util.classloader.CodeModuleClassLoader.getInstance(osId, cmId, conn, false, false, parent);
    }

    public static ClassLoader factory(ClassLoader parent, Id osId, String className)  {
        if (useLegacyCMCL)
            return new CodeModuleClassLoader(parent, osId, className);
          
        // we know it is the RTS/CMCL
        CallState.getCallContext().getConnection();
        return com.fentanix.apiimpl.util.classloader.CodeModuleClassLoader.getInstance(className, false, false, parent);
    }


    /*****************************************************************************************
     * Constructor for CBR classes.  The appropriate parameters
     * must set.  Note that you cannot trust that the class doesn't appear on Resolved class
     * cache - a null factory return would enforce a top-level CBR class to be in a CM.
     */
    private CodeModuleClassLoader(ClassLoader parent, Id osId, Id cmId)
    {
        // The constructors are private; instances are made only through the legacy branch of the
        // factories.
        this.appClassLoader = parent;
        this.objectStoreId  = osId;
        this.codeModuleId   = cmId;
    }

    /*****************************************************************************************
     * Constructor for CBR CLASSES.  Takes the name of the top-level class, which is loaded
     *   from the parent class loader.  No code module id is associated with this loader.
     */
    private CodeModuleClassLoader(ClassLoader parent, Id osId, String className)
    {
        this.appClassLoader = parent;
        this.objectStoreId  = osId;
        // With no module ID, CodeModuleCache.get returns null, so the content cache is never
        // consulted. Only topLevelClassName is defined from the parent's bytes.
        this.codeModuleId   = null;
        this.topLevelClassName  = className;
    }

    /*****************************************************************************************
     * Checks if a specified class is still in cache.  
     *
     * This is used to determine if a class is worth trying to re-instantiate
     * after code-module information had been changed.
     */
    public static boolean isClassAvailable(Id osId, Id cmId, String className)
    {
        try
        {
            // get creates an entry on a miss and renews the TTL on a hit, so this check keeps the
            // entry alive.
            CodeModuleCache cache = CodeModuleCache.get(osId, cmId);
            if (cache != null && getFromCache(cache, className) != null)
                return true;
        }
        catch (Throwable t)
        {
            // Any failure means the class is treated as unavailable.
        }
        return false;
    }

    /*****************************************************************************************
     * Loads a class using a fully qualifying name with
     * package.  If this class loader is unable to
     * load, it will throw a ClassNotFound exception.
     *
     * System classes are resolved using the system class loader.
     * Other classes are loaded through two cache entities
     *   - ResolvedClassCache
     *   - ContentCache
     * in that order.  CodeModules are consulted before loading it
     * using the RECORDED parent class loader.  Note that the 
     * parent class loader could be either a classpath or custom
     * classloader.
     */
    public Class loadClass(String className)  throws ClassNotFoundException
    {
        logger.traceDetail("Calling loadClass(): " + className);
        return loadClass(className, true);
    }
    
    /**
     * Synchronized on this loader, so loads through one instance run one at a time.
     */
    public synchronized Class loadClass(String className, boolean resolveIt) throws ClassNotFoundException
    {        
        logger.traceDetail("Calling loadClass(): " + className);
        // Use local-level caching for now.  Note this could be null, which is ok;
        // it just means loads are never cached.
        cache = CodeModuleCache.get(objectStoreId, codeModuleId);  
        // Pre-fills the shared system class map. findSystemClass throws for non-system names, and
        // that is swallowed here.
        try
        {
            if (CodeModuleCache.getSystemResolvedClass(className) == null)
            {
                Class resultFromSystem = super.findSystemClass(className);
                if (resultFromSystem != null)
                {
                    CodeModuleCache.putSystemResolvedClass(className,resultFromSystem);
                    logger.traceDetail("Put system class into cache: " + className);
                }
            }
        }
        catch(Throwable t)
        {
            // Not a system class; it is looked up below.
        }
        
        try
        {
            return loadClassInternal(className, true);
        }
        catch(Throwable e)
        {
            // ClassNotFoundException and EngineRuntimeException pass through unchanged; anything
            // else is wrapped, so callers see only these types.
            if(e instanceof ClassNotFoundException)
                throw (ClassNotFoundException)e;

            if(e instanceof EngineRuntimeException)
                throw (EngineRuntimeException)e;

            throw new ClassNotFoundException (e.getMessage(),e);
        } 
    }
    
    protected Class loadClassInternal(String className, boolean resolveIt) throws ClassNotFoundException
    {
        Class result = null;

        try 
        {           
            // True only for classes found under the JVM home. Other system-loader classes skip
            // this block.
            if (true == isSystemClass(className))
            {
                result = CodeModuleCache.getSystemResolvedClass(className);
                if (result == null)
                {
                    try
                    {
                        result = super.findSystemClass(className);
                        if (result != null)
                        {
                            CodeModuleCache.putSystemResolvedClass(className,result);
                            logger.traceDetail("Put system class into cache: " + className);
                        }
                    }
                    catch(Throwable t)
                    {
                        logger.traceDetail("Class :" + className + "is not found from "
                                + "ClassLoader.findSystemClass() method. Try to load it from code module.");
                        result = null;
                    }
                }
            }
            
            // The code module is tried before the parent loaders, so module classes take
            // precedence over same-named classes on the application class path.
            if (result == null)
            {
                // Try to resolve class from code module cache
                result = resolveFromCodeModuleCache(className);
                
                // If not resolved, try to load from default class loader
                if (result == null)
                    result = resolveFromDefaultClassLoaders(className);
            }

            if (result != null)
            {
                if (resolveIt) 
                    resolveClass(result);
                return result;
            }           
        }
        catch(Throwable e)
        {
            // Reported with the class name and the running Java version, so a module built for a
            // newer JVM is told apart from a missing class.
            if (e instanceof UnsupportedClassVersionError)
            {
                throw new EngineRuntimeException (e
                    ,ExceptionCode.EVENT_CM_INCOMPATIBLE_JAVA_VERSION
                    ,new Object[]{className, System.getProperty ("java.version")} );
            }
            else if (!(e instanceof ClassNotFoundException))
            {
                logger.warn("Code Module class loader failed to load class with exception: " + className, e);
                throw new ClassNotFoundException (e.getMessage(),e);
            }
            else
            {
                logger.warn("Required class is missing: " + className, e);
                throw (ClassNotFoundException)e;
            }
        }
        // Reached only when every source returned null without throwing.
        throw new ClassNotFoundException("Code Module class loader failed to load class: " + className);
    }
    
    protected Class resolveFromCodeModuleCache(String className)
    {
        Class result = null;
        
        // Code Module concurrency handling
        // Again, note that codeModuleCache can potentially be null.
        
        if (cache != null)
        {
            // Lookup, load and store run under the entry's lock. Loaders sharing an entry
            // therefore see the check and the put as one step.
            synchronized(cache)
            {
                result = getFromCache(cache, className);  
                if (result == null)
                {
                    result = loadClassFromContentCache(className, cache.getContentCache());
                    if (result != null)
                    {
                        logger.traceDetail("loaded class from content cache: " + className + "; code module ID: " + cache.getContentCache().getCodeModuleId() );
                        // Stored in the shared entry, so other loaders for the same store and
                        // module reuse this Class.
                        putToCache(cache, className, result);
                    }
                }
                else
                    logger.traceDetail("Found class from resolved class cache: " + className);
            }
        }
        
        return result;
    }
    
    protected Class resolveFromDefaultClassLoaders(String className) 
        throws ClassNotFoundException
    {
        Class result = null;

        // A static lock, so system-resource lookups are serialized across all loader instances.
        synchronized(syncObjSystemResource)
        {
            // Classes already in the system map are returned before anything new is defined.
            if((result = CodeModuleCache.getSystemResolvedClass(className)) != null)
                return result;

            try
            {
                // If not a CBR class, try to load the class from System class path first.
                if(codeModuleId == null)
                {
                    if (topLevelClassName != null)
                    {
                        if (className.equals(topLevelClassName))
                            result = loadClassFromResource(appClassLoader, className);
                    }
                    else
                        result = loadClassFromSystemResource(className);
                    
                    if(result != null)
                    {
                        // Stored in the static system map, so every loader's
                        // getSystemResolvedClass returns this Class afterwards.
                        CodeModuleCache.putSystemResolvedClass(className,result);

                        if ( topLevelClassName != null )
                        {
                            if ( className.equals(topLevelClassName))
                                logger.traceDetail("Load class " + className + " from class Loader: " + appClassLoader);
                            else
                                logger.traceDetail("Load class from system resourse: " + className);
                        }
                        else
                            logger.traceDetail("Load class from system resourse: " + className);
                        
                        return result;
                    }
                }
            }
            catch(Throwable t)
            {
                // Unable to load the class from SystemResource. Just try to load it from appClassLoader
                logger.traceModerate("Uuable to load class from system resource: " + t);
            }

            try
            {
                // Try application class loader now if not found..
                logger.traceModerate("try to load class from app classloader: " + className);
                // Classes found here belong to appClassLoader and are not cached by this loader.
                return appClassLoader.loadClass(className);
            }
            catch(ClassNotFoundException e)
            {
                // Just need to log, we will throw the exception to caller when returning.
                logger.traceModerate("Unable to load class from application class loader: " + className);
                throw e;
            }
        }
    }
        
    /*****************************************************************************************
     * Note that this makes resource lookup rely on the last code module item.  If the CM
     * is empty, we keep looking.
     */
    public InputStream getResourceAsStream(String name)
    {
        if (cache != null)
        {
            // The code module is tried first. cache is assigned only in loadClass, so before the
            // first load every lookup goes to the parent.
            byte[] res = cache.getContentCache().getResource(name);
            if (res != null)
                return new ByteArrayInputStream(res);
        }
        return super.getResourceAsStream(name);
    }

    /**
     * Returns the resources with the specified name as an enumeration, empty if none are found.
     */
    public Enumeration getResources(String name)
    {

        logger.traceDetail("Calling ClassLoade.getResources() - Resource name: " + name);
        // The code module's URL comes first, followed by every match from the default class loader.
        URL res = (cache != null) ? cache.getContentCache().getResourceURL(name) : null;
        ArrayList list = new ArrayList();

        if(res != null)
            list.add(res);
        try
        {
            Enumeration parentRes = super.getResources(name);
            while (parentRes != null && parentRes.hasMoreElements())
                list.add(parentRes.nextElement());
        }
        catch (Exception e)
        {
            logger.traceDetail("Calling ClassLoade.getResources() - Default class loader lookup failed: " + name);
        }

        if(!list.isEmpty())
            logger.traceDetail("Calling ClassLoade.getResources() - Found resource: " + name);
        else
            logger.traceDetail("Calling ClassLoade.getResources() - Return empty enumeration.");
        return (new URLEnumeration(list));
    }

    public URL getResource(String name)
    {
        logger.traceDetail("getResource() call - Resource name: " + name);
        // A resource inside the code module shadows any resource of the same name on the parent's
        // path.
        URL res = (cache != null) ? cache.getContentCache().getResourceURL(name) : null;

        if(res != null)
        {
            logger.traceDetail("getResource() call - Found resource. Name: " + name);
            return res;
        }
        else
        {
            logger.traceDetail("getResource() call - Try to get resource from default classloader. Name: " + name);
            return super.getResource(name);
        }
    }

}
