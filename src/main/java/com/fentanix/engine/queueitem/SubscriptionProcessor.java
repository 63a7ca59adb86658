package com.fentanix.engine.queueitem;

import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ReferentialContainmentRelationship;
import com.fentanix.api.engine.ChangePreprocessor;
import com.fentanix.api.engine.ContentConversionHandler;
import com.fentanix.api.engine.DocumentClassifier;
import com.fentanix.api.engine.DocumentLifecycleActionHandler;
import com.fentanix.api.engine.EventActionHandler;
import com.fentanix.api.engine.RetrievalEventActionHandler;
import com.fentanix.api.engine.SearchFunctionHandler;
import com.fentanix.api.engine.TextIndexingPreprocessor;
import com.fentanix.api.events.Action;
import com.fentanix.api.events.CreationEvent;
import com.fentanix.api.events.EventAction;
import com.fentanix.api.events.FileEvent;
import com.fentanix.api.events.GetContentEvent;
import com.fentanix.api.events.ObjectChangeEvent;
import com.fentanix.api.events.PublishRequestEvent;
import com.fentanix.api.events.RetrievalEvent;
import com.fentanix.api.events.UnfileEvent;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.ChangeClassEventImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.EventImpl;
import com.fentanix.apiimpl.core.IndependentObjectImpl;
import com.fentanix.apiimpl.core.ObjectChangeEventImpl;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.core.RetrievalEventImpl;
import com.fentanix.apiimpl.core.UpdateEventImpl;
import com.fentanix.apiimpl.perflog.Perflog;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyEngineObjectImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.property.PropertyInteger32Impl;
import com.fentanix.apiimpl.property.PropertyStringImpl;
import com.fentanix.apiimpl.query.parser.SimpleNode;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.HandlerCallContextImpl;
import com.fentanix.engine.context.ServerCallContext;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementBase;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.handlers.HandlerFactory;
import com.fentanix.engine.metadatacache.AuditDefinition;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.persist.EventPersister;
import com.fentanix.engine.persist.ExecuteChangeOperation;
import com.fentanix.engine.recovery.RecoverableDeleteContext;
import com.fentanix.engine.retrieve.IndependentClassRetriever;
import com.fentanix.engine.util.ActionCache;
import com.fentanix.engine.util.DatabaseHelper;
import com.fentanix.engine.util.J2EEServerUtil;
import com.fentanix.engine.util.Logger;
import com.fentanix.engine.util.ServerEventOutputStream;
import com.fentanix.pch.Event;

import java.lang.reflect.Method;
import java.security.PrivilegedExceptionAction;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * The objectId, targetId and eventClassId determine the subscription.<br>
 * Every individual subscription has a unique objectId.<br>
 * Every subscription has a eventClassId, which maps to the events that may
 * trigger the subscription.<br>
 * Every subscription has an associated actionId and codeModuleId, which maps to
 * the code to be executed if the events triggers the subscription.<br>
 * The filterExpression and filterProperty allow additional
 * requirement for triggering the subscription.
 * </p>
 * 
 * <p>
 * Traverse the subscriptions and their associated events and actions, and
 * execute those code.
 * This class may call code supplied by clients running in the Engine, as
 * such, the environment should be prepared for any problems with client code.
 * Client code is called with security checking disabled.
 * </p>
 */

public class SubscriptionProcessor {

	/*
	 * public/private methods
	 */

	public SubscriptionProcessor() {
	}

	/**
	 * The object store cache is taken from the target's store.
	 */
	public SubscriptionProcessor(IndependentObject target) {
		originalTarget = (IndependentObjectImpl) target;
		String objectStoreIdentity = originalTarget.getObjectStoreReference()
				.getObjectIdentity();
		osCache = ObjectStoreCache.getObjectStoreCache(objectStoreIdentity);
		classDefinitionClassIdMap = null;
	}

	/**
	 * Do query half of the subscription processing. Skip the process if the
	 * event list is empty.
	 * 
	 * @param dbContext
	 * @param eventList
	 * @return the queried subscription statement for later post processing
	 */
	public DBStatement preProcessSubscriptions(DBContext dbContext,
			IndependentObject target, List eventList, ClassInfo classInfo) {
		return preProcessSubscriptions(ExecuteChangeOperation.NOTHING,
				dbContext, target, eventList, classInfo, false);
	}

