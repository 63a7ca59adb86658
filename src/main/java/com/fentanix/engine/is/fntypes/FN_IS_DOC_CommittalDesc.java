/*
 * Describes a document to be committed as eleven fields, written and read as one record in a fixed
 * order: document ID, cache name, SSN, images, family ID, security, class, type, cluster key,
 * duplicate flag and index record. Both serialize and deSerialize first replace any null field
 * with a default-constructed instance and keep it, so the record always has all eleven parts. On
 * reading, the image vector is filled with FN_IS_LongCardinal elements and the index record with
 * its own entry type. toString prints nothing unless every field is set.
 */
package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class FN_IS_DOC_CommittalDesc implements FN_IS_Serializable
{
  private FN_IS_LongCardinal               m_docID         = null;
  private FN_IS_ThreePartName              m_cache         = null;
  private FN_IS_LongCardinal               m_ssn           = null;
  /**
   * When read from a stream, the elements are FN_IS_LongCardinal. toString casts each element to
   * FN_IS_Serializable.
   */
  private FN_IS_Vector                     m_images        = null; 
  private FN_IS_LongCardinal               m_familyID      = null; 
  private FN_IS_SEC_AccessRestrictions     m_security      = null; 
  private FN_IS_String                     m_docClass      = null;  
  private FN_IS_Cardinal                   m_docType       = null; 
  private FN_IS_INX_ClusterKey             m_clusterKey    = null; 
  private FN_IS_Boolean                    m_tolerateDups  = null; 
  /**
   * Written last. Its own serialize rejects more than 255 index entries.
   */
  private FN_IS_DOC_DocIndexRec            m_indexes       = null; 
  
  public FN_IS_DOC_CommittalDesc()
  {
  }
  
  /**
   * Stores each argument reference as given. Null arguments are allowed and become default objects
   * on the first serialize or deSerialize.
   */
  public FN_IS_DOC_CommittalDesc(FN_IS_LongCardinal docID,FN_IS_ThreePartName cache, FN_IS_LongCardinal ssn,
                                  FN_IS_Vector images, 
                                  FN_IS_LongCardinal familyID, 
                                  FN_IS_SEC_AccessRestrictions security,
                                  FN_IS_String docClass,
                                  FN_IS_Cardinal docType,
                                  FN_IS_INX_ClusterKey clusterKey,
                                  FN_IS_Boolean tolerateDups,
                                  FN_IS_DOC_DocIndexRec indexes)
  {
    m_docID       = docID;
    m_cache       = cache;
    m_ssn         = ssn;
    m_images      = images;
    m_familyID    = familyID;
    m_security    = security;
    m_docClass    = docClass;
    m_docType     = docType;
    m_clusterKey  = clusterKey;
    m_tolerateDups= tolerateDups;
    m_indexes     = indexes;
  }

  public void serialize(DataOutputStream dos, String charSetEncoding) throws FN_IS_RPCException
  {
    // Each null-to-default replacement is stored in its field, so after serialize every getter
    // returns a non-null object.
    if(m_docID==null)
      m_docID= new FN_IS_LongCardinal();
    // deSerialize reads the fields in exactly this order, so reordering either method would
    // misalign every field after the change.
    m_docID.serialize(dos,charSetEncoding);
    if(m_cache==null)
      m_cache= new FN_IS_ThreePartName();
    m_cache.serialize(dos,charSetEncoding);
    if(m_ssn==null)
      m_ssn= new FN_IS_LongCardinal();
    m_ssn.serialize(dos,charSetEncoding);
    if(m_images==null)
      m_images= new FN_IS_Vector();
    m_images.serialize(dos,charSetEncoding);
    if(m_familyID==null)
      m_familyID= new FN_IS_LongCardinal();
    m_familyID.serialize(dos,charSetEncoding);
    if(m_security==null)
      m_security= new FN_IS_SEC_AccessRestrictions();
    m_security.serialize(dos,charSetEncoding);
    if(m_docClass==null)
      m_docClass= new FN_IS_String();
    m_docClass.serialize(dos,charSetEncoding);
    if(m_docType==null)
      m_docType= new FN_IS_Cardinal();
    m_docType.serialize(dos,charSetEncoding);
    if(m_clusterKey==null)
      m_clusterKey= new FN_IS_INX_ClusterKey();
    m_clusterKey.serialize(dos,charSetEncoding);
    if(m_tolerateDups==null)
      m_tolerateDups= new FN_IS_Boolean();
    m_tolerateDups.serialize(dos,charSetEncoding);
    // If the index record holds more than 255 entries it throws IS_SSI_5315, but the ten fields
    // before it have already gone into the stream.
    if(m_indexes==null)
      m_indexes= new FN_IS_DOC_DocIndexRec();
    m_indexes.serialize(dos,charSetEncoding);
  }
  
  public void deSerialize(DataInputStream dis, String charSetEncoding) throws FN_IS_RPCException
  {
    // Fields that already hold objects, including ones passed to the constructor or a setter, are
    // read into in place. Only null fields get fresh instances.
    if(m_docID==null)
      m_docID= new FN_IS_LongCardinal();
    m_docID.deSerialize(dis,charSetEncoding);
    if(m_cache==null)
      m_cache= new FN_IS_ThreePartName();
    m_cache.deSerialize(dis,charSetEncoding);
    if(m_ssn==null)
      m_ssn= new FN_IS_LongCardinal();
    m_ssn.deSerialize(dis,charSetEncoding);
    if(m_images==null)
      m_images= new FN_IS_Vector();
    // The class name tells the vector which element type to build for each entry it reads.
    // serialize passes no name and writes whatever elements the vector already holds.
    m_images.deSerialize(dis,"com.fentanix.engine.is.fntypes.FN_IS_LongCardinal",charSetEncoding);
    if(m_familyID==null)
      m_familyID= new FN_IS_LongCardinal();
    m_familyID.deSerialize(dis,charSetEncoding);
    if(m_security==null)
      m_security= new FN_IS_SEC_AccessRestrictions();
    m_security.deSerialize(dis,charSetEncoding);
    if(m_docClass==null)
      m_docClass= new FN_IS_String();
    m_docClass.deSerialize(dis,charSetEncoding);
    if(m_docType==null)
      m_docType= new FN_IS_Cardinal();
    m_docType.deSerialize(dis,charSetEncoding);
    if(m_clusterKey==null)
      m_clusterKey= new FN_IS_INX_ClusterKey();
    m_clusterKey.deSerialize(dis,charSetEncoding);
    if(m_tolerateDups==null)
      m_tolerateDups= new FN_IS_Boolean();
    m_tolerateDups.deSerialize(dis,charSetEncoding);
    if(m_indexes==null)
      m_indexes= new FN_IS_DOC_DocIndexRec();
    m_indexes.deSerialize(dis, charSetEncoding);
  }
  
  public void setDocID(FN_IS_LongCardinal docID)
  {
    m_docID=docID;
  }
  
  public void setCache(FN_IS_ThreePartName cache_name)
  {
    m_cache = cache_name;
  }
  
  public void setSSN(FN_IS_LongCardinal ssn)
  {
    m_ssn =ssn;
  }
  
  public void setImages(FN_IS_Vector images)
  {
    m_images = images;
  } 
  
  public void setFamilyID(FN_IS_LongCardinal familyID)
  {
    m_familyID = familyID;
  } 
  
  public void setSecurity(FN_IS_SEC_AccessRestrictions security)
  {
    m_security = security;
  } 
  
  public void setDocClass(FN_IS_String docClass)
  {
    m_docClass = docClass;
  } 
  
  public void setDocType(FN_IS_Cardinal docType)
  {
    m_docType = docType;
  } 
  
  public void setClusterKey(FN_IS_INX_ClusterKey clusterKey)
  {
    m_clusterKey = clusterKey;
  } 
  
  public void setTolerateDups(FN_IS_Boolean tolerateDups)
  {
    m_tolerateDups = tolerateDups;
  } 
  
  public void setIndexes(FN_IS_DOC_DocIndexRec indexes)
  {
    m_indexes = indexes;
  } 
  
  /**
   * Getters return the held references directly, so they return null for any field that was never
   * set and has not yet been filled by serialize or deSerialize.
   */
  public FN_IS_LongCardinal getDocID()
  {
    return(this.m_docID);
  }
  
  public FN_IS_ThreePartName getCache()
  {
    return(this.m_cache);
  }
  
  public FN_IS_LongCardinal getSSN()
  {
    return(this.m_ssn);
  }
  
  public FN_IS_Vector getImages()
  {
    return(this.m_images);
  }
  
  public FN_IS_LongCardinal getFamilyID()
  {
    return(this.m_familyID);
  }
  
  public FN_IS_SEC_AccessRestrictions getSecurity()
  {
    return(this.m_security);
  }
  
  public FN_IS_String getDocClass()
  {
    return(this.m_docClass);
  }
  
  public FN_IS_Cardinal getDocType()
  {
    return(this.m_docType);
  }
  
  public FN_IS_INX_ClusterKey getClusterKey()
  {
    return(this.m_clusterKey);
  }
  
  public FN_IS_Boolean getTolerateDups()
  {
    return m_tolerateDups;
  } 
  
  public FN_IS_DOC_DocIndexRec getIndexes()
  {
    return m_indexes;
  } 
  
  public String toString()
  {
  	String message = "";
  	// If any one of the eleven fields is null, the result is an empty string rather than a partial
  	// dump. After serialize or deSerialize all fields are non-null, so the full text is produced.
  	if (m_docID != null && m_cache != null && m_ssn != null && m_images != null
  		&& m_familyID != null && m_security != null && m_docClass != null
  		&& m_docType != null && m_clusterKey != null && m_tolerateDups != null && m_indexes != null)
	{ 	          
		message = message +
		'\n' +"    " + "FN_IS_DOC_CommittalDesc "  + 
		'\n' +"      " + "m_docID                 "  + m_docID.getLongCardinal()  +
		'\n' + "      " + "m_cache                 " + m_cache.getThreePartName() +
		'\n' + "      " + "m_ssn                   " + m_ssn.getLongCardinal() +
		'\n' ;
		// Each image element prints through its own toString on its own line. An element that is
		// not FN_IS_Serializable throws ClassCastException here.
		for(int count = 0; count < (m_images.getVector()).size() ; count++)
		{
		 	message = message +
		((FN_IS_Serializable)(m_images.getVector()).elementAt(count)).toString() + '\n';
		}    
		// Security, cluster key and the index record are nested objects and print via their own
		// toString on separate lines. The other fields print their raw values inline.
		message = message +
		"      " + "m_familyID              " + m_familyID.getLongCardinal() + 
		'\n' + "      " + "m_security              " + '\n' + 
		m_security.toString() + '\n' + 
		"      " + "m_docClass              " + m_docClass.getString() +
		'\n' + "      " + "m_docType               " + m_docType.getCardinal() +    
		'\n' + "      " + "m_clusterKey            " + '\n' + 
		m_clusterKey.toString() +'\n'+
		"      " + "m_tolerateDups          " + m_tolerateDups.getBoolean() +    
		'\n' + "      " + "m_indexes               " + '\n' + 
		m_indexes.toString() +'\n'+
		"      " + "FN_IS_DOC_CommittalDesc " + '\n' ;
	}  
  	return (message);
  }
  
}
