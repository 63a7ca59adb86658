/*
 * Keeps one queue per batch-extractor factory name, created on first use and shared by all
 * callers, and wraps each request in a TextExtractQueueEntry for the queue of its factory. Every
 * lookup re-reads the text search configuration and applies its worker count, capacity and batch
 * size to that queue, so a configuration change affects later submissions. The queue map is
 * replaced by a copy under a lock rather than changed in place, so readers can use it without
 * locking.
 */
package com.fentanix.engine.cbr.spi;

import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.engine.cbr.TextBatchExtractor;
import com.fentanix.engine.cbr.preprocessor.AsyncQueueManager;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.gcd.ServerConfigHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;

public class TextExtractQueueManager extends AsyncQueueManager {
	
	String batchTextExtractorName;
	
	/**
	 * Read once at class load; the default is 300 seconds.
	 */
	protected static final int maxIdleTimeSec = ConfigValueLookup.getValueAsInt("com.fentanix.engine.cbr.textextract.maxIdleTimeSec", 5*60); // 5 minutes
    /**
     * Volatile because checkQueueConfig writes it from whichever thread submits, while submitWork
     * reads it for each new entry.
     */
    volatile int maxBatchSize = 1000;
	
	private TextExtractQueueManager(String batchTextExtractorName, int capacity, int maximumWorkers) {
		super(
				"Text Extraction Queue " + batchTextExtractorName, 
				"Text Extract " + batchTextExtractorName,
				capacity, 
				maximumWorkers, 
				maxIdleTimeSec);
		
		this.batchTextExtractorName = batchTextExtractorName;
	}
		
	/**
	 * Stops at the first handle the queue refuses and returns false, leaving earlier handles
	 * submitted; an empty list returns true.
	 */
	public static boolean submitWork(ArrayList<IndexHandle.ContentHandle> contentHandles, CSEIndexProcessor processor, CountDownLatch latch) {
		Iterator<IndexHandle.ContentHandle> iter = contentHandles.iterator();
		while (iter.hasNext()) {
			IndexHandle.ContentHandle ch = iter.next();
			if (submitWork(ch, processor, latch) == false) {
				return false;
			}
		}
		return true;
	}
	
	public static boolean submitWork(TextExtractRequest req, CSEIndexProcessor processor, CountDownLatch latch) {
		String factoryName = TextBatchExtractor.getFactoryName(req);
		TextExtractQueueManager qm = getTextExtractManager(factoryName);
		// The entry captures the batch size current at submit time, after checkQueueConfig has run
		// in the lookup.
		TextExtractQueueEntry texqe = new TextExtractQueueEntry(factoryName, req, processor, qm.maxBatchSize);

		if (qm.submitWork(texqe, latch) == false) {
			return false;
		}
		return true;
	}
	
	private static Object sync = new Object();
	private static volatile HashMap<String, TextExtractQueueManager> queueManagers = new HashMap<String, TextExtractQueueManager>();
	
	/**
	 * Double-checked lookup: an unlocked read first, then a second read under sync before
	 * creating; the new map is published through the volatile field, so a reader sees either the
	 * old map or the complete new one.
	 */
	private static TextExtractQueueManager getTextExtractManager(String factoryName) {
		
		TextExtractQueueManager ret = queueManagers.get(factoryName);
		if (ret == null) {
			synchronized (sync) {
				ret = queueManagers.get(factoryName);
				if (ret == null) {
					// The extractor is created with a null processor only to get its name for the
					// queue, which is stored under factoryName.
					TextBatchExtractor te = TextBatchExtractor.factoryCreateInstance(factoryName, null);
					// These starting values are replaced by checkQueueConfig on the same call.
					ret = new TextExtractQueueManager(te.getExtractorName(), 8000 /*capacity*/, 8 /*max work */);
					HashMap<String, TextExtractQueueManager> copy = new HashMap<String, TextExtractQueueManager>(queueManagers);
					copy.put(factoryName, ret);
					queueManagers = copy;
				}
			}
		}
		
		checkQueueConfig(ret);
		
		return ret;
	}

	/**
	 * Without a configuration object the defaults are 8 workers and capacity 8000, and
	 * maxBatchSize is left unchanged.
	 */
	private static void checkQueueConfig(TextExtractQueueManager preprocessingQueue) {
		
		int newMaxWorkers = 8;
		int newCapacity = 8000;
		
		GCDObject cmTextSearchConfig = ServerConfigHelper.getConfigObject(GCDObjectType.TEXT_SEARCH_CONFIGURATION);
		if (cmTextSearchConfig != null) {
			newMaxWorkers = cmTextSearchConfig.getIntegerValue(GCDAttributeId.TOTAL_TEXT_FILTERS_ALLOWED, 0, 8);
			
			int maxBatchSize = cmTextSearchConfig.getIntegerValue(GCDAttributeId.MAX_BATCH_SIZE, 0, 1000);
			// The batch size applies at once, but capacity changes only through setNextCapacity.
			preprocessingQueue.maxBatchSize = maxBatchSize;
            
			int threadCount = cmTextSearchConfig.getIntegerValue(GCDAttributeId.THREAD_COUNT, 0, 8);
			
			//Capacity is maxBatchSize * threadCount
			newCapacity = maxBatchSize * threadCount;
		}
		
		// Read before any change so the logging decision reflects the queue's state before this
		// call.
		boolean isWaitingForQueueSizeChange = preprocessingQueue.isWaitingForQueueSizeChange();
		int prevMaxWorkers = preprocessingQueue.getMaximumWorkers();
		int prevCapacity = preprocessingQueue.getCurrentCapacity();
		
		if (prevMaxWorkers != newMaxWorkers) {
			preprocessingQueue.setMaximumWorkers(newMaxWorkers);
		}
		
		if (prevCapacity != newCapacity) {
			preprocessingQueue.setNextCapacity(newCapacity);
		}
		
		//Only log the new values if the queue is not waiting to adopt them
		if (isWaitingForQueueSizeChange == false) {
			if (prevMaxWorkers != newMaxWorkers || prevCapacity != newCapacity) {
				logger.info("Text Extraction queue " + preprocessingQueue.batchTextExtractorName + " configuration; " +
						"prevMaxWorkers=" + prevMaxWorkers + " newMaxWorkers=" + newMaxWorkers + " prevCapacity=" + prevCapacity + " newCapacity=" + newCapacity);
			}
		}
	}

}