	/**
	 * Do query half of the subscription processing. Skip the process if the
	 * event list is empty.
	 * 
	 * @param dbContext
	 * @param eventList
	 * @return the queried subscription statement for later post processing
	 */
	public DBStatement preProcessSubscriptions(
			ExecuteChangeOperation executeChangeOp, DBContext dbContext,
			IndependentObject target, List eventList, ClassInfo classInfo,
			boolean isCreateCheckin) {
		originalTarget = (IndependentObjectImpl) target;
		// originalTarget is set even when the list is empty and null is returned.
		if (0 == eventList.size()) {
			return null;
		}

		DBStatement statement = null;
		osCache = ObjectStoreCache.getObjectStoreCache(dbContext
				.getObjectStoreId());

		if (queryDBForEvents(dbContext, eventList)) {

			// Reset on every query, so the ClassDefinition subclass set is rebuilt for each
			// preprocessed batch.
			classDefinitionClassIdMap = null;
			Set idSource = new HashSet(); // db_containee/db_container
			Set idEvent = new HashSet();

			// Collect the source and event ids to query subscriptions for
			Iterator iter = eventList.iterator();
			while (iter.hasNext()) {
				IndependentObject source = null;

				EventImpl event = (EventImpl) iter.next();
				// GetContentEvent carries no source object. For it, source stays null and only a
				// version-series id can become sourceId.
				if (!(event instanceof GetContentEvent)) {
					source = ((ObjectChangeEventImpl) event).get_SourceObject();
				}

				ClassInfo sourceClassInfo = osCache.getClassInfo(event
						.getProperties().getIdValue("SourceClassId"));
				Id sourceId = null;
				if (event.getProperties().getIdValue("SourceClassId")
						.equals(Constants.Class_VersionSeries)) {
					sourceId = event.getProperties().getIdValue("SourceObjectId"); // this
																					// is
																					// the
																					// versionSeries
																					// id.
				} else {

					// For file and unfile events the folder on the Tail side of the relationship
					// is also a subscription target.
					if (((event instanceof FileEvent)||(event instanceof UnfileEvent))&&(source instanceof ReferentialContainmentRelationship)){
						if (source.getProperties().isPropertyPresent("Tail")){
							PropertyImpl tailProp = ((PropertyImpl) source.getProperties().get("Tail"));
							Id folderId = tailProp.getIdValue();
							if (folderId != null)
								idSource.add(folderId);
						}
					}

					// A filed or unfiled folder also makes its Parent folder a target.
					if (((event instanceof FileEvent)||(event instanceof UnfileEvent))&&(source instanceof Folder)){
						if (source.getProperties().isPropertyPresent("Parent")){
						PropertyImpl parentProp = ((PropertyImpl) source.getProperties().get("Parent"));
							Id id = parentProp.getIdValue();
							if (id != null)
								idSource.add(id);
						}
					}
					

					if (event instanceof PublishRequestEvent){
						idSource.add(((ObjectChangeEventImpl) event).get_SourceObjectId());
					}

					PropertyInfo systemPrimaryId = sourceClassInfo
							.getPropertyInfoNoError(Constants.Prop_PrimaryId);
					if (source != null) {
						// PrimaryId is used only when the class defines it and the object has it
						// loaded; otherwise the plain Id is used.
						if ((systemPrimaryId != null)
								&& (source.getProperties()
										.isPropertyPresent("PrimaryId"))) {
							sourceId = source.getProperties().getIdValue(
									"PrimaryId");
						} else {
							// assuming non-version objects!
								sourceId = source.getProperties().getIdValue(
									"Id");
							
						}
					}
				}
				// On CREATE the source's own id is not queried, so only class, container and
				// parent targets are looked up.
				if ((sourceId != null)&&(executeChangeOp != ExecuteChangeOperation.CREATE)) {
					idSource.add(sourceId);
				}

				idSource.add(sourceClassInfo.getClassId());
				// Walks up to EngineObject so that subscriptions targeting any ancestor class are
				// found. Every class chain must reach Class_EngineObject.
				while (false == Constants.Class_EngineObject
						.equals(sourceClassInfo.getClassId())) {
					sourceClassInfo = osCache.getClassInfo(sourceClassInfo
							.getSuperClassId());
					idSource.add(sourceClassInfo.getClassId());
				}

				idEvent.add(event.getEventId());
			}

			statement = new DBStatement(dbContext);
			// The {n} slots are filled by MessageFormat, which treats single quotes as escapes.
			// Any quoted literal added to this SQL would have to be doubled.
			String SUBSCRIPTION_QUERY = "SELECT "
					+ "Sub.object_id, "
					+ "Sub.target_id, "
					+ "SE.event_class_id, "
					+ "Sub.include_subclasses, "
					+ "Sub.is_enabled, "
					+ "Sub.is_synchronous, "
					+ "Sub.filter_expression, "
					+ "Sub.filtered_property_name, "
					+ "Sub.action_id FROM "

					+ statement.getQualifiedDBObjectName("Subscription")
					+ " Sub "

					+ "INNER JOIN "
					+ statement.getQualifiedDBObjectName("SubscribedEvent")
					+ " SE "
					+ "ON Sub.object_id = SE.parent_id "

					+ "WHERE "
					+ "Sub.target_id in ( {0} ) "
					+ "AND SE.event_class_id in ( {1} ) ";

			String SUBSCRIPTION_QUERY_CHECK_CLASSDEFINITION = SUBSCRIPTION_QUERY
					+ "AND ( Sub.target_id in ( {2} ) OR Sub.object_class_id = ? ) ";

			String sql;
			// isObjectClassDefinition fills classDefinitionClassIdMap as a side effect. The
			// keySet() call in this branch relies on the short-circuit having called it first.
			if ((target != null) && isObjectClassDefinition(target)) {
				String[] parameters = {
						DatabaseHelper.toCSVInsertString(idSource),
						DatabaseHelper.toCSVInsertString(idEvent),
						DatabaseHelper.toCSVInsertString(classDefinitionClassIdMap.keySet()) };
				sql = MessageFormat.format(
						SUBSCRIPTION_QUERY_CHECK_CLASSDEFINITION, (Object[]) parameters);
			} else {
				String[] parameters = {
						DatabaseHelper.toCSVInsertString(idSource),
						DatabaseHelper.toCSVInsertString(idEvent) };
				sql = MessageFormat.format(SUBSCRIPTION_QUERY, (Object[]) parameters);
			}
			// The in-bindings below must follow the SELECT placeholders in order: idSource,
			// idEvent, then the class definition ids, then object_class_id. Each set is iterated
			// twice, once here and once when binding, so it must not change in between.
			statement.addSQL(sql);

			addInBindingList(statement, idSource);
			addInBindingList(statement, idEvent);

			if ((target != null) && isObjectClassDefinition(target)) {
				addInBindingList(statement, classDefinitionClassIdMap.keySet());
				// This is bound to the "Sub.object_class_id = ?" placeholder, which only exists in
				// the class definition variant of the query.
				statement.addInBinding(Constants.Class_InstanceSubscription);
			}

			statement.addOutBindings(outBindings);
		}

		// For a DELETE the post-processing runs right here, on copies of the events, and the
		// statement is closed and null is returned. The caller therefore has nothing left to
		// post-process for this operation.
		if (executeChangeOp == ExecuteChangeOperation.DELETE) {
			DBStatementList stmtList = null;
			try {
				if (statement != null) {
					stmtList = new DBStatementList(dbContext);
					stmtList.addStatement(statement);
				}

				// The events handed on are clones, so later changes to sub.evt, such as the audit
				// properties added in fireOrQueue, land on the copies and not on the caller's
				// list.
				ArrayList tmpEventList = new ArrayList();
				for (int i = 0; i < eventList.size(); i++) {
					EngineObjectImpl srcEvt = (EngineObjectImpl) eventList
							.get(i);
					tmpEventList.add(srcEvt.clone());
				}

				postProcessSubscriptions(dbContext, stmtList, tmpEventList,
						classInfo);
			} finally {
				if (stmtList != null)
					stmtList.close();
				if (statement != null) {
					statement.close();
					statement = null;
				}
			}
		}

		return statement;
	}

	/**
	 * Use the subscription cache to determine if there are any subscriptions that relate to any
	 * of the passed events.
	 * 
	 */
	private boolean queryDBForEvents(DBContext dbContext, List eventList) {
		
		SubscriptionCache sc = SubscriptionCache
				.getSubscriptionCache(dbContext.getObjectStoreId());
		if (sc != null) {

			// A fully cached store needs no query. A non-null, empty subscriptionsToFire is the
			// marker that makes postProcessSubscriptions take the cache path, so it must be set
			// before returning false.
			if (sc.allSubscriptionsCached()) {
				subscriptionsToFire = new ArrayList();
				return false; // no need to query database
			}

			boolean subscriptionsExist = false;
			Iterator<EventImpl> iter = eventList.iterator();
			while (iter.hasNext()) {
				EventImpl evt = iter.next();
				if (sc.getSubscriptionCount(evt.getEventId()) > 0) {
					subscriptionsExist = true;
					break;
				}
			}
			return subscriptionsExist;
		}

		// Without a cache every call queries the database. With a partial cache the query runs
		// only when at least one event id has a nonzero subscription count.
		return true;
	}

