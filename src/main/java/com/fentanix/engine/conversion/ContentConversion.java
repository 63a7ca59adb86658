package com.fentanix.engine.conversion;

import com.fentanix.api.admin.CmContentConversionSettings;
import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.core.ContentElement;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.core.DependentObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.engine.ContentConversionHandler;
import com.fentanix.api.engine.ContentConversionResult;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.smm.PerformanceTimer;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.BaseContentArea;
import com.fentanix.engine.content.ContentElementInfo;
import com.fentanix.engine.content.ContentOperations;
import com.fentanix.engine.content.ContentStorage;
import com.fentanix.engine.content.ExtendedFileInputStream;
import com.fentanix.engine.content.FileStoreUtil;
import com.fentanix.engine.content.FilenameHash;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.context.HandlerCallContextImpl;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.gcd.ServerConfigHelper;
import com.fentanix.engine.handlers.HandlerFactory;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.util.J2EEServerUtil;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Accumulator;
import com.fentanix.pch.AveragingMeter;
import com.fentanix.pch.Container;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * 
 * This class is used to handle all content conversion operations.
 * 
 * 
 * 
 */
public class ContentConversion
{
	/**
	 * Trace logger.
	 */
	protected static final Logger logger = Logger.getLogger(ContentConversion.class, SubSystem.ContentConversion);

	/**
	 * The subdirectory name used under the default temporary directory when no usable path is
	 * configured.
	 */
	static final String CONV_TEMP_SUB_DIR = "ConvTemp"; //$NON-NLS-1$
	
	/**
	 * Used both when writing deferral data in convert and when reading it in resume, so both sides
	 * must agree on this value.
	 */
	static final int deferralDataVersion = 1;

	static PropertyFilter ccsPF = null;

	/**
	 * Check if there is a content converter available to convert from the given
	 * input content type to the given output content type.
	 * 
	 * @param objStore
	 *            the context in which this method is performed
	 * @param inputContentType
	 *            The mime type of the input content to convert from.
	 * @param outputConversionSettingsClass
	 *            The class name of the conversion settings to convert to.
	 * @param allowAsync 
	 * 				true to allow asynchronous conversions to be considered, false otherwise (required)
	 * @return True if a content converter is available that can perform the
	 *         requested conversion.
	 */
	public static boolean isConversionAvailable(ObjectStore objStore, String inputContentType, String outputConversionSettingsClass, boolean allowAsync)
	{
		/*
		 * Get the cache for this context.
		 */
		ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(objStore.getObjectReference().getObjectIdentity());
		Id osId = osc.getObjectStoreId();
		ContentConversionActionCache ccaCache = ContentConversionActionCache.getContentConversionActionCache(osId);

		/*
		 * Get actions which support the output type. And then only return true
		 * if there is at least one action that supports the inputContentType.
		 */
		List<ContentConversionActionData> actions = ccaCache.getActionsByOutputConversion(outputConversionSettingsClass);

		// Disabled actions are removed in place from the list returned by the cache.
		filterByIsEnabled(actions);

		if (actions == null || actions.isEmpty())
		{
			if (logger.isSummaryTraceEnabled())
			{
				logger.traceSummary("No conversion handler found for output conversion of type " + outputConversionSettingsClass);
			}

			return false;
		}

		List<ContentConversionActionData> candidates = filterByInputContentType(actions, inputContentType);

		// Unlike findConversionHandlers, this check reports false instead of throwing when nothing
		// matches.
		if(candidates.isEmpty())
		{
			if (logger.isSummaryTraceEnabled())
			{
				logger.traceSummary("No conversion handler found that supports input content type " + inputContentType);
			}
			return false;
		}
		
		//if reached here then at least one handler supports booth output & input content type
		if(!allowAsync)
		{
			// check if atleast one handler can support synchronous conversion
			for (ContentConversionActionData action : candidates)
			{
				if(action.isSynchronous(outputConversionSettingsClass))
				{
					return true;
				}
			}
			if (logger.isSummaryTraceEnabled())
			{
				logger.traceSummary("No conversion handler found which supports " + "synchronous conversion");
			}
			return false;
		}
		// When asynchronous conversion is allowed, any enabled candidate for the input type is
		// enough.
		return true;
	}

	/**
	 * Make a copy of the given content conversion settings.
	 * 
	 * @param src
	 *            The CmContentConversionSettings to copy from.
	 * @return The CmContentConversionSettings copied from src.
	 */
	public static CmContentConversionSettings copySettings(CmContentConversionSettings src)
	{
		if (src != null)
		{
			// A null source returns null. Otherwise the copy is made through
			// EngineObjectImpl.clone with true and null.
			EngineObjectImpl clonedInstance = (EngineObjectImpl) ((EngineObjectImpl) src).clone(true, null);

			return (CmContentConversionSettings) clonedInstance;
		}

		return null;
	}

