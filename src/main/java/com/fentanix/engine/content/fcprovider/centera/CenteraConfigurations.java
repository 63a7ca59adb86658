package com.fentanix.engine.content.fcprovider.centera;

/**
 * Class to encapsulate properties associated with a Centera connection.
 * 
 * The numeric settings are held in wrapper classes. If the wrapper class was
 * not initialized it will be null. The second method setX allows the user to
 * set a primative value directly in the bean instead of the wrapper class.
 * The primative setter sets the equivilent wrapper class.
 * 
 */
public class CenteraConfigurations {

	/*
	 * Centera multicluster configuration stuff
	 */
	private Integer bufferSize;
	/**
	 * Every Integer setting stays null until one of its setters runs, and null means "not
	 * configured". Callers must check for null before unboxing, or auto-unboxing throws a
	 * NullPointerException.
	 */
	private Integer timeout;
	private Integer enableMulticastFailOver;
	private Integer defaultCollisionAvoidance;
	private Integer prefetchSize;
	private Integer maxConnections;
	private Integer retryCount;
	private Integer retrySleep;
	private Integer clusterNonAvailTime;
	private Integer openStrategy;
	private Integer embeddedDataThreshold;
	private Integer multiclusterReadStrategy;
	private Integer multiclusterWriteStrategy;
	private Integer multiclusterDeleteStrategy;
	private Integer multiclusterExistsStrategy;
	private Integer multiclusterQueryStrategy;
	private Integer maxReaderSemaphoreWaitTime;
	/**
	 * Unlike the Integer settings, the boolean flags are primitives with no unset state. A flag
	 * that was never configured reads as false, the same as one explicitly turned off.
	 */
	private boolean dumpRawCclipToTempFile = false;
	private Integer maxConcurrentReaders;

	private Integer blobWriteCollisionAvoidanceFlag;
	private Integer blobReadAheadSize;
	private boolean defaultRetentionPassThru = false;
	private boolean neverDeleteClipsOrContent = false;
	/**
	 * Defaults to null. A null prefix is kept as is and shows up as the text "null" in toString.
	 */
	private String audiedDeletePrefix = null;

	// Centera SDK logging bean properties
	private boolean loggingEnabled = false;
	/**
	 * Null until set. No default path is supplied here.
	 */
	private String logConfigFile = null;

	/**
	 * @return the audiedDeletePrefix
	 */
	public String getAudiedDeletePrefix() {
		return audiedDeletePrefix;
	}

	/**
	 * @param audiedDeletePrefix
	 *            the audiedDeletePrefix to set
	 */
	public void setAudiedDeletePrefix(String audiedDeletePrefix) {
		this.audiedDeletePrefix = audiedDeletePrefix;
	}

	/**
	 * @return the blobReadAheadSize
	 */
	public Integer getBlobReadAheadSize() {
		return this.blobReadAheadSize;
	}

	/**
	 * @param blobReadAheadSize
	 *            the blobReadAheadSize to set
	 */
	public void setBlobReadAheadSize(Integer blobReadAheadSize) {
		this.blobReadAheadSize = blobReadAheadSize;
	}

	/**
	 * @param blobReadAheadSize
	 *            the blobReadAheadSize to set
	 */
	public void setBlobReadAheadSize(int blobReadAheadSize) {
		// Each call allocates a distinct Integer, so two equal settings may not be ==. Compare
		// values with equals or by unboxing.
		this.blobReadAheadSize = new Integer(blobReadAheadSize);
	}

	/**
	 * @return the blobWriteCollisionAvoidanceFlag
	 */
	public Integer getBlobWriteCollisionAvoidanceFlag() {
		return this.blobWriteCollisionAvoidanceFlag;
	}

	/**
	 * @param blodWriteCollisionAvoidanceFlag
	 *            the blodWriteCollisionAvoidanceFlag to set
	 */
	public void setBlodWriteCollisionAvoidanceFlag(Integer blodWriteCollisionAvoidanceFlag) {
		// The setter is spelled "Blod" but the getter is "Blob". Bean introspection therefore sees
		// a write-only "blodWriteCollisionAvoidanceFlag" and a read-only
		// "blobWriteCollisionAvoidanceFlag". Code that sets this value by property name must use
		// the "blod" spelling, and renaming either method breaks those callers.
		this.blobWriteCollisionAvoidanceFlag = blodWriteCollisionAvoidanceFlag;
	}

