/*
 * Sample adaptor that overrides the creation and retention hooks of BaseFileAdaptor. Before a
 * content file is written, preCreate removes any existing file at that path and its retention
 * companion, named by appending RET. commitToWORM and alterRetention both route to
 * updateRetentionFile, which only traces, and underRetention reports no retention, so
 * FilesysHandler never refuses to delete what this adaptor stores.
 */
package com.fentanix.engine.content.fcprovider.handlers.filesystem;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.File;
import java.util.Date;
import java.util.Map;

public class SampleFileAdaptor extends BaseFileAdaptor {
    private static final String clsnm = "SampleFileAdaptor-";
    private static final Logger logger = Logger.getLogger(FilesysHandler.class, 
    		SubSystem.FixedContentProvider);

    private static final boolean performanceTestMode = false;
    
    public SampleFileAdaptor(Configuration params) {
    	super(params);
    }

	@Override
	public int preCreate(String path, Id migration, File sourceContent, int seqNumber, Date retentionDate) {
    	    logger.traceDetail(clsnm + "preCreate");
    	    	    
    	    // Check for a content file.
    	    File f = new File(path);
    	    if (f.exists()) {
    		logger.traceDetail(clsnm + "file already exists, will delete and recreate: " + path);
    		f.delete();
    	    }

    	    // Check for a retention file.
    	    String retentionPath = path + "RET";
    	    File rf = new File(retentionPath);
    	    if (rf.exists()) {
    		logger.traceDetail(clsnm + "retention file exists, will delete and recreate: " + retentionPath);
    		rf.delete();
    	    }
    	    return 2;
    	}

    	@Override
    	public void commitToWORM(String path, Date retentionDate) {
    	    logger.traceDetail(clsnm + "commitToWORM");
    	    updateRetentionFile(path + "RET", retentionDate);
    	}

    	@Override
    	public Date underRetention(Map<String, Object> identity) {
    	    logger.traceDetail(clsnm + "underRetention");
    		return null;
    	}

    	@Override
    	public void alterRetention(Map<String, Object> identity, Date retentionDate) {
    	    logger.traceDetail(clsnm + "alterRetention");
    	    
    	    // Update the retention file of each content element.
    	    String rootFname = (String)identity.get("ContentRootName");
    	    int[] location = (int[])identity.get("ContentLocation");
    	    int[] seqNumbers = (int[])identity.get("System$ElementSequenceNumbers");
    	    for (int i = 0; i < seqNumbers.length; i++) {
    	        String path = helper.getFilepath(params.rootDirectory, location, 
    	                rootFname, seqNumbers[i], params.directoryPrefix);
    	        updateRetentionFile(path + "RET", retentionDate);
    	    }
    	}
    	
    	private void updateRetentionFile(String path, Date retentionDate) {
    	    // Placeholder, this sample only traces the call.
    	    logger.traceDetail(clsnm + "updateRetentionFile");
    	}
}
