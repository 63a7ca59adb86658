/*
 * Persists folder rows on top of the container handling inherited from ContainablePersister, and
 * keeps a HierarchyIndex table of (parent_id, child_id) ancestor pairs, with a self pair for each
 * folder. preExecuteChange validates moves and deletes, locks the parent and moved subtree rows,
 * bumps the DDState folder cache epoch and records a FolderCacheRefreshAction in the call's
 * execution values. It then queues hierarchy statements on the shared stmtList ahead of the
 * superclass statements. postExecuteChange and confirmDelete read results back in the same order
 * the statements were queued. Database uniqueness failures are rechecked as FolderName collisions
 * under the same parent.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.FolderCacheRefreshAction;
import com.fentanix.engine.context.TransactionListener;
import com.fentanix.engine.dbpersist.DBInBindingList;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementDelete;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.dbpersist.DBStatementUpdateOrInsert;
import com.fentanix.engine.metadatacache.GUIDConstants;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.util.Logger;

//
//	Folder Table
//
public class FolderPersister extends ContainablePersister {

    protected static final Logger logger = Logger.getLogger(FolderPersister.class, SubSystem.Engine);

    /**
     * Characters rejected by validatePathProperty and matched by isInvalidPathChar: backslash,
     * slash, colon, asterisk, question mark, double quote, less-than, greater-than and vertical
     * bar.
     */
    private static char[] INVALID_PATH_CHARS = {'\\', '/', ':', '*', '?', '"', '<', '>', '|'};
    /**
     * Filter that includes only the Id and Parent properties, filled in by the static block below.
     */
    private static final PropertyFilter parentFolderFilter = new PropertyFilter();

    static {
        parentFolderFilter.addIncludeProperty(0, null, Boolean.TRUE, "Id", null);
        parentFolderFilter.addIncludeProperty(0, null, Boolean.TRUE, "Parent", null);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Fields
    ///////////////////////////////////////////////////////////////////////////
    private boolean folderCacheEpochChanged = false;
    /**
     * Number of hierarchy statements preExecuteChange queued for the current object, so
     * postExecuteChange can consume exactly those results before the superclass reads its own.
     */
    private int hierarchyStmtCount = 0;

    @Override
    public void reset() {
        // Per-object state is cleared before the superclass reset, so a reused persister does not
        // carry the epoch flag or pending hierarchy results over to the next object.
        folderCacheEpochChanged = false;
        hierarchyStmtCount = 0;
        super.reset();
    }

    @Override
    protected void preExecuteChange() {
        // Set only when an update changes Parent, and then only if the reference resolves; for
        // create, delete and rename it stays null when handed to the refresh action.
        Id parentId = null;
        folderCacheEpochChanged = false;
        boolean newParentContainer = false;

        if (executeChangeOp == ExecuteChangeOperation.CREATE) {
            // A new folder must carry a Parent value, otherwise creation fails with a
            // required-value error before anything is locked or queued.
            PropertyImpl parentProp = (PropertyImpl) obj.getDirtyPropertyWithValueSet("Parent");

            if (parentProp == null) {
                throw new EngineRuntimeException(ExceptionCode.E_REQUIRED_VALUE_ABSENT, null,
                        ExceptionContext.E_REQUIRED_PROPERTY_ABSENT,
                        new Object[] {"Parent"});
            } else {
                // lock the parent container row before creating the child
                lockParent(parentProp.getIdValue());
                // Creating a folder marks the call as having updated a folder, but it does not set
                // folderCacheEpochChanged, so it neither bumps the epoch nor touches the refresh
                // action.
                CallState.getCallContext().getExecutionValues().setAnyFolderUpdated();
            }
        } else if (executeChangeOp == ExecuteChangeOperation.UPDATE) {
            PropertyImpl parentProp = (PropertyImpl) obj.getDirtyPropertyWithValueSet("Parent");

            if (parentProp != null) {
                parentId = extractParentId(parentProp);
                newParentContainer = true;

                // check if the new parent folder is a child of this folder
                DBInBindingList whereVals = new DBInBindingList();

                // The bindings are parent_id = this folder and child_id = new parent. A match
                // means the new parent is this folder itself (its self pair) or one of its
                // descendants; for example, moving A under A/B finds the row (A, B) and is
                // rejected.
                whereVals.add(obj.getObjectId());
                whereVals.add(parentId);

                boolean folderLooped = checkExists("HierarchyIndex", "parent_id = ? AND child_id = ?", whereVals);

                if (folderLooped) {
                    throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null,
                            ExceptionContext.PERSIST_FOLDER_LOOPED,
                            new Object[] {obj.getObjectId()});
                }
                // lock the new parent and the subtree being moved
                lockParent(parentId);
                lockSubtree(obj.getObjectId());
                folderCacheEpochChanged = true;
            }

            // A rename alone also changes the folder cache; it is only checked when no move
            // already set the flag.
            if (!folderCacheEpochChanged) {
                Property folderName = obj.getDirtyPropertyWithValueSet("FolderName");

                if (folderName != null) {
                    folderCacheEpochChanged = true;
                }
            }
        } else if (executeChangeOp == ExecuteChangeOperation.DELETE)
        // Disallow deletion of the root folder
        {
            // The root folder's id is compared directly, so only that one object is protected
            // here.
            if (obj.getObjectId().equals(GUIDConstants.fnId_RootFolder)) {
                throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null,
                        ExceptionContext.PERSIST_CANNOT_DELETE_ROOT_FOLDER,
                        null);
            }

            folderCacheEpochChanged = true;
        }

        if (folderCacheEpochChanged) {
            // The refresh action lives in the call's execution values, so every folder change
            // within one call shares it.
            FolderCacheRefreshAction fca = CallState.getCallContext().getExecutionValues().getFolderRefreshAction();

            if (fca == null) {
                // increment the epoch on the first folder change of this call
                updateFolderCacheEpoch();

                // constructed once 
                fca = new FolderCacheRefreshAction(obj.getObjectId(), getObjectStoreId(), parentId);

                // register the refresh action as a transaction listener
                TransactionListener.register(FolderPersister.class.getName(), fca, null);

                CallState.getCallContext().getExecutionValues()
                        .setFolderRefreshAction(fca);

                // register the fact that a folder was updated
                CallState.getCallContext().getExecutionValues()
                        .setAnyFolderUpdated();
            } else {
                // Later folder changes in the same call add their entry to the existing action
                // instead of incrementing the epoch again or registering another listener.
                fca.invalidateEntry(obj.getObjectId(), getObjectStoreId(), parentId);
            }
        }


        // The count of queued hierarchy statements is taken as the growth of stmtList. For
        // example, creating under a non-root parent adds 2, creating under the root adds 1, a
        // delete adds 1, and a move adds 0 to 2.
        int oldCount = stmtList.size();

        if (executeChangeOp == ExecuteChangeOperation.CREATE) {
            createHierarchyEntries();
        } else if (executeChangeOp == ExecuteChangeOperation.UPDATE) {
            if (newParentContainer) {
                moveHierarchyEntries();
            }
        } else if (executeChangeOp == ExecuteChangeOperation.DELETE) {
            deleteHierarchyEntries();
        }

        // These statements are queued before super.preExecuteChange queues the main row
        // statements, so their results come first when postExecuteChange reads them.
        hierarchyStmtCount = stmtList.size() - oldCount;

        super.preExecuteChange();
    }

    /**
     * For the parent_container_id column this writes a freshly created Id instead of any value
     * taken from orb; all other shadow columns use the superclass behaviour.
     */
    @Override
    protected void addShadowOVPValue(DBStatementUpdateOrInsert sql,
                                     PropertyInfo propInfo, ObjectReferenceBase orb) {

        if (propInfo.getColumnName().equalsIgnoreCase("parent_container_id")) {
            // the parent container column gets a newly generated id
            sql.addInsertOrUpdateValue(propInfo.getColumnName(), Id.createId());
        } else {
            super.addShadowOVPValue(sql, propInfo, orb);
        }

    }

    @Override
    protected void postExecuteChange() {
        // The post-decrement runs the loop exactly hierarchyStmtCount times; for example, a count
        // of 2 checks two results and then leaves the field at -1 until the next preExecuteChange
        // assigns it.
        while (hierarchyStmtCount-- > 0) {
            stmtList.checkNextResult();
        }

        super.postExecuteChange();
    }

    @Override
    protected void handleException(EngineRuntimeException ex) {
        // On a database uniqueness failure during create or update, checkNameCollision may replace
        // it with a FolderName error; if no collision is found, the original exception goes on to
        // the superclass.
        if (ex.getExceptionCode() == ExceptionCode.DB_NOT_UNIQUE
                && (executeChangeOp == ExecuteChangeOperation.UPDATE
                || executeChangeOp == ExecuteChangeOperation.CREATE)) {
            // report a folder name collision under the same parent, if that caused the failure
            checkNameCollision();
        }

        super.handleException(ex);
    }

    @Override
    protected void buildInsertStatements(DBStatementInsert sql) {
        super.buildInsertStatements(sql);
    }

    @Override
    protected void buildUpdateStatements(DBStatementUpdate sql) {
        super.buildUpdateStatements(sql);
    }

    @Override
    protected void buildDeleteStatements(
            DBStatementDelete sql) {
        // Three extra statements are queued after the superclass delete; confirmDelete reads their
        // results in this same order: Relationship, DocVersion, Generic.
        super.buildDeleteStatements(sql);
        // Delete relationship entries from the Relationship table
        DBStatement relationshipSql = stmtList.createStatement();

        // Removes relationship rows whose tail is the folder being deleted.
        relationshipSql.addSQL("DELETE FROM " + relationshipSql.getQualifiedDBObjectName("Relationship") +
                " WHERE tail_id = ?");
        relationshipSql.addInBinding(obj.getObjectId());

        // Clear the security_folder_id property in the DocVersion and Generic tables
        DBStatement docVersionSql = stmtList.createStatement();

        docVersionSql.addSQL("UPDATE " +
                docVersionSql.getQualifiedDBObjectName("DocVersion") +
                " SET security_folder_id=null" +
                " WHERE security_folder_id = ?");
        docVersionSql.addInBinding(obj.getObjectId());

        // Generic Table/Class
        DBStatement genericSql = stmtList.createStatement();

        genericSql.addSQL("UPDATE " +
                genericSql.getQualifiedDBObjectName("Generic") +
                " SET security_folder_id=null" +
                " WHERE security_folder_id = ?");
        genericSql.addInBinding(obj.getObjectId());
    }

    /**
     * Runs at once on its own statement rather than through stmtList, so the epoch moves before
     * any queued statement executes. The UPDATE has no WHERE clause and increments every DDState
     * row.
     */
    private void updateFolderCacheEpoch() {
        DBStatement sql = new DBStatement(getDBContext());

        try {
            sql.addSQL("UPDATE " +
                    sql.getQualifiedDBObjectName("DDState") +
                    " set folder_cache_epoch = folder_cache_epoch + 1");
            sql.execute();
        } finally {
            sql.close();
        }
    }

    /**
     * Reads the parent's Container row with an update lock, executing immediately rather than
     * being queued. It selects only the constant 1, since the lock is the point and not the data.
     */
    private void lockParent(Id parentFolder) {
        DBStatementSelect sql = new DBStatementSelect(getDBContext());

        try {
            sql.addToSelectList("1");
            sql.appendFromClause(sql.getQualifiedDBObjectName("Container"));
            sql.appendWhereClause("object_id = ?");
            sql.addWhereInBinding(parentFolder);
            sql.setUseUpdateLock(true);

            DBResult res = sql.execute();

            // fetch a row so the update lock is taken
            res.nextRow();
        } finally {
            sql.close();
        }
    }

    /**
     * Targets every Container row that appears as a child_id under the moving folder in
     * HierarchyIndex. Because of the folder's self pair, this includes the moving folder's own
     * row.
     */
    private void lockSubtree(Id movingFolder) {

        DBStatementSelect sql = new DBStatementSelect(getDBContext());

        try {

            sql.addToSelectList("1");
            sql.appendFromClause(sql.getQualifiedDBObjectName("Container") + " c");
            // select every container below the moving folder
            sql.appendWhereClause("EXISTS (SELECT * FROM " + sql.getQualifiedDBObjectName("HierarchyIndex") + " hi" +
                    " WHERE parent_id=?" + " AND child_id=c.object_id)");
            // The single binding is the moving folder's id, used as parent_id in the EXISTS
            // subquery.
            sql.addWhereInBinding(movingFolder);
            sql.setUseUpdateLock(true);

            DBResult res = sql.execute();

            // fetch a row so the update lock is taken
            res.nextRow();
        } finally {
            sql.close();
        }
    }

    /**
     * Returns null when the Parent reference cannot be resolved to a repository identity.
     */
    private Id extractParentId(PropertyImpl parentProp) {
        Id parentId = null;

        RepositoryIdentity parentFolderOrb = (RepositoryIdentity) getResolvedObjectReference(parentProp);
        if (parentFolderOrb != null) {
            parentId = parentFolderOrb.getObjectId();
        }

        return parentId;
    }

    @Override
    protected void confirmInsert() {
        super.confirmInsert();
    }

    @Override
    protected void confirmUpdate() {
        super.confirmUpdate();
    }

    @Override
    protected void confirmDelete() {
        // The superclass result is read first, then the three results queued in
        // buildDeleteStatements, in the same order they were added.
        super.confirmDelete();

        // now get the remaining results of the statements added in buildDeleteStatements
        stmtList.getNextResult();
        stmtList.getNextResult();
        stmtList.getNextResult();
    }

    private void checkNameCollision() {
        // Values set but not dirty also count here, so the check works on both create and update
        // after the database has already rejected the row.
        PropertyImpl parentProp = (PropertyImpl) obj.getPropertyWithValueSet("Parent");
        PropertyImpl folderNameProp = (PropertyImpl) obj.getPropertyWithValueSet("FolderName");

        // Without a FolderName value nothing is checked and the original exception stands.
        if (folderNameProp != null) {
            boolean nameCollision = false;

            String folderName = folderNameProp.getStringValue();

            // The binding order is name, own id, then parent id. Excluding the folder's own id
            // keeps an update from colliding with its own row.
            DBInBindingList values = new DBInBindingList();
            values.add(folderName);
            values.add(obj.getObjectId());
            if (parentProp != null) {
                values.add(new Id(parentProp.getObjectReference().getObjectIdentity()));
                nameCollision =
                        checkExists("Container", "name = ? AND object_id <> ? AND parent_container_id = ?", values);
            } else {
                // With no Parent value, the collision check looks among rows whose
                // parent_container_id is null.
                nameCollision =
                        checkExists("Container", "name = ? AND object_id <> ? AND parent_container_id IS NULL", values);
            }

            if (nameCollision) {
                throw new EngineRuntimeException(ExceptionCode.E_NOT_UNIQUE, null,
                        ExceptionContext.PERSIST_PROPERTY_NOT_UNIQUE,
                        new Object[] {"FolderName",
                                classInfo.getSymbolicClassName()});
            }
        }
    }

    @Override
    protected void validateCurPendingAction() {
        super.validateCurPendingAction();

        if (executeChangeOp == ExecuteChangeOperation.UPDATE) {
            // Any dirty Parent counts here, even one without a value set, so any attempt to change
            // the root's parent is rejected.
            Property parentProp = obj.getDirtyProperty("Parent");

            if (parentProp != null) {
                if (obj.getObjectId().equals(GUIDConstants.fnId_RootFolder)) {
                    throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null,
                            ExceptionContext.PERSIST_CANNOT_MOVE_ROOT_FOLDER,
                            null);
                }
            }
        }
    }

    @Override
    protected void validateProperties() {
        // FolderName is checked before the superclass validation runs.
        validatePathProperty(obj, "FolderName");

        super.validateProperties();
    }

    /**
     * Static and package-visible so other persisters can apply the same rule to any path property.
     * An unchanged property or a null value passes; an empty string is rejected. Otherwise the
     * first listed character found fails, for example "a/b" fails on '/'.
     */
    static void validatePathProperty(EngineObjectImpl obj, String propName) {
        Property pathProp = obj.getDirtyProperty(propName);
        if (pathProp != null) {
            String path = pathProp.getStringValue();

            if (path != null) {
                if (path.length() == 0) {
                    throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null,
                            ExceptionContext.PERSIST_INVALID_EMPTY_PATH,
                            new Object[] {propName});
                } else {
                    // Check for invalid path characters.
                    for (int i = 0; i < INVALID_PATH_CHARS.length; i++) {
                        if (path.indexOf(INVALID_PATH_CHARS[i]) > -1) {
                            throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null,
                                    ExceptionContext.PERSIST_INVALID_PATH_CHAR,
                                    new Object[] {propName, path});
                        }
                    }
                }
            }
        }
    }

    /**
     * A linear scan over INVALID_PATH_CHARS; for example, ':' returns true and 'a' returns false.
     */
    static boolean isInvalidPathChar(char ch) {
        for (int i = 0; i < INVALID_PATH_CHARS.length; i++) {
            if (INVALID_PATH_CHARS[i] == ch) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inserts the self pair (X, X), then copies each row whose child is the parent, replacing the
     * child with X. For X under B under A: B's rows (A, B) and (B, B) yield (A, X) and (B, X).
     */
    private void createHierarchyEntries() {
        String qualifiedHierarchyIndex =
                stmtList.getDBContext().getQualifiedDBObjectName("HierarchyIndex");

        // Create new entry for this folder's id
        DBStatement sql = stmtList.createStatement();
        DBInBindingList values = new DBInBindingList();

        values.add(obj.getObjectId());
        values.add(obj.getObjectId());
        sql.addFormatInBindingSQL(values, "INSERT INTO " + qualifiedHierarchyIndex +
                " (parent_id, child_id) VALUES (?, ?)", null);

        PropertyImpl parentProp = (PropertyImpl) obj.getPropertyWithValueSet("Parent");

        // With no Parent value set, only the self pair is queued, so the count recorded by
        // preExecuteChange is 1.
        if (parentProp != null) {
            ObjectReferenceBase orb = parentProp.getObjectReference();
            Id parentId = extractObjectId(orb);

            // Ancestor entries are copied only when the parent is not the root folder
            if (!parentId.equals(GUIDConstants.fnId_RootFolder)) {
                // Set new entries, originating from this folder's parent, to match the parent's values
                DBStatement parentSql = stmtList.createStatement();

                // A lower bound of one affected row is expected; the parent's own self pair alone
                // supplies it.
                parentSql.setExpectedRowsAffected(1, -1);
                DBInBindingList parentValues = new DBInBindingList();

                // The bindings are the new child id first, then the parent id filtering child_id.
                parentValues.add(obj.getObjectId());
                parentValues.add(parentId);

                if (getDBContext().getDBType().equals(DatabaseType.DB2)) {
                    // DB2 gets an explicit cast of the bound child id
                    parentSql.addFormatInBindingSQL(parentValues, "INSERT INTO " + qualifiedHierarchyIndex +
                            " SELECT parent_id, " +
                            "CAST(? AS VARCHAR(16) FOR BIT DATA) FROM " + qualifiedHierarchyIndex + " WHERE child_id = ?", null);
                } else {
                    parentSql.addFormatInBindingSQL(parentValues, "INSERT INTO " + qualifiedHierarchyIndex +
                            " SELECT parent_id, ? FROM " + qualifiedHierarchyIndex + " WHERE child_id = ?", null);
                }
            }
        }
    }

    /**
     * Removes every row whose child_id is this folder, including its self pair.
     */
    private void deleteHierarchyEntries() {
        DBStatement sql = stmtList.createStatement();
        DBInBindingList values = new DBInBindingList();

        values.add(obj.getObjectId());
        sql.addFormatInBindingSQL(values, "DELETE FROM " + sql.getQualifiedDBObjectName("HierarchyIndex") +
                " WHERE child_id = ?", null);
    }


    private void moveHierarchyEntries() {
        // ZERO_ID marks that the preloaded object had no Parent value set, so the old parent is
        // unknown.
        Id oldParentId = Id.ZERO_ID;
        PropertyImpl oldParentProp = (PropertyImpl) preloadedObject.getPropertyWithValueSet("Parent");

        if (oldParentProp != null) {
            ObjectReferenceBase orb = oldParentProp.getObjectReference();
            oldParentId = extractObjectId(orb);
        }

        String qualifiedHierarchyIndex =
                stmtList.getDBContext().getQualifiedDBObjectName("HierarchyIndex");

        // When the old parent is the root, nothing is deleted: no ancestor rows above a top-level
        // folder are created with the root as parent.
        if (!oldParentId.equals(GUIDConstants.fnId_RootFolder)) {
            // Remove all hierarchy relationships caused by the old parent from ancestor nodes by removing all
            // (ancestor, descendant) pairs where:
            //   (1) the ancestor is an ancestor of the old parent, and
            //   (2) the descendant is a descendant of the moving folder

            DBStatement sql = stmtList.createStatement();
            DBInBindingList values = new DBInBindingList();

            // The known-parent form takes two bindings (id, id); the unknown-parent form adds a
            // leading (id, root) pair for the NOT EXISTS check, making four.
            if (oldParentId.equals(Id.ZERO_ID)) {
                values.add(obj.getObjectId());
                values.add(GUIDConstants.fnId_RootFolder);
            }
            values.add(obj.getObjectId());
            values.add(obj.getObjectId());

            // Old parent unknown: only remove entries if the folder is not directly under the root folder
            if (oldParentId.equals(Id.ZERO_ID))
            {
                // The NOT EXISTS guard makes the delete a no-op when the Container row still shows
                // the folder directly under the root.
                sql.addFormatInBindingSQL(values, "DELETE FROM " + qualifiedHierarchyIndex +
                        " WHERE NOT EXISTS " +
                        "(SELECT 1 FROM " + sql.getQualifiedDBObjectName("Container") +
                        " WHERE object_id = ? AND parent_container_id = ?) " +
                        "AND child_id IN " +
                        "(SELECT child_id FROM " + qualifiedHierarchyIndex + " WHERE parent_id = ?) " +
                        "AND parent_id IN " +
                        "(SELECT parent_id FROM " + qualifiedHierarchyIndex + " WHERE child_id = ? AND parent_id != child_id)", null);
            } else {
                // For X under B under A with child Y: child_id is in {X, Y} and parent_id is in
                // {A, B}, so it deletes (A,X), (A,Y), (B,X) and (B,Y). The pairs (X,X), (X,Y) and
                // (Y,Y) are kept.
                sql.addFormatInBindingSQL(values, "DELETE FROM " + qualifiedHierarchyIndex +
                        " WHERE child_id IN " +
                        "(SELECT child_id FROM " + qualifiedHierarchyIndex + " WHERE parent_id = ?) " +
                        "AND parent_id IN " +
                        "(SELECT parent_id FROM " + qualifiedHierarchyIndex + " WHERE child_id = ? AND parent_id != child_id)", null);
            }
        }

        PropertyImpl newParentProp = (PropertyImpl) obj.getPropertyWithValueSet("Parent");

        if (newParentProp != null) {
            ObjectReferenceBase orb = newParentProp.getObjectReference();
            Id newParentId = extractObjectId(orb);

            // Moving under the root inserts nothing, leaving the moved subtree with only its own
            // internal rows.
            if (!newParentId.equals(GUIDConstants.fnId_RootFolder)) {
                // Add new hierarchy paths for the move: the cross product of the new parent's
                // ancestors (T1) and the moving folder's subtree (T2).
                DBStatement sql = stmtList.createStatement();

                // At least one row is expected: the new parent's self pair crossed with the
                // folder's self pair.
                sql.setExpectedRowsAffected(1, -1);
                DBInBindingList values = new DBInBindingList();

                values.add(newParentId);
                values.add(obj.getObjectId());

                // For a new parent D under C and the subtree {X, Y}: T1 is {C, D} and T2 is {X,
                // Y}, which inserts (C,X), (C,Y), (D,X) and (D,Y).
                sql.addFormatInBindingSQL(values, "INSERT INTO " + qualifiedHierarchyIndex +
                        " SELECT T1.parent_id, T2.child_id " +
                        "FROM " + qualifiedHierarchyIndex + " T1, " +
                        qualifiedHierarchyIndex + " T2 " +
                        "WHERE T1.child_id = ? AND T2.parent_id = ?", null);
            }
        }
    }

}