	/**
	 * @param blodWriteCollisionAvoidanceFlag
	 *            the blodWriteCollisionAvoidanceFlag to set
	 */
	public void setBlodWriteCollisionAvoidanceFlag(int blodWriteCollisionAvoidanceFlag) {
		// Same field as the Integer overload. Passing an int always leaves a non-null value.
		this.blobWriteCollisionAvoidanceFlag = new Integer(blodWriteCollisionAvoidanceFlag);
	}

	/**
	 * @return the defaultRetentionPassThru
	 */
	public boolean isDefaultRetentionPassThru() {
		return this.defaultRetentionPassThru;
	}

	/**
	 * @param defaultRetentionPassThru
	 *            the defaultRetentionPassThru to set
	 */
	public void setDefaultRetentionPassThru(boolean defaultRetentionPassThru) {
		this.defaultRetentionPassThru = defaultRetentionPassThru;
	}

	/**
	 * @return the neverDeleteClipsOrContent
	 */
	public boolean isNeverDeleteClipsOrContent() {
		return this.neverDeleteClipsOrContent;
	}

	/**
	 * @param neverDeleteClipsOrContent
	 *            the neverDeleteClipsOrContent to set
	 */
	public void setNeverDeleteClipsOrContent(boolean neverDeleteClipsOrContent) {
		this.neverDeleteClipsOrContent = neverDeleteClipsOrContent;
	}

	/**
	 * @return the bufferSize
	 */
	public Integer getBufferSize() {
		return this.bufferSize;
	}

	/**
	 * @param bufferSize
	 *            the bufferSize to set
	 */
	public void setBufferSize(Integer bufferSize) {
		this.bufferSize = bufferSize;
	}

	/**
	 * @param bufferSize
	 *            the bufferSize to set
	 */
	public void setBufferSize(int bufferSize) {
		this.bufferSize = new Integer(bufferSize);
	}

	/**
	 * @return the defaultCollisionAvoidance
	 */
	public Integer getDefaultCollisionAvoidance() {
		return this.defaultCollisionAvoidance;
	}

	/**
	 * @param defaultCollisionAvoidance
	 *            the defaultCollisionAvoidance to set
	 */
	public void setDefaultCollisionAvoidance(Integer defaultCollisionAvoidance) {
		this.defaultCollisionAvoidance = defaultCollisionAvoidance;
	}

	/**
	 * @param defaultCollisionAvoidance
	 *            the defaultCollisionAvoidance to set
	 */
	public void setDefaultCollisionAvoidance(int defaultCollisionAvoidance) {
		this.defaultCollisionAvoidance = new Integer(defaultCollisionAvoidance);
	}

	/**
	 * @return the dumpRawCclipToTempFile
	 */
	public boolean isDumpRawCclipToTempFile() {
		return this.dumpRawCclipToTempFile;
	}

	/**
	 * @param dumpRawCclipToTempFile
	 *            the dumpRawCclipToTempFile to set
	 */
	public void setDumpRawCclipToTempFile(boolean dumpRawCclipToTempFile) {
		this.dumpRawCclipToTempFile = dumpRawCclipToTempFile;
	}

	/**
	 * @return the enableMulticastFailOver
	 */
	public Integer getEnableMulticastFailOver() {
		return this.enableMulticastFailOver;
	}

	/**
	 * @param enableMulticastFailOver
	 *            the enableMulticastFailOver to set
	 */
	public void setEnableMulticastFailOver(Integer enableMulticastFailOver) {
		this.enableMulticastFailOver = enableMulticastFailOver;
	}

	/**
	 * @param enableMulticastFailOver
	 *            the enableMulticastFailOver to set
	 */
	public void setEnableMulticastFailOver(int enableMulticastFailOver) {
		this.enableMulticastFailOver = new Integer(enableMulticastFailOver);
	}

	/**
	 * @return the prefetchSize
	 */
	public Integer getPrefetchSize() {
		return this.prefetchSize;
	}

	/**
	 * @param prefetchSize
	 *            the prefetchSize to set
	 */
	public void setPrefetchSize(Integer prefetchSize) {
		this.prefetchSize = prefetchSize;
	}

	/**
	 * @param prefetchSize
	 *            the prefetchSize to set
	 */
	public void setPrefetchSize(int prefetchSize) {
		this.prefetchSize = new Integer(prefetchSize);
	}

	/**
	 * @return the timeout
	 */
	public Integer getTimeout() {
		return this.timeout;
	}

	/**
	 * @param timeout
	 *            the timeout to set
	 */
	public void setTimeout(Integer timeout) {
		this.timeout = timeout;
	}

