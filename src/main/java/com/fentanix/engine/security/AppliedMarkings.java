package com.fentanix.engine.security;

import com.fentanix.api.collection.StringList;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.engine.context.SecurityContext;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.PropertyInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Holds the marking values applied to one object. They are grouped per property into MarkingState
 * entries keyed by the property's primary id. valueCount is the total number of distinct marking
 * ids across all states.
 */
public class AppliedMarkings implements Serializable
{
	/**
	 * This count is kept in step with markingStates. It grows only when MarkingState.add reports a
	 * new id, so adding a duplicate value does not count it twice.
	 */
	private int valueCount = 0;

	private HashMap markingStates = null;
	
	static final long serialVersionUID = -508657879226329699L;

	public AppliedMarkings()
	{
		markingStates = new HashMap();
	}

	private AppliedMarkings(int valueCnt, HashMap markingState)
	{
		this.valueCount = valueCnt;
		this.markingStates = markingState;
	}

	public HashMap getMarkingStates()
	{
		return this.markingStates;
	}

	/** Returns the total number of markings in this collection.
	 *
	 *  @return  The number of markings in this collection
	 **/
	public synchronized int valueCount()
	{
		return valueCount;
	}

	public synchronized int stateCount()
	{
		return markingStates.size();
	}
	
	/** Returns a MarkingState object for the given propId if one exists.
	 **/
	public synchronized MarkingState findStateByProperty(Id propId)
	{
		return (MarkingState)markingStates.get(propId);
	}

	/** Remove all current markings information.
	 **/
	public synchronized void reset()
	{
		markingStates.clear();
		valueCount = 0;
	}

	/** Add a marking value to this collection without validation.
	 **/
	public synchronized void addMarkingValue(ClassInfo ci, PropertyInfo pi, String value)
	{
		addMarkingValue(ci, pi, value, false);
	}
	