	/**
	 * get all matching subscrioptions, if using the subscription cache
	 */
	private void getSubscribedEventsFromCache(DBContext dbContext,
			List eventList, ClassInfo classInfo, boolean isCreateCheckin) {

		SubscriptionCache sc = SubscriptionCache
				.getSubscriptionCache(dbContext.getObjectStoreId());
		
		if (sc != null && sc.allSubscriptionsCached()) {
			
			Map<Id, SubscriptionResult> ccMap = new HashMap<Id, SubscriptionResult>();
			Map<Id, SubscriptionResult> updMap = new HashMap<Id, SubscriptionResult>();
			ClassInfo ccCandidate = null;

			Iterator<EventImpl> iter = eventList.iterator();
			while (iter.hasNext()) {
				EventImpl evt = iter.next();

				ArrayList<ClassInfo> sourceClassInfoList = getSourceClassInfo(evt);
				
				ArrayList<CachedSubscription> matchList = sc
						.getMatchingSubscriptions(evt.getEventId(),
								evt.getProperties().getIdValue(
								"SourceObjectId"), sourceClassInfoList, osCache);

				if (matchList != null && !matchList.isEmpty()) {
					for (int i = 0; i < matchList.size(); i++) {
						
						SubscriptionResult sub = new SubscriptionResult(
								matchList.get(i));

						// evaluate the subscription's filter expression, if any
						if (true == getFilterExpressionResult(evt,
								sub.filter, sub.filteredProperty,
								isCreateCheckin, sub.includeSubclasses,
								sub.compiledFilter)) {
							sub.evt = evt;
							sub.classInfo = classInfo;
							if (evt instanceof ChangeClassEventImpl) {
								if (ccCandidate == null) {
									ccCandidate = sourceClassInfoList.get(0);
								}
								// One subscription is kept per action for a class change. A later
								// match replaces an earlier one only when its target is an alias
								// of the first event's source class, so an exact-class
								// subscription beats an ancestor-class one.
								if (!ccMap.containsKey(sub.actionId)
										|| ccCandidate.hasAlias(sub.targetId)) {
									// only collect 1 action per object change
									ccMap.put(sub.actionId, sub);
								} 
							} else if(evt instanceof UpdateEventImpl) {
								// Keyed by subscription id, so a subscription matching several
								// update events fires once, for the first event that passes its
								// filter.
								if (!updMap.containsKey(sub.objectId)) {
									// Only one per subscription will trigger
									updMap.put(sub.objectId, sub);
								}
							} else {
								subscriptionsToFire.add(sub);
							}
						}

					}
				}

			}

			// Update and class-change subscriptions are appended after all other matches, updates
			// first.
			if (!updMap.isEmpty()) {
				Collection<SubscriptionResult> ccColl = updMap.values();
				Iterator<SubscriptionResult> citer = ccColl.iterator();
				while (citer.hasNext()) {
					subscriptionsToFire.add(citer.next());
				}
			}
			if (!ccMap.isEmpty()) {
				Collection<SubscriptionResult> ccColl = ccMap.values();
				Iterator<SubscriptionResult> citer = ccColl.iterator();
				while (citer.hasNext()) {
					subscriptionsToFire.add(citer.next());
				}
			}
		}
	}

	private boolean isObjectClassDefinition(IndependentObject obj) {
		if (obj instanceof ClassDefinition) {
			if (classDefinitionClassIdMap == null) {
				loadClassDefinitionClassIdMap();
			}

			// The object's class id, not its own id, is checked against the set.
			Id classId = osCache.getClassInfo(
					obj.getObjectReference().getClassIdentity()).getClassId();
			return classDefinitionClassIdMap.containsKey(classId);
		} else {
			return false;
		}
	}

	private void loadClassDefinitionClassIdMap() {
		if (classDefinitionClassIdMap == null) {
			classDefinitionClassIdMap = new HashMap();
			getSubClassIdMap(Constants.Class_ClassDefinition,
					classDefinitionClassIdMap);
		}
	}

	/**
	 * The map serves as a set of ClassDefinition and all its subclasses; its values are always
	 * null.
	 */
	private void getSubClassIdMap(Id classId, Map result) {
		result.put(classId, null);

		ClassInfo classInfo = osCache.getClassInfo(classId);
		int count = classInfo.getNumSubClasses();
		for (int i = 0; i < count; i++) {
			Id childClassId = classInfo.getSubClassId(i);
			getSubClassIdMap(childClassId, result);
		}
	}

	/**
	 * Do event processing half of the subscription processing. Skip the process
	 * if there is no subscription result.
	 * 
	 * @param dbCxt
	 * @param stmtList
	 * @param eventList
	 * @param classInfo
	 */
	public void postProcessSubscriptions(DBContext dbCxt, DBStatementList stmtList,
			List eventList, ClassInfo classInfo) {
		postProcessSubscriptions(dbCxt, stmtList, eventList, classInfo, false);
	}

	public void postProcessSubscriptions(DBContext dbCxt, DBStatementList stmtList,
			List eventList, ClassInfo classInfo, boolean isCreateCheckin) {
		// A non-null subscriptionsToFire means preProcessSubscriptions found every subscription
		// cached. Matching then happens in memory and stmtList is not read.
		if (subscriptionsToFire != null) {

			getSubscribedEventsFromCache(dbCxt, eventList, classInfo, isCreateCheckin);

			if (!subscriptionsToFire.isEmpty()) {
				fetchActionAndProcessEvents(subscriptionsToFire, dbCxt);
			}
		} else {
			DBResult result = null;

			try {

				// Note that there is no need for a query if the event list is
				// empty
				// or the cache has been checked and is empty.
				if (queryDBForEvents(dbCxt, eventList)) {
					// stmtList must be non-null whenever this check is true. When no query is
					// needed, result stays null and nothing fires.
					result = stmtList.getNextResult();
				}

				if (result != null && true == result.nextRow()) {
					// Stash the candidate subscriptions in a ArrayList. Don't
					// fetch an long-living object while we're holding a result
					// set open!
					ArrayList<SubscriptionResult> subList = new ArrayList<SubscriptionResult>();
					ArrayList<SubscriptionResult> triggeredSubList = new ArrayList<SubscriptionResult>();
					do {
						// Column 4 is is_enabled (COL_IS_ENABLED). Disabled rows are dropped here,
						// while the cache path always marks subscriptions enabled.
						if (result.getBoolean(4)) {
							// You need to filter out the disabled subscriptions
							SubscriptionResult sub = new SubscriptionResult(
									result);
							subList.add(sub);
						}
					} while (result.nextRow());

					Map<Id, SubscriptionResult> ccMap = new HashMap<Id, SubscriptionResult>();
					ClassInfo ccCandidate = null;
					// Determine which subscriptions will be triggered and
					// record them in the triggeredSubList. Fire all the
					// filtered events.

					Iterator iter = eventList.iterator();
					while (iter.hasNext()) {
						EventImpl evt = (EventImpl) iter.next();
						Id eventId = evt.getEventId();

						ArrayList matchedSubList = new ArrayList();

						for (int i = 0; i < subList.size(); i++) {
							SubscriptionResult sub = subList
									.get(i);

							if (eventId.equals(sub.eventClassId)) {

								// Must determine if the "target" object (the one
								// being subscribed to) causes the alert to fire;
								// it may be the object, or one of a class of
								// objects.

								// Check the subscription target Id against the
								// source object id and the list of source
								// object classes.

								ArrayList sourceClassInfoList = getSourceClassInfo(evt);

								// Take into consideration both cases: watching
								// or filtering on a particular object, or a
								// class/subclass of objects
								if (evt.getProperties().getIdValue(
										"SourceObjectId").equals(sub.targetId)
										|| matchesClass(osCache,
												sourceClassInfoList,
												sub.includeSubclasses,
												sub.targetId)) {

									if (true == getFilterExpressionResult(evt,
											sub.filter, sub.filteredProperty,
											isCreateCheckin,
											sub.includeSubclasses, null)) {
										sub.evt = evt;
										sub.classInfo = classInfo;
										if (evt instanceof ChangeClassEventImpl) {
											if (ccCandidate == null) {
												ccCandidate = (ClassInfo) sourceClassInfoList.get(0);
											}
											if (!ccMap.containsKey(sub.actionId)
													|| ccCandidate.hasAlias(sub.targetId)) {
												// only collect 1 action per object change
												ccMap.put(sub.actionId, sub);
											}
										} else {
											triggeredSubList.add(sub);
										}
									}

									// A subscription whose target matched is removed after this
									// event even if its filter rejected it. In this path each
									// subscription is considered for at most one event.
									matchedSubList.add(sub);
								}
							}
						}

						// Done checking for matches for this event; remove the
						// subscription once it has matched.
						
						if (matchedSubList.size() > 0) {
							for (int i = 0; i < matchedSubList.size(); i++) {
								subList.remove(matchedSubList.get(i));
							}
						}
					}

					if (!ccMap.isEmpty()) {
						Collection<SubscriptionResult> ccColl = ccMap.values();
						Iterator<SubscriptionResult> citer = ccColl.iterator();
						while (citer.hasNext()) {
							triggeredSubList.add(citer.next());
						}
					}
					if (triggeredSubList.size() > 0) {
						fetchActionAndProcessEvents(triggeredSubList, dbCxt);
					}

				}
			}

			finally {
				if (result != null)
					result.close();
			}
		}
	}

