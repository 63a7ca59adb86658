package com.fentanix.engine.sweep.handler;

import com.fentanix.api.admin.CmAbstractQueueEntry;
import com.fentanix.api.constants.QueueEntryStatus;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.engine.SweepActionHandler;
import com.fentanix.api.engine.SweepItemOutcome;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.sweep.CmSweep;
import com.fentanix.api.sweep.CmSweepPolicy;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;

/**
 * This class provides a special-case implementation for the CmAbstractQueueEntry family
 * of objects.
 * <p>
 * Queue entries in failed status get their failure count reset to zero; all
 * other items are ignored.
 */
public class QueueEntryHandler implements SweepActionHandler
{
	/**
	 * Prefix for trace messages.
	 */
	private static final String clsnm = "QueueEntryHandler.";

	/**
	 * Default constructor
	 */
	public QueueEntryHandler()
	{
	}

	/**
	 * Return the properties to be selected on the objects in the sweep items array.
	 *
	 * Get the Id and QueueEntryStatus properties for all queue entry objects
	 * returned.
	 *
	 * @return The property name list to select
	 */
	public String[] getRequiredProperties()
	{
		HandlerCallContext hcc = HandlerCallContext.getInstance();
	    if (hcc.isDetailTraceEnabled())
	        hcc.traceDetail(clsnm + "getRequiredProperties");

	    // Id is read only for tracing. QueueEntryStatus picks out the failed entries.
	    String[] names =
	    {
	    	"Id",
		    "QueueEntryStatus"
	    };

	    return names;
	}

	/**
	 * Called to process objects by the handler plug in in the context of a policy
	 * sweep.
	 *
	 * @param sweepObject
	 *            the sweep that invoked the handler
	 * @param sweepPolicy
	 *            the sweep policy that invoked the handler
	 * @param sweepItems
	 *            input items to be processed by this call
	 */
	public void onPolicySweep(CmSweep sweepObject, CmSweepPolicy sweepPolicy, SweepItem[] sweepItems)
	{
		HandlerCallContext hcc = HandlerCallContext.getInstance();
	    if (hcc.isDetailTraceEnabled())
	        hcc.traceDetail(clsnm + "onPolicySweep, sweepObject=" + sweepObject.toString() + ", sweepPolicy=" + sweepPolicy.toString() + ", sweepItems.length=" + sweepItems.length);

		// Both entry points share the same processing; the policy is used only for tracing.
		processObjects(hcc, sweepObject, sweepItems);
	}

	/**
	 * Called to process objects by the handler plug in in the context of an ad-hoc
	 * sweep.
	 *
	 * @param sweepObject
	 *            the sweep that invoked the handler
	 * @param sweepItems
	 *            input items to be processed by this call
	 */
	public void onSweep(CmSweep sweepObject, SweepItem[] sweepItems)
	{
		HandlerCallContext hcc = HandlerCallContext.getInstance();
	    if (hcc.isDetailTraceEnabled())
	        hcc.traceDetail(clsnm + "onSweep, sweepObject=" + sweepObject.toString() + ", sweepItems.length=" + sweepItems.length);

		processObjects(hcc, sweepObject, sweepItems);
	}

	/**
	 * Do handler processing common to both.
	 *
	 * @param hcc
	 *            the HandlerCallContext in effect
	 * @param sweepObject
	 *            the sweep invoking the handler
	 * @param sweepItems
	 *            input items submitted for hander processing
	 */
	private void processObjects(HandlerCallContext hcc, CmSweep sweepObject, SweepItem[] sweepItems)
	{
		boolean detail = hcc.isDetailTraceEnabled();
		if (detail)
			hcc.traceDetail(clsnm + "processObjects, sweepObject=" + sweepObject.toString() + ", sweepItems.length=" + sweepItems.length);

		// For each item to process... check the status of the item, reset the failure
		// count if the status is failed!
		for (int i = 0; i < sweepItems.length; i++)
		{
			// Checked before each item. Throwing leaves the remaining items with no outcome.
			if ((hcc != null) && (hcc.isShuttingDown()))
			{
				throw new EngineRuntimeException(ExceptionCode.E_BACKGROUND_TASK_TERMINATED, null, ExceptionContext.E_HANDLER_SHUTDOWN, new Object[]
				{ this.getClass().getSimpleName() });
			}

			IndependentlyPersistableObject ipo = sweepItems[i].getTarget();
			Properties props = ipo.getProperties();
			Id objectId = props.getIdValue("Id");

		    if (detail)
		        hcc.traceDetail("-sweepItems[" + i + "] Id=" + objectId);

			if (ipo instanceof CmAbstractQueueEntry)
			{
				try
				{
					CmAbstractQueueEntry qe = (CmAbstractQueueEntry)ipo;

					// If we are currently in a failed state for this
					// queue entry then reset the failure count and mark
					// processed
					if (qe.get_QueueEntryStatus().equals(QueueEntryStatus.FAILED))
					{
						qe.set_FailureCount(0);
						qe.save(RefreshMode.NO_REFRESH);
						// PROCESSED is set only after the save succeeds. A failed save is reported
						// as FAILED instead.
						sweepItems[i].setOutcome(SweepItemOutcome.PROCESSED, null);

						if (detail)
							hcc.traceDetail("reset failure count on queue entry: " + qe.get_Id());
					}
					else
					{
						sweepItems[i].setOutcome(SweepItemOutcome.IGNORED, null);

						if (detail)
							hcc.traceDetail("ignored queue entry, not in failed state: " + qe.get_Id());
					}
				}
				catch (Exception e)
				{
					// A failure is recorded on that item alone, and the batch continues.
					sweepItems[i].setOutcome(SweepItemOutcome.FAILED, e.getLocalizedMessage());
				}
			}
			else
			{
				// Not a queue entry object
				sweepItems[i].setOutcome(SweepItemOutcome.IGNORED, null);

				if (detail)
					hcc.traceDetail("Object is not instance of CmAbstractQueueEntry, ignored");
			}
		}
	}
}
