/*
 * Builds an SQL placeholder list with one '?' per collection element, joined by ", ". Three
 * elements give "?, ?, ?", and an empty collection gives "".
 */
package com.fentanix.engine.util;

import java.util.Collection;
import java.util.Iterator;

public class DatabaseHelper
{
    /*
     * Not meant to be instantiated
     */
    private DatabaseHelper()
    {
        /* Empty */
    }
    
    public static String toCSVInsertString( Collection col )
    {
        StringBuffer sb = new StringBuffer( col.size()*3 );
        
        Iterator iter = col.iterator();
        boolean firstOne = true;
        while( iter.hasNext() )
        {
            if( firstOne )
            {
                firstOne = false;
            }
            else
            {
                sb.append( ", " );
            }
            
            // place the next '?'
            sb.append( '?' );
            // Only advances the iterator; the element values are never used.
            iter.next();
        }
        
        return sb.toString();
    }
}
