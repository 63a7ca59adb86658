/*
 * Checks thumbnail request queue entries before they are saved. The base queue-entry checks always
 * run first. A create is then refused unless the thumbnail add-on is installed in the object store
 * and the caller may create CmThumbnail instances; other operations get only the base checks.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.constants.SystemAddOnId;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.retrieve.AddOnInstallationRecordRetriever;

public class ThumbnailRequestPersister extends AbstractQueueEntryPersister
{
	protected void preExecuteChange()
	{
		// Do the underlying AQE validation
		super.preExecuteChange();

		if (this.executeChangeOp == ExecuteChangeOperation.CREATE)
		{
			// The add-on test comes first, so a missing add-on raises a constraint violation
			// before any permission check is made.
			if (! AddOnInstallationRecordRetriever.isAddOnInstalled(getOSCache().getObjectStoreId(), SystemAddOnId.THUMBNAIL_EXTENSIONS))
			{
				throw new EngineRuntimeException(
						ExceptionCode.E_CONSTRAINT_VIOLATED,
						null,
						ExceptionContext.E_THUMBNAIL_REQUIRES_ADDON,
						null );
			}
			
		    // Permission is checked against the CmThumbnail class, not the request's own class.
		    ClassInfo thumbCi = getOSCache().getClassInfo("CmThumbnail");
			checkCreateInstancePermission(thumbCi);
		}
	}
}