	public boolean isEventAudited(ClassInfo ci, ObjectChangeEventImpl evt, ExceptionCode ec, boolean isCreateCheckin) {
		boolean res = false;
		List ads = osCache.getAuditDefinitionsForEvent(ci, evt.getEventId(), ec);
		if (ads != null) {
			// This uses the same first-match rule as the static isEventAudited, but through
			// getFilterExpressionResult, so create-checkin and retrieval targets apply.
			for (int i=0; i<ads.size() && !res; i++) {
				AuditDefinition ad = (AuditDefinition)ads.get(i);
				res = getFilterExpressionResult(evt, ad.getFilterExpression(),
						ad.getFilteredPropertyName(), isCreateCheckin, true, null);
				if (res) {
					evt.setObjectStateRecordingLevel(ad.getObjectStateRecordingLevel());
				}
			}
		}
		return res;			
	}

	/**
	 * For file and unfile events, the class of the filed object comes first. The SourceClassId
	 * class is added only if it differs. Class-change matching uses element 0.
	 */
	private ArrayList getSourceClassInfo(EventImpl evt ){
		ArrayList res = new ArrayList();
		if ((evt instanceof FileEvent)||(evt instanceof UnfileEvent)){
			String ci =((ObjectChangeEventImpl)evt).get_SourceObject().getObjectReference().getClassIdentity();
			res.add(osCache.getClassInfo(ci));
		}
		
		Id sourceClassId = evt.getProperties().getIdValue(
		"SourceClassId");		
		if ((res.size() == 0)||(!res.get(0).equals(osCache.getClassInfo(sourceClassId))))
			res.add(osCache.getClassInfo(sourceClassId));
		
		return res;
	}
	/*
	 * helper methods
	 */
	private boolean getFilterExpressionResult(EventImpl evt,
			String filterExpression, String filteredProperty,
			boolean isCreateCheckin, boolean isIncludeSubclass, SimpleNode compiledFilter) {
		// A null filter always passes.
		if (null != filterExpression) {
			// A retrieval event may arrive without a target; the object is then fetched here. The
			// retriever returns failures as a value, so an EngineRuntimeException returned must be
			// thrown explicitly.
			if (originalTarget == null && evt instanceof GetContentEvent) {
				RetrievalEventImpl revt = (RetrievalEventImpl)evt;
				RepositoryIdentity ri = new RepositoryIdentity(osCache.getClassInfo(revt.get_SourceClassId()).getSymbolicClassName(), 
						evt.getObjectStoreReference(), revt.getProperties().getIdValue("SourceObjectId"));
				Object tmp = IndependentClassRetriever.getObject(ri, null, null, null, false, false);
				if (tmp instanceof EngineRuntimeException)
					throw (EngineRuntimeException)tmp;
				originalTarget = (IndependentObjectImpl)tmp;
			}

			ClassInfo ci = osCache.getClassInfo(originalTarget.getObjectReference().getClassIdentity());
			// During a create-checkin, creation events are filtered against the event's
			// SourceObject. The class info used, though, is still the original target's.
			IndependentObject obj = ((evt != null) && (true == isCreateCheckin) && (evt instanceof CreationEvent))?
					(IndependentObject)evt.getPropertiesImpl().getObjectValue("SourceObject") : originalTarget;
			
			
			if (false == checkFilter(osCache, ci, obj,
					filterExpression, filteredProperty, isIncludeSubclass, compiledFilter)) {
				if (logger.isDetailTraceEnabled()) {
					logger.traceDetail("Skipping filtered expression: "
							+ filterExpression);
				}
				return false;
			}
		}

		return true;
	}

	private void fetchActionAndProcessEvents(ArrayList<SubscriptionResult> subList, DBContext dbCxt) {

		// Collect synchronous actions
		Set<Id> idActions = new HashSet<Id>();
		// Only synchronous actions are loaded. A missing or disabled action stays out of
		// actionMap, so processEvents skips its synchronous subscriptions while asynchronous ones
		// still run.
		HashMap actionMap = new HashMap();

		for (int i = 0; i < subList.size(); i++) {
			SubscriptionResult sub = subList.get(i);
			if (true == sub.isSynchronous) {
				idActions.add(sub.actionId);
			}
		}

		// Fetch all the sync Actions and then process the events outside of
		// the result set
		if (idActions.size() > 0) {
			Iterator<Id> i = idActions.iterator();
			while (i.hasNext()) {
				Id actionId = i.next();

				EventAction ea = (EventAction) ActionCache.getAction(dbCxt
						.getObjectStoreId(), actionId);

				if (ea != null && ea.get_IsEnabled()) {
					actionMap.put(actionId, ea);
				}
			}
		}

		//Check if there is an existing distributed transaction
		if (CallState.getCallContext().isInDistributedTransaction()) {
			//If yes, then just process the events in the current tx
			processEvents(subList, actionMap);
		}
		else if (idActions.size() > 0) {
        	//Otherwise, if there are sync actions to be fired
			//run the sync events in a nested transaction
			processEventsInDistributedTx(subList, actionMap);
        }
		else {
			//All are async actions, run then in a local tx
			processEventsInLocalTx(dbCxt.getObjectStoreId(), subList, actionMap);
		}
	}

	private void processEvents(ArrayList<SubscriptionResult> subList, HashMap actionMap) {
		for (int i=0; i < subList.size(); i++)
		{
			SubscriptionResult sub = subList.get(i);

			if (actionMap.containsKey(sub.actionId) || !sub.isSynchronous)
			{
				processEvent(sub, sub.evt, sub.classInfo);
			}
		}
	}

	private void processEventsInLocalTx(Id objStoreId, ArrayList<SubscriptionResult> subList, HashMap actionMap) {
        
		DBContext dbc = null;
		ServerCallContext scc = CallState.getCallContext();
        boolean bCommit = true;
        try {
        	// A local transaction is opened only if none is active for this store. Otherwise dbc
        	// stays null, and commit, close and dispatcher notification are left to the owner.
        	if (!scc.isInLocalTransaction(objStoreId))
        	{
        		dbc = scc.beginLocalTransaction(objStoreId);
        		scc.getExecutionValues().setExclusiveDBContext(dbc);
        	}
        	
        	processEvents(subList, actionMap);
        }
        catch(EngineRuntimeException ere) {
            bCommit = false;
            if( dbc != null )
                dbc.rollbackConnection();
            throw ere;
        }
        catch( Exception e ) {
            bCommit = false;
            if( dbc != null )
                dbc.rollbackConnection();
            EngineRuntimeException ere = new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            throw ere;
        }
        finally {
            //Close the db connection, and clear it from the scc
            if( dbc != null ) {
            	try {
	                try {
	                    if( bCommit )
	                        dbc.commitConnection();
	                }
	                finally {
	                    dbc.close();
	                }
            	}
            	finally {
            		// The exclusive context is cleared even if commit or close throws.
            		scc.getExecutionValues().setExclusiveDBContext(null);
            	}
            	
                //Notify the dispatcher that there are more items in the Queue
                //to be processed
            	if (bCommit) {
            		QueueItemDispatcher.notifyDispatcher(objStoreId);
            	}
            }
        }
	}