	/**
	 * Handle synchronous conversion of an object.
	 * 
	 * @param objStore
	 *            the context in which this method is performed
	 * @param sourceObject
	 *            The property source object to convert content from.
	 * @param elementSequenceNumber
	 *            The element sequence number of the content to convert.
	 * @param outputSettings
	 *            The desired conversion output settings.
	 * @param tempFilesDirectoryPath
	 *            A path to be used for temp files. If non-null overrides the
	 *            setting defined by the admin.
	 * @param allowAsync 
	 * 				true to allow asynchronous conversions to be considered, false otherwise (required)
	 * @return The conversion result.
	 * @throws com.fentanix.api.exception.EngineRuntimeException
	 *             If any conversion error occurs. Check the exception and
	 *             underlying exception (if any) for details.
	 */
	public static ContentConversionResult convert(ObjectStore objStore, IndependentlyPersistableObject sourceObject, int elementSequenceNumber,
			CmContentConversionSettings outputSettings, String tempFilesDirectoryPath, boolean allowAsync)
	{
		PerformanceTimer convStart = new PerformanceTimer(true);
		/*
		 * Get some context details.
		 */
		ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(objStore.getObjectReference().getObjectIdentity());
		Id osId = osc.getObjectStoreId();

		String inputContentType = null;
		ContentElementInfo cei = null;
		String retrievalName = null;
		DependentObjectList cels = null;
		cels = sourceObject.getProperties().getDependentObjectListValue("ContentElements");
		Iterator celsIter = cels.iterator();
		while (celsIter.hasNext())
		{
			DependentObject ce = (DependentObject) celsIter.next();
			ContentElement ct = (ContentElement) ce;

			// Only the element whose sequence number matches is used. cei, inputContentType and
			// retrievalName are set only by a match, so the caller must pass the number of an
			// existing element.
			if (ct.get_ElementSequenceNumber().intValue() != elementSequenceNumber)
				continue;
			cei = ContentElementInfo.fromContentElement(ct);
			inputContentType = ct.get_ContentType();
			if (ct instanceof ContentTransfer)
				retrievalName = ((ContentTransfer) ct).get_RetrievalName();
			break;
		}
		/*
		 * Find all handlers that can convert from the given input mimeType to
		 * the given output settings class type.
		 */
		List<ContentConversionActionData> handlers = findConversionHandlers(osId, inputContentType, outputSettings,allowAsync);

		Id objId = ((IndependentlyPersistableObjectImpl) sourceObject).getObjectId();
		/*
		 * Retrieve the content
		 */
		PerformanceTimer pt = new PerformanceTimer(true);
		ClassInfo ci = osc.getClassInfo(sourceObject.getObjectReference().getClassIdentity());

		// The internal storage area and location take precedence. The StorageArea and
		// StorageLocation properties are only consulted when the internal values are null.
		Id saId = ((IndependentlyPersistableObjectImpl) sourceObject).getInternalStorageAreaId();
		if (saId == null)
		{
			if (sourceObject.getProperties().isPropertyPresent("StorageArea"))
			{
				saId = sourceObject.getProperties().getIdValue("StorageArea");
			}
		}
		String storageLocation = ((IndependentlyPersistableObjectImpl) sourceObject).getInternalStorageLocation();
		if (storageLocation == null)
		{
			if (sourceObject.getProperties().isPropertyPresent("StorageLocation"))
			{
				storageLocation = sourceObject.getProperties().getStringValue("StorageLocation");
			}
		}
		BaseContentArea bca = ContentStorage.getContentArea(osId, saId, storageLocation);

		// check for the available retrievalName
		if (retrievalName == null)
		{
			retrievalName = cei.getRetrievalName();
		}

		// Returns either a String path, when the content can be read as a stored file, or an
		// InputStream. The haveFile test below depends on exactly these two types.
		Object contentResult = bca.retrieveForConversion(objId, ci.getClassId(), ContentOperations.isUpgradedObject((IndependentlyPersistableObjectImpl) sourceObject), cei, retrievalName, 0,
				((IndependentlyPersistableObjectImpl) sourceObject).getInternalReferralBlob());

		// The measured time also covers the class info lookup and content area resolution, because
		// pt was started before them.
		long retrieveFromStorageTime = (long) pt.getElapsedTime(true);
		boolean haveFile = contentResult instanceof String;
		String tmpContentFile = null;
		InputStream contentStream = haveFile ? null : (InputStream) contentResult;
		ContentConversionResult result = null;

		long contentCopyTime = 0L;
		long contentSize = 0L;
		try
		{
			/*
			 * Now run through the relevant handlers in order of preference.
			 * Stop when we find a handler that does not report it is unable
			 * to convert the content, or the list of handlers is exhausted.
			 */
			for (ContentConversionActionData action : handlers)
			{
				/*
				 * Call the conversion handler.
				 */
				result = new ContentConversionResultImpl();

				String tempFileDir = getTempFileDirectory(tempFilesDirectoryPath, action.getConversionAction().get_Id());
				try
				{
					// enter/leave are paired through try/finally, so the handler call context is
					// always left even when the handler throws.
					HandlerCallContextImpl.enter();
					if (tempFileDir != null)
					{
						HandlerCallContextImpl.setTemporaryFilesDirectory(tempFileDir);
					}

					ContentConversionHandler handler = HandlerFactory.getHandler(ContentConversionHandler.class, action.getConversionAction(), osId);

					if (action.requiresFile(outputSettings.getClassName()))
					{
						String srcFileName = null;

						// Only a trusted action is handed the stored file's own path; every other
						// file-based action gets a private temp copy, so the stored content is
						// never passed to it directly.
						if (haveFile && action.isTrusted())
						{
							// possibility to convert directly from the
							// stored file
							srcFileName = (String) contentResult;
						}
						else
						{

							// check if tmp is created , if not create one now.
							if (tmpContentFile == null)
							{
								// The copy's directory comes from the first handler that needs it.
								// Later handlers reuse that file even when their own temp
								// directory differs.
								File tmpDir = getFullPath(tempFileDir, osId);
								// first create a tmp copy of the content, if not
								// yet copied
								// make a copy of this content onto another temp
								// file
								Id tempId = Id.createId();
								tmpContentFile = getTempFilename(objId, tempId, cei.getElementSeqNo(), retrievalName, tmpDir.getAbsolutePath());
								// copy from storage to this temp
								pt.start();
								contentSize = makeTmpCopyOfContent(contentResult, tmpContentFile, bca);
								contentCopyTime = (long) pt.getElapsedTime(true);
							}

							srcFileName = tmpContentFile;
						}
						if (logger.isDetailTraceEnabled())
						{
							StringBuilder log = new StringBuilder();
							log.append("Calling convertFile on handler ");
							log.append(action.getConversionAction().get_DisplayName());
							log.append(" with ");
							log.append(" filename: " + srcFileName);
							log.append(" inputContentType: " + inputContentType);
							log.append(" outputSettings: " + outputSettings.getClassName());
							if (retrievalName != null)
							{
								log.append(" retrievalName: " + retrievalName);
							}
							if (tempFileDir != null)
							{
								log.append(" tempFileDir: " + tempFileDir);
							}
							logger.traceDetail(log.toString());
						}
						handler.convertFile(srcFileName, inputContentType, retrievalName, action.getConversionAction(), outputSettings, result);
					}
					else
					{
						// check if stream has to be closed or not, once all
						// conversion are done
						if (contentStream == null)
							contentStream = getStreamFromFile((String) contentResult);
						if (logger.isDetailTraceEnabled())
						{
							StringBuilder log = new StringBuilder();
							log.append("Calling convertStream on handler ");
							log.append(action.getConversionAction().get_DisplayName());
							log.append(" with ");
							log.append(" inputContentType: " + inputContentType);
							log.append(" outputSettings: " + outputSettings.getClassName());
							if (retrievalName != null)
							{
								log.append(" retrievalName: " + retrievalName);

							}
							if (tempFileDir != null)
							{
								log.append(" tempFileDir: " + tempFileDir);
							}
							logger.traceDetail(log.toString());
						}

						handler.convertStream(contentStream, inputContentType, retrievalName, action.getConversionAction(), outputSettings, result);
					}
				}
				finally
				{
					HandlerCallContextImpl.leave();
				}
				// determine if the handler could not convert or the result was
				// deferred
				if (!result.getResultType().equals(ContentConversionResult.ResultType.UNABLE))
				{
					if (result.getResultType().equals(ContentConversionResult.ResultType.DEFERRED))
					{
						// format the deferral data
						DeferralData dData = new DeferralData(deferralDataVersion);
						// The handler's own deferral bytes are wrapped together with the action
						// id. resume() reads both back with the same DeferralData version to find
						// the handler again.
						byte[] deferralData = dData.insertActionId(action.getConversionAction().get_Id(), result.getDeferralData());
						// set only deferred when the data is persisted
						((ContentConversionResultImpl) result).setDeferralData(deferralData);
					}

					break;
				}
			}
		}
		finally
		{
			// This closes whichever stream is open: the one returned by retrieval, or the one
			// opened from the stored file, even if no handler used it.
			if (null != contentStream)
			{
				try
				{
					contentStream.close();
					contentStream = null;
				}
				catch (IOException inner)
				{
					StringBuilder warn = new StringBuilder();
					warn.append("Failed closing content stream after convert for object ");
					warn.append(objId.toString());
					warn.append(" elementSequenceNumber " + elementSequenceNumber);
					if (retrievalName != null)
					{
						warn.append(" retrievalName " + retrievalName);
					}

					logger.warn(warn.toString(), inner);
				}
			}
			if (tmpContentFile != null)
			{
				if (logger.isDetailTraceEnabled())
				{
					StringBuilder trace = new StringBuilder();
					trace.append("Deleting file " + tmpContentFile + " after convert for object ");
					trace.append(objId.toString());
					trace.append(" elementSequenceNumber " + elementSequenceNumber);
					if (retrievalName != null)
					{
						trace.append(" retrievalName " + retrievalName);
					}
					logger.traceDetail(trace.toString());
				}
				File file = new File(tmpContentFile);
				if (file.exists())
				{
					// The result of delete is not checked, so a file that cannot be removed stays
					// on disk without any trace.
					file.delete();
				}

			}
		}

		// PCH
		long totalConvDur = (long) convStart.getElapsedTime(true);
		// Only this overload reports non-zero retrieval time. Copy time and size are non-zero only
		// when a file-based handler forced a temp copy.
		recordPCH(osc.getObjectStoreName(), totalConvDur, retrieveFromStorageTime, contentCopyTime, contentSize);
		if (logger.isSummaryTraceEnabled())
		{
			StringBuilder sb = new StringBuilder();
			sb.append("Conversion completed for object " + objId);
			sb.append(" ElementSequenceNumber " + elementSequenceNumber);
			if (retrievalName != null)
				sb.append(" RetrievalName " + retrievalName);
			sb.append(" InputContentType " + inputContentType);
			sb.append(" OutputContentType " + outputSettings.get_CmOutputContentType());
			sb.append(" TotalConversionDuration " + totalConvDur + " ms");
			sb.append(" ContentRetrievalDuration " + retrieveFromStorageTime + " ms");
			if (contentCopyTime > 0)
				sb.append(" ContentCopyDuration " + contentCopyTime + " ms");
			logger.traceSummary(sb.toString());
		}

		return result;
	}

