package com.fentanix.engine.collaboration;

import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.engine.ChangePreprocessor;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.property.Property;

/**
 * This class is a ChangePreprocessor event handler that gets calls before
 * Folder objects are created. It sets the explicit teamspace scope of the new
 * folder; this is either from the explicitly specified teamspace scope of the
 * parent folder, or in the case of teamspace folders, that same parent folder.
 * 
 * 
 */
public class FolderCreateChangePreprocessor implements ChangePreprocessor {

	/**
	 * Fetched together in refreshIfNeeded when either is missing from the parent.
	 */
	private static String[] teamspaceProp = { "ClbTeamspace", "ClassDescription" };
	private HandlerCallContext hcc = HandlerCallContext.getInstance();

	/**
	 * Pre-processing event handler method for changed create requests of Folder
	 * objects.
	 * 
	 * @param sourceObj
	 *            the object that is going to be saved to the repository.
	 * @return true, if sourceObj has been changed, otherwise false
	 * @throws EngineRuntimeException
	 */
	public boolean preprocessObjectChange(IndependentlyPersistableObject sourceObj) throws EngineRuntimeException {
		boolean changed = false;
		// Process reviewers changed in this request
		Property revProp = sourceObj.getProperties().find("ClbDocumentReviewers");
		if (revProp != null && revProp.isDirty()) {
			DocumentReviewHandler.processReviewers(revProp, null, true);
		}
		// Scope is assigned only at creation; update requests keep their existing scope.
		if (P8Util.isCreatePending(sourceObj)) {
			Folder folder = (Folder) sourceObj;

			if (hcc.isDetailTraceEnabled() && folder.getProperties().isPropertyPresent("FolderName")) {
				hcc.traceDetail("Invoked folder change preprocessor for class: " + sourceObj.getClassName() + ", folder name = " + folder.get_FolderName());
			}

			Folder parent = null;
			// The parent is read only if it is in the cache; without it the folder gets no scope.
			if (folder.getProperties().isPropertyPresent("Parent")) {
				parent = folder.get_Parent();
			}
			if (parent != null) {
				refreshIfNeeded(parent);
				// The parent's own scope comes first; only a teamspace parent without one becomes
				// the scope itself.
				Folder teamspaceScope = (Folder) parent.getProperties().getObjectValue("ClbTeamspace");
				if (teamspaceScope != null) {
					hcc.traceDetail("Folder Change Preprocessor: teamspace scope set via parent folder teamspace scope property");
				} else if (parent.get_ClassDescription().describedIsOfClass("{40AFE3FC-FA32-42DB-B41D-AC82C1D155B1}")) {
					teamspaceScope = parent;
					hcc.traceDetail("Folder Change Preprocessor: teamspace scope set from parent Teamspace folder");
				}
				if (teamspaceScope != null) {
					folder.getProperties().putObjectValue("ClbTeamspace", teamspaceScope);
					changed = true;
				} else {
					hcc.traceDetail("Folder Change Preprocessor: No Change");
				}
			}
		}
		return changed;
	}

	/**
	 * Fetches both properties in one call when either is absent.
	 */
	private void refreshIfNeeded(Folder folder) {
		if (!folder.getProperties().isPropertyPresent("ClbTeamspace") || !folder.getProperties().isPropertyPresent("ClassDescription")) {
			folder.fetchProperties(teamspaceProp);
		}
	}
}