	/**
	 * @param timeout
	 *            the timeout to set
	 */
	public void setTimeout(int timeout) {
		this.timeout = new Integer(timeout);
	}

	/**
	 * @return the clusterNonAvailTime
	 */
	public Integer getClusterNonAvailTime() {
		return this.clusterNonAvailTime;
	}

	/**
	 * @param clusterNonAvailTime
	 *            the clusterNonAvailTime to set
	 */
	public void setClusterNonAvailTime(Integer clusterNonAvailTime) {
		this.clusterNonAvailTime = clusterNonAvailTime;
	}

	/**
	 * @param clusterNonAvailTime
	 *            the clusterNonAvailTime to set
	 */
	public void setClusterNonAvailTime(int clusterNonAvailTime) {
		this.clusterNonAvailTime = new Integer(clusterNonAvailTime);
	}

	/**
	 * @return the embeddedDataThreshold
	 */
	public Integer getEmbeddedDataThreshold() {
		return this.embeddedDataThreshold;
	}

	/**
	 * @param embeddedDataThreshold
	 *            the embeddedDataThreshold to set
	 */
	public void setEmbeddedDataThreshold(Integer embeddedDataThreshold) {
		this.embeddedDataThreshold = embeddedDataThreshold;
	}

	/**
	 * @param embeddedDataThreshold
	 *            the embeddedDataThreshold to set
	 */
	public void setEmbeddedDataThreshold(int embeddedDataThreshold) {
		this.embeddedDataThreshold = new Integer(embeddedDataThreshold);
	}

	/**
	 * @return the maxConnections
	 */
	public Integer getMaxConnections() {
		return this.maxConnections;
	}

	/**
	 * @param maxConnections
	 *            the maxConnections to set
	 */
	public void setMaxConnections(Integer maxConnections) {
		this.maxConnections = maxConnections;
	}

	/**
	 * @param maxConnections
	 *            the maxConnections to set
	 */
	public void setMaxConnections(int maxConnections) {
		this.maxConnections = new Integer(maxConnections);
	}

	/**
	 * @return the multiclusterDeleteStrategy
	 */
	public Integer getMulticlusterDeleteStrategy() {
		return this.multiclusterDeleteStrategy;
	}

	/**
	 * @param multiclusterDeleteStrategy
	 *            the multiclusterDeleteStrategy to set
	 */
	public void setMulticlusterDeleteStrategy(Integer multiclusterDeleteStrategy) {
		this.multiclusterDeleteStrategy = multiclusterDeleteStrategy;
	}

	/**
	 * @param multiclusterDeleteStrategy
	 *            the multiclusterDeleteStrategy to set
	 */
	public void setMulticlusterDeleteStrategy(int multiclusterDeleteStrategy) {
		this.multiclusterDeleteStrategy = new Integer(multiclusterDeleteStrategy);
	}

	/**
	 * @return the multiclusterExistsStrategy
	 */
	public Integer getMulticlusterExistsStrategy() {
		return this.multiclusterExistsStrategy;
	}

	/**
	 * @param multiclusterExistsStrategy
	 *            the multiclusterExistsStrategy to set
	 */
	public void setMulticlusterExistsStrategy(Integer multiclusterExistsStrategy) {
		this.multiclusterExistsStrategy = multiclusterExistsStrategy;
	}

	/**
	 * @param multiclusterExistsStrategy
	 *            the multiclusterExistsStrategy to set
	 */
	public void setMulticlusterExistsStrategy(int multiclusterExistsStrategy) {
		this.multiclusterExistsStrategy = new Integer(multiclusterExistsStrategy);
	}

	/**
	 * @return the multiclusterQueryStrategy
	 */
	public Integer getMulticlusterQueryStrategy() {
		return this.multiclusterQueryStrategy;
	}

	/**
	 * @param multiclusterQueryStrategy
	 *            the multiclusterQueryStrategy to set
	 */
	public void setMulticlusterQueryStrategy(Integer multiclusterQueryStrategy) {
		this.multiclusterQueryStrategy = multiclusterQueryStrategy;
	}

	/**
	 * @param multiclusterQueryStrategy
	 *            the multiclusterQueryStrategy to set
	 */
	public void setMulticlusterQueryStrategy(int multiclusterQueryStrategy) {
		this.multiclusterQueryStrategy = new Integer(multiclusterQueryStrategy);
	}

	/**
	 * @return the multiclusterReadStrategy
	 */
	public Integer getMulticlusterReadStrategy() {
		return this.multiclusterReadStrategy;
	}

