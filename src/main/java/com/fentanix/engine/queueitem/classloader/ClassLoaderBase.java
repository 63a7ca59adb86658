package com.fentanix.engine.queueitem.classloader;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/**
 * Base class for code module class loaders.  Also holds common functions.
 */
public abstract class ClassLoaderBase extends ClassLoader
{
    /**
     * Resource paths use '/'; class names use '.'. Lookups swap one for the other.
     */
    public static final char        Separator_SystemResource        = '/';

    public static final char        Separator_ClassName             = '.';

    /**
     * Messages go to the ContentCache logger category under the CodeModule subsystem.
     */
    protected static final Logger   logger                          = Logger.getLogger(ContentCache.class, SubSystem.CodeModule);

    /** JVM home directory */
    private static String           jvmHomeDir;

    /** Object store associated with this class loader */
    protected Id                    objectStoreId                   = null;

    /** Parent classloader ( presumably for our application ) */
    protected ClassLoader           appClassLoader                  = null;

    /** 
     * Class cache for the current code module.  May be null, in which case
     * loads are not cached.
     */
    protected CodeModuleCache       cache                           = null;

    /**
     * Computed once per JVM. If java.home cannot be resolved, jvmHomeDir stays null and
     * isSystemClass then always returns false.
     */
    static
    {
        // Parse and save the JVM runtime directory.
        String s;
        try {
            // Lowercased so that isSystemClass can compare without regard to case.
            s = new File(System.getProperty("java.home")).getCanonicalPath().toLowerCase();
        } catch (Exception e) {
            s = null;
        }
        jvmHomeDir = s;
    }

    /********************************************************************
     * Loads a class from the content cache, one component of a parent
     * CodeModuleClassLoader.
     *********************************************************************/
    public Class loadClassFromContentCache(
        String className,
        ContentCache contentCache
        )
    {
        // A missing content cache means "not found" here, not an error.
        if(contentCache != null) {
            return contentCache.getClass(className, this);
        } else {
            return null;
        }
    }

    /********************************************************************
     * Loads a class from a JVM System resource.  A failure here meaning
     * the class should be looked for from other class loaders.
     *********************************************************************/
    protected Class loadClassFromSystemResource(String className)
    {
        InputStream is = null;

        // The platform separator is tried first, then '/'. Where the two are the same, the same
        // path is looked up twice.
        try {
            is = getSystemResourceAsStream(className.replace(Separator_ClassName, File.separatorChar) + ".class");
            if(is == null)
                is = getSystemResourceAsStream(className.replace(Separator_ClassName, Separator_SystemResource) + ".class");

            // A null return tells the caller to try other loaders.
            if(is == null) {
                logger.traceDetail(className + "is not available from system resource.");
                return null;
            }

            byte[] binaryData = ContentCache.loadDataFromInputStream(is);
            // The bytes are defined by this loader, so the resulting class belongs to it and not
            // to the system loader.
            return defineClassFromBinaryContent(binaryData, className);

        } catch (Exception e) {
            logger.error("Failed to load class from system resource.", e);
            return null;
        } finally {
            // Runs on every exit, including the early null return.
            ContentCache.closeInputStream(is);
        }
    }

    /********************************************************************
     * Loads a class from a parent class loader.  Passed in parameter.
     *********************************************************************/
    protected Class loadClassFromResource(
        ClassLoader classLoader,
        String className
        )
    {
        Class result;
        InputStream is          = null;

        // Bytes are read from the given loader but defined by this one. The class's loader is
        // therefore this loader, not classLoader.
        try
        {
            is = classLoader.getResourceAsStream(className.replace(Separator_ClassName, File.separatorChar) + ".class");
            if (is==null)
            {
                is = classLoader.getResourceAsStream(className.replace(Separator_ClassName, Separator_SystemResource) + ".class");
            }

            if(is == null)
            {
                logger.traceDetail(className + "is not available from class loader: " + classLoader);
                return null;
            }

            byte[] binaryData   = ContentCache.loadDataFromInputStream(is);
            result              = defineClassFromBinaryContent(binaryData, className);
        }
        catch (Exception e)
        {
            logger.error("Failed to load class from class loader: " + classLoader, e);
            result = null;
        }
        finally
        {
            ContentCache.closeInputStream(is);
        }

        return result;
    }

