package com.fentanix.engine.queueitem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * EventAction class loader.
 * 
 * Tries system classes and system resources first and the application
 * class loader last.
 */
public class EventActionClassLoader extends ClassLoader 
{
	/**
	 * Static, so every instance shares it: a class defined through one loader is returned by all
	 * others. Classes from appClassLoader are never added.
	 */
	private static HashMap cache = new HashMap();
	private ClassLoader appClassLoader = null;
	private static String jvmHome = null;
	
	 static 
	 {
		 try 
		 {
			 jvmHome = new File(System.getProperty("java.home")).getCanonicalPath();
			 jvmHome = jvmHome.replace(File.separatorChar, '/');
		 } 
		 catch (IOException e) 
		 {
			 jvmHome = null;
		 }
	 }
	
	/**
	 * Constructor.
	 * @param appClassLoader
	 */
	public EventActionClassLoader(ClassLoader appClassLoader) {
		super();
		this.appClassLoader = appClassLoader;
	}
		
    /*
     * (non-Javadoc)
     * @see java.lang.ClassLoader#loadClass(java.lang.String)
     */
    public synchronized Class loadClass(final String classname) throws ClassNotFoundException 
    {        
        return loadClassInternal(classname, true);
    }
    
    /*
     * (non-Javadoc)
     * @see java.lang.ClassLoader#loadClass(java.lang.String, boolean)
     */
    public synchronized Class loadClass(final String classname, boolean resolve) throws ClassNotFoundException 
    {
    	Class result = getFromCache(classname);
    	if (result != null) {
    		return result;    		
    	}
    	
		// Try the system class loader first
    	try {
    		result = super.findSystemClass(classname);
    		if (result != null) {
    			putToCache(classname, result);
    			return result;
    		}
    	}
    	catch(Throwable th) {}

    	// Falls back to loadClass(String), which always resolves, whatever resolve was here.
    	return loadClass(classname);    	
    }

    /**
     * Internal implementation of class loading algorithm
     * @param classname
     * @param resolve
     * @return
     * @throws ClassNotFoundException
     */
    private Class loadClassInternal(String classname, boolean resolve) throws ClassNotFoundException
    {
    	Class result = null;
    	
    	// Check if already loaded.
    	result = getFromCache(classname);
    	if (result != null) {
    		return result;
    	}

    	try {
    		// Try the system class loader first
    		if (this.isSystemClass(classname)) {
    			// Classes found this way are not put into the cache.
    			result = super.findSystemClass(classname);
    		}
    		else {
    			// Non-system classes are first defined by this loader from system classpath bytes.
    			// A class also on the system classpath is therefore defined here rather than by
    			// the system loader or the application loader.
    			result = this.loadClassFromSystemResource(classname, resolve);
    			if (result != null) {
    				putToCache(classname, result);
    			}
    		}
    		if (result != null) {
    			return result;
    		}        		
    	}
    	catch(Throwable th) {}

    	try {
    		// Try the application class loader last
    		result = appClassLoader.loadClass(classname);
    		if (result != null) {
    			if (resolve) {
    				resolveClass(result); 
    			}
    			return result;
    		}          
    	}
    	catch(Exception ex) {
    		// Only the message is kept; the original exception is not passed on as the cause.
    		throw new ClassNotFoundException(ex.getMessage());
    	}

    	throw new ClassNotFoundException();
    }

    /**
     * Figures out if the specified class name is a system class
     * or not.
     * 
     * @param classname
     * @return true if it's a system class.
     */
    private boolean isSystemClass(String classname) 
    {
    	// Plain prefix test without a dot, so names such as javax.* also count as system classes.
    	return (classname.startsWith("java") || classname.startsWith("sun"));
    }
    
    /**
     * Loads the class bytes from the system resource and creates the class 
     * @param name
     * @param resolve
     * @return the class, or null if it could not be loaded
     */
    private Class loadClassFromSystemResource(String name, boolean resolve)
    {        	
    	// Try to get the binary class data from the system resource,
    	// first with the platform separator, then with '/'.
    	InputStream classStream = null;
    	try {
    		// Tried first with the platform separator, then with '/'. If both fail, the null
    		// stream makes reading throw, and this method returns null.
    		classStream = ClassLoader.getSystemResourceAsStream(name.replace('.',File.separatorChar) + ".class");
    		if (classStream == null) {
    			classStream = ClassLoader.getSystemResourceAsStream(name.replace('.','/') + ".class");
    		}
    		
    		byte[] binaryData = loadClassDataFromInputStream(classStream);
    		return resolveClassFromBinaryContent(binaryData, name, resolve);
    	}
    	catch(Exception ex) 
    	{
    		// Return null here because the class may not be
    		// available as a system resource.
    	}
    	
    	// Class has not been loaded yet, so return null.
    	return null;
    }
    
