package com.fentanix.engine.content;

import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.ContentElementImpl;
import com.fentanix.apiimpl.core.ContentTransferImpl;
import com.fentanix.apiimpl.core.DatabaseStorageAreaImpl;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.ServerCallContext;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementDelete;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.util.Logger;
import com.fentanix.engine.util.Semaphore;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Types;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * DatabaseContentArea negotiates content I/O with the database content tables
 */
public class DatabaseContentArea extends BaseContentArea {
	/**
	 * Default upload chunk buffer size in k
	 */
	private final static int DEFAULT_DB_UPLOAD_BUFFER_SIZE = 64;

	/**
	 * Global logging mechanism
	 */
	private static Logger logger =
	Logger.getLogger(DatabaseContentArea.class, SubSystem.ContentStorage);

	//  Numberformatter for the offset in the contentupload table
	private static NumberFormat offsetFormatter = NumberFormat.getInstance();
	static {
		// Both the minimum and maximum integer digits equal the length of Long.MAX_VALUE printed
		// in decimal, which is 19, so every offset is zero-padded to a fixed width; for example
		// 4096 formats as 0000000000000004096, and such strings sort in the same order as the
		// numbers.
		offsetFormatter.setMaximumIntegerDigits(String.valueOf( Long.MAX_VALUE).length());
		offsetFormatter.setMinimumIntegerDigits(String.valueOf( Long.MAX_VALUE).length());
		// Grouping is turned off so the padded offset has no separator characters in it.
		offsetFormatter.setGroupingUsed(false);
	}

	// Limits the number of concurrent chunk stitching operations
	private static Semaphore stitchContentSemaphore =
		new Semaphore((int) ConfigValueLookup.getValueAsLong("Content.StitchSemaphoreCount", 5L));


	/**
	 * jndiDS and jndiXADS decide where rows live: only when both are non-null does
	 * isExternalDatabase report true, which switches the table name, the connection source and the
	 * immediate-execution paths.
	 */
	private String jndiDS;
	private String jndiXADS;
	private DatabaseType databaseType;

	/**
	 * Constructor
	 * @param sa The database storage area
	 */
	public DatabaseContentArea(DatabaseStorageAreaImpl sa)
	{
		super(sa);

		// Taken from the storage area when it is set there; the null branch below fills it in so
		// later table-name and MSSQL checks always have a type.
		databaseType = sa.get_DatabaseType();
		jndiDS=sa.get_JNDIDataSource();
		jndiXADS=sa.get_JNDIXADataSource();
		
		// An external area derives its type from its JNDI data sources, while an internal area
		// asks the object store's own connection.
		if (databaseType == null) {
			if (isExternalDatabase()) {
				// Retrieve from specified JNDI connections
				databaseType=DBContext.determineDatabaseType(jndiDS, jndiXADS);
				logger.traceDetail("Determined databaseType from JNDI names");
			} else {
				databaseType = this.getDBContext(false).getDBType();
			}
		}

		// The object store id is concatenated straight after the word ObjectStore, with no space
		// between them.
		logger.traceDetail("Using DatabaseContentArea for ObjectStore" +
				sa.getObjectStoreReference().getObjectId() +
				" (dbType=" + databaseType + ", jndi=" + jndiDS + ", jndiXA=" + jndiXADS + ")");
	}

	/**
	 * Adds an insert of a temp content row to the caller's statement list; it runs when the caller
	 * executes that list. For an external area the caller's list is replaced by a new one on this
	 * area's connection, which is executed, validated and closed here, before returning. The
	 * return value is just the passed length.
	 */
	private long createContentElement(DBStatementList stmtList, Id objId, int seqNo, InputStream contentStream,
			long contentLength, String retrievalName) {
		DBContext dbContext = stmtList.getDBContext();
		if (true == isExternalDatabase()) {
			dbContext = this.getDBContext(false);
			stmtList = new DBStatementList(dbContext);
		}

		DBStatementInsert sql = new DBStatementInsert(dbContext);
		stmtList.addStatement(sql);

		sql.setTableName(getTableName());

		// The temp id is formed from the object id and sequence number, so finalizePutContent can
		// find this row by rebuilding the same string from the same pair.
		sql.addInsertValue("element_id", getTempElementIdString(objId,seqNo));
		// content_size is stored as a double, and readers compare it and read it back as double.
		sql.addInsertValue("content_size", Double.valueOf(contentLength));
		sql.addInsertOrUpdateExpr("create_date", dbContext.getCurrentDateFunction());
		// The stream binding is given the length cast to int, so the insert reads that many bytes
		// from contentStream.
		sql.addInsertValue("content", contentStream, (int) contentLength);

		if (true == isExternalDatabase()) {
			try {
				stmtList.execute();
				ContentStorage.validateStatementList(stmtList);
			}
			finally {
				stmtList.close();
			}
		}
		return contentLength;
	}

	/**
	 * Queues one ContentUpload row for a single chunk on the caller's list, whatever kind of area
	 * this is. The key is the temp id plus the chunk's starting offset, which is the pair
	 * stitchUploadContent looks up later.
	 */
	private void createUploadContentElement(DBStatementList stmtList, Id objId, long offset, InputStream contentStream,
			long contentLength) {
		DBContext dbContext = stmtList.getDBContext();

		DBStatementInsert sql = new DBStatementInsert(dbContext);
		stmtList.addStatement(sql);

		sql.setTableName(getUploadTableName());

		sql.addInsertValue("element_id", objId.toString());
		// The offset is bound as an int, and getStreamFromDB binds it the same way in its lookup,
		// so the written and queried values agree.
		sql.addInsertValue("offset", (int) offset);
		sql.addInsertOrUpdateExpr("create_date", dbContext.getCurrentDateFunction());
		sql.addInsertValue("content", contentStream, (int) contentLength);
	}

	/**
	 * Implement ContentArea interface method to retrieve content
	 */
	@Override
	public InputStream retrieve(Id objId, Id classId, boolean isUpgradedObj, ContentElementInfo cei,
			String retrievalName,
			long offset, byte [] referralBlob) {
		// No database access happens here. The returned stream is given the element identity, the
		// starting offset and the size on disk, and reads the row when it is consumed.
		String elementIdentity = cei.getDatabaseElementIdentity(objId, isUpgradedObj);
		return new DatabaseContentInputStream(this, objId, elementIdentity, offset, cei.getSizeOnDisk());
	}

	/**
	 * Implement ContentArea interface method to retrieve content
	 */
	@Override
	public Object retrieveForConversion(Id objId, Id objClassId, boolean isUpgradedObj, ContentElementInfo cei,
			String retrievalName, long offset, byte[] referralBlob) {
		// The raw stream comes from retrieve; the wrapping that follows applies decryption, while
		// decompression is left to whoever copies the data out.
		InputStream in = retrieve(objId, objClassId, isUpgradedObj, cei, retrievalName, offset, referralBlob);

		// Decrypt if necessary.  Decompression is handled as the content is copied
		// out of the InputStream.
		in = cei.getDecryptedDecompressedStream(in, getObjectStoreId());
		return in;
	}

	
	// Copy each content element into a temporary file.
@Override
	public GetFilenamesResult [] getFilenames(Id objId, Id objClassId, boolean isUpgradedObject, byte [] referralBlob,
			ContentElementInfo [] ceis, String [] retrievalNames, String tempDirectory, boolean forceFlag,
			long maximumFileSize) {

		// For each element, in order, writes the content to a temp file and records a per-element
		// result instead of throwing. Zero-length elements get no file. Size limits and retrieval
		// failures become non-zero status codes, and the temp file of any failed entry is deleted
		// once its stream has been closed.
		boolean islog = logger.isDetailTraceEnabled();
		super.valGetFilenames(objId, objClassId, referralBlob, ceis, retrievalNames, tempDirectory, forceFlag);
		int count = ceis.length;
		GetFilenamesResult [] rsvp = new GetFilenamesResult[count];
		// One fresh temp id is shared by every element in this call, so their temp file names
		// differ only by element sequence number and retrieval name.
		Id tempId = Id.createId();

		for (int i=0; i<count; i++) {
			// first do a quick length check, since it's a special case.
			if (ceis[i].getContentSize() == 0L) {
				rsvp[i] = new GetFilenamesResult(Reason_ZeroLengthContentElement, null, null, false);
				if (islog) logger.traceDetail(i + " zero-length content element");
				continue;
			}

			// attempt to retrieve the content
			InputStream in = null;
			String filename = super.getTempFilename(objId, tempId, ceis[i].getElementSeqNo(), retrievalNames[i],
					tempDirectory);
			try {
				in = this.retrieve(objId, objClassId, isUpgradedObject, ceis[i], retrievalNames[i], 0L, (byte[])null);
				// Decrypt if necessary.  Decompress is handled as the content is copied out.
				in = ceis[i].getDecryptedDecompressedStream(in, getObjectStoreId());
				long contentSize = super.streamToFile(filename, in);
				// A maximumFileSize of zero or less means no limit. For example, with a limit of
				// 1000, an element of 1500 bytes is still written out in full, then reported as
				// too large, and its file is removed in the finally block.
				if ((maximumFileSize > 0) && (contentSize > maximumFileSize)) {
					rsvp[i] = new GetFilenamesResult(Reason_ContentSizeExceedsMaximum, null, null, false, contentSize);
					if (islog) 
						logger.traceDetail(i + " filename=[" + filename + "] size=" + contentSize
								+ " exceeds maximum temp filesize (" + maximumFileSize + ")");
				}
				else {
					rsvp[i] = new GetFilenamesResult(0, filename, retrievalNames[i], true, contentSize);
					if (islog) logger.traceDetail(i + " filename=[" + rsvp[i].getFilename() + "] size=" + contentSize);
				}
			}
			catch (Throwable t) {
				logger.traceDetail("failed to retrieve database content: " + t.getLocalizedMessage());
				// Every failure reports -1, except a missing element row, which reports -701 so
				// callers can tell a deleted element from other errors.
				int reason = -1;
				if (t instanceof EngineRuntimeException) {
					// Only one valid error for this
					ExceptionCode ec = ((EngineRuntimeException)t).getExceptionCode();
					if (ec == ExceptionCode.CONTENT_DCA_CONTENT_ELEMENT_NOT_FOUND) {
						reason = -701;
						if (islog) logger.traceDetail("Database content element not found, assumed to be deleted");
					}
				}
				rsvp[i] = new GetFilenamesResult(reason, null, null, false);
			}
			finally {
				if (in != null) {
					try {
						in.close();
						in = null;
					}
					catch (IOException e){
						// A failure to close the stream is only logged, so one bad close does not
						// discard results already gathered for this or other elements.
						EngineRuntimeException ex = new EngineRuntimeException(e,ExceptionCode.E_UNEXPECTED_EXCEPTION,
								null, ExceptionContext.CONTENT_ERROR_CLOSING_DB_CONTENT_STREAM,null);
						logger.logError(ex);
						// don't rethrow
					}
					finally {
						// Runs after the close attempt: any entry whose status is not 0 has its
						// temp file removed, so callers only see files for entries reported as
						// successful.
						if (rsvp[i].getStatus() != 0) {
							FileDelete.deleteFile(filename,0);
							if (islog) logger.traceDetail("deleted temporary file: " + filename);
						}
					}
				}
			}
		}
		return rsvp;
	}

