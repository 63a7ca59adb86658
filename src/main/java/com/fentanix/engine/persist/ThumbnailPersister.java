package com.fentanix.engine.persist;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.constants.SecurityPropagation;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.engine.dbpersist.DBStatementUpdateOrInsert;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.security.AccessManager;
import com.fentanix.engine.security.CompactObjectId;
import com.fentanix.engine.security.SecurityServer;

public class ThumbnailPersister extends ReplicablePersister
{
	/**
	 * Read once when the class loads. It defaults to false, so by default the sweep handler cannot
	 * replace a user-supplied thumbnail.
	 */
	private static final boolean overwriteUserSuppliedThumbnails = 
		ConfigValueLookup.getValueAsBoolean("com.fentanix.thumbnail.overwriteUserSuppliedThumbnails", false);

	/**
	 * Hidden property the generation handler sets on its update. Its integer value is compared
	 * with fromRequestSweepHandler.
	 */
	private static final String propThumbnailGenerationHandler = "@ThumbnailGenerationHandler";
	// Handler value identifying the sweep based thumbnail generation handler
	private static final int fromRequestSweepHandler = 11256099;
	
	protected void preExecuteChange()
    {
        if (executeChangeOp == ExecuteChangeOperation.CREATE || executeChangeOp == ExecuteChangeOperation.UPDATE)
        {
            PropertyImpl dirtyImageProp = (PropertyImpl)obj.getDirtyPropertyWithValueSet("Image");
            if (dirtyImageProp != null)
            {
            	byte[] image = dirtyImageProp.getBinaryValue();
            	// A null image leaves ImageByteCount unchanged.
            	if (image != null)
            	{
            		// Set to the byte length of the new image; for example, a 2048-byte image
            		// gives 2048.
            		obj.getPropertiesImpl().putValue("ImageByteCount", image.length);
            	}
            }

            // By default the thumbnail generation handler may not overwrite
            //  a user supplied thumbnail; in that case throw.
            if (executeChangeOp == ExecuteChangeOperation.UPDATE
          		 && !overwriteUserSuppliedThumbnails)            		  
            {
            	// Evaluated on every update while overwriting is disabled, which also removes the
            	// hidden property.
            	boolean isFromSweepHandler = isFromSweepHandler();
            	
            	// Whether the existing thumbnail was system generated comes from
            	// the preloadedObject 
                boolean prevIsSystemGenerated = 
                	preloadedObject.getProperties().getBooleanValue("IsSystemGenerated");

                // The generation handler may not replace a user-supplied thumbnail
                if (!prevIsSystemGenerated && isFromSweepHandler)
                {
                	// Updates that are not from the sweep handler, or that replace a
                	// system-generated thumbnail, pass.
                	throw new EngineRuntimeException(
                            ExceptionCode.E_CONSTRAINT_VIOLATED,
                            null,
                            ExceptionContext.PERSIST_CANT_UPDATE_USER_THUMBNAILS,
                            null);
                }
            }
        }
        
        super.preExecuteChange();
    }
    
	/**
	 * Determine if the update is coming from the TGH (thumbnail generation handler). 
	 * The TGH is indicated via a hidden property on the update.
	 * @return true - update is from the TGH
	 */
	private boolean isFromSweepHandler()
	{
		// The hidden property is removed from the cache
		PropertyImpl propTGH = (PropertyImpl) obj.getDirtyPropertyWithValueSet(propThumbnailGenerationHandler);
		if (propTGH != null)
		{
			// The marker is removed after it is read, so it is consumed by this check.
			obj.getProperties().removeFromCache(propThumbnailGenerationHandler);
			// Any other handler value counts as not from the sweep handler.
			return propTGH.getInteger32Value().equals(fromRequestSweepHandler);
		}

		return false;
	}
        
    /**
     * This override of the superclass supplies zero for the security_id column in
     * the database.  Thumbnails are not directly secured; their security comes
     * from the input document.
     */
	protected void applyNewSecurity(DBStatementUpdateOrInsert sql)
    {
		sql.addInsertOrUpdateValue("security_id", ObjectStoreCache.zeroId);
	}
	
    /**
	 * Need to override this as Thumbnail uses the "InputDocument" property 
	 * to identify the document to thumbnail.
	 */
	public void preChangeSecurity()
	{
		// We don't carry reference object to hand off - only the id in an 
		// object reference
		PropertyImpl inputDoc = (PropertyImpl) obj.getPropertyWithValueSet("InputDocument");
		if (inputDoc != null)
		{
			// Only the referenced id is available; security is looked up from it with proxy
			// propagation.
			ObjectReferenceBase orb = inputDoc.getObjectReference();
			CompactObjectId coid = new CompactObjectId(orb);
			AccessManager security = SecurityServer.getObjectSecurity(coid, SecurityPropagation.PROPAGATION_PROXY);
	        if (security != null)
	        {
	            effectiveAccess = security.getEffectiveAccess();
	        }
	        else
	        {
	        	// With no security found for the input document, no access is granted.
	        	effectiveAccess = 0;
	        }
		}
		else
		{
            // A thumbnail cannot be secured without an input document, so the value is required.
            throw new EngineRuntimeException(
                    ExceptionCode.E_REQUIRED_VALUE_ABSENT,
                    null,
                    ExceptionContext.PERSIST_PROP_VALUE_NOT_SET,
                    new Object[] { "InputDocument" });
		}
    }
}