	/**
	 * Handle synchronous conversion of an object.
	 * 
	 * @param objStore
	 *            the context in which this method is performed
	 * @param inputContentFile
	 *            The full pathname of the temp file to convert from.
	 * @param inputContentType
	 *            The mime type of the temp file to convert from.
	 * @param retrievalName
	 *            The retrievalName of the temp file to convert from.
	 * @param outputSettings
	 *            The desired conversion output settings.
	 * @param tempFilesDirectoryPath
	 *            A path to be used for temp files. If non-null overrides the
	 *            setting defined by the admin.
	 * @param allowAsync 
	 * 				true to allow asynchronous conversions to be considered, false otherwise (required)
	 * @return The conversion result.
	 * @throws com.fentanix.api.exception.EngineRuntimeException
	 *             If any conversion error occurs. Check the exception and
	 *             underlying exception (if any) for details.
	 */
	public static ContentConversionResult convert(ObjectStore objStore, String inputContentFile, String inputContentType, String retrievalName, CmContentConversionSettings outputSettings,
			String tempFilesDirectoryPath, boolean allowAsync)
	{
		PerformanceTimer convStart = new PerformanceTimer(true);
		/*
		 * Get some context details.
		 */
		ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(objStore.getObjectReference().getObjectIdentity());
		Id osId = osc.getObjectStoreId();

		/*
		 * Find all handlers that can convert from the given input mimeType to
		 * the given output settings class type.
		 */
		List<ContentConversionActionData> handlers = findConversionHandlers(osId, inputContentType, outputSettings,allowAsync);

		ContentConversionResult result = null;
		InputStream contentStream = null;
		Iterator<ContentConversionActionData> iter = handlers.iterator();
		try
		{
		while (iter.hasNext())
		{
			ContentConversionActionData action = iter.next();
			/*
			 * Call the conversion handler.
			 */
			result = new ContentConversionResultImpl();

			String tempFileDir = getTempFileDirectory(tempFilesDirectoryPath, action.getConversionAction().get_Id());
			try
			{
				HandlerCallContextImpl.enter();
				if (tempFileDir != null)
				{
					HandlerCallContextImpl.setTemporaryFilesDirectory(tempFileDir);
				}

				ContentConversionHandler handler = HandlerFactory.getHandler(ContentConversionHandler.class, action.getConversionAction(), osId);

				if (action.requiresFile(outputSettings.getClassName()))
				{
					if (logger.isDetailTraceEnabled())
					{
						StringBuilder log = new StringBuilder();
						log.append("Calling convertFile on handler ");
						log.append(action.getConversionAction().get_DisplayName());
						log.append(" with ");
						log.append(" filename: " + inputContentFile);
						log.append(" inputContentType: " + inputContentType);
						log.append(" outputSettings: " + outputSettings.getClassName());
						if (retrievalName != null)
						{
							log.append(" retrievalName: " + retrievalName);
						}
						if (tempFileDir != null)
						{
							log.append(" tempFileDir: " + tempFileDir);
						}
						logger.traceDetail(log.toString());
					}
					handler.convertFile(inputContentFile, inputContentType, retrievalName, action.getConversionAction(), outputSettings, result);
				}
				else
				{
					// check if stream has to be closed or not, once all
					// conversion are done
					if (contentStream == null)
						contentStream = getStreamFromFile(inputContentFile);
					if (logger.isDetailTraceEnabled())
					{
						StringBuilder log = new StringBuilder();
						log.append("Calling convertStream on handler ");
						log.append(action.getConversionAction().get_DisplayName());
						log.append(" with ");
						log.append(" inputContentType: " + inputContentType);
						log.append(" outputSettings: " + outputSettings.getClassName());
						if (retrievalName != null)
						{
							log.append(" retrievalName: " + retrievalName);

						}
						if (tempFileDir != null)
						{
							log.append(" tempFileDir: " + tempFileDir);
						}
						logger.traceDetail(log.toString());
					}

					handler.convertStream(contentStream, inputContentType, retrievalName, action.getConversionAction(), outputSettings, result);
				}
			}
			finally
			{
				HandlerCallContextImpl.leave();
			}

			if (result.getResultType().equals(ContentConversionResult.ResultType.UNABLE))
			{
				continue;
			}
			if (result.getResultType().equals(ContentConversionResult.ResultType.DEFERRED))
			{
				// format the deferral data
				DeferralData dData = new DeferralData(deferralDataVersion);
				byte[] deferralData = dData.insertActionId(action.getConversionAction().get_Id(), result.getDeferralData());
				// set only deferred when the data is persisted
				((ContentConversionResultImpl) result).setDeferralData(deferralData);
			}
			break;
		}
		}
		finally
		{
			if (null != contentStream)
			{
				try
				{
					contentStream.close();
					contentStream = null;
				}
				catch (IOException inner)
				{
					logger.warn("Failed closing content stream after convert for " + inputContentFile, inner);
				}
			}
		}

		// PCH
		long totalConvDur = (long) convStart.getElapsedTime(true);
		// This overload neither retrieves nor copies content, so zeros are recorded. recordPCH
		// skips zero retrieval and copy values.
		recordPCH(osc.getObjectStoreName(), totalConvDur, 0, 0, 0);
		if (logger.isSummaryTraceEnabled())
		{
			StringBuilder sb = new StringBuilder();
			sb.append("Conversion completed for content in " + inputContentFile);
			if (retrievalName != null)
				sb.append(" RetrievalName " + retrievalName);
			sb.append(" InputContentType " + inputContentType);
			sb.append(" OutputContentType " + outputSettings.get_CmOutputContentType());
			sb.append(" TotalConversionDuration " + totalConvDur + " ms");
			logger.traceSummary(sb.toString());
		}

		return result;
	}

