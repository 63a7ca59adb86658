/*
 * Pairs a connection with a collection id to form one key, with equality and hashing built from
 * the same two fields so equal keys hash alike.
 */
package com.fentanix.engine.cbr.spi;

import com.fentanix.api.util.Id;
import com.fentanix.engine.cbrspi.CSEConnection;

public class CSEKey
{
    private CSEConnection conn;
    private Id collId;

    public CSEKey(CSEConnection conn, Id collId)
    {
        this.conn = conn;
        this.collId = collId;
    }
    
    @Override
    public boolean equals(Object object)
    {
        if (this == object) 
        {
            return true;
        }
        
        if (!(object instanceof CSEKey)) 
        {
            return false;
        }
        
        CSEKey base = (CSEKey)object;
        
        // Two keys match only when both the connection and the collection id are equal.
        if (conn.equals(base.conn) && collId.equals(base.collId)) 
        {
            return true;
        } 
        else 
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        int result = 17;

        // Each field adds its hash to 37 times the running value, with null counting as 0; two
        // null fields give 37*17=629, then 37*629=23273.
        result = 37 * result + ((conn != null) ? conn.hashCode() : 0);

        result = 37 * result + ((collId != null) ? collId.hashCode() : 0);

        return result;
    }    
}
