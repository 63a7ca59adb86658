/*
 * Runs text extraction for one request together with any entries the queue merged into it, all
 * through the batch extractor named when the entry was built. executeWork gathers the requests,
 * runs the extractor and adds its extraction count and time to this entry's totals. It then runs
 * extraction again on any new content the extractor reports, grouped by factory name, until a
 * round yields none. Two entries are equal when they share the same processor instance and request
 * target id. A failure passed to setException is also recorded on the request as a retry.
 */
package com.fentanix.engine.cbr.spi;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.apiimpl.exception.Exceptions;
import com.fentanix.engine.cbr.TextBatchExtractor;
import com.fentanix.engine.cbr.preprocessor.AsyncQueueEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class TextExtractQueueEntry extends AsyncQueueEntry {
	String batchTextExtractorName;
	TextExtractRequest request;
	CSEIndexProcessor processor;
	
	//statistics
	long totalTextExtractions = 0;
	/**
	 * Both totals build up across every recursive round of executeTextExtraction and are never
	 * reset.
	 */
	long totalTextExtractionTime = 0;

	/**
	 * Batch size supplied by the queue manager when the entry is submitted.
	 */
	int maxMergeSize = 0;
	
	public TextExtractQueueEntry(String batchTextExtractorName, TextExtractRequest request, CSEIndexProcessor processor, int maxMergeSize) {
		this.batchTextExtractorName = batchTextExtractorName;
		this.request = request;
		this.processor = processor;
		this.maxMergeSize = maxMergeSize;
	}
	
	@Override
	public String getName() {
		return super.getName() + "." + getTextExtractorName();
	}
	
	public String getTextExtractorName() {
		return batchTextExtractorName;
	}
	
	public TextExtractRequest getRequest() {
		return this.request;
	}
	
	public long getTotalTextExtractions() {
		return totalTextExtractions;
	}

	public long getTotalTextExtractionTime() {
		return totalTextExtractionTime;
	}

	@Override
	public int getMaximumMergeSize() {
		// getRequestHandles puts this entry's own request ahead of the merged ones, so one slot is
		// kept for it; a batch size of 1000 gives 999 merged entries plus this one.
		return this.maxMergeSize-1;
	}
	
	/**
	 * The result always has at least one element, this entry's request, even when the merged list
	 * is null; each merged entry is cast to TextExtractQueueEntry, so any other entry type would
	 * throw ClassCastException.
	 */
	private ArrayList<TextExtractRequest> getRequestHandles() {
		ArrayList<TextExtractRequest> res = new ArrayList<TextExtractRequest>();
		res.add(request);
		ArrayList<AsyncQueueEntry> requests = getMergedRequests();
		if (requests != null) {
			Iterator<AsyncQueueEntry> iter = requests.iterator();
			while (iter.hasNext()) {
				TextExtractQueueEntry qe = (TextExtractQueueEntry)iter.next();
				res.add(qe.request);
			}
		}
		return res;
	}

	
	@Override
	public void executeWork() {
		HashMap<String, ArrayList<TextExtractRequest>> extractors = new HashMap<String, ArrayList<TextExtractRequest>>();
		// The first round sends every request, merged ones included, to this entry's own
		// extractor.
		extractors.put(batchTextExtractorName, getRequestHandles());
		executeTextExtraction(extractors);
	}
	
	/**
	 * Each round creates a new extractor per factory key and collects that extractor's new content
	 * into newExtractions, then recurses on that map; the recursion ends once no extractor returns
	 * content that needs filtering.
	 */
	private void executeTextExtraction(HashMap<String, ArrayList<TextExtractRequest>> extractors) {
		
		HashMap<String, ArrayList<TextExtractRequest>> newExtractions = new HashMap<String, ArrayList<TextExtractRequest>>();
		
		//iterate over the map of extractors to work against
		Set<Map.Entry<String, ArrayList<TextExtractRequest>>> es = extractors.entrySet();
		Iterator<Map.Entry<String, ArrayList<TextExtractRequest>>> iter = es.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, ArrayList<TextExtractRequest>> ent = iter.next();
			String factoryName = ent.getKey();
			ArrayList<TextExtractRequest> chList = ent.getValue();
			TextBatchExtractor te = TextBatchExtractor.factoryCreateInstance(factoryName, processor);
			te.execute(chList);
			totalTextExtractions = totalTextExtractions + te.getTotalTextExtractions();
			totalTextExtractionTime = totalTextExtractionTime + te.getTextExtractionTime();
			
			//Check for new content objects
			ArrayList<TextExtractRequest> newchList = te.getNewContent();
			// A null or empty list means this extractor produced nothing further to process.
			if (newchList != null && !newchList.isEmpty()) {
				organizeContentHandles(newExtractions, newchList);
			}
		}
		
		if (newExtractions.isEmpty() == false) {
			//Process new extractions
			executeTextExtraction(newExtractions);
		}
	}
	
	/**
	 * Skips requests whose requiresFiltering is false and groups the rest by factory name,
	 * creating each list on first use; for example r1 and r2 under factory A and r3 under B give
	 * {A=[r1, r2], B=[r3]}.
	 */
	private void organizeContentHandles(HashMap<String, ArrayList<TextExtractRequest>> extractors, ArrayList<TextExtractRequest> contentHandles) {
		
		Iterator<TextExtractRequest> iter = contentHandles.iterator();
		while(iter.hasNext()) {
			TextExtractRequest ch = iter.next();
			if(ch.requiresFiltering()==false){
				continue;
			}
			
			String factoryName = TextBatchExtractor.getFactoryName(ch);
			ArrayList<TextExtractRequest> chList = extractors.get(factoryName);
			if (chList == null) {
				chList = new ArrayList<TextExtractRequest>();
				extractors.put(factoryName, chList);
			}
			chList.add(ch);
		}
	}

	/**
	 * The instanceof check also returns false for null; processors are compared by reference,
	 * target ids by equals.
	 */
	public boolean equals(Object o) {
		if (o == this) 
			return true;

		//Need to specify to which index this request applies to
		if (!(o instanceof TextExtractQueueEntry)) 
			return false;
        TextExtractQueueEntry other = (TextExtractQueueEntry)o;
        
        if (this.processor != other.processor) {
        	return false;
        }
        
        return this.request.getTargetId().equals(other.request.getTargetId());
    } 

    /**
     * Built from the same two fields that equals compares, so entries that are equal give the same
     * hash; a null request target id would throw here.
     */
    public int hashCode() {
        int result = 17;
        result = 37*result + this.request.getTargetId().hashCode();
        result = 37*result + this.processor.hashCode();
        return result;
    }
    
    @Override
    public void setException(EngineRuntimeException ere) {
    	super.setException(ere);
		// Only this entry's own request is marked for retry, with status 1 and the printed stack
		// trace.
		request.retryFailure(1, Exceptions.printStackTrace(ere));
	}

}
