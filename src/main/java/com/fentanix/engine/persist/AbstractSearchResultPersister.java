/*
 * Guards persistence of search-result objects. Creation is refused unless the object carries an
 * internal marker property holding the expected integer, and that marker is stripped before the
 * object is stored. New rows get the zero security id. Effective access is copied from the
 * background search object that the result references, not built from the result's own descriptor.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.constants.SecurityPropagation;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.engine.dbpersist.DBStatementUpdateOrInsert;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.security.AccessManager;
import com.fentanix.engine.security.CompactObjectId;
import com.fentanix.engine.security.SecurityServer;

public class AbstractSearchResultPersister extends IndependentPersister {
	
	private static final String propBackgroundSearchHandler = "@BackgroundSearchHandler";
	private static final int fromBackgroundSearchHandler = 1194684;

	@Override
	protected void preExecuteChange() {
		if (executeChangeOp == ExecuteChangeOperation.CREATE) {

			boolean isFromSweepHandler = isFromSweepHandler();

			if (!isFromSweepHandler) {
				throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null,
						ExceptionContext.PERSIST_ASR_INSTANCES_NOT_ALLOWED, null);
			}
		}
		super.preExecuteChange();
	}
	
    /**
     * Looks at the marker only if it is dirty with a value set. The marker is removed from the
     * property cache before the comparison, so it never reaches persistence as an object property,
     * whether or not its value matches.
     */
    private boolean isFromSweepHandler() {
		PropertyImpl propBSH;
		propBSH = (PropertyImpl) obj.getDirtyPropertyWithValueSet(propBackgroundSearchHandler);
		if (propBSH != null) {
			obj.getProperties().removeFromCache(propBackgroundSearchHandler);
			return propBSH.getInteger32Value().equals(fromBackgroundSearchHandler);
		}
		return false;
	}

	/**
	 * Sets the security ID used for the object being created; these objects
	 * always get the zero security ID.
     * 
     * @param sql insert statement
	 */
	@Override
	protected void applyNewSecurity(DBStatementUpdateOrInsert sql) {

		// Override the superclass implementation:
		// these objects don't have actual security
		// so we always use the zero GUID for the security id
		sql.addInsertOrUpdateValue("security_id", ObjectStoreCache.zeroId);
	}


	@Override
	public void preChangeSecurity() {

		PropertyImpl backgroundSearch = (PropertyImpl) obj.getPropertyWithValueSet("BackgroundSearch");
		if (backgroundSearch != null) {

			ObjectReferenceBase orb = backgroundSearch.getObjectReference();
			CompactObjectId coid = new CompactObjectId(orb);
			AccessManager security = SecurityServer.getObjectSecurity(coid, SecurityPropagation.PROPAGATION_PULL);
			// Access is taken from the referenced BackgroundSearch object's security, fetched with
			// pull propagation. When no security is found, effective access becomes 0.
			if (security != null) {
				effectiveAccess = security.getEffectiveAccess();

			} else {
				effectiveAccess = 0;
			}
		} else {
			// A result without BackgroundSearch cannot be secured, so the change fails with a
			// required-value error naming that property.
			throw new EngineRuntimeException(ExceptionCode.E_REQUIRED_VALUE_ABSENT, null,
					ExceptionContext.PERSIST_PROP_VALUE_NOT_SET, new Object[] { "BackgroundSearch" });
		}
	}
}