	/**
	 * Validate a content element has been saved in the underlying datastore.
	 * If some of the content has been saved, check it's validity based on the expected
	 * total size.
	 * 
	 * @param objId
	 * @param objClassId
	 * @param isUpgradedObj
	 * @param referralBlob
	 * @param cei
	 * @param retrievalName
	 * @param contentSize
	 * @param deleteInvalidElement
	 * @return true if the content element exists and is valid.  False is returned otherwise
	 */
	public boolean contentElementExists(Id objId, Id objClassId, boolean isUpgradedObj,
			byte[] referralBlob, ContentElementInfo cei, String retrievalName,
			double contentSize, boolean deleteInvalidElement) {

		// Looks up the stored content_size of the element's final row in a short local transaction
		// and returns true only on an exact match with contentSize. For example, a stored 1024.0
		// against an expected 1024.0 gives true; a missing row, or a stored 512.0, gives false.
		boolean exists = false;
		boolean islog = logger.isDetailTraceEnabled();

		if (islog) {
			logger.traceDetail("DatabaseContentArea.contentElementExists");
			logger.traceDetail(fmtElementIdent(this.getObjectStoreId(),this.getStorageAreaId(),objId,cei.getElementSeqNo(),retrievalName));
			logger.traceDetail("contentSize=" + contentSize);
		}
		// A local-transaction context is used, so this read runs outside the caller's transaction
		// and is committed and closed in the finally block.
		DBContext dbContext = this.getDBContext(true);
		if (islog) logger.traceDetail("obtained local transaction DB connection, external DB="+isExternalDatabase());
		DBStatement stmt = null;
		DBResult res = null;
		try {
			stmt = new DBStatement(dbContext);
			stmt.addSQL("select content_size from " + stmt.getQualifiedDBObjectName(getTableName()) +
			" where element_id = ?");
			stmt.addInBinding(cei.getDatabaseElementIdentity(objId, isUpgradedObj));
			res = stmt.execute();
			if (res.nextRow()) {
				double content_size = res.getDouble(0);
				if (content_size == contentSize) {
					exists = true;
					if (islog) logger.traceDetail("Content Element row exists with correct size");
				}
				else {
					if (islog) logger.traceDetail("Content Element row exists with invalid size " + content_size +
							" vs " + contentSize);
				}
			}
			else {
				if (islog) logger.traceDetail("Content Element row does not exist");  
			}
		}
		finally {
			if (stmt != null) stmt.close();
			// The commit ends the local transaction even though this method only reads, and
			// closing releases the connection on every path.
			dbContext.commitConnection();
			dbContext.close();
		}
		return exists;
	}



	/** Return inbound directory under the contenttempdir */
	@Override
	public String getInboundDirectory() {
		return ContentConfigHelper.getContentTempDir(getStorageAreaId());
	}

	/** Return system directory under the contenttempdir */
	@Override
	public String getSystemDirectory() {
		// For example, a content temp dir of /data/tmp gives /data/tmp/system on a system whose
		// separator is a slash.
		String tempDir = ContentConfigHelper.getContentTempDir(getStorageAreaId());
		String systemDir = tempDir+File.separator+"system";
		return systemDir;
	}

	/**
	 * Implement ContentArea interface method to delete content
	 */
	@Override
	public void delete(DBStatementList stmtList, Id objId, Id objClassId, boolean isUpgradedObject, ContentElementInfo cei, String retrievalName) {
		// Non-single-instanced rows get a DELETE queued. Single-instanced rows are dereferenced at
		// once on the chosen context, and the element is counted as removed only when that dropped
		// the last reference. Otherwise the call just reports a duplicate as deleted. The
		// roll-forward request always goes on origStmtList, the caller's list, even when an
		// external list is used for the row change.
		DBContext dbContext = stmtList.getDBContext();
		DBStatementList origStmtList = stmtList;
		if (isExternalDatabase()) {
			dbContext = this.getDBContext(false);
			stmtList = new DBStatementList(dbContext);
		}

		boolean updateCounters = true;
		if (cei.isSingleInstanced()) {
			// dereferenceContentElement runs its own statements at once, so nothing is added to
			// stmtList on this branch.
			updateCounters = dereferenceContentElement(dbContext, objId, cei);
			if (!updateCounters) {
				this.reportDuplicateContentDeleted();
			}
		}
		else {
			DBStatementDelete stmt = new DBStatementDelete(dbContext);
			String elementId = cei.getDatabaseElementIdentity(objId, isUpgradedObject);
			String tableName = this.getTableName();
			stmtList.addStatement(stmt);
			stmt.setTableName(tableName);
			stmt.appendWhereClauseWithBinding("element_id = ?", elementId);
		}

		// Queue the command if necessary
		if (updateCounters) {
			Properties properties = new PropertiesImpl();
			properties.putValue("RetrievalName", retrievalName);
			long contentLength = cei.getSizeOnDisk();
			super.queueRollFwdRequest(origStmtList, objId, objClassId, null, cei.getElementSeqNo(), properties,
					contentLength, CommandEnum.DELETE_CONTENT_ELEMENT);
			this.removedContentElements(1, contentLength);
		}
		// The size check skips execution when nothing was queued, as on the single-instanced path
		// where dereferencing already ran on its own list.
		if (isExternalDatabase() && (stmtList.size() != 0)) {
			try {
				stmtList.execute();
				ContentStorage.validateStatementList(stmtList);
			}
			finally {
				stmtList.close();
			}
		}
	}


