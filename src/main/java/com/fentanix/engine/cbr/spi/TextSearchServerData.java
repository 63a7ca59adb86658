/*
 * Holds one text search server's settings, read from a GCD record, together with load figures that
 * callers set and optional performance meters. The constructor reads the record's attributes and
 * decrypts the credential. When PCH is running, it also looks up the indexing-batch meters under
 * the server's display name, and the record methods feed values into them only while PCH is
 * running. isServerUp starts an IsUpExecutor background task and waits, with a timeout, on a lock
 * object created for that call; the task notifies that lock when it finishes. compareTo orders
 * servers by numIndexes alone, while equals and hashCode use only the object id.
 */
package com.fentanix.engine.cbr.spi;

import com.fentanix.api.constants.TextSearchServerMode;
import com.fentanix.api.constants.TextSearchServerStatus;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.Exceptions;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.smm.PerformanceTimer;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbrspi.CSEAdmin;
import com.fentanix.engine.cbrspi.CSEConnection;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.tasks.WorkerBackgroundTask;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Accumulator;
import com.fentanix.pch.AveragingMeter;
import com.fentanix.pch.Container;
import com.fentanix.pch.Event;

/**
 * A class to hold data from a GCD text search server record.
 */
public class TextSearchServerData implements Comparable { 

	/** The Logger. */
	protected static final Logger logger = Logger.getLogger(  TextSearchServerData.class,
																																			                                              SubSystem.CBR );
	/**
	 * Read once when the class loads; the default is 40. isServerUp multiplies it by 1000, so the
	 * default budget is 40000 ms, and it is measured from the moment the probe task actually
	 * starts.
	 */
	private static final int isServerUpTimeoutInSeconds = 
		ConfigValueLookup.getValueAsInt( "com.fentanix.cbr.isServerUpTimeoutInSeconds", 40 );

	/**
	 * Filled from the GCD record in the constructor; among these fields only status can be changed
	 * later, through setStatus.
	 */
	Id objectId;
	Id siteId;
	Id affinityGroupId;
	String displayName;
	String host;
	int port;
	String credential;
  boolean isSSLEnabled;
  boolean validateServerCertificate;
  boolean validateCertificateHost;
	TextSearchServerMode mode;
	TextSearchServerStatus status;

	/**
	 * The sole key used by compareTo; it stays 0 until setNumIndexes is called.
	 */
	int numIndexes=0;

	// dynamic data
  int numActiveIndexes=0;
  /**
   * These values change only through the setters below; nothing here derives one from another, so
   * averageResponseTime is not computed from totalOpsDuration and totalOpsSubmitted.
   */
  double averageResponseTime=0.0d;
  int totalOpsSubmitted=0;
  double totalOpsDuration=0.0d;
  boolean hasRebalancingIndex=false;
  int numRebalancingIndexes=0;

  boolean hasActiveIndexWithNoStats=false;

  /**
   * Null until setTsIndexData is called.
   */
  TextSearchIndexData tsIndexData=null;

  // metered data
  AveragingMeter batchSizeMeter=null;
  /**
   * Each meter stays null unless PCH was running when the constructor ran, and the record methods
   * skip null meters, so recording is then a no-op.
   */
  AveragingMeter batchDurationMeter=null;
  AveragingMeter concurrentBatchWaitDurationMeter=null;
  AveragingMeter objectsIndexedPerMinuteMeter=null;
  AveragingMeter actualCreatesMeter=null;
  AveragingMeter actualDeletesMeter=null;
  AveragingMeter actualUpdatesMeter=null;
  AveragingMeter indexingFailuresMeter=null;

  /**
   * Looked up again on every recordSearchValue call and kept here afterwards.
   */
  Accumulator searchDurationAccum=null;
  Accumulator searchReadTimeAccum=null;
  Accumulator searchResultCountAccum=null;
  Accumulator mergeDurationAccum=null;