    private byte[] loadClassDataFromInputStream(InputStream input)
    	throws IOException
    {
    	// Read to EndOfFile using the given buffer size
    	ByteArrayOutputStream out = new ByteArrayOutputStream();
    	try {
    		byte[] buf=new byte[1024];
    		int contentSize;
    		// Stops at end of stream (-1), and also on a read that returns 0.
    		while((contentSize = input.read(buf)) >0)
    		{
    			out.write(buf, 0, contentSize);
    		}
    		
    		return out.toByteArray();
    	}
    	finally {
    		// The stream is closed here even when reading fails.
    		input.close();
    		out.close();
    	}
    }
    
    private Class resolveClassFromBinaryContent(byte[] binaryData, final String classname, boolean resolve)
    	throws Exception
    {
    	Class result = null;
    	
    	result = defineClass(classname,binaryData, 0,binaryData.length);
    	if (result == null) {
    		result = this.loadFromZipFile(
    		    	classname, resolve, 
    		    	new ByteArrayInputStream(binaryData));
    	}
    	
    	if (result != null && resolve) {
    		resolveClass(result);
    	}
    	
    	return result;
    }

    /**
     * @param classname
     * @param resolve
     * @param input
     * @return
     * @throws ClassNotFoundException 
     * @throws Exception 
     */
    private Class loadFromZipFile(final String classname, boolean resolve, InputStream input) 
		throws ClassNotFoundException, Exception
	{
    	ZipInputStream nameStream = null;
    	ZipInputStream dataStream = null;
    	Class result = null;

    	try 
    	{    	
    		nameStream = new ZipInputStream(input);
    		dataStream = new ZipInputStream(input);

    		ZipEntry entry = null;
    		while ( (entry = nameStream.getNextEntry()) !=null && dataStream.getNextEntry() != null)
    		{    			
    			String entryClassName = entry.getName().replace('/','.');
    			entryClassName = (entryClassName.lastIndexOf(".class")!=-1) ?
    					entryClassName.substring(0, entryClassName.lastIndexOf(".class")) : entryClassName;

    			// Skip entries of other classes.
    			if (!entryClassName.equals(classname)) {
    				continue;
    			}

    			nameStream.closeEntry(); // done with this but don't close the stream
    						
    			int size = (int) entry.getSize();				    					    			
    			byte[] byteData = new byte [size];
    			int readLen = 0;
    			int i       = 0;
    			// Once i reaches size, the requested length is 0 and read returns 0, which ends
    			// the loop. -1 ends it at the end of the entry. For example, a 3000-byte entry
    			// read 1024 bytes at a time stops on the fourth call.
    			while (readLen != -1) 
    			{
    				readLen = dataStream.read (byteData, i, size - i);
    				if(readLen == 0) 
    				{
    					break;
    				}
    				else if (readLen != -1) 
    				{
    					i += readLen;
    				}
    			}
    			
    			result = defineClass(entryClassName, byteData, 0, byteData.length);
    			if (result == null) {  
    	        	throw new ClassFormatError();
    			}

    			if (resolve) 
    			{
    				resolveClass(result); 
    			}
    			
    			return result; 
    		}
    		
    		// The class was not found in the archive.
    		throw new ClassNotFoundException();
    	} 
    	finally {
    		if (nameStream != null) {
    			nameStream.close();
    		}
    		if (dataStream != null) {
    			dataStream.close();
    		}    		
    	}
    }

    /**
     * Static synchronized, so all instances lock on the class to share the HashMap. The instance
     * loadClass lock does not cover other instances.
     */
    private synchronized static final Class getFromCache(String className) {
		return (Class)cache.get(className);
	}
	
	private synchronized static final void putToCache(String className, Class clazz) {
		cache.put(className, clazz);
	}

}