	/** Add a marking value to this collection after validating it against the marking set.
	 **/
	public synchronized void addMarkingValue(ClassInfo ci, PropertyInfo pi, 
		String value, boolean throwExceptionIfInvalid)
	{
		MarkingSet markingSet = SecurityServer.findMarkingSet(pi.getMarkingSetId());
		if (markingSet != null)
			addMarkingValue(ci.getClassId(), pi, markingSet, value, throwExceptionIfInvalid);
		else if (throwExceptionIfInvalid)
			throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null, 
				ExceptionContext.SECURITY_INVALID_MARKINGSET,
				new Object[] {pi.getMarkingSetId()});
	}

	/** Add some marking values to this collection without validating them against the marking set.
	 **/
	public synchronized void addMarkingValue(ClassInfo ci, PropertyInfo pi, StringList values)
	{
		addMarkingValue(ci, pi, values, false);
	}
	
	/** validates the specified string list from the marking values of the property specified and
	 *  adds them to the collection. 
	 **/
	public synchronized void addMarkingValue(ClassInfo ci, PropertyInfo pi, 
		StringList values, boolean throwExceptionIfInvalid) 
	{
		MarkingSet markingSet = SecurityServer.findMarkingSet(pi.getMarkingSetId());
		if (markingSet != null) {
			for (Iterator iterator = values.iterator(); iterator.hasNext(); ) {
				String value = (String)iterator.next();
				addMarkingValue(ci.getClassId(), pi, markingSet, value, throwExceptionIfInvalid);
			}
		}
		else if (throwExceptionIfInvalid)
			throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null, 
				ExceptionContext.SECURITY_INVALID_MARKINGSET,
				new Object[] {pi.getMarkingSetId()});
	}

	/** Looks up the marking for the value, retrying with a refreshed marking set if not found.
	 */
	private void addMarkingValue(Id classId, PropertyInfo propInfo, MarkingSet markingSet,
        String value, boolean throwExceptionIfInvalid)
	{
		// If the value is not in the set passed in, the set is fetched again by id and searched
		// once more. If it is found, the id recorded is from the refetched set.
		Marking marking = markingSet.findMarkingByValue(value);
		if (marking == null) {
			markingSet = SecurityServer.findMarkingSet(markingSet.getId(), false, true);
			marking = markingSet.findMarkingByValue(value);
		}
		
		if (marking != null) {
			addMarkingId(classId, propInfo, markingSet.getId(), marking.getId());
		}
		else
		{
			// An unknown value is dropped without a trace unless the caller asked for an
			// exception.
			if (throwExceptionIfInvalid)
				throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null,
					ExceptionContext.SECURITY_INVALID_MARKING_VALUE, null);
		}
	}
	
	protected void addMarkingId(Id classId, PropertyInfo propInfo, Id markingSetId, Id markingId) 
	{
		// The first value for a property creates its state with this class id and marking set id.
		// Later values for the same property reuse that state and ignore the ids passed in.
		MarkingState markingState = (MarkingState)markingStates.get(propInfo.getPrimaryId());
		if (markingState == null)
		{
			markingState = new MarkingState(classId, propInfo, markingSetId);
			markingStates.put(propInfo.getPrimaryId(), markingState);
		}

		if (markingState.add(markingId))
			valueCount++;
	}

	/** Go through all the applied markings and apply the value specified in the
	 *  SecurityContext to determine if the context denys access.  The resulting
	 *  logical 'or' of all constraint masks for all denied markings is returned
	 *  to the caller.
	 **/
	public int getMarkingAccessDenied(SecurityContext context)
	{
		// This is the OR of the constraint masks of every marking the context denies. For example,
		// denied markings with masks 0x1 and 0x4 give 0x5. An empty collection gives 0.
		int bitsDenied = 0;
		for (Iterator iter = markingStates.values().iterator(); iter.hasNext(); ) {
			MarkingState markingState = (MarkingState)iter.next();
			MarkingSet markingSet = SecurityServer.findMarkingSet(markingState.getMarkingSetId());
			for (Iterator valueIterator=markingState.iterator(); valueIterator.hasNext(); ) {
				Marking marking = markingSet.findMarkingById((Id)valueIterator.next());
				int mask = context.getMarkingAccess(markingSet, marking);
				// A marking counts as denied when the mask from the context lacks this bit.
				if ((mask & 0x8000000) != 0x8000000)
					bitsDenied |= marking.getConstraintMask();
			}
		}
		
		return bitsDenied;
	}

	/** Test if the caller is the same as the given object.
	 **/
	public boolean isSame(AppliedMarkings other)
	{
		if (this == other)
			return true;
			
		// The counts are compared first because it is cheap. Matching counts still need the maps
		// to be equal.
		if (valueCount != other.valueCount)
			return false;

		if (markingStates == other.markingStates)
			return true;
		else if (markingStates != null)
			return markingStates.equals(other.markingStates);
		else
			return false;
	}

	public synchronized void serialize(DataOutputStream out) throws IOException
	{
		// Format: the number of states as an int, then each state in its own format. HashMap
		// iteration order decides the byte order, so equal collections may produce different
		// bytes.
		out.writeInt(markingStates.size());
		for (Iterator i = markingStates.values().iterator(); i.hasNext();) {
			MarkingState markingState = (MarkingState) i.next();
			markingState.serialize(out);
		}
	}

	public static AppliedMarkings deserialize(DataInputStream in) throws IOException, ClassNotFoundException
	{
		int valueCount = 0;
		HashMap markingStates = new HashMap();
	
		int numStates = in.readInt();
		for (int i = 0; i < numStates; i++) {
			MarkingState markingState = MarkingState.deserialize(in);
			// valueCount is not written to the stream, so it is rebuilt here from the states.
			valueCount += markingState.valueCount();
			markingStates.put(markingState.getPropertyId(), markingState);
		}
		return new AppliedMarkings(valueCount, markingStates);
	}

	public byte[] toBytes()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			serialize(new DataOutputStream(baos));
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return baos.toByteArray();
	}

	public static AppliedMarkings fromBytes(byte[] bytes)
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		AppliedMarkings markings = null;
		try {
			markings = deserialize(new DataInputStream(bais));
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// If deserializing fails, the stack trace is printed and null is returned.
		return markings;
	}
}
