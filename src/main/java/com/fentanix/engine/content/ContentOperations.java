package com.fentanix.engine.content;

import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.constants.ConfigurationParameter;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.ConnectionImpl;
import com.fentanix.apiimpl.core.ContentTransferImpl;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.ClientInputStream;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyContentImpl;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.ContentSignature;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.cache.CacheArea;
import com.fentanix.engine.content.cache.ContentCache;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.ServerCallContext;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.retrieve.SubscribableClassRetriever;
import com.fentanix.engine.retrieve.WithContentClassRetriever;
import com.fentanix.engine.security.CompactObjectId;
import com.fentanix.engine.security.SecurityServer;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Event;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.naming.Context;

/**
 * This class consists exclusive static methods that contain the core logic associated
 * with content retrieval and storage.  Most of these methods delegate to the actual
 * content storage area to perform the low level I/O operations.
 */
public class ContentOperations
{
    /**
     * Logger shared by every static method here; the detail traces below describe whether the
     * cache or the storage area served each call.
     */
    private static final Logger logger = Logger.getLogger(ContentOperations.class, SubSystem.ContentStorage);
    /**
     * While this key holds a CacheArea, the later put steps go through the cache. While it holds
     * null, they go straight to the content area.
     */
    private static final String PUT_CACHE_AREA = "cacheArea";  // PutContentState key for holding the CacheArea.

    /**
     * Used when "Content.MaxElementsReturnedWithContent" is not configured. Only this many
     * retrieved elements get inline bytes; the rest get continuations.
     */
    private static final int CONTENT_DEFAULT_MAX_ELEMENTS_RETURNED_WITH_CONTENT = 5;

    /**
     * Multiplied by 1024 when used, so the default inline limit is 1024 * 1024 = 1,048,576 bytes.
     */
    public static final int DEFAULT_CHUNK_SIZE = 1024; // in kilobytes
    
    /**
     * Shared zero-length array, used for every empty element. Callers must not rely on getting a
     * distinct array.
     */
    public static final byte[] EMPTY_BUFFER = new byte[0];
    
    /**
     * Private constructor to prevent instantiation.
     */
    private ContentOperations() { }

    /**
     * Static method for retrieving content from the content areas for each of the
     * content transfer objects carried by the specified content element list.  For
     * each iteration through the list, will check to see if the content size, if
     * known, is below the specified max transfer size.  Should the content be
     * small enough or if not known, then the majority of the content stream will
     * be buffered and added into the response, otherwise a continuation entry will
     * be registered.
     * 
     * @param ca the ContentArea for the objectStore with which the content element
     *        list and parent object are affiliated
     * @param ceList the content element list for which content is to be retrieved
     * @param sequenceNumbers the list of sequence numbers to retrieve (not used)
     * @param objId the object identity of the Document containing the content element list
     * @param objClassId the object identity of the document's class
     * @param isUpgradedObject flag indicating whether this object is an upgraded object
     * @param objCreateDate the create date of the document
     * @param maxSize max retrieval size, null if unlimited
     * @param referralBlob the referral blob if this document originated from another server
     * @param viewContentSecurityChecked true if the user's viewContent access to the doc has already been checked
     * @return the number of content elements that were retrieved
     */
    public static int retrieve(BaseContentArea ca, ContentElementList ceList, ArrayList sequenceNumbers, 
                               Id objId, Id objClassId, boolean isUpgradedObject, Date objCreateDate,
                               Long maxSize, byte[] referralBlob, boolean viewContentSecurityChecked)
    {
        // The parent identity is built before the access check, so a missing class in the cache
        // fails before any audit happens.
        ObjectStoreImpl os = (ObjectStoreImpl)Factory.ObjectStore.getInstance(
                CallState.getCallContext().getDomain(), ca.getObjectStoreId());
        ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(ca.getObjectStoreId());

        RepositoryIdentity parent = new RepositoryIdentity(osc.getClassInfo(objClassId).getSymbolicClassName(), os, objId);
        // The check is skipped when the caller has already verified view-content access. On
        // denial, the audit records sequence number 0 because no element is known yet.
        if (!viewContentSecurityChecked && !SecurityServer.hasViewContentAccess(new CompactObjectId(objId, objClassId, ca.getObjectStoreId())))
        {
            SubscribableClassRetriever.auditAndFireGetContentEvent(osc, osc.getClassInfo(objClassId), objId, 0, ExceptionCode.E_ACCESS_DENIED);
            throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null);
        }

