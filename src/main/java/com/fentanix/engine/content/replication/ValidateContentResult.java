package com.fentanix.engine.content.replication;

import com.fentanix.api.util.Id;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Results object for Validate Content operations.
 *
 */
public class ValidateContentResult {

  //real content validation results for each connector
  private Map<Id, Object[]> validateContentResults = new HashMap<Id, Object[]>();
  
  //the content id of these results
  private Id contentId;

  /**
   * Printed for a connector whose result array is null.
   */
  private static final String NO_RESULTS = "No validate content results";

  /**
   * Create a validate content results object.
   */
  public ValidateContentResult() {
  }

  /**
   * Create a validate content results object for the given content id.
   * 
   * @param contentId the content id.
   */
  public ValidateContentResult(Id contentId) {
    this.contentId = contentId;
  }

  /**
   * Get the results object content id.
   * 
   * @return the content id.
   */
  public Id getContentId() {
    return contentId;
  }

  /**
   * Set the results object content id.
   * 
   * @param contentId the content id.
   */
  public void setContentId(Id contentId) {
    this.contentId = contentId;
  }

  /**
   * Add a Map of connector id -> results objects to this content
   * validation results set. This will not clear using this method. It is
   * additive only.
   * 
   * @param results validation results Map.
   */
  public void addResults(ValidateContentResult results) {
    // Results for a connector id already present overwrite the earlier entry. The argument must
    // not be null.
    Map<Id, Object[]> vcResults = results.getAllResults();
    Set<Id> connIds = vcResults.keySet();
    for(Id connId: connIds) {
      Object[] rsvp = vcResults.get(connId);
      validateContentResults.put(connId, rsvp);
    }
  }

  /**
   * Add a connector id -> results pair to this content
   * validation results set. This will not clear using this method. It is
   * additive only.
   * 
   * @param connectorId The connector id.
   * @param result the validation results for this connector.
   */
  public void addResult(Id connectorId, Object[] result) {
    // Replaces any earlier result for the same connector. A null result is kept and printed as
    // NO_RESULTS.
    validateContentResults.put(connectorId, result);
  }

  /**
   * Get validation results for the specified connector.
   * 
   * @param connectorId the connector id.
   * @return the validation result.
   */
  public Object[] getResult(Id connectorId) {
    return validateContentResults.get(connectorId);
  }
  
  /**
   * Set validate content failure result. This will be validate content
   * call failed and the exception is trapped into the results.
   * 
   * @param connectorId the connector id.
   * @param exMsg the exception message.
   */
  public void addFailureResult(Id connectorId, String exMsg) {
    // Failure entries use a fixed three-element layout: -3, then 0, then the message text. Readers
    // that index these arrays depend on this order.
    Object[] result = new Object[3];
    result[0] = -3;
    result[1] = 0;
    // exMsg must not be null, since new String(null) throws NullPointerException.
    result[2] = new String(exMsg);
    validateContentResults.put(connectorId, result);
  }
  
  /**
   * Get all the validation results object.
   * 
   * @return the map of connector ids to their validation results.
   */
  public Map<Id, Object[]> getAllResults() {
    // Returns the internal map, so changes made by callers alter this object.
    return validateContentResults;
  }

  /**
   * Returns the number of results in this object.
   * 
   * @return int for the size.
   */
  public int size() {
    return validateContentResults.size();
  }

  /**
   * Get the string representation of this validate content results.
   */
  public String toString() {
    // With no entries, only the content id is reported, and it may be null.
    if (validateContentResults.size() == 0)
      return "No validate content results for contentId=" + contentId;

    StringBuffer buf = new StringBuffer("Validate content results for contentId=");
    buf.append(contentId);
    //put a white space and add a new line for headers in table
    buf.append(".  \n");
    
    //retrieve the connector ids in the table, track only those connectors relevant to the results
    Set<Id> connectorIds = validateContentResults.keySet();
    // HashMap iteration order is not defined, so connector lines may appear in any order.
    for(Id connectorId: connectorIds) {
      buf.append("connectorId=");
      buf.append(connectorId.toString());
      buf.append(": ");
      
      Object[] rsvp = validateContentResults.get(connectorId);
      if (rsvp == null) {
        buf.append(NO_RESULTS);
      } else {
        for (int i = 0; i < rsvp.length; i++) {
          if (i > 0)
            buf.append(", ");
  
          buf.append("[");
          buf.append(i);
          buf.append("]=");
          // String.valueOf prints "null" for null elements instead of throwing.
          buf.append(String.valueOf(rsvp[i]));
        }
      }

      //put a white space and add a new line after every connectorId record and results
      buf.append(";  \n");
    }

    return buf.toString();
  }
}
