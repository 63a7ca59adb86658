package com.fentanix.engine.persist;

import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.core.ContentReference;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.engine.queueitem.classloader.CodeModuleCache;

/**
 * Persister for CodeModule objects; rejects content references and clears the cached module on delete.
 */
public class CodeModulePersister extends VersionablePersister
{

    /*
     * (non-Javadoc)
     * @see com.fentanix.engine.persist.VersionablePersister#preExecuteChange()
     */
    @Override
    protected void preExecuteChange()
    {
        // The versionable checks run before the content reference check.
        super.preExecuteChange();

        // Make sure the ContentElements property does not contain a ContentReference
        // ContentReference is not supported for CodeModule.
        if (ExecuteChangeOperation.DELETE != this.executeChangeOp)
        {
            // Create and update only. The check is skipped when ContentElements is absent or null.
            if (this.obj.getProperties().isPropertyPresent("ContentElements"))
            {
                Property prop = this.obj.getProperty("ContentElements");
                if (prop.getObjectValue() != null)
                {
                    ContentElementList cel = (ContentElementList)prop.getObjectValue();
                    // Any single ContentReference element rejects the whole change.
                    for (int i = 0; i < cel.size(); i++)
                    {
                        if (cel.get(i) instanceof ContentReference)
                        {
                            throw new EngineRuntimeException(ExceptionCode.EVENT_CM_CONTENTREFERENCE_NOT_ALLOWED);
                        }
                    }
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.fentanix.engine.persist.VersionablePersister#postExecuteChange()
     */
    @Override
    protected void postExecuteChange()
    {
        // The cache is cleared only after the superclass has finished its delete handling.
        super.postExecuteChange();

        // If this is a delete operation, remove the cached CodeModule.
        if (this.executeChangeOp == ExecuteChangeOperation.DELETE)
        {
            // Id may not have been fetched for a delete. It is fetched so the cache entry can be
            // found.
            if (false ==  this.obj.getProperties().isPropertyPresent("Id"))
            {
                ((IndependentObject)this.obj).fetchProperties(new String[]{ "Id" });
            }
            Id cmId = this.obj.getProperties().getIdValue("Id");
            // Cached modules are keyed by object store id and code module id.
            CodeModuleCache.removeCache(this.getObjectStoreId(),cmId);
        }
    }

}