	/**
	 * Handle synchronous conversion of content.
	 * 
	 * @param objStore
	 *            the context in which this method is performed
	 * @param inputContentStream
	 *            The stream holding the content to convert from.
	 * @param inputContentType
	 *            The mime type of the content to convert from.
	 * @param retrievalName
	 *            The retrievalName of the content to convert from.
	 * @param outputSettings
	 *            The desired conversion output settings.
	 * @param tempFilesDirectoryPath
	 *            A path to be used for temp files. If non-null overrides the
	 *            setting defined by the admin.
	 * @param allowAsync 
	 * 				true to allow asynchronous conversions to be considered, false otherwise (required)
	 * @return The conversion result.
	 * @throws com.fentanix.api.exception.EngineRuntimeException
	 *             If any conversion error occurs. Check the exception and
	 *             underlying exception (if any) for details.
	 */
	public static ContentConversionResult convert(ObjectStore objStore, InputStream inputContentStream, String inputContentType, String retrievalName, CmContentConversionSettings outputSettings,
			String tempFilesDirectoryPath, boolean allowAsync)
	{
		PerformanceTimer convStart = new PerformanceTimer(true);
		/*
		 * Get some context details.
		 */
		ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(objStore.getObjectReference().getObjectIdentity());
		Id osId = osc.getObjectStoreId();

		/*
		 * Find all handlers that can convert from the given input mimeType to
		 * the given output settings class type.
		 */
		List<ContentConversionActionData> handlers = findConversionHandlers(osId, inputContentType, outputSettings,allowAsync);

		ContentConversionResult result = null;
		String inputContentFile = null;

		long contentCopyTime = 0L;
		long contentSize = 0L;
		try
		{
			/*
			 * Loop until a handler does not report it is unable to convert
			 * the content, or the list of handlers is exhausted.
			 */
			for (ContentConversionActionData action : handlers)
			{
				/*
				 * Call the conversion handler.
				 */
				result = new ContentConversionResultImpl();

				String tempFileDir = getTempFileDirectory(tempFilesDirectoryPath, action.getConversionAction().get_Id());
				try
				{
					HandlerCallContextImpl.enter();
					if (tempFileDir != null)
					{
						HandlerCallContextImpl.setTemporaryFilesDirectory(tempFileDir);
					}

					ContentConversionHandler handler = HandlerFactory.getHandler(ContentConversionHandler.class, action.getConversionAction(), osId);

					if (action.requiresFile(outputSettings.getClassName()))
					{
						// check if tmp is created , if not create one now.
						if (inputContentFile == null)
						{
							File tmpDir = getFullPath(tempFileDir, osId);
							// first create a tmp copy of the content, if not
							// yet copied
							// make a copy of this content onto another temp
							// file
							Id tempId = Id.createId();
							// There is no object id and no element here, so the temp name carries
							// only the fresh Id plus an extension taken from retrievalName.
							inputContentFile = getTempFilename(null, tempId, -1, retrievalName, tmpDir.getAbsolutePath());
							// copy from the input stream to this temp
							PerformanceTimer pt = new PerformanceTimer(true);
							// A null content area selects the plain buffered copy in
							// makeTmpCopyOfContent. That copy reads inputContentStream to its end.
							contentSize = makeTmpCopyOfContent(inputContentStream, inputContentFile, null);
							contentCopyTime = (long) pt.getElapsedTime(true);
						}
						if (logger.isDetailTraceEnabled())
						{
							StringBuilder log = new StringBuilder();
							log.append("Calling convertFile on handler ");
							log.append(action.getConversionAction().get_DisplayName());
							log.append(" with ");
							log.append(" filename: " + inputContentFile);
							log.append(" inputContentType: " + inputContentType);
							log.append(" outputSettings: " + outputSettings.getClassName());
							if (retrievalName != null)
							{
								log.append(" retrievalName: " + retrievalName);
							}
							if (tempFileDir != null)
							{
								log.append(" tempFileDir: " + tempFileDir);
							}
							logger.traceDetail(log.toString());
						}
						handler.convertFile(inputContentFile, inputContentType, retrievalName, action.getConversionAction(), outputSettings, result);
					}
					else
					{
						if (logger.isDetailTraceEnabled())
						{
							StringBuilder log = new StringBuilder();
							log.append("Calling convertStream on handler ");
							log.append(action.getConversionAction().get_DisplayName());
							log.append(" with ");
							log.append(" inputContentType: " + inputContentType);
							log.append(" outputSettings: " + outputSettings.getClassName());
							if (retrievalName != null)
							{
								log.append(" retrievalName: " + retrievalName);

							}
							if (tempFileDir != null)
							{
								log.append(" tempFileDir: " + tempFileDir);
							}
							logger.traceDetail(log.toString());
						}

						// The caller's stream is passed straight through. This method never closes
						// inputContentStream, so the caller keeps ownership of it. If a file-based
						// handler ran first, the stream has already been read to its end by the
						// temp copy.
						handler.convertStream(inputContentStream, inputContentType, retrievalName, action.getConversionAction(), outputSettings, result);
					}
				}
				finally
				{
					HandlerCallContextImpl.leave();
				}

				// determine if the handler could not convert or the result was
				// deferred
				if (!result.getResultType().equals(ContentConversionResult.ResultType.UNABLE))
				{
					if (result.getResultType().equals(ContentConversionResult.ResultType.DEFERRED))
					{
						// format the deferral data
						DeferralData dData = new DeferralData(deferralDataVersion);
						byte[] deferralData = dData.insertActionId(action.getConversionAction().get_Id(), result.getDeferralData());
						// set only deferred when the data is persisted
						((ContentConversionResultImpl) result).setDeferralData(deferralData);
					}

					break;
				}
			}
		}
		finally
		{
			if (inputContentFile != null)
			{
				if (logger.isDetailTraceEnabled())
				{
					StringBuilder trace = new StringBuilder();
					trace.append("Deleting temp file " + inputContentFile + " after convert");
					if (retrievalName != null)
					{
						trace.append(" retrievalName " + retrievalName);
					}
					logger.traceDetail(trace.toString());
				}
				File file = new File(inputContentFile);
				if (file.exists())
				{
					file.delete();
				}

			}
		}

		// PCH
		long totalConvDur = (long) convStart.getElapsedTime(true);
		recordPCH(osc.getObjectStoreName(), totalConvDur, 0, contentCopyTime, contentSize);
		if (logger.isSummaryTraceEnabled())
		{
			StringBuilder sb = new StringBuilder();
			// inputContentFile is null here unless a file-based handler forced a temp copy.
			sb.append("Conversion completed for content in " + inputContentFile);
			if (retrievalName != null)
				sb.append(" RetrievalName " + retrievalName);
			sb.append(" InputContentType " + inputContentType);
			sb.append(" OutputContentType " + outputSettings.get_CmOutputContentType());
			sb.append(" TotalConversionDuration " + totalConvDur + " ms");
			if (contentCopyTime > 0)
				sb.append(" ContentCopyDuration " + contentCopyTime + " ms");
			logger.traceSummary(sb.toString());
		}

		return result;
	}
	
