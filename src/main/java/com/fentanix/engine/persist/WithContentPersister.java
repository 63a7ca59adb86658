package com.fentanix.engine.persist;

import com.fentanix.api.action.Create;
import com.fentanix.api.action.MoveContent;
import com.fentanix.api.action.TakeFederatedOwnership;
import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.constants.ResourceStatus;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.Versionable;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.ContentElementImpl;
import com.fentanix.apiimpl.core.ContentTransferImpl;
import com.fentanix.apiimpl.core.DocumentImpl;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.apiimpl.core.ListUpdate;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.core.StorageAreaImpl;
import com.fentanix.apiimpl.core.StoragePolicyImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.BaseContentArea;
import com.fentanix.engine.content.ContentElementInfo;
import com.fentanix.engine.content.ContentInfoUpdate;
import com.fentanix.engine.content.ContentOperations;
import com.fentanix.engine.content.ContentStorage;
import com.fentanix.engine.content.FixedContentArea;
import com.fentanix.engine.content.MoveContentHandler;
import com.fentanix.engine.content.MoveContentUpdate;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBStatementDelete;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.dbpersist.DBStatementUpdateOrInsert;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Event;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Persists objects that carry content elements. It picks the storage area, encodes elements for
 * the content area, and keeps its own counts of the statements content areas add to stmtList, so
 * their results are consumed in order.
 */
public class WithContentPersister extends ContainablePersister {

	private static final Logger logger = Logger.getLogger(WithContentPersister.class, SubSystem.Engine);

	private static final String CONTENT = "Content";

	private static final String SEPARATOR_WINDOWS = "\\";
	private static final String SEPARATOR_UNIX = "/";

	private BaseContentArea contentArea;
	private byte[] referralBlob;
	private ContentInfoUpdate contentInfoUpdate = null;
	private StringList contentElementsPresent = null;
	private MoveContentUpdate moveContentUpdate = null; 
	private double totalTransferSize = 0;  
	private int transferElementCount = 0;
	private int elementStmtCount = 0;
	private int contentLengthStmtCount = 0;
	private boolean contentChanged = false; 
	private boolean contentMoved = false;
	private Collection contentElements = null;
	private List contentElementUpdateList = null;
	private boolean capableOfLockdown = false;
	private boolean contentRefOrFederatedPresent = false;
	private ClassInfo contentTransferCi = null;
	private ClassInfo contentReferenceCi = null;

	@Override
	public void reset() {  
		// Clears the per-use state so the persister can handle another object. The cached class
		// infos are kept.
		contentArea = null;
		referralBlob = null;
		contentInfoUpdate = null;  
		contentElementsPresent = null;
		totalTransferSize = 0; 
		transferElementCount = 0; 
		elementStmtCount = 0;
		contentLengthStmtCount = 0;
		contentChanged = false;
		contentElements = null;
		contentElementUpdateList = null;
		capableOfLockdown = false;
		moveContentUpdate = null; 
		contentMoved = false; 
		super.reset(); 
	}

	protected void initializeNewObject(Create ca) {
		StorageAreaImpl  instanceStorageArea  = null;
		StoragePolicyImpl instanceStoragePolicy = null;
		Id defaultStorageAreaId = null;
		Id defaultStoragePolicyId = null;
		PropertyInfo propInfo = null;
		boolean isInstanceStorageAreaNull = false;
		boolean isInstanceStoragePolicyNull = false;

		PropertiesImpl props = obj.getPropertiesImpl();

		PropertyImpl ceProp = (PropertyImpl) props.find("ContentElements");   
		if (null != ceProp){
			List cel = ceProp.getUpdateListValue();
			// A storage area implied by the new content elements takes precedence over any
			// StorageArea the caller supplied.
			instanceStorageArea = ContentStorage.getStorageAreaForContentElements(cel);  
			if (null != instanceStorageArea) {  
				props.putObjectValue("StorageArea", instanceStorageArea);
			}
		}

		if (null == instanceStorageArea){
			Property prop = props.find("StorageArea");
			if (null != prop){
				// A StorageArea explicitly set to no value blocks the class default area below.
				// Any storage policy can still supply an area.
				if (prop.getState() == PropertyState.NO_VALUE){
					isInstanceStorageAreaNull = true;
				} else {
					instanceStorageArea = getStorageAreaFromProperty(prop);
					// Creating into a storage area that is not OPEN fails here, with the display
					// name, or the id when there is none.
					if (null != instanceStorageArea && false == instanceStorageArea.get_ResourceStatus().equals(ResourceStatus.OPEN)){
						String displayName  = instanceStorageArea.getProperties().getStringValue("DisplayName");
						if (null == displayName) {
							displayName = String.valueOf(prop.getIdValue());
						}
						throw new EngineRuntimeException(ExceptionCode.CONTENT_SA_STORAGE_AREA_NOT_OPEN, new Object[] { displayName, instanceStorageArea.get_ResourceStatus() });
					}
				}
			}
		}

		Property prop = props.find("StoragePolicy");
		if (null != prop){
			if (prop.getState() == PropertyState.NO_VALUE){
				isInstanceStoragePolicyNull = true;
			} else {
				instanceStoragePolicy = getStoragePolicyFromProperty(prop);

			}
		}

		// Get Symbolic Property info for storage area
		propInfo = classInfo.getPropertyInfoNoError("StorageArea");
		if (propInfo != null) {
			RepositoryIdentity policyRepId = (RepositoryIdentity) propInfo.getDefaultValue();
			if (policyRepId != null) {
				defaultStorageAreaId = policyRepId.getObjectId();
			}
		}

		// Get symbolic property info for storage policy
		propInfo = classInfo.getPropertyInfoNoError("StoragePolicy");
		if (propInfo != null) {
			RepositoryIdentity policyRepId = (RepositoryIdentity) propInfo.getDefaultValue();
			if (policyRepId != null) {
				defaultStoragePolicyId = policyRepId.getObjectId();
			}
		}

		// No area has been chosen yet, so candidates are tried in order: the class default area,
		// then the instance policy, then the class default policy. The first one found wins.
		if (null == instanceStorageArea){
			// Start looking for a storage area to use for the object
			StorageAreaImpl saImpl = null;

			// Try default storage area
			if ((saImpl == null) && (defaultStorageAreaId != null) && (false == isInstanceStorageAreaNull)) {
				saImpl = ContentStorage.getStorageAreaNoException(getObjectStoreId(), defaultStorageAreaId);
				if (null != saImpl && false == saImpl.get_ResourceStatus().equals(ResourceStatus.OPEN)){
					String displayName  = saImpl.getProperties().getStringValue("DisplayName");
					if (null == displayName) {
						displayName = String.valueOf(defaultStorageAreaId.toString());
					}
					throw new EngineRuntimeException(ExceptionCode.CONTENT_SA_STORAGE_AREA_NOT_OPEN, new Object[] { displayName, saImpl.get_ResourceStatus() });
				}
				if (null != saImpl){
					if (logger.isDetailTraceEnabled())
						logger.traceDetail("Setting storage area to [" + saImpl.get_DisplayName() + "] using StorageArea default from ClassDefinition [" + classInfo.getSymbolicClassName() + "]");
				}
			}


			// Try instance storage policy
			if ((saImpl == null) && (instanceStoragePolicy != null)) {
				Id saId = ContentStorage.getStorageAreaId(getObjectStoreId(), instanceStoragePolicy);
				saImpl = ContentStorage.getStorageAreaNoException(getObjectStoreId(), saId);
				if (null != saImpl){
					if (logger.isDetailTraceEnabled())
						logger.traceDetail("Setting storage area to [" + saImpl.get_DisplayName() + "] using instance StoragePolicy [" + instanceStoragePolicy.get_DisplayName() + "]");
				}
			}

			// Try storage policy from ClassDefinition default
			if ((saImpl == null) && (defaultStoragePolicyId != null) && (false == isInstanceStoragePolicyNull)) {
				saImpl = ContentStorage.getStorageAreaFromPolicyIdNoException(getObjectStoreId(), defaultStoragePolicyId);
				if (null != saImpl){
					if (logger.isDetailTraceEnabled())
						logger.traceDetail("Setting storage area to [" + saImpl.get_DisplayName() + "] using StoragePolicy id [" + defaultStoragePolicyId + "] from ClassDefinition [" + classInfo.getSymbolicClassName() + "]");
				}
			}
			if (null != saImpl){
				props.putObjectValue("StorageArea", saImpl); 
			}
		}

		// if null instance storage policy, add default, regardless of storage area
		if ((instanceStoragePolicy == null) && (defaultStoragePolicyId != null) && (false == isInstanceStoragePolicyNull)) {
			logger.traceDetail("Setting storage policy from ClassDefinition default storage policy id [" + defaultStoragePolicyId + "]");
			// Try default storage policy
			StoragePolicyImpl defaultSP = ContentStorage.getStoragePolicyFromPolicyId(getObjectStoreId(), defaultStoragePolicyId);
			props.putObjectValue("StoragePolicy", defaultSP);
		}


		super.initializeNewObject(ca);
	}