	/**
	 * @param multiclusterReadStrategy
	 *            the multiclusterReadStrategy to set
	 */
	public void setMulticlusterReadStrategy(Integer multiclusterReadStrategy) {
		this.multiclusterReadStrategy = multiclusterReadStrategy;
	}

	/**
	 * @param multiclusterReadStrategy
	 *            the multiclusterReadStrategy to set
	 */
	public void setMulticlusterReadStrategy(int multiclusterReadStrategy) {
		this.multiclusterReadStrategy = new Integer(multiclusterReadStrategy);
	}

	/**
	 * @return the multiclusterWriteStrategy
	 */
	public Integer getMulticlusterWriteStrategy() {
		return this.multiclusterWriteStrategy;
	}

	/**
	 * @param multiclusterWriteStrategy
	 *            the multiclusterWriteStrategy to set
	 */
	public void setMulticlusterWriteStrategy(Integer multiclusterWriteStrategy) {
		this.multiclusterWriteStrategy = multiclusterWriteStrategy;
	}

	/**
	 * @param multiclusterWriteStrategy
	 *            the multiclusterWriteStrategy to set
	 */
	public void setMulticlusterWriteStrategy(int multiclusterWriteStrategy) {
		this.multiclusterWriteStrategy = new Integer(multiclusterWriteStrategy);
	}

	/**
	 * @return the openStrategy
	 */
	public Integer getOpenStrategy() {
		return this.openStrategy;
	}

	/**
	 * @param openStrategy
	 *            the openStrategy to set
	 */
	public void setOpenStrategy(Integer openStrategy) {
		this.openStrategy = openStrategy;
	}

	/**
	 * @param openStrategy
	 *            the openStrategy to set
	 */
	public void setOpenStrategy(int openStrategy) {
		this.openStrategy = new Integer(openStrategy);
	}

	/**
	 * @return the retryCount
	 */
	public Integer getRetryCount() {
		return this.retryCount;
	}

	/**
	 * @param retryCount
	 *            the retryCount to set
	 */
	public void setRetryCount(Integer retryCount) {
		this.retryCount = retryCount;
	}

	/**
	 * @param retryCount
	 *            the retryCount to set
	 */
	public void setRetryCount(int retryCount) {
		this.retryCount = new Integer(retryCount);
	}

	/**
	 * @return the retrySleep
	 */
	public Integer getRetrySleep() {
		return this.retrySleep;
	}

	/**
	 * @param retrySleep
	 *            the retrySleep to set
	 */
	public void setRetrySleep(Integer retrySleep) {
		this.retrySleep = retrySleep;
	}

	/**
	 * @param retrySleep
	 *            the retrySleep to set
	 */
	public void setRetrySleep(int retrySleep) {
		this.retrySleep = new Integer(retrySleep);
	}

	/**
	 * @return the maxConcurrentReaders
	 */
	public Integer getMaxConcurrentReaders() {
		return maxConcurrentReaders;
	}

	/**
	 * @param maxConcurrentReaders
	 *            the maxConcurrentReaders to set
	 */
	public void setMaxConcurrentReaders(Integer maxConcurrentReaders) {
		// Passing null here clears the setting back to "not configured".
		this.maxConcurrentReaders = maxConcurrentReaders;

	}

	/**
	 * @param maxConcurrentReaders
	 *            the maxConcurrentReaders to set
	 */
	public void setMaxConcurrentReaders(int maxConcurrentReaders) {
		this.maxConcurrentReaders = new Integer(maxConcurrentReaders);
	}

	/**
	 * @return the maxReaderSemaphoreWaitTime
	 */
	Integer getMaxReaderSemaphoreWaitTime() {
		// This getter and the setters below are package-private, so only classes in this package
		// can read or change the value. Bean introspection only picks up public methods, so it
		// will not expose this property.
		return this.maxReaderSemaphoreWaitTime;
	}

	/**
	 * @param maxReaderSemaphoreWaitTime
	 *            the maxReaderSemaphoreWaitTime to set
	 */
	void setMaxReaderSemaphoreWaitTime(Integer maxReaderSemaphoreWaitTime) {
		// Null is accepted and returns the setting to the unset state.
		this.maxReaderSemaphoreWaitTime = maxReaderSemaphoreWaitTime;
	}

	/**
	 * @param maxReaderSemaphoreWaitTime
	 *            the maxReaderSemaphoreWaitTime to set
	 */
	void setMaxReaderSemaphoreWaitTime(int maxReaderSemaphoreWaitTime) {
		this.maxReaderSemaphoreWaitTime = new Integer(maxReaderSemaphoreWaitTime);
	}

