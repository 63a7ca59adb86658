/*
 * Identifies one repository object by three ids: object id, class id and object-store id.
 * Instances are built either from raw ids or from an object reference. When built from a
 * reference, a class name that is not an id is resolved through the store's metadata cache.
 * Equality and the lazily cached hash use all three ids. Java serialization writes each id as a
 * byte array instead of the default field layout.
 */
package com.fentanix.engine.security;

import com.fentanix.api.constants.GuidConstants;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.util.EngineObjectFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.io.Serializable;

public class CompactObjectId implements Serializable
{
	private Id objId = null;
	private Id classId = null;
	private Id osId = null;

	/**
	 * Holds -1 until the hash is first computed; a computed hash of exactly -1 is simply
	 * recomputed on each call.
	 */
	private int hashCode = -1;

	private final static long serialVersionUID = -3953796360367435819L;

	@SuppressWarnings("unused")
	private CompactObjectId()
	{
	}

	public CompactObjectId(Id objectId, Id classIdentity, Id objStoreId)
    {
		objId = objectId;
		classId = classIdentity;
		osId = objStoreId;

		// An object-store object carries no store id, so one built with that class id always keeps
		// osId null, whatever was passed.
		if (classIdentity != null && classIdentity.equals(GuidConstants.Class_ObjectStore))
            osId=null;        
	}

	public CompactObjectId(ObjectReferenceBase oa)
	{
		if (oa instanceof RepositoryIdentity)
			objId = ((RepositoryIdentity)oa).getObjectId();

		// If the reference is both kinds of identity, the GlobalIdentity id wins; if it is
		// neither, objId stays null.
		if (oa instanceof GlobalIdentity)
			objId = ((GlobalIdentity)oa).getObjectId();

		// for object store, objStoreId is NULL
		osId = oa.isObjectStoreReference() ? null : EngineObjectFactory.getObjectStoreId(oa);

		// use Id class id if available
		String className = oa.getClassIdentity();
		// Only a class identity that does not parse as an Id needs the store's cache, which is
		// looked up with osId (null for an object-store reference).
		classId = Id.asIdOrNull(className);
		if (classId == null) {
			ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(osId);
			ClassInfo ci = osc.getClassInfo(className);
			classId = ci.getClassId();
		}		
	}

		
	public String toString()
	{
		StringBuffer sb = new StringBuffer(128);
		sb.append("classId=");
		sb.append(classId);
		sb.append(" objectId=");
		sb.append(objId);
		sb.append(" objectStore=");
		sb.append(osId);
		return sb.toString();	
	}

	public boolean equals(Object object)
	{
		if (this == object)
			return true;

		if (!(object instanceof CompactObjectId))
			return false;

		CompactObjectId base = (CompactObjectId)object;

		// A null id equals only another null id, so two instances with all three ids null are
		// equal.
		if (objId != null && base.objId == null || base.objId != null && objId == null)
			return false;
		
		if (objId != null && !objId.equals(base.objId))
			return false;

		if (classId != null && base.classId == null || base.classId != null && classId == null)
			return false;
		
		if (classId != null && !classId.equals(base.classId))
			return false;

		if (osId != null && base.osId == null || base.osId != null && osId == null)
			return false;
		
		if (osId != null && !osId.equals(base.osId))
			return false;

		return true;
	}
	
	public int hashCode()
	{
		if (hashCode == -1)
		{
			int result = 17;
			// Starting from 17, three null ids give 17*37=629, then 629*37=23273, then
			// 23273*37=861101.
			result = 37 * result + (objId != null ? objId.hashCode() : 0);
			result = 37 * result + (classId != null ? classId.hashCode() : 0);
			result = 37 * result + (osId != null ? osId.hashCode() : 0);
			hashCode = result;
		}
		return hashCode;
	}

	public Id getObjectId()
	{
		return objId;
	}

	public Id getClassId()
	{
		return classId;
	}

	public Id getObjectStoreId()
	{
		return osId;
	}

	/**
	 * An empty field list stops default serialization of the fields, so only the three values
	 * written in writeObject are stored.
	 */
	private static final ObjectStreamField[] serialPersistentFields = new ObjectStreamField[0];

	// customized serialization
	private void writeObject(ObjectOutputStream s) throws IOException 
	{
		// The three ids are written in a fixed order, and readObject must read them back in that
		// same order.
		s.writeObject(objId != null ? objId.getBytes() : null);
		s.writeObject(classId != null ? classId.getBytes() : null);
		s.writeObject(osId != null ? osId.getBytes() : null);
	}
		
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException 
	{
		// Deserialization does not run this class's field initializers, so hashCode would
		// otherwise come back as 0 and be taken for a cached value.
		hashCode = -1;
		
		byte[] bytes = (byte[])s.readObject();
		if (bytes != null) objId = new Id(bytes);

		bytes = (byte[])s.readObject();
		if (bytes != null) classId = new Id(bytes);

		bytes = (byte[])s.readObject();
		if (bytes != null) osId = new Id(bytes);	
	}
}
