/*
 * Holds the state of one document operation within an outbound batch. A constructor fixes the
 * batch position, operation code, objects, retry count and lease-retry flag. Setters fill in the
 * IS-side results as processing goes on: document id, class name and id, family id, sizes, pages
 * and flags. The three constructors differ in which optional members they set, and every member a
 * constructor leaves out keeps its default until a setter runs.
 */
package com.fentanix.engine.is.pd;

import com.fentanix.api.core.Document;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.replication.ReplicationGroup;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.transport.ChangeRequest;
import com.fentanix.engine.is.fntypes.FN_IS_Vector;

import java.util.ArrayList;

class PDOutboundInfo
{
  /**
   * Set by every constructor, so the -1 default is only seen if a caller passes -1.
   */
  private int  m_batchOrdinal = -1;
  private int  m_operation = -1;
  /**
   * Set by all three constructors, while m_initialObj and m_changeRequest are set only by the
   * seven-argument one and stay null otherwise.
   */
  private IndependentlyPersistableObject  m_finalObj = null;
  private int  m_retryCount = 0;
  private boolean  m_leaseRetry = false;
  private IndependentlyPersistableObject  m_initialObj = null;
  private ChangeRequest  m_changeRequest = null;
  /**
   * The IS-side identifiers start at 0, "" and -1 and change only through their setters, so a
   * getter called before the matching setter returns these defaults.
   */
  private long  m_ISdocId = 0l;
  private String  m_ISdclName = "";
  private int  m_ISfamId = -1;
  private Id  m_ceDocId = null;
  private long  m_docSize = 0l;
  /**
   * The vector and its length are separate fields with separate setters, and neither setter
   * updates the other; a caller that replaces the vector must also set the length for the two to
   * agree.
   */
  private FN_IS_Vector  m_finalISprops = null;
  private int  m_finalISpropsLen = 0;
  private FN_IS_Vector  m_initialISprops = null;
  private int  m_initialISpropsLen = 0;
  private int  m_docType = -1;
  private Document  m_CEDocInstance = null;
  private int  m_totalPages = 0;
  /**
   * Stays null until set_pageSizes runs; the getter returns this same list, so changes a caller
   * makes through it are seen by every other holder.
   */
  private ArrayList<Long>  m_pageSizes = null;
  private boolean  m_hasInboundOnlyProps = false;
  private boolean  m_rmDoc = false;
  private boolean  m_avoidDupContent = false;
  private boolean  m_inPlaceCandidate = false;
  private int  m_ISdclId = -1;
  /**
   * Set only by the six-argument constructor and has no setter, so it is null for objects built
   * any other way.
   */
  private ReplicationGroup  m_beforeRG = null;
  
  public PDOutboundInfo(int batchOrdinal, int op, IndependentlyPersistableObject finalObj, int retryCount, boolean leaseRetry)
  {
    m_batchOrdinal = batchOrdinal;
    m_operation = op;
    m_finalObj = finalObj;
    m_retryCount = retryCount;
    m_leaseRetry = leaseRetry;
  }

  /**
   * Same as the first constructor but also records the replication group, the only way to set
   * m_beforeRG.
   */
  public PDOutboundInfo(int batchOrdinal, int op, IndependentlyPersistableObject finalObj, int retryCount, boolean leaseRetry, ReplicationGroup beforeRG)
  {
    m_batchOrdinal = batchOrdinal;
    m_operation = op;
    m_finalObj = finalObj;
    m_retryCount = retryCount;
    m_leaseRetry = leaseRetry;
    m_beforeRG = beforeRG;
  }

  /**
   * The only constructor that records both the starting and the final object together with the
   * change request.
   */
  public PDOutboundInfo(int batchOrdinal, int op, IndependentlyPersistableObject initialObj, IndependentlyPersistableObject finalObj, ChangeRequest changeRequest, int retryCount, boolean leaseRetry)
  {
    m_batchOrdinal = batchOrdinal;
    m_operation = op;
    m_initialObj = initialObj;
    m_finalObj = finalObj;
    m_changeRequest = changeRequest;
    m_retryCount = retryCount;
    m_leaseRetry = leaseRetry;
  }

