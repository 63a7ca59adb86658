/*
 * Adds retrieval by id to the independent-class retriever: getObjectById passes no name or path to
 * getObject, so lookup depends on the id or the parent reference.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.PropertyInfo;

public class BaseNonRepositoryRetriever
  extends IndependentClassRetriever
{
  protected EngineObjectImpl getObjectById(int recLevel, Id objectId, ClassInfo parentClass, PropertyInfo pi, PropertyFilter selectFilter, PropertyFilter loadFilter)
  {
    return getObject(recLevel, objectId, null, parentClass, pi, selectFilter, loadFilter);
  }
}
