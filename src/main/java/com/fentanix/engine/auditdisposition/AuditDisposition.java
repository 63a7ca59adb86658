package com.fentanix.engine.auditdisposition;

import com.fentanix.api.admin.CmAuditDispositionPolicy;
import com.fentanix.api.collection.CmAuditDispositionPolicySet;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.UpdatingBatch;
import com.fentanix.api.events.Event;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EventImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.apiimpl.perflog.Perflog;
import com.fentanix.apiimpl.query.parser.SimpleNode;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDListener;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.gcd.ServerConfigHelper;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.queueitem.FilterProcessor;
import com.fentanix.engine.retrieve.ObjectStoreClassRetriever;
import com.fentanix.engine.tasks.ScheduledObjectStoreTask;
import com.fentanix.engine.util.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Scheduled server task that deletes audit entries matching the object store's
 * audit disposition policies.
 */
public class AuditDisposition extends ScheduledObjectStoreTask
{
    /**
     * Highest audit_sequence read so far; entries at or below it are skipped. Persisted as
     * audit_disp_restart in DDState, and 0 means start from the lowest sequence.
     */
    private double restart;

    private Id osid;

    /**
     * Set when a pass stopped with more entries possibly left. It makes unitOfWork reschedule
     * after 200 ms instead of waitInterval.
     */
    private boolean bMorePending = false;

	/**
	 * total and fails accumulate across passes and are reset only after a full sweep has been
	 * logged.
	 */
	private long total = 0;

	private long fails = 0;

    private static Logger logger = Logger.getLogger(AuditDisposition.class, SubSystem.AuditDisposition);

	private static Perflog perfLogger = Perflog.Instance();


    // Configuration parameters retrieved from SC_AuditingConfiguration

	private static int querySize;

	private static int batchSize;

    private static int leaseDuration;

    private static int waitInterval;

	private static Id auditDispositionConfigId = null;

	private static long auditDispositionConfigEpoch = -1;

	private static GCDListener gcdListener;
	/**
	 * The listener is registered before the first load, so later GCD changes reach onGCDUpdated.
	 */
	static
	{
		gcdListener = new AuditDispositionGCDListener();
		GCD.addListener(DomainContext.getMaster(), gcdListener);
		onGCDUpdated();
	}

    public AuditDisposition()
    {
        // set enabled and timeslots GCD parameters
        setGCDParameterForEnabledCheck(GCDObjectType.AUDITING_CONFIGURATION, GCDAttributeId.AUDIT_DISPOSITION_ENABLED);
    	setTimeslotConfig(GCDObjectType.TIMESLOTS_COLLECTION);
    }

    protected Logger getLogger()
    {
        return logger;
    }

    protected String getName(Id objectStoreDoc, String objectStoreName)
    {
        return "AuditDisposition: " + objectStoreName + " - " + objectStoreDoc;
    }

	/**
	* Load the audit-disposition-related values from the audit configuration GCD object.
	* Nothing is reloaded if the config object and its epoch are unchanged.  If the
	* config object is missing, the parameters are reset to their default values.
	*/
	private static void onGCDUpdated()
	{
		GCDObject adc = getAuditDispositionConfigObject();

		// shortcut if the GCD hasn't changed
		if (adc == null) {
			// With no config object and nothing cached, the fields are left as they are. If a
			// config object was cached earlier, control falls through with adc null, so every
			// value below takes its default.
			if (auditDispositionConfigId == null) {
				// The GCD doesn't contain the config object -- use the defaults.
				return;	
			}
			auditDispositionConfigId = null;
			auditDispositionConfigEpoch = -1;
		}
		else if ((auditDispositionConfigId != null) && 
				 (adc.getId().equals(auditDispositionConfigId)) &&
				 (adc.getEpoch() == auditDispositionConfigEpoch)) {
			// have the values for the current config collection
			return;
		} else {
			// Cache the current config and epoch.
			auditDispositionConfigId = adc.getId();	
			auditDispositionConfigEpoch = adc.getEpoch();	
		}

		// Values are in seconds where they are times. waitInterval is converted to milliseconds by
		// unitOfWork and leaseDuration to minutes by ObtainLease.
		querySize = getGCDValue(adc, GCDAttributeId.AUDIT_DISPOSITION_QUERY_SIZE,
								1000);
		batchSize = getGCDValue(adc, GCDAttributeId.AUDIT_DISPOSITION_BATCH_SIZE,
								100);
		waitInterval = getGCDValue(adc, GCDAttributeId.AUDIT_DISPOSITION_WAIT_INTERVAL,
								   300);
		leaseDuration = getGCDValue(adc, GCDAttributeId.LEASE_DURATION,
									7200);
	}