	/**
	 * Implement ContentArea interface method to delete all content
	 * 
	 */
	@Override
	public void deleteAllContent(DBStatementList stmtList, IndependentlyPersistableObjectImpl obj,
			Id objClassId, ContentElementList ceList, byte [] referralBlob, boolean propagatedDelete, boolean moveContent) {

		// Skip if it's marked for delete or suspend mark for delete.
		ServerCallContext sContext = CallState.getCallContext();
		// Objects the call context has marked, or suspended, for deletion are skipped entirely,
		// with no rows touched and no request queued.
		boolean suspended = (sContext.isMarkForDelete(obj) || sContext.isSuspendMarkForDelete(obj));
		if (suspended) {
			return;
		}

		DBContext dbContext = stmtList.getDBContext();
		DBStatementList origStmtList = stmtList;

		Id objId = obj.getObjectId();
		// realAmountDeleted adds up the on-disk sizes of rows actually freed, and it is passed
		// both to the area counters and to the roll-forward request.
		long realAmountDeleted = 0;
		if (isExternalDatabase()) {
			dbContext = this.getDBContext(false);
			stmtList = new DBStatementList(dbContext);
		}

		boolean hasLegacyElts = false;
		int numElements = 0;
		DBStatement delUploads = null;
		int delUploadCount = 0;
		// Only elements that are ContentTransferImpl instances are handled; any other element type
		// in the list is ignored and not counted.
		Iterator iter = ceList.iterator();
		while (iter.hasNext()) {
			ContentElementImpl ce = (ContentElementImpl)iter.next();
			if (ce instanceof ContentTransferImpl) {
				numElements++;
				ContentElementInfo cei = ContentElementInfo.fromContentElement(ce);
				if (cei.isSingleInstanced()) {
					// A true result means the last reference went away, so the size counts as
					// freed. A false result undoes the increment above, so a still-shared element
					// is neither credited nor counted toward the roll-forward request.
					if (dereferenceContentElement(dbContext, objId, cei)) {
						// last reference to this element
						realAmountDeleted += cei.getSizeOnDisk();
					}
					else {
						// not the last reference, needs roll forward, not actual amount for
						// storage area credit (2nd zero-ref content element can be purged)
						numElements--;
					}
				}
				else {
					realAmountDeleted += cei.getSizeOnDisk();
					// Elements with an upload id are deleted by exact element id, batched into IN
					// lists of at most 50 bindings per statement. For example, 120 such elements
					// give statements of 50, 50 and 20 ids, and the last one is closed after the
					// loop.
					if (cei.hasUploadId()) {
						if (delUploads == null) {
							delUploads = new DBStatement(dbContext);
							stmtList.addStatement(delUploads);
							delUploads.addSQL("DELETE FROM "+dbContext.getQualifiedDBObjectName(getTableName())+
							" WHERE element_id IN (?");
						}
						else {
							delUploads.addSQL(",?");
						}
						delUploads.addInBinding(cei.getDatabaseElementIdentity(objId, false));
						delUploadCount++;
						// Reaching 50 closes the current IN list and clears delUploads, so the
						// next element starts a new statement.
						if (delUploadCount >= 50) {
							delUploads.addSQL(")");
							delUploads = null;
							delUploadCount = 0;
						}
					}
					else {
						// legacy element
						hasLegacyElts = true;
					}
				}
			}
		}

		// Finish adding to the delete statement
		if (delUploads != null) {
			// Closes the parenthesis of a partly filled final batch; a batch closed inside the
			// loop has already set delUploads to null.
			delUploads.addSQL(")");
		}
		// Elements without an upload id are removed together by one prefix match. The pattern is
		// the lowercased object id followed by %, so it deletes every row whose element id starts
		// with that string.
		if (hasLegacyElts) {
			DBStatement sql = new DBStatement(dbContext);
			stmtList.addStatement(sql);
			sql.addSQL("DELETE FROM "+sql.getQualifiedDBObjectName(getTableName())+" WHERE element_id LIKE ?");
			sql.addInBinding(objId.toString().toLowerCase() + '%');
		}

		// Queue the command if necessary.  If the element list is empty, no command is needed.
		if (numElements != 0) {
			super.removedContentElements(numElements, realAmountDeleted);
			Properties properties = new PropertiesImpl();
			properties.putValue("ContentElements", ceList);
			if (moveContent) {
				// The move flag travels with the request; executeRollFwdCommand reads @MoveContent
				// back from these properties.
				properties.putValue("@MoveContent", Boolean.TRUE);
			}
			else {
				properties.putValue("@MoveContent", Boolean.FALSE);
			}
			super.queueRollFwdRequest(origStmtList, objId, objClassId, null, numElements, properties,
					realAmountDeleted, CommandEnum.DELETE_ALL_ELEMENTS);
		}
		// As in delete, execution on the area's own connection happens only for external areas,
		// and only when at least one statement was queued.
		if (isExternalDatabase() && (stmtList.size() != 0)) {
			try {
				stmtList.execute();
				ContentStorage.validateStatementList(stmtList);
			}
			finally {
				stmtList.close();
			}
		}
	}

	/**
	 * Decrement the reference count belonging to the UUID in this content element
	 * and delete the row once no references remain.
	 * 
	 * @return true if the last reference was removed and the row deleted
	 */
	private boolean dereferenceContentElement(DBContext dbContext, Id objId, ContentElementInfo cei) {
		// Both statements go on a private list over the given context. The first getNextCount
		// result, from the decrement, is discarded, and the second is the delete's row count. For
		// example, refcount 2 becomes 1, the delete matches nothing and false is returned;
		// refcount 1 becomes 0, one row is deleted and true is returned.
		DBStatementList stmtList = new DBStatementList(dbContext);
		DBStatement sql = stmtList.createStatement();
		String elementId = cei.getDatabaseElementIdentity(objId, false);
		String qualifiedTableName = sql.getQualifiedDBObjectName(getTableName());
		sql.addSQL("UPDATE " + qualifiedTableName + " SET refcount=refcount-1 WHERE element_id = ?");
		sql.addInBinding(elementId);

		sql = stmtList.createStatement();
		sql.addSQL("DELETE FROM " + qualifiedTableName + " WHERE element_id = ? AND refcount=0");
		sql.addInBinding(elementId);
		// The delete's update count is what decides the result, so it is marked as required.
		sql.setUpdateCountRequired(true);
		try {
			stmtList.getNextCount();
			int delCount = stmtList.getNextCount();
			if (delCount <= 0) {
				return false;
			}
			else {
				return true;
			}
		}
		finally {
			stmtList.close();
		}
	}

	/**
	 * Tells if load control file requires checkin notification, always false for DBCA
	 *
	 * @return false
	 */
	@Override
	public boolean needsCheckinNotification() {
		return false;
	}

	/**
	 * The database area needs to know the length of the content to insert, so incoming
	 * content is spooled to a temp file on the engine's filesystem before being copied to the database.
	 * @return false
	 */
	@Override
	public boolean canStoreUnknownLength() {
		return false;
	}

	@Override
	public void startPutContent(PutContentHandler.PutContentState state, Id objId, int seqNo, String retrievalName) {
		// The chunk file name is keyed by the state's initial size on disk, meaning the byte
		// offset where this chunk starts. The true argument always starts a fresh upload file,
		// because this is the first chunk.
		String filename = getInboundChunkPathAndFile(state.getActualObjectId(), state.getTempId(), state.getInitialSizeOnDisk(), 0);
		createPutContentUpload(filename, state, true);
	}

	@Override
	public void continuePutContent(PutContentHandler.PutContentState state) {
		String filename = getInboundChunkPathAndFile(state.getActualObjectId(), state.getTempId(), state.getInitialSizeOnDisk(), 0);
		// Uses the same offset-keyed name as startPutContent, but lets the state decide whether a
		// new chunk begins.
		createPutContentUpload(filename, state, state.getStartNewChunk());
	}