	/**
	 * Constructor.
	 *
	 * @param gcdObj - Data record from the GCD for the CSS server.
	 */
	TextSearchServerData( GCDObject gcdObj ) {
		objectId = gcdObj.getId();
		siteId = gcdObj.getIdValue( GCDAttributeId.SITE, 0 );
		affinityGroupId = gcdObj.getIdValue( GCDAttributeId.AFFINITY_GROUP, 0 );
		displayName = gcdObj.getStringValue( GCDAttributeId.DISPLAY_NAME, 0 );
		host = gcdObj.getStringValue( GCDAttributeId.TEXT_SEARCH_SERVER_HOST, 0 );
		// A missing port attribute yields -1.
		port = gcdObj.getIntegerValue( GCDAttributeId.TEXT_SEARCH_SERVER_PORT, 0, -1 );
		byte[] encryptedCredential = gcdObj.getBinaryValue( GCDAttributeId.TEXT_SEARCH_CREDENTIAL, 0 );
		// The credential is held decrypted from here on and passed as is to each CSEConnection.
		credential = DomainContext.getMaster().masterDecryptDecodeString( encryptedCredential );
		isSSLEnabled = gcdObj.getBooleanValue( GCDAttributeId.IS_SSL_ENABLED, 0, false );
		validateServerCertificate = gcdObj.getBooleanValue(GCDAttributeId.VALIDATE_SERVER_CERTIFICATE, 0, false);
		validateCertificateHost = gcdObj.getBooleanValue(GCDAttributeId.VALIDATE_CERTIFICATE_HOST, 0, false);
		// A missing mode or status attribute is read as 0 before conversion to the enum.
		mode = TextSearchServerMode.getInstanceFromInt( gcdObj.getIntegerValue( GCDAttributeId.TEXT_SEARCH_SERVER_MODE, 0, 0 ) );
		status = TextSearchServerStatus.getInstanceFromInt( gcdObj.getIntegerValue( GCDAttributeId.TEXT_SEARCH_SERVER_STATUS, 0, 0 ) );
		if ( logger.isDetailTraceEnabled() ) {
			logger.traceDetail( "Retrieving " + toDetailString() );
		}

		// PCH Metrics
		if (PCH.isRunning) {
        // The meters live in the "Indexing Batch" child of this server's CSS container, keyed by
        // display name, so two servers with the same display name share meters.
        Container c=PCH.lookupChildContainerByServer("CSS", displayName);
        Container ib = c.lookupContainer("Indexing Batch");
        batchSizeMeter =  PCH.lookupAveragingMeterByContainer(ib, "Batch Size Avg", AveragingMeter.MeterType.SMA, 0);
        batchDurationMeter =  PCH.lookupAveragingMeterByContainer(ib, "Batch Duration Avg ms", AveragingMeter.MeterType.SMA, 0);
        concurrentBatchWaitDurationMeter =  PCH.lookupAveragingMeterByContainer(ib, "Indexing Wait Duration Avg ms", AveragingMeter.MeterType.SMA, 0);
        // Unlike the others, this meter uses the ROP type, fed with per-batch object counts, while
        // the rest use SMA averages.
        objectsIndexedPerMinuteMeter =  PCH.lookupAveragingMeterByContainer(ib, "Objects Indexed Per-Minute", AveragingMeter.MeterType.ROP, 0);
        actualCreatesMeter =  PCH.lookupAveragingMeterByContainer(ib, "Actual Creates Avg", AveragingMeter.MeterType.SMA, 0);
        actualDeletesMeter =  PCH.lookupAveragingMeterByContainer(ib, "Actual Deletes Avg", AveragingMeter.MeterType.SMA, 0);
        actualUpdatesMeter =  PCH.lookupAveragingMeterByContainer(ib, "Actual Updates Avg", AveragingMeter.MeterType.SMA, 0);
        indexingFailuresMeter =  PCH.lookupAveragingMeterByContainer(ib, "Indexing Failures Avg", AveragingMeter.MeterType.SMA, 0);
      }

	}
	
	/** Record search statistics into the PCH search accumulators */
	public void recordSearchValue(long searchDuration, long searchReadTime,
		  														long searchResultCount, long mergeDuration){
	  if(PCH.isRunning){
      // The event and its four accumulators are fetched on every call, so metrics added after
      // construction are still picked up.
      Event e = PCH.lookupEventByServer("CSS", displayName, "Index Search");
      if(e != null){
          searchDurationAccum = e.lookupAccumulator("Search Duration ms");
          searchReadTimeAccum = e.lookupAccumulator("Search Read Time ms");
          searchResultCountAccum = e.lookupAccumulator("Result Count");
          mergeDurationAccum = e.lookupAccumulator("Merge Duration ms");
          // Locking the event keeps the four values of one search together relative to other
          // threads that lock the same event.
          synchronized(e){
              if(searchDurationAccum != null){
                  searchDurationAccum.recordValue(searchDuration, false);
              }
              if(searchReadTimeAccum != null){
                  searchReadTimeAccum.recordValue(searchReadTime, false);
              }
              if(searchResultCountAccum != null){
                  searchResultCountAccum.recordValue(searchResultCount, false);
              }
              if(mergeDurationAccum != null){
                  // Only this last value of the group is recorded with true as the second
                  // argument.
                  mergeDurationAccum.recordValue(mergeDuration, true);
              }
          }
      }
	  }
	}
	