	protected void checkForReadOnlyUpdate(PropertyInfo propInfo, boolean isCreate) {
		super.checkForReadOnlyUpdate(propInfo, isCreate);

		// Changes to individual content elements are checked only when the ContentElements
		// property is present on the object.
		if ("ContentElements".equals(propInfo.getSymbolicPropertyName()) && obj.getProperties().isPropertyPresent("ContentElements")) {
			checkDependentForReadOnlyUpdates(obj, "ContentElements");
		}
	}

	protected void preExecuteChange() {
		boolean hasContentElements = hasContentElements();
		// if object is pre-existing
		if (ExecuteChangeOperation.CREATE != executeChangeOp) {
			// For an existing object the stored area and location are the starting values. An
			// explicit StorageArea overrides them, and an area implied by changed content elements
			// overrides both.
			Id saId = null;
			// get internal storage location and storage area
			IndependentlyPersistableObjectImpl ipoImpl = (IndependentlyPersistableObjectImpl) obj;
			saId = ipoImpl.getInternalStorageAreaId();
			String storageLocation = ipoImpl.getInternalStorageLocation();

			// if user set the storage area explicitly, update it
			PropertiesImpl props = obj.getPropertiesImpl();
			Property prop = props.find("StorageArea");
			if (null != prop) {
				StorageAreaImpl sa = getStorageAreaFromProperty(prop);
				if (null != sa){
					saId = sa.getObjectId();
					ipoImpl.setInternalStorageAreaId(saId);
				}
			}

			// if user update the content elements of existing documents, update the storage area accordingly
			PropertyImpl ceProp = (PropertyImpl)props.find("ContentElements");   
			if(null != ceProp) {
				List cel = ceProp.getUpdateListValue();
				StorageAreaImpl correct_SA = ContentStorage.getStorageAreaForContentElements(cel);

				if(null != correct_SA && (!correct_SA.getObjectId().equals(saId))) {
					if(logger.isDetailTraceEnabled()) {
						logger.traceDetail("Updating the SA from " + saId + " to " + correct_SA.getObjectId() + " for Document " + ipoImpl.getObjectReference());
					}
					props.putObjectValue("StorageArea", correct_SA);
					saId = correct_SA.getObjectId();
					// update the StorageArea of Document
					ipoImpl.setInternalStorageAreaId(saId);
					storageAreaCorrectedInternally = true;
				}
			}
            
			// if user set the storage location explicitly, update it
			prop = props.find("StorageLocation");
			if (null != prop) {
				storageLocation = prop.getStringValue();
				if (null != storageLocation)
					ipoImpl.setInternalStorageLocation(storageLocation);
			}

			// An object with neither an area nor a location gets no content area, which is only an
			// error when it has content elements to store.
			if (null == saId && null == storageLocation){
				logger.traceDetail("Both StorageArea & StorageLocation are null for " + classInfo.getSymbolicClassName());
				if (hasContentElements && hasContentTransfers()){
					// content without a storage area cannot be stored
					throw new EngineRuntimeException(ExceptionCode.E_VALUE_NOT_SET, null, ExceptionContext.PERSIST_PROP_VALUE_NOT_SET, new Object[] { "StorageArea" }); 
				}
			} else {
				// get the ContentArea object for this object
				try {  
					contentArea = ContentStorage.getContentArea(getObjectStoreId(), saId, storageLocation);
				} catch (EngineRuntimeException e){
					// A delete of an object without content elements tolerates a failed content
					// area lookup, and contentArea then stays null.
					if (!hasContentElements && executeChangeOp == ExecuteChangeOperation.DELETE)
						// if user is deleting the doc w/o knowledge of content, we can let this fail
						{}
					else if (e.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND) {
						throw new EngineRuntimeException(ExceptionCode.CONTENT_SA_UNKNOWN_STORAGE_AREA, 
								new Object[] { saId }, 
								ExceptionContext.CONTENT_STORAGE_AREA_NOT_FOUND, new Object[] {saId, storageLocation});
					} else
						throw e;
				}
			}
		}
		else {
			if (executeChangeOp == ExecuteChangeOperation.CREATE) {
				this.establishDateCreatedProperty(null);
			}

			// if there's content to add, get the ContentArea object for this object
			if (hasContentElements) {
				contentArea = ContentStorage.getContentArea(getObjectStoreId(), obj);
			}
		}

		// Do content pre-processing for insert or update
		if (executeChangeOp != ExecuteChangeOperation.DELETE) {
			// If this is a move content action, determine if the old content
			// can be deleted from the old SA.
			if (curPendingAction instanceof MoveContent && hasContentElements) {
				checkIfContentCanBeDeleted();
			}
			preprocessProps();
			
			// taking federated ownership requires a lockdown check
			if (curPendingAction instanceof TakeFederatedOwnership) {
				checkLockdown();
			}
		} else {
			if (hasContentElements) {
				checkIfContentCanBeDeleted();
			}
			getContentElementsForDelete();
		}
		
		// The base pre-execution runs after content preprocessing, so properties such as
		// ContentSize and MimeType set above are included.
		super.preExecuteChange();
		
		// The lockdown notification is added after the base statements, and its statement count
		// joins contentLengthStmtCount.
		if (curPendingAction instanceof TakeFederatedOwnership && isLockdownCapable()) {
			// block to pass lockdown notification down to content area
			int oldCount = stmtList.size();
			contentArea.lockdownNotification(stmtList, (IndependentlyPersistableObjectImpl) obj, classInfo.getClassId());
			contentLengthStmtCount += (stmtList.size() - oldCount);
		}         
		
	}