	/** 
	* Retrieves the AuditDispositionConfig GCD object, the one object of type
	* SC_AuditingConfiguration.
	*
	* @return the GCDObject of type SC_AuditingConfiguration, if the GCD
	*  contains one, otherwise return null.
	*/
	private static GCDObject getAuditDispositionConfigObject()
	{
        GCDObject adc;
		try {
			adc = ServerConfigHelper.getConfigObject(
					GCDObjectType.AUDITING_CONFIGURATION);
		} catch (Throwable t) {
			logger.error(
				"Server threw exception while loading audit configuration object: " + 
				t.getMessage());
			adc = null;
		}
		return adc;
	}

	/**
	* Retrieve an Integer value from the object, returning the default value if the
	* stored value is not present.
	*
	* @param adc Audit disposition configuration GCD object.  It can be null.
	* @param attrId attribute to retrieve.
	* @param defValue default value to return if the stored value is null.
	*/
	private static int getGCDValue(GCDObject adc, GCDAttributeId attrId, int defValue)
	{
		// A null adc or a missing attribute both yield defValue.
		Integer value = (adc != null) ? adc.getValue(attrId, (Integer) null) : null;
		if (null == value) {
			return defValue;
		}
		return value.intValue();
	}

	//
	//  Main processing
	//

    /**
    This method is called at the scheduled interval when the task is in service
    */
	public long unitOfWork(Id objectStoreId, GCDObject auditServerConfig)
	{
		long t1 = System.currentTimeMillis();

		// ObtainLease, ReleaseLease and QueryEligibleEntries all use osid, so it must be set
		// before they run.
		osid = objectStoreId;
		boolean leaseHeld = false;

		try
		{
            // include only the properties needed here
            PropertyFilter pf = new PropertyFilter();
			pf.addIncludeProperty(1, null, null, "AuditDispositionPolicies", null);
			pf.addIncludeProperty(1, null, null, "Domain", null);
			pf.addIncludeProperty(1, null, null, "SymbolicName", null);
			// DispositionRule and CompletionWaitInterval are read from the policy objects rather
			// than the object store, hence the greater depth.
			pf.addIncludeProperty(3, null, null, "DispositionRule", null);
			pf.addIncludeProperty(3, null, null, "CompletionWaitInterval", null);

            GlobalIdentity giOS = new GlobalIdentity("ObjectStore", objectStoreId);
            ObjectStoreImpl objOS = (ObjectStoreImpl) ObjectStoreClassRetriever.getObject(giOS, pf, null, null, false, false);

			CmAuditDispositionPolicySet adps = objOS.get_AuditDispositionPolicies();

			// With no policies the lease is never taken and restart is left as it is.
			if (!adps.isEmpty())
			{
				// Check to see if we hold a valid lease for this table.
				if (ObtainLease())
				{
					leaseHeld = true;
					// -1 marks "not yet set". It ends as the smallest CompletionWaitInterval
					// across policies; for example, policies of 600 and 3600 give 600. If no event
					// is read, it stays -1 and ReleaseLease takes its non-waiting branch.
					int cwi = -1;
					int currBatch = 0;
					int batchStartRow = 0;
					boolean batchToggle = true;
					UpdatingBatch batch = UpdatingBatch.createUpdatingBatchInstance(objOS.get_Domain(), RefreshMode.NO_REFRESH);
					ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(objectStoreId);

					// get the list of eligible event ids to be disposed
					List<Id> eList = QueryEligibleEntries();
					// Declared outside the loop because the sweep-complete test below reads its
					// final value.
					int rowcount=0;
					HashSet<Id> disposedEventIds = new HashSet<Id>();
					HashSet<Id> batchedEventIds = new HashSet<Id>();

					// iterate through audit entries
					for( ; rowcount < eList.size() ; rowcount++ )
					{
						Event ev = (Event)objOS.fetchObject("Event", eList.get(rowcount), null);

						// get event type info
						ClassInfo ci = osc.getClassInfo(ev.getClassName());

                		// apply all policies to each audit entry
						Iterator<CmAuditDispositionPolicy> i = adps.iterator();
						// Every policy is tried against each event. The two id sets stop an event
						// deleted by one policy from being deleted again by a later one.
						while(i.hasNext())
						{
							boolean disposeEvent = true;

							CmAuditDispositionPolicy adp = i.next();
							String dispRule = adp.get_DispositionRule();
							int wi = adp.get_CompletionWaitInterval();

							// take the smallest wait interval value
							if (cwi < 0 || wi < cwi)
							{
								cwi = wi;
							}

							// dispose only entries not in the disposed list or waiting to be disposed
							// into the database
							if (disposedEventIds.contains(ev.get_Id()) || 
								batchedEventIds.contains(ev.get_Id()))
							{
								disposeEvent = false;
							}

							// only dispose audit events for which the disposition rule evaluates true
							if (disposeEvent && dispRule != null && dispRule.trim().length() > 0)
							{
								disposeEvent = false;
								FilterProcessor fp = new FilterProcessor(dispRule, osc, ci, true);
								SimpleNode wp = null;
								try
								{
									// If the rule cannot be verified against this event's class,
									// wp stays null and this policy keeps the event.
									wp = FilterProcessor.verifyFilter(osc, ci, dispRule, true);
								}
								catch(EngineRuntimeException ere)
								{
									if (logger.isDetailTraceEnabled())
									{
										String osName = objOS.get_SymbolicName();
										logger.traceDetail("AuditDisposition("+osName+") encountered exception '" + ere.getExceptionCode().getKey() +
											"' on event '" + ci.getSymbolicClassName() + "' for rule '" + dispRule + "'.  Continuing...");
									}
								}

								if (wp != null)
								{
                                    disposeEvent = fp.evaluateFilter(wp, ev);
                                }
							}

							if (disposeEvent)
							{
								// delete here, save later
								ev.delete();

								// Only the delete is marked here. It reaches the database through
								// the batch or through the single save below.
								if (batchToggle)
								{
									// dispose this entry
									if (currBatch == 0)
									{
										batchStartRow = rowcount;
									}
									batch.add(ev, null);
									batchedEventIds.add(ev.get_Id());
									currBatch++;
								}
								else
								{
									// if batch insert failed, do one transaction per delete
									try
									{
										beginUserTransaction();
										ev.save(RefreshMode.NO_REFRESH);
										commitUserTransaction();
										// Counted as disposed only after the commit succeeds, so a
										// failed save leaves the event eligible for another
										// policy.
										disposedEventIds.add(ev.get_Id());
										total++;
									}
									catch(Exception e)
									{
										//Exception retaining the disposition, continue
										fails++;
										analyzeTransactionError(e, 1, "Server threw exception while deleting audit entry "
											+((EventImpl)ev).get_Id()+": "+e.getMessage());
									}
								}
							}

                            // see if we hit the end of this result set
							boolean endOfResultSet = ( rowcount == eList.size() - 1) 
													&& (i.hasNext() == false) ;

							// check for end of the result set
							// or the end of batch size
							if (currBatch == batchSize || endOfResultSet )
							{
								// do batch insert if we want this batch inserted and
								// we haven't determined that the batch functionality does not work
								if (batchToggle)
								{
									// if the batch failed            	
									if(!DeleteBatch(batch))
									{
										// do not try to delete the next batch and
										// put the row counter back so we can try 
										// deleting one row at a time
										batchToggle = false;
										// Steps back to just before the first row of the failed batch,
										// so the loop increment resumes there. Clearing batchedEventIds below lets those
										// events pass the duplicate check and be deleted one at a
										// time.
										rowcount = batchStartRow - 1;

										// guard against a row counter before the first row
										if ( rowcount < -1 )
										{
											rowcount = -1;
										}
									}
									else
									{
										// add the batch of deleted entries to the complete list and update stats
										disposedEventIds.addAll(batchedEventIds);
										total+=currBatch;
									}
									// Cleared after success too, since the ids have already been
									// copied into disposedEventIds.
									batchedEventIds.clear();

									// recreate the batch for the next batch, but don't create it if
									// we're at the end of the result set
									if (!endOfResultSet)
									{
										// No batch is created at the end of the result set because
										// nothing more will be added to it.
										batch = UpdatingBatch.createUpdatingBatchInstance(objOS.get_Domain(), 
																						  RefreshMode.NO_REFRESH);
									}
								}
								else // (batchToggle == false)
								{
									// always set this back to true so
									// we can see if the batch insert calls
									// will work again
									batchToggle = true;
								}

								// reset the batch counter
								currBatch = 0;
							}
						}
                	}

				//  In one of two short-circuit conditions, relinquish the lease...
                if ( (  (rowcount > 0) &&
					    (rowcount < querySize)
                    ) ||    //  we processed fewer rows than the query size, so we've processed
				            //  all the qualifying eventids

					// or if more was pending from a previous pass and there are no entries left to delete, ...
                    (  (eList.size() == 0) &&
						(bMorePending)
                    )                
                   )
				{
					//  remember to reset the restart point
					restart = 0 ;
					bMorePending = false ;

					// let "engine" level log know that we are done
					logger.info("A full audit disposition sweep has completed; "+total+" records deleted, "+fails+" failure(s).");

					total = 0;
					fails = 0;

                    // restart is 0 here, so a positive cwi holds the lease for cwi seconds before
                    // the next sweep.
                    leaseHeld = false;
                    ReleaseLease( cwi );
				}
				//  or in the other, since rowcount == querysize, so there might be more to process, ...
                else
				{
					if (eList.size() > 0)
					{
						//  Leave the restart point as-is, but set more pending
						bMorePending = true ;
					}

					//  Relinquish via "touch" of the lease expiry
					leaseHeld = false;
					ReleaseLease( 0 );

					if (logger.isDetailTraceEnabled())
					{
						String osName = objOS.get_SymbolicName();
						logger.traceDetail("AuditDisposition("+osName+") completed batch: audit_disp_restart set to: " + restart );
					}
                }
            }
		}
		}
		catch(Exception e)
		{
			logger.error("Exception occurred in audit disposition task main loop.", e);
			if (leaseHeld)
			{
				ReleaseLease( 0 );
			}
		}
		finally
		{
			// Closed on every path, including failures.
			CallState.getCallContext().close();
		}

		perfLogger.countIn(getClass().getName()+": execute", System.currentTimeMillis() - t1, true);

        // If there's more work to do for this task then reschedule the task immediately
        // Otherwise wait for the time-out to expire
        return (bMorePending ? 200 : waitInterval * 1000);
    }