	/** Record indexing batch statistics into averaging meters */
	public void recordIndexingBatchValue(long size, long duration, long concurrentBatchWaitDuration, 
			  									long actualCreates, long actualDeletes, long actualUpdates){
	  if(PCH.isRunning){
      if(batchSizeMeter != null){
          batchSizeMeter.recordValue(size);
      }
      if(batchDurationMeter != null){
          batchDurationMeter.recordValue(duration);
      }
      if(concurrentBatchWaitDurationMeter != null){
          concurrentBatchWaitDurationMeter.recordValue(concurrentBatchWaitDuration);
      }
      if(objectsIndexedPerMinuteMeter != null){
          // Fed the total objects touched by the batch, e.g. 5 creates, 2 deletes and 3 updates
          // record 10.
          objectsIndexedPerMinuteMeter.recordValue(actualCreates+actualDeletes+actualUpdates);
      }
      if(actualCreatesMeter != null){
          actualCreatesMeter.recordValue(actualCreates);
      }
      if(actualUpdatesMeter != null){
          actualUpdatesMeter.recordValue(actualUpdates);
      }
      if(actualDeletesMeter != null){
          actualDeletesMeter.recordValue(actualDeletes);
      }
	  }
	}
	
	/** Record Text Search Indexing failures into averaging meter */
	public void recordIndexingFailuesValue(long indexingFailuresInBatch){
	  // Called per batch separately from recordIndexingBatchValue, and also silent when PCH is not
	  // running.
	  if(PCH.isRunning && indexingFailuresMeter != null){
	      indexingFailuresMeter.recordValue(indexingFailuresInBatch);
	  }
	}
  	
	/**
	 * Get the CSEConnection for this CSS server.
   * 
   * @return a CSEConnection for this text search server
   */
	public CSEConnection getCSEConnection() {
		// A new connection is built on every call from the stored host, port, decrypted credential
		// and SSL flags; none is cached.
		CSEConnection conn = new CSEConnection( getHost(), getPort(), getCredential(), getIsSSLEnabled(),
				getValidateServerCertificate(), getValidateCertificateHost() );
		return conn;
	}
	
	/**
	 * Get the CSEAdmin for this CSS server.
	 *
	 * @return a CSEAdmin for this text search server
	 */
	public CSEAdmin getCSEAdmin() {
		CSEConnection conn = getCSEConnection();  		    
		return CSEManager.getAdmin( conn );
	}
	
	/**
	 * See if the CSS server is up and responding.
	 *
	 * @return true if responding, false otherwise
	 */
	public boolean isServerUp() {
		PerformanceTimer bTime = new PerformanceTimer( true );
		// A fresh lock per call, so concurrent probes of this or other servers never wake each
		// other.
		Object lock = new Object();
		// Must run IsUp call in separate thread since the CSS client may take a long time to connect
		// to a down server.
		IsUpExecutor isUp = new IsUpExecutor( lock, this );
		// With one retry the loop waits at most twice.
		int retries = 1;
		long totalWaitTime = 0;
		// The lock is taken before the task is started; the task must acquire it to notify, so it
		// cannot notify until this thread is inside wait, which releases the lock, and the
		// notification cannot be lost.
		synchronized ( lock ) {
			TaskManager.runTask( isUp, null, null );
			// Find out if execution was delayed by some means before we go into the wait
			long timeToWait = isServerUpTimeoutInSeconds * 1000;
			do {
				try {
					PerformanceTimer waitStart = new PerformanceTimer( true );
				    // Returns on notify, on timeout, or spuriously; the checks below decide which
				    // case applies.
				    lock.wait( timeToWait );
				    totalWaitTime += waitStart.getElapsedTime( true );
				    // Once the task has begun, the remaining budget is counted from its start,
				    // e.g. if it started 10000 ms before the wait ended, 30000 ms remain.
				    if ( isUp.startTime > 0 ) {
				    	long timeElasped = System.currentTimeMillis() - isUp.startTime;
				    	timeToWait = isServerUpTimeoutInSeconds * 1000 - timeElasped;
				    }
				    else if ( retries > 0 ) {
				    	if ( logger.isSummaryTraceEnabled() ) {
				    		logger.traceSummary( "isServerUp for " + toDetailString() + 
				    				" did not start after waiting for " + totalWaitTime + " ms, going into wait again." );
				    	}
				    }
				    else {
				    	logger.warn( "Unable to call isServerUp for " + toDetailString() + 
				    			" after waiting for " + totalWaitTime + " ms." );
				    	// After two waits in which the task never began, the server is reported as
				    	// up rather than down.
				    	return true;
				    }
				} catch ( Exception e ) {
					if ( logger.isDetailTraceEnabled() ) {
						logger.traceDetail( Exceptions.printStackTrace( e ));
					}
				}
			} while ( retries-- > 0 && !isUp.isDone() && timeToWait > 0 );
		}
		// The result is read from the task only when it has set isDone; a timed-out probe may
		// still finish later, and its result is then ignored.
		if ( isUp.isDone() ) {
			if ( logger.isModerateTraceEnabled() ) {
				logger.traceModerate( "IsServerUp took " + (long) bTime.getElapsedTime( true ) + " ms CSEAdmin.isServerUp took " + isUp.getExecuteDuration() + " ms contacting " +
			        toDetailString() );
			}
			return isUp.isServerUp();
		}
		else {
			// The elapsed time reported is measured from the task's start, or 0 if it never
			// started.
			logger.warn( "Timeout of ping/isServerUp call for a CSS server after " +
			totalWaitTime + " ms isServerUp has taken " +
			(isUp.startTime > 0 ? System.currentTimeMillis() - isUp.startTime : 0 ) +
			" ms trying to contact " + 
			toDetailString() );
		}
		return false;
	}
	
