package com.fentanix.engine.content.cfs_import_agent;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.LinkedList;

//
// This class manages the mapping of CFS document versions to P8 versions.
// Various attributes of the version series are also encapsulated here (such as its volatility).
//
public class CFSVersionMapping
{
	private static Logger logger = Logger.getLogger(CFSVersionMapping.class, SubSystem.CFSImportAgent);

	// The possible states of the conversion of a version series during its life-cycle.
	public static final int mappingConversionNone = 0;
	/**
	 * These values are written into the serialized image by copyBytes, so changing one makes
	 * stored mappings read back with a different state.
	 */
	public static final int mappingConversionPending = 351;
	public static final int mappingConversionFinished = 400;
	/**
	 * Only this state is dropped by clone; all other states are copied to the target as they are.
	 */
	public static final int mappingInitialConversionPending = 2;

	// Object store name used for version series whose conversion is still pending.
	public static final String conversionPendingObjectStoreName = "$";

    // Signature in serialized versionSeriesMapping
    private static final int serializedSignature = 1787430316;
    // Older serialized format versions that can still be deserialized
    private static final int[] supportedSerializedVersions = new int[]{1};
    // Current serialized version format, always >= latest entry in supportedSerializedVersions
    // and will be written as such.
    private static final int serializedVersion = 2;

	// The state of the conversion of objects in this version series.
	protected int conversionState;

	// The object store in which this version series is to be imported.
	protected String objectStoreName;

	// TRUE if this version series may have volatile content.
	protected boolean volatileContent;

	// Mapping of CFS versions to P8 object IDs.
	private LinkedList items;
	/**
	 * -1 means no current item. The current-item getters dereference currentItem, so position the
	 * cursor with first, next, last or makeItemCurrent before calling them.
	 */
	private int currentItemIndex;
	private CFSVersionMappingItem currentItem;

	//
	// Class to hold a single item in the version mapping.
	//
	private class CFSVersionMappingItem
	{
		protected String documentUrn;			// (String)
		protected Id objectId;					// (P8 Id)
		protected byte[] metaChecksum;			// checksum of meta data, or null
		protected boolean tombstone;			// true if a P8 tombstone object
	    protected Date contentRevisionDate;
	    protected boolean contentCopiedByImporter; // true if content copied by importer
	    protected boolean contentLockedByImporter; // true if content locked by importer
	    protected boolean contentFrozenByImporter; // true if content frozen by importer

		public CFSVersionMappingItem() {
			documentUrn = null;
			objectId = null;
			metaChecksum = null;
			tombstone = false;
			contentRevisionDate = null;
			contentCopiedByImporter = false;
			contentLockedByImporter = false;
			contentFrozenByImporter = false;
		}

		public CFSVersionMappingItem( String documentUrn,
				Id objectId, byte[] metaChecksum, boolean tombstone,
				Date contentRevisionDate,
				boolean contentCopiedByImporter,
				boolean contentLockedByImporter,
				boolean contentFrozenByImporter ) {
			this.documentUrn = documentUrn;
			this.objectId = objectId;
			this.metaChecksum = metaChecksum;
			this.tombstone = tombstone;
			this.contentRevisionDate = contentRevisionDate;
			this.contentCopiedByImporter = contentCopiedByImporter;
			this.contentLockedByImporter = contentLockedByImporter;
			this.contentFrozenByImporter = contentFrozenByImporter;
		}
	}

	// objectStoreName:  object-store name.
	// volatileContent: true if this must support volatile content.
	public CFSVersionMapping(String objectStoreName, boolean volatileContent)
	{
		// Initialize instance variables.
		conversionState = mappingConversionNone;
		this.objectStoreName = objectStoreName;
		this.volatileContent = volatileContent;
		items = new LinkedList();
		currentItemIndex = -1;
		currentItem = null;
	}

	// Truncate the mapping before this item
	public void truncate(Id objectId)
	{
		if (logger.isDetailTraceEnabled()) {
			logger.traceDetail("CFSVersionMapping.truncate, id="+objectId);
		}

		// Keeps only the items before the first one whose id matches. The match and everything
		// after it are dropped. For example, [A, B, C] truncated at B becomes [A], and truncated
		// at A becomes empty.
		LinkedList newItems = new LinkedList();

		boolean found = false;

		for (int i = 0; i < items.size(); i++)
		{
			CFSVersionMappingItem itm = (CFSVersionMappingItem) items.get(i);
			if (itm.objectId.compareTo(objectId) == 0) {
				found = true;
				break;
			}
            newItems.add(itm);
		}

		// error if id wasn't found in mapping
		if (!found)
		{
			logger.error("CFSVersionMapping.truncate didn't find id in the mapping, id="+objectId);
			throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED);
		}