    private void processEventsInDistributedTx(final ArrayList<SubscriptionResult> subList, final HashMap actionMap) {
        J2EEServerUtil.getInstance().runInNestedTransaction( new PrivilegedExceptionAction() {
                public Object run() {
                	processEvents(subList, actionMap);
                    return null;
                }
            } );
    }

	/**
	 * Execute synchronous event or enqueue the event.
	 */
	private void processEvent(SubscriptionResult subResult, EventImpl evt,
			ClassInfo classInfo) {
		//TODO: right now we disable security checking.
		//Should we be running the sync actions in caller's security context?
		boolean securityEnabled = CallState.getCallContext()
				.setSecurityCheckingDisabled(true);

		try {
			if (logger.isDetailTraceEnabled()) {
				logger.traceDetail("Processing subscription, id="
						+ subResult.objectId);
			}

			fireOrQueue(evt, subResult, classInfo);
		} finally {
			CallState.getCallContext().setSecurityCheckingDisabled(
					securityEnabled);
		}
	}

	/**
	 * Execute the sync action or queue the event for later execution.
	 * @param evt internal event
	 * @param subResult
	 * @param classInfo
	 */
	private void fireOrQueue(EventImpl evt, SubscriptionResult subResult, ClassInfo classInfo)
	{
        long t1 = System.currentTimeMillis();
        EventImpl evtImpl = evt;
        Id objectStoreId = evtImpl.getObjectStoreReference().getObjectId();
        // When the reference has no id, the store is looked up by name.
        if (objectStoreId == null)
            {
            objectStoreId = ObjectStoreCache.getObjectStoreCache(evtImpl.getObjectStoreReference().getName()).getObjectStoreId();
            }
        
        String objectStoreName = null;
        if (PCH.isRunning) {
            GCDObject gcdObjectStore = GCDHelper.getObject(objectStoreId);
            objectStoreName = gcdObjectStore.getStringValue(GCDAttributeId.SYMBOLIC_NAME, 0);
        }

        //Set the user and client refereces if present in current context
        EventPersister.applyInitiatingUser(evt);
        
        //Set some audit properties, if missing, so that the client event handlers
        //can obtain them.
        
        if (!(evt instanceof GetContentEvent)){
        	augmentSourceObjectProperties((IndependentObjectImpl)((ObjectChangeEventImpl)evt).get_SourceObject(), classInfo);
        }
        
        boolean setHere = false;
        if (evt instanceof ObjectChangeEvent) {
        	boolean isPresent = ((ObjectChangeEvent) evt).getProperties().isPropertyPresent("DateCreated"); 
        	// Audit properties are filled only when missing, with one timestamp for created and
        	// modified. They are removed from the cache after dispatch, returning the event to its
        	// earlier state.
        	if (!isPresent) {
	          Date d = new Date();
	        	((ObjectChangeEvent)evt).getProperties().putValue("DateCreated",d);
	          ((ObjectChangeEvent)evt).getProperties().putValue("DateLastModified",d);
	          String user = CallState.getCallContext().getSecurityContext().getPrincipal().getName();
	        	((ObjectChangeEvent)evt).getProperties().putValue("Creator",user);
	        	((ObjectChangeEvent)evt).getProperties().putValue("LastModifier",user);
	        	setHere = true;
        	}
        }

		if (subResult.isSynchronous) {
			long t_sync = System.currentTimeMillis();
			long t_sync_cpu = Perflog.getCpuTime();
			boolean success = true;
			try {

				// Execute synchronous event

				enterSyncEvent();
				// Order matters here: enterSyncEvent sees the count before this increment, and in
				// the finally block exitSyncEvent sees it after the decrement. Only the outermost
				// synchronous event therefore toggles the recoverable delete flag.
				checkSyncEventRecursiveCount();
				EventAction ea = (EventAction)ActionCache.getAction(objectStoreId, subResult.actionId);

				execute(objectStoreId, evt, subResult.objectId, ea);
			} 
			catch (Throwable t) {
		        // Any failure resets the thread's counter to 0 at every nesting depth, not just
		        // this one. The finally block then keeps it at 0 and exitSyncEvent clears the
		        // delete flag.
		        clearSyncEventRecursiveCount();
		        if(t instanceof EngineRuntimeException)
		        {
		        	//rethrow as-is
		            throw (EngineRuntimeException)t;
		        }

		        success = false;
		        throw new EngineRuntimeException(t, ExceptionCode.EVENT_HANDLER_THREW, null);
		    }
		    finally {
		        decreaseSyncEventRecursiveCount();
		        exitSyncEvent();
		        perfLogger.countIn("Synchronous Event Execution", System.currentTimeMillis() - t_sync, success);
		        if( perfLogger.isIntLevelEnabled(10) )
		            perfLogger.countIn(10, "Synchronous Event Execution::CPU", Perflog.getCpuTime() - t_sync_cpu, success);
		    }

            if( PCH.isRunning ) {
                Event synchronousEventsFired = PCH.lookupEventByObjectStore(objectStoreName, "Others", "Synchronous Events Fired");
                synchronousEventsFired.recordEvent();
            }
		}
		else {
			PropertiesImpl props = new PropertiesImpl();
			props.put(new PropertyEngineObjectImpl("QueuedObject", new RepositoryIdentity("Subscription", evtImpl.getObjectStoreReference(), subResult.objectId), CallState.getCallContext().getConnection(), (byte) 7));
			props.put(new PropertyInteger32Impl("event_operation", QueueItemDispatcher.EVENT_OPERATION_TYPE, (byte) 7));

			QueueItemManager.submitQueueItem("EventQueueItem", objectStoreId, serializeEvent(evt, subResult.actionId), props);

            if( PCH.isRunning ) {
                Event asynchronousEventsFired = PCH.lookupEventByObjectStore(objectStoreName, "Others", "Asynchronous Events Fired");
                asynchronousEventsFired.recordEvent();
            }
		}
		if (setHere) {
			((ObjectChangeEvent) evt).getProperties().removeFromCache("DateCreated");
        	((ObjectChangeEvent)evt).getProperties().removeFromCache("DateLastModified");
        	((ObjectChangeEvent)evt).getProperties().removeFromCache("Creator");
        	((ObjectChangeEvent)evt).getProperties().removeFromCache("LastModifier");
		}

        long t2 = System.currentTimeMillis();
        if( subResult.isSynchronous )
            perfLogger.countIn("Event Synchronous Execution", t2-t1, true);
        else
            perfLogger.countIn("Event Asynchronous submit", t2-t1, true);
    }

	/**
	 * Only set the recoverable delete context flag if we're not already
	 * running in an event handler in the current thread. This can happen if a
	 * sync event handler calls back into the Engine to do an operation, which
	 * itself
	 * attempts to execute a synchronous event and call back into the Engine,
	 * etc.
	 */
	private void enterSyncEvent() {
		// Only the outermost synchronous event on this thread sets the flag.
		if (((Integer) syncEventRecursiveCount.get()).intValue() != 0) {
			return;
		}

		RecoverableDeleteContext softDeleteContext = CallState
				.getCallContext().getRecoverableDeleteContext();
		if (softDeleteContext != null) {
			softDeleteContext.setInSyncEventHandler(true);
		}

	}