	/**
	 * Resume the content conversion for an object;
	 * 
	 * @param objStore
	 *            the context in which this method is performed
	 * @param deferralData
	 *            the data required by the handler to resume the conversion
	 * @param settings
	 *            The desired conversion output settings.
	 * @return The conversion result.
	 * @throws com.fentanix.api.exception.EngineRuntimeException
	 *             If any conversion error occurs. Check the exception and
	 *             underlying exception (if any) for details.
	 */
	public static ContentConversionResult resume(ObjectStore objStore, byte[] deferralData, CmContentConversionSettings settings)
	{
		ContentConversionResult result = new ContentConversionResultImpl();

		// extract the action id and the deferrel data for the handler
		DeferralData dData = new DeferralData(deferralDataVersion);
		Id actionId = dData.getActionId(deferralData);
		byte[] deferralDataBytes = dData.getDeferralData(deferralData);

		/*
		 * Get some context details.
		 */
		Id osId = GCDHelper.getObjectStoreId(objStore.getObjectReference().getObjectIdentity());
		// Get the conversion action
		ContentConversionActionCache cache = ContentConversionActionCache.getContentConversionActionCache(osId);
		ContentConversionActionData action = cache.getActionById(actionId);
		// A deferral whose action has since been deleted cannot be resumed and fails with the
		// action and object store ids in the context.
		if (action == null)
		{
			String settingsClass = settings.getClassName();
			throw new EngineRuntimeException(ExceptionCode.CONTENT_CONVERSION_CAN_NOT_RESUME, new Object[] { settingsClass }, ExceptionContext.CONVERSION_HANDLER_DELETED,
					new Object[] { actionId, osId });
		}
		// A deferral is also refused once its action has been disabled, even though the handler
		// data is still present.
		if (!action.getConversionAction().get_IsEnabled())
		{
			String settingsClass = settings.getClassName();
			throw new EngineRuntimeException(ExceptionCode.CONTENT_CONVERSION_CAN_NOT_RESUME, new Object[] { settingsClass }, ExceptionContext.CONVERSION_HANDLER_DISABLED, new Object[] {
					actionId, osId });
		}
		ContentConversionHandler handler = HandlerFactory.getHandler(ContentConversionHandler.class, action.getConversionAction(), osId);
		handler.resumeConversion(action.getConversionAction(), deferralDataBytes, settings, result);
		return result;
	}

	/**
	 * Create a ContentConversionSettings instance for the given class and
	 * populate it with default values. The defaults are copied from the
	 * classdefinition.
	 * 
	 * @param objStore
	 *            the context in which this method is performed
	 * @param conversionSettingsClass
	 *            The class name of the conversion settings
	 * @return An instance of the settings filled with the default values
	 */
	public static CmContentConversionSettings createDefaultSettings(ObjectStore objStore, String conversionSettingsClass)
	{
		/*
		 * Get the class info.
		 */
		ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(objStore.getObjectReference().getObjectIdentity());
		ClassInfo settingsci = osc.getClassInfo(conversionSettingsClass);

		CmContentConversionSettings settings = Factory.CmContentConversionSettings.createInstance(objStore, conversionSettingsClass);

		/*
		 * set the default values
		 */
		for (int i = 0; i < settingsci.getNumProperties(); i++)
		{
			PropertyInfo settingspi = settingsci.getPropertyInfo(i);

			// Only properties with a non-null default are set; the rest keep whatever
			// createInstance gave them.
			if (settingspi.getDefaultValue() != null)
			{
				settings.getProperties().putObjectValue(settingspi.getSymbolicPropertyName(), settingspi.getDefaultValue());
			}
		}

		return settings;
	}

