/*
 * Records what a sweep handler decided for one target object and converts that decision into a
 * SweepHandlerResult. The handler calls setOutcome or setDeferral, and the last call wins.
 * getResult then reports one of three things: a deferral, a numeric status with the description,
 * or a failure when an exception message arrives before any decision was recorded.
 */
package com.fentanix.engine.sweep.handler;

import com.fentanix.api.admin.CmAbstractQueueEntry;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.engine.SweepActionHandler;
import com.fentanix.api.engine.SweepItemOutcome;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

public class SweepItemImpl
  implements SweepActionHandler.SweepItem
{
  private IndependentlyPersistableObject target = null;

  /**
   * Stays IGNORED if neither setter runs and no exception message is passed, so getResult reports
   * status 0.
   */
  private SweepItemOutcome outcome = SweepItemOutcome.IGNORED;

  private String description = null;

  private String impersonatedUser = null;

  private int deferSeconds = 0;

  private byte[] deferralData = null;

  /**
   * Either setter clears this, so an exception raised after a decision still reports that decision
   * rather than a failure.
   */
  private boolean unset = true;

  protected SweepItemImpl(EngineObject target, String impersonatedUser)
  {
    this.target = ((IndependentlyPersistableObject)target);
    this.impersonatedUser = impersonatedUser;
  }

  protected void getResult(SweepHandlerResult result, String exceptionMessage)
  {
    // An exception before any outcome was set counts as a failure
    if ((this.unset) && (exceptionMessage != null)) {
      result.set(SweepHandlerResult.FAILED, exceptionMessage, this.impersonatedUser);
      return;
    }
    // A null outcome means the item was deferred
    if (this.outcome == null)
    {
      result.defer(this.deferSeconds, this.deferralData);
      return;
    }

    // The mapping is PROCESSED 1, FAILED 2, FAILED_NO_RETRY 3, and IGNORED or any other outcome 0.
    int status = 0;
    if (this.outcome == SweepItemOutcome.FAILED)
      status = 2;
    else if (this.outcome == SweepItemOutcome.FAILED_NO_RETRY)
      status = 3;
    else if (this.outcome == SweepItemOutcome.PROCESSED)
      status = 1;
    result.set(status, this.description, this.impersonatedUser);
  }

  @Override
  public IndependentlyPersistableObject getTarget()
  {
    return this.target;
  }

  @Override
  public void setOutcome(SweepItemOutcome outcome, String description)
  {
    // Rejected because getResult treats a null outcome as a deferral.
    if (outcome == null) {
      throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, new Object[] { "outcome", "null" });
    }

    this.outcome = outcome;
    this.description = description;
    this.unset = false;
  }

  @Override
  public void setDeferral(int deferralSeconds, byte[] deferralData)
  {
    // Only queue entry targets can be deferred, and a rejected call leaves the earlier state
    // unchanged.
    if (!(this.target instanceof CmAbstractQueueEntry))
      throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED);
    this.outcome = null;
    this.deferSeconds = deferralSeconds;
    this.deferralData = deferralData;
    this.unset = false;
  }
}