	/**
	 * This runs after the count is decremented, so 0 means the outermost event is leaving.
	 */
	private void exitSyncEvent() {
		if (((Integer) syncEventRecursiveCount.get()).intValue() != 0) {
			return;
		}

		RecoverableDeleteContext softDeleteContext = CallState
				.getCallContext().getRecoverableDeleteContext();
		if (softDeleteContext != null) {
			softDeleteContext.setInSyncEventHandler(false);
		}
	}

	/**
	 * serialize the event as well as action id
	 */
	private static byte[] serializeEvent(EventImpl evt, Id actionId) {

		long t1 = System.currentTimeMillis();
		byte[] data = ServerEventOutputStream.serializeObject(evt);
		if (true == logger.isSummaryTraceEnabled()) {
			logger.traceSummary("enqueue: Serialized object size:"
					+ (data != null ? data.length : 0));
		}

		perfLogger.countIn(SubscriptionProcessor.class.getName()
				+ ": serialized object size", ((data != null) ? data.length : 0), true);
		perfLogger.countIn(SubscriptionProcessor.class.getName()
				+ ": serialize event object", System.currentTimeMillis() - t1, true);

		if (data == null) {
			return null;
		}

		// The payload is the 16-byte action id followed by the serialized event; a 200-byte event
		// gives 216 bytes. A null serialization yields a null payload.
		byte[] result = new byte[data.length + 16];
		System.arraycopy(actionId.getBytes(), 0, result, 0, 16);
		System.arraycopy(data, 0, result, 16, data.length);
		return result;
	}

	/**
	 * Fetch just enough from DB to create id object
	 */
	public static Id getCodeModuleId(Action ea) {
		Id cmId = null;
		// If CodeModule is not loaded, only its Id is fetched.
		if (!ea.getProperties().isPropertyPresent("CodeModule")) {
			PropertyFilter filter = new PropertyFilter();
			filter.addIncludeProperty(0, null, null, "Id", null);
			ea.fetchProperty("CodeModule", filter);
		}

		return ea.getProperties().getIdValue("CodeModule");
	}

	/**
	 * Execute the synchronous action.
	 */
	public static void execute(Id objStoreId, com.fentanix.api.events.Event event, Id subId, EventAction ea) {

		// Security checking and content optimization are forced on for the handler. Their previous
		// values are restored in the finally block.
		boolean securityEnabled = CallState.getCallContext().setSecurityCheckingDisabled(true);
		Boolean canOptimizeContentOperations =	CallState.getCallContext().setCanOptimizeContentOperations(Boolean.TRUE);
		    
		try {
		    HandlerCallContextImpl.enter();
			EventActionHandler handler = HandlerFactory.getHandler(EventActionHandler.class, ea, objStoreId); 
			// Events that are not object change events need a handler implementing
			// RetrievalEventActionHandler. Any other handler fails the cast and is reported as
			// EVENT_HANDLER_THREW.
			if (event instanceof ObjectChangeEvent) {
				handler.onEvent( (ObjectChangeEvent) event, subId);
			}
			else {
				((RetrievalEventActionHandler) handler).onEvent( (RetrievalEvent) event, subId);
			}
		} 
        catch(EngineRuntimeException ere) {
            //rethrow as-is
            throw ere;
        }
		catch (Throwable t) {
		    boolean isDeadlock = false;
		    isDeadlock = isDBDeadlock(t);
	        
        	Throwable tc=t;
        	// Deadlock is detected anywhere in the cause chain and takes precedence over the
        	// generic handler error.
        	while(tc!=null && !isDeadlock)
        	{
        		isDeadlock = isDBDeadlock(tc);
        		tc=tc.getCause();
        	}
		    
		    
        	
		    if (isDeadlock)
		    	throw new EngineRuntimeException(t, ExceptionCode.E_DEADLOCK_ERROR,null);

	        if(t instanceof EngineRuntimeException)
	        {
	        	//rethrow as-is
	            throw (EngineRuntimeException)t;
	        }
	        
	        throw new EngineRuntimeException(t, ExceptionCode.EVENT_HANDLER_THREW, null);
		}
		finally {
		    HandlerCallContextImpl.leave();
		    CallState.getCallContext().setSecurityCheckingDisabled(securityEnabled);
		    CallState.getCallContext().setCanOptimizeContentOperations(canOptimizeContentOperations);
		}
	}

    protected static boolean isDBDeadlock(Throwable t) {
        boolean retValue = false;
        if (null == t) return retValue;
        // The class is matched by name through reflection, so there is no compile-time dependency
        // on it. Reflection failures count as not deadlocked.
        if ("filenet.vw.api.VWServerException".equalsIgnoreCase(t.getClass().getName())) {
            Object ret = null;
            try {
                Method m = t.getClass().getMethod("getTuple", (Class[])null);
                if (null != m) {
                    ret = m.invoke(t, (Object[])null);
                }
            } catch (Exception ee) {
                ; // ignore, TODO: log something?
            }
            if (null != ret) {
                // equals against a long literal compares with a Long, so a tuple of any other
                // boxed type never matches.
                if (ret.equals(2030043190L)) return true;
            }
        } else {
            Object ret = null;
            try {
                // Other throwables count only if they expose an isDBDeadlock() method returning
                // Boolean true.
                Method m = t.getClass().getMethod("isDBDeadlock", (Class[])null);
                if (null != m) {
                    ret = m.invoke(t, (Object[])null);
                }
            } catch (Exception ee) {
                ; // ignore, TODO: log something?
            }
            if (null != ret && ret instanceof Boolean) {
                if (((Boolean)ret).booleanValue()) return true;
            }
        }
        return  retValue;
    }
    
	/**
	 * Post a user-defined event.
	 * @param ocei event to post
	 * @param ec
	 * @param osCache
	 * @param disableSecurityChecking
	 */
	public static void postEvent(ObjectChangeEventImpl ocei, ExceptionCode ec, ObjectStoreCache osCache, boolean disableSecurityChecking) {
		// Only audited events are serialized and written.
		boolean isEventAudited = isEventAudited(osCache, osCache.getClassInfo(ocei.get_SourceClassId()), ocei);
		//If not audited, exit
		if (false == isEventAudited) return;

		//serialize source object
		byte[] serializedSourceObject = ServerEventOutputStream.serializeObject(ocei.get_SourceObject());
		ocei.setSerializedSourceObject(serializedSourceObject);

		//check for current state of object
		byte[] serializedOriginalObject = null;
		if (ocei.getProperties()
				.isPropertyPresent("OriginalObject")) {
			serializedOriginalObject = ServerEventOutputStream
					.serializeObject(ocei
							.getProperties()
							.getObjectValue(
									"OriginalObject"));
		}
		ocei.setSerializedOriginalObject(serializedOriginalObject);

		// now write the audit event
		EventPersister.writeAuditEvent(osCache.getObjectStoreId(), ocei, ec, disableSecurityChecking);
	}

