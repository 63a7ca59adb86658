package com.fentanix.engine.persist;

import com.fentanix.api.constants.AccessType;
import com.fentanix.api.constants.VersionStatusId;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.security.AccessPermission;
import com.fentanix.api.security.ApplicationSecurityTemplate;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.ListUpdate;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.security.SDCacheEntry;
import com.fentanix.engine.security.SecurityDescriptor;
import com.fentanix.engine.security.SecurityServer;

import java.util.List;

/**
 * Persister class for a SecurityPolicy object's SecurityTemplate object. This is a dependent object within the
 * SecurityPolicy.
 */
public class SecurityTemplatePersister extends DependentPersister {
    public void reset() {
        super.reset();
    }

    /**
     * Constructor for a SecurityTemplatePersister object.
     * 
     * @param parent
     *            the parent object.
     */
    public SecurityTemplatePersister(SecurityPolicyPersister parent) {
        // Let the superclass know the name of the table and the parent object.
        super(Constants.Class_SecurityTemplate, parent);

        // Save the parent for easy access.
        spp = parent;
    }

    /**
     * Pre-processing for a SecurityTemplate persistable object.
     */
    protected void preExecuteChange() {
        // Validate the template and collect the requested permission changes.
        initForUpdate();
        // initForUpdate resets and sets secId and updatedPermssions for this change before the
        // superclass processing runs.
        super.preExecuteChange();
    }

    /**
     * Augment the list of inserts that will be used for the object when it is inserted.
     * 
     * @param sql
     *            the <code>DBStatementInsert</code> that contains the inserts used for the object.
     */
    protected void buildInsertStatements(DBStatementInsert sql) {
        super.buildInsertStatements(sql);

        // Every new template gets a fresh descriptor built with the policy persister's user
        // identity. This descriptor is stored even when there are no permission changes.
        SecurityDescriptor sd = new SecurityDescriptor(null, null, spp.getUserIdentity(), null);

        // Add the security operations for the dependent.
        if (updatedPermssions != null) {
            sd.updateAccessPermissionList(updatedPermssions, "TemplatePermissions");
        }

        // The descriptor is looked up or created in the SD cache, and only its ID is written to
        // the row.
        SDCacheEntry sdce = SecurityServer.findOrCreateSD(getDBContext(), sd);
        // Set the permission property value in the SQL.
        sql.addInsertValue("security_id", sdce.getSecurityId());
    }

    /**
     * Build the set of update statements that will be used for the object when it is updated.
     */
    protected void buildUpdateStatements(DBStatementUpdate sql) {
        super.buildUpdateStatements(sql);

        // If the permissions are not modified, we don't have to write anything.
        if (updatedPermssions != null) {
            // Since this is an update operation and modified permissions are present, we
            // must first load an SD based on the original SD ID.
            SDCacheEntry prevSdce = SecurityServer.loadSecDesc(getDBContext(), secId);

            // We create a new SD based on the old one and apply the permission changes.
            SecurityDescriptor newSd = SecurityDescriptor.createCopy(prevSdce.getSecurityDescriptor());
            // The changes are applied to a copy, so the descriptor loaded for secId is not
            // modified.
            newSd.updateAccessPermissionList(updatedPermssions, "TemplatePermissions");

            // Lookup or create the new SD in the cache.
            SDCacheEntry newSdce = SecurityServer.findOrCreateSD(getDBContext(), newSd);
            // security_id is written only when permissions changed; otherwise the row keeps its
            // prior descriptor.
            sql.addInsertOrUpdateValue("security_id", newSdce.getSecurityId());
        }
    }