	//
	//  Lease Management
	//

	/**
	* Attempt to acquire the lease by putting audit_disp_lease_expiry in the future if the current
	* lease value has expired.  If the lease is successfully obtained, determine 
	* the point from which to start processing.
	* Returns success state indicator.
	*/
	private boolean ObtainLease()
	{
		DBContext dbc = null;
		DBStatement stmt = null;
		DBResult dbr = null;
		boolean b = false ;

		try
		{
			dbc = beginLocalTransaction(osid);
			stmt = new DBStatement(dbc);

			// Update the lease expiration
			stmt.addSQL("UPDATE " + stmt.getQualifiedDBObjectName("DDState") +
						" SET audit_disp_lease_expiry = " + dbc.getCurrentUTCDateFunction() +
						" + " + dbc.getTimeSpanMinutes(leaseDuration/60) +
						" WHERE audit_disp_lease_expiry is null" +
						" or audit_disp_lease_expiry < " + dbc.getCurrentUTCDateFunction());

			int i = stmt.executeCount();

			// If we've got the lease...
			if ( i == 1 )
			{
				b = true ;
				stmt.close();

				// Now pull out the last restart point...
				stmt = new DBStatement(dbc);
				stmt.addSQL("SELECT audit_disp_restart"+
							" FROM " + stmt.getQualifiedDBObjectName("DDState"));

				dbr = stmt.execute();
				if (dbr.nextRow())
				{
                    // restart is refreshed from the database only when the lease is obtained, so
                    // another server's progress is picked up.
                    restart = dbr.getDouble(0);
                }
			}

			// Committed whether or not the lease was obtained.
			commitLocalTransaction();
		}
		catch(Exception e)
		{
			b = false ;
			//  Lease is unobtainable; retry later
			analyzeTransactionError(e, 1, "Failed to obtain audit disposition lease.");
		}
		finally
		{
			//  Clean up...
			if (dbr != null)
			{
				try
				{
                    dbr.close();
                }
				catch(Exception e)
				{
					// eat the exception
				}
			}

			if (stmt != null)
			{
				try
				{
                    stmt.close();
                }
				catch(Exception e)
				{
					// eat the exception
				}
			}

			if (dbc != null)
			{
				try
				{
                    dbc.close();
                }
				catch(Exception e)
				{
					// eat the exception
				}
			}
		}
		return ( b ) ;
	}