	@Override
	public long closePutContent(PutContentHandler.PutContentState state) {
		// Only a chunk that needs stitching and is not the last one is inserted into ContentUpload
		// here. The last chunk, and single-file content, stay on disk for stitchPutContent to
		// read. The temp file's length is returned in all cases.
		boolean islog = logger.isDetailTraceEnabled();

		File tempFile = (File)state.getValue("tempFile");
		String filename = tempFile.getName();
		long length = tempFile.length();
		if (false != state.isStitchRequired() && true != state.isLastChunk()) {
			// Insert the chunk into the database
			state.setCleanupDbUpload(true);

			boolean useLocalTransaction = true;
			ServerCallContext scc = CallState.getCallContext();
			// Inside a distributed transaction the caller's connection is used, and any failure is
			// rethrown at once by the retry test below.
			if (scc.isInDistributedTransaction()) {
				useLocalTransaction = false;
			}

			logger.traceDetail("DatabaseContentArea.closePutContent: inserting chunk file into upload table: " + filename);

			// retry logic
			int attempts = 0;
			boolean succeeded = false;
			EngineRuntimeException firstException = null;
			// Runs while the insert has not succeeded and the attempt count is at most the
			// configured value. With the default of 3, a fourth try happens after three failures,
			// so up to four tries are made; a Throwable that is not an EngineRuntimeException is
			// wrapped and thrown without a retry.
			do {
				attempts++;
				try {
					insertFileIntoDatabase(useLocalTransaction, tempFile, length, state, true);
					succeeded = true;
				} catch (EngineRuntimeException ert) {
					ExceptionCode ec = ert.getExceptionCode();
					// A failure is retried only under a local transaction, and only for a deadlock
					// or a general database error; any other code propagates unchanged.
					if (true != useLocalTransaction ||
							(false == ExceptionCode.E_DEADLOCK_ERROR.equals(ec) && false == ExceptionCode.DB_ERROR.equals(ec))) {
						// Throw it if not deadlock or auto transaction
						throw ert;
					}
					try {
						if (islog) {
							logger.warn("DatabaseContentArea.insertFileIntoDatabase: Failed to insert file into database.  Retry attempt " +
									attempts + " for file: " + filename, ert);
						}
						// Waits 200 ms by default between tries; an interrupt just cuts the wait
						// short.
						Thread.sleep(ConfigValueLookup.getValueAsLong("Content.DbRetryWaitMilliSec", 200));
					}
					catch (InterruptedException itr) {
						// ignore
					}
					succeeded = false;
					if (null == firstException) {
						firstException = ert;
					}
				}
				catch (Throwable t) {
					throw new EngineRuntimeException(t, ExceptionCode.CONTENT_DCA_FAILED_INSERT, null, ExceptionContext.CONTENT_STATE, new Object [] {state});
				}
			} while (false == succeeded && attempts <= ConfigValueLookup.getValueAsInt("Content.DbRetryInsertAttempts", 3));

			// After the tries run out, an E_FAILED entry naming the file, the upload table and the
			// attempt count is logged, and then the first captured failure is rethrown rather than
			// the last.
			if (false == succeeded) {
				// log and throw the first failure if we do not succeed
				if (null == firstException) {
					firstException = new EngineRuntimeException(ExceptionCode.CONTENT_DCA_FAILED_INSERT, null,
							ExceptionContext.CONTENT_STATE, new Object [] {state});
					logger.logError(firstException);
				}
				EngineRuntimeException ex = new EngineRuntimeException(ExceptionCode.E_FAILED, null, ExceptionContext.CONTENT_FAILED_TO_INSERT_FILE, new Object [] {filename, getUploadTableName(), Integer.valueOf(attempts)});
				logger.logError(ex);
				throw firstException;
			}
			else if (islog) {
				logger.traceDetail("DatabaseContentArea.closePutContent: successfully inserted " + filename + " into " + this.getUploadTableName() + " table after " + attempts + " attempts.");
			}
		}
		return length;
	}

