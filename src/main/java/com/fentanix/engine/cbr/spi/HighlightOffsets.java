/*
 * Converts matching lists of highlight start and end positions into a compact byte array and back.
 * getHighlightOffsets pairs each start with its end and keeps pairs only up to the summary size.
 * toBytes then passes the flat list to serialize, which writes a 2-byte count followed by one
 * 2-byte value per offset. loadFromBytes and deserialize read that layout back into a list of
 * Integers.
 */
package com.fentanix.engine.cbr.spi;

import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HighlightOffsets
{
    private static final Logger logger = Logger.getLogger( HighlightOffsets.class, SubSystem.CBR );
    /**
     * Walks both lists in step, so a longer list's extra entries are ignored. The walk stops at
     * the first pair where either value exceeds summarySize, which drops every later pair too.
     * Example: starts [3,10,600], ends [7,15,605], summarySize 512 gives [3,7,10,15].
     */
    static ArrayList<Integer> getHighlightOffsets ( List<Integer> startIndexes , List<Integer> endIndexes, int summarySize )
    {
        ArrayList<Integer> offSets = new ArrayList<Integer>();
        
        Iterator<Integer> startIter = startIndexes.iterator();
        Iterator<Integer> endIter = endIndexes.iterator();
        
        while( startIter.hasNext() && endIter.hasNext() )
        {
            Integer start = startIter.next();
            Integer end = endIter.next();
            
            if( ( start.intValue() > summarySize ) || ( end.intValue() > summarySize ) )
            {
                break;
            }
            
            offSets.add( start );
            offSets.add( end );
        }
     
        return offSets;
    }
    
    static byte[] toBytes ( List<Integer> startIndexes , List<Integer> endIndexes, int summarySize )
    {
        ArrayList<Integer> offSets = getHighlightOffsets( startIndexes, endIndexes, summarySize );
        
        // With no pairs kept, the result is a zero-length array rather than a header holding a
        // count of zero; deserialize reads a zero-length array as no offsets.
        if ( offSets.isEmpty() )
        {
            return new byte[0];
        }
        
        return serialize( offSets );
    }
    
    /**
     * The layout is a count, then the offsets in order, each as a big-endian short from
     * DataOutputStream. For [3,7,10,15] this gives 10 bytes: the count 4, then the four values.
     */
    static byte[] serialize( List<Integer> offSets )
    {
        byte[] ret = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream( baos );
        
        try
        {
            Iterator<Integer> iter = offSets.iterator();
            
            // Store 2 bytes in the front of the data which is the number of offsets
            out.writeShort( offSets.size() );
            
            while( iter.hasNext() )
            {
                // Each offset is written as a 2-byte short, matching readShort() in deserialize()
                Integer offSet = iter.next();                
                out.writeShort( offSet.intValue() );                
            }
            
            out.flush();
            out.close();
            // Setting the stream to null tells the finally block it is already closed, so the
            // block only closes a stream left open by an exception.
            out = null;
            
            ret = baos.toByteArray();
        }
        catch ( IOException e ) 
        {
            // We should not get any
        }
        finally
        {
            if( null != out )
            {
                try 
                {
                    out.close();
                }
                catch( Throwable t )
                {
                    logger.error( "Ignored exception closing output stream", t );
                }
            }            
        }        
        // If an IOException is caught, ret is still null and null is returned.
        return ret;
    }
    
    public static List<Integer> loadFromBytes( byte[] bytes )
    {
        return deserialize( bytes );
    }
    
    static List<Integer> deserialize( byte[] bytes )
    {
        ArrayList<Integer> offSets = new ArrayList<Integer>();
        // A null or empty array returns an empty list.
        if( ( bytes != null ) && ( bytes.length > 0 ) )
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream( bytes ) );
            
            try 
            {                           
                // Read out 2 bytes that hold the number of highlight offsets
                int size = in.readShort();
                
                // Reads exactly as many shorts as the stored count says. If the array is shorter
                // than that, the EOFException ends the loop and only the offsets read so far are
                // returned.
                while( size-- > 0 )
                {    
                    // see description of the format in serialize() method
                    short offSet = in.readShort();                    
                    offSets.add( Integer.valueOf( offSet ) );
                }
                in.close();
                in = null;
            }
            catch (EOFException eofException) 
            {
                // We should not get any
            }
            catch ( IOException io )
            {
                // We cannot get IOexceptions as we are reading from a byte array in memory
            }
            finally
            {
                if( null != in )
                {
                    try 
                    {
                        in.close();
                    }
                    catch( Throwable t )
                    {
                        logger.error( "Ignored exception closing input stream", t );
                    }
                }
            }            
        }
        return offSets;
    }
}
