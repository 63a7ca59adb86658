/*
 * Renders a whole number as a bare JSON number; the text is built once in the constructor, so -42
 * is written as the bytes of "-42".
 */
package com.fentanix.engine.collaboration.activitystream.impl;

import java.io.IOException;
import java.io.OutputStream;

public class IntegerJSONValue implements JSONValue
{
    private String s;
    
    public IntegerJSONValue(int value)
    {
        s = Integer.toString(value);
    }
    
    public IntegerJSONValue(long value)
    {
        s = Long.toString(value);
    }
    
    @Override
    public void render(OutputStream outputStream) throws IOException
    {
        outputStream.write(s.getBytes("UTF-8"));    
    }
}
