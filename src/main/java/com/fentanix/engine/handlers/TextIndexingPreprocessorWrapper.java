/*
 * Adapts a text indexing preprocessor so that getOutputContentType and preprocess run either a
 * script or the Java handler in handlerInterface, chosen by isScripted on each call. Both methods
 * wrap the call in enter and leave and route any Throwable to standardCatch.
 */
package com.fentanix.engine.handlers;

import com.fentanix.api.admin.CmTextIndexingPreprocessorAction;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.engine.TextIndexingPreprocessor;
import com.fentanix.api.engine.TextIndexingPreprocessorServices;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.util.Map;
import java.util.Set;

public class TextIndexingPreprocessorWrapper
  extends HandlerFactory.HandlerWrapper
  implements TextIndexingPreprocessor
{
  private static final Logger logger = Logger.getLogger(TextIndexingPreprocessorWrapper.class, SubSystem.CBR);
  private static String[] methodNames = { "getOutputContentType", "preprocess" };
  
  public TextIndexingPreprocessorWrapper()
  {
    super(logger, methodNames);
  }
  
  public String getOutputContentType()
  {
    enter("getOutputContentType");
    String result = null;
    try
    {
      if (isScripted())
      {
        Object rc = callScript("getOutputContentType", null);
        if (null == rc) {
          result = null;
        } else {
          // A script result that is not a String fails this cast, and standardCatch handles the
          // exception.
          result = (String)rc;
        }
      }
      else
      {
        result = ((TextIndexingPreprocessor)this.handlerInterface).getOutputContentType();
      }
    }
    catch (Throwable t)
    {
      standardCatch("getOutputContentType", t);
    }
    finally
    {
      leave();
    }
    return result;
  }
  
  public boolean preprocess(CmTextIndexingPreprocessorAction action, TextIndexingPreprocessorServices services, IndependentlyPersistableObject sourceObject, Map<String, Set<String>> fields, TextIndexingPreprocessorServices.TextExtractionResult result)
  {
    enter("preprocess");
    boolean retVal = false;
    try
    {
      if (isScripted())
      {
        Object rc = callScript("preprocess", new Object[] { action, services, sourceObject, fields, result });
        // A script that returns nothing counts as false. Any non-null result must be a Boolean, or
        // the cast throws.
        if (null == rc) {
          retVal = false;
        } else {
          retVal = ((Boolean)rc).booleanValue();
        }
      }
      else
      {
        retVal = ((TextIndexingPreprocessor)this.handlerInterface).preprocess(action, services, sourceObject, fields, result);
      }
    }
    catch (Throwable t)
    {
      // If standardCatch returns normally, preprocess returns false, because retVal is set only
      // after a call succeeds.
      standardCatch("preprocess", t);
    }
    finally
    {
      leave();
    }
    return retVal;
  }
}
