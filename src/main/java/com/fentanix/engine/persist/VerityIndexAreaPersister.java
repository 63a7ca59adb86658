/*
 * Validates and prepares a change to a Verity index area before it is persisted. It rejects saves
 * when Verity indexing is not installed, requires a CBR locale on create, blocks removal of
 * collections in some store states, and checks the temp and root directory paths. When collection
 * validation is on, it creates missing collections on each admin server and attaches or detaches
 * search servers through the admin connection held in vadmin. That connection is opened lazily by
 * vadminInit and is disconnected and cleared in a finally block. After that the superclass runs,
 * the VerityCollections dependent list is persisted, and the statements added are counted into
 * numStmts.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.action.Create;
import com.fentanix.api.action.Delete;
import com.fentanix.api.admin.VerityCollection;
import com.fentanix.api.admin.VerityIndexArea;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.collection.VerityCollectionList;
import com.fentanix.api.core.Factory;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.ListImpl;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.CBRConfiguration;
import com.fentanix.engine.cbr.CBRExecutorForVerity;
import com.fentanix.engine.cbr.VerityLogonManager;
import com.fentanix.engine.cbr.spi.CSEIndexAreaCache;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.util.Logger;
import com.verity.api.administration.AdminServiceConfiguration;
import com.verity.api.administration.ServerServiceConfiguration;
import com.verity.api.administration.VAdministration;
import com.verity.api.administration.support.ServerIndex;

import java.io.File;

/**
 * Actual persistence of Verity Index Areas.
 */