    /********************************************************************
     * Defines a class given the binary buffer and class name.
     *********************************************************************/
    protected Class defineClassFromBinaryContent(
        byte[] binaryData,
        String className
        )
    {
        // Note that binaryData may potentially be NULL if the class does not exist

        if (binaryData==null)
        {
            // A null buffer is passed through as "no class" instead of reaching defineClass.
            return null;
        }
        return defineClass(className, binaryData, 0, binaryData.length);
    }

    /** Helper function to check if a MIME type matches a value list */
    public static boolean matchMIMETYPE(String mimeType, String[] valueList)
    {
        // The comparison ignores case. A null mimeType never matches, because
        // equalsIgnoreCase(null) is false.
        for(int i = 0; i < valueList.length; i++) {
            if(true == valueList[i].equalsIgnoreCase(mimeType))
                return true;
        }

        return false;
    }

    /**
     * Determines if a class is internal to the System, i.e. whether its
     * system resource is located under the JVM home directory.
     */
    protected static boolean isSystemClass(String className)
    {
        boolean isInSystemJar = false;
        URL url;
        try {
            // Only resources visible to the system class loader can qualify as system classes.
            url = getSystemResource(className.replace(Separator_ClassName, File.separatorChar) + ".class");
            if(url == null)
                url = getSystemResource(className.replace(Separator_ClassName, Separator_SystemResource) + ".class");

            if(url != null)
            {
                String path = url.getPath();
                if (path != null && jvmHomeDir != null)
                {
                    // Lowercased to match jvmHomeDir. The test is a plain substring search
                    // anywhere in the URL path.
                    path = path.toLowerCase();
                    logger.traceDetail("isSystemClass() - Class " + className + " path: " + path);    
                    if (path.indexOf(jvmHomeDir) != -1)
                        isInSystemJar = true;

                    else if (path.indexOf(jvmHomeDir.replace(File.separatorChar, Separator_SystemResource)) != -1)
                        isInSystemJar = true;               // trying w/o hard-coding the character

                    // this gets the case when the path contains spaces (%20)
                    else {
                        String newJvmHomeDir = jvmHomeDir.replace(File.separatorChar, Separator_SystemResource);
                        // Spaces appear as %20 in URL paths. For example, "c:/program files/java"
                        // becomes "c:/program%20files/java".
                        newJvmHomeDir = newJvmHomeDir.replaceAll(" ", "%20");   
                        if (path.indexOf(newJvmHomeDir) != -1)
                            isInSystemJar = true;            
                    }
                }
            }
        }
        catch(Throwable t)
        {
            // Any failure leaves the result false, so the class is looked up as a non-system
            // class.
            logger.warn("Exception in ClassLoaderBase.isSystemClass(): " + t);
        }
        logger.traceDetail("isSystemClass() Result for class " + className + ": " + isInSystemJar);
        return isInSystemJar;
    }

    /**
     * Given a Class object, gets the name of its outermost declaring class.
     * 
     * @return the name of the outermost declaring class, or null if there is none
     *         or an error occurs.
     */
    protected static String getDeclaringClassName(Class cls)
    {
        try
        {
            // A top-level class has no declaring class, so the result is null.
            if (cls.getDeclaringClass() == null)
            {
                return null;
            }
            else
            {
                // Walks up to the outermost class. For A.B.C, declared as A$B$C, this gives "A".
                Class declaringClassName = cls.getDeclaringClass();
                while (declaringClassName.getDeclaringClass() != null)
                    declaringClassName = declaringClassName.getDeclaringClass();
                return declaringClassName.getName();
            }
        }
        catch (Throwable t)
        {
            return null;
        }
    }

    /**
     * Attempt to get a class from the passed in Resolved Class Cache.  Returns the class or null if
     * none found.
     *
     * @param entry the CodeModuleCache from which to check.
     * @param className the name of the class to get.
     * @return a Resolved Class, or Null.
     */
    protected static Class getFromCache(
        CodeModuleCache entry,
        String className
        )
    {
        // A null entry means loads are not cached, so the lookup simply misses.
        return (entry != null) ? entry.getResolvedClass(className) : null;
    }

    /**
     * Put a resolved class in the passed in Resolved Class Cache.
     *
     * @param entry the CodeModuleCache from which to put the item in.
     * @param className the name of the resolved class.
     * @param c The classobject of the resolved class.
     */
    protected void putToCache(
        CodeModuleCache entry,
        String className,
        Class c
        )
    {
        // With a null entry the class is simply not stored.
        if (entry != null)
        {
            entry.putResolvedClass(className, c);
        }
    }

}
