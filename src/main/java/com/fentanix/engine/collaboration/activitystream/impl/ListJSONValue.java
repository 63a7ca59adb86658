/*
 * Renders a collection of values as a JSON array in iteration order, with commas between elements
 * and a newline after each one. For the two numbers 1 and 2 the output is [1, newline, 2, newline,
 * ]; an empty collection gives [].
 */
package com.fentanix.engine.collaboration.activitystream.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;

public class ListJSONValue implements JSONValue
{
    private Collection<JSONValue> list = null;
    
    public ListJSONValue(Collection<JSONValue> list)
    {
        this.list = list;
    }
    
    @Override
    public void render(OutputStream outputStream) throws IOException
    {
        write(JSONConstants.OPEN_BRACKET, outputStream);
        
        Iterator<JSONValue> iter = list.iterator();
        while(iter.hasNext())
        {
            JSONValue value = iter.next();
            value.render(outputStream);
            if(iter.hasNext())
            {
                write(JSONConstants.COMMA, outputStream);
            }
            write(JSONConstants.NL, outputStream);
        }       
        write(JSONConstants.CLOSE_BRACKET, outputStream);
    }

    /**
     * Each string is written as UTF-8 bytes.
     */
    public static void write(String str, OutputStream os) throws IOException
    {
        os.write(str.getBytes("UTF-8"));
    }      
}
