package com.fentanix.engine.retrieve;

import com.fentanix.api.events.Event;
import com.fentanix.api.events.ObjectChangeEvent;
import com.fentanix.api.property.FilterElement;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.QueueItemImpl;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.queueitem.QueueItemDispatcher;
import com.fentanix.engine.util.ServerEventInputStream;

import java.util.HashMap;

/**
 * Loads queue items. EventObject and SourceObject have no columns of their own; both are read from
 * one serialized data column.
 */
public class QueueItemRetriever extends IndependentClassRetriever
{
    /* we will need to deserialize the data column, and set the event object and source object if need be */
    private boolean readSerializedData = false;
    /**
     * Object deserialized from serialized_data. It stays null when that column is not selected or
     * its data is null or empty.
     */
    private Object serializedObject = null;
    /**
     * Stays -1 until augmentScalarProperties selects the column. A negative value means neither
     * EventObject nor SourceObject was requested.
     */
    private int serializedDataColumn = -1;
    private int eventOperationColumn = -1;
    
    /**
     * The first call for a row deserializes the data column. Every call, that one included, then
     * answers EventObject and SourceObject from that object and hands other properties to the
     * superclass.
     */
    protected boolean loadScalarProperty(SelectedProperty sp, DBResult res, PropertyFilter filter)
    {
        if ( false == readSerializedData){
            
            // The flag is set before deserializing, so a failed deserialization is not retried
            // while it stays set.
            readSerializedData = true;
            /* first, read the data column and deserialize the object */
            if( serializedDataColumn >= 0)
            {
                byte[] data = res.getBytes(serializedDataColumn);
                // event_operation is always selected together with serialized_data, so this index
                // is valid whenever serializedDataColumn is.
                int eventOperation = res.getInt(eventOperationColumn);
                if ( data != null && data.length > 0){
                    /* for this event operation the data starts with a 16 byte header, which is skipped */
                    if (QueueItemDispatcher.EVENT_OPERATION_TYPE.equals(eventOperation))
                    {
                        // Example: 100 bytes of data leave an 84-byte payload, copied from offset
                        // 16.
                        byte[] serializedData = new byte[data.length - 16];
                        System.arraycopy(data, 16, serializedData, 0, data.length - 16);
                        data = serializedData;
                    }
                    // Deserialization uses the connection of the current call context.
                    serializedObject = ServerEventInputStream.deserializeObject(data, CallState.getCallContext().getConnection());
                }
            }
        }
        if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_EventObject))
        {
            // Returns false when the data column was not selected.
            if( serializedDataColumn < 0)
            {
                return false;
            }
            // Any payload that is not an Event leaves the value unset but still returns true.
            if( serializedObject instanceof Event)
            {
                sp.setValue(serializedObject);
            }
            return true;

        }
        else if (sp.propertyInfo.getPrimaryId().equals(Constants.Prop_SourceObject))
        {
            // The source object is taken only from an ObjectChangeEvent. Any other payload, or an
            // unselected column, returns false.
            if( serializedDataColumn >= 0) 
            {
                if( serializedObject instanceof ObjectChangeEvent)
                {
                    sp.setValue(((ObjectChangeEvent)serializedObject).get_SourceObject());
                }
                else
                {
                    return false;
                }
            }
            else
            {
                return false;
            }
            return true;
        }
        return super.loadScalarProperty(sp, res, filter);
    }
    
    /**
     * Clears the deserialized data of the previous row before this row's properties are read.
     */
    protected void loadObjectFromRow(DBResult result, PropertyFilter filter, boolean setSkippedToNull)
    {
        readSerializedData = false;
        serializedObject = null;
        super.loadObjectFromRow(result, filter, setSkippedToNull);
    }
    
    /**
     * Add the scalar properties to the select statement. If the property filter
     * includes EventObject or SourceObject, we select the serialized_data and
     * event_operation columns
     */
    protected void augmentScalarProperties(SelectStatementEx selectStmt,
            ClassInfo ci, int tableNum, boolean includeSubclasses, HashMap nameToPropIndexMap,
            PropertyFilter filter)
    {
        // The superclass builds the base select list first; the two extra columns are then
        // appended after it.
        super.augmentScalarProperties(selectStmt, ci, tableNum, includeSubclasses, nameToPropIndexMap, filter);
        if ( filter != null )
        {
            FilterElement[] fel = filter.getIncludeProperties();
            if ( fel != null )
            {
                for(int i = 0; i < fel.length; i++)
                {
                    // Matches by symbolic name. The return after the first match keeps the columns
                    // from being added twice when both properties are requested.
                    if ((true == fel[i].getValue().equals("EventObject")) || (true == fel[i].getValue().equals("SourceObject")))
                    {
                        serializedDataColumn = selectStmt.addToSelectList(tableNum, "serialized_data");
                        eventOperationColumn = selectStmt.addToSelectList(tableNum, "event_operation");
                        return;
                    }
                }
            }
        }
    }
    
    /** 
     * Load object from select. If the deserialized data is a string, it is set
     * as the principal name of the queue item.
     * @param engObj         Object to load properties into.
     * @param filter         Property filter.
     * @param res            Database result.
     */
    protected void loadObjectFromSelectionList(EngineObjectImpl engObj, 
        PropertyFilter filter, DBResult res )
    {
        super.loadObjectFromSelectionList(engObj, filter, res);
        // A String payload is the principal name rather than an event.
        if( null != serializedObject && serializedObject instanceof String){
            ((QueueItemImpl)engObj).setPrincipalName( (String) serializedObject);
        }
    }
    
}