	/**
	* Release the lease by setting audit_disp_lease_expiry to null and saving the restart point.
	* If restart has been reset to 0 and waitTime is positive, the lease is instead held
	* for waitTime seconds before it can be obtained again, and the restart point is reset.
	* By permitting waitTime of 0, we can effectively re-acquire the lease on every pass.
	*
	* @param waitTime seconds to hold the lease after a completed sweep
	*/
    private void ReleaseLease( int waitTime )
    {
		DBContext dbc = null;
		DBStatement stmt = null;
		int retry = 0;
		boolean b = true ;

		// Loops while analyzeTransactionError asks for a retry. retry counts the attempts.
		while ( b )
		{
			try
			{
				retry++;
				dbc = beginLocalTransaction(osid);
				stmt = new DBStatement(dbc);

				// After a full sweep, the expiry is set into the future so no server starts a new
				// sweep for waitTime seconds. waitTime/60 truncates, so 90 gives 1 minute.
				if (( waitTime > 0 ) && (restart == 0) )
				{
					// Set audit_disp_lease_expiry to the time up to wait before
					// trying to obtain the lease again and reset the restart point.

					stmt.addSQL("UPDATE " + stmt.getQualifiedDBObjectName("DDState")+
							" SET audit_disp_lease_expiry = " + dbc.getCurrentUTCDateFunction() +
							" + " + dbc.getTimeSpanMinutes(waitTime/60)+
							", audit_disp_restart = 0");
				}
				else
				{
					// Set audit_disp_lease_expiry to null and the restart for the
					// next batch so that when there is work to do, it is acquired quickly.
				stmt.addSQL("UPDATE " + stmt.getQualifiedDBObjectName("DDState")+
							" SET audit_disp_lease_expiry = null, audit_disp_restart = " +
							restart );
			}

			int i = stmt.executeCount();
			// Both UPDATEs touch every DDState row, so any count other than 1 is only logged.
			if ( i != 1 )
			{
					logger.warn( "Failed to release the lease and set the restart point to "+
								restart );
			}

			commitLocalTransaction();
				b = false ;
		}
		catch(Exception e)
		{
				if( analyzeTransactionError(e, retry, "Failed to release audit disposition lease.") )
			{
					b = true ;
		}
		else
		{
			    b = false ;
		}
				}
				finally
				{
		    // Clean up
					if (stmt != null)
					{
				try
				{
			            stmt.close();
			    }
			    catch (Exception e)
			    {
			        // ignore
			    }                    
					}
			if (dbc != null)
			{
				try
				{
			            dbc.close();
			    }
			    catch (Exception e)
			    {
			        // ignore
			    }
			}
		}
		}
	}


