/*
 * Wraps a sweep action handler so that each of its three calls runs either a script or the Java
 * implementation held in handlerInterface, chosen by isScripted on every call. Each method
 * brackets its work with enter and leave, with leave in a finally so it runs on every path, and
 * sends any Throwable to standardCatch. The method names passed to the superclass are the same
 * names given to enter and callScript below.
 */
package com.fentanix.engine.handlers;

import com.fentanix.api.engine.SweepActionHandler;
import com.fentanix.api.sweep.CmSweep;
import com.fentanix.api.sweep.CmSweepPolicy;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

public class SweepActionWrapper
  extends HandlerFactory.HandlerWrapper
  implements SweepActionHandler
{
  private static final Logger logger = Logger.getLogger(SweepActionWrapper.class, SubSystem.SweepFramework);
  private static String[] methodNames = { "getRequiredProperties", "onPolicySweep", "onSweep" };
  
  public SweepActionWrapper()
  {
    super(logger, methodNames);
  }
  
  public String[] getRequiredProperties()
  {
    enter("getRequiredProperties");
    String[] retVal = null;
    try
    {
      if (isScripted())
      {
        // A script result is normalized here: null, an empty array and an empty string all become
        // null, and a String is split on commas. Any other type fails the cast in the last branch
        // and goes to standardCatch.
        Object rc = callScript("getRequiredProperties", null);
        if (null == rc)
        {
          retVal = null;
        }
        else if ((rc instanceof String[]))
        {
          retVal = (String[])rc;
          if (retVal.length < 1) {
            retVal = null;
          }
        }
        else if ((rc instanceof String))
        {
          // A script may return the property names as one comma-separated string
          String s = (String)rc;
          if (s.length() < 1) {
            retVal = null;
          } else {
            // For example "a,b" gives {"a", "b"}; split keeps surrounding spaces and drops
            // trailing empty parts, so "a," gives {"a"}.
            retVal = s.split(",");
          }
          // A string made only of commas, such as ",", splits to an empty array and so becomes
          // null here.
          if ((retVal == null) || (retVal.length < 1)) {
            retVal = null;
          }
        }
        else
        {
          retVal = (String[])rc;
        }
      }
      else
      {
        retVal = ((SweepActionHandler)this.handlerInterface).getRequiredProperties();
      }
    }
    catch (Throwable t)
    {
      // If standardCatch returns instead of throwing, the method returns whatever retVal held,
      // which is null when the failure came before retVal was set.
      standardCatch("getRequiredProperties", t);
    }
    finally
    {
      leave();
    }
    return retVal;
  }
  
  public void onSweep(CmSweep sweepObject, SweepActionHandler.SweepItem[] sweepItems)
  {
    enter("onSweep");
    try
    {
      if (isScripted()) {
        callScript("onSweep", new Object[] { sweepObject, sweepItems });
      } else {
        ((SweepActionHandler)this.handlerInterface).onSweep(sweepObject, sweepItems);
      }
    }
    catch (Throwable t)
    {
      standardCatch("onSweep", t);
    }
    finally
    {
      leave();
    }
  }
  
  public void onPolicySweep(CmSweep sweepObject, CmSweepPolicy sweepPolicy, SweepActionHandler.SweepItem[] sweepItems)
  {
    enter("onPolicySweep");
    try
    {
      if (isScripted()) {
        callScript("onPolicySweep", new Object[] { sweepObject, sweepPolicy, sweepItems });
      } else {
        ((SweepActionHandler)this.handlerInterface).onPolicySweep(sweepObject, sweepPolicy, sweepItems);
      }
    }
    catch (Throwable t)
    {
      standardCatch("onPolicySweep", t);
    }
    finally
    {
      leave();
    }
  }
}
