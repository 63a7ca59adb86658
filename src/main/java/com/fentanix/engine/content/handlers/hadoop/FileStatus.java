/*
 * Parses a JSON reply held in a byte buffer and keeps four file attributes from it: length, block
 * size, permission and owner. extractFileStatus copies the first actualLength bytes and decodes
 * them with the platform default charset. It parses the top object and hands it to processObject,
 * which walks every key and recurses through processObject and processArray for nested objects and
 * arrays. A matching key at any depth is therefore picked up, and a later match overwrites an
 * earlier one. Fields keep -1 or null when no key matches, and any parse or number error is logged
 * and reported as false.
 */
package com.fentanix.engine.content.handlers.hadoop;

import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Iterator;

public class FileStatus {
    /** Logging capabilities */
    private static final Logger logger = Logger.getLogger(FileStatus.class, SubSystem.ContentStorage);
    /** Standard class name prefixed to log messages */
    private static final String clsnm = FileStatus.class.getSimpleName() + ".";

    /**
     * We use this structure to store the file status information
     */
    protected long length = -1;  // default to -1 if not initialized
    protected long blockSize = -1;  // default to -1 if not initialized
    protected long permission = -1;  // default to -1 if not initialized
    protected String owner = null;  // default to null if not initialized
    
    public FileStatus() {
        
    }
    
    @Override
    public String toString() {
        return "length=" + length
                + ", blockSize=" + blockSize
                + ", permission=" + permission
                + ", owner=" + owner;
    }
    
    public boolean extractFileStatus(byte[] buffer, int actualLength) {
        final String mthdnm = clsnm + "extractFileStatus";
        
        boolean traceOn = logger.isDetailTraceEnabled();        
        if ( traceOn ) {
            logger.traceDetail(mthdnm + ", actualLength=" + actualLength);
        }
        
        try {
            // Copy only the length of the retrieved content.
            byte[] jsonBuffer = new byte[actualLength];
            // Only the first actualLength bytes are used, so a buffer larger than the reply adds
            // no trailing bytes. An actualLength above the buffer size, or below zero, throws and
            // ends in false.
            System.arraycopy(buffer, 0, jsonBuffer, 0, actualLength);
            
            // Transform from bytes to String
            String text = new String(jsonBuffer);
            
            // Transform from string to JSONObject (top).
            JSONObject obj = JSONObject.parse(text);
            // processObject may set some fields before a later value fails to convert; those stay
            // set even though false is returned.
            processObject(obj);
            return true;
        } catch (Exception e) {
            logger.error(mthdnm + ", failed to parse JSON response", e);
        }
        
        return false;
    }
    
    private void processObject(JSONObject obj) {
        final String mthdnm = clsnm + "processObject";
        
        boolean traceOn = logger.isDetailTraceEnabled();        
        Iterator<String> it = obj.keySet().iterator();
        
        String key;
        Object value;
        while (it.hasNext()){            
            key = it.next();
            value = obj.get(key);
            if ( traceOn ) {
                logger.traceDetail(mthdnm + ", key=" + key  + ", value=" + value);
            }
            
            if ( value instanceof JSONObject)
                processObject((JSONObject)value);
            else if ( value instanceof JSONArray )
                processArray((JSONArray)value);
            else if ( value != null ) {
                // Keys match ignoring case, so "blockSize" and "BLOCKSIZE" both match "blocksize".
                // Values become longs through their string form, e.g. 4096 gives 4096L. A
                // non-numeric value such as "x" throws NumberFormatException, which is caught in
                // extractFileStatus.
                if ( key.compareToIgnoreCase("length") == 0 )
                    this.length = Long.valueOf(value.toString());
                else if ( key.compareToIgnoreCase("blocksize") == 0 )
                    this.blockSize = Long.valueOf(value.toString());
                else if ( key.compareToIgnoreCase("permission") == 0 )
                    this.permission = Long.valueOf(value.toString());
                else if ( key.compareToIgnoreCase("owner") == 0 )
                    this.owner = value.toString();
            }
        }
    }
    
    private void processArray(JSONArray array) {
        Object element;
        for ( int i = 0; i < array.size(); i++ ) {
            element = array.get(i);
            
            // Scalar array elements are skipped, since they carry no key to match.
            if ( element instanceof JSONObject)
                processObject((JSONObject)element);
            else if ( element instanceof JSONArray )
                processArray((JSONArray)element);
                
        }
    }
}
