/*
 * Holds the settings of one filesystem storage device. initialize reads the root directory path
 * and the upper and lower directory counts from the device's properties. It then looks up
 * system-wide settings for the transfer buffer size, existence check, hash factor and file
 * distribution flag, passing each field's current value as the default. Until initialize runs,
 * every field keeps its initial value; toString renders them all for detail tracing.
 */
package com.fentanix.engine.content.handlers.filesystem;

import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.property.Properties;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.IndependentObjectImpl;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

public class Configuration {

	    private static final Logger logger =
	        Logger.getLogger(Configuration.class, SubSystem.ContentStorage);

	      private static final String clsnm = "Configuration.";

	    protected Id objectId = null;
	    protected String rootDirectory = null;
	    /**
	     * FilesystemHandler.getLocation takes the hash sequence modulo this count, and the content
	     * Id's byte sum modulo bottomNodes, to choose a content file's directory pair.
	     */
	    protected int topNodes = 0;
	    protected int bottomNodes = 0;
	    /**
	     * 256 * 1024 = 262144 bytes, used when no system setting overrides it.
	     */
	    protected int transferBufferSize = 256 * 1024;  // 256K default buffer
	    protected boolean checkExistingOnUpload = false;
	    /**
	     * Zero until initialize loads the system setting.
	     */
	    protected long hashSequenceFactor = 0;
	    protected boolean recordFileDistribution = false;

	  private static final String N_RootDirectory = "RootDirectoryPath";
	  private static final String N_TopNodes = "UpperDirectoryCount";
	  private static final String N_BottomNodes = "LowerDirectoryCount";

	  public void initialize(IndependentObject storageDevice)
	  {
	        // Checked once so that the start and end traces of one call agree.
	        boolean lg = logger.isDetailTraceEnabled();
	        if (lg)
	          logger.traceDetail(clsnm + "initialize");

	        Properties p = storageDevice.getProperties();

	        // The cast requires the device to be an IndependentObjectImpl; any other
	        // implementation throws ClassCastException here.
	        objectId = ((IndependentObjectImpl)storageDevice).getObjectId();
	        rootDirectory = p.getStringValue(N_RootDirectory);
	        topNodes = p.getInteger32Value(N_TopNodes);
	        bottomNodes = p.getInteger32Value(N_BottomNodes);
	        // get system configuration setting overrides, these apply to all storage devices
	        transferBufferSize = ConfigValueLookup.getValueAsInt("Advanced.FileSystem.TransferBufferSize", transferBufferSize);
	        checkExistingOnUpload = ConfigValueLookup.getValueAsBoolean("Advanced.FileSystem.EnableExistenceCheck", checkExistingOnUpload);
	        hashSequenceFactor = ConfigValueLookup.getValueAsLong("Advanced.FileSystem.HashFactor",
	        		hashSequenceFactor);
	        recordFileDistribution = ConfigValueLookup.getValueAsBoolean("Advanced.FileSystem.RecordFileDistribution",
	        		recordFileDistribution);
	        // log entire configuration
	        if (lg)
	          logger.traceDetail(this.toString());	        
	  }
	  
	  // debugging aid
	  @Override
	  public String toString()
	  {
	    StringBuilder sb = new StringBuilder();
	    sb.append("Configuration.objectId=");
	    sb.append(objectId);
	    sb.append(", ");
	    sb.append(N_RootDirectory);
	    sb.append("=");
	    sb.append(rootDirectory);
	    sb.append(", ");
	    sb.append(N_TopNodes);
	    sb.append("=");
	    sb.append(topNodes);
	    sb.append(",");
	    sb.append(N_BottomNodes);
	    sb.append("=");
	    sb.append(bottomNodes);
	    sb.append(", transferBufferSize=");
	    sb.append(transferBufferSize);
	    sb.append(", checkExistingOnUpload=");
	    sb.append(checkExistingOnUpload);
	    sb.append(", hashSequenceFactor=");
	    sb.append(hashSequenceFactor);
	    sb.append(", recordFileDistribution=");
	    sb.append(recordFileDistribution);	    
	    return sb.toString();
	  }
}