	//
	//  Database Queries and Processing
	//

	/**
	* Query the database for the IDs of eligible audit entries to be disposed.
	*
	* @return list of the eligible audit entry ids
	*/
    private List<Id> QueryEligibleEntries()
	{
        List<Id> events = new ArrayList<Id>();
		DBContext dbc = null;
		DBStatement apb = null;
		DBStatementSelect stmt = null;
		DBResult dbr = null;

		try
		{
			dbc = beginLocalTransaction(osid);

			Double bookmark = null ;
			apb = new DBStatement(dbc);
			// The smallest last_processed over all AuditProcessing rows caps which entries may be
			// disposed.
			apb.addSQL("SELECT min(last_processed) FROM " + apb.getQualifiedDBObjectName("AuditProcessing"));
			dbr = apb.execute();
			if (dbr.nextRow() && !dbr.isNull(0))
			{
				bookmark = new Double(dbr.getDouble(0));
			}
			dbr.close();
			dbr = null;
			apb.close();
			apb = null;

			// get the list of eligible audit entry ids to be disposed
			stmt = new DBStatementSelect(dbc);
			stmt.addToSelectList("object_id, audit_sequence");
			stmt.appendFromClause(stmt.getQualifiedDBObjectName("Event"));

			if (bookmark != null )
			{
				// Entries above that bookmark are never returned. With no bookmark there is no
				// upper bound.
				stmt.appendWhere("audit_sequence <= (SELECT min(last_processed) FROM "+
								stmt.getQualifiedDBObjectName("AuditProcessing") + ")");
			}

			if ( restart > 0 )
			{
				// Exclusive, so the last entry of the previous pass is not read again.
				stmt.appendWhereClause("AND", "audit_sequence > " + restart);
			}
			
			// ordered so that the last row read becomes the restart point
			stmt.appendOrderBy("audit_sequence");

			// At most querySize rows. A full result is what makes unitOfWork assume more work is
			// pending.
			stmt.setTopN(querySize);

			dbr = stmt.execute();

			while (dbr.nextRow())
			{
				// add event id to the list
				events.add(dbr.getId(0));
                // Rows come in audit_sequence order, so restart ends at the largest sequence
                // returned.
                restart = dbr.getDouble(1);
			}

			commitLocalTransaction();
		}
		catch(Exception e)
		{
			// let the task framework handle the transaction error
			handleTransactionError(e, 1, "An error occurred trying to query the DB for audit entries to be disposed.");
		}
		finally
		{
			// clean up the result, command
			// and connection objects
			if (stmt != null)
			{
				try
				{
                    stmt.close();
                }
				catch(Exception e)
				{
					// ignore
				}
			}

			if (dbr != null)
			{
				try
				{
                    dbr.close();
                }
				catch(Exception e)
				{
					// ignore
				}
			}

			if (apb != null)
			{
				try
				{
                    apb.close();
                }
				catch(Exception e)
				{
					// ignore
				}
			}

			if (dbc != null)
			{
				try
				{
                    dbc.close();
                }
				catch(Exception e)
				{
					// ignore
				}
			}
		}
		return events;
	}

