package com.fentanix.engine.sweep.handler;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.sweep.CmBackgroundSearch;
import com.fentanix.api.sweep.CmBulkMoveContentJob;
import com.fentanix.api.sweep.CmContentBackoutQueueSweep;
import com.fentanix.api.sweep.CmContentDeletionQueueSweep;
import com.fentanix.api.sweep.CmContentMigrationPolicy;
import com.fentanix.api.sweep.CmContentReplicationQueueSweep;
import com.fentanix.api.sweep.CmCustomQueueSweep;
import com.fentanix.api.sweep.CmCustomSweepJob;
import com.fentanix.api.sweep.CmCustomSweepPolicy;
import com.fentanix.api.sweep.CmDisposalPolicy;
import com.fentanix.api.sweep.CmRetentionUpdateJob;
import com.fentanix.api.sweep.CmRetentionUpdatePolicy;
import com.fentanix.api.sweep.CmThumbnailGenerationJob;
import com.fentanix.api.sweep.CmThumbnailRequestSweep;
import com.fentanix.engine.sweep.SweepConfiguration;

/**
 *  
 *  Simple static factory for creating a sweep handler.
 *
 * 
 */
public class SweepHandlerFactory
	{
	
	// static method to return a handler appropriate for the sweep class
	public static SweepHandlerBase getHandler( Object sweepObj, boolean useNullSweepHandler, SweepConfiguration config )
	{	
		SweepHandlerBase handler = null;
		
		// check to see if using null sweep handler
		if ( useNullSweepHandler )
			{
			// The null handler replaces all type dispatch. sweepObj is not examined on this path.
			handler = new NullSweepHandler();
			int permits = config.getNullSweepHandlerPermits();
			// Zero or negative permits leave the handler without a semaphore.
			if ( permits > 0 )
				{
				((NullSweepHandler)handler).useSemaphore( permits, "NullSweepHandler$" );
				}
			// return right here, no other handlers are used
			return handler;
			}

		// use a instanceof logic rather than class type, may need to override types	
		if ( sweepObj instanceof CmBulkMoveContentJob )
			{
			handler = new BulkMoveContentJobSweepHandler();
			}
		else if ( sweepObj instanceof CmThumbnailRequestSweep )
			{
			// Request sweeps and generation jobs share one handler class. The flag set here is
			// what distinguishes them.
			handler = new ThumbnailGenerationHandler();
			((ThumbnailGenerationHandler)handler).setThumbnailRequestSweepHandler(); //set thumbnail to  request sweep type			
			}
		else if ( sweepObj instanceof CmThumbnailGenerationJob )
			{
			handler = new ThumbnailGenerationHandler();
			}
		else if ( sweepObj instanceof CmDisposalPolicy )
			{		
			handler = new DisposalPolicySweepHandler();
			}
		else if ( sweepObj instanceof CmRetentionUpdatePolicy )
			{
			handler = new RetentionUpdateSweepHandler();
			}		
		else if ( sweepObj instanceof CmCustomQueueSweep )	// before CmSweepPolicy
			{
			handler = new CustomSweepHandler();
			}
		else if ( sweepObj instanceof CmCustomSweepJob )	// before CmSweepPolicy		
			{
			handler = new CustomSweepHandler();
			}
		else if ( sweepObj instanceof CmCustomSweepPolicy )
			{
			handler = new CustomSweepHandler();
			}
		else if ( sweepObj instanceof CmRetentionUpdateJob )
			{
			handler = new RetentionUpdateSweepHandler();
			}
		else if ( sweepObj instanceof CmContentMigrationPolicy )
			{
			// Content migration policies reuse the bulk move handler.
			handler = new BulkMoveContentJobSweepHandler();
			}
		else if ( sweepObj instanceof CmBackgroundSearch )
			{
			handler = new BackgroundSearchHandler();
			}
		else if ( sweepObj instanceof CmContentReplicationQueueSweep )
			{
			handler = new AdvancedReplicationHandler();
			}
		else if ( sweepObj instanceof CmContentDeletionQueueSweep )
			{
			handler = new AdvancedDeletionHandler();
			}
		else if ( sweepObj instanceof CmContentBackoutQueueSweep )
			{
			handler = new AdvancedBackoutHandler();
			}
	
		// ensure sweep handler object is created
		if ( handler == null )
			{
			// Unmatched types fail with the class name. A null sweepObj reaching here throws
			// NullPointerException instead.
			throw new EngineRuntimeException( ExceptionCode.E_CLASS_LOADING_ERROR, new Object[] { sweepObj.getClass().getName() } );
			}
		
		return handler;
		}
	} // end SweepHandlerFactory

// end of file
