/*
 * Keeps one shared cache of content id batches for each object store and area pair. In each cache,
 * one current batch hands out ids and a list of reserved batches stands ready to replace it. Each
 * new batch is registered as a backout request through AdvancedQueuing, and its expiration is
 * passed to ConnectivityTask. getNextId draws ids from the current batch, moving to a reserved
 * batch or allocating a new one when it runs dry, and checkExpired moves caches off a current
 * batch that reports expiry. At shutdown the unused ids of every batch are written to one text
 * file per object store, and processShutdownFile later reads that file back and deletes it.
 */
package com.fentanix.engine.content;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.replication.ConnectivityTask;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class ExtContentIdCache
{
  private static final Logger logger = Logger.getLogger(ExtContentIdCache.class, SubSystem.ContentStorage );
  private static final String clsnm = "ExtContentIdCache.";
  /**
   * Written as the first line of the shutdown file; on reading, the version must be at least this
   * value and at most the upper limit below.
   */
  private static final int UnusedIdFileVersion = 52100;
  private static final int UnusedIdFileVersionUpperLimit = 1000000;  
  /**
   * Keys of the line-oriented shutdown file: one VERSION=n line, then for each batch a BATCHID=id
   * line, a COUNT=n line, n id lines and an END line.
   */
  private static final String FN_UnusedIdVersion = "VERSION";
  private static final String FN_UnusedIdBatchId = "BATCHID";
  private static final String FN_UnusedIdCount = "COUNT";
  private static final String FN_UnusedIdEND = "END";

  /**
   * shutdownInProgress makes getNextId refuse new requests once shutdown starts; shutdownThread
   * lets only the first caller of shutdownCache write the files.
   */
  private static AtomicBoolean shutdownInProgress = new AtomicBoolean(false);
  private static AtomicBoolean shutdownThread = new AtomicBoolean(false);  
  private Id objectStoreId = null;
  private Id areaId = null;
  private int batchSize = -1;  
  private int minReservedBatches = -1;
  private int batchTTL = -1;
  private int uploadTTL = -1;
  private int databaseType = -1;
  private int deletionMethod = -1;
  /**
   * Replaced only inside synchronized(reservedBatches), by allocate, advance and shutdownAdvance;
   * other readers just get() it without the lock.
   */
  private AtomicReference<ExtContentIdBatch> currentBatch = new AtomicReference<ExtContentIdBatch>();
  /**
   * Also serves as the lock that guards both this list and the currentBatch switch.
   */
  private LinkedList<ExtContentIdBatch> reservedBatches = new LinkedList<ExtContentIdBatch>();
  private AdvancedQueuing advancedQueuing = null;
  /**
   * Shared by all threads; the key is the object store id string followed directly by the area id
   * string, with no separator.
   */
  private static ConcurrentHashMap<String,ExtContentIdCache> cachemap = new ConcurrentHashMap<String,ExtContentIdCache>();
  /**
   * Earliest time in milliseconds for the next expiry pass; it starts at 0, so the first call to
   * checkExpired always runs one.
   */
  private static AtomicLong nextCheckExpiredTime = new AtomicLong(0);

  public static ExtContentIdCache getCache(Id objectStoreId, Id areaId,
                                           int databaseType,
                                           int deletionMethod,
                                           int batchSize, int minReservedBatches, int batchTTL, int uploadTTL)
  {
    if(logger.isDetailTraceEnabled())
      logger.traceDetail(clsnm + "getCache, areaId=" + areaId );
    String key = fmtkey(objectStoreId, areaId );
    ExtContentIdCache cache = cachemap.get(key);
    if(cache == null) {
      cache = new ExtContentIdCache(objectStoreId, areaId,
                                    databaseType, deletionMethod,
                                    batchSize, minReservedBatches, batchTTL, uploadTTL);
      // Two threads may both construct a cache; putIfAbsent keeps the first one, and the re-read
      // hands that same instance to every caller. When a cache already exists, the settings passed
      // here are ignored.
      cachemap.putIfAbsent(key, cache);
      cache = cachemap.get(key);
    }
    ExtUtil._assert( cache != null, "cache != null" );
    return cache;
  }

  /**
   * Never creates a cache; returns null when none exists yet for the pair.
   */
  public static ExtContentIdCache getCacheIfAllocated(Id objectStoreId, Id areaId)
  {
    if(logger.isDetailTraceEnabled())
      logger.traceDetail(clsnm + "getCacheIfAllocated, areaId=" + areaId );
    String key = fmtkey(objectStoreId, areaId );
    return cachemap.get(key);
  }

  public static void checkExpired()
  {
	long nextCheck = nextCheckExpiredTime.get();
	if(System.currentTimeMillis() > nextCheck) {
	  /* set time of next check */
	  long update = System.currentTimeMillis() + 30*1000L;
      // Only the thread whose compareAndSet succeeds runs the pass, so calls are throttled to
      // about one pass per 30 seconds. Example: nextCheck=1000 and now=1500 set the next check to
      // 31500; a concurrent thread that read the same 1000 fails here and does nothing.
      if(nextCheckExpiredTime.compareAndSet(nextCheck, update)) {		
		if(logger.isDetailTraceEnabled())
          logger.traceDetail(clsnm + "checkExpired");
        Iterator<String> it = cachemap.keySet().iterator();
        while(it.hasNext()) {		
		  String key = it.next();
		  ExtContentIdCache cache = cachemap.get(key);
		  if(cache != null) {
            // Only the current batch is checked. Reserved batches are not checked here, even
            // though one may become current.
            ExtContentIdBatch batch = cache.currentBatch.get();
			if(batch != null) {
			  // advance is called with wantId false, so it hands out no id. It switches only when
			  // this batch is still current and a reserved batch exists; otherwise the expired
			  // batch stays current.
			  boolean status = batch.checkExpired();			
			  if(status) {
				/* if current ID batch's UploadTTL has timed out */
				/* advance to the next ID batch, if there is one */
				/* whether that ID batch has timed out or not.   */
			      cache.advance(batch, false);
              }
		    }
		  }
	    }
      }
	}
  }

  public static void shutdownCache()
  {
    boolean lg = logger.isDetailTraceEnabled();
    String newLine = System.getProperty("line.separator");
  	// Set before the single-thread check, so getNextId is refused even while the winning thread is
  	// still writing.
  	shutdownInProgress.set(true);
  	// Later or concurrent callers return at once, without waiting for the files to be written.
  	if(shutdownThread.compareAndSet(false,true) == false) {
      if(lg)
        logger.traceDetail(clsnm + "shutdownCache, this thread is not performing shutdowm");
  	  return;
    }
    String directory = getShutdownFilesDirectory();
    if(lg)
      logger.traceDetail(clsnm + "shutdownCache, working directory=" + directory);
    // One file per object store, so caches for different areas of the same store append their
    // records to the same writer.
    HashMap<Id, ShutdownFile> osToFile = new HashMap<Id, ShutdownFile>();
    Iterator<String> it = cachemap.keySet().iterator();
    while(it.hasNext()) {
      String key = it.next();
      ExtContentIdCache cache = cachemap.get(key);
      if(cache == null)
  		continue;
      if(lg)
        logger.traceDetail("processing content id cache for object store/advanced area: " + key);
      // Drains the current batch and then each reserved batch, one per pass via shutdownAdvance,
      // until currentBatch becomes null.
      while(true) {
  	    ExtContentIdBatch batch = cache.currentBatch.get();
  	    if(batch == null)
  	      break;
     
  	    // The batch is closed before its unused ids are read, so the ids listed are the ones it no
  	    // longer hands out.
  	    batch.forceBatchClose();	
  		             	  
     	Id objectStoreId = batch.getObjectStoreId(); 	
  	    ShutdownFile shutdownfile = osToFile.get(objectStoreId);
  	    if(shutdownfile == null) {
  	      String filename = fmtShutdownFilename(objectStoreId, directory);
  	  	  File f = new File(filename);
  		  /* delete old one if necessary */
  		  boolean status = f.delete();
          if(lg)
            logger.traceDetail("deleted existing content id cache file: " + filename + " (deletion status=" + status + ")");
          try {
            PrintWriter writer = new PrintWriter(f, "UTF-8");
        	shutdownfile = new ShutdownFile(f, writer, filename);
        	osToFile.put(objectStoreId, shutdownfile);  			
  		    /* write out the file version */
  	        writer.write(FN_UnusedIdVersion + "=" + UnusedIdFileVersion + newLine);          	
  	      }
          catch(IOException e) {
            logger.error(clsnm + "shutdownCache failed to create file: " + filename, e );
            // This break leaves only this cache's loop. Its remaining batches are not written and
            // its current batch is not cleared, and the outer loop goes on to the next cache.
            break;
          }
        }
        ExtUtil._assert( shutdownfile != null, "shutdownfile != null" );
        try {			 	
          Id[] unusedIds =  batch.getUnusedContentIds();
          int count = (unusedIds == null) ? 0 : unusedIds.length;
  	      // A batch with no unused ids writes no record. Example: three unused ids give six lines:
  	      // BATCHID=..., COUNT=3, the three ids, then END.
  	      if(count > 0) {      		
  	        Id batchId = batch.getBatchId();        									
  	        /* write out the batch id and count */
  	        shutdownfile.writer.write(FN_UnusedIdBatchId + "=" + batchId + newLine);								
  			shutdownfile.writer.write(FN_UnusedIdCount + "=" + count + newLine);					
  	        for(int i=0;i < count;i++)
  		      shutdownfile.writer.write(unusedIds[i].toString() + newLine); 

              /* write end marker (for recover/checking file integrity) */
 	        shutdownfile.writer.write(FN_UnusedIdEND + newLine);
  	      }	  		
       	}
  	    catch(Exception e) {
  	      logger.error(clsnm + "shutdownCache failed to write file: " + shutdownfile.filename, e );
          break;
        }
  	  // Clears the current batch and promotes the next reserved one; when none is left,
  	  // currentBatch is null and the loop above ends.
  	  cache.shutdownAdvance();
      }
    }

    /* close all opened files */
    Iterator<ShutdownFile> itt = osToFile.values().iterator();
    while(itt.hasNext()) {
      ShutdownFile shutdownfile = itt.next();
      if(lg)
        logger.traceDetail("flush and close id cache file: " + shutdownfile.filename);
      try {
        shutdownfile.writer.flush();
        /* close file */
        shutdownfile.writer.close();
        // PrintWriter does not throw on write errors, so checkError is the only way a failed write
        // shows up here.
        if(shutdownfile.writer.checkError())
          throw new IOException("error writing id cache file: " + shutdownfile.filename);
              
              // The file is reopened so its descriptor can be synced, pushing the written data to
              // the device before shutdown goes on.
              FileInputStream fis = new FileInputStream( shutdownfile.file );
              fis.getFD().sync();
              fis.close();
      }
      catch(IOException e) {
        logger.error(clsnm + "shutdownCache failed to commit file: " + shutdownfile.filename, e );
      }
    }		  
  }
  
  /**
   * Returns null when no file exists, the file is empty or it has no batch records; otherwise it
   * returns the batches in file order. Once the file has been opened, it is deleted in the finally
   * block whether parsing succeeds or throws, so each file is consumed once.
   */
  public static List<ShutdownBatch> processShutdownFile(Id objectStoreId)
  {
    boolean lg = logger.isDetailTraceEnabled();
    
    String directory = getShutdownFilesDirectory();   
    if(lg)
      logger.traceDetail(clsnm + "processShutdownFile, objectStore=" + objectStoreId + ", directory=" + directory);    
    String filename = fmtShutdownFilename(objectStoreId, directory);
    File f = new File(filename);
    if(f.exists() == false) {
      if(lg)
        logger.traceDetail("no content id cache shutdown file for object store: " + objectStoreId);
      return null;
    }
          
    LinkedList<ShutdownBatch> batches = new LinkedList<ShutdownBatch>();
    BufferedReader reader = null;
    try {
      FileInputStream fis = new FileInputStream(f);
	  reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
      String ln = reader.readLine();
      if(ln == null) {
        if(lg)
          logger.traceDetail("empty content id cache shutdown file for object store: " + objectStoreId);
        return null;				
      }
      // Example: VERSION=52100 passes; VERSION=40000 fails the minimum check inside
      // extractIntValue, and anything above 1000000 fails here.
      int version = extractIntValue(FN_UnusedIdVersion, ln, UnusedIdFileVersion, objectStoreId);
      if(version > UnusedIdFileVersionUpperLimit)
        throw new EngineRuntimeException( ExceptionCode.CONTENT_ASA_INVALID_IDCACHE_FILE_VERSION, new Object[] { objectStoreId, 
        	                              Integer.valueOf(UnusedIdFileVersion), Integer.valueOf(version) } );
            
      while(true) {
        ln = reader.readLine();
        if(ln == null)
          break;
        // Records are read strictly in sequence; any line out of place fails the key check in
        // extractValue.
        Id batchId = extractIdValue(FN_UnusedIdBatchId, ln, objectStoreId);
        if(lg)
          logger.traceDetail("processing batch: " + batchId);            	
        ln = reader.readLine();
        if(ln == null)
          throw new EngineRuntimeException( ExceptionCode.E_UNEXPECTED );        	  
        // A minimum count of 1 matches the writer, which emits only batches that have unused ids.
        int count = extractIntValue(FN_UnusedIdCount, ln, 1, objectStoreId);          	
        Id[] unusedIds = new Id[count];
        for(int i=0;i < count;i++) {
          ln = reader.readLine();
          if(ln == null)
            throw new EngineRuntimeException( ExceptionCode.E_UNEXPECTED );        	      	            	      	  
          unusedIds[i] = new Id(ln);
        }
            	   
        /* must find END otherwise file is corrupted */
        ln = reader.readLine();
        if(ln == null)
          throw new EngineRuntimeException( ExceptionCode.E_UNEXPECTED );        	  
        // A missing END marker means a truncated or mangled record, and the read is rejected.
        if(ln.compareTo(FN_UnusedIdEND) != 0)
          throw new EngineRuntimeException( ExceptionCode.CONTENT_ASA_INVALID_IDCACHE_FILE_DATA, 
          	                                new Object[] { objectStoreId, FN_UnusedIdEND, ln } );
            		            
        if(lg)
          logger.traceDetail("found " + count + " unused content ids for batch " + batchId);
        ShutdownBatch b = new ShutdownBatch(batchId, unusedIds);
        batches.add(b);
      }
    }
    catch(IOException e) { 
      // Only I/O errors are mapped here; exceptions raised while parsing, including a number
      // format failure, pass through unchanged.
      throw new EngineRuntimeException( ExceptionCode.CONTENT_ASA_INVALID_IDCACHE_FILE, new Object[] { objectStoreId, e.getLocalizedMessage() } );
    }
    finally {
      if(reader != null) {
      	try {
  	      reader.close();
        }
        catch(IOException e) { 
          if(lg)
            logger.traceDetail("failed to close id cache file, ignored");	
        }  		
      }
      boolean st = f.delete();
      if(lg)
        logger.traceDetail("deleted the cache file: " + filename + " (status=" + st + ")");	  	  
    }
    if(batches.size() > 0)
      return batches;

    return null;
  }
  
  /* End of static public methods */
  
  private static String fmtShutdownFilename(Id objectStoreId, String directory)
  {
    // Writer and reader both build the name this way: directory, separator, object store id, then
    // ".idcache".
    String filename = directory + File.separator + objectStoreId.toString() + ".idcache";
    return filename;
  }
  
  private static String fmtkey(Id objectStoreId, Id areaId)
  {
    return objectStoreId.toString() + areaId.toString();
  }

  /* Parse string in the format of "key=value" format */
    
  private static int extractIntValue( String key, String line, int minValue, Id objectStoreId)
  {   
    // Rejects values below minValue and reports the key and the minimum together.
    String v = extractValue( key, line, objectStoreId );
    int value = (Integer.valueOf(v)).intValue();
    if(value >= minValue)
      return value;

    String mv = key + ":" + minValue;      
    throw new EngineRuntimeException( ExceptionCode.CONTENT_ASA_INVALID_IDCACHE_FILE_DATA, 
    	                              new Object[] { objectStoreId, mv, Integer.valueOf(value) } );    
  }

  private static Id extractIdValue(String key, String line, Id objectStoreId)
  {
    String v = extractValue(key, line, objectStoreId);
    return new Id(v);
  }

  private static String
      extractValue(String key, String line, Id objectStoreId)
  {
    // Exactly two parts are required, and the key is compared case-insensitively. "COUNT=" splits
    // into one part, because split drops trailing empty strings, so it is rejected, as is any
    // value that itself contains "=".
    String[] v = line.split("=");
    if (v.length != 2)
      throw new EngineRuntimeException(
          ExceptionCode.CONTENT_ASA_INVALID_IDCACHE_FILE_DATA, new Object[] { objectStoreId, key, line });
    if(v[0].compareToIgnoreCase(key) != 0)
      throw new EngineRuntimeException(
          ExceptionCode.CONTENT_ASA_INVALID_IDCACHE_FILE_DATA, new Object[] { objectStoreId, key, v[0] });
    return v[1];
  }

  /* Begin class ctor */

  public ExtContentIdCache(Id objectStoreId, Id areaId,
                           int databaseType,
                           int deletionMethod,
                           int batchSize,
                           int minReservedBatches,
                           int batchTTL,
                           int uploadTTL) {
        {
          if(logger.isDetailTraceEnabled())
            logger.traceDetail(clsnm + "constructor, areaId=" + areaId + 
        		               ", batchSize=" + batchSize + 
        		               ", minReservedBatches=" + minReservedBatches + 
        		               ", batchTTL=" + batchTTL + 
        		               ", uploadTTL=" + uploadTTL +
        		               ", objectStoreId=" + objectStoreId + 
        		               ", databaseType=" + databaseType );

      this.objectStoreId = objectStoreId;
      this.areaId = areaId; 
      this.batchSize = batchSize;
      this.batchTTL = batchTTL;
      this.uploadTTL = uploadTTL;
      this.databaseType = databaseType;
      this.deletionMethod = deletionMethod;
      
          this.minReservedBatches = minReservedBatches;          
          // Each cache owns its own AdvancedQueuing for the object store, and createQueueItem uses
          // it for every batch it registers.
          advancedQueuing = new AdvancedQueuing(objectStoreId);      
    }

  }

  public boolean needMore() {
    {
      boolean need = false;
      synchronized(reservedBatches) {
        // Example: with minReservedBatches=2 and one reserved batch, more are needed even when a
        // current batch exists.
        if(currentBatch.get() == null || reservedBatches.size() < minReservedBatches) {
          need = true;
        }
      }
      return need;
    }

  }

  public Object[] getNextId()
  {
    Object[] o;
    // The shutdown flag is checked only once, before the retry loop.
    if(shutdownInProgress.get()) {
      logger.error("ExtContentIdCache.getNextId, server is shutting down");
      throw new EngineRuntimeException( ExceptionCode.E_FAILED );      
    }
    o = _getNextId();     
    // Retries with a 5 ms pause until an id is handed out. The result holds the id at [0], the
    // batch id at [1] and a Long sequence number at [2].
    while(o == null) {
      /* No id was handed out (e.g. a new batch was only reserved);  */
      /* try again, pausing briefly between unsuccessful attempts.   */
      o = _getNextId();
      if(o == null)
        try { Thread.sleep(5); } catch(InterruptedException e) {
          // Restores the interrupt flag before failing, so callers can still see the interruption.
          Thread.currentThread().interrupt();
          throw new EngineRuntimeException( ExceptionCode.E_FAILED );
        }
    }
    if(logger.isDetailTraceEnabled())
      logger.traceDetail(clsnm + "getNextId id=" + (Id)o[0] + ", batchId=" + (Id)o[1] + ", sequence number=" + (Long)o[2]);			
    return o;
  }

  private Object[] _getNextId()
  {
  	ExtContentIdBatch batch = currentBatch.get();
	if(batch != null) {		
      Object[] o = batch.getNext();
      if(o != null)
	    return o;
	  // advance also returns null when another thread already replaced the current batch. In that
	  // case a further batch is allocated, which goes to the reserved list.
	  o = advance(batch, true);	
	  if(o == null) {
	    /* current batch is exhausted and there is no reserved batch  */ 
        /* available. Allocate and reserve another backout request    */
        /* item.                                                      */
        o = allocate(true);
      }
      /* may return null when the new batch was only reserved */
      return o;
    }
    
    /* There is no current batch yet; allocate the first one. */
    return allocate(true);	
  }

  /*
   * Creates a new id batch with its backout queue item. The first batch
   * becomes the current batch, later ones are kept as reserved batches.
   */

  public Object[] allocate(boolean wantId)
  {
    if(logger.isDetailTraceEnabled())
      logger.traceDetail(clsnm + "allocate, create a new backout queue item");        							

    ExtContentIdBatch b = new ExtContentIdBatch(objectStoreId, areaId, batchSize, batchTTL,
    		                                    databaseType, deletionMethod, uploadTTL); 
    // The backout request is registered before the lock is taken, so queue insertion never runs
    // while holding reservedBatches.
    long seq = createQueueItem(b);
    // Always 0, since createQueueItem returns 0.
    b.setSequence(seq);
    Object[] o = null;
    
    synchronized(reservedBatches) {
      // Only the first batch of a cache, or the first after shutdownAdvance has emptied it,
      // becomes current; with wantId false no id is ever returned.
      if(currentBatch.get() == null) {
        /* First Id Batch becomes the current batch */
        if(wantId)
          o = b.getNext();
        currentBatch.set(b);		
      }
      else {	  
        reservedBatches.add(b);
      }
    }

    return o;
  }
  
  private Object[] advance(ExtContentIdBatch batch, boolean wantId)
  {
    Object[] o = null;
    synchronized(reservedBatches) {
      ExtContentIdBatch cur = currentBatch.get();
      // Switching only when the given batch is still current means several callers that saw the
      // same exhausted batch advance just once.
      if(cur != null && cur.sameBatch(batch) && reservedBatches.size() > 0) {
        ExtContentIdBatch b = reservedBatches.removeFirst();
        if(wantId)
          o = b.getNext();                
        currentBatch.set(b);
      }
    }
    return o;
  }
  
  private void shutdownAdvance()
  {
    synchronized(reservedBatches) {
  	  // Cleared without condition, since the caller has already written out the current batch's
  	  // unused ids.
  	  currentBatch.set(null);
  	  if(reservedBatches.size() > 0) {
        ExtContentIdBatch b = reservedBatches.removeFirst();
  	    currentBatch.set(b);
      }
    }
  }

  private long createQueueItem(ExtContentIdBatch batch)
  {   
    // The returned expiration is passed on so that the upload permission for this batch ends with
    // its backout request.
    long expirationSeconds = advancedQueuing.insertBackoutRequest(batch);  
    /* link the expiration of the backout request with the permission */
    /* to save the documents of the batch.                            */
    ConnectivityTask.trackDocumentUploadTTL(objectStoreId, batch.getBatchId(), expirationSeconds);
    /* the sequence number is not used */
    return 0;
  }

  /* directory holding the shutdown id cache files */
  private static String getShutdownFilesDirectory()
  {
    // Both shutdownCache and processShutdownFile resolve the directory here, so the file is
    // written and read under the same name.
    return DomainContext.getMaster().getTemporaryFilesDirectory(null, "content-ids");
  }

  /**
   * One record read back from the shutdown file: a batch id with its unused ids in file order.
   */
  public static class ShutdownBatch
  {
    public Id batchId = null;
    public Id[] unusedIds = null;
    public ShutdownBatch(Id batchId, Id[] unusedIds)
    {
      this.batchId = batchId;
      this.unusedIds = unusedIds;	
    }  	
  }

  /**
   * An open shutdown file for one object store while shutdownCache runs; filename is kept for log
   * messages.
   */
  private static class ShutdownFile
  {
    public File file = null;
    public PrintWriter writer = null;
    public String filename = null;
   	
    public ShutdownFile(File file, PrintWriter writer, String filename)
    {
      this.file = file;
      this.writer = writer;
      this.filename = filename;
    }
  }	
}