  public int get_batchOrdinal()
  {
    return m_batchOrdinal;
  }
  public int get_operation()
  {
    return m_operation;
  }
  public IndependentlyPersistableObject get_finalObj()
  {
    return m_finalObj;
  }
  public IndependentlyPersistableObject get_initialObj()
  {
    return m_initialObj;
  }
  public ChangeRequest get_changeRequest()
  {
    return m_changeRequest;
  }
  public int get_retryCount()
  {
    return m_retryCount;
  }
  public boolean get_leaseRetry()
  {
    return m_leaseRetry;
  }
  /**
   * The lease-retry flag is the only constructor-set field that has a setter; batch ordinal,
   * operation, objects and retry count are fixed once built.
   */
  public void set_leaseRetry(boolean leaseRetry)
  {
    m_leaseRetry = leaseRetry;
  }
  public long get_ISdocId()
  {
    return m_ISdocId;
  }
  public void set_ISdocId(long docId)
  {
    m_ISdocId = docId;
  }
  public String get_ISdclName()
  {
    return m_ISdclName;
  }
  public void set_ISdclName(String dclName)
  {
    m_ISdclName = dclName;
  }
  public int get_ISfamId()
  {
    return m_ISfamId;
  }
  public void set_ISfamId(int famId)
  {
    m_ISfamId = famId;
  }
  public Id get_ceDocId()
  {
    return m_ceDocId;
  }
  public void set_ceDocId(Id ceDocId)
  {
    m_ceDocId = ceDocId;
  }
  public long get_docSize()
  {
    return m_docSize;
  }
  public void set_docSize(long docSize)
  {
    m_docSize = docSize;
  }
  public FN_IS_Vector get_finalISprops()
  {
    return m_finalISprops;
  }
  public void set_finalISprops(FN_IS_Vector finalISprops)
  {
    m_finalISprops = finalISprops;
  }
  public int get_docType()
  {
    return m_docType;
  }
  public void set_docType(int docType)
  {
    m_docType = docType;
  }
  public FN_IS_Vector get_initialISprops()
  {
    return m_initialISprops;
  }
  public void set_initialISprops(FN_IS_Vector initialISprops)
  {
    m_initialISprops = initialISprops;
  }
  public int get_initialISpropsLen()
  {
    return m_initialISpropsLen;
  }
  public void set_initialISpropsLen(int initialISpropsLen)
  {
    m_initialISpropsLen = initialISpropsLen;
  }
  public int get_finalISpropsLen()
  {
    return m_finalISpropsLen;
  }
  public void set_finalISpropsLen(int finalISpropsLen)
  {
    m_finalISpropsLen = finalISpropsLen;
  }
  public Document get_CEDocInstance()
  {
    return m_CEDocInstance;
  }
  public void set_CEDocInstance(Document CEDocInstance)
  {
    m_CEDocInstance = CEDocInstance;
  }
  public int get_totalPages()
  {
    return m_totalPages;
  }
  public void set_totalPages(int totalPages)
  {
    m_totalPages = totalPages;
  }
  /**
   * Returns the stored list itself, or null if none was set.
   */
  public ArrayList<Long> get_pageSizes()
  {
    return m_pageSizes;
  }
  /**
   * Keeps the caller's list by reference.
   */
  public void set_pageSizes(ArrayList<Long> pageSizes)
  {
    m_pageSizes = pageSizes;
  }
  public boolean get_hasInboundOnlyProps()
  {
    return m_hasInboundOnlyProps;
  }
  public void set_hasInboundOnlyProps(boolean hasInboundOnlyProps)
  {
    m_hasInboundOnlyProps = hasInboundOnlyProps;
  }
  public boolean get_rmDoc()
  {
    return m_rmDoc;
  }
  public void set_rmDoc(boolean rmDoc)
  {
    m_rmDoc = rmDoc;
  }
  public boolean get_avoidDupContent()
  {
    return m_avoidDupContent;
  }
  public void set_avoidDupContent(boolean avoidDupContent)
  {
    m_avoidDupContent = avoidDupContent;
  }
  public boolean get_inPlaceCandidate()
  {
    return m_inPlaceCandidate;
  }
  public void set_inPlaceCandidate(boolean inPlaceCandidate)
  {
    m_inPlaceCandidate = inPlaceCandidate;
  }
  public int get_ISdclId()
  {
    return m_ISdclId;
  }
  public void set_ISdclId(int dclId)
  {
    m_ISdclId = dclId;
  }
  /**
   * Null unless the object was built with the six-argument constructor.
   */
  public ReplicationGroup get_beforeRG()
  {
    return m_beforeRG;
  }
}
