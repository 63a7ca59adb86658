/*
 * Common contract: each value writes its own JSON text to a stream.
 */
package com.fentanix.engine.collaboration.activitystream.impl;

import java.io.IOException;
import java.io.OutputStream;

public interface JSONValue
{
   void render(OutputStream outputStream) throws IOException;
}