        // Determine if the request was forwarded.
        boolean forwardedRequest = CallState.getCallContext().isForwardedRequest();

        // Determine the maximum number of elements to return with content.
        int maxElementsToReturnWithContent = 
                ConfigValueLookup.getValueAsInt("Content.MaxElementsReturnedWithContent", CONTENT_DEFAULT_MAX_ELEMENTS_RETURNED_WITH_CONTENT);

        // Loop through the content element list...
        int numRetrieved = 0;
        Iterator iter = ceList.iterator();
        while (iter.hasNext())
        {
            // Skip potential inappropriate objects...
            Object obj = iter.next();
            // Elements that are not ContentTransferImpl get no Content property and are not
            // counted in the return value.
            if (false == obj instanceof ContentTransferImpl)
                continue;
        
            // Get the current content transfer object.
            ContentTransferImpl ct = (ContentTransferImpl)obj;

            // If max size was specified and the current element size reaches it,
            // then skip it...
            long contentSize = ct.getInternalContentSize();
            // Elements at or above maxSize are skipped entirely: no buffer, no cookie, not
            // counted. A size of zero or less passes unless maxSize itself is zero or less.
            if (null != maxSize && contentSize >= maxSize)
                continue;

            // Buffer the initial bytes, or defer...
            byte[] buffer = null;
            String cookie = null;
            // A forwarded request reads nothing here. The client gets only an unregistered cookie
            // and no inline bytes.
            if (forwardedRequest)
                cookie = GetContentHandler.getUnregisteredContinuationCookie();
            else
            {
                // Retrieve the raw stream for the current content element...
                InputStream contentStream = null;
                try
                {
                    // Retrieve the content element information and obtain a decrypted and decompressed
                    // stream from it.
                    ContentElementInfo cei = ContentElementInfo.fromContentElement(ct);
                    // firstAccess is true, so the get-content event fires here once per element.
                    // The security flag is true because access was settled above.
                    contentStream = ContentOperations.retrieve(ca, 
                                                               objId, 
                                                               objClassId, 
                                                               isUpgradedObject, 
                                                               objCreateDate,
                                                               cei, 
                                                               ct.getInternalRetrievalName(), 
                                                               0, 
                                                               referralBlob, 
                                                               true, 
                                                               osc,
                                                               false, // check dateLastAccessed
                                                               null,  // dateLastAccessed
                                                               true,  // viewContentSecurityChecked
                                                               false);  // bypassCache

                    // Potentially wrap the input stream in a decrypting and decompressing input stream.
                    contentStream = cei.getDecryptedDecompressedStream(contentStream, ca.getObjectStoreId());

                    // Determine if the entire stream can be read in one shot - being careful not to allocate
                    // too large of a buffer.  If not, then a continuation is registered.
                    boolean done = false;
                    int totalRead = 0;
                    // Only the first maxElementsToReturnWithContent counted elements are read
                    // inline. Later ones fall through with done false and totalRead 0, so they
                    // register a continuation at offset 0.
                    if (numRetrieved < maxElementsToReturnWithContent)
                    {
                        // Allocate the buffer.
                        int maxBytes = 0;
                        // Zero or less means the caller set no usable limit; the configured inline
                        // limit is used instead.
                        if (null != maxSize)
                            maxBytes = maxSize.intValue();

                        // if max size was not supplied or larger than the limit, set it to max bytes
                        int maxBytesLimit = ContentConfigHelper.getIntValue(GCDAttributeId.INLINE_CONTENT_RETRIEVAL_LIMIT, DEFAULT_CHUNK_SIZE) * 1024;
                        // With the default limit of 1024 KB, a null maxSize gives 1,048,576 bytes
                        // and a maxSize of 500 gives 500.
                        if(maxBytes > maxBytesLimit || maxBytes <= 0)
                            maxBytes = maxBytesLimit;

                        // A known size below the cap shrinks the buffer. For example, a 300-byte
                        // element gets a 300-byte buffer instead of 1,048,576 bytes.
                        if(contentSize > 0 && contentSize < maxBytes)
                            maxBytes = (int)contentSize;

                        // The buffer is never larger than the inline limit, even when the content
                        // size is unknown.
                        buffer = new byte[maxBytes];

                        // Attempt to read all bytes for this element.  This could be a loop since it
                        // is possible that the underlying model could return fewer than the specified
                        // number of bytes when read requested only once.
                        int bytesRead = 0;
                        
                        // The first read is separate so that an immediate end of stream marks done
                        // with totalRead 0, giving an empty element.
                        bytesRead = contentStream.read(buffer, 0, buffer.length);
                        if (-1 == bytesRead)
                            done = true;
                        else
                            totalRead = bytesRead;
                        
                        // read may return fewer bytes than asked, so keep reading until the buffer
                        // is full or the stream ends.
                        while (!done && totalRead < buffer.length)
                        {
                            bytesRead = contentStream.read(buffer, totalRead, buffer.length - totalRead);
                            if (-1 == bytesRead)
                            {
                                done = true;
                                break;
                            }

                            totalRead += bytesRead;
                        }

                        // At this point, if we haven't yet received the EOF indication, then determine if
                        // we're at EOF based on the fact that we read the expected backed length.
                        if (!done && contentSize > 0 && totalRead == contentSize)
                            done = true;
                    }
                    
                    // The stream stays open here. It is handed to the registered state together
                    // with totalRead, so the continuation resumes after the bytes already in the
                    // buffer.
                    if (!done)
                    {
                        // Register the remaining stream state and obtain a continuation cookie.
                        cookie = GetContentHandler.registerState(ca, parent, isUpgradedObject, ct, contentStream, totalRead);
                    }
                    else
                    {
                        // The entire stream was read so set the content buffer and close the stream.
                        // Note: if this is a zero length stream, then we'll set the buffer to zero length.
                        if (totalRead == 0)
                            buffer = EMPTY_BUFFER;
                        else if (totalRead < buffer.length)
                        {
                            // Only keep the actual size of the buffer.
                            byte[] tmpBuf = new byte[totalRead];
                            // Trim to the bytes actually read, so the client does not see trailing
                            // zeros. For example, 120 bytes read into a 300-byte buffer gives a
                            // 120-byte array.
                            System.arraycopy(buffer, 0, tmpBuf, 0, totalRead);
                            buffer = tmpBuf;
                        }
                        
                        //Check that the number of bytes read is what is expected--only if contentSize > 0
                        if((contentSize > 0) && (totalRead != contentSize)) {
                            throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_READ_FAILED, 
                                                             new Object[] { objId },
                                                             ExceptionContext.CONTENT_READ_INCORRECT_NUM_BYTES, 
                                                             new Object[] { String.valueOf(contentSize), String.valueOf(totalRead) });
                        }

                        // Close the raw bits...
                        try { contentStream.close(); } catch(Throwable e) {
                            // A close failure is only logged. The bytes are already buffered, so
                            // the retrieval still succeeds.
                            EngineRuntimeException ex = new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null, ExceptionContext.CONTENT_FAILED_TO_CLOSE_STREAM, null);
                            logger.logError(ex);
                        }
                    }
                }
                catch (IOException e)
                {
                    // Close the stream quietly before rethrowing.
                    if (contentStream != null)
                    {
                        // The stream is closed before rethrowing so an I/O failure does not leave
                        // it open. A close failure is logged so it does not hide the original
                        // error.
                        try { contentStream.close(); } catch (Throwable t) {
                            EngineRuntimeException ex = new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null, ExceptionContext.CONTENT_FAILED_TO_CLOSE_STREAM, null);
                            logger.logError(ex);
                        }
                    }
                    