	@Override
	public void stitchPutContent(PutContentHandler.PutContentState state) {
		boolean islog = logger.isDetailTraceEnabled();

		boolean useLocalTransaction = true;
		ServerCallContext scc = CallState.getCallContext();
		if (scc.isInDistributedTransaction()) {
			useLocalTransaction = false;
		}

		File file = null;
		String filename = null;
		int attempts = 0;
		boolean succeeded = false;
		EngineRuntimeException firstException = null;
		long finalSize = 0;

		try {
			if (false != state.isStitchRequired()) {
				// Combine the chunks back into a single file
				filename = getInboundPathAndFile(state.getActualObjectId(), state.getTempId(), 0 );
				file = new File(filename);
				// The stitched file must not exist beforehand; stitchUploadContent appends and
				// resumes from the file's current length, so leftover bytes would shift every
				// offset.
				if (false == file.createNewFile()) {
					throw new EngineRuntimeException(ExceptionCode.CONTENT_FCA_FILE_ALREADY_EXISTS,filename);
				}

				// Stitch the content together
				long startTime = 0;
				attempts = 0;
				succeeded = false;
				firstException = null;
				do {
					if (islog) {
						startTime=System.currentTimeMillis();
					}
					attempts++;
					try {
						// A retried call reopens the same file in append mode and continues at its
						// current length, so chunks copied by an earlier attempt are not copied
						// again.
						stitchUploadContent(file, state);
						succeeded = true;
					} catch (EngineRuntimeException ert) {
						ExceptionCode ec = ert.getExceptionCode();
						// The retryable failures are: consolidation failures (a chunk not yet
						// found, a semaphore timeout or no forward progress), deadlocks and
						// general database errors. Anything else is thrown at once.
						if (!ExceptionCode.CONTENT_CA_CONSOLIDATING_CHUNKS_FAILED.equals(ec) &&
								!ExceptionCode.E_DEADLOCK_ERROR.equals(ec) && !ExceptionCode.DB_ERROR.equals(ec)) {
							// Unexpected exception during stitching
							throw ert;
						}
						try {
							// Database errors are logged as warnings on every retry, while
							// consolidation failures are only traced when detail tracing is on.
							if (false == ExceptionCode.CONTENT_CA_CONSOLIDATING_CHUNKS_FAILED.equals(ec)) {
								logger.warn("Database failure consolidating chunks.  Retry attempt " +
										attempts + " for file: " + filename, ert);
							}
							else if (islog) {
								logger.traceDetail("Failure consolidating chunks.  Retry attempt " +
										attempts + " for file: " + filename);
							}
							// The wait between stitch tries uses the upload stream TTL setting,
							// 5000 ms by default. With the default of 20 stitch attempts this
							// allows up to 21 tries.
							Thread.sleep(ConfigValueLookup.getValueAsLong("Content.UploadStreamTTLMilliSec", 5000));
						}
						catch (InterruptedException itr) {
							// ignore
						}
						succeeded = false;
						if (null == firstException) {
							firstException = ert;
						}
					} catch (Throwable t) {
						// log and throw other failures
						throw new EngineRuntimeException(t, ExceptionCode.CONTENT_CA_CONSOLIDATING_CHUNKS_FAILED, new Object [] {filename});
					}
				} while (false == succeeded && attempts <= ConfigValueLookup.getValueAsInt("Content.DbRetryStitchAttempts", 20));

				if (false == succeeded) {
					// log and throw the first failure if we do not succeed
					if (null == firstException) {
						firstException = new EngineRuntimeException(ExceptionCode.CONTENT_CA_CONSOLIDATING_CHUNKS_FAILED, new Object [] {filename});
					}

					EngineRuntimeException ex = new EngineRuntimeException(firstException, ExceptionCode.E_FAILED, null,
							ExceptionContext.CONTENT_FAILED_TO_STITCH_DB_CHUNKS, new Object [] {Integer.valueOf(attempts), filename});
					logger.logError(ex);
					throw firstException;
				}

				// Validate the size
				finalSize = file.length();

				if (islog) {
					// startTime is reset on each try, so the traced time covers only the try that
					// succeeded.
					long elapsedTime = System.currentTimeMillis() - startTime;
					logger.traceDetail("DatabaseContentArea.stitchPutContent: Sucessfully stitched database content" +
							" totalSize=" + finalSize + " for upload file: " + filename + " after " + attempts + " attempt." +
							" elapsedTime=" + elapsedTime + "(ms)");
				}
			}
			else {
				// Content is in a single file.
				// No stitching required
				file = (File)state.getValue("tempFile");
				filename = file.getName();
				finalSize = file.length();
				if( logger.isDetailTraceEnabled() ) {
					logger.traceDetail("DatabaseContentArea.stitchPutContent: Content in single file.  No stitching required for: " +
							filename + "; size=" + finalSize);
				}
			}

			// Checked for both stitched and single-file content; for example, an expected 10000
			// bytes against a 9000-byte file throws, and the finally block still removes the file.
			if (finalSize != state.getExpectedSizeOnDisk()) {
				// Combined size doesn't match; throw exception
				throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_CONSOLIDATING_CHUNKS_FAILED, new Object[] {filename},
						ExceptionContext.CONTENT_CONSOLIDATING_FINAL_LENGTH_MISMATCH, new Object [] {Long.toString(finalSize), Long.toString(state.getExpectedSizeOnDisk())});
			}


			// Insert the file into the database with retry logic
			attempts = 0;
			succeeded = false;
			firstException = null;
			do {
				attempts++;
				try {
					// The false flag routes the insert to createContentElement, so the whole file
					// becomes the temp row that finalizePutContent renames later.
					insertFileIntoDatabase(useLocalTransaction, file, finalSize, state, false);
					succeeded = true;
				} catch (EngineRuntimeException ert) {
					ExceptionCode ec = ert.getExceptionCode();
					// Same retry rule as in closePutContent: only local transactions, and only for
					// deadlocks or general database errors.
					if (true != useLocalTransaction ||
							(false == ExceptionCode.E_DEADLOCK_ERROR.equals(ec) && false == ExceptionCode.DB_ERROR.equals(ec))) {
						// Throw it if not deadlock or auto transaction
						throw ert;
					}
					try {
						if (islog) {
							logger.warn("DatabaseContentArea.stitchPutContent: Failed to insert file into database.  Retry attempt " +
									attempts + " for file: " + filename, ert);
						}
						Thread.sleep(ConfigValueLookup.getValueAsLong("Content.DbRetryWaitMilliSec", 200));
					}
					catch (InterruptedException itr) {
						// ignore
					}
					succeeded = false;
					if (null == firstException) {
						firstException = ert;
					}
				}
				catch (Throwable t) {
					throw new EngineRuntimeException(t, ExceptionCode.CONTENT_DCA_FAILED_INSERT, null, ExceptionContext.CONTENT_STATE, new Object [] {state});
				}
			} while (false == succeeded && attempts <= ConfigValueLookup.getValueAsInt("Content.DbRetryInsertAttempts", 3));

			if (false == succeeded) {
				// log and throw the first failure if we do not succeed
				EngineRuntimeException ex = new EngineRuntimeException(ExceptionCode.E_FAILED, null, ExceptionContext.CONTENT_FAILED_TO_INSERT_FILE,
						new Object [] {filename, this.getTableName(), Integer.valueOf(attempts)});
				logger.logError(ex);
				if (null == firstException) {
					throw new EngineRuntimeException(ExceptionCode.CONTENT_DCA_FAILED_INSERT, null, ExceptionContext.CONTENT_STATE, new Object [] {state});
				}
				throw firstException;
			}
			else {
				logger.traceDetail("DatabaseContentArea.stitchPutContent: Sucessfully inserted stitched content into database for upload file: " +
						filename + " after " + attempts + " attempt.");
			}
		}
		catch (IOException e) {
			// Covers the IOException from createNewFile and from stitching. The exception is
			// rethrown as a consolidation failure and carries the file name, but not the original
			// exception.
			throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_CONSOLIDATING_CHUNKS_FAILED, new Object [] {filename});
		}
		finally {
			// Delete the temp stitched/content file
			try {
				// The file is removed with the area's configured delete method; a failure is only
				// warned about, and only if the file is still there.
				FileDelete.deleteFile(file.getCanonicalPath(), getDeleteMethod());
			}
			catch (Exception e) {
				if ( file.exists() ) {
					logger.warn("Unable to delete temporary content file: " + filename, e);
				}
			}
		}
	}

	/**
	 * Copies chunks into outputFile in offset order until it reaches the expected size. Each chunk
	 * is looked up by the offset reached so far: first as a local chunk file, then as a
	 * ContentUpload row. For example, with chunks at 0 and 65536 and an expected size of 100000,
	 * the 65536 bytes of the row at offset 0 move the lookup to offset 65536.
	 */
	private void stitchUploadContent(File outputFile, PutContentHandler.PutContentState state) throws IOException {
		boolean islog = logger.isDetailTraceEnabled();

		OutputStream output = null;
		boolean gotSemaphore = false;
		InputStream inputStream = null;
		try {
			int stitchContentSemaphoreDelay = (int) ConfigValueLookup.getValueAsLong("Content.StitchSemaphoreDelay", 1000);
			// At most the configured number of stitches, 5 by default, run at once across all
			// instances. The wait for a permit is 1000 ms by default, and a timeout becomes a
			// consolidation failure that stitchPutContent retries.
			gotSemaphore = stitchContentSemaphore.claimt(stitchContentSemaphoreDelay);
			String elementId = state.getTempId().toString();
			Id actualObjId = state.getActualObjectId();
			Id tempId = state.getTempId();

			if (false == gotSemaphore) {
				logger.warn("Unabled to get stitchContentSemaphore for docId=" + state.getTempId() + " after " + stitchContentSemaphoreDelay + "(ms)");
				throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_CONSOLIDATING_CHUNKS_FAILED, new Object[] {elementId});
			}

			long curOffset = 0;
			// Resuming at the existing length is what lets a retried stitch keep the chunks an
			// earlier try already appended.
			if (outputFile.exists()) {
				curOffset = outputFile.length();
			}

			FileOutputStream fos = new FileOutputStream(outputFile, true);
			output = new BufferedOutputStream(fos);
			int numStitched = 0;

			// The -100 starting value never equals a real offset, so the first pass always records
			// its offset. Each pass that finds the offset unchanged raises forwardProgressCount.
			// The test increments after comparing, so the eighth pass in a row at the same offset
			// throws.
			long lastOffset = -100;
			int forwardProgressCount = 0;
			while (curOffset < state.getExpectedSizeOnDisk()) {

				if (lastOffset == curOffset) {
					if (forwardProgressCount++ > 5) {
						logger.warn("DatabaseContentArea.stitchPutContent: No forward progress made consolidating element " + 
								elementId + " at offset " + curOffset);
						throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_CONSOLIDATING_CHUNKS_FAILED, new Object [] {elementId});
					}
				} else {
					forwardProgressCount = 0;
					lastOffset = curOffset;
				}

				// A chunk still on local disk, such as the last chunk that closePutContent never
				// inserted, is read from its file before the database is tried.
				inputStream = getStreamFromFile(actualObjId, tempId, curOffset);
				int bufSize = 32768;
				if (null == inputStream) {
					// Get the stream from the database as all upload chunks are in the database already
					inputStream = getStreamFromDB(actualObjId, elementId, curOffset);
					if (null == inputStream) {
						// Throw exception as chunk was not found in file nor database; something is wrong
						throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_CONSOLIDATING_CHUNKS_FAILED, new Object[] {elementId});
					}

					// Determine buffer size if reading from database
					boolean useDBChunks = false;
					// Chunked reads default on for MSSQL.
					if (DatabaseType.MSSQL == databaseType) {
						useDBChunks = true;
					}
					// Chunked database reads default to on only for MSSQL, and the configuration
					// value can override that default either way. When they are on, the buffer
					// shrinks from 32768 to the configured chunk size, 256 by default.
					useDBChunks = ConfigValueLookup.getValueAsBoolean("Content.DbStreamChunksEnabled", useDBChunks);
					if (useDBChunks) {
						bufSize = ConfigValueLookup.getValueAsInt("Content.DbStreamChunkSize",256);
					}
				}

				// Have the stream, read chunk into buffer and write to output
				byte [] buffer = new byte[bufSize];
				int cbRead = inputStream.read(buffer);
				// Each chunk stream is read to its end, and curOffset advances by exactly the
				// bytes written, so the next lookup lands on the next chunk's starting offset.
				while (cbRead != -1) {
					if (cbRead > 0) {
						output.write(buffer, 0, cbRead);
						curOffset += cbRead;
						cbRead = inputStream.read(buffer);
					} else if (islog) {
						logger.traceDetail("DatabaseContentArea.stitchPutContent: Read 0-bytes from stream for: " + elementId);
					}
				}

				//Close the current input stream as there are more chunks to come
				inputStream.close();
				inputStream = null;
				numStitched++;
			}

			// All chunks added, close the outputStream
			output.flush();
			
			// When enabled, the file descriptor is synced after the buffered stream has been
			// flushed, so the synced data includes every byte stitched so far.
			boolean fdSyncEnabled = ConfigValueLookup.getValueAsBoolean("Content.upload.FdSyncForDBEnabled", false);
			if (fdSyncEnabled) {
				fos.getFD().sync();
			}
			
			output.close();
			output = null;

		} finally {
			// The permit is released only if it was obtained, so a timed-out claim does not
			// release a permit it never held.
			if (gotSemaphore) {
				stitchContentSemaphore.release();
			}

			// Close the inputStream/outputStream.
			if (output != null) {
				try {
					output.close();
				} catch (IOException ioe) {
					// ignore
				}
				output = null;
			}

			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ioe) {
					// ignore
				}
				inputStream = null;
			}
		}
	}

	/**
	 * Returns a stream over the chunk file named by offset, or null when no such file exists or it
	 * cannot be opened (the open error is logged). The caller treats null as a signal to try the
	 * database.
	 */
	private InputStream getStreamFromFile(Id actualObjId, Id tempId, long offset) {
		boolean islog = logger.isDetailTraceEnabled();

		InputStream stream = null;
		String filename = getInboundChunkPathAndFile(actualObjId, tempId, offset, 0);
		File file = new File(filename);
		if (true == file.exists()) {
			try {
				if (islog) {
					logger.traceDetail("DatabaseContentArea.stitchPutContent: found upload chunk file: " + filename);
				}
				stream = new FileInputStream(file);
			} catch (IOException e) {
				EngineRuntimeException ex = new EngineRuntimeException(e, ExceptionCode.E_FAILED, null, ExceptionContext.CONTENT_FAILED_CREATE_INSTREAM, new Object [] {filename});
				logger.logError(ex);
				stream = null;
			}
		}
		return stream;
	}

	/**
	 * Two ways to read a ContentUpload chunk. When the database is not MSSQL and the setting is
	 * off, the whole row is selected into memory and wrapped in a ByteArrayInputStream. Otherwise,
	 * which includes every MSSQL case, a DatabaseContentInputStream is opened at the offset. A
	 * missing chunk is reported as a consolidation failure on both paths, so the stitch retry loop
	 * waits and tries again.
	 */
	private InputStream getStreamFromDB(Id objectId, String elementId, long offset) {

		boolean islog = logger.isDetailTraceEnabled();

		long startTime = 0;
		if (islog) startTime=System.currentTimeMillis();

		boolean useDatabaseContentInputStream = ConfigValueLookup.getValueAsBoolean("Content.upload.useDBInputStream", true);

		// MSSQL always needs to use the DatabaseContentInputStream
		if (DatabaseType.MSSQL != databaseType && false == useDatabaseContentInputStream) {
			InputStream stream = null;
			DBContext dbContext = null;
			DBStatement stmt = null;
			DBResult res = null;
			try {
				dbContext = this.getDBContext(false);
				stmt = new DBStatement(dbContext);
				stmt.addSQL("select content from " + stmt.getQualifiedDBObjectName(getUploadTableName()) + " where element_id = ? AND offset = ?");
				stmt.addInBinding(elementId);
				stmt.addInBinding((int) offset);
				stmt.addOutBinding(Types.VARCHAR);
				res = stmt.execute();

				if (false == res.nextRow()) {
					if (islog) {
						logger.traceDetail("DatabaseContentArea.stitchPutContent: upload chunk not found in database.  elementId=" + elementId + "; offset=" + offset);
					}
					// Throw exception as chunk was not found. Referenced by stitchUploadContent for retry.
					throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_CONSOLIDATING_CHUNKS_FAILED, new Object[] {elementId});
				}

				if (islog) {
					long elapsedTime = System.currentTimeMillis() - startTime;
					logger.traceDetail("DatabaseContentArea.stitchPutContent: upload chunk retrieved from database.  elementId=" + elementId + "; offset=" + offset + "; elapsedTime=" + elapsedTime);
				}

				stream = new ByteArrayInputStream(res.getBytes(0));
			} finally {
				if (null != res) {
					res.close();
				}

				if (null != stmt) {
					stmt.close();
				}
			}
			return stream;
		} else {
			DatabaseContentInputStream stream = null;
			
			// optimize seek in content stream so that we do not do full read on the stream for MSSQL server
			Boolean canOptimizeContentOperations = CallState.getCallContext().setCanOptimizeContentOperations(Boolean.TRUE);
			try {
				stream = new DatabaseContentInputStream(this, objectId, elementId, 0, -1, true, offset);
				stream.init();
				if (islog) {
					long elapsedTime = System.currentTimeMillis() - startTime;
					logger.traceDetail("DatabaseContentArea.stitchPutContent: upload chunk retrieved from database.  elementId=" + elementId + "; offset=" + offset + "; elapsedTime=" + elapsedTime);
				}
			} catch (Exception e) {
				if (e instanceof EngineRuntimeException) {
					EngineRuntimeException ert = (EngineRuntimeException) e;
					// Only a missing element is turned into the retryable consolidation code;
					// other engine exceptions keep their own code, and other exceptions are
					// wrapped as unexpected.
					if (ExceptionCode.CONTENT_DCA_CONTENT_ELEMENT_NOT_FOUND.equals(ert.getExceptionCode())) {
						// Throw exception as chunk was not found. Referenced by stitchUploadContent for retry.
						throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_CONSOLIDATING_CHUNKS_FAILED, new Object[] { elementId });
					} else {
						throw ert;
					}
				} else {
					throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
				}
			} finally {
				CallState.getCallContext().setCanOptimizeContentOperations(canOptimizeContentOperations);
			}
			
			return stream;
		}
	}

	/**
	 * Opens the file, picks a local or caller-scoped context and queues a single insert. With
	 * insertIntoUploadTable it inserts a chunk row keyed by the state's starting offset, and
	 * otherwise a temp content row. It then executes the list. Under a local transaction the work
	 * is committed on success and rolled back on failure; otherwise the transaction is left to the
	 * caller.
	 */
	private void insertFileIntoDatabase(boolean useLocalTransaction, File file, long length, PutContentHandler.PutContentState state, boolean insertIntoUploadTable) throws Throwable {
		logger.traceDetail("DatabaseContentArea.insertFileIntoDatabase: reading content from " + file.getName());

		long start = System.currentTimeMillis();
		Throwable insertEx = null;
		FileInputStream inputStream = null;
		DBContext dbContext = null;
		DBStatementList stmtList = null;
		boolean succeeded = false;

		try {
			inputStream = new FileInputStream(file);

			if (useLocalTransaction) {
				dbContext = getDBContext(true);
			}
			else {
				dbContext = getDBContext(false);
			}

			stmtList = new DBStatementList(dbContext);			
			// Insert the stream into the database
			if (insertIntoUploadTable) {
				//Create chunk in upload table
				createUploadContentElement(stmtList, state.getTempId(), state.getInitialSizeOnDisk(), inputStream, length);
			} else {
				// For an external area createContentElement executes the insert on its own new
				// list, so stmtList here never receives that statement.
				createContentElement(stmtList, state.getTempId(), state.getTempSeqNo(), inputStream, length, state.getRetrievalName());
			}
			stmtList.executeStatements();
			succeeded = true;
		} catch (IOException e) {
			// A file that cannot be opened surfaces as CONTENT_DCA_FAILED_INSERT. That code is not
			// a deadlock or a database error, so the callers' retry loops rethrow it at once.
			throw new EngineRuntimeException(e, ExceptionCode.CONTENT_DCA_FAILED_INSERT, null);
		} catch (Throwable t) {
			insertEx = t;
			throw insertEx;
		} finally {
			// Close the inputstream
			if (null != inputStream) {
				try {
					inputStream.close();
				} catch (IOException e) {
					// ignore
				}
			}
			// Close the statement list
			if (null != stmtList) {
				stmtList.close();
			}

			// A failed commit or rollback is thrown when the insert itself succeeded. When the
			// insert had failed, the commit/rollback error is merged into it and logged, and the
			// insert failure stays the one that propagates.
			if (useLocalTransaction && null != dbContext) {
				try {
					if (succeeded) {
						dbContext.commitConnection();
					} else {
						dbContext.rollbackConnection();
					}
				} catch (Throwable t) {
					// Merge with the insert exception and log, or throw the commit/rollback exception
					if (null != insertEx) {
						t = EngineRuntimeException.mergeStackTraces(t, insertEx);
					} else {
						throw t;
					}

					EngineRuntimeException ex = new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null, ExceptionContext.CONTENT_COMMIT_ROLLBACK_FAILED, null);
					logger.logError(ex);
				} finally {
					try {
						dbContext.close();
					} catch (Throwable t) {
						EngineRuntimeException ex = new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null, ExceptionContext.CONTENT_CLOSE_DBCTX_FAILED, null);
						logger.logError(ex);
					}
				}
			} //if (useLocalTransaction && null != dbContext)

			if (logger.isDetailTraceEnabled()) {
				long duration = System.currentTimeMillis()-start;
				logger.traceDetail("Content commit took " + duration + " msecs for " + length + " bytes (successful=" + succeeded + ")");
			}
		}
	}

	@Override
	public void cleanupPutContent(PutContentHandler.PutContentState state, boolean abandoned) {
		try {
			super.cleanupPutContent(state, abandoned);
			if (state.getCleanupDbUpload()) {
				// delete all upload chunks from db.
				logger.traceDetail("DatabaseContentArea.cleanupPutContent: Cleanup database upload chunks for " + state.getTempId());
				boolean useLocalTransaction = true;
				ServerCallContext scc = CallState.getCallContext();
				if (scc.isInDistributedTransaction()) {
					useLocalTransaction = false;
				}
				// The temp id string is the element_id that createUploadContentElement wrote for
				// every chunk of this upload.
				deleteUploadContent(useLocalTransaction, state.getTempId().toString());
			}
		} catch (Throwable t) {
			EngineRuntimeException ex = new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null, ExceptionContext.CONTENT_UPLOAD_DBCHUNKS_FAILED, new Object [] {state.getTempId().toString()});
			logger.logError(ex);
		}
	}
	@Override
	public  void finalizePutContent(DBStatementList stmtList, Id objId, Id objClassId, boolean isUpgradedObject, String retrievalName,
			Id tempObjId, int tempSeqNo, String finalRetrievalName, ContentElementInfo cei, Map<String,String> finalizationParameters) {
		boolean islog=logger.isDetailTraceEnabled();
		if (islog) logger.traceDetail("DatabaseContentArea.finalizePutContent: "+
				this.fmtElementIdent(this.getObjectStoreId(),this.getStorageAreaId(),objId,cei.getElementSeqNo(),finalRetrievalName));

		// Both ids are rebuilt from their parts: finalElementId from the element info, and
		// tempElementId in the same form that createContentElement used for the insert.
		String finalElementId = cei.getDatabaseElementIdentity(objId, isUpgradedObject);
		String tempElementId = getTempElementIdString(tempObjId,tempSeqNo);
		// For an external database the row is renamed on its own connection, as in delete. The
		// roll-forward request still goes on origStmtList, inside the caller's transaction.
		DBStatementList origStmtList = stmtList;
		if (isExternalDatabase()) {
			stmtList = new DBStatementList(this.getDBContext(false));
		}
		String qualifiedTableName = stmtList.getDBContext().getQualifiedDBObjectName(getTableName());
		// The final size comes from the element info, not from the temp row, and it is written
		// into content_size by both the rename and the promotion.
		long totalLength = cei.getSizeOnDisk();
		
		boolean needRollFwd=true;

		// Non single-instanced content: the temp row is renamed to its final id and its size recorded,
		// queued on the caller's list, or at once on the area's own list for an external database.
		if (!cei.isSingleInstanced()) {
			// Just handle in statement list
			DBStatement sql = stmtList.createStatement();
			sql.addSQL("UPDATE "+qualifiedTableName+" SET element_id=?, content_size=? WHERE element_id = ?");
			sql.addInBinding(finalElementId);
			sql.addInBinding(Double.valueOf(totalLength));
			sql.addInBinding(tempElementId);
			if (isExternalDatabase()) {
				try {
					stmtList.execute();
					ContentStorage.validateStatementList(stmtList);
				}
				finally {
					stmtList.close();
				}
			}
		}

		else {
			DBContext dbContext = stmtList.getDBContext();
			boolean retry;
			// Handles two finalizers of the same single-instanced content racing. Both see zero
			// rows updated, and the first promotion wins. The second promotion's rename collides
			// with the existing final id and fails with DB_NOT_UNIQUE, so the loop runs again.
			// This time the refcount update hits one row and the second finalizer deletes its own
			// temp row.
			do {
				retry = false;
		
				// Needs to be single instanced
				DBStatement sql = new DBStatement(dbContext);
				sql.addSQL("UPDATE "+qualifiedTableName+" SET refcount=refcount+1 WHERE element_id=? ");
				sql.addInBinding(finalElementId);
	
				// If one row was updated, delete the temp row.  Otherwise, promote the temp row
				int rows = sql.executeCount();
				sql.close();

				// If no rows updated, this is first reference.  Promote the temp row.
				if (rows==0) {
					sql = new DBStatement(dbContext);
					sql.addSQL("UPDATE "+qualifiedTableName+" SET element_id=?, content_size=?, refcount=1");
					sql.addInBinding(finalElementId);
					sql.addInBinding(Double.valueOf(totalLength));
					// If encrypted, the scf_data column must be moved from temp to final
					if (cei.isEncrypted()) {
						// For encrypted content the nonce from the element info is stored on the
						// promoted row alongside the new id.
						sql.addSQL(", scf_data=?");
						sql.addInBinding(cei.getNonce());
					}
					sql.addSQL(" WHERE element_id=? ");
					sql.addInBinding(tempElementId);
					try {
						sql.execute();
						if (islog) logger.traceDetail("Inserted initial SiS refcount for " + objId +
								".  Encrypted=" + cei.isEncrypted());
					}
					catch (EngineRuntimeException ere) {
						if (ere.getExceptionCode() == ExceptionCode.DB_NOT_UNIQUE) {
							logger.warn("Content single-instancing conflict detected. Retrying", ere);
							retry = true;
						}
						else {
							throw ere;
						}
					}
					finally {
						if (sql != null) sql.close();
					}
				}

				else {
					if (islog) logger.traceDetail("Updated SiS refcount for " + objId + ".  Encrypted=" + cei.isEncrypted());
					// Delete the temp element
					sql = new DBStatement(dbContext);
					sql.addSQL(" DELETE FROM "+qualifiedTableName+" WHERE element_id=?");
					sql.addInBinding(tempElementId);
					// A duplicate adds no stored bytes, so no roll-forward request is queued and
					// the added-content counter is left unchanged.
					needRollFwd=false;
					this.reportDuplicateContentAdded();
					try {
						sql.execute();
					}
					finally {
						sql.close();
					}

					// The element info is refreshed from the existing shared row, taking its nonce
					// and compressed size, because that row now holds the content this element
					// refers to.
					if (cei.isEncrypted() || cei.isCompressed()) {
						// 2nd lookup in case there have been changes
						sql = new DBStatement(dbContext);
						sql.addSQL("SELECT scf_data, content_size FROM "+qualifiedTableName+" WHERE element_id=?");
						sql.addInBinding(finalElementId);
						try {
							DBResult result = sql.execute();
							while (result.nextRow()) {
								if (cei.isEncrypted()) cei.setNonce(result.getBytes(0));
								if (cei.isCompressed()) cei.setCompressedSize((long)result.getDouble(1));
							}
						}
						finally {
							sql.close();
						}
					}
					
				}
			} while (retry);

		}

		// Queued on the caller's list and counted as added for renamed rows and first references
		// alike; only the duplicate path skips this.
		if (needRollFwd) {
			Properties properties = new PropertiesImpl();
			properties.putValue("RetrievalName", finalRetrievalName);
			super.queueRollFwdRequest(origStmtList, objId, objClassId, tempObjId, cei.getElementSeqNo(), properties,
					totalLength, CommandEnum.FINALIZE_CONTENT);
			super.addedContentElement(totalLength);
		}
	}

	@Override
	protected void finalizeMoveContent(DBStatementList stmtList,
			Id objId, Id objClassId, String retrievalName, 
			Id tempObjId, ContentElementInfo cei, Map<String, String> finalizationParameters) {
		// The sequence number comes from the element info. The call below passes false for the
		// upgraded flag and reuses retrievalName as both the temp and the final retrieval name.
		int seqNo = cei.getElementSeqNo();
		if (logger.isDetailTraceEnabled()) {
			logger.traceDetail("DatabaseContentArea.finalizeMoveContent" 
					+ ", objId: " + objId 
					+ ", tempObjId: " + tempObjId 
					+ ", seqNo: " + seqNo);
		}

		// Finalize as a regular put
		finalizePutContent(stmtList, objId, objClassId, false,
				retrievalName, tempObjId, seqNo, retrievalName, 
				cei, finalizationParameters);
	}

	@Override
