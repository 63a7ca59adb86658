/*
 * Renders a string-keyed map of values as a JSON object, in the map's iteration order. Keys are
 * escaped with StringUtil.jsonEscape and quoted, and values render themselves. A map with key a
 * and value 1 gives {"a":1, a newline, then }; an empty map gives {}.
 */
package com.fentanix.engine.collaboration.activitystream.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

public class MapJSONValue implements JSONValue
{
    private Map<String,JSONValue> map = null;
    
    public MapJSONValue(Map<String,JSONValue> map)
    {
        this.map = map;
    }
    
    @Override
    public void render(OutputStream outputStream) throws IOException
    {
        write(JSONConstants.OPEN_CURLY, outputStream);
        
        Iterator<Map.Entry<String,JSONValue>> iter = map.entrySet().iterator();
        while(iter.hasNext())
        {
        	Map.Entry<String,JSONValue> entry = iter.next();
            write(JSONConstants.QUOTES, outputStream);
            write(StringUtil.jsonEscape(entry.getKey()), outputStream);
            write(JSONConstants.QUOTES, outputStream);
            
            write(JSONConstants.COLON, outputStream);
            
            JSONValue value = entry.getValue();
            value.render(outputStream);
            // The comma goes only before a following entry, so the last entry has none.
            if(iter.hasNext())
            {
                write(JSONConstants.COMMA, outputStream);
            }
            write(JSONConstants.NL, outputStream);
        }        
        write(JSONConstants.CLOSE_CURLY, outputStream);
    }
    
    public static void write(String str, OutputStream os) throws IOException
    {
        os.write(str.getBytes("UTF-8"));
    }  
}