public class VerityIndexAreaPersister
	extends IndexAreaPersister
{
	private static final Logger logger = Logger.getLogger(VerityIndexAreaPersister.class, SubSystem.Engine);

	/**
	 * Admin connection shared by vadminInit and the collection and search-server loops in
	 * preExecuteChange; null whenever no connection is open.
	 */
	private VAdministration vadmin = null;

	/**
	 * @see BaseGCDPersister#reset()
	 */
	public void reset()
	{
		// Only the reference is cleared here; disconnecting is done by the finally block in
		// preExecuteChange.
		vadmin = null;
		super.reset();
	}

	/**
	 * For Verity Index Areas, VerityCollections may always be updated.
	 *
	 * @see com.fentanix.engine.persist.IndexAreaPersister#checkForReadOnlyUpdate(com.fentanix.engine.metadatacache.PropertyInfo, boolean)
	 */
	protected void checkForReadOnlyUpdate(PropertyInfo propInfo, boolean isCreate)
	{
		// VerityCollections is not checked for read only updates
		if (propInfo.getPrimaryId().equals(Constants.Prop_VerityCollections)) {
			// Returning early means the superclass read-only check never runs for
			// VerityCollections; every other property still goes through it.
			return;
		}
		super.checkForReadOnlyUpdate(propInfo, isCreate);
	}

	/**
	 * @see BaseObjectPersister#preExecuteChange()
	 */
	protected void preExecuteChange()
	{
		// The installed-jar check applies to creates and updates only, so a delete proceeds even
		// without Verity indexing.
		if (!(curPendingAction instanceof Delete)) {
			if (!CBRConfiguration.isK2VerityJarInstalled()) {
				// back end doesn't have Verity indexing turned on, but user is trying to save a Verity Index Area
				throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null, ExceptionContext.CBR_VERITY_INDEXING_INVALID, null);
			}
		}

		if (curPendingAction instanceof Create) {
			// check that the CBR Locale is set for the object store
			// for the creation of an index area.

			GCDObject objectStore = getGCDObjectStore();
			String locale = objectStore.getStringValue(GCDAttributeId.CBRLOCALE, 0);

			// Only a second null, read after GCD.checkEpoch and a fresh lookup of the object
			// store, fails the create.
			if (locale == null) {
				// sanity check - make sure we have the current GCD and then query again
				GCD.checkEpoch();
				objectStore = getGCDObjectStore();
				locale = objectStore.getStringValue(GCDAttributeId.CBRLOCALE, 0);

				if (locale == null) {
					throw new EngineRuntimeException(ExceptionCode.PERSIST_CBR_LOCALE_NOT_SET);
				}
			}
		}

		// All of the guards below are skipped when the call has property access checks disabled.
		if (!CallState.getCallContext().getExecutionValues().isPropertyAccessCheckDisabled()) {
			Id objectStoreId = getObjectStoreId();
			GCDObject objectStore = GCDHelper.getObject(objectStoreId);
			Boolean tsEnabled = objectStore.getBooleanValue(GCDAttributeId.TEXT_SEARCH_ENABLED, 0);
			Integer searchType = (Integer)objectStore.getObjectValue(GCDAttributeId.CBR_SEARCH_TYPE, 0);
			Id vdc = objectStore.getIdValue(GCDAttributeId.VERITY_DOMAIN_CONFIGURATION, 0);
			CSEIndexAreaCache ciaCache = CSEIndexAreaCache.getCSEIndexAreaCacheForObjectStore(objectStoreId);

			// search type 2 is Verity
			if (!Boolean.TRUE.equals(tsEnabled) ||
				!Integer.valueOf(2).equals(searchType) ||
				ciaCache.getNumIndexAreas() <= 0 ||
				(vdc != null && GCDHelper.getObject(vdc) != null)) {
				// Reached unless the store has text search enabled with search type 2, at least
				// one index area, and a Verity domain configuration id that is null or does not
				// resolve. For example, enabled, type 2, three areas and a null id skip these
				// guards.
				ListImpl.ListUpdates dependentChanges = (ListImpl.ListUpdates) getModifiedDependentPropertyValues(obj, "VerityCollections");

				// Any delete in the pending list changes fails, even when it comes with adds.
				if (dependentChanges != null && dependentChanges.getNumDeletes() > 0) {
					// deleting a Verity Collection from a Verity index area is not allowed here
					throw new EngineRuntimeException(ExceptionCode.PERSIST_CANT_DELETE_VERITY_COLLECTION);
				}
				if (curPendingAction instanceof Delete) {
					// preloadedObject holds the area as stored before this change, so its
					// collection list shows what is still in use.
					VerityCollectionList vcl = ((VerityIndexArea)preloadedObject).get_VerityCollections();

					if (vcl.size() != 0 && CBRConfiguration.isK2VerityJarInstalled()) {
						// When deleting a Verity Index Area, make sure there are no Verity
						// Collections in use for this index area.
						throw new EngineRuntimeException(ExceptionCode.PERSIST_CANT_DELETE_INUSE_INDEX_AREA);
					}
				}
			}
		}

		String indexAreaDisplayName = null;

		if (obj.getProperties().isPropertyPresent("DisplayName")) {
			 indexAreaDisplayName = ((VerityIndexArea)obj).get_DisplayName();
		}

		String aliasName = null;

		// The try makes the finally block release the admin connection even when a path check or a
		// Verity call throws.
		if (!(curPendingAction instanceof Delete)) {
			try {
				// Make sure that tempPath is valid if its been updated
				// In case temppath has not been upated check whether its input rootDirPath is valid.
				Property tempProp = obj.getDirtyPropertyWithValueSet("TempDirectoryPath");
				String tempPath = null;

				if(null != tempProp)
					tempPath  = tempProp.getStringValue();

				// A newly set temp path must exist; if none was set in this change, the currently
				// set value is read and used only to decide whether the root path is checked.
				if(tempPath != null) {
					// input tempPath is not null check if its valid
					File tmpFilePath = new File(tempPath);

					if(!tmpFilePath.exists())
						throw new EngineRuntimeException(ExceptionCode.PERSIST_INVALID_TEMP_DIRECTORY_PATH,tempPath);

				} else {
					// in case input TempPath is nul then check for what is there in place currently.
					// This check is required for RootDirPath's validity.
					tempProp = obj.getPropertyWithValueSet("TempDirectoryPath");
					if(null != tempProp)
						tempPath  = tempProp.getStringValue();
				}

				// Make sure that rootDirPath is valid if its been updated
				Property rootProp = obj.getDirtyPropertyWithValueSet("RootDirectoryPath");
				String rootPath = null;

				if(null != rootProp)
					rootPath = rootProp.getStringValue();

				// The root path is checked only when no temp path is set at all. For example, with
				// an existing temp path and a changed root path that does not exist, no error is
				// raised here.
				if(rootPath != null && tempPath == null) {
					// input rootDirectoryPath is not null check if its valid
					File tmpFilePath = new File(rootPath);

					if(!tmpFilePath.exists())
						throw new EngineRuntimeException(ExceptionCode.PERSIST_INVALID_PATH,
						                                   new Object[]{"RootDirectoryPath",rootPath},
						                                   ExceptionContext.PERSIST_INVALID_VERITY_PATH,null);
				}

				// verify the Verity Collections: create missing collections on the admin servers
				// and attach/detach search servers as configured
				if (CallState.getCallContext().getExecutionValues().shouldValidateVerityCollections() &&
						obj.getProperties().isPropertyPresent("VerityCollections") &&
						obj.getProperties().getDependentObjectListValue("VerityCollections") != null &&
						obj.getProperties().getDependentObjectListValue("VerityCollections").size() > 0) {

					VerityCollectionList vcl = ((VerityIndexArea)obj).get_VerityCollections();

					// Opens the admin connection once, before both loops need it.
					vadminInit();

					String [] adminServers = CBRExecutorForVerity.getVerityAdminServersForIndexArea(vadmin, (VerityIndexArea) obj);
					// For each collection and admin server, the server's collection aliases are
					// scanned; a match moves on to the next server, otherwise the collection is
					// created there. With 2 collections and 3 admin servers, at most 6 create
					// calls are made.
					for (int i=0; i<vcl.size(); i++) {
						VerityCollection vc = (VerityCollection) vcl.get(i);
						for (int j=0; j<adminServers.length; j++) {
							try {
								// aliasName is set before the call so the exception names the
								// server that failed.
								aliasName = adminServers[j];
								AdminServiceConfiguration asc = AdminServiceConfiguration.getConfiguration(vadmin, aliasName);
								String [] collectionNames = asc.getCollectionAliasList();
								int k;
								for (k=0; k<collectionNames.length; k++) {
									if (collectionNames[k].equals(vc.get_CollectionName())) {
										break;
									}
								}

								if (k<collectionNames.length) {
									continue;
								}
							} catch (Exception e) {
								throw new EngineRuntimeException(e, ExceptionCode.CBR_CANT_GET_ADMIN_CONFIG, new Object[] { aliasName, e.getMessage() });
							}

							CBRExecutorForVerity.createVerityCollection(vadmin, vc, (VerityIndexArea) obj, adminServers[j], false);
						}
					}

					// nonSearchServers collects every server alias under any admin server that is
					// not a configured search server; an alias listed under several admin servers
					// is added once per listing.
					StringList searchServers = ((VerityIndexArea)obj).get_VeritySearchServers();
					StringList nonSearchServers = Factory.StringList.createList();
					try {
						String [] allAdminServers = vadmin.getAdminAliasList();
						for (int i = 0; i < allAdminServers.length; i++) {
							aliasName = allAdminServers[i];
							AdminServiceConfiguration asc = AdminServiceConfiguration.getConfiguration(vadmin, aliasName);
							String [] serverAliases = asc.getServerAliasList();
							for (int j = 0; j < serverAliases.length; j++) {
								if (!searchServers.contains(serverAliases[j])) {
									nonSearchServers.add(serverAliases[j]);
								}
							}
						}
					} catch (Exception e) {
						throw new EngineRuntimeException(e, ExceptionCode.CBR_CANT_GET_ADMIN_CONFIG, new Object[] { aliasName, e.getMessage() });
					}

					Integer tmpInt = null;
					if (obj.getProperties().isPropertyPresent("SearchServersToAttach")) {
						tmpInt = ((VerityIndexArea)obj).get_SearchServersToAttach();
					}
					// Defaults to the number of search servers and is capped at it: with 4 search
					// servers, a value of 6 becomes 4, while 2 stays 2.
					int num2Attach = tmpInt != null ? tmpInt.intValue(): searchServers.size();
					if (num2Attach > searchServers.size())
						num2Attach = searchServers.size();
					for (int i=0; i<vcl.size(); i++) {
						VerityCollection vc = (VerityCollection) vcl.get(i);
						// Each search server is sorted into attached or attachable, depending on
						// whether its collection list holds this collection's name.
						int numAttachedServers = 0;
						StringList attachableSearchServers = Factory.StringList.createList();
						StringList attachedSearchServers = Factory.StringList.createList();
						for (int j=0; j<searchServers.size(); j++) {
							try {
								aliasName = (String) searchServers.get(j);
								ServerServiceConfiguration ssc = ServerServiceConfiguration.getConfiguration(vadmin, aliasName);
								ServerIndex [] attachedCollections = ssc.getCollectionList();
								int k;
								for (k=0; k<attachedCollections.length; k++) {
									if (attachedCollections[k].getAlias().equals(vc.get_CollectionName())) {
										break;
									}
								}

								if (k<attachedCollections.length) {
									numAttachedServers++;
									attachedSearchServers.add(searchServers.get(j));
								} else {
									attachableSearchServers.add(searchServers.get(j));
								}
							} catch (Exception e) {
								throw new EngineRuntimeException(e, ExceptionCode.CBR_CANT_GET_SEARCH_CONFIG, new Object[] { aliasName, indexAreaDisplayName, e.getMessage() });
							}
						}
						// The attached count is moved to num2Attach. With num2Attach 3 and one
						// server attached, 2 are attached from the attachable list; with 4
						// attached and num2Attach 2, 2 are detached.
						if (numAttachedServers<num2Attach) {
							CBRExecutorForVerity.attachSearchServers(vc.get_CollectionName(), attachableSearchServers, num2Attach-numAttachedServers, vadmin);
						} else if (numAttachedServers>num2Attach) {
							CBRExecutorForVerity.detachSearchServers(vc.get_CollectionName(), attachedSearchServers, numAttachedServers-num2Attach, vadmin);
						}

						// The collection is also detached from every server that is not a
						// configured search server.
						for (int j=0; j<nonSearchServers.size(); j++) {
							try {
								aliasName = (String) nonSearchServers.get(j);
								CBRExecutorForVerity.detachSearchServer(vadmin, aliasName, vc.get_CollectionName());
							} catch (Exception e) {
								throw new EngineRuntimeException(e, ExceptionCode.CBR_CANT_GET_SEARCH_CONFIG, new Object[] { aliasName, indexAreaDisplayName, e.getMessage() });
							}
						}
					}
				}

			} finally {
				// Runs on success and on failure, so no admin connection outlives this call.
				if (vadmin != null) {
					VerityLogonManager.adminDisconnect(vadmin);
				}
				vadmin = null;
			}
		}


		// The superclass runs only after validation and the Verity-side changes have succeeded.
		super.preExecuteChange();

		// persist the Verity collections held in the dependent list
		int currentStmts = stmtList.size();
		// currentStmts marks the list size before the dependent collections and any epoch update
		// add their statements.
		DependentPersister persister = new DependentPersister(Constants.Class_VerityCollection, this);
		persister.preChangeDependentList(Constants.Prop_VerityCollections);

		// determine if we need to increment ObjectStore Cache Epoch
		if (( curPendingAction instanceof Create  && CBRConfiguration.getCBRSearchType(getObjectStoreId())
				== 0)
			|| curPendingAction instanceof Delete) {
			// The cache epoch is bumped for any delete, and for a create only when the store's CBR
			// search type is 0.
			ObjectStoreCache.prepareForCacheChange(getObjectStoreId());
			MetadataDefinitionPersister.updateEpoch(stmtList, false);
		}


		// numStmts counts only the statements added after the superclass call.
		numStmts = stmtList.size() - currentStmts;
	}

	private void vadminInit()
	{
		if (vadmin == null) {
			// Connects against the object store that holds this index area; a non-null vadmin is
			// reused instead of opening a second connection.
			vadmin = VerityLogonManager.adminConnect(obj.getObjectReference().getObjectStoreReference().getObjectId(), true);
		}
	}
} // public class VerityIndexAreaPersister