@SuppressWarnings("unchecked")
	public boolean executeRollFwdCommand(Id objId, Id objClassId, CommandEnum cmd,
			int ceseqno, Id sourceObjectId, double contentSize, 
			Properties properties, Map cmdFailCtx, int processAttempts) {
		// Returns true for every command except the storage-device creation step, whose result
		// comes from AdvancedQueuing. DELETE_ALL_ELEMENTS needs no work here whether or not it was
		// part of a move, because the rows are removed when the delete runs.
		boolean islog=logger.isDetailTraceEnabled();
		if (islog) logger.traceDetail("DatabaseContentArea.executeRollFwdCommand");

		boolean status=false;
		boolean commitWork=false;
		if (cmd.equals(CommandEnum.DELETE_ALL_ELEMENTS)) {
			Boolean moveContent = properties.getBooleanValue("@MoveContent");
			if (moveContent == Boolean.FALSE) {
				if (islog) logger.traceDetail("not part of a MoveContent operation, DELETE_ALL_ELEMENTS not applied");
				status = true;
			}
			else {
				if (islog) logger.traceDetail("no action needed for MoveContent DELETE_ALL_ELEMENTS");
				status = true;
			}
		}
		else if (cmd.equals(CommandEnum.CREATE_FILE_STORAGE_AREA) && properties.isPropertyPresent("StorageDevice")) {
			// The area's own creation request (no StorageDevice) needs nothing and is ignored below.
			// 2nd phase create step for parent file storage area where
			// initial element is not in this object store
			if (islog) logger.traceDetail("database storage area is being used to complete phase 2 creation of an advanced storage device");
			String v = properties.getStringValue("StorageDevice");
			// The StorageDevice property holds the device id as a string, and it is parsed into an
			// Id here.
			Id storageDeviceId = new Id(v);
			status = AdvancedQueuing.createStorageDevice(this.getObjectStoreId(),storageDeviceId);
		}
		else {
			// just ignore the command
			if (islog) logger.traceDetail("roll forward command ["+cmd.toString()+"] N/A for database content");
			status=true;
		}

		return (status);
	}

	/**
	 * The last flush time is shared by every instance and starts at 0. Because of that, the first
	 * batched cleanup after startup already exceeds the wait interval and flushes at once.
	 */
	private static long contentUploadLastDeleteTime = 0;
	/**
	 * A synchronized list shared by every instance, holding upload ids that wait to be deleted in
	 * one statement.
	 */
	private static List contentUploadDeleteList = Collections.synchronizedList(new ArrayList());

	/**
	 * Inside a distributed transaction the rows are deleted at once on the caller's connection.
	 * Otherwise the id is added to the shared batch, and the batch is flushed when it holds more
	 * than the batch size or when more than the interval has passed since the last flush. With the
	 * defaults of 5 and 60000 ms, the sixth waiting id triggers a flush; ids below the threshold
	 * wait for a later call.
	 */
	private void deleteUploadContent(boolean useLocalTransaction, String element_id) {

		if (false == useLocalTransaction) {
			doDeleteUploadContent(useLocalTransaction, new String[] {element_id});
		}
		else {
			// If autocommit just batch them up
			contentUploadDeleteList.add(element_id);

			int contentUploadDeleteBatchSize = ConfigValueLookup.getValueAsInt("Content.UploadDeleteBatchSize", 5);
			long contentUploadDeleteWaitInterval = ConfigValueLookup.getValueAsLong("Content.UploadDeleteWaitIntervalMilliSec", 60000);
			long curTime = System.currentTimeMillis();
			if (contentUploadDeleteList.size() > contentUploadDeleteBatchSize ||
					(curTime - contentUploadLastDeleteTime) > contentUploadDeleteWaitInterval) {
				String [] elementIdsToDelete = null;
				// The copy and the clear happen together under the list's own lock, so an id added
				// by another thread lands either in this snapshot or in the next batch.
				synchronized(contentUploadDeleteList) {
					contentUploadLastDeleteTime = curTime;
					elementIdsToDelete = (String []) contentUploadDeleteList.toArray( new String[0]);
					contentUploadDeleteList.clear();
				}

				doDeleteUploadContent(useLocalTransaction, elementIdsToDelete);
			}
		}
	}
	/**
	 * Deletes all given upload ids in a single statement. An empty or null array returns without
	 * opening a connection. A failure is only warned about; when it happens under a local
	 * transaction, the finally block still runs and rolls back before closing.
	 */
	private void doDeleteUploadContent(boolean useLocalTransaction, String [] elementIdsToDelete) {

		if (null == elementIdsToDelete || elementIdsToDelete.length == 0) {
			logger.traceDetail("DatabaseContentArea.doDeleteUploadContent: Nothing to delete ...");
			return;
		}
		DBContext dbContext = null;
		DBStatementDelete stmt = null;
		boolean succeeded = false;
		boolean islog = logger.isDetailTraceEnabled();
		StringBuffer elemIds = null;
		try {

			if (useLocalTransaction) {
				dbContext = getDBContext(true);
			}
			else {
				dbContext = getDBContext(false);
			}

			stmt = new DBStatementDelete(dbContext);
			stmt.setTableName(this.getUploadTableName());
			// The IN list grows with one binding per id; for example, three ids give element_id IN
			// ( ?, ?, ?).
			stmt.appendWhere("element_id IN ( ?");
			stmt.addWhereInBinding(elementIdsToDelete[0]);
			// The id list is only built for tracing, so nothing extra is allocated when detail
			// tracing is off.
			if (islog) { //Only build StringBuffer when we need to
				elemIds = new StringBuffer();
				elemIds.append(elementIdsToDelete[0]);
			}
			// add the rest of the elements
			for (int i = 1; i < elementIdsToDelete.length; i++) {
				stmt.appendWhere(", ?");
				stmt.addWhereInBinding(elementIdsToDelete[i]);
				if (islog) {
					elemIds.append(", ");
					elemIds.append(elementIdsToDelete[i]);
				}
			}
			stmt.appendWhere(")");
			DBResult updResult = stmt.execute();
			int rows = updResult.getUpdateCount();
			if (islog) logger.traceDetail("DatabaseContentArea.doDeleteUploadContent: deleted " + rows + " database storage upload chunks for " + elemIds);
			updResult.close();

			succeeded = true;
		}
		catch (Throwable t) {
			logger.warn("DatabaseContentArea.doDeleteUploadContent: failed to delete temporary upload chunks.", t);
			return;

		} finally {
			if (stmt != null) {
				stmt.close();
			}
			if ( useLocalTransaction) {
				try {
					if (succeeded) {
						dbContext.commitConnection();
						logger.traceDetail("DatabaseContentArea.doDeleteUploadContent: committed database storage delete operation");
					}
					else {
						dbContext.rollbackConnection();
						logger.traceDetail("DatabaseContentArea.doDeleteUploadContent: rolledback database storage delete operation");
					}
				}
				finally {
					dbContext.close();
				}
			}
		}
	}

	@Override
	protected void copyElementToInbound(Id objId, Id tempObjId, int seqNo,
			String retrievalName, InputStream content, Map<String,String> extendedResults) {
		
		// Streams content of unknown length straight into a new temp content row in its own local
		// transaction. The insert is committed on success and rolled back on failure, and the
		// context is closed either way.
		boolean islog=logger.isDetailTraceEnabled();
		
		if (islog) {
			logger.traceDetail("DatabaseContentArea.copyElementToInbound");
			logger.traceDetail(this.fmtElementIdent(this.getObjectStoreId(),this.getStorageAreaId(),objId,seqNo,retrievalName));
			logger.traceDetail(" tempObjId="+tempObjId);
		}
		
		DBContext dbContext = this.getDBContext(true);
		if (islog) logger.traceDetail("obtained local transaction DB connection, external DB="+isExternalDatabase());
		
		DBStatementInsert sql = new DBStatementInsert(dbContext);
		sql.setTableName(getTableName());
		
		sql.addInsertValue("element_id",getTempElementIdString(tempObjId,seqNo));
		// A size of -1 marks the row as not yet valid; finalizePutContent later writes the real
		// size when it renames or promotes the temp row.
		sql.addInsertValue("content_size",Double.valueOf(-1.0));	// indicates not yet valid
		sql.addInsertOrUpdateExpr("create_date",dbContext.getCurrentDateFunction());
		// A length of -1 is passed because the size of this stream is not known in advance.
		sql.addInsertValue("content",content,-1);
		
		EngineRuntimeException ert=null;
		DBResult result=null;
		boolean commitWork=false;
		try {
			try {
				result = sql.execute();
				if (islog) logger.traceDetail("inserted content row ("+result.getUpdateCount()+")");
				// now we're done do error handling on the commit/rollback
				commitWork=true;
			}
			catch (Throwable t) {
				ert=new EngineRuntimeException(t,ExceptionCode.CONTENT_DCA_FAILED_INSERT,null);
				throw ert;
			}
		}
		finally {
			sql.close();
			try {
				if (commitWork) {
					dbContext.commitConnection();
					if (islog) logger.traceDetail("commit database content insert");
				}
				else {
					dbContext.rollbackConnection();
					if (islog) logger.traceDetail("rollback database content insert");
				}
			}
			catch (Throwable t) {
				// A failed commit after a good insert is thrown as an insert failure. If the
				// insert had already failed, the commit/rollback error is merged into it and only
				// logged, so the insert exception propagates.
				if (null==ert) {
					throw new EngineRuntimeException(t,ExceptionCode.CONTENT_DCA_FAILED_INSERT,null);
				}
				else {
					t=EngineRuntimeException.mergeStackTraces(t, ert);
					EngineRuntimeException ex=new EngineRuntimeException(t,ExceptionCode.E_UNEXPECTED_EXCEPTION,null,
							ExceptionContext.CONTENT_COMMIT_ROLLBACK_FAILED,null);
					logger.logError(ex);
				}
			}
			finally {
				// no matter what... close the db context
				dbContext.close();
			}
		}
		// Note: no inserted content row count check
	}
	
	private String getTempElementIdString(Id objId, int seqNo) {
		// The id is the letter T, the lowercased object id and the sequence number, with no
		// separator; for example, sequence number 2 appends the digit 2 straight after the id.
		return "T" + objId.toString().toLowerCase() + seqNo;
	}

	private boolean isExternalDatabase() {
		// Both JNDI names are required; with only one of them set, the area uses the object
		// store's own database and table.
		if ( (jndiDS!= null) && (jndiXADS!= null)) {
			return true;
		}
		return false;
	}

	public String getTableName() {
		if (this.isExternalDatabase()) {
			// An external area's table name depends on the database type and the storage area id,
			// while internal areas share the Content table.
			return DatabaseContentAreaCreator.getExternalTableName(databaseType, this.getStorageAreaId());
		}
		else {
			return "Content";
		}
	}

	public String getUploadTableName() {
		// Every area writes chunks to the same ContentUpload table name, whether it is internal or
		// external.
		return "ContentUpload";
	}

	/**
	 * Four cases. An external area gets either a new local transaction on its non-XA source or the
	 * caller's context built from both JNDI names. An internal area gets either a new local
	 * transaction on the object store or the caller's object store context. Callers that pass true
	 * must commit or roll back, then close, the context themselves.
	 */
	protected DBContext getDBContext(boolean useLocalTransaction) {
		DBContext dbContext=null;
		if (this.isExternalDatabase()) {
			if (useLocalTransaction) {
				dbContext = CallState.getCallContext().beginLocalTransaction(jndiDS, databaseType, false);
			}
			else {
				dbContext = CallState.getCallContext().getDBContextFromJNDIValues(jndiDS, jndiXADS, databaseType);
			}
		}
		else {
			if (useLocalTransaction) {
				dbContext = CallState.getCallContext().beginLocalTransaction (this.getObjectStoreId());
			}
			else {
				dbContext = CallState.getCallContext().getDBContext(this.getObjectStoreId());
			}
		}
		return dbContext;
	}

	public DatabaseType getDatabaseType() {
		return databaseType;
	}
}