	protected void postExecuteChange() {
		// Content areas append statements to stmtList while the object is prepared. Each such
		// append adds to contentLengthStmtCount, and exactly that many results are consumed here,
		// in order, before the base class reads its own.
		while (contentLengthStmtCount > 0) {
			stmtList.checkNextResult();
			contentLengthStmtCount--;
		}
		super.postExecuteChange();
		ContentStorage.closeContentTransferStreams();
	}

	/**
	 * addOrDeleteElements must run before bindContentProperties, because a MoveContent sets
	 * contentMoved and moveContentUpdate there, and bindContentProperties chooses its bindings
	 * from those two fields.
	 */
	private void buildInsertOrUpdateStatements(DBStatementUpdateOrInsert sql) {
		// Add or delete elements first, then bind the content properties.
		addOrDeleteElements();
		bindContentProperties(sql);
	}

	protected void buildInsertStatements(DBStatementInsert sql) {
		super.buildInsertStatements(sql);
		buildInsertOrUpdateStatements(sql);
	}

	protected void buildUpdateStatements(DBStatementUpdate sql) {
		super.buildUpdateStatements(sql);
		buildInsertOrUpdateStatements(sql);
	}

	protected void buildDeleteStatements(DBStatementDelete sql) {
		super.buildDeleteStatements(sql);
		// also delete the content elements of the object
		addOrDeleteElements();
	}

	protected void confirmInsert() {
		super.confirmInsert();
		confirmAddOrDeleteElements();
	}

	protected void confirmDelete() {
		super.confirmDelete();
		confirmAddOrDeleteElements();
	}

	protected void confirmUpdate() {
		super.confirmUpdate();
		confirmAddOrDeleteElements();
	}

	protected void setNonPropShadowColumns(DBStatementInsert sql) {
		super.setNonPropShadowColumns(sql);
	}

	protected void prepareChanges(int protectionLevel, boolean refresh) {

		// Reset the per-operation content state.
		contentInfoUpdate = new ContentInfoUpdate();
		// Per-operation content state is cleared before anything is prepared, because
		// encodeElement and preprocessProps only add to these counters and lists.
		contentElementsPresent = Factory.StringList.createList();    
		totalTransferSize = 0;
		transferElementCount = 0;
		elementStmtCount = 0;
		contentLengthStmtCount = 0;
		contentChanged = false;
		contentRefOrFederatedPresent = false;
		contentElements = null;
		contentElementUpdateList = null;
		referralBlob = null;

		// ContentType defaults must be filled in first so that the MimeType taken from the first
		// element can use a defaulted type.
		establishContentTransfersMimeType();
		setMimeTypeFromFirstContentElement();
		
		super.prepareChanges(protectionLevel, refresh);
	}

	/**
	 * A fetched StorageArea value is used directly. Otherwise the area is looked up by id and may
	 * be null.
	 */
	protected StorageAreaImpl getStorageAreaFromProperty(Property saProp){
		StorageAreaImpl sa = null;		
		if (PropertyState.VALUE.equals(saProp.getState())){
			sa = (StorageAreaImpl) saProp.getObjectValue();
		} else {
			sa =  ContentStorage.getStorageAreaNoException(getObjectStoreId(), saProp.getIdValue());
		}
		return sa;
	}

	protected StoragePolicyImpl getStoragePolicyFromProperty(Property spProp){
		StoragePolicyImpl sp = null;		
		if (PropertyState.VALUE.equals(spProp.getState())){
			sp = (StoragePolicyImpl) spProp.getObjectValue();
		} else {
			sp =  ContentStorage.getStoragePolicyFromPolicyIdNoException(getObjectStoreId(), spProp.getIdValue());
		}
		return sp;
	}

	private void preprocessProps() {
		totalTransferSize = 0;
		transferElementCount = 0;

		// Check to see if the ContentElement list has been modified.
		PropertyImpl contentElemsProp = (PropertyImpl) obj.getDirtyProperty("ContentElements");
		if (null != contentElemsProp) {
			contentElements = contentElemsProp.getDependentObjectListValue();  
			contentElementUpdateList = contentElemsProp.getUpdateListValue();
			if (null != contentElementUpdateList) {
				contentChanged = true;
			}
		}

		Properties props = obj.getProperties();
		IndependentlyPersistableObjectImpl indObj = (IndependentlyPersistableObjectImpl) obj;
		int nextContentUniqueId = 0;
		// A new object starts numbering elements at 0. An existing one continues from its stored
		// next unique id.
		if (ExecuteChangeOperation.CREATE != executeChangeOp) {
			nextContentUniqueId = indObj.getInternalNextContentUniqueId();
		}
		// If the content elements have changed, tell the storage area about it.

		if (contentChanged){
			boolean haveContentElements = false;
			if ((null != contentElements) && (contentElements.size() > 0)){
				// Every ContentTransfer in the list must agree on the federated flag. The first
				// one sets the expected value and any mismatch fails.
				Boolean isFederatedContent = null;
				int numContentTransfers = 0;
				Iterator iter = contentElements.iterator();
				while (iter.hasNext()) {
					ContentElementImpl elem = (ContentElementImpl) iter.next();

					// Determine the element sequence number and ContentElementInfo.
					nextContentUniqueId = encodeElement(elem, nextContentUniqueId);

					// Track state of the actual federated bit if possible and look for mixed usage.
					boolean federated = null != elem.getInternalMembers().get("internal-federated");
					if (elem instanceof ContentTransfer) {
						numContentTransfers++;
						if (null == isFederatedContent) {
							isFederatedContent = federated;
						} else {
							if (federated != isFederatedContent.booleanValue())
								throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_MIXED_FEDERATED_CONTENT);
						}
					}
				}

				// if federated, we'll collect urls and get referral.
				if (null != isFederatedContent && true == isFederatedContent.booleanValue()) {
					// validate our SA type
					if (false == (contentArea instanceof FixedContentArea)) {
						throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_FEDERATED_REQUIRES_FIXED_SA, contentArea.getStorageAreaId());
					}

					FixedContentArea fxca = (FixedContentArea) contentArea;

					// validate we have acceptable security
					if (!CallState.getCallContext().isSecurityCheckingDisabled())
						throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null, ExceptionContext.CONTENT_CA_CREATE_FEDERATED_NOT_ALLOWED, new Object[]{ contentArea.getStorageAreaId () });

					// urls and seqNumbers are parallel arrays. Entry i holds the Content value and
					// the sequence number of the i-th ContentTransfer.
					String[] urls = new String[numContentTransfers];
					int[] seqNumbers = new int[numContentTransfers];
					int offset = 0;

					iter = contentElements.iterator();
					while (iter.hasNext()) {
						Object element = iter.next();
						if (element instanceof ContentTransferImpl) {
							ContentTransferImpl ct = (ContentTransferImpl) element;
							// the Content value holds the url
							urls[offset] = ct.getProperties().getStringValue(CONTENT);
							seqNumbers[offset] = ((ContentTransfer)ct).get_ElementSequenceNumber();
							offset++;
						}
					}

					referralBlob = fxca.getReferralBlob(obj.getObjectId(), seqNumbers, urls);

				} else {
					// When any content reference or federated element is present, the total size
					// cannot be known and is recorded as -1.
					if (true == contentRefOrFederatedPresent) {
						props.putValue("ContentSize", -1D);
					} else {
						props.putValue("ContentSize", totalTransferSize);
					}
				}

