package com.fentanix.engine.cbr.preprocessor;

import com.fentanix.api.admin.CmTextIndexingPreprocessorAction;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.property.PropertiesImpl;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * Wrapper for the type information and arguments that are required to call the Text Preprocessor's preprocess method in
 * the thread pool.
 */
public class TextIndexingPreprocessingQueueEntry extends AsyncQueueEntry
{
  private Id objectStore;
  private ArrayList<CmTextIndexingPreprocessorAction> actionList;
  private IndependentlyPersistableObject sourceObject;
  private Map<String, Set<String>> fields;

  private TextIndexingPreprocessorServicesImpl pServices; // services passed to each preprocessor
  private TextIndexingPreprocessorServicesImpl.TextExtractionResultImpl textExtractResults[]; // one result per action
  private boolean[] methodResults; // array to hold the results of preprocess method calls

  /**
   * Convenience constructor.
   * 
   * @param pServices
   *          the services passed to each preprocessor
   * @param objectStore
   *          a reference to the object store that the source object came from
   * @param actionList
   *          the preprocessor actions to invoke
   * @param sourceObject
   *          the object to be indexed
   * @param fields
   *          the set of fields for the source object
   */
  public TextIndexingPreprocessingQueueEntry(TextIndexingPreprocessorServicesImpl pServices, Id objectStore,
      ArrayList<CmTextIndexingPreprocessorAction> actionList, IndependentlyPersistableObject sourceObject,
      Map<String, Set<String>> fields)
  {
    this.pServices = pServices;
    this.objectStore = objectStore;
    this.actionList = actionList;
    this.sourceObject = sourceObject;
    this.fields = fields;
  }

  /**
   * Equality and hashCode depend only on the source object. Entries for the same object with
   * different actions or fields are therefore equal.
   */
  public boolean equals(Object o)
  {
    if (o == this)
    {
      return true;
    }
    if (!(o instanceof TextIndexingPreprocessingQueueEntry))
    {
      return false;
    }

    TextIndexingPreprocessingQueueEntry other = (TextIndexingPreprocessingQueueEntry) o;

    return sourceObject.equals(other.sourceObject);
  }

  public int hashCode()
  {
    int result = 17;
    result = 37 * result + sourceObject.hashCode();

    return result;
  }

  /**
   * Answer with the action list.
   */
  public ArrayList<CmTextIndexingPreprocessorAction> getActionList()
  {
    return actionList;
  }

  /**
   * The output type comes from the first action only. An empty action list gives null.
   */
  public String getOutputType()
  {
    if (actionList.isEmpty())
    {
      return null;
    }
    CmTextIndexingPreprocessorAction action = actionList.get(0);

    return action.get_CmOutputContentType();
  }

  public IndependentlyPersistableObject getSourceObject()
  {
    return sourceObject;
  }

  public Map<String, Set<String>> getFields()
  {
    return fields;
  }

  /**
   * Null until executeWork has run.
   */
  public TextIndexingPreprocessorServicesImpl.TextExtractionResultImpl[] getTextExtractResults()
  {
    return textExtractResults;
  }

  public boolean[] getMethodResults()
  {
    return methodResults;
  }

  /**
   * Invoke the text preprocessor's preprocess method for every action, collecting one extraction result and one
   * method result per action.
   */
  public void executeWork()
  {
    // Fresh arrays replace any earlier results on each call. Index lp ties each action to its
    // extraction result and method result. If an invocation throws, the later slots stay null or
    // false.
    int numPreprocessors = actionList.size();
    textExtractResults = new TextIndexingPreprocessorServicesImpl.TextExtractionResultImpl[numPreprocessors];
    methodResults = new boolean[numPreprocessors];
    TextIndexingPreprocessorServicesImpl.TextExtractionResultImpl textExtract = null;

    for (int lp = 0; lp < numPreprocessors; lp++)
    {
      CmTextIndexingPreprocessorAction act = actionList.get(lp);
      textExtractResults[lp] = new TextIndexingPreprocessorServicesImpl.TextExtractionResultImpl();
      textExtract = textExtractResults[lp];
      methodResults[lp] = IndexPreprocessorUtil.invokeTextPreprocess(objectStore, act, pServices, sourceObject, fields,
          textExtract); // runtime exceptions propagate to the caller
    }
  }

  /**
   * Helper method to convert the string-based map of property name to property value into a set of CPE properties for
   * indexing.
   */
  public Property[] getIndexableProperties()
  {
    // With no fields, an empty array is returned.
    if (fields.isEmpty())
    {
      return new Property[0];
    }

    PropertiesImpl props = new PropertiesImpl();
    for (Map.Entry<String, Set<String>> entry : fields.entrySet())
    {
      Set<String> values = entry.getValue();
      // Exactly one value is stored as a plain string. An empty set or several values go into a
      // StringList. For example, {"Title":{"A"}} stores "A", while {"Tags":{"x","y"}} stores a
      // two-element list.
      if (values.size() == 1) // single valued
      {
        props.putValue(entry.getKey(), values.iterator().next());
      }
      else
      {
        // Multiple values are stored together in a string list
        StringList sl = Factory.StringList.createList();
        // List order follows the set's iteration order.
        sl.addAll(values);
        props.putValue(entry.getKey(), sl);
      }
    }
    return props.toArray();
  }
}
