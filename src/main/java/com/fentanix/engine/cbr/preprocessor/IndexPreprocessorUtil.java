/*
 * Classifies preprocessor output content types by a case-insensitive match against "text/plain"
 * and "text/xml", and maps them onto the CSE content type. It also invokes
 * TextIndexingPreprocessor handlers for an action. Both invoke methods enter a
 * HandlerCallContextImpl and point its temporary files directory at the object store's index path.
 * They then obtain the handler from HandlerFactory and call it. The context is left in a finally
 * block, so it is exited even when the handler lookup or the call throws. Trace logging reads
 * DisplayName and ProgId only when those properties are present.
 */
package com.fentanix.engine.cbr.preprocessor;

import com.fentanix.api.admin.CmTextIndexingPreprocessorAction;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.engine.TextIndexingPreprocessor;
import com.fentanix.api.engine.TextIndexingPreprocessorServices;
import com.fentanix.api.property.Properties;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.CmTextIndexingPreprocessorActionImpl;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.spi.IndexHandle;
import com.fentanix.engine.cbrspi.CSEIndexProcessing;
import com.fentanix.engine.context.HandlerCallContextImpl;
import com.fentanix.engine.handlers.HandlerFactory;
import com.fentanix.engine.util.Logger;

import java.util.Map;
import java.util.Set;

public class IndexPreprocessorUtil
{
  private final static Logger logger = Logger.getLogger(IndexPreprocessorUtil.class, SubSystem.CBR);

  // The output content types a text indexing preprocessor may report.
  private final static String OUTPUT_TYPE_TEXT = "text/plain"; 
  private final static String OUTPUT_TYPE_XML = "text/xml";

  /**
   * Accepts the type only if it matches one of the two constants, ignoring case. For example,
   * "TEXT/XML" is valid, while "text/html", null and "" are not.
   */
  public static boolean isValidPreprocessorOutputType(String oType)
  {
    if (!isXMLPreprocessorOutputType(oType) && !isTextPreprocessorOutputType(oType))
    {
      return false;
    }
    else
    {
      return true;
    }
  }

  /**
   * Simple by-value lookup to determine if a given type is xml.
   */
  public static boolean isXMLPreprocessorOutputType(String oType)
  {
    // Null becomes an empty string, which never equals the constant, so null yields false rather
    // than a NullPointerException.
    String lowerType = (oType != null) ? oType.toLowerCase() : "";
    if (lowerType.equals(OUTPUT_TYPE_XML))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Simple by-value lookup to determine if a given type is text.
   */
  public static boolean isTextPreprocessorOutputType(String oType)
  {
    // Comparison is on the lowercased value, so "Text/Plain" matches, while null goes through the
    // same empty-string path and gives false.
    String lowerType = (oType != null) ? oType.toLowerCase() : "";
    if (lowerType.equals(OUTPUT_TYPE_TEXT))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Lookup type as xml, else return plaintext
   */
  public static CSEIndexProcessing.CSEContentType getIndexingContentType(String contentType)
  {
    // Every non-xml value falls back to PLAINTEXT, including null and unrecognized types. Callers
    // that must reject unknown types need isValidPreprocessorOutputType first.
    if (isXMLPreprocessorOutputType(contentType))
    {
      return CSEIndexProcessing.CSEContentType.XML;
    }
    else
    {
      return CSEIndexProcessing.CSEContentType.PLAINTEXT;
    }
  }

  public static String invokeTextPreprocessorGetOutputType(Id osId, CmTextIndexingPreprocessorActionImpl cpa)
  {
    if (logger.isModerateTraceEnabled())
    {
      Properties props = cpa.getProperties();
      // Each property is checked for presence before its getter is called, and an absent one is
      // logged as null.
      String actionName = (props.isPropertyPresent("DisplayName") ? cpa.get_DisplayName() : null);
      String className = (props.isPropertyPresent("ProgId") ? cpa.get_ProgId() : null);

      logger.traceModerate("Invoking TextIndexingPreprocessor.getOutputContentType for " + "action '" + actionName
          + "' via class '" + className + "' ...");
    }

    try
    {
      // enter pairs with the leave in finally. The temporary directory is set after entering so
      // that the handler created and called below runs with it.
      HandlerCallContextImpl.enter();
      HandlerCallContextImpl.setTemporaryFilesDirectory(IndexHandle.getFullPath(osId).getAbsolutePath());

      // The handler is resolved on every call from the action and object store, inside the
      // context, so a lookup failure still reaches leave.
      TextIndexingPreprocessor handler = HandlerFactory.getHandler(
          TextIndexingPreprocessor.class, cpa, osId);

      return handler.getOutputContentType();
    }
    finally
    {
      HandlerCallContextImpl.leave();
    }
  }

  /**
   * Obtains the TextIndexingPreprocessor handler for the given action and invokes its preprocess method.
   */
  public static boolean invokeTextPreprocess(Id osId, CmTextIndexingPreprocessorAction action,
      TextIndexingPreprocessorServices services, IndependentlyPersistableObject sourceObject,
      Map<String, Set<String>> fields, TextIndexingPreprocessorServices.TextExtractionResult result)
  {

    if (logger.isModerateTraceEnabled())
    {
      Properties props = action.getProperties();
      String actionName = (props.isPropertyPresent("DisplayName") ? action.get_DisplayName() : null);
      String className = (props.isPropertyPresent("ProgId") ? action.get_ProgId() : null);

      // sourceObject is dereferenced for this message only when moderate tracing is enabled.
      logger
          .traceModerate(new StringBuilder().append("Invoking TextIndexingPreprocessor.preprocess for ")
              .append("action '").append(actionName).append("' via class '").append(className).append("' ...")
              .append(" SourceObject ").append(sourceObject.getObjectReference()).toString());
    }

    try
    {
      HandlerCallContextImpl.enter();
      HandlerCallContextImpl.setTemporaryFilesDirectory(IndexHandle.getFullPath(osId).getAbsolutePath());

      TextIndexingPreprocessor handler = HandlerFactory.getHandler(
          TextIndexingPreprocessor.class, action, osId);

      // The handler fills the passed result with its extraction output, and its boolean return is
      // handed back unchanged after the optional trace.
      boolean ret = handler.preprocess(action, services, sourceObject, fields, result);

      if (logger.isModerateTraceEnabled())
      {
        logger.traceModerate(new StringBuilder().append("TextIndexingPreprocessor.preprocess returned: ").append(ret)
            .append(" SourceObject ").append(sourceObject.getObjectReference()).toString());
      }

      return ret;
    }
    finally
    {
      HandlerCallContextImpl.leave();
    }
  }
}