		// Reached only when the id was found. A miss throws above and leaves items untouched.
		this.items = newItems;

		// On an empty result first returns false and leaves the cursor as it was.
		this.first();

		if (logger.isDetailTraceEnabled())
			trace(logger);
	}

	// Clone copy of version mapping
	public void clone(CFSVersionMapping src)
	{
    	// Items are appended to this mapping's existing list, not put in place of it.
    	// objectStoreName is not taken from src.
    	this.conversionState = src.conversionState;
    	// Don't clone the initial-conversion-pending state.
        if (this.conversionState == mappingInitialConversionPending)
        	this.conversionState = mappingConversionNone;

        this.volatileContent = src.volatileContent;

        // Iterating moves src's cursor, which ends on src's last item. The checksum array and date
        // objects are shared with src, not copied.
        if (src.first()) {
			do {
				// create a new mapping item
				CFSVersionMappingItem itm = new CFSVersionMappingItem(
						src.currentItem.documentUrn, src.currentItem.objectId,
	                    src.currentItem.metaChecksum, src.currentItem.tombstone,
	                    src.currentItem.contentRevisionDate,
	                    src.currentItem.contentCopiedByImporter,
	                    src.currentItem.contentLockedByImporter,
	                    src.currentItem.contentFrozenByImporter);
				items.add(itm);

			} while (src.next());
        }
	}

	// returns the currently referenced object store name
	public String getObjectStoreName() {
		return objectStoreName;
	}

	// current conversion state
	public int getConversionState() {
		return conversionState;
	}

	// set conversion state.
	public void putConversionState(int state) {
		conversionState = state;
	}

	// returns true if content may be volatile.
	public boolean getIsContentVolatile() {
		return volatileContent;
	}

	// add entry to the mapping
	// IN: document urn.
	// IN: P8 object id.
	// IN: metaChecksum, or null
	// IN: true if it is a P8 tombstone object.
	// IN: contentRevisionDate.
	// IN: contentCopiedByImporter.
	// IN: contentLockedByImporter -- true if imported content locked.
	// IN: contentFrozenByImporter.
	public void add(
			String urn,
			Id objectId,
			byte[] metaChecksum,
			boolean tombstoneFlag,
			Date contentRevisionDate,
			boolean contentCopiedByImporter,
			boolean contentLockedByImporter,
			boolean contentFrozenByImporter
			)
    {
        CFSVersionMappingItem item = new CFSVersionMappingItem(
        		urn,
        		objectId,
        		metaChecksum,
        		tombstoneFlag,
        		contentRevisionDate,
        		contentCopiedByImporter,
        		contentLockedByImporter,
        		contentFrozenByImporter);

        items.add(item);
    }

	// current itemcount
	public int getItemCount() {
		return items.size();
	}

	// First item in the mapping, return false if no items
	public boolean first()
	{
		if (items.size() > 0) {
			// always the first item in the linked list
			currentItem = (CFSVersionMappingItem) items.getFirst();
			currentItemIndex = 0;
			return true;
		}
		else
			return false;
	}

	// Next item in the mapping, return false if none
	public boolean next()
	{
		// At the last item this returns false without moving. From index -1 on a non-empty list it
		// moves to item 0.
		if (currentItemIndex +1 >= items.size())
			return false;

		currentItemIndex++;

		currentItem = (CFSVersionMappingItem) items.get(currentItemIndex);
		return true;
	}

	// Last item in the mapping
	public void last()
	{
		// The list must not be empty, because get(-1) throws IndexOutOfBoundsException.
		currentItemIndex = items.size()-1;

		currentItem = (CFSVersionMappingItem) items.get(currentItemIndex);
	}

	// return true iff the current item is the last one
	public boolean isLastItem()
	{
		// This is also true for an empty list with no current item, since -1 + 1 == 0.
		if (currentItemIndex +1 == items.size()) {
			return true;
		}
		else
			return false;
	}

	// return current item index
	public int getCurrentItemIndex() {
		return currentItemIndex;
	}

	// set the version mapping at the indicated index
	public void makeItemCurrent(int inx)
	{
		if (inx >= 0 && inx < items.size()) {
			currentItem = (CFSVersionMappingItem) items.get(inx);
			currentItemIndex = inx;
		}
		else {
			// An out-of-range index clears the cursor rather than throwing, so later current-item
			// getters will fail.
			logger.error("CFSVersionMapping.makeItemCurrent invalid index: " + inx);
			currentItem = null;
			currentItemIndex = -1;
		}
	}


	// Get document URN from the current item
	public String getDocumentUrn() {
		return currentItem.documentUrn;
	}

	// Object ID of current item.
	public Id getObjectId() {
		return currentItem.objectId;
	}

	// Meta-checksum for current item.
	public byte[] getMetaChecksum() {
		return currentItem.metaChecksum;
	}

	// Put meta-checksum for current item.
	public void putMetaChecksum(byte[] metCs) {
		// Ignored when there is no current item, unlike the getters, which dereference
		// currentItem.
		if (currentItem != null)
			currentItem.metaChecksum = metCs;
	}

	// TRUE if the indicated item is a P8 tombstone object.
	// (volatile -- depends on current item)
	public boolean getTombstoneFlag() {
		return currentItem.tombstone;
	}

	// Content-revision-date for current item.
	public Date getContentRevisionDate() {
		return currentItem.contentRevisionDate;
	}

	// TRUE iff the content for the current item has already been copied by the
	// CFS Importer.
	public boolean getContentCopiedByImporter() {
		return currentItem.contentCopiedByImporter;
	}

	// TRUE if the content of the current item is currently locked by the
	// CFS Importer.
	// (volatile -- depends on current item)
	public boolean getContentLockedByImporter() {
		return currentItem.contentLockedByImporter;
	}

	// TRUE if the content of the current object is currently frozen by the
	// CFS Importer.
	// (volatile -- depends on current item)
	public boolean getContentFrozenByImporter() {
		return currentItem.contentFrozenByImporter;
	}

	// Return a byte[] representation of the serialized version mapping.
	//
	// Throws EngineRuntimeException on error.
	// OUT: Serialized version mapping as a byte-array.
	public byte[] getBytes()
	{
		ByteArrayOutputStream ba= new ByteArrayOutputStream();

		try {
			ObjectOutputStream s = new ObjectOutputStream(ba);
			copyBytes(ba, s);
			// Flush so that buffered block data reaches ba before toByteArray.
			s.flush();
			s.close();
		}
		catch (IOException e)
		{
			// wrap IOException in EngineRuntimeException and rethrow...
			throw new EngineRuntimeException(ExceptionCode.CONTENT_CFS_INTERNAL_ERROR, null, ExceptionContext.CONTENT_CFS_SERIALIZE_VERSIONMAPPING,
					new Object[] { Integer.valueOf(0) });
		}

		byte[] serialized = ba.toByteArray();

		return serialized;

	}


	// Write the serialized version mapping to the
	// supplied object output stream
	//
	// Throws EngineRuntimeException on error.
	public void copyBytes(ByteArrayOutputStream ba, ObjectOutputStream s)
	{
		int count = items.size();

		try {
			// Just in case, place an identifiable signature
			// into the serialized image of this object
			s.writeInt(serializedSignature);
			// Include a version number for future
			s.writeInt(serializedVersion);

			// The field order here must match fromBytes exactly, because the stream carries no
			// field names.
			s.writeObject(this.objectStoreName);
			s.writeInt(this.conversionState);
			s.writeBoolean(this.volatileContent);

			// The count goes ahead of the items so the reader knows how many to read.
			s.writeInt(count);

			for (int i = 0; i < count; i++)
			{
				CFSVersionMappingItem item = (CFSVersionMappingItem)items.get(i);
				s.writeObject(item.documentUrn);
				// The Id is stored as its raw bytes and rebuilt with new Id(bytes) on read.
				s.writeObject(item.objectId.getBytes());
				s.writeObject(item.metaChecksum);
				s.writeBoolean(item.tombstone);
				s.writeObject(item.contentRevisionDate);
				s.writeBoolean(item.contentCopiedByImporter);
				s.writeBoolean(item.contentLockedByImporter);
				s.writeBoolean(item.contentFrozenByImporter);

			}
		}
		catch (IOException e)
		{
			// wrap IOException in EngineRuntimeException and rethrow...
			throw new EngineRuntimeException(ExceptionCode.CONTENT_CFS_INTERNAL_ERROR, null, ExceptionContext.CONTENT_CFS_SERIALIZE_VERSIONMAPPING,
					new Object[] { Integer.valueOf(count) });
		}


	}

    /**
     * Deserialize this instance from a byte array.
     * Will throw an EngineRuntimeException instead of
     * returning an error code.  
     * @param serialized -- bytes from serialization.
     * @param urn -- urn from which bytes were serialized, used in exception context.
     */
	public void fromBytes( byte[] serialized, String urn)
	{
		int count = 0;
		// Items read here are appended to whatever this mapping already holds. The cursor is not
		// moved.
		ByteArrayInputStream bi = new ByteArrayInputStream(serialized);

		try {
			ObjectInputStream in = new ObjectInputStream(bi);

			// Version numbers, for serialized format/compatibility control.
			int signature = in.readInt();
			int version = in.readInt();

			// Check signature
			if (signature != serializedSignature)
			{
				logger.error("VersionMapping failed to deserialize, signature: "
						+ signature + " expected: " + serializedSignature + " vs-urn: " + urn);
				throw new EngineRuntimeException(
						ExceptionCode.CONTENT_CFS_INTERNAL_ERROR, null, 
						ExceptionContext.CONTENT_CFS_DESERIALIZE_SIGNATURE,
						new Object[] {"Version Mapping", Integer.valueOf(signature), Integer.valueOf(serializedSignature), urn});
			}
			// Any version other than the current one must be listed in
			// supportedSerializedVersions.
			if (version != serializedVersion)
			{
				boolean supportedVersion = false;
				for ( int vx = 0; vx < supportedSerializedVersions.length; vx++ )
				{
					if ( supportedSerializedVersions[vx] == version )
					{
						supportedVersion = true;
						break;
					}
				}
				if (!supportedVersion) {
					logger.error("VersionMapping failed to deserialize, version: "
							+ version + " expected: " + serializedVersion + " vs-urn: " + urn);
					throw new EngineRuntimeException(
							ExceptionCode.CONTENT_CFS_INTERNAL_ERROR, null, 
							ExceptionContext.CONTENT_CFS_DESERIALIZE_VERSION,
							new Object[] {"Version Mapping", Integer.valueOf(version), Integer.valueOf(serializedVersion), urn});
				}
			}

			// This must mirror the write order in copyBytes.
			this.objectStoreName = (String) in.readObject();
			this.conversionState = in.readInt();
			this.volatileContent = in.readBoolean();

			count = in.readInt();

			for (int i = 0; i < count; i++)
			{

				CFSVersionMappingItem item = new CFSVersionMappingItem();

				item.documentUrn = (String) in.readObject();
				byte[] idBytes = (byte[]) in.readObject();
				item.objectId = new Id(idBytes);
				item.metaChecksum = (byte[]) in.readObject();
				item.tombstone = in.readBoolean();
				item.contentRevisionDate = (Date) in.readObject();
				item.contentCopiedByImporter = in.readBoolean();
				item.contentLockedByImporter = in.readBoolean();

				// frozen-by-importer flag is only present after version 1 of the
				// serialization; for version 1 it defaults to false.
				if (version > 1)
					item.contentFrozenByImporter = in.readBoolean();

				// If a later item fails, the items already added stay in the list.
				items.add(item);
			}

			in.close();

		}
		catch (Throwable e)
		{
			// Every failure ends here, including the signature and version exceptions above, and
			// is rethrown with the input length, or -1 for null input.
			int serializedLength = -1;
			if ( serialized != null ) {
				serializedLength = serialized.length;
			}
			
			// Throw EngineRuntimeException
			throw new EngineRuntimeException(ExceptionCode.CONTENT_CFS_INTERNAL_ERROR, null, ExceptionContext.CONTENT_CFS_DESERIALIZE_VERSIONMAPPING,
					new Object[] { Integer.valueOf(serializedLength) });
		}


		return;



	}

	// Debug trace dump
	public void trace(Logger log)
	{
		log.traceDetail("CFSVersionMapping instance");
		log.traceDetail("ObjectStoreName: " + this.objectStoreName);
		log.traceDetail("conversionState: " + this.conversionState);
		log.traceDetail("volatileContent: " + this.volatileContent);

		log.traceDetail("mapping-items: " + items.size());

		for (int i = 0; i < items.size(); i++)
		{
			CFSVersionMappingItem itm = (CFSVersionMappingItem) items.get(i);
			// -1 in the trace means the checksum is null.
			int cksumlen = -1;
			if (itm.metaChecksum != null)
				cksumlen = itm.metaChecksum.length;

			log.traceDetail("(" + i + ") documentUrn: " + itm.documentUrn);
			log.traceDetail("objectId: " + itm.objectId + ", metaChecksum.length: " + cksumlen
					+ ", tombstoneFlag: " + itm.tombstone
					+ ", contentRevisionDate: " + itm.contentRevisionDate
					+ ", contentCopiedByImporter: " + itm.contentCopiedByImporter
					+ ", contentLockedByImporter: " + itm.contentLockedByImporter
					+ ", contentFrozenByImporter: " + itm.contentFrozenByImporter);
		}
	}

	// Format current image of the error map
	// OUT: formatted error map
	public String fmtErrorMap()
	{
		StringBuffer sb = new StringBuffer(2048);

		sb.append("Current version series mapping (");

		// items is set by the constructor, so this check only matters for a subclass or for
		// reflection.
		if (items != null)
		{
			for (int i = 0; i < items.size(); i++)
			{
				CFSVersionMappingItem itm = (CFSVersionMappingItem) items.get(i);

				if (i > 0)
				sb.append(", ");

				// add map entry (document-urn vs. id)

				sb.append(itm.documentUrn + " = " + itm.objectId);

			}
		}

		sb.append(")");

		return sb.toString();
	}



}
