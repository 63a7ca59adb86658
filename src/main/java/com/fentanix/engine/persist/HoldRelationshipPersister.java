/*
 * Persists hold relationship objects, which link a Hold to a HeldObject. On create, unless the
 * checkHRPreexistence setting is off, preExecuteChange first queries the held object's row
 * together with any existing relationship to the same hold. If one is found, the pending insert is
 * dropped and this object takes on the existing row's id, so a repeated create writes nothing.
 * Otherwise the inherited persistence runs. New rows get a fixed security_id, and
 * preChangeSecurity derives effectiveAccess from the security of the referenced Hold.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.SecurityPropagation;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatementUpdateOrInsert;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.retrieve.SelectStatementEx;
import com.fentanix.engine.security.AccessManager;
import com.fentanix.engine.security.CompactObjectId;
import com.fentanix.engine.security.SecurityServer;

import java.util.HashSet;

public class HoldRelationshipPersister extends ReplicablePersister {
	/**
	 * Read once when the class loads from the com.fentanix.engine.checkHRPreexistence setting,
	 * defaulting to true; when false, creates skip the duplicate lookup and go straight to the
	 * inherited insert.
	 */
	private static final boolean checkHRPreexistence = ConfigValueLookup
			.getValueAsBoolean("com.fentanix.engine.checkHRPreexistence", true);

	@Override
	protected void preExecuteChange() 
	{
		if (executeChangeOp == ExecuteChangeOperation.CREATE
				&& checkHRPreexistence) 
		{
			boolean preExists = false;
			Object propVal = ((PropertyImpl) obj.getProperties().get(
					"HeldObject")).getInstanceValue();
			ObjectReferenceBase orb = null;
			// HeldObject may hold either a fetched object or a bare reference; both are reduced to
			// an ObjectReferenceBase so the query below needs only the class identity and object
			// id, and any other value type is rejected with a datatype mismatch.
			if (propVal instanceof EngineObjectImpl) 
			{
				orb = ((EngineObjectImpl) propVal)
						.getObjectReference();
			} 
			else 
			{
				if (propVal instanceof ObjectReferenceBase) 
				{
					orb = (ObjectReferenceBase) propVal;
				} 
				else 
				{
					throw new EngineRuntimeException(
							ExceptionCode.E_DATATYPE_MISMATCH,
							null,
							ExceptionContext.PERSIST_DATATYPE_MISMATCH_DETAIL,
							new Object[] {
									"HeldObject",
									EngineObject.class.getName() + ","
											+ ObjectReference.class.getName(),
									propVal.getClass().getName() });
				}
			}
			Id hrId = null;
			ClassInfo requiredClass = getOSCache().getClassInfo(
					orb.getClassIdentity());
			boolean supportsMFD = requiredClass
					.supportsIsMarkedForDeletion();
			// Single-element arrays act as out-parameters: buildSecuritySelectStatement stores
			// selected column positions in them, and -1 stays when a column is not added.
			int[] versionSeriesIdColumn = { -1 };
			int[] mfdIdColumn = { -1 };
			int numMarkingSetProperties = requiredClass
					.getNumMarkingSetProperties(true);
			// Arrays are sized from the held class's counts so the statement builder can record
			// where each marking-set and security-proxy column lands; getSecurityFromQueryResult
			// reads the same arrays back.
			int[] markingSetColumns = new int[numMarkingSetProperties];
			PropertyInfo[] markingSetProperties = new PropertyInfo[numMarkingSetProperties];
			int numFullSecurityProxies = requiredClass
					.getNumFullSecurityProxies(true);
			int[] fullSecurityProxyColumns = new int[numFullSecurityProxies];
			PropertyInfo[] fullSecurityProxyProperties = new PropertyInfo[numFullSecurityProxies];
			int numPartialSecurityProxies = requiredClass
					.getNumPartialSecurityProxies(true);
			int[] partialSecurityProxyColumns = new int[numPartialSecurityProxies];
			PropertyInfo[] partialSecurityProxyProperties = new PropertyInfo[numPartialSecurityProxies];
			SelectStatementEx stmt = SecurityServer
					.buildSecuritySelectStatement(getOSCache(), requiredClass,
							orb.getObjectId(), markingSetColumns,
							markingSetProperties, fullSecurityProxyColumns,
							fullSecurityProxyProperties,
							partialSecurityProxyColumns,
							partialSecurityProxyProperties, false, supportsMFD,
							versionSeriesIdColumn, mfdIdColumn);
			// The left join keeps the held object's row even when no relationship exists, and the
			// T1 columns then come back null. The where clause below drops rows for relationships
			// with other holds, so a row survives only when there is no relationship or one with
			// this hold. Example: an object tied only to another hold yields no row; one tied to
			// this hold yields a non-null hrId.
			stmt.setFromClause(stmt.getFromClause()
					+ " LEFT JOIN "
					+ stmt.getQualifiedDBObjectName("HoldRelationship")
					+ " T1 ON T0.object_id = T1.held_object_id");
			// Remembers the result column index of the relationship's object_id, read as hrId
			// below.
			int hrIdIdx = stmt.addToSelectList(1, "object_id");
			stmt.appendWhereClauseWithBinding("(T1.hold_id IS NULL OR T1.hold_id=?)", 
					obj.getProperties().getIdValue(
							"Hold"));
			try 
			{
				DBResult result = stmt.execute();
				// Only the first row is examined; with no row, nothing is marked as pre-existing
				// and the create proceeds normally.
				if (result.nextRow()) 
				{
					hrId = result.getId(hrIdIdx);
					if (hrId != null) 
					{
						preExists = true;
					}
					// Security of the held object is read from the same row whether or not a
					// relationship was found, using no propagation.
					SecurityServer.getSecurityFromQueryResult(stmt
							.getDBContext(), new HashSet<CompactObjectId>(), orb
							.getObjectId(), requiredClass.getClassId(),
							getOSCache().getObjectStoreId(), result,
							markingSetColumns, markingSetProperties,
							fullSecurityProxyColumns,
							fullSecurityProxyProperties,
							partialSecurityProxyColumns,
							partialSecurityProxyProperties,
							SecurityPropagation.PROPAGATION_NONE, false,
							supportsMFD, versionSeriesIdColumn[0],
							mfdIdColumn[0]);
				}
			} 
			finally 
			{
				// Closed in finally so the statement is released even when execution or security
				// parsing throws.
				stmt.close();
			}
			if (preExists) 
			{
				// An empty statement list and the NOTHING operation mean nothing is written; the
				// object adopts the existing row's id and the inherited preExecuteChange is not
				// called.
				stmtList = new DBStatementList2(getDBContext());
				executeChangeOp = ExecuteChangeOperation.NOTHING;
				obj.setObjectId(hrId);
				return;
			}
		}
		super.preExecuteChange();
	}

	/**
	 * Overrides the inherited security assignment so every row this persister writes gets
	 * ObjectStoreCache.zeroId in security_id.
	 */
	protected void applyNewSecurity(DBStatementUpdateOrInsert sql) 
	{
		sql.addInsertOrUpdateValue("security_id",
				ObjectStoreCache.zeroId);
	}

	/**
	 * Requires Hold to have a value, otherwise a required-value exception is thrown;
	 * effectiveAccess is taken from the Hold's security pulled with PROPAGATION_PULL, and is 0
	 * when no security is returned.
	 */
	public void preChangeSecurity() 
	{
		PropertyImpl hold = (PropertyImpl) obj
				.getPropertyWithValueSet("Hold");
		if (hold != null) 
		{
			ObjectReferenceBase orb = hold
					.getObjectReference();
			CompactObjectId coid = new CompactObjectId(orb);
			AccessManager security = SecurityServer.getObjectSecurity(coid,
					SecurityPropagation.PROPAGATION_PULL);
			if (security != null) 
			{
				effectiveAccess = security.getEffectiveAccess();
			} 
			else 
			{
				effectiveAccess = 0;
			}
		} 
		else 
		{
			throw new EngineRuntimeException(
					ExceptionCode.E_REQUIRED_VALUE_ABSENT, null,
					ExceptionContext.PERSIST_PROP_VALUE_NOT_SET,
					new Object[] { "Hold" });
		}
	}
}