	/**
	 * Go through the Content Conversion Handler Actions and get a list of
	 * enabled handlers that can handle conversion from the given
	 * inputContentType to the output type. Handlers that list the input type
	 * explicitly come first, followed by handlers that accept it through
	 * wildcard matching, each group sorted by priority.
	 * 
	 * @param osId
	 *            context ObjectStoreId
	 * @param inputContentType
	 *            The content type to convert from
	 * @param outputSettings
	 *            The conversion target
	 * @param allowAsync 
	 * 				true to allow asynchronous conversions to be considered, false otherwise (required)
	 * @return A list of prioritized handlers. An exception is thrown when no
	 *         valid converters are found to perform the requested conversion.
	 */
	private static List<ContentConversionActionData> findConversionHandlers(Id osId, String inputContentType, CmContentConversionSettings outputSettings, boolean allowAsync)
	{
		String outputConversionClass = outputSettings.getClassName();
		ContentConversionActionCache ccaCache = ContentConversionActionCache.getContentConversionActionCache(osId);
		/*
		 * Filter out all options which do not support the given output
		 * conversion
		 */
		List<ContentConversionActionData> actions = ccaCache.getActionsByOutputConversion(outputConversionClass);
		// Disabled actions are removed in place from the list the cache returned.
		filterByIsEnabled(actions);
		if ((actions == null) || (actions.isEmpty()))
		{
			throw new EngineRuntimeException(ExceptionCode.CONVERSION_HANDLER_NOT_FOUND, new Object[] { inputContentType, outputSettings.get_CmOutputContentType() });
		}
		/*
		 * prioritize the available options by content carrier
		 */
		List<ContentConversionActionData> candidates = filterByInputContentCarrier(osId, actions, outputConversionClass);

		/*
		 * prioritize the available options by synchronous or asynchronous
		 */
		candidates = filterByOperation(osId, actions, outputConversionClass, allowAsync);

		// This throws when allowAsync is false and no enabled action supports synchronous
		// conversion for this output class.
		if ((candidates == null) || (candidates.isEmpty()))
		{
			throw new EngineRuntimeException(ExceptionCode.CONVERSION_HANDLER_NOT_FOUND, new Object[] { inputContentType, outputSettings.get_CmOutputContentType() });
		}

		/*
		 * filter out all options which do not support the given input content
		 * type
		 */

		candidates = filterByInputContentType(candidates, inputContentType);
		if ((candidates != null) && (!candidates.isEmpty()))
		{
			return candidates;
		}

		throw new EngineRuntimeException(ExceptionCode.CONVERSION_HANDLER_NOT_FOUND, new Object[] { inputContentType, outputSettings.get_CmOutputContentType() });
	}

	/**
	 * Filter the given list of ContentConversionAction to return only actions
	 * that can be used to perform the requested operation either Synchronous or
	 * Asynchronous
	 * 
	 * @param osId
	 *            the context in which this method is performed
	 * @param actions
	 *            the list of actions to filter
	 * @param outputConversionSettingsClass
	 *            the output conversion type
	 * @param allowAsync 
	 * 				true to allow asynchronous conversions to be considered, false otherwise (required)
	 * @return List of actions that support synchronous conversion, followed by
	 *         the asynchronous ones when allowAsync is true.
	 */
	private static List<ContentConversionActionData> filterByOperation(Id osId, List<ContentConversionActionData> actions, String outputConversionSettingsClass, boolean allowAsync)
	{
		ArrayList<ContentConversionActionData> sync = new ArrayList<ContentConversionActionData>();
		ArrayList<ContentConversionActionData> async = new ArrayList<ContentConversionActionData>();
		for (Iterator<ContentConversionActionData> it = actions.iterator(); it.hasNext();)
		{
			ContentConversionActionData action = it.next();
			if (allowAsync)
			{
				if (action.isSynchronous(outputConversionSettingsClass))
				{
					sync.add(action);
				}
				else
				{
					async.add(action);
				}
			}
			else
			{
				if (action.isSynchronous(outputConversionSettingsClass))
				{
					sync.add(action);
				}
				else
				{
					if (logger.isDetailTraceEnabled())
					{
						logger.traceDetail("filterByOperation content conversion action " + action.getConversionAction().get_DisplayName()
								+ " does not support sync conversion.");
					}
				}
			}
		}

		// Without allowAsync, actions that are not synchronous are dropped entirely. With it, all
		// synchronous actions come before all asynchronous ones, each group by descending
		// priority.
		if (!allowAsync)
		{
			sortByPriority(sync);
			return sync;
		}
		else
		{
			sortByPriority(sync);
			sortByPriority(async);
			ArrayList<ContentConversionActionData> mergedList = new ArrayList<ContentConversionActionData>();
			mergedList.addAll(sync);
			mergedList.addAll(async);
			return mergedList;
		}
	}

	/**
	 * Iterate through the list of actions and remove all actions that are not yet enabled for conversion
	 * @param actions
	 */
	private static void filterByIsEnabled(List<ContentConversionActionData> actions)
	{
		if(actions != null)
		{
			Iterator<ContentConversionActionData> iter = actions.iterator();
			while (iter.hasNext())
			{
				ContentConversionActionData action = iter.next();
				if (!action.getConversionAction().get_IsEnabled())
				{
					if (logger.isDetailTraceEnabled())
					{
						logger.traceDetail("filterByIsEnabled removing content conversion action " + action.getConversionAction().get_DisplayName()
								+ " as it is not enabled.");
					}
					
					iter.remove();
				}
			}
		}
	}

	/**
	 * Filter the given list of ContentConversionAction to return only actions
	 * that can be used to perform the requested conversion.
	 * 
	 * @param actions
	 *            the list of actions to filter
	 * @param inputContentType
	 *            the mime type to convert from.
	 * @return Exact match (without * type wild cards) action, followed by a
	 *         list of prioritized (wildcard) of actions that support the
	 *         conversion. These actions are a subset of the given list of
	 *         actions. If no actions can be found for the input type, then an
	 *         empty list is returned.
	 */
	private static List<ContentConversionActionData> filterByInputContentType(List<ContentConversionActionData> actions, String inputContentType)
	{
		ArrayList<ContentConversionActionData> exactMatch = new ArrayList<ContentConversionActionData>();
		ArrayList<ContentConversionActionData> wildCardMatch = new ArrayList<ContentConversionActionData>();
		boolean supported = true;

		for (Iterator<ContentConversionActionData> iter = actions.iterator(); iter.hasNext();)
		{
			ContentConversionActionData action = iter.next();
			StringList supportedTypes = action.getConversionAction().get_CmSupportedInputContentTypes();
			// A non-empty supported list is authoritative. Only a case-insensitive exact match
			// qualifies, and the unsupported list is not consulted. An empty supported list is
			// treated the same as having none.
			if ((supportedTypes != null) && (!supportedTypes.isEmpty()))
			{
				/*
				 * If there are supported content types, see if this type is in
				 * the list.
				 */
				boolean unsupported = true;
				Iterator it = supportedTypes.iterator();
				while (it.hasNext())
				{
					String type = (String) it.next();
					if (type.equalsIgnoreCase(inputContentType))
					{
						exactMatch.add(action);
						unsupported = false;
						break;
					}
				}
				if (unsupported && logger.isDetailTraceEnabled())
				{
					logger.traceDetail("filterByInputContentType content conversion action " + action.getConversionAction().get_DisplayName()
							+ " does not support input content type " + inputContentType);
				}
				// Actions with a supported list never reach the wildcard branch, whether or not
				// they matched.
				continue;

			}

			/*
			 * If there are unsupported types, check to see if this type is in
			 * the list.
			 */
			supported = true;
			// An action without a supported list accepts every type except those in its
			// unsupported list. A null inputContentType matches no listed type, so it lands here
			// for every such action.
			StringList unsupportedTypes = action.getConversionAction().get_CmUnsupportedInputContentTypes();
			if (unsupportedTypes != null)
			{
				Iterator it = unsupportedTypes.iterator();
				while (it.hasNext())
				{
					String type = (String) it.next();
					if (type.equalsIgnoreCase(inputContentType))
					{
						supported = false;
						if (logger.isDetailTraceEnabled())
						{
							logger.traceDetail("filterByInputContentType content conversion action " + action.getConversionAction().get_DisplayName()
									+ " does not support input content type " + inputContentType);
						}
						break;
					}
				}
			}

			/*
			 * If it gets to here, the action has no supported list, so it can
			 * be used if the type is not in the unsupported list.
			 */
			if (supported)
			{
				wildCardMatch.add(action);
			}
		}

		/*
		 * prioritize by restrictions
		 */
		sortByPriority(exactMatch);
		sortByPriority(wildCardMatch);
		ArrayList<ContentConversionActionData> mergedList = new ArrayList<ContentConversionActionData>();
		mergedList.addAll(exactMatch);
		mergedList.addAll(wildCardMatch);
		return mergedList;
	}