				// if contentInfoUpdate has data we know we had content
				haveContentElements = contentInfoUpdate.hasUpdates();
			}

			if (false == haveContentElements) {
				logger.traceDetail("No content elements, clearing content size and mime type");
				props.putValue("ContentSize", (Double) null);
				props.putValue("MimeType", (String) null);
			} else {

				if (BaseContentArea.legacySAPolicy) {
					contentArea.verifyContentCreation(transferElementCount, (long) totalTransferSize);
				}
			}
		}

		// notify storage system of checkin - applies even if no content added
		if (isCheckinAction()) {
			notifyCheckin();
		} else {
		// this handles UPDATES.  IF we have a retention change and a path to FixedStorage,
		// notify it of the change
			notifyAlterRetention(indObj);
		}
		// The advanced unique id is written back even when no element was new, and
		// bindContentProperties persists it as next_content_unique_id.
		indObj.setInternalNextContentUniqueId(nextContentUniqueId);
		
		if (contentChanged || curPendingAction instanceof MoveContent) {

			// The access date is only stamped when the recorded level read here is anything other
			// than -1.
			int contentAccessRecordingLevel = getGCDObjectStore().getIntegerValue(GCDAttributeId.CONTENT_ACCESSS_RECORDING_LEVEL, 0, -1);
			if (contentAccessRecordingLevel!= -1)
			{
				props.putValue("DateContentLastAccessed", new Date());
			}
		}
		
	}

	/**
	 * Encode values to pass into file store.  This method has the side effect of updating several information members.
	 * 
	 * @param elem Content element being encoded.
	 */
	private int encodeElement(ContentElementImpl elem, int nextContentUniqueId) {
		// We need to make sure each element has an appropriate sequence number
		PropertiesImpl elemProps = elem.getPropertiesImpl();

		// Existing elements keep their stored ElementSequenceNumber; new ones take the next unique
		// id, which then advances. With nextContentUniqueId 3, an existing element numbered 1
		// stays 1 and returns 3, and a new element gets 3 and returns 4.
		boolean incrementSeqNo = false;
		int elemSeqNo = -1;
		Property prop = elemProps.find("ElementSequenceNumber");
		if ((null != prop) && (false == elem.isNew())) {
			elemSeqNo = prop.getInteger32Value();
		} else {
			elemSeqNo = nextContentUniqueId;
			incrementSeqNo = true;
		}

		// Make sure the element has the correct sequence number
		elemProps.putValue("ElementSequenceNumber", elemSeqNo);

		// Clear system owned property dirty flags
		((PropertyImpl) elemProps.get("ElementSequenceNumber")).setDirty(false);

		String fullRetrievalNameForCT = null;
		ContentElementInfo cei;
		boolean isContentTransfer = false;

		// PUBLIC API CHECK: Is the new content element a ContentTransfer object?
		if (elem instanceof ContentTransfer) {
			// Content element is a ContentTransfer object
			// Delete size property for later recomputation
			elemProps.removeFromCache("ContentSize");
			isContentTransfer = true;

			transferElementCount++;

			// This runs after ElementSequenceNumber has been written above, so a missing
			// RetrievalName can be generated from that number.
			fullRetrievalNameForCT = establishContentTransferRetrievalName(elem);

			Property contentProp = elem.getDirtyPropertyWithValueSet(CONTENT);
			if (null != contentProp) {
				// We have data content which needs to be stored into the
				// storage area
				int stmtSize = stmtList.size();
				cei = ContentStorage.getContentElementInfo(stmtList, getObjectStoreId(), contentArea, obj, (ContentTransfer) elem);

				cei.setContentTransferInternals((ContentTransferImpl)elem);

				// count the statements added for storing the content
				contentLengthStmtCount += (stmtList.size() - stmtSize);
			} else {
				// Content is required for a new content transfer
				if (elem.isNew()) {
					// A new ContentTransfer must have Content. An existing one without new Content
					// keeps its stored info.
					throw new EngineRuntimeException(ExceptionCode.E_REQUIRED_VALUE_ABSENT, null, ExceptionContext.E_REQUIRED_PROPERTY_ABSENT, new Object[] { CONTENT });
				}
				cei = ContentElementInfo.fromContentElement(elem);
			}

			if(cei.isFederated()) {
				contentRefOrFederatedPresent = true;
			} else {
				// record the element size and accumulate the total size
				long size = cei.getContentSize();
				elemProps.putValue("ContentSize", new Double(size));
				((PropertyImpl) elemProps.get("ContentSize")).setDirty(false);
				totalTransferSize += size;
			}
		} else {
			/*
			 * JUST a normal ContentElement  - it better be a ContentReference
			 * but doesn't have to be - that is group determination
			 */
			cei = ContentElementInfo.fromContentElement(elem);
			contentRefOrFederatedPresent = true;
		}

		// the content type is required
		Property prop2 = elem.getPropertyWithValueSet("ContentType");
		if (null != prop2) {
			String componentType = prop2.getStringValue();
			String retrievalOrLocation = null;

			if (isContentTransfer) {
				if (fullRetrievalNameForCT != null) {
					// Both separator styles are stripped whatever the platform, because File only
					// splits on the local one. "C:\docs\a.txt" and "/docs/a.txt" both become
					// "a.txt".
					File path = new File(fullRetrievalNameForCT);
					String retrievalName = path.getName();
					if (retrievalName.lastIndexOf(SEPARATOR_UNIX) != -1)
						retrievalName = retrievalName.substring(retrievalName.lastIndexOf(SEPARATOR_UNIX) + 1);
					if (retrievalName.lastIndexOf(SEPARATOR_WINDOWS) != -1)
						retrievalName = retrievalName.substring(retrievalName.lastIndexOf(SEPARATOR_WINDOWS) + 1);
					retrievalOrLocation = retrievalName;

					//Save only Actual retrieval name.
					elem.getProperties().putValue("RetrievalName", retrievalName);
				}
			} else {
				prop2 = elem.getPropertyWithValueSet("ContentLocation");
				// A content reference must have a ContentLocation, and that value is recorded in
				// place of a retrieval name.
				if (!(null != prop2)) {
					throw new EngineRuntimeException(ExceptionCode.E_REQUIRED_VALUE_ABSENT, null, ExceptionContext.E_REQUIRED_PROPERTY_ABSENT, new Object[] { "ContentLocation" });
				}
				retrievalOrLocation = prop2.getStringValue();
			}

			contentInfoUpdate.addContentElement(cei, componentType, retrievalOrLocation);
			contentElementsPresent.add(componentType);
		} else {
			// Every element needs a ContentType. Without it the whole change fails.
			throw new EngineRuntimeException(ExceptionCode.E_REQUIRED_VALUE_ABSENT, null, ExceptionContext.E_REQUIRED_PROPERTY_ABSENT, new Object[] { "ContentType" });
		}

		if (incrementSeqNo) {
			return ++nextContentUniqueId;
		}
		
		return nextContentUniqueId;
	}

	/**
	 * Notifies the content area of a checkin of the object.
	 */
	private void notifyCheckin() {
		// check for retention metadata
		PropertyImpl contentElemsProp = (PropertyImpl) obj.getProperty("ContentElements");
		if (null != contentElemsProp) {
			contentElements = contentElemsProp.getDependentObjectListValue();  

			// if we truly have elements and an SA, check for retention validity
			if ((contentElements.size() > 0) && (null != contentArea)) {
				// The retention period starts from the area's retention mode and may be replaced
				// below by the area's own period, or set to 0.
				Date defaultedRetentionDate = null;
				
				// default period for the area's retention mode
				long retentionPeriod = RetentionHelper.retentionModeToPeriod(contentArea.getRetentionMode());

				if (obj instanceof DocumentImpl) {
					int st = RetentionHelper.queryDefaultDateFromClass(obj, classInfo, getObjectStoreId());
					// for states 2 and 4 the period of the storage area is not used
					if ((st != 2) && (st != 4)) {
						// copy the retention time info from the config of the content area to the internal attributes
						retentionPeriod = contentArea.getRetentionPeriod();
						if (RetentionHelper.isValidRetentionPeriod(retentionPeriod)) {
							long retentionTime = contentArea.getRetentionTime();
							// A negative retention time is rejected and the period becomes 0. A
							// time of 0 keeps the period but sets no legacy retention date.
							if (retentionTime >= 0) {
								if (retentionTime > 0) {
									Date retentionDate = new Date(retentionTime);
									obj.getProperties().putValue("@LEGACY.RETENTION.DATE", retentionDate);
									if (logger.isDetailTraceEnabled())
										logger.traceDetail("notifyCheckin: [legacy mode] set document retention date to " + retentionDate + ", based on legacy retention period " + retentionPeriod + " (internal property " + "@LEGACY.RETENTION.DATE" + ")");
								}
							}
							else {
								logger.warn("the computed legacy retention time (" + retentionTime + ") is invalid, it will be ignored and 0 will be used, retentionPeriod=" + retentionPeriod);
								retentionPeriod = 0;
							}
						} else {
							// If the area's period is not valid, the mode's period is only kept
							// when the object store passes the retention license check. Otherwise
							// it is 0.
							long traceRetentionPeriod = retentionPeriod;
							if (RetentionHelper.validRetentionLicense(getObjectStoreId())){
								retentionPeriod = RetentionHelper.retentionModeToPeriod(contentArea.getRetentionMode());
							} else {
								retentionPeriod = 0;
							}
							if (logger.isDetailTraceEnabled())
								logger.traceDetail("no value is supplied for CmRetentionDate, and the area retention period (" + traceRetentionPeriod + ")" +							        
										" cannot supply the default, changing period to " + retentionPeriod);							
						}
					} else if (st == 4) {
						// the class supplies a default retention date
						defaultedRetentionDate = RetentionHelper.getDefaultDateFromClass(obj, classInfo, getObjectStoreId());
						if (logger.isDetailTraceEnabled())
							logger.traceDetail("defaulted retention date for checkinNotification: " + defaultedRetentionDate);
					}
				}

				if (contentArea.needsCheckinNotification()) {
					// There may be an optional class Retention date to be properly handled by areas
					if (null != defaultedRetentionDate){
						obj.getProperties().putValue("@DEFAULTED.RETENTION.DATE", defaultedRetentionDate);
					}
					int oldCount = stmtList.size();
					contentArea.checkinNotification(stmtList, obj, false, retentionPeriod, null);
					contentLengthStmtCount += (stmtList.size() - oldCount);

					// take the referral blob of fixed content areas, but don't overwrite one already set
					if (contentArea instanceof FixedContentArea && null == referralBlob) {
						IndependentlyPersistableObjectImpl indObj = (IndependentlyPersistableObjectImpl) obj;
						referralBlob = indObj.getInternalReferralBlob(); 
					}
				}
			}
		}
	}

	/**
	 * Communicates a changed CmRetentionDate to a fixed storage area in strict mode.
	 * 
	 * @param indObj is the object being handled.
	 */
	private void notifyAlterRetention(IndependentlyPersistableObjectImpl indObj) {		
		// Only documents that are not reservations, stored in a fixed content area in strict mode,
		// are told about a changed retention date.
		if (RetentionHelper.isDocumentObject(obj) && 
				!obj.isReservation() && 
				contentArea instanceof FixedContentArea && RetentionHelper.isStrictMode(contentArea)) {
			String cmRDName = RetentionHelper.getCmRetentionDateName();
			PropertyImpl cmRDProp = (PropertyImpl)obj.getDirtyProperty(cmRDName);
			if (null != cmRDProp) {
				Date cmRD = cmRDProp.getDateTimeValue();
				// The old retention date comes from the preloaded object, so the area receives
				// both the previous and the new value.
				Date previousCmRD = preloadedObject.getProperties().getDateTimeValue(cmRDName);
				if (logger.isDetailTraceEnabled()) {
					logger.traceDetail ("CmRD=" + (cmRD == null ? "null" : cmRD.toGMTString()));
					logger.traceDetail ("previousCmRD=" + (previousCmRD == null ? "null" : previousCmRD.toGMTString()));
				}
				byte[] contentReferralBlob = indObj.getInternalReferralBlob();
				FixedContentArea fxa = (FixedContentArea) contentArea;
				int stmtCount = fxa.alterRetention(stmtList, obj.getObjectId(), classInfo.getClassId(), previousCmRD, cmRD, contentReferralBlob);
				
				if (logger.isDetailTraceEnabled())
					logger.traceDetail ("alterRetention added " + stmtCount + " statements to the list");
				contentLengthStmtCount += stmtCount;
			}
		}
	}

	/**
	 * Adds properties shadow columns to list of statements to be executed for
	 * insert or update operations.
	 * 
	 * @param sql statement to bind the values to.
	 */
	private void bindContentProperties(DBStatementUpdateOrInsert sql) {
		// A move binds the moved content info first. The plain content info is then skipped below,
		// so the two are never bound twice.
		if (contentMoved) {
			//Binding info for MovedContentInfo
			ContentInfoUpdate  ciu = moveContentUpdate.getContentInfoUpdate();
			ciu.applyUpdates(sql, true);

			//Binding info for MoveContentUpdate
			moveContentUpdate.applyUpdates(sql);
		}
		if (contentChanged) {
			// Binding info for ContentInfo  
			if (false == contentMoved) {
				contentInfoUpdate.applyUpdates(sql, false);
				// update ContentElementsPresent in the property cache
				obj.getProperties().removeFromCache("ContentElementsPresent");
				obj.getProperties().putValue("ContentElementsPresent", contentElementsPresent );
				PropertyImpl cepProp = (PropertyImpl) obj.getProperties().get("ContentElementsPresent");
				cepProp.setPropertyAccess((byte) 1);
			}

			if (null != referralBlob) {
				sql.addInsertOrUpdateValue("content_referral_blob", referralBlob);
				if (logger.isDetailTraceEnabled()) {
					if (BaseContentArea.isPendingMigrationReferral(referralBlob)) {
						logger.traceDetail("Updated SQL stmtList with pending referral for content_referral_blob column of objectId=" + obj.getObjectId());
					} else {
						logger.traceDetail("Updated SQL stmtList with referral of length " + referralBlob.length + " for content_referral_blob column of objectId=" + obj.getObjectId());
					}
				}
			}
		} else { 
			// a checkin without content changes may still have a referral
			if (isCheckinAction()) {
				if (null != referralBlob) {
					sql.addInsertOrUpdateValue("content_referral_blob", referralBlob);
					if (logger.isDetailTraceEnabled()) {
						if (BaseContentArea.isPendingMigrationReferral(referralBlob)) {
							logger.traceDetail("Updated SQL stmtList with pending referral for content_referral_blob column of objectId=" + obj.getObjectId() 
									+ " when checkin is done without adding or changing the content.");
						} else {
							logger.traceDetail("Updated SQL stmtList with referral of length " + referralBlob.length + " for content_referral_blob column of objectId=" + obj.getObjectId()
									+ " when checkin is done without adding or changing the content.");
						}
					}
				}				
			}
		}
        
		IndependentlyPersistableObjectImpl indObj = (IndependentlyPersistableObjectImpl) obj;
		sql.addInsertOrUpdateValue("next_content_unique_id", indObj.getInternalNextContentUniqueId());
	}

	/**
	 * Consumes the results of the statements added for the element changes.
	 */
	private void confirmAddOrDeleteElements() {

		// On delete the results are read and discarded. For insert and update each result is
		// checked.
		if (executeChangeOp == ExecuteChangeOperation.DELETE) {
			for (int i = 0; i < elementStmtCount; i++)
				stmtList.getNextResult(); // return value is ignored
		} else {
			for (int i = 0; i < elementStmtCount; i++)
				stmtList.checkNextResult();
		}
	}

	/**
	 * add or delete responsible for maintaining the file store
	 */
	private void addOrDeleteElements() {
		int oldCount = stmtList.size();

		if (executeChangeOp == ExecuteChangeOperation.DELETE) {
			long totalSize = 0;
			PropertiesImpl props = obj.getPropertiesImpl();
			Property prop = props.find("ContentSize");
			if (null != prop) {
				Double totalSizeDbl = prop.getFloat64Value();
				if (null != totalSizeDbl) {
					totalSize = totalSizeDbl.longValue();
				}
			}

			// A fixed content area is always asked to delete, even without content elements, and
			// then receives a null element list.
			if (null != contentArea && (hasContentElements() || (contentArea instanceof FixedContentArea))) {
				// Find out if delete is part of a propagated delete process
				boolean propagatedDelete = false;
				// Check for @PROPAGATEDDELETE property
				if (CallState.getCallContext().isSecurityCheckingDisabled()){
					prop = props.find("@PROPAGATEDDELETE");
					if (null != prop) {
						String val = prop.getStringValue();
						if (0 == val.compareTo("y")) {
							propagatedDelete = true;
						}
					}
				}

				contentArea.deleteAllContent(stmtList, (IndependentlyPersistableObjectImpl) obj, classInfo.getClassId(),
						// without content elements in a fixed area the element list is not needed
						(!hasContentElements() && contentArea instanceof FixedContentArea) ? null : (ContentElementList) obj.getProperties().getDependentObjectListValue("ContentElements"), 
								null, propagatedDelete, false);
			}

			if (PCH.isRunning) {
				if (null != contentElements) {
					Event pchActionCounter = PCH.lookupEventByObjectStore(getOSCache().getObjectStoreName(), "ContentElement", "Deletes");
					pchActionCounter.recordEvent(contentElements.size());
				}
			}
		} else {
			if (curPendingAction instanceof MoveContent) {
				if (null != ((MoveContent) curPendingAction).getMoveAllVersions() && ((MoveContent) curPendingAction).getMoveAllVersions().booleanValue() && obj instanceof Versionable) {
					// user wants to move the entire series
					boolean isDisabled = CallState.getCallContext().setSecurityCheckingDisabled(true);
					IndependentObjectSet vers;
					try {
						PropertyImpl pi = ((PropertyImpl) ((IndependentlyPersistableObjectImpl) obj).fetchProperty(
								"Versions", MoveContentHandler.filterForMove()));
						vers = pi.getIndependentObjectSetValue();
					} finally {
						CallState.getCallContext().setSecurityCheckingDisabled(isDisabled);
					}
					MoveContentHandler.finishMoveContentVersionSeries(getDBContext(), getObjectStoreId(), vers, (MoveContent)curPendingAction, obj.getObjectId(), true);                    
				} else {
					MoveContentUpdate mcUpdate =  MoveContentHandler.finishMoveContent(stmtList, getObjectStoreId(), obj, classInfo, contentArea, (MoveContent) curPendingAction, false);
					// A null result means nothing was moved, and contentMoved stays false.
					if (mcUpdate != null) {
						contentMoved = true;
						moveContentUpdate = mcUpdate;
					}
				}
			} else if (null != contentElementUpdateList) {
				Iterator iter = contentElementUpdateList.iterator();
				while (iter.hasNext()) {
					ListUpdate lu = (ListUpdate) iter.next();
					ContentElementImpl elem =  (ContentElementImpl) lu.getObject();
					if (elem instanceof ContentTransfer) {
						ContentTransferImpl ct = (ContentTransferImpl)elem;
						// action 2 is a delete
						if (2 == lu.getAction()){
							checkIfContentCanBeDeleted();
							deleteContentTransfer(ct);
						} else {
							// validate properties
							validateContentElementProps(ct, getContentTransferClassInfo());
							// Only new transfers that have a positive ContentSize get the
							// RetrievalName length check.
							if (ct.isNew() && ct.getProperties().isPropertyPresent("ContentSize") && ct.get_ContentSize().longValue() > 0L)
								saveNewContentTransfer(contentArea, ct);
						}
					} else {
						// validate properties
						if (2 != lu.getAction()){
							validateContentElementProps(elem, getContentReferenceClassInfo());
						}
					}
					updatePCHCounter(lu.getAction());
				}
			}
		}

		// elementStmtCount is the number of statements added in this method, and
		// confirmAddOrDeleteElements consumes exactly that many results.
		elementStmtCount = stmtList.size() - oldCount;
	}


	private void validateContentElementProps(ContentElementImpl ce, ClassInfo ceci) {
		PropertiesImpl props = ce.getPropertiesImpl();
		Iterator it = props.iterator();
		while (it.hasNext()) {
			PropertyImpl p = (PropertyImpl) it.next();
			// Only properties the caller changed and set to a value are validated. Names unknown
			// to the class are skipped.
			if ((p.isDirty()) && (PropertyState.NO_VALUE != p.getState())) {

				PropertyInfo pi = ceci.getPropertyInfoNoError(p.getPropertyName());
				if (null != pi) {
					validatePropertyValue(pi, p.getInstanceValue());
				}
			}
		}
	}

	private void checkRetrievalNameLength(String fileName){
		int length = 0;
		// A null file name counts as length 0. A name of 256 characters fails with the limit 255
		// and the actual length.
		if (null != fileName)
			length = fileName.length();

		if (length > 255)
			throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null, ExceptionContext.PERSIST_RETRIEVAL_NAME_MAX_LENGTH_EXCEEDED, new Object[]{255, length});
	}

	private void saveNewContentTransfer(BaseContentArea ca, ContentTransfer ct) {
		// PUBLIC API CHECK: Does the new content element have a valid RetrievalName value specified?
		String retrievalName = null;
		Property prop = ((PropertiesImpl)ct.getProperties()).find("RetrievalName");
		if (prop != null) { 
			retrievalName = prop.getStringValue();
			// PUBLIC API CHECK: Does the RetrievalName value have a valid length (i.e. <= 255)?
			checkRetrievalNameLength(retrievalName);
		} 
	}

	private void deleteContentTransfer(ContentTransferImpl ct) {
		contentArea.delete(stmtList, obj.getObjectId(), classInfo.getClassId(), ContentOperations.isUpgradedObject(obj), ContentElementInfo.fromContentElement(ct), ct.get_RetrievalName());
	}


	/**
	 * This method is invoked to set all of the content elements so that when we
	 * build SQL statements as part of a delete, we can pass the ContentInfo
	 * objects into the ContentArea for each of the elements so that they can be
	 * deleted
	 */
	private void getContentElementsForDelete() {

		PropertyImpl contentElemsProp = (PropertyImpl) obj.getPropertyWithValueSet("ContentElements");
		if (null != contentElemsProp) {
			contentElements = contentElemsProp.getDependentObjectListValue();
		}
	}

	/**
	 * @return <code>true</code> if the object has at least one content element.
	 */
	private boolean hasContentElements() {
		// This is true only when ContentElements has a value set and the list holds at least one
		// element.
		boolean result = true;
		Collection contentElems = null;
		PropertyImpl contentElemsProp = (PropertyImpl) obj.getPropertyWithValueSet("ContentElements");
		if (null != contentElemsProp) {
			contentElems = contentElemsProp.getDependentObjectListValue();
		}

		if ((null == contentElems) || (contentElems.size() == 0)) {
			result = false;
		}
		return result;
	}
	
	private boolean hasContentTransfers() {
		Collection contentElems = null;
		PropertyImpl contentElemsProp = (PropertyImpl) obj.getPropertyWithValueSet("ContentElements");
		if (null != contentElemsProp) {
			contentElems = contentElemsProp.getDependentObjectListValue();
		}
		
		if ((null != contentElems) && (contentElems.size() > 0)) {
			Iterator tI = contentElems.iterator();
			while (tI.hasNext()) {
				Object o = tI.next();
				if (o instanceof ContentTransferImpl ) {
					return true;
				}
			}
		}
		return false;
	}

	private void checkIfContentCanBeDeleted()
	{
		// Without a content area there is nothing to check, and the delete or move proceeds.
		if (null != contentArea) {
			if (!contentArea.isDeleteAllowed())
				throw new EngineRuntimeException(ExceptionCode.CONTENT_SA_DELETES_NOT_ALLOWED);

			// A failed delete probe is reported as an unsupported federated operation.
			if (false == contentArea.testOperationSuccess(obj, BaseContentArea.DELETE_OPERATION)) {
				throw new EngineRuntimeException(ExceptionCode.PERSIST_UNSUPPORTED_FEDERATED_OP, "delete or move content");
			}
		}
	}

	private void updatePCHCounter(int action) {
		if (PCH.isRunning) {
			String actionName = null;

			// list update actions: 0 add, 2 delete, 1 move
			if (action == 0)
				actionName = "Inserts";
			else if (action == 2)
				actionName = "Deletes";
			else if (action == 1)
				actionName = "Moves";

			// Unknown action codes are not counted.
			if (actionName != null) {
				Event pchActionCounter = PCH.lookupEventByObjectStore(getOSCache().getObjectStoreName(), "ContentElement", actionName);
				pchActionCounter.recordEvent();
			}
		}
	}

	private void establishContentTransfersMimeType() {
		Property contentElemsProp = obj.getDirtyPropertyWithValueSet("ContentElements");
		if (null != contentElemsProp) {
			DependentObjectList contentElems = contentElemsProp.getDependentObjectListValue();
			Iterator it = contentElems.iterator();
			while (it.hasNext()) {
				ContentElementImpl contentElem = (ContentElementImpl) it.next();
				// Only new ContentTransfers without a ContentType get a default. Existing elements
				// are left as they are.
				if (contentElem instanceof ContentTransfer && contentElem.isNew()) {
					Property contentTypeProp = contentElem.getPropertyWithValueSet("ContentType");
					if (null == contentTypeProp) {
						String mimeType = "application/octet-stream";
						Property retrievalNameProp = contentElem.getPropertyWithValueSet("RetrievalName");
						if (null != retrievalNameProp) {
							String retrievalName = retrievalNameProp.getStringValue();
							// derive the mime type from the file extension
							int lastDotPos = retrievalName.lastIndexOf('.');
							// The text after the last dot is the extension, so "report.final.pdf"
							// gives "pdf". A name without a dot keeps "application/octet-stream".
							if (lastDotPos != -1) {
								String fileExt = retrievalName.substring(lastDotPos+1);
								mimeType = MimeTypeToFileExtMap.getMimeTypeFromFileExt(fileExt);
							}
						}

						// A derived MIME type longer than 96 characters is rejected before it is
						// stored.
						if(mimeType.length()>96)
						{
							throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null, ExceptionContext.PERSIST_MIME_TYPE_TOO_LONG, new Object[] {mimeType,96});
						}                        

						contentElem.getProperties().putValue("ContentType", mimeType);
					}
				}
			}
		}
	}

	private String establishContentTransferRetrievalName(ContentElementImpl ct) {
		String retrievalName = null;
		boolean bEmptyValue = true;
		// PUBLIC API CHECK: Is the RetrievalName property set for the content transfer object in question?
		Property retrievalNameProp = ct.getPropertyWithValueSet("RetrievalName");
		// PUBLIC API CHECK: Is the RetrievalName property not getting set to null or empty string?
		if (null != retrievalNameProp) {
			retrievalName = retrievalNameProp.getStringValue();
			if (null != retrievalName) {
				if (retrievalName.length() > 0){
					bEmptyValue = false;
				}
			}
		}
		// A missing or empty RetrievalName is generated as "file" plus the sequence number plus
		// the mapped extension, for example "file3" followed by "." and the extension. With no
		// mapped extension the name is just "file3".
		if (true == bEmptyValue){
			Property contentTypeProp = ct.getPropertyWithValueSet("ContentType");
			Property esnProp = ct.getPropertyWithValueSet("ElementSequenceNumber");
			// Generating a name needs both ContentType and ElementSequenceNumber. Without them the
			// RetrievalName is reported as not set.
			if ((null == contentTypeProp) || 
					(null == esnProp)) {    
				throw new EngineRuntimeException(ExceptionCode.E_VALUE_NOT_SET, null, ExceptionContext.PERSIST_PROP_VALUE_NOT_SET, new Object[] { "RetrievalName" });
			}

			String mimeType = contentTypeProp.getStringValue();
			String fileExt = MimeTypeToFileExtMap.getFileExtFromMimeType(mimeType);
			fileExt = (null != fileExt) ? "." + fileExt : "";

			retrievalName = "file" + esnProp.getInteger32Value() + fileExt;
			// set element retrieval name property.
			ct.getProperties().putValue("RetrievalName", retrievalName);
		}
		// validate the retrieval name against the ContentTransfer class definition
		validatePropertyValue(this.getContentTransferClassInfo().getPropertyInfo("RetrievalName"), retrievalName);
		return retrievalName;
	}

	private void setMimeTypeFromFirstContentElement(){
		// The MimeType default only applies on create, or on an update of a reservation, and only
		// when the caller left MimeType unset.
		if ((executeChangeOp == ExecuteChangeOperation.CREATE) || ((executeChangeOp == ExecuteChangeOperation.UPDATE) && obj.isReservation())) {
			// if MimeType is not provided, default to the first content element's type
			Property mimeTypeProp = obj.getPropertyWithValueSet("MimeType");
			if (null == mimeTypeProp) {
				Property contentElemsProp = obj.getPropertyWithValueSet("ContentElements");
				if (null != contentElemsProp) {
					DependentObjectList contentElems = contentElemsProp.getDependentObjectListValue();
					if (contentElems.size() > 0) {
						ContentElementImpl firstContentElem = (ContentElementImpl) contentElems.iterator().next();
						Property contentTypeProp = firstContentElem.getPropertyWithValueSet("ContentType");
						if (null != contentTypeProp) {
							String mimeType = contentTypeProp.getStringValue();
							obj.getProperties().putValue("MimeType", mimeType);
						}
					}
				}
			}
		}
	}

	/**
	 * Asks the content area whether the document's content can be locked down
	 * for a <code>TakeFederatedOwnership</code> action.
	 */
	private void checkLockdown() {
		// object must be a document
		if (obj instanceof DocumentImpl) {
			// cant be a reservation
			if (obj.isReservation()) {
				throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null, ExceptionContext.CONTENT_LOCKDOWN_RESERVATION_NOT_ALLOWED, null);
			}

			// we need a content area for this to work
			if (null == contentArea) {
				// Without a content area, or when lockdown is not supported, ownership is taken
				// without a lockdown and capableOfLockdown stays false.
				return;
			}

			// if the content area doesn't support lockdown, we can take straightaway.
			if (!contentArea.supportsLockdown((IndependentlyPersistableObjectImpl) obj))
				return;
			
			// test with user credentials
			if (false == contentArea.testOperationSuccess(obj, BaseContentArea.LOCKDOWN_OPERATION)) {
				throw new EngineRuntimeException(ExceptionCode.PERSIST_UNSUPPORTED_FEDERATED_OP, "content lockdown");
			}
			
			// Set only after the probe succeeds. preExecuteChange sends the lockdown notification
			// only when this flag is true.
			setLockdownCapable(true);
		}
	}

	@Override
	protected boolean isLockdownCapable() {
		return capableOfLockdown;
	}

	private void setLockdownCapable(boolean capable) {
		capableOfLockdown = capable;
	}

	private ClassInfo getContentTransferClassInfo() {
		// The class infos are looked up once and cached, and reset leaves the cache in place.
		if (contentTransferCi == null) {
			contentTransferCi = getOSCache().getClassInfo("ContentTransfer");
		}
		return contentTransferCi;
	}

	private ClassInfo getContentReferenceClassInfo() {
		if (contentReferenceCi == null) {
			contentReferenceCi = getOSCache().getClassInfo("ContentReference");
		}
		return contentReferenceCi;
	}

	@Override
	protected StorageAreaImpl getMoveContentSourceSA() {
		// This is null when no content area was resolved for the object.
		return ( contentArea == null) ? null : contentArea.getStorageArea(); 
	}

}