	/**
	 * Convenience class for executing a CSS server call in a separate thread so that it can be timed out.
	 * 
	 * @see TextSearchServerData#isServerUp
	 *
	 */
	public static class IsUpExecutor extends WorkerBackgroundTask{

		/**
		 * The same object the waiting isServerUp thread waits on.
		 */
		Object lock;
		/**
		 * These are volatile because they are written on the task thread and read by the thread
		 * waiting in isServerUp.
		 */
		volatile boolean isServerUp=false;
		volatile boolean isDone=false;
		TextSearchServerData parent=null;
		long executeDuration=0;
		/* The start time of execution before the call is made to the CSS */
		volatile long startTime=0;
	
		public IsUpExecutor( Object lock, TextSearchServerData parent ) {
			this.lock = lock;
			this.parent = parent;
		}
		
		public boolean isServerUp() { return isServerUp; }
		
		protected final void execute( final Id id, final String name)
		{
			// Set before the server call so the waiter can tell that the task began and recompute
			// its remaining budget.
			startTime = System.currentTimeMillis();
			try {
				// If the call throws, isServerUp stays false, but the waiter is still notified
				// below.
				isServerUp = verifyServerUp();
			}
			catch ( Throwable e ) {
				TextSearchServerData.logger.warn( "Could not contact " + parent.toDetailString(), e );
			}
			// isDone is set and notify is called under the lock, so the single waiter sees the
			// flag once it wakes.
			synchronized( lock ) {
				setIsDone( true );
				lock.notify();
			}
		}
		
		public long getExecuteDuration() { return executeDuration; }
		
	    /**
	     * Builds its own connection and admin for each probe; executeDuration is set only when
	     * admin.isServerUp returns normally.
	     */
	    private boolean verifyServerUp() {
			boolean serverUp = false;
			// Ask the text search server whether it is up
		    try {
	    		CSEConnection conn = parent.getCSEConnection();  		    
	    		CSEAdmin admin = CSEManager.getAdmin( conn );
	    		PerformanceTimer bTimer = new PerformanceTimer(true);
	   		    serverUp = admin.isServerUp();
	    		executeDuration = (long) bTimer.getElapsedTime(true);
		    }
		    catch ( Throwable e ) {
		    	// Clearly, not up
		    	TextSearchServerData.logger.warn( "Could not contact " + parent.toDetailString(), e );
		    	// Any failure to contact the server counts as down.
		    	serverUp = false;
		    }
			return serverUp;
	    }
	    
	    /**
	     * Synchronized on the executor itself, not on the shared lock.
	     */
	    synchronized boolean isDone() { return isDone; }
	    
	    synchronized private void setIsDone( boolean done ) {
	    	isDone = done;
	    }

		@Override
		protected String getName(Id id, String name)
		{
			// Returns the inherited taskName and ignores both arguments.
			return taskName;
		}

		@Override
		protected Logger getLogger()
		{
			return TextSearchServerData.logger;
		}

	}