    //Shoud this be public?
	private static boolean isEventAudited(ObjectStoreCache osCache, ClassInfo ci, ObjectChangeEventImpl ocei) {
	    boolean res = false;
	    List ads = osCache.getAuditDefinitionsForEvent(ci, ocei.getEventId(), null);
	    if (ads != null) {
	        // The first audit definition that passes wins, and its recording level is copied to
	        // the event. A definition with no filter always passes.
	        for (int i=0; i<ads.size() && !res; i++) {
	            AuditDefinition ad = (AuditDefinition)ads.get(i);
	            if (ad.getFilterExpression() != null) {
	                IndependentObject srcObj = ocei.get_SourceObject();
	                res = checkFilter(osCache, ci, srcObj,
	                        ad.getFilterExpression(), ad.getFilteredPropertyName(),
	                        true, null);
	            } else {
	                res = true;
	            }
	            if (res) {
	                ocei.setObjectStateRecordingLevel(ad.getObjectStateRecordingLevel());
	            }
	        }
	    }
	    return res;        
    }

    private boolean matchesClass(ObjectStoreCache osc, ArrayList classInfoList,
			boolean includeSubclasses, Id targetId) {

		for (int i = 0; i < classInfoList.size(); i++) {
			ClassInfo classInfo = (ClassInfo) classInfoList.get(i);

			if (true == matchesClass(osc, classInfo, includeSubclasses,
					targetId)) {
				return true;
			}

		}

		return false;
	}

	private boolean matchesClass(ObjectStoreCache osc, ClassInfo classInfo,
			boolean includeSubclasses, Id targetId) {

		// With subclasses included, any descendant of the target class matches. Otherwise only the
		// class itself or its aliases match.
		if (true == includeSubclasses) {
			return osc.isKindOf(classInfo, targetId);
		}

		return classInfo.hasAlias(targetId);
    }

	/**
	 * Add ids to db in binding list.
	 * 
	 * @param statement
	 * @param col
	 */
	private static void addInBindingList(DBStatement statement, Collection col) {
		Iterator iter = col.iterator();
		while (iter.hasNext()) {
			statement.addInBinding(iter.next());
		}
	}

	/*
	 * static methods
	 */

	/**
	 * Determine if the target object meets the filter criteria.
	 * Convert filter expressions to where clauses and then evaluate. 
	 * @param osCache
	 * @param classInfo
	 * @param target
	 * @param filter
	 * @param filterProperty
	 * @return true if the filter expression is passed
	 */
	public static boolean checkFilter(ObjectStoreCache osCache,
			ClassInfo classInfo, IndependentObject target, String filter,
			String filterProperty, boolean bIncludeSubclass, SimpleNode compiledFilter) {

		logger.traceDetail("Handling filter, property is " + filterProperty + ", expression is : " + filter);

		IndependentObject filterTarget = target;
		Object newTarget = null;

		// A filtered property moves evaluation onto the object it references. The source is
		// refreshed once if the property is missing, with security off for the read.
		if (null != filterProperty && filterProperty.length() > 0) {
			boolean securityDisabled = CallState.getCallContext()
					.setSecurityCheckingDisabled(true);
			try {
				if (false == target.getProperties().isPropertyPresent(
						filterProperty)) {
					target.refresh();
					if (false == target.getProperties().isPropertyPresent(
							filterProperty)) {
						if (logger.isDetailTraceEnabled()) {
							logger.traceDetail("Filter property '"
									+ filterProperty + "' doesn't exist.");
						}
						return false;
					}
				}

				newTarget = target.getProperties().getObjectValue(
						filterProperty);
			} finally {
				CallState.getCallContext().setSecurityCheckingDisabled(
						securityDisabled);
			}

			// A null or non-object property value fails the filter.
			if (false == newTarget instanceof IndependentObject) {
				if (logger.isDetailTraceEnabled()) {
					logger.traceDetail("Filter property '" + filterProperty
							+ "' is null or wrong type.");
				}
				return false;
			}

			filterTarget = (IndependentObject) newTarget;
			classInfo = osCache.getClassInfo(filterTarget.getObjectReference().getClassIdentity());

			if (logger.isDetailTraceEnabled()) {
				logger.traceDetail("Changed filter target to "
						+ filterTarget.getClass().getName());
			}
		}

		try {
			SimpleNode whereClause = null;
			// A precompiled filter skips verification. Any verification or evaluation error makes
			// the filter fail rather than throw.
			if (compiledFilter == null) {
				try {
					whereClause = FilterProcessor.verifyFilter(osCache, classInfo, filter, bIncludeSubclass);
				}
				catch (Throwable t) {
					logger.traceDetail("Filter expression cannot be verified before evaluation: \""
							+ filter + "\"");
					return false;
				}
			}
			else
				whereClause = compiledFilter;

			FilterProcessor processor = new FilterProcessor(filter, osCache, classInfo, bIncludeSubclass);

			return processor.evaluateFilter(whereClause, filterTarget);
		} catch (Throwable t) {
			// Bad syntax, no property, etc;
			logger.error("Failed to evaluate filter expression: \"" + filter
					+ "\"", t);
			return false;
		}

	}

	/**
	 * Performs a verify of the filter expression against the passed in classInfo array.
	 * Will throw an exception if the verify returns an error for all items in the classInfoList 
	 * @param osCache
	 * @param classInfoList
	 * @param filter
	 * @param includeSubclass
	 */
	public static void checkFilter(ObjectStoreCache osCache, ArrayList classInfoList, String filter, boolean includeSubclass) {
		EngineRuntimeException exp = null;
		// Verification succeeds if any class accepts the filter. An EngineRuntimeException takes
		// precedence over a wrapped one from another class. An empty list passes.
		for (int i=0; i <classInfoList.size(); i++) {
			ClassInfo classInfo = (ClassInfo)classInfoList.get(i);
			try {
				FilterProcessor.verifyFilter(osCache, classInfo, filter, includeSubclass);
				return;
			}
			catch (EngineRuntimeException e) {exp = e;}
			catch(Throwable t) {
				if (exp == null)
					exp = new EngineRuntimeException(t, ExceptionCode.E_BAD_FILTER_EXPRESSION, new Object[]{ filter });
			}
		}
		if (exp != null)
			throw exp;
	}

	protected boolean evaluateFilter(String filter, SimpleNode whereClause, IndependentObject target, ClassInfo classInfo) {
		FilterProcessor processor = new FilterProcessor(filter, osCache, classInfo);

		return processor.evaluateFilter(whereClause, target);
	}

	private static class SubscriptionResult extends CachedSubscription {

		protected boolean isEnabled;
		protected EventImpl evt;
		protected ClassInfo classInfo;
		

		/**
		 * Column indexes follow the SELECT list in preProcessSubscriptions: object_id is 0 and
		 * action_id is 8.
		 */
		public SubscriptionResult(DBResult row) {
			objectId = row.getId(0);
			targetId = row.getId(1);
			eventClassId = row.getId(2);
			includeSubclasses = row.getBoolean(3);
			isEnabled = row.getBoolean(4);
			isSynchronous = row.getBoolean(5);

			if (false == row.isNull(6)) {
				filter = row.getString(6);
				// An empty filter string from the database means no filter, so
				// getFilterExpressionResult returns true.
				if (filter.length() == 0)
					filter = null;
			}
			if (false == row.isNull(7)) {
				filteredProperty = row.getString(7);
			}

			actionId = row.getId(8);
		}

