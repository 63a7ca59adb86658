/*
 * Loads folder objects, adding folder-specific rules to ContainableClassRetriever. PathName and
 * InheritParentPermissions are computed rather than read, and the root folder's name and parent
 * are made settable. Enumeration picks its where clause by parent property: a Relationship join
 * for FoldersFiledIn, the root folder as parent for TopFolders, and name-based paging for
 * SubFolders. For SubFolders, buildEnumLoadStmt records the name column, augmentLoadObject keeps
 * each row's name in nameArray, and getEnumContinueWith turns the last kept name into the continue
 * string, so the three must run in that order.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.GUIDConstants;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.security.SDCacheEntry;
import com.fentanix.engine.security.SecurityDescriptor;
import com.fentanix.engine.security.SecurityServer;

public class FolderClassRetriever extends ContainableClassRetriever {

	protected Object[] nameArray = null;

	/**
	 * Stays -1 until a SubFolders enumeration adds the name column; augmentLoadObject captures
	 * names only when it is 0 or more.
	 */
	protected int nameIdx = -1;

	private boolean isRootFolder() {

		return getSelectedObjectId().equals(GUIDConstants.fnId_RootFolder);
	}

	/*
	 * Computes PathName and InheritParentPermissions, and makes the root
	 * folder's name and parent settable.
	 */
	protected boolean loadScalarProperty(SelectedProperty sp, DBResult res,
			PropertyFilter filter) {
		// PathName is taken from FolderCache for the selected folder and returns true without
		// going through super.loadScalarProperty.
		if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_PathName)) {
			// PathName
			FolderCache fc = FolderCache.getFolderCache(getDbContext());
			String pathName = fc.getFolderPathName(getSelectedObjectId());
			sp.setValue(pathName);
			sp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
			return true;
		}

		else if (sp.propertyInfo.getPrimaryId().equals(
				Constants.Prop_InheritParentPermissions)) {
			// this property calculated from the SecurityDescriptor object.
			Id secId = res.getId(securityIdColumn);
			// The value is true when the security descriptor is not protected from Parent; with no
			// security id or no descriptor the value stays unset, and super runs in every case.
			if (secId != null) {
				SDCacheEntry sdce = SecurityServer.loadSecDesc(dbContext,
						secId);
				SecurityDescriptor sd = sdce.getSecurityDescriptor();
				if (sd != null) {
					sp.setValue(!sd.isProtectedFrom(Constants.Prop_Parent));
					sp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
				}
			}
		} else if (isRootFolder()) {
			if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_FolderName)) {
				sp.setSettability((byte) 1);
			} else if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_Parent)) {
				sp.setSettability((byte) 1);
			}
		}
		return super.loadScalarProperty(sp, res, filter);
	}

	/**
	 * add the where clause to the select statement
	 */
	protected void addIndLoadWhereClauseToSelect(SelectStatementEx selectStmt,
			Id objectId, ClassInfo parentClass, PropertyInfo parentProp) {

		// For a parent's RootFolder property, the fixed root folder id replaces objectId and the
		// parent property is dropped before super builds the clause.
		if (parentProp != null
				&& parentProp.getPrimaryId().equals(Constants.Prop_RootFolder)) {
			super.addIndLoadWhereClauseToSelect(selectStmt, GUIDConstants.fnId_RootFolder,
					parentClass, null);
		} else
			super.addIndLoadWhereClauseToSelect(selectStmt, objectId, parentClass,
					parentProp);
	}

	/**
	 * Enum Build where Clause
	 */
	protected void buildEnumLoadStmt(SelectStatementEx selectStmt,
			Id parentObjectId, ClassInfo parentClassInfo,
			PropertyInfo parentPropInfo, int maxRecs, String continueFrom, PropertyFilter filter) {

		// FoldersFiledIn reaches folders through Relationship rows whose tail is the folder and
		// whose head is the parent; the parent is bound here, so super gets null in its place.
		if (parentPropInfo.getPrimaryId().equals(Constants.Prop_FoldersFiledIn)) {
			selectStmt
					.setUsesJoin(true);
			selectStmt
					.setFromClause(selectStmt.getQualifiedDBObjectName("Container")
							+ " T0"
							+ " INNER JOIN "
							+ selectStmt.getQualifiedDBObjectName("Relationship")
							+ " T1" + " ON T0.object_id = T1.tail_id");

			selectStmt.appendWhereClauseWithBinding("T1.head_id = ?",
					parentObjectId);

			super.buildEnumLoadStmt(selectStmt, null, parentClassInfo,
					parentPropInfo, maxRecs, continueFrom, filter );

		} else {
			if (parentPropInfo.getPrimaryId().equals(
					Constants.Prop_TopFolders)) {

				// TopFolders are the folders whose parent container is the root folder.
				selectStmt.appendWhereClauseWithBinding(
						"parent_container_id = ?",
						GUIDConstants.fnId_RootFolder);
			} else
				if (parentPropInfo.getPrimaryId().equals(Constants.Prop_SubFolders)) {

					/** Load the name column for the continueWith string **/
					setupContinueFromProp(
							new PropertyInfo[] { requiredClass.getPropertyInfo(Constants.Prop_FolderName) }, selectStmt,
							continueFrom, -1, true);

					// Kept so augmentLoadObject can read each row's name for the continue string.
					nameIdx = selectStmt.addToSelectList("name");
				}

			super.buildEnumLoadStmt(selectStmt, parentObjectId, parentClassInfo,
					parentPropInfo, maxRecs, continueFrom, filter );
		}

	}

	/**
	 * Builds the continue string from the last folder name for SubFolders.
	 */
	protected String getEnumContinueWith(ClassInfo parentClassInfo,
			PropertyInfo parentPropInfo, EngineObjectImpl lastObject) {

		if (parentPropInfo.getPrimaryId().equals(Constants.Prop_SubFolders)) {
			PropertyInfo[] orderProps = new PropertyInfo[1];

			orderProps[0] = requiredClass
					.getPropertyInfo(Constants.Prop_FolderName);

			// Uses nameArray, the name of the last row loaded, not lastObject; the count 1 and the
			// FolderName ordering match what buildEnumLoadStmt set up.
			String continueWith = buildContinueString(1, nameArray, orderProps,
					-1);

			return continueWith;
		}

		return super
				.getEnumContinueWith(parentClassInfo, parentPropInfo, lastObject);
	}

	/**
	 * Remembers the name column of the loaded row for the continue string.
	 */
	protected EngineObjectImpl augmentLoadObject(DBResult res, PropertyFilter filter, boolean performAccessCheck) {

		// Each row replaces nameArray, so after a page it holds the last row's name; the method
		// always returns null.
		if (nameIdx >= 0) {
			nameArray = new Object[1];
			nameArray[0] = res.getValue(nameIdx, 8);
		}

		return null;
	}
}
