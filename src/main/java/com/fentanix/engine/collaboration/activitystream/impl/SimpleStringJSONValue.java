/*
 * Writes a prebuilt JSON fragment to a stream as UTF-8 bytes exactly as given, adding no quotes or
 * escaping; a null string writes nothing.
 */
package com.fentanix.engine.collaboration.activitystream.impl;

import java.io.IOException;
import java.io.OutputStream;

/*
 * Does not check for escape characters
 */
public class SimpleStringJSONValue implements JSONValue {

    private String s;

    
    public SimpleStringJSONValue(String s) {
       this.s = s;
    }
    @Override
    public void render(OutputStream outputStream) throws IOException {
       if(s != null) {
          outputStream.write(s.getBytes("UTF-8"));
       }
    }
}
