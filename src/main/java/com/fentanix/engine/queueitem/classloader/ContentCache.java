package com.fentanix.engine.queueitem.classloader;

import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.core.ContentElement;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ContentCache {
	
	/**
	 * Tracks one resource temp file. The 6-hour lifetime in seconds is passed to Cache, which
	 * decides isStale.
	 */
	class URICache extends Cache {
		public static final int DEFAULT_CACHE_EXPIRY_SECONDS = 6 * 60 * 60; // 6 hours
		
		private URI uri = null;
		
		public URICache(URI value) {
			super(URICache.DEFAULT_CACHE_EXPIRY_SECONDS);
			uri = value;
		}

		public URI getURI() {
			return uri;
		}
		
		public void delete() {
			try {
				File f = new File(uri);
				f.delete();
			} catch (Throwable t) {
				logger.warn("Failed to delete URI cache file: " + uri, t);
			}
		}
	}
	
    private final static Logger logger = Logger.getLogger(ContentCache.class, SubSystem.CodeModule);
    
    public static final String FILECACHE_PREFIX = "CEMP";
    public static final String FILECACHE_DIR_NAME = "CEMP";
    public static final String RESCACHE_PREFIX = "CEMPRES";
    public static final String RESCACHE_DIR_NAME = "CEMPRES";
    public static String resTempPath = null;
    
    public static final int DEFAULT_MAX_MEMORY_CONTENT_CACHE_SIZE_PERCENTAGE = 5;
    public static final int DEFAULT_MAX_FILE_CONTENT_CACHE_SIZE = 10240; //MB
    public static final long CONTENT_CACHE_THRESHOLD = 2 * 1024 * 1024; // bytes
    public static final int IO_BUFFER_SIZE = 512 * 1024;
    public static final int FILE_CACHE_EXPIRY_SECONDS = 3 * 24 * 60 * 60; // 3 days
    private static final int MINIMUM_NO_OF_CONTENTS_FOR_INDEXING = 3;
    public static final String[] MIME_TYPE_JAVA_CLASS = new String[]{ "application/java", "application/java-byte-code", "application/x-java-class" };    // Java class MIME type
    public static final String[] MIME_TYPE_ZIP = new String[]{ "application/java-archive", "application/x-compressed", "application/x-zip-compressed", "application/zip", "multipart/x-zip" };      // Zip MIME type
    
    /**
     * If the temp folder cannot be prepared, resTempPath is null and getResourceURL skips writing
     * resource files.
     */
    static
    {
        try {
            resTempPath = System.getProperty("java.io.tmpdir") + 
            	File.separator + ContentCache.RESCACHE_PREFIX;
        
            File cacheDir = new File(resTempPath);
            if ( false == cacheDir.exists() ) {
                cacheDir.mkdir();
            }
        } catch (Throwable t) {
            resTempPath = null;
        }
    }
    
    private static double cachedContentSize = 0;
    
    /**
     * -1 is a sentinel for "not yet computed from the folder". See checkFileContentCacheSize.
     */
    private static double fileContentCacheSize = -1;
    
    private Id codeModuleId = null;
    private Id objectStoreId = null;
    private ArrayList cacheList = new ArrayList();    // a list of contents. Each item can be byte[] (class file), String (path of a file cache), EnhancedByteArrayInputStream (zip content in memory) or Id (load from the code module).
    private HashMap fileIndex;    // index for quick resource loading. key is resource name, value is the sequence number of content element
    private HashMap resIndex = new HashMap();	// cache of resource using URI, key is resource name, value is URICache
    
    /**
     * a utility inner class which exposes the underlying byte array. It allows us to cache all
     * of the zip contents so that we don't have to fetch them for each resource request.
     */
    static class EnhancedByteArrayInputStream extends ByteArrayInputStream
    {
        private int size = 0;
        
        public EnhancedByteArrayInputStream( byte[] byteArray )
        {
            super(byteArray);
            size = byteArray.length;
        }
        
        public int getSize()
        {
            return size;
        }
        
        public byte[] getByteArray()
        {
            return buf;
        }
    }
    
    /**
     * Get system total maximum in-memory content cache size.
     * 
     * @return maximum in-memory content cache size
     */
    protected static long getMaximumContentCacheSize()
    {
        long totalJVMMemory = Runtime.getRuntime().maxMemory();
        int percentage = CodeModuleCache.getGCDValue(
                GCDAttributeId.CODE_MODULE_CACHE_MAX_MEMORY,
                "code module maximum memory cache size",
                DEFAULT_MAX_MEMORY_CONTENT_CACHE_SIZE_PERCENTAGE);
        
        // Multiplying before dividing keeps precision in long arithmetic. For example, 4096 MB * 5
        // / 100 = 204.8 MB.
        return totalJVMMemory * percentage / 100;
    }
    
    public static double getMaxFileContentCacheSize() {
    	// The configured value is in MB. The 1024L factors force long arithmetic, because the
    	// default of 10240 MB is 10,737,418,240 bytes and would overflow an int.
    	return CodeModuleCache.getGCDValue(
                GCDAttributeId.CODE_MODULE_CACHE_MAX_FILE_SPACE,
                "code module maximum file cache size",
                DEFAULT_MAX_FILE_CONTENT_CACHE_SIZE) * 1024L * 1024L;
    }
    
    /**
    * Get maximum size of a single content allowed in the in-memory content cache.
    * 
    * @return Maximum size of a content kept in memory.
    */
    protected static long getMaximumContentSizeAllowedInMemoryContentCache()
    {
        return getMaximumContentCacheSize() / 2;
    }   
    
    private static synchronized void increaseFileContentCacheSize(double size) {
    	fileContentCacheSize += size;
    }
    
    /**
     * The total never drops below zero, even when more is subtracted than was added.
     */
    private static synchronized void decreaseFileContentCacheSize(double size) {
    	fileContentCacheSize -= size;
    	
    	if (fileContentCacheSize < 0) {
    		fileContentCacheSize = 0;
    	}
    }
    
    private static synchronized double getMemoryContentCacheSize() {
    	return cachedContentSize;
    }
    
    private static synchronized void increaseMemoryContentCacheSize(double size) {
        cachedContentSize += size;
    }
    
    private static synchronized void decreaseMemoryContentCacheSize(double size) {
    	cachedContentSize -= size;
    	
    	if (cachedContentSize < 0) {
    	    cachedContentSize = 0;
        }
    }
    
    public ContentCache(Id osId, Id cmId)
    {
        codeModuleId = cmId;
        objectStoreId = osId;
        
        ContentElementList cel = null;
        
        // Security checks are disabled for the fetch and restored to their earlier value in
        // finally, so a caller that had them disabled keeps that state.
        boolean securityDisabled = CallState.getCallContext().setSecurityCheckingDisabled(true);
        try
        {
            cel = getContentElementsFromDocId(osId, codeModuleId);
            
            if (null != cel)
            {
                for (int i = 0; i < cel.size(); i++)
                {
                   if (cel.get(i) instanceof ContentTransfer)
                   {
                       ContentTransfer ct = (ContentTransfer)cel.get(i);
                       try {
                           add(ct);
                       } catch (Throwable t) {
                           // If caching an element fails, for example because the file cache is
                           // full, the module Id takes its slot, so later lookups at this position
                           // fetch the content from the repository instead.
                           cacheList.add(codeModuleId);
                       }
                   }//end of if
                }//end of for
                fileIndex = createIndex();
            }//end of if
        }
        finally
        {
            CallState.getCallContext().setSecurityCheckingDisabled(securityDisabled);
        }
    }
    
    public Id getCodeModuleId() {
    	return codeModuleId;
    }
    
    private Object get(int i)
    {
        if (i >= 0 && i < cacheList.size())
        {
            return cacheList.get(i);
        }
        else return null;
    }
    
    protected int size()
    {
        return cacheList.size();
    }
    
    private void add(ContentTransfer ct) throws IOException
    {
        InputStream is = null;
        try {
            is = ct.accessContentStream();
            
            if (true == ClassLoaderBase.matchMIMETYPE(ct.get_ContentType(), MIME_TYPE_ZIP))
            {
                // One zip may use at most half of the memory cap. For example, with 4096 MB max
                // heap at 5%, the cap is about 204.8 MB and a single zip must be under 102.4 MB.
                // The total may exceed the cap by up to CONTENT_CACHE_THRESHOLD (2 MB).
                if (ct.get_ContentSize().longValue() < getMaximumContentSizeAllowedInMemoryContentCache()) {
                	// add to memory cache if memory cache is not full
                	if (getMemoryContentCacheSize() + ct.get_ContentSize().longValue()
                			< getMaximumContentCacheSize() + CONTENT_CACHE_THRESHOLD)
                	{
                		cacheList.add(new EnhancedByteArrayInputStream(loadDataFromInputStream(is)));
                		increaseMemoryContentCacheSize(ct.get_ContentSize().doubleValue());
                        logger.traceDetail("Add " + ct.get_ContentSize()
                                + " into memory content cache");
                	}
                	else
                	{
                		// memory cache is full, store it into file system cache
                		cacheList.add(createLocalFileCacheFromContent(codeModuleId.toString() + "_" + cacheList.size(), is, ct.get_ContentSize().doubleValue()));
                	}
                } else {
                	// store it into file system cache
                    cacheList.add(createLocalFileCacheFromContent(codeModuleId.toString() + "_" + cacheList.size(), is, ct.get_ContentSize().doubleValue()));
                }
            }
            else if (true == ClassLoaderBase.matchMIMETYPE(ct.get_ContentType(), MIME_TYPE_JAVA_CLASS))
            {
                cacheList.add(loadDataFromInputStream(is));
            }
        }
        finally
        {
            closeInputStream(is);
        }
    }
    
    /**
     * Touching the files keeps them newer than the three-day expiry that checkFileContentCacheSize
     * applies when it scans the folder.
     */
    public synchronized void updateFileCacheTimeStamp() {    
    	for (int i=0;i<cacheList.size();i++) {
    		if (cacheList.get(i) instanceof String) {
    		    try {
    			    new File((String)cacheList.get(i)).setLastModified(System.currentTimeMillis()); 
    		    } catch (Exception e) {
    		    	logger.error("Failed to update content file cache time stamp: " + cacheList.get(i), e);
    		    }
    	    }
    	}
    }
    
    /**
     * File sizes are read before deletion and memory sizes come from the array lengths. The list
     * is then replaced, so nothing is released twice.
     */
    public synchronized void clean() {
    	for (int i=0; i<cacheList.size(); i++) {
    		if (cacheList.get(i) instanceof String) {
    		    try {
    			    File toBeDeleted = new File((String)cacheList.get(i));
    			    // length() must be read before delete(); afterwards it returns 0.
    			    long size = toBeDeleted.length();
    			    toBeDeleted.delete();
    			    decreaseFileContentCacheSize(size);
    		    } catch (Throwable e) {
    		    	logger.error("Failed to delete content file cache time stamp: " + cacheList.get(i), e);
    		    }
    	    } else if (cacheList.get(i) instanceof ContentCache.EnhancedByteArrayInputStream) {
    	    	decreaseMemoryContentCacheSize(((EnhancedByteArrayInputStream)cacheList.get(i)).getSize());
    	    	logger.traceDetail("Remove " + ((EnhancedByteArrayInputStream)cacheList.get(i)).getSize()
                        + " from memory content cache");  
    	    }
    	}
    	cleanURICache();
    	cacheList = new ArrayList();
    	
    }
    
    public Class getClass(String className, ClassLoaderBase classLoader)
    {
    	byte[] content = null;
        Class res = null;
        
        if (null != fileIndex)
        {
            if (true == fileIndex.containsKey(convertEntryName(className))) {
            	try
            	{
            		content = getContentFromElementList(((Integer)fileIndex.get(convertEntryName(className))).intValue(), className);
            		
            		// UnsupportedClassVersionError is passed up unchanged so that a class built
            		// for a newer JVM is not reported as merely missing.
            		return classLoader.defineClassFromBinaryContent(content, className);
            	}
            	catch (UnsupportedClassVersionError re)
            	{
            		// we do not want to treat this error as a normal class
            		// not loaded exception, but would like to throw it up the chain
            		throw re;
            	}
            	catch (Throwable t)
            	{
            		res = null;
            		logger.warn("Failed to load class with index from code module. Class name: " + className, t);
            	}            
        	}
        }
        
        // Fallback scan in list order. The first element that defines the class wins.
        for (int i=0;i<cacheList.size();i++)
        {
        	try
        	{
        		content = getContentFromElementList(i, className);
                if (null != (res = classLoader.defineClassFromBinaryContent(content,className)))
                {
                    return res;
                }
        	}
        	catch (UnsupportedClassVersionError re)
        	{
        		// we do not want to treat this error as a normal class
        		// not loaded exception, but would like to throw it up the chain
        		throw re;
        	}
        	catch (Throwable t)
        	{
        		res = null;
        		logger.traceDetail("Unable to load class from code module. Class name: "
        				+ className + " message: " + t.getMessage());
        	}
        }
        
        return res;
    }
    
    public byte[] getResource(String resourceName)
    {
        byte[] res = null;
        resourceName = convertEntryName(resourceName);
        
        if (null != fileIndex)
        {
            if (true == fileIndex.containsKey(resourceName))
            {
            	try
            	{
            		res = getContentFromElementList(((Integer)fileIndex.get(resourceName)).intValue(), resourceName);
            	}
            	catch (Throwable t)
            	{
            		res = null;
            		logger.warn("Failed to load resource with index from code module. Resource name: " + resourceName, t);
            	}
            }
        }
        
        if (null == res)
        {
            for (int i = 0; i < cacheList.size(); i++)
            {
               try
               {
                   // Raw class-file slots are skipped, because getContentFromElementList would
                   // return their bytes for any resource name.
                   if (get(i) instanceof byte[]) continue; // don't check for entries in content elements that are not zipped
                   
         		   res = getContentFromElementList(i, resourceName);
                   if (null != res)
                   {
                       return res;
                   }
               }
               catch (Throwable t)
               {
                   res = null;
                   logger.info("Failed to load resource from code module. Resource name: " + resourceName, t);
               }                
            }
        }
        
        return res;
    }
    
    public URL getResourceURL(String resourceName)
    {
        URL res = null;
        
        synchronized (resIndex)
        {        	
	        // Check the cache for the name first.
	        if (true == resIndex.containsKey(resourceName)) {
	        	URI uri = ((URICache)resIndex.get(resourceName)).getURI();
	        	try	{        		
	        		// A cached URL is reused only while its temp file still exists. If it is gone,
	        		// a new file is written and replaces the entry. If the check itself throws,
	        		// the entry is dropped.
	        		if ( true == (new File(uri)).exists() ) {
	        			return uri.toURL();
	        		} 
	        	} catch (Throwable t) {
	        		// Remove stale entry from the index.
	        		resIndex.remove(resourceName);
	        		res = null;
	        	}
	        }
        }
        
        // Get the resource using a file and if successful add it to our cache.
        if ( resTempPath != null ) {
        	byte[] data = getResource(resourceName);
        	if ( data != null ) {
        		FileOutputStream fos = null;
        		ByteArrayInputStream is = new ByteArrayInputStream(data);
        		File cacheFile = null;
        		
        		try	{
        			// Each call writes to a new file name built from a fresh Id, so the exists
        			// check is normally false.
        			cacheFile = new File(resTempPath + File.separator +
        					ContentCache.RESCACHE_PREFIX + Id.createId());
        			
        			if (false == cacheFile.exists()) {
        				cacheFile.createNewFile();
        				fos = new FileOutputStream(cacheFile);
        				
        				byte[] buf = new byte[IO_BUFFER_SIZE];
        				for (int contentSize = 0; (contentSize = is.read(buf)) > 0;)
        				{
        					fos.write(buf, 0, contentSize);
        				}
        			}
        		}
        		catch (Throwable t) {
        			logger.info("ContentCache.getResourceURL(): Failed to load resource from code module. Resource name: " + resourceName, t);
        			// Any failure while writing the temp file makes the method return null instead
        			// of a partial URL.
        			return null; 
        		} finally {
        			if (fos != null) {
        				try	{
        					fos.close();
        				}
        				catch (Throwable t) {
        					logger.info("ContentCache.getResourceURL(): Failed to close temp file. Resource name: " + resourceName, t);
        					return null;
        				}
        			}
        		}
        		
        		try {
        			URI uri = cacheFile.toURI(); 
        			res = uri.toURL();
        			synchronized (resIndex) {
        				resIndex.put(resourceName, new URICache(uri));
        			}
        		}
        		catch (Throwable t){
        			logger.warn("ContentCache.getResourceURL(): Failed to create URL from temp file. Resource name: " + resourceName, t);
        			res = null;
        		}
        	}
        }
        
        return res;
    }
    
    public void cleanURICache() {
    	checkURICache(false);
    }
    
    public void checkExpiredURICache() {
    	checkURICache(true);
    }
    
    private void checkURICache(boolean checkStale) 
    {
    	synchronized(resIndex) 
    	{
    		// Keys are copied first so that entries can be removed inside the loop without a
    		// ConcurrentModificationException.
    		Object[] keySet = resIndex.keySet().toArray();
    		for ( int i = 0; i < keySet.length; i++)
    		{
    			URICache uriCache = (URICache) resIndex.get(keySet[i]);
    			
    			// Remove the resource URICache if it is stale.
    			if ( false == checkStale ||
    			     true == uriCache.isStale() ) 
    			{
    				uriCache.delete();
    				resIndex.remove(keySet[i]);
    				logger.traceDetail("Removed stale URI cache name: " + keySet[i]);
    			}
    		}
    	}
    }
    
    /**
     * Deletes every file in the shared CEMPRES temp folder, not only the files listed in this
     * instance's resIndex.
     */
    public static void cleanURICacheTempFiles() {
        try {
            resTempPath = System.getProperty("java.io.tmpdir") +
            		File.separator + ContentCache.RESCACHE_PREFIX;
            File cacheDir = new File(resTempPath);
    		if ( true == cacheDir.exists() ) {
    			File[] tempFiles = cacheDir.listFiles();
    			for (int i = 0; i < tempFiles.length; i++) {
    				tempFiles[i].delete();
    			}
    		}
        } catch (Throwable t) {
        	logger.warn("Failed to clean URI cache files.", t);
        }
    }
    
    /**
     * Get resource or class from contents of a Content Element List item
     * 
     * @param pos Position of the content which may contain the resource or class specified
     *            by input resourceName
     * @param resourceName Full qualified class name or resource name of the resource to load
     * @return The binary content
     * @throws Exception
     */
    private byte[] getContentFromElementList(int pos, String resourceName) throws Exception
    {
    	byte[] res = null;
    	
		Object ele = get(pos); 
		try
		{
            // Each list slot holds one of four types, and each type is read differently. Any
            // failure while reading a cached copy falls back to fetching the same position from
            // the code module. If the slot is already an Id, the failure is swallowed and null is
            // returned.
            if (ele instanceof String)
            {
            	res = getResourceFromZipContent(resourceName, (String)ele);
            }
            else if (ele instanceof EnhancedByteArrayInputStream)
            {
            	res = getResourceFromZipContent(resourceName, (EnhancedByteArrayInputStream)ele);
            }
			else if (ele instanceof byte[])            			
			{
				// A plain class file is returned whatever name is asked for. The caller's
				// defineClassFromBinaryContent decides whether it matches, which is why
				// getResource skips byte[] slots.
				res = (byte[]) ele;
			}
			else if (ele instanceof Id)
			{
				res = getResourceFromCodeModule(resourceName, (Id)ele, pos);
			}
		}
		catch (Throwable t)
		{			
			// fall back to loading the content from the code module itself
			if (false == ele instanceof Id)
			{
				try
				{
					res = this.getResourceFromCodeModule(resourceName, codeModuleId, pos);
				}
				catch (Exception exp)
				{
					logger.warn("Failed to load content from code module content transfer. name: " 
        				+ resourceName, exp);
					throw exp;
				}
			}
		}
		
		return res;
    }
    
    /**
     * Create a local disk file cache for the content. If a cache file for the id already
     * exists, it is reused.
     * 
     * @param Id value used as file name
     * @param is InputStream containing the content to be copied to file cache
     * @param dataSize Size of content (in bytes)
     */
    protected String createLocalFileCacheFromContent(String Id, InputStream is, double dataSize) throws IOException
    {
        FileOutputStream fos = null;
        
        try {
	        String tempPath = System.getProperty("java.io.tmpdir") + 
	        	File.separator + ContentCache.FILECACHE_PREFIX;
	        
	        File cacheDir = new File(tempPath);
	        if ( false == cacheDir.exists() )
	            cacheDir.mkdir();
	        
	        File cacheFile = new File(tempPath + File.separator + ContentCache.FILECACHE_PREFIX + Id);
	        
	        // An existing file with this name is reused as is, without a rewrite.
	        if (false == cacheFile.exists())
	        {
	        	// remove expired files in folder and check the cache has room
                checkFileContentCacheSize(dataSize);  
                
                cacheFile.createNewFile();
                fos = new FileOutputStream(cacheFile);
                
                byte[] buf = new byte[IO_BUFFER_SIZE];
                for (int contentSize = 0; (contentSize = is.read(buf)) > 0;)
                {
                      fos.write(buf, 0, contentSize);
                }
                
                // Increase the file cache size.
                increaseFileContentCacheSize(dataSize);
	        }
	        else
	        {
	        	// The existing file is kept fresh and counted by the folder scan.
	        	cacheFile.setLastModified(System.currentTimeMillis());
	        	try {
	        		checkFileContentCacheSize(0);
	        	} catch (EngineRuntimeException e) {
	        		// Over the limit: nothing new is written, and the existing file is still reused.
	        	}
	        }
	        
	        return cacheFile.getPath();
        }
        finally {
        	if (fos != null) {
        		fos.close();
        	}
        }
    }

	private static synchronized void checkFileContentCacheSize(double newSize) {
	    File[] fileList = null;
		
		String tempPath = System.getProperty("java.io.tmpdir") + File.separator +
		ContentCache.FILECACHE_PREFIX;
		
		// 3 days is 259,200,000 ms, which still fits in an int before it is subtracted from the
		// long time.
		Date expiredDate = new Date(System.currentTimeMillis() - ContentCache.FILE_CACHE_EXPIRY_SECONDS * 1000);
		
		// Initialize cache size by checking all files under cache folder.
		if (fileContentCacheSize == -1) {
		    fileContentCacheSize = 0;
		    try {
		        fileList = new File(tempPath).listFiles();
		    } catch (Exception e) {
    	        fileList = null;
		    	logger.error("Failed to get file list from folder : " + tempPath, e);
		    }
		    
		    if (fileList != null) {		    
		        for (int i=0;i<fileList.length;i++) {
		    	    try {
		    	    	// If this is a content cache file and is expired, delete it.
		    	    	// Else count it into the cache size.
		    		    if ( fileList[i].isFile() && 
		    		    		fileList[i].getName().startsWith(FILECACHE_PREFIX) ) {
		    		        if ( new Date(fileList[i].lastModified()).before(expiredDate) )
					    	    fileList[i].delete();
		    		        else
		    			        fileContentCacheSize += fileList[i].length();
		    		    }
		    	    } catch (Exception e) {
		    	    	logger.error("Failed to remove temp file : " + fileList[i].getPath(), e);
		    	    }
		        }
		    }
		}

		// Throw exception if cache over-sized.
		if (fileContentCacheSize + newSize > getMaxFileContentCacheSize())
		{
		    logger.warn("Not enough file content cache! Maximum size: " +
		    		getMaxFileContentCacheSize() + "; new size: " + (fileContentCacheSize + newSize));
		    throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE);
		}
	}
    
    /**
     * Get binary content from zip content stored in EnhancedByteArrayInputStream's byte array
     * 
     * @param resourceName Full qualified class name or resource name of the resource to load 
     * @param is EnhancedByteArrayInputStream object
     * @return The binary content
     * @throws Exception
     */
	private byte[] getResourceFromZipContent(String resourceName,
			EnhancedByteArrayInputStream is) throws Exception
    {
		ByteArrayInputStream bis1 = null; 
		ByteArrayInputStream bis2 = null;
		ZipInputStream jar1 = null; 
		ZipInputStream jar2 = null;
		try	{
			// Two independent streams over the same array, as required by the paired-stream
			// lookup.
			bis1 = new ByteArrayInputStream(is.getByteArray());
			bis2 = new ByteArrayInputStream(is.getByteArray());
			jar1 = new ZipInputStream(bis1);
			jar2 = new ZipInputStream(bis2);
			return getResourceFromZipContent(resourceName, jar1, jar2);
		} finally {
			closeInputStream(bis1);
			closeInputStream(bis2);
			closeInputStream(jar1);
			closeInputStream(jar2);
		}
    }
	
	/**
     * Get binary content from zip content stored in file specified by filePath
     * 
     * @param resourceName Full qualified class name or resource name of the resource to load 
     * @param filePath Path to the zip content
     * @return The binary content
     * @throws Exception
     */
	private byte[] getResourceFromZipContent(String resourceName, String filePath) throws Exception
    {
		FileInputStream fis1 = null; 
		FileInputStream fis2 = null;
		ZipInputStream jar1 = null; 
		ZipInputStream jar2 = null;
		try	{
			fis1 = new FileInputStream(filePath);
			fis2 = new FileInputStream(filePath);
			jar1 = new ZipInputStream(fis1);
			jar2 = new ZipInputStream(fis2);
			return getResourceFromZipContent(resourceName, jar1, jar2);
		} finally {
			closeInputStream(fis1);
			closeInputStream(fis2);
			closeInputStream(jar1);
			closeInputStream(jar2);
		}
    }
    
    /**
     * Get content from specified CM, instead of caches
     * 
     * @param resourceName Full qualified class name or resource name of the resource to load 
     * @param cmId Id of the code module document
     * @param contentElementPos Position of the content containing the resource item
     * @return The binary content
     * @throws Exception
     */
	private byte[] getResourceFromCodeModule(String resourceName, Id cmId, int contentElementPos) throws Exception
    {
	    ObjectStore os = Factory.ObjectStore.getInstance(CallState.getCallContext().getDomain(), objectStoreId);
        
        // Restores the caller's previous security-check state rather than re-enabling checks
        // unconditionally.
        boolean securityDisabled = CallState.getCallContext().setSecurityCheckingDisabled(true);
        try
        {
	        Document cm = Factory.Document.fetchInstance(os, cmId, null);
	        // The position is treated as an index into the document's content element list, and
	        // the element is cast to ContentTransfer.
	        ContentTransfer ct = (ContentTransfer) cm.get_ContentElements().get(contentElementPos);
	        InputStream cis1 = null; 
	        InputStream cis2 = null; 
	        ZipInputStream jar1 = null; 
	        ZipInputStream jar2 = null;
	        try	{        
	            cis1 = ct.accessContentStream();
	            cis2 = ct.accessContentStream();
	            jar1 = new ZipInputStream(cis1);          
	            jar2 = new ZipInputStream(cis2);
	            return getResourceFromZipContent(resourceName, jar1, jar2);
	        }
	        finally
	        {
	            closeInputStream(cis1);
	            closeInputStream(cis2);
	            closeInputStream(jar1);
	            closeInputStream(jar2);
	        }
        }
        finally
        {
            CallState.getCallContext().setSecurityCheckingDisabled(securityDisabled);
        }
    }
	
	/**
	 * Maps a zip path and a class name to the same key, so index lookups and scans compare them
	 * directly. For example, "com/acme/Foo.class" becomes "com.acme.Foo". Names without ".class"
	 * are returned unchanged.
	 */
	private String convertEntryName(String entryName) {
		if (entryName.lastIndexOf(".class") != -1) {
			// Convert name in zip entry to full qualified class name.
			entryName = entryName.replace('/', '.');
			entryName = entryName.substring(0, entryName.lastIndexOf(".class"));
		}
		
		return entryName;
	}
    
	private byte[] getResourceFromZipContent(String resourceName,
			ZipInputStream jar1, ZipInputStream jar2) throws Exception 
	{
		// Get an entry and compare entry name with resource name
		ZipEntry entry = null;
		// Two streams over the same zip are advanced in step: jar1 supplies the entry names and
		// jar2 ends up positioned at the same entry, so its data can be read without reopening the
		// source. Both must be opened over identical bytes, and the loop ends as soon as either
		// one runs out of entries.
		while ((entry = jar1.getNextEntry()) != null && jar2.getNextEntry() != null) {
			String entryName = convertEntryName(entry.getName());
			
			if (entryName.equalsIgnoreCase(resourceName)) {
				jar1.closeEntry();
				
				// Found the resource, load the byte content
				// Read binary zip entry content using the two inputs
				int size = (int) entry.getSize();
				// ZipEntry.getSize returns -1 when the size is not in the local header, as with
				// streamed entries. In that case the whole entry is read through jar2 into a
				// growing buffer instead of a fixed-size array.
				if (size < 0) {
					// entry size unknown, read until the end of the entry
					return loadDataFromInputStream(jar2);
				}
				byte[] byteData = new byte[size];
				int readLen = 0;
				int offset = 0;
				// Fills the array in chunks until the entry ends. For example, with size 1000,
				// reads of 600 and then 400 make the remaining length 0, and the next read returns
				// 0, which breaks the loop.
				while (readLen != -1) 
				{
					readLen = jar2.read(byteData, offset, size - offset);
					if (readLen == 0) break;
					if (readLen != -1) {
						offset += readLen;
					}
				}
				
				return byteData;
			}			
		}		
		
		return null;
	}
    
    protected HashMap createIndex()
    {
    	HashMap map = null;
    	
    	// An index is built only for three or more elements. Otherwise fileIndex stays null and
    	// lookups use the linear scan. Only in-memory zips are indexed, so file-cached and Id
    	// slots are always found by scanning.
    	if (cacheList.size() >= MINIMUM_NO_OF_CONTENTS_FOR_INDEXING)
    	{
    		map = new HashMap();
    		
            for (int i=0;i<cacheList.size();i++)
            {
                try
                {
                    if (cacheList.get(i) instanceof EnhancedByteArrayInputStream)
                    {
                        createEntryIndexFromZipFile(((EnhancedByteArrayInputStream)cacheList.get(i)).getByteArray(), new Integer(i), map);
                    }
                }
                catch (Throwable t)
                {
                    logger.warn("Code Module: Exception caught while creating index from zip content.", t);
                }
            }        		
    	}
    	
    	return map;    	
    }
    
    private void createEntryIndexFromZipFile(byte[] byteArray, Integer elementSequenceNumber, Map map)
        throws IOException
    {
		ZipInputStream jar = null;
		ByteArrayInputStream bis = null;
        try
		{
			bis = new ByteArrayInputStream(byteArray);
			jar = new ZipInputStream(bis);
			ZipEntry entry = null;
			
			while ((entry = jar.getNextEntry()) != null)
			{
                String entryName = convertEntryName(entry.getName());
                // When the same name appears in several zips, the first element keeps the index
                // entry, which matches the first-match order of the linear scan.
                if (false == map.containsKey(entryName))
                {
                    map.put(entryName, elementSequenceNumber);
                }	
            }
        }   
        finally
        {
        	closeInputStream(bis);
        	closeInputStream(jar);
        }
    }
       
    public static void closeInputStream(InputStream is)
	{
		if (null != is)
		{
    	    try
    	    {
    	        is.close();
    	    }
    	    catch (Throwable t)
    	    {
    	   	    logger.warn("Code Module: Exception caught while closing input stream. ", t);
    	    }
        }
    }
    
    public static ContentElementList getContentElementsFromDocId(Id osId, Id docId)
    {
    	try
    	{
    		ObjectStore os = Factory.ObjectStore.getInstance(CallState.getCallContext().getDomain(), osId);
    		Document cm = Factory.Document.fetchInstance(os, docId, null);

    		ContentElementList result = cm.get_ContentElements();

    		if (logger.isDetailTraceEnabled()) {
    			StringBuffer sb = new StringBuffer("CMCL: fetched code module content element list, OS=");
    			sb.append(osId).append(", CM=").append(docId).append(", ").append(result.size()).append(" elements... ");

    			Iterator it = result.iterator();
    			while (it.hasNext()) {
    				ContentElement ce = (ContentElement) it.next();
    				String contentType = ce.get_ContentType();
    				sb.append("'").append(contentType).append("', ");
    			}

    			logger.traceDetail(sb.toString());
    		}

    		return result;
    	}
    	catch (Throwable e)
    	{
    		logger.error("CMCL: Unable to fetch code module content element list, OS=" + osId + ", CM=" + docId, e);
    		
    		// EngineRuntimeException passes through unchanged. Any other failure is wrapped as
    		// E_UNEXPECTED_EXCEPTION.
    		if (e instanceof EngineRuntimeException) {
    			throw (EngineRuntimeException)e;
    		}
    		else
    		{
    			throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
    		}
    	}
    }
    
    public static byte[] loadDataFromInputStream(InputStream is) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[IO_BUFFER_SIZE];

        // The loop ends when read returns -1. With a non-empty buffer, read returns 0 only at end
        // of stream, never mid-stream.
        for (int contentSize = 0; (contentSize = is.read(buf)) > 0;)
        {
            out.write(buf, 0, contentSize);
        }

        return out.toByteArray();
    }
}
