package com.fentanix.engine.collaboration;

import com.fentanix.api.action.ChangeClass;
import com.fentanix.api.action.PendingAction;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.events.ChangeClassEvent;
import com.fentanix.api.events.ObjectChangeEvent;
import com.fentanix.api.events.UpdateEvent;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.ConfigValueLookup;

/**
 * Handle ObjectChangeEvents that semantically relate to teamspace infrastructure.
 * The default action taken once matching events are detected is to throw a   
 * ClbRuntimeException to abort the transaction. Setting the allowTeamspaceChangeClass to true
 * removes the abort for ChangeClassEvents - but most callers should leave it set to "false".
*/
public class FolderObjectChangeEventHandler extends ObjectChangeEventHandlerBase {
   	/**
   	 * Read once when the class is loaded, so changing the setting takes effect only after a
   	 * reload. When it is false, a change to the fixed class Id below is rejected.
   	 */
   	protected static boolean allowTeamspaceChangeClass = ConfigValueLookup.getValueAsBoolean("allowTeamspaceChangeClass", false);
	public FolderObjectChangeEventHandler(){
		//	NOP
	}
	@Override
	public void doSocialCollaborationWork(ObjectStore os, ObjectChangeEvent event, Id subId) {
		// Only a containment change is checked here. An update that leaves "Parent" untouched
		// passes without any lookups.
		if(event instanceof UpdateEvent){
			Folder fldr = (Folder)event.get_SourceObject();
			Property parent = fldr.getProperties().get("Parent");
			//check for change in containment
			if(parent.isDirty()){
			   	Folder parentFldr = fldr.get_Parent();
				Folder ctrlTS = (Folder)fldr.getProperties().getObjectValue("ClbTeamspace");
				Folder parentCtrlTS = (Folder)parentFldr.getProperties().getObjectValue("ClbTeamspace");
				// A folder with no controlling ClbTeamspace may not move under a parent of the
				// fixed class Id, or under a parent that has its own ClbTeamspace.
				if (ctrlTS == null) {
					if (parentFldr.get_ClassDescription().get_Id().equals(new Id("{40AFE3FC-FA32-42DB-B41D-AC82C1D155B1}"))
                    	||
                    	parentCtrlTS != null) {
				    	throw new ClbRuntimeException(ClbReasonCode.ILLEGAL_TEAMSPACE_MOVE_ATTEMPT, null);
				    }
				}
				else {
					// A folder that has a ClbTeamspace must stay either directly under that
					// teamspace or under a folder controlled by the same teamspace.
					if (! (ctrlTS.equals(parentFldr) || ctrlTS.equals(parentCtrlTS))){
						throw new ClbRuntimeException(ClbReasonCode.ILLEGAL_TEAMSPACE_MOVE_ATTEMPT, null);
					}
				}
			}
		}
		else if(event instanceof ChangeClassEvent){
		//	Don't allow (by default) Teamspace folder to be changed in class
			if (!allowTeamspaceChangeClass)
			{
				Folder fldr = (Folder)event.get_SourceObject();
				PendingAction[] pa = fldr.getPendingActions();
				// Every pending ChangeClass action is checked. The target may be given as a class
				// Id string or as a symbolic name, so both forms are compared.
				for(int i = 0; i < pa.length; ++i){
					if(pa[i] instanceof ChangeClass){
						String idorSymName = ((ChangeClass)pa[i]).getNewClass();			            	
						if (idorSymName.equals("{40AFE3FC-FA32-42DB-B41D-AC82C1D155B1}")){
							throw new ClbRuntimeException(ClbReasonCode.ILLEGAL_TEAMSPACE_CLASS_CHANGE, null);
						}
						// Fetched for each ChangeClass action so the symbolic name of the fixed
						// class Id can be compared.
						ClassDescription cd = Factory.ClassDescription.fetchInstance(os, "{40AFE3FC-FA32-42DB-B41D-AC82C1D155B1}", null);
						if (cd != null && 
					  		cd.get_SymbolicName().equals(idorSymName)) {
							throw new ClbRuntimeException(ClbReasonCode.ILLEGAL_TEAMSPACE_CLASS_CHANGE, null);
						}
					}
				}
			}
		}
	}

	@Override
	public void doActivityStreamWork(ObjectStore os, ObjectChangeEvent event,
			Id subId) {
		ActivityStreamImpl.createFolderActivityStreamQueueEntry(os, event, subId);
	}
}