	/**
	* Execute the current batch by calling <code>beginUserTransaction()</code>,
	* <code>updateBatch()</code>, then <code>commitUserTransaction()</code>.
	* <p>
	* @param ub UpdatingBatch object
	* @return boolean indicator of success (true) or failure (false)
	*/
	private boolean DeleteBatch(UpdatingBatch ub)
	{
		boolean retval = true;


		// if the batch has some content...
		if (ub.hasPendingExecute())
		{
			try
			{
				// execute the batch
				beginUserTransaction();
				ub.updateBatch();
				commitUserTransaction();
			}
			catch (Exception e)
			{
				// A false return switches unitOfWork to one transaction per delete.
				retval = false;
				// log the error but do not throw it, return false and the calling
				// code will deal with a single delete until we see a successful batch delete
				analyzeTransactionError(e, 1, "Error while trying to delete batch of audit events");
			}
		}
		return retval;
	}

	//
	// A simple GCD listener that calls AuditDisposition.onGCDUpdated()
	// whenever the GCD is updated.
	//
	private static class AuditDispositionGCDListener implements GCDListener
	{
		public void gcdUpdated()
		{
			// Reloads the parameters, which only changes them if the config object id or epoch
			// differ.
			AuditDisposition.onGCDUpdated();
		}				
	}
}