	/**
	 * The logging accessors are package-private and have no public counterparts. Only code in this
	 * package can turn SDK logging on or point it at a config file.
	 */
	boolean isLoggingEnabled() {
		return this.loggingEnabled;
	}

	/**
	 * Only stores the flag. Nothing here starts or stops logging, and the flag is read only
	 * through isLoggingEnabled.
	 */
	void setLoggingEnabled(boolean loggingEnabled) {
		this.loggingEnabled = loggingEnabled;
	}

	String getLogConfigFile() {
		return this.logConfigFile;
	}

	/**
	 * Stored as given with no check that the path exists or is readable. Null is allowed and is
	 * the default.
	 */
	void setLogConfigFile(String logConfigFile) {
		this.logConfigFile = logConfigFile;
	}

	/**
	 * Output is a multi-line dump meant for logs or diagnostics. Every line after the first begins
	 * with a tab, and the first line starts with one too, so the whole block is indented when
	 * embedded in another message.
	 */
	@Override
	public String toString() {
		// Unset Integer settings and a null prefix or path are printed as the literal "null" by
		// string concatenation, so toString never throws on unset values.
		StringBuffer sb = new StringBuffer();
		sb.append("\tBuffer Size: " + this.getBufferSize() + "\n\t");
		sb.append("Timeout: " + this.getTimeout() + "\n\t");
		// The label says "Multicluster Failover", but the value printed is
		// enableMulticastFailOver. Search by the field name, not the label, when tracing this
		// output.
		sb.append("Multicluster Failover: " + this.getEnableMulticastFailOver() + "\n\t");
		sb.append("Default Collision Avoidance: " + this.getDefaultCollisionAvoidance() + "\n\t");
		sb.append("Prefetch Size: " + this.getPrefetchSize() + "\n\t");
		sb.append("Max Concurrent Readers: " + this.getMaxConcurrentReaders() + "\n\t");
		// The " ms" suffix is part of the label only. The value is printed as stored, with no unit
		// conversion here.
		sb.append("Max Reader Semaphore Wait Time: " + this.getMaxReaderSemaphoreWaitTime()
				+ " ms\n\t");
		sb.append("Max Connections: " + this.getMaxConnections() + "\n\t");
		sb.append("Retry Count: " + this.getRetryCount() + "\n\t");
		sb.append("Retry Sleep: " + this.getRetrySleep() + "\n\t");
		sb.append("Cluster Non Avail Time: " + this.getClusterNonAvailTime() + "\n\t");
		sb.append("Open Strategy: " + this.getOpenStrategy() + "\n\t");
		sb.append("Embedded Data Threshold: " + this.getEmbeddedDataThreshold() + "\n\t");
		sb.append("Multicluster Read Strategy: " + this.getMulticlusterReadStrategy() + "\n\t");
		sb.append("Multicluster Write Strategy: " + this.getMulticlusterWriteStrategy() + "\n\t");
		sb.append("Multicluster Exists Strategy: " + this.getMulticlusterExistsStrategy() + "\n\t");
		sb.append("Multicluster Delete Strategy: " + this.getMulticlusterDeleteStrategy() + "\n\t");
		sb.append("Multicluster Query Strategy: " + this.getMulticlusterQueryStrategy() + "\n\t");
		// The boolean flags always print true or false, never null, because they are primitives.
		sb.append("Dump Cclip to Temp File: " + this.isDumpRawCclipToTempFile() + "\n\t");
		sb.append("Blob Write Collision Avoidance Flag: " + this.getBlobWriteCollisionAvoidanceFlag()
				+ "\n\t");
		sb.append("Blob Read Ahead Size: " + this.getBlobReadAheadSize() + "\n\t");
		sb.append("Default Retention Pass Thru: " + this.isDefaultRetentionPassThru() + "\n\t");
		sb.append("Never Delete Clips Or Content: " + this.isNeverDeleteClipsOrContent() + "\n\t");
		sb.append("Audied Delete Prefix: " + this.getAudiedDeletePrefix() + "\n\t");
		sb.append("Logging enabled: " + this.isLoggingEnabled() + "\n\t");
		// The last entry has no trailing newline and tab, so callers can append their own
		// terminator without getting a blank indented line. Keep this entry last or move the
		// separator if fields are added after it.
		sb.append("Log config path: " + this.getLogConfigFile());
		// Produces an independent String from the buffer's current contents. Later changes to the
		// buffer would not affect it, and the buffer is discarded anyway.
		return new String(sb);
	}
}