		public SubscriptionResult(CachedSubscription sub) {
			isEnabled = true;
			objectId = sub.objectId;
			targetId = sub.targetId;
			eventClassId = sub.eventClassId;
			includeSubclasses = sub.includeSubclasses;
			this.isSynchronous = sub.isSynchronous;
			this.filter = sub.filter;
			this.filteredProperty = sub.filteredProperty;
			this.actionId = sub.actionId;
			compiledFilter = sub.compiledFilter;
			isInstanceSubscription = sub.isInstanceSubscription;
		}

	}

	/**
	 * Creates a "Name" property on the source object for use by the client.
	 * It may get filtered out when ultimately sent to the client.  
	 * 
	 * @param srcObj
	 * @param classInfo
	 */
    private void augmentSourceObjectProperties(EngineObjectImpl srcObj, ClassInfo classInfo)
    {
        PropertiesImpl props = srcObj.getPropertiesImpl();  
        int numOfProps = classInfo.getNumProperties();
        for (int i = 0; i < numOfProps; i++) {
            
            try {
            	PropertyInfo propInfo = classInfo.getPropertyInfo(i);
            	// Failures are logged per property, so a bad Name property never stops event
            	// processing.
            	if (propInfo.isNameProperty()) {
            		this.augmentNameProperty(props, propInfo);
            	}
            } catch (Throwable t) {
            	//We hold these exceptions so that they do not disturb normal event processing
            	logger.warn("Failed to augment event source object: ", t);
            }
        }

    }
    
	/**
	 * Augments the Name Property on the source object
	 *  
	 * @param props The Properties of the SourceObject to be augmented
	 * @param propInfo The PropertyInfo of the Name Property
	 */
    private void augmentNameProperty(PropertiesImpl props, PropertyInfo propInfo) {

    	String propName = propInfo.getSymbolicPropertyName();
        
        // Return if the SourceObject does not have the Name property
        if (false == props.isPropertyPresent(propName)) {
        	return;
        }
    	
    	// Get the SourceObject Name property and convert it to a string value if possible
        Property prop = props.get(propName);
        // Types other than the four handled here throw, which the caller logs.
        switch (propInfo.getDataType()) {
        case TypeID.STRING_AS_INT: // string
            if (props.getStringValue(propName) != null) {
    	        byte access = 1;
    	        props.putObjectValue("Name", props.getStringValue(propName), access); 
            }
        	break;
        case TypeID.LONG_AS_INT: // integer32
            if (props.getInteger32Value(propName) != null) {
    	        byte access = 1;
    	        props.putObjectValue("Name", props.getInteger32Value(propName).toString(), access); 
            }
        	break;
        case TypeID.DOUBLE_AS_INT: // float64
            if (props.getFloat64Value(propName) != null) {
   	            byte access = 1;
   	            props.putObjectValue("Name", props.getFloat64Value(propName).toString(), access); 
            }
            break;
        case TypeID.GUID_AS_INT: // id
            if (props.getIdValue(propName) != null) {
   	            byte access = 1;
   	            props.putObjectValue("Name", props.getIdValue(propName).toString(), access); 
            }
            break;
        default:
            throw new EngineRuntimeException(ExceptionCode.API_INVALID_PROPERTY_TYPE,
                    new Object[] {prop.getClass().getName(), PropertyStringImpl.class.getName()});
        }
    }
	
    /**
     * The limit check must run after enterSyncEvent, which treats a count of 0 as the outermost
     * call. With the limit at 50 and counting from 0, up to 50 nested synchronous executions pass
     * and the next one throws EVENT_INFINITE_LOOP_DETECTED.
     */
    private static void checkSyncEventRecursiveCount()
    {
        int currCount = ((Integer)syncEventRecursiveCount.get()).intValue();
        if( SubscriptionProcessor.getSyncEventMaximumRecursiveLoop() <= currCount ) {
        	logger.error("Infinite loop detected during synchronous event processing.");
            throw new EngineRuntimeException(ExceptionCode.EVENT_INFINITE_LOOP_DETECTED, Integer.valueOf(SubscriptionProcessor.getSyncEventMaximumRecursiveLoop()));
        }
        syncEventRecursiveCount.set(++currCount);
    }
    
    private static void decreaseSyncEventRecursiveCount()
    {
        int currCount = ((Integer)syncEventRecursiveCount.get()).intValue();
        // The count never goes below 0, even after clearSyncEventRecursiveCount.
        syncEventRecursiveCount.set(currCount > 0 ? --currCount : 0);
    }

    private static void clearSyncEventRecursiveCount()
    {
        syncEventRecursiveCount.set(new Integer(0));
    }
    

    private static int getSyncEventMaximumRecursiveLoop()
    {
        return SubscriptionProcessor.SYNCEVENT_MAX_RECURSIVE_LOOP;
    }

	/*
     * private fields
     */
	public static Logger logger = Logger.getLogger(SubscriptionProcessor.class, SubSystem.Events);

    private static Perflog perfLogger = Perflog.Instance();

	// index
	private static final int COL_IS_ENABLED = 4;

	/**
	 * Read once at class load, with a default of 0.
	 */
	public static final int EventActionNestTransactionOption = ConfigValueLookup
			.getValueAsInt("com.fentanix.event.EventActionNestTransactionOption",
					0);

	private IndependentObjectImpl originalTarget;
	private ObjectStoreCache osCache;
	private Map classDefinitionClassIdMap;

	private ArrayList<SubscriptionResult> subscriptionsToFire = null;
	
	
	// column binding is performance important
	static int[] outBindings = { DBStatementBase.DATATYPE_ID, DBStatementBase.DATATYPE_ID, DBStatementBase.DATATYPE_ID, DBStatementBase.DATATYPE_BOOLEAN, DBStatementBase.DATATYPE_BOOLEAN,
			DBStatementBase.DATATYPE_BOOLEAN, DBStatementBase.DATATYPE_STRING, DBStatementBase.DATATYPE_STRING, DBStatementBase.DATATYPE_BINARY, DBStatementBase.DATATYPE_STRING };

	private static final Class HANDLER_INTERFACE_NAME_EVENTACTION = EventActionHandler.class;
	private static final Class HANDLER_INTERFACE_NAME_EVENTACTION_RETRIEVAL = RetrievalEventActionHandler.class;
	private static final Class HANDLER_INTERFACE_NAME_DOCUMENT_CLASSIFIER = DocumentClassifier.class;
	private static final Class HANDLER_INTERFACE_NAME_DOCUMENT_LIFECYCLE = DocumentLifecycleActionHandler.class;
	private static final Class HANDLER_INTERFACE_NAME_CHANGE_PREPROCESSOR = ChangePreprocessor.class;
	private static final Class HANDLER_INTERFACE_NAME_TEXT_PREPROCESSOR = TextIndexingPreprocessor.class;
	private static final Class HANDLER_INTERFACE_NAME_SEARCH_FUNCTION = SearchFunctionHandler.class;
	private static final Class HANDLER_INTERFACE_NAME_CONTENT_CONVERSION = ContentConversionHandler.class;

	/**
	 * Includes a thread-specific counter for polling the number of concurrent
	 * syncEvent calls currently executing in this thread. This is used to set
	 * the recoverable delete context flag only for the outermost
	 * synchronous event.
	 */
	private static ThreadLocal syncEventRecursiveCount = new ThreadLocal() {

		/**
		 * @see java.lang.ThreadLocal#initialValue()
		 */
		protected synchronized Object initialValue() {
			// This is a per-thread count, starting at 0.
			return new Integer(0);
		}
	};
	   private static int SYNCEVENT_MAX_RECURSIVE_LOOP = 50;

}