	/**
	 * place sources supporting streams before sources supporting files only
	 * 
	 * @param osId
	 *            the context in which this method is performed
	 * @param actions
	 *            the list of actions to order
	 * @param outputConversionSettingsClass
	 *            the requested output type
	 * @return The actions that accept a stream, followed by the actions that
	 *         require a file, each group sorted by priority.
	 */
	private static List<ContentConversionActionData> filterByInputContentCarrier(Id osId, List<ContentConversionActionData> actions, String outputConversionSettingsClass)
	{
		ArrayList<ContentConversionActionData> stream = new ArrayList<ContentConversionActionData>();
		ArrayList<ContentConversionActionData> file = new ArrayList<ContentConversionActionData>();

		for (Iterator<ContentConversionActionData> iter = actions.iterator(); iter.hasNext();)
		{
			ContentConversionActionData action = iter.next();

			// Stream-capable actions are ordered before file-only ones, so content does not need a
			// temp copy when a stream handler is preferred.
			if (action.requiresFile(outputConversionSettingsClass))
			{
				file.add(action);
			}
			else
			{
				stream.add(action);
			}
		}
		/*
		 * prioritize by stream then files
		 */
		sortByPriority(stream);
		sortByPriority(file);
		ArrayList<ContentConversionActionData> mergedList = new ArrayList<ContentConversionActionData>();
		mergedList.addAll(stream);
		mergedList.addAll(file);
		return mergedList;
	}

	/**
	 * Sort the given list of ContentConversionAction objects by priority.
	 * 
	 * @param actions
	 *            The list of actions to sort.
	 */
	private static void sortByPriority(List<ContentConversionActionData> actions)
	{
		// Null, empty and single-element lists are left as they are.
		if ((actions == null) || (actions.size() <= 1))
		{
			return;
		}
		Collections.sort(actions, new Comparator<ContentConversionActionData>()
		{
			@Override
			public int compare(ContentConversionActionData object1, ContentConversionActionData object2)
			{
				// We want them in highest to lowest sequence
				return object2.getConversionAction().get_Priority().compareTo(object1.getConversionAction().get_Priority());
			}
		});
	}

	/**
	 * Get the tempFilesDirectoryPath for the content conversion. If the override
	 * is non-empty, it is used. Otherwise the directory configured in the
	 * content conversion configuration object is used with a subdirectory for
	 * this server instance, falling back to a default temporary directory.
	 *
	 * @param tempFileDirOverride The optional tempFilesDirectoryPath parameter from the call. If non-empty, this value is used.
	 * @param actionId This is the actionId to use to make it unique.
	 * @return A resolved temp file directory for conversion temp files.
	 */
	private static String getTempFileDirectory(String tempFileDirOverride, Id actionId)
	{
		// if there is a temp override defined, use it
		if ((tempFileDirOverride != null) && (tempFileDirOverride.trim().length() > 0))
		{
			return tempFileDirOverride;
		}

		// use the config
		GCDObject convConfig = ServerConfigHelper.getConfigObject(GCDObjectType.CONTENT_CONVERSION_CONFIGURATION);
		// A blank or missing configured path is treated like no configuration and falls through to
		// the default below.
		String tempFileDirConfig = (convConfig != null) ? convConfig.getStringValue(GCDAttributeId.TEXT_SEARCH_TEMP_DIR_PATH, 0) : null;

		File tmpDir = null;
		String suffix = null;

		// need to resolve config if non-null
		if ((tempFileDirConfig != null) && (tempFileDirConfig.trim().length() > 0))
		{

			// For example, on server instance "server1" the suffix becomes "server1" followed by
			// the action id as a subdirectory, so each action gets its own directory per server.
			suffix = J2EEServerUtil.getInstance().getServerInstanceName();
			if (actionId != null)
			{
				suffix += File.separator + actionId.toString();
			}
			tmpDir = DomainContext.getCurrent().getTemporaryFilesDirectoryFile(tempFileDirConfig, suffix);
		}

		// fallback to default if no dir yet (null config or invalid config)
		if (tmpDir == null)
		{
			suffix = CONV_TEMP_SUB_DIR;
			if (actionId != null)
			{
				suffix += File.separator + actionId.toString();
			}
			tmpDir = DomainContext.getCurrent().getTemporaryFilesDirectoryFile(null, suffix);
		}

		return tmpDir.getPath();
	}
	
	public static void deleteTmpFiles() {
		// A null action id yields the base directory shared by all actions, so everything beneath
		// it is cleared.
		String basePath = getTempFileDirectory(null, null);
		File baseDir = new File(basePath);
		if(baseDir.exists())
		{
			if (logger.isDetailTraceEnabled())
			{
				logger.traceDetail("Content Conversion: temporary files directory at " + basePath + " being deleted. It takes time based on the size of the directory. Users can delete the directory to speed up");
			}
			try
			{
				// Only the contents are removed; the top directory itself is kept. Any exception
				// is swallowed, so a failed cleanup never reaches the caller.
				deleteDirectory(baseDir, true);
			}
			catch (Exception e)
			{
				//do nothing here
				}
			}
	}