	/**
	 * Sorts servers ascending by index count, e.g. 3 against 5 gives -1; a
	 * non-TextSearchServerData argument throws ClassCastException at the cast.
	 */
	public int compareTo(Object obj) {

		final int BEFORE = -1;
		final int EQUAL = 0;
		final int AFTER = 1;

		TextSearchServerData o = (TextSearchServerData)obj;

		//ascending order
		if ( this.numIndexes == o.numIndexes ) return EQUAL;
		if ( this.numIndexes < o.numIndexes ) return BEFORE;		
		return AFTER;
	}
	
	/**
	 * Identity is the GCD object id alone; mode, status and counts are ignored.
	 */
	public boolean equals(Object obj) {
        if (obj == this) return true;
        if( obj instanceof TextSearchServerData ) {
			TextSearchServerData tsServer = (TextSearchServerData)obj;
	  	    return tsServer.getObjectId().equals( this.getObjectId() );
		}
        return false;
	}

    public int hashCode() {
		// Matches equals, which compares object ids only.
		return objectId.hashCode();
	}
	
	/**
	 * Used in trace and warning messages; it leaves out the credential and the SSL settings.
	 */
	public String toDetailString() {
		StringBuffer buf = new StringBuffer("TextSearchServer: ");
		buf.append( "Id=" + objectId );
		buf.append( "; displayName=" + displayName );
		buf.append( "; host=" + host );
		buf.append( "; port=" + port );
		buf.append( "; mode=" + mode.toString() );
		buf.append( "; status=" + status.toString() );
		buf.append( "; site=" + siteId );
		return buf.toString();
	}
	
	/**
	 * A shorter form with only the id and display name.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append( "TextSearchServer Id=" + objectId );
		buf.append( "; displayName=" + displayName );
		return buf.toString();
	}
	
	/**
	 * Changing this while the object sits in a sorted collection can leave that collection out of
	 * order, since compareTo depends on it.
	 */
	public void setNumIndexes( int numIndexes ) {
		this.numIndexes = numIndexes;
	}
	
	public void setStatus( TextSearchServerStatus status ) {
		this.status = status;
	}
	
	public void setTsIndexData( TextSearchIndexData tsIndexData ) {
		this.tsIndexData = tsIndexData;
	}
	
	public void setAverageResponseTime( double responseTime ) {
		averageResponseTime = responseTime;
	}
	
	public void setTotalOpsSubmitted( int opsSubmitted ) {
		totalOpsSubmitted = opsSubmitted;
	}
	
	public void setTotalOpsDuration( double opsDuration ) {
		totalOpsDuration = opsDuration;
	}
	
	public void setHasRebalancingIndex( boolean hasRebalancingIndex ) {
		this.hasRebalancingIndex = hasRebalancingIndex;
	}
	
	public void setNumRebalancingIndexes( int numRebalancingIndexes ) {
		this.numRebalancingIndexes = numRebalancingIndexes;
	}
	
	public void setNumActiveIndexes( int numActiveIndexes ) {
		this.numActiveIndexes = numActiveIndexes;
	}

	public Id getObjectId() {
		return objectId;
	}

	public Id getSiteId() {
		return siteId;
	}

	public Id getAffinityGroupId() {
		return affinityGroupId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	/**
	 * Returns the decrypted credential read in the constructor.
	 */
	public String getCredential() {
		return credential;
	}

	public TextSearchServerMode getMode() {
		return mode;
	}

	public TextSearchServerStatus getStatus() {
		return status;
	}

  /**
   * These three flags are passed to every CSEConnection built by getCSEConnection.
   */
  public boolean getIsSSLEnabled() { return isSSLEnabled; }

  public boolean getValidateServerCertificate() { return validateServerCertificate; }

  public boolean getValidateCertificateHost() { return validateCertificateHost; }

	public int getNumIndexes() {
		return numIndexes;
	}
	
	public TextSearchIndexData getTsIndexData() {
		return tsIndexData;
	}
	
	public double getAverageResponseTime() {
		return averageResponseTime;
	}
	
	public int getTotalOpsSubmitted() {
		return totalOpsSubmitted;
	}
	
	public double getTotalOpsDuration() {
		return totalOpsDuration;
	}
	
	/**
	 * Reflects only what setHasRebalancingIndex last stored; it is not derived from
	 * numRebalancingIndexes.
	 */
	public boolean hasRebalancingIndex() {
		return hasRebalancingIndex;
	}
	
	public int getNumRebalancingIndexes() {
		return numRebalancingIndexes;
	}
	
	public int getNumActiveIndexes() {
		return numActiveIndexes;
	}
	
}
