package com.fentanix.engine.content.replication;

import com.fentanix.api.util.Id;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The results of a delete content operation. Holds onto the results of a delete
 * content call for all replicas that were found for the content Id.
 * 
 * Results are stored in a map, deleteContentResults. The key of the map is the
 * connector/replicator Id. The generic type of the value field of the map is:
 * array of objects. The array is organized as:
 * <ul>
 * <li>objects[0] - the return code of performing the delete operation on that
 * replica</li>
 * <li>objects[1] - optional error string indicating why the delete failed</li>
 * </ul>
 */
public class DeleteContentResult
{
    private static final String NO_RESULTS = "No delete content results";
    
    /*
     * Return codes stored in objects[0] of a result.
     */
    
    public static int Delete_Success_Content_Deleted         =  0;
    /**
     * Not-exists counts as a successful delete, as its name says. Only -2 marks a failure.
     */
    public static int Delete_Success_Content_Does_Not_Exist  = -1;
    public static int Delete_Content_Failed                  = -2;

    /**
     * Results keyed by connector Id.
     */
    private Map<Id, Object[]> deleteContentResults = new HashMap<Id, Object[]>();
    
    /**
     * Content Id - the same for all replicas.
     */
    private Id contentId;

    /**
     * contentId stays null until setContentId is called.
     */
    public DeleteContentResult()
    {
        return;
    }

    public DeleteContentResult(Id contentId)
    {
        this.contentId = contentId;
    }
    
    public Id getContentId()
    {
        return contentId;
    }
    
    public void setContentId(Id contentId)
    {
        this.contentId = contentId;
    }
    
    /**
     * Add all the results from another DeleteContentResult
     * 
     * @param results is another DeleteContentResult
     */
    public void addResults(DeleteContentResult results)
    {
        // Entries are copied by connector id, and a later result replaces an earlier one for the
        // same connector. The other result's contentId is not copied.
        Map<Id, Object[]> dcResults = results.getAllResults();
        Set<Id> connIds = dcResults.keySet();
        for (Id connId : connIds)
        {
            Object[] rsvp = dcResults.get(connId);
            deleteContentResults.put(connId, rsvp);
        }
    }
    
    /**
     * Add one result to the map.
     * 
     * @param connectorId is the connectorId which identifies the replica device 
     * @param result is the Object array of delete content operation results
     */
    public void addResult(Id connectorId, Object[] result)
    {
        // A null result may be stored. toString reports it as "No delete content results".
        deleteContentResults.put(connectorId, result);
    }

    public Object[] getResult(Id connectorId)
    {
        return deleteContentResults.get(connectorId);
    }

    public void addFailureResult(Id connectorId, String exMsg)
    {
        // The result has the two-element layout described on the class: the code in [0] and the
        // message in [1]. exMsg must be non-null, because new String(null) throws
        // NullPointerException.
        Object result[] = new Object[2];
        result[0] = Delete_Content_Failed;
        result[1] = new String(exMsg);
        deleteContentResults.put(connectorId, result);
    }
    
    /**
     * Return all delete content results in order to iterate through them
     * 
     * @return a mapping of connectorId / serverOperationResult
     */
    public Map<Id, Object[]> getAllResults()
    {
        // The live map is returned, so changes made through it alter this result.
        return deleteContentResults;
    }
    
    /**
     * Number of results
     * 
     * @return number of results
     */
    public int size()
    {
        return deleteContentResults.size();
    }
    
    @Override
    public String toString()
    {
        if (deleteContentResults.size() == 0)
            return "No delete content results for contentId="+contentId;
        StringBuffer buf = new StringBuffer("Delete/Backout content results for contentId=");
        buf.append(contentId);
        buf.append(".  \n");
        // HashMap iteration order is unspecified, so the connectors may be listed in any order.
        Set<Id> connectorIds = deleteContentResults.keySet();
        for(Id connectorId : connectorIds)
        {
            buf.append("connectorId=");
            buf.append(connectorId.toString());
            buf.append(": ");
            Object[] rsvp = deleteContentResults.get(connectorId);
            if(rsvp == null)
                buf.append(NO_RESULTS);
            else
            {
                for(int i=0; i<rsvp.length; i++)
                {
                    if(i>0)
                        buf.append(", ");
                    buf.append("[");
                    buf.append(i);
                    buf.append("]=");
                    buf.append(String.valueOf(rsvp[i]));
                }
            }
            buf.append(";  \n");
        }
        return buf.toString();
    }

}