    /**
     * Validate the template and collect the permission changes and the original security ID.
     *
     */
    private void initForUpdate() {
        // Reset on every call so that values from an earlier change handled by this persister
        // never carry over.
        secId = null;
        updatedPermssions = null;

        // Check on ApplyStateID for application security templates.
        if (obj instanceof ApplicationSecurityTemplate) {
            Property propApplyStateId = obj.getDirtyPropertyWithValueSet("ApplyStateID");
            if (propApplyStateId != null) {
                Id applyStateId = propApplyStateId.getIdValue();

                // An application security template may not use any of these four version states as
                // its ApplyStateID; any other ID is accepted.
                if (applyStateId.equals(VersionStatusId.IN_PROCESS) || applyStateId.equals(VersionStatusId.RELEASED)
                        || applyStateId.equals(VersionStatusId.RESERVATION)
                        || applyStateId.equals(VersionStatusId.SUPERSEDED)) {
                    throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null,
                            ExceptionContext.PERSIST_AST_NO_VERSION_STATE_ID, null);
                }

            }
        }

        // Check the permissions and ensure they have accurate required properties
        // and the right source (direct).
        if (executeChangeOp.equals(ExecuteChangeOperation.CREATE)
                || executeChangeOp.equals(ExecuteChangeOperation.UPDATE)) {

            // Get the list of modified permission changes.
            updatedPermssions = getModifiedDependentPropertyValues("TemplatePermissions");

            // Added and updated permissions are checked differently.
            if (updatedPermssions != null) {
                for (int i = 0; i < updatedPermssions.size(); i++) {
                    ListUpdate lu = (ListUpdate) updatedPermssions.get(i);
                    // Action 0 entries receive defaults and the required-field checks. Action 3
                    // entries get only the GranteeName check. Other actions pass through
                    // unchanged.
                    if (lu.getAction() == 0) {
                        // We need to populate optional field for create.
                        AccessPermission perm = (AccessPermission) lu.getObject();
                        // PermissionSource is set to 0 on every action 0 entry, replacing any
                        // value the caller supplied.
                        perm.getProperties().putValue("PermissionSource", 0);

                        // Required field checks.
                        if (!perm.getProperties().isPropertyPresent("AccessMask")) {
                            // AccessMask and GranteeName are required. InheritableDepth defaults
                            // to 0 only after both are found, because a missing one throws first.
                            throw new EngineRuntimeException(ExceptionCode.E_REQUIRED_VALUE_ABSENT, null,
                                    ExceptionContext.E_REQUIRED_PROPERTY_ABSENT,
                                    new Object[] { "AccessMask" });
                        } else if (!perm.getProperties().isPropertyPresent("GranteeName")) {
                            throw new EngineRuntimeException(ExceptionCode.E_REQUIRED_VALUE_ABSENT, null,
                                    ExceptionContext.E_REQUIRED_PROPERTY_ABSENT, new Object[] { "GranteeName" });
                        } else if (!perm.getProperties().isPropertyPresent("InheritableDepth")) {
                            perm.set_InheritableDepth(0);
                        }

                        // Optional field defaults.
                        if (!perm.getProperties().isPropertyPresent("AccessType")) {
                            perm.set_AccessType(AccessType.ALLOW);
                        }

                    } else if (lu.getAction() == 3) {
                        AccessPermission perm = (AccessPermission) lu.getObject();

                        // GranteeName cannot be changed on an existing permission; a dirty value
                        // is rejected as access denied.
                        if (perm.getProperties().isPropertyPresent("GranteeName")
                                && perm.getProperties().get("GranteeName").isDirty()) {
                            throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null,
                                    ExceptionContext.PERSIST_READONLY_PROPERTY, new Object[] { "GranteeName" });
                        }
                    }
                }
            }
        }

        // The lookup uses the item's original list index, not its current position, so the ID
        // belongs to the same logical template.
        if (executeChangeOp.equals(ExecuteChangeOperation.UPDATE)
                || executeChangeOp.equals(ExecuteChangeOperation.DELETE)) {
            // We need to find the proper prior security ID that is associated with the original logical item.
            secId = spp.getTemplateSecurityId(currentChange.getOrigIndex());
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Members
    ////////////////////////////////////////////////////////////////////////////

    /** The parent of object being saved. */
    private SecurityPolicyPersister spp = null;

    /** The original security ID of the template. */
    private Id secId = null;

    /** The requested permission changes for the template. */
    private List updatedPermssions = null;
}
