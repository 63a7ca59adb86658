package com.fentanix.engine.metadatacache;

import com.fentanix.api.util.Id;

import java.io.Serializable;

/**
 * Serializable holder for one audit definition's settings. No serialVersionUID is declared, so
 * adding, removing or retyping a field changes the computed version and stops older serialized
 * forms from loading.
 */
public class AuditDefinition implements Serializable {

    protected Id eventId;
    protected boolean auditSuccess;
    protected boolean auditFailure;
    protected boolean includeSubclasses;
    /**
     * Plain int with no range check here; callers get back whatever was stored.
     */
    protected int objectStateRecordingLevel;
    protected String filterExpression;
    protected String filteredPropertyName;
    protected boolean isEnabled;
    protected String displayName;

    /**
     * Method to get the value for the AuditFailure property for AuditDefinition objects
     * 
     * @return boolean representing the value of the AuditFailure property
     */
    public boolean getAuditFailure()
    {
        return auditFailure;
    }

  /**
   * Method to get the value for the AuditSuccess property for AuditDefinition objects
   * 
   * @return boolean representing the value of the AuditSuccess property
   */
	public boolean getAuditSuccess() {
		return auditSuccess;
	}

  /**
   * Method to get the value for the EventId property for AuditDefinition objects
   * 
   * @return Id representing the value of the EventId property
   */
	public Id getEventId() {
		return eventId;
	}

  /**
   * Method to get the value for the IncludeSubclasses property for AuditDefinition objects
   * 
   * @return boolean representing the value of the IncludeSubclasses property
   */
	public boolean getIncludeSubclasses() {
		return includeSubclasses;
	}

  /**
   * Method to get the value for the ObjectStateRecordingLevel property for AuditDefinition objects
   * 
   * @return int representing the value of the ObjectStateRecordingLevel property
   */
	public int getObjectStateRecordingLevel() {
		return objectStateRecordingLevel;
	}

  	/**
  	 * The filter expression and filtered property name have no Javadoc or setters here. Like the
  	 * other fields, they are set from within the package or by subclasses.
  	 */
  	public String getFilterExpression() {
		return filterExpression;
	}

	/**
	 * Holds the property's name as a String, not its Id.
	 */
	public String getFilteredPropertyName() {
		return filteredPropertyName;
	}

  /**
   * Method to get the value for the DisplayName property for AuditDefinition objects
   * 
   * @return String representing the value of the DisplayName property
   */
	public String getDisplayName() {
		return displayName;
	}

  /**
   * Method to get the value for the IsEnabled property for AuditDefinition objects
   * 
   * @return boolean representing the value of the IsEnabled property
   */
	public boolean getIsEnabled() {
		return isEnabled;
	}
}