	static boolean deleteDirectory(File dir, boolean isTop)
	{
		if (dir.isDirectory())
		{
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++)
			{
				// Stops at the first child that cannot be deleted and reports false up the whole
				// chain. The remaining siblings are left in place.
				boolean success = deleteDirectory(new File(dir, children[i]), false);
				if (!success)
				{
					return false;
				}
			}
		}
		// don't delete the real top directory here
		if (!isTop)
		{
			return dir.delete();
		}
		return true;

	}

	/*
	 * build full path: object store subdirectory plus a hashed relative path
	 */
	static File getFullPath(String basePath, Id objectStoreId)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(basePath);
		sb.append(File.separator);
		sb.append("OS");
		sb.append(objectStoreId);
		sb.append(File.separator);
		// A fresh Id is hashed on every call, so repeated calls for the same object store give
		// different subpaths. The returned File must be kept; it cannot be rebuilt later.
		sb.append(FilenameHash.getRelativePath(Id.createId(), 2, 23, 21));

		return DomainContext.getCurrent().getTemporaryFilesDirectoryFile(sb.toString(), null);
	}

	protected final static String getTempFilename(Id objId, Id tempId, int seqNo, String retrievalName, String tempDirectory)
	{
		// The extra 256 is only initial capacity; longer names still build correctly.
		StringBuilder filename = new StringBuilder(tempDirectory.length() + 256);

		filename.append(tempDirectory);
		filename.append(File.separator);
		filename.append("FN");
		if (objId != null)
			filename.append(objId);
		filename.append(tempId);
		// A negative seqNo omits the "-n" part. For example, seqNo 3 and retrievalName "a.pdf" end
		// the name in "-3.pdf", assuming the extension found is "pdf".
		if (seqNo >= 0)
		{
			filename.append("-");
			filename.append(seqNo);
		}

		// When retrievalName yields no extension, the name ends right after the Id or the sequence
		// number.
		String extension = FileStoreUtil.getExtension(retrievalName);
		if (extension != null)
		{
			filename.append(".");
			filename.append(extension);
		}

		if (logger.isDetailTraceEnabled())
		{
			logger.traceDetail("Content conversion generated temp filename = [" + filename.toString() + "]");
		}

		return filename.toString();
	}

	/**
	 * Make a copy of the given content to the given file name.
	 * 
	 * @param content
	 *            The input content object to copy from. This is either the
	 *            filename to copy from or an input stream.
	 * @param filename
	 *            The name of the temporary file to copy to.
	 * @param bca
	 *            The content area used to copy the content, or null to copy
	 *            the stream directly.
	 * @return The size of the copied content
	 */
	static long makeTmpCopyOfContent(Object content, String filename, BaseContentArea bca)
	{
		if (logger.isDetailTraceEnabled())
		{
			logger.traceDetail("Content conversion copying content to tempfile = [" + filename + "]");
		}

		FileOutputStream out = null;
		FileInputStream in = null;
		try
		{
			File file = new File(filename);
			// An existing file is never overwritten. Names include a freshly created Id, and a
			// clash throws rather than mixing content.
			if (file.exists())
			{
				throw new EngineRuntimeException(ExceptionCode.CONTENT_FCA_FILE_ALREADY_EXISTS, filename);
			}
			// A String is taken as a path and opened here, so both input kinds go through the same
			// copy code below.
			if (content instanceof String)
			{
				content = in = new FileInputStream((String) content);
			}
			out = new FileOutputStream(file);
			long totalBytes = 0;
			if (bca != null)
			{
				// The content area performs the copy and reports the byte count itself.
				BaseContentArea.CopyResult res = bca.copyStreamToStream((InputStream) content, out, null, null, null, false);
				totalBytes = res.getContentSize();

			}
			else
			{
				// This copies in 32 KB blocks until read returns -1. For example, 70000 bytes take
				// three reads of 32768, 32768 and 4464 bytes.
				int blockSize = 32 * 1024;
				byte dataByte[] = new byte[blockSize];
				int i = ((InputStream) content).read(dataByte);
				while (i >= 0)
				{
					totalBytes += i;
					out.write(dataByte, 0, i);
					i = ((InputStream) content).read(dataByte);
				}
			}
			// The data is forced to the device before the file name is handed to a handler that
			// reads it by path.
			out.getFD().sync();
			out.close();
			// Clearing out stops the finally block from closing the stream a second time.
			out = null;

			return totalBytes;
		}
		catch (IOException e)
		{
			// Read and write failures, including a failed open of the source path, surface as a
			// save failure naming the temp file.
			throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCA_SAVE_FAILED, new Object[] { filename });
		}
		finally
		{
			if (null != out)
			{
				try
				{
					out.close();
					out = null;
				}
				catch (IOException inner)
				{
					logger.warn("Content Conversion failed closing output stream for " + filename, inner);
				}
			}
			if (null != in)
			{
				try
				{
					in.close();
				}
				catch (IOException inner)
				{
					logger.warn("Content Conversion failed closing input stream for " + filename, inner);
				}
			}
		}

	}

	private static void recordPCH(String objectStoreName, long convDur, long conRetDur, long conCpyDur, long conSize)
	{
		// Nothing is looked up or recorded unless PCH is running.
		if (PCH.isRunning)
		{
			Accumulator convDurAccm = PCH.lookupAccumulatorByObjectStore(objectStoreName, "Content Conversion", "Conversion Durations", "Conversion Duration ms");
			Accumulator conRetDurAccm = PCH.lookupAccumulatorByObjectStore(objectStoreName, "Content Conversion", "Conversion Durations", "Content Retrieval Duration ms");
			Accumulator conCopyDurAccm = PCH.lookupAccumulatorByObjectStore(objectStoreName, "Content Conversion", "Conversion Durations", "Content Copy Duration ms");
			Container gc = PCH.lookupGroupContainerByObjectStore(objectStoreName, "Content Conversion");
			AveragingMeter conversions = PCH.lookupAveragingMeterByContainer(gc, "Conversions Executed", AveragingMeter.MeterType.ROP, 0);
			// The counter and accumulators are updated under one lock on the group container, so
			// readers never see the count without its durations.
			synchronized (gc)
			{
				conversions.recordValue(1);
				if (conCpyDur > 0)
				{
					conCopyDurAccm.recordValue(conCpyDur, false);
				}
				if (conRetDur > 0)
				{
					conRetDurAccm.recordValue(conRetDur, false);
				}// overall duration includes copy and retrieve
				// The overall duration already includes retrieval and copy time, so it is recorded
				// on every call, even when it is zero.
				convDurAccm.recordValue(convDur, true);
			}
		}

	}

	// in case need to open stream in the same function
	private static InputStream getStreamFromFile(String fileName)
	{
		ExtendedFileInputStream exFis = null;
		File file = new File(fileName);
		try
		{
			FileInputStream fis = new FileInputStream(file);
			exFis = new ExtendedFileInputStream(fis);

			return exFis;
		}
		catch (FileNotFoundException e)
		{
			// in case file not found, throw new runtime exception
			throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCA_FILE_DOES_NOT_EXIST, new Object[] { fileName });
		}
	}

}