                    // I/O errors reach the caller as CONTENT_CA_READ_FAILED carrying the object
                    // id.
                    throw new EngineRuntimeException(e, ExceptionCode.CONTENT_CA_READ_FAILED, new Object[]{objId});
                }
                catch (EngineRuntimeException ert)
                {
                    // Determine if the exception should result in a deferred retrieval.  If so, set up
                    // a continuation, otherwise rethrow.
                    if (ert.getExceptionCode() == ExceptionCode.CONTENT_ASA_REPLICA_RETRIEVAL_ERROR)
                    {
                        if (logger.isDetailTraceEnabled())
                            logger.traceDetail("Setting up a deferred input stream since unable to retrieve content [objId="+objId+"; seqNo="+ct.get_ElementSequenceNumber()+"] due to "+ert.getLocalizedMessage());
                        cookie = GetContentHandler.getUnregisteredContinuationCookie();
                    }
                    else
                    {
                        // Close the stream quietly before rethrowing.
                        if (contentStream != null)
                        {
                            try { contentStream.close(); } catch (Throwable t) {
                                EngineRuntimeException ex = new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null, ExceptionContext.CONTENT_FAILED_TO_CLOSE_STREAM, null);
                                logger.logError(ex);
                            }
                        }
                        throw ert;
                    }
                }
            }

            // Add the encoded input stream to the current element.
            ServerCallContext svrContext = CallState.getCallContext();
            // Every ClientInputStream built in this loop shares the connection of the current
            // call.
            ConnectionImpl conn = svrContext.getConnection();

            // If this is a WSI call, then we need to add the environment
            // as a parameter.  This code calls into the current 
            // implementation so it may change without notice.
            if (svrContext.isCalledFromWSI())
            {
                // For WSI calls, the JNDI initial context factory is passed on as a connection
                // parameter in "java.naming.factory.initial=<factory>" form.
                Context ctx = CallState.getCallContext().getContext();
                Hashtable env = null;
                try
                {
                    // A failure to read the environment is only traced. The parameter is then left
                    // unset and retrieval continues.
                    env = ctx.getEnvironment();
                }
                catch (Exception e)
                {
                	// We only get a null environment.
                    logger.traceDetail(new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null));
                }
                if (env != null)
                {
                    String ctxFactory = (String)env.get("java.naming.factory.initial");
                    // A missing or empty factory name leaves the connection parameter unchanged.
                    if ((ctxFactory != null) && (ctxFactory.length() > 0))
                    {
                        String propStr = "java.naming.factory.initial=" + ctxFactory;
                        conn.setParameter(ConfigurationParameter.EJB_CONTEXT_PROPERTIES, propStr);
                    }
                }
            }

            ct.getProperties().put(new PropertyContentImpl("Content",
                                                                             new ClientInputStream(
                                                                                conn,
                                                                                parent,
                                                                                ct.getInternalSequenceNumber(),
                                                                                cookie, 
                                                                                buffer,
                                                                                ct.getInternalContentSize()),
                                                                             (byte) 1));
            // The count includes elements that were deferred to a continuation, not only those
            // read inline.
            numRetrieved++;
        }
        
        return numRetrieved;
    }

    /**
     * Static method for retrieving content from the specified content area.  This
     * method invokes the server content cache, if configured, or the underlying
     * <code>ContentArea</code> to perform the necessary retrieval logic.
     * 
     * @param ca the content area from which to retrieve the content
     * @param objId the object identity of the Document containing the content
     * @param objClassId the object identity of the document's class
     * @param isUpgradedObject flag indicating whether this object is an upgraded object
     * @param objCreateDate the create date of the document
     * @param cei a transient object containing all necessary parameters of the content element
     * @param retrievalName the retrieval name
     * @param offset the number of bytes to discard up front
     * @param referralBlob the referral blob if this document originated from another server
     * @param firstAccess indicates that this is the initial request for the document and should trigger event creation/firing
     * @param osc the quick link to the obj store cache
     * @param checkDateContentLastAccessed true if the date content last accessed of the document should be checked and updated
     * @param dateContentLastAccessed the date content last accessed of the document
     * @param viewContentSecurityChecked true if the user's viewContent access to the doc has already been checked
     * @param bypassCache true to bypass the server content cache
     * @return the input stream of the raw content bits.
     */
    public static InputStream retrieve(BaseContentArea ca,
                                       Id objId,
                                       Id objClassId,
                                       boolean isUpgradedObject,
                                       Date objCreateDate, 
                                       ContentElementInfo cei, 
                                       String retrievalName, 
                                       long offset, 
                                       byte[] referralBlob, 
                                       boolean firstAccess,
                                       ObjectStoreCache osc, 
                                       boolean checkDateContentLastAccessed,
                                       Date dateContentLastAccessed,
                                       boolean viewContentSecurityChecked, 
                                       boolean bypassCache)
    {
        // Same access rule as the list retrieval: skipped when already checked. On denial, the
        // audit records this element's sequence number and the call throws.
        if (!viewContentSecurityChecked && !SecurityServer.hasViewContentAccess(new CompactObjectId(objId, objClassId, ca.getObjectStoreId())))
        {
            SubscribableClassRetriever.auditAndFireGetContentEvent(osc, osc.getClassInfo(objClassId), objId, cei.getElementSeqNo(), ExceptionCode.E_ACCESS_DENIED);
            throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null);
        }
        
        // If both first access and 0 length, just return a bytearray
        // inputstream without going to disk.
        InputStream is = null;
        // The shortcut needs all three conditions: first access, a recorded size of exactly 0, and
        // content that is not federated. Federated content always goes through the cache or the
        // area.
        if(firstAccess && 0 ==cei.getContentSize() && false == ca.isFederatedContent(objId, objClassId, referralBlob))
        {
            logger.traceDetail("Retrieving zero length content via dummy ByteArrayInputStream");
            is = new ByteArrayInputStream(EMPTY_BUFFER);
        }
        else
        {
            CacheArea cc = null;
            // A null cache means none is configured, or bypassCache was set. In both cases the
            // storage area serves the read directly.
            if (!bypassCache)
                cc = ContentCache.getServerCache();
            if (cc != null)
            {
                logger.traceDetail("Server content cache configured retrieving content element.");
                is = cc.retrieve(ca, objId, objClassId, isUpgradedObject, objCreateDate, cei, retrievalName, offset, referralBlob);
            }
            else
            {
                logger.traceDetail("Retrieving through storage area directly.");
                is = ca.retrieve(objId, objClassId, isUpgradedObject, cei, retrievalName, offset, referralBlob);
            }
        }

        // Audit and fire the get content event only if this is the first access.
        if (firstAccess)
        {
            SubscribableClassRetriever.auditAndFireGetContentEvent(osc, osc.getClassInfo(objClassId), objId, cei.getElementSeqNo(), null);
            
            // Update the date last accessed content property if necessary.
            if (checkDateContentLastAccessed)
                WithContentClassRetriever.checkAndUpdateDateContentLastAccessed(osc, objClassId, objId, dateContentLastAccessed);
        }

        return is;
    }

    /**
     * Static method for reconnecting our input stream to the underlying client.
     * This method invokes the server content cache, if configured, or the underlying
     * <code>ContentArea</code> to perform the necessary retrieval logic.
     * 
     * @param ca          the content area from which to retrieve the content
     * @param objId       objectId of underlying object
     * @param objClassId  object class id of the underlying object
     * @param isUpgradedObject flag indicating whether this object is an upgraded object
     * @param objCreateDate the create date of the document
     * @param cei         a transient object containing all necessary parameters of the content element
     * @param retrievalName the retrieval name
     * @param offset the number of bytes to discard up front
     * @param referralBlob the referral blob if this document originated from another server
     * @param osc the quick link to the obj store cache
     * @param bypassCache true to bypass the server content cache
     * @return the input stream of the raw content bits.
     */
    public static InputStream reconnectInputStream(BaseContentArea ca,
                                                   Id objId,
                                                   Id objClassId,
                                                   boolean isUpgradedObject,
                                                   Date objCreateDate,
                                                   ContentElementInfo cei, 
                                                   String retrievalName, 
                                                   long offset, 
                                                   byte[] referralBlob,
                                                   ObjectStoreCache osc, 
                                                   boolean bypassCache)
    {
        // Unlike retrieve, this path does no access check, no zero-length shortcut and no event.
        // It only reopens the stream at the given offset.
        InputStream is = null;
        CacheArea cc = null;
        
        // Look up the server cache unless it is bypassed
        if (!bypassCache)
            cc = ContentCache.getServerCache();
        // The cache or area is chosen the same way as in retrieve, so a resumed read goes through
        // the same route unless bypassCache differs.
        if (cc != null)
        {
            if (logger.isDetailTraceEnabled())
                logger.traceDetail("Reconnecting input stream through content cache for objId="+objId+"; seqNo="+cei.getElementSeqNo());
            is = cc.retrieve(ca, objId, objClassId, isUpgradedObject,objCreateDate,cei, retrievalName, offset, referralBlob);
        }
        else
        {
            if (logger.isDetailTraceEnabled())
                logger.traceDetail("Reconnecting input stream through storage area for objId="+objId+"; seqNo="+cei.getElementSeqNo());
            is = ca.retrieve(objId, objClassId, isUpgradedObject, cei, retrievalName, offset, referralBlob);
        }
        return is;
    }

    /**
     * Utility method for determining whether or not a given object is in upgrade mode.
     * 
     * @param eo the engine object to check
     * @return <code>true</code> if the object has an internal storage location
     */
    public static boolean isUpgradedObject(EngineObject eo)
    {
        // The cast throws ClassCastException for objects that are not
        // IndependentlyPersistableObjectImpl. An object counts as upgraded whenever it has an
        // internal storage location.
        return ((IndependentlyPersistableObjectImpl)eo).getInternalStorageLocation() != null;
    }

    /**
     * Static method for starting a <code>putContent</code> operation to the specified
     * content area, through the server content cache if one is configured.
     * 
     * @param ca the content area to which to put the content
     * @param state the current <code>PutContentState</code> object which will contain
     *        the newly set <code>CacheArea</code> or remain <code>null</code> if for
     *        some reason the cache could not be used, in which case the I/O will
     *        flow directly to the content area.
     * @param objId the object identity of the Document containing the content
     * @param seqNo the sequence number in the content element list of the document
     * @param retrievalName the retrieval name
     */
    public static void startPutContent(BaseContentArea ca, PutContentHandler.PutContentState state, Id objId, int seqNo, String retrievalName)
    {
        // Putting content has no bypass: a configured server cache is always tried first.
        CacheArea cc = ContentCache.getServerCache();
        if (cc != null)
        {
            logger.traceDetail("Server content cache configured, starting PutContent");
            cc.startPutContent(ca, state, objId, seqNo, retrievalName);
            // The cache is recorded in the state only if it accepted the put. Otherwise the key
            // stays unset and later steps address the content area.
            if (cc.isPutContentValid(state))
                state.setValue(PUT_CACHE_AREA, cc);
        }
        else
        {
            logger.traceDetail("Calling storage area directly to start PutContent.");
            ca.startPutContent(state, objId, seqNo, retrievalName);
        }
    }

    /**
     * Static method for continuing a previous <code>putContent</code> operation.  This
     * method delegates to the cache area registered within the <code>PutContentState</code>,
     * if it exists or can be re-established from the cache area id, otherwise to the content area.
     * 
     * @param ca the content area to which to put the content
     * @param ccId the id of the cache area that may have been returned from startPutContent
     * @param state the current <code>PutContentState</code> object which will contain
     *        any necessary variables from the current putContent progress.
     * @param objId the object identity of the Document containing the content
     * @param seqNo the sequence number in the content element list of the document
     * @param retrievalName the retrieval name
     */
    public static void continuePutContent(BaseContentArea ca, Id ccId, PutContentHandler.PutContentState state, Id objId, int seqNo, String retrievalName)
    {
        // The state may have lost its cache area between calls. It is then recovered from ccId,
        // which startPutContent's caller may have kept.
        CacheArea cc = (CacheArea)state.getValue(PUT_CACHE_AREA);
        if (cc == null && ccId != null) { 
	        try {
	        	// attempt to retrieve the cache area from the cache
	        	// using ccId.  If it fails, revert to storing without
	        	// the cache.
	        	cc = ContentCache.getCacheArea(ccId);
	        	// When no cache area exists for ccId, the key is left unset and this and later
	        	// steps go to the content area.
	        	if (cc != null) {
	        		state.setValue(PUT_CACHE_AREA, cc);
	        	}
	        } catch (Throwable t)
	        {
                // Any failure to look up the cache area is logged and swallowed, so the put falls
                // back to the content area instead of failing.
                EngineRuntimeException ex = new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null, 
	        									ExceptionContext.CONTENT_UNABLE_TO_FETCH_CACHE_AREA, null);
	        	logger.logError(ex);
	        }	
        }

        if (cc != null)
        {
            logger.traceDetail("Server content cache configured, continuing PutContent");
            cc.continuePutContent(ca,state,objId,seqNo, retrievalName);
            // If the cache rejects the put, clearing the key sends stitch, close, cleanup and
            // early finalize to the content area from here on.
            if (cc.isPutContentValid(state))
    	        state.setValue(PUT_CACHE_AREA, cc);
    	    else // clear the cache area if puts are not valid
    	    	state.setValue(PUT_CACHE_AREA, null);
        }
        else
        {
            logger.traceDetail("Calling storage area directly to continue PutContent.");
            ca.continuePutContent(state);
        }
    }

    /**
     * Static method for stitching a open input stream into a transaction datastore
     * to avoid placing unneeded I/O on the client/server connection. This method delegates
     * to the underlying CacheArea, if configured, to perform the stitch.
     * 
     * @param ca the content area to which to put the content
     * @param state the current <code>PutContentState</code> object which will contain
     *        the newly set <code>CacheArea</code> object.
     */
    public static void stitchPutContent(BaseContentArea ca, PutContentHandler.PutContentState state)
    {
        CacheArea cc = (CacheArea)state.getValue(PUT_CACHE_AREA);
        if (cc != null)
        {
            logger.traceDetail("Using content cache, stitching PutContent.");
            cc.stitchPutContent(ca,state);
            // A failed stitch clears the cache from the state, so the following close and cleanup
            // use the content area.
            if (!cc.isPutContentValid(state))
            {
            	logger.traceDetail("Content was not stitched in cache area.");
                state.setValue(PUT_CACHE_AREA, null);
            }
        }
        else
        {
            logger.traceDetail("Calling storage area directly, stitching PutContent.");
            ca.stitchPutContent(state);
        }
    }

    /**
     * Static method for closing a active putContent operation.  This
     * method delegates to the cache area registered within the <code>PutContentState</code>,
     * if any, otherwise to the content area, and completes the upload.
     * 
     * @param ca the content area to which to put the content
     * @param state the current <code>PutContentState</code> object which will contain
     *        any necessary variables from the current putContent progress.
     * @return the size of the new content on disk in bytes
     */
    public static long closePutContent(BaseContentArea ca, PutContentHandler.PutContentState state)
    {
        long len;
        CacheArea cc = (CacheArea)state.getValue(PUT_CACHE_AREA);
        // The length comes from the cache even when the cache then reports the put invalid; only
        // the state key is cleared afterwards.
        if (cc != null)
        {
            logger.traceDetail("Using content cache, closing PutContent.");
            len = cc.closePutContent(ca,state);
            if (!cc.isPutContentValid(state))
            {
                logger.traceDetail("Content was not uploaded to cache area cache.");
                state.setValue(PUT_CACHE_AREA, null);
            }
        }
        else
        {
            logger.traceDetail("Calling storage area directly, closing PutContent.");
            len = ca.closePutContent(state);
        }
        return len;
    }

    /**
     * Static method to retrieve the cache area id of a current put content being performed.
     *  
     * @param  state the current <code>PutContentState</code> object which will contain
     *        any necessary variables from the current putContent progress.
     * @return the Id of the cache area which has the put content, or null if no cache area
     *         is being used.
     */
    public static Id getCacheAreaIdOfPutContent(PutContentHandler.PutContentState state)
    {
        // Null means no cache area is involved, either because none was configured or because an
        // earlier step cleared it.
        Id ccId = null;
        CacheArea cc = (CacheArea)state.getValue(PUT_CACHE_AREA);
        if (cc != null)
            ccId = cc.getCacheAreaId();
        return ccId;
    }

    /**
     * Static method for cleaning up an open <code>putContent</code> operation. This
     * method delegates to the cache area or the underlying content area to do whatever
     * clean up is necessary to restore the content area to its pre-putContent state.
     * 
     * @param ca the content area to which to put the content
     * @param state the current <code>PutContentState</code> object which will contain
     *        any necessary variables from the current putContent progress.
     * @param abandoned true if the client is abandoning the content
     */
    public static void cleanupPutContent(BaseContentArea ca, PutContentHandler.PutContentState state, boolean abandoned)
    {
    	// The abandonment event is recorded only when PCH is running and the client abandoned the
    	// upload, and before cleanup so it is logged even if cleanup throws.
    	if(PCH.isRunning && abandoned){
	    	 Event abandonedEvent = PCH.lookupEventByServer(ca.getStorageArea().get_DisplayName(), "Content Upload Request Abandoned");
	    	 abandonedEvent.recordEvent();
	    }
    	
        // Cleanup follows the same route as the put: the cache when the state still holds it,
        // otherwise the content area.
        CacheArea cc = (CacheArea)state.getValue(PUT_CACHE_AREA);
        if (cc != null)
        {
            logger.traceDetail("Cleaning up PutContent through content cache.");
            cc.cleanupPutContent(ca, state, abandoned);
        }
        else
        {
            logger.traceDetail("Calling storage area directly to cleanup PutContent.");
            ca.cleanupPutContent(state, abandoned);
        }
    }

    /**
     * Static method for finalizing an active putContent operation.  This
     * method delegates to the underlying ContentArea to handle the lowest level
     * details.
     * 
     * @param ca the content area into which to write content
     * @param ccId cache ID if used
     * @param stmtList the statement list into which the creation of the content/document row will be combined
     * @param objId the object id to which the content is a part
     * @param objClassId the object id of the class info of the object
     * @param isUpgradedObj are we an upgraded object?
     * @param retrievalName the retrieval name to which this content should be associated
     * @param tempObjId the temporary object id against which the content is currently stored
     * @param tempSeqNo the sequence number of the temporary content
     * @param objCreateDate the create date of the object
     * @param finalRetrievalName if != null then is the new name that should be assigned
     * @param cei object containing attributes of the content element to finalize
     * @param finalizationParameters the optional finalization parameters
     */
    public static void finalizePutContent(BaseContentArea ca, Id ccId, DBStatementList stmtList, Id objId, Id objClassId,
            boolean isUpgradedObj, String retrievalName, Id tempObjId, int tempSeqNo, Date objCreateDate,String finalRetrievalName,
            ContentElementInfo cei, Map<String, String> finalizationParameters)
    {
        // Finalization always goes to the content area, whether or not a cache area took part in
        // the put.
        logger.traceDetail("Calling storage area directly to finalize PutContent.");
        ca.finalizePutContent(stmtList, objId, objClassId, isUpgradedObj, retrievalName, tempObjId, tempSeqNo,
                              finalRetrievalName, cei, finalizationParameters);
    }

    /**
     * If using cache, tell it to early finalize putting of content so no more writes are done
     * to cache data store for this put.
     * @param ca the content area this will go into once stitched back to a stgarea
     * @param state the current <code>PutContentState</code> object of the put content
     */
    public static void earlyFinalizeCacheContent(BaseContentArea ca, PutContentHandler.PutContentState state)
    {
        // Without a cache area in the state, there is nothing to stop writing to, so this does
        // nothing.
        CacheArea cc = (CacheArea)state.getValue(PUT_CACHE_AREA);
        if (cc != null)
        {
            logger.traceDetail("Using content cache, early finalize cache put content.");
            // A missing signature is passed as null rather than failing.
            ContentSignature signature = state.getContentSignature();
            cc.earlyFinalizePutContent(ca, state.getActualObjectId(), state.getTempId(), state.getTempSeqNo(), 
                                   state.getRetrievalName(), state.getOffset(), state.getExpectedSizeOnDisk(), signature == null ? null : signature.getSignature(), 0, null, null);
        }
    }
}
