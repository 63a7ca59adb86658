/*
 * Wraps a java.util.Date and carries it on the wire as a 4-byte signed count of whole seconds
 * since the epoch. serialize clamps the value into a fixed range and writes a reserved value for a
 * null date; deSerialize turns the seconds it reads back into a Date, so sub-second precision is
 * lost in a round trip. I/O failures in either direction are logged and rethrown as
 * FN_IS_RPCException.
 */
package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_LocaleException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Logging;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

public class FN_IS_Time implements FN_IS_Serializable
{

    private  Date m_Time = null;


    /**
     * Constructor
     */
    public FN_IS_Time()
    {

    }
    /**
              * Constructor
             */
    public FN_IS_Time(Date time)
    {
        m_Time =  time;
    }
    /**
              * Method to serialize object.
              * @param dos DataOutputStream where data is written.
              * @param charSetEncoding String defined the encoding.
             */
    public void serialize(DataOutputStream dos, String charSetEncoding) throws FN_IS_RPCException
    {
        try
        {
         int seconds  = 0;
         // A null date is written as -2000000000.
         if(m_Time != null)
         {
            long timeInMillis = m_Time.getTime();
            // Milliseconds are divided down to seconds, truncating toward zero, and then clamped
            // to the range -2000000001 to 2147000000 before the cast, so the cast to int cannot
            // overflow. Example: 1500 ms becomes 1 second.
            seconds = (int) Math.max(Math.min(timeInMillis / 1000, 2147000000L), -2000000001L);

            // Two specific values are remapped to others, and a value below -2000000000, which
            // after clamping can only be -2000000001, is written as -1999999999.
            if(seconds == -1999980199)
            seconds = -1999999999;
            else if(seconds == -1999980200)
            seconds = -2000000000;
            else if(seconds > 2147000000)
            seconds = 2147000000;
            else if(seconds < -2000000000)
            seconds = -1999999999;

         }
         else
             seconds = -2000000000;

         // Exactly 4 bytes are written, matching getLength.
         dos.writeInt(seconds);
        }
      catch (IOException exc)
        {
            FN_IS_RPCException rpcEx = new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_5006",exc));
            FN_IS_RPC_Logging.writeLog(" ",rpcEx);
            throw rpcEx;
       }
     }


    /**
         * Method to deSerialize object from data input stream.
          * @param dis DataInputStream from where data is read.
          * @param charSetEncoding String defined the encoding.
         */
public void deSerialize(DataInputStream dis, String charSetEncoding) throws FN_IS_RPCException
    {
        try
        {
         long timeInMillis = 0L;
         // The int is widened to long before the multiplication by 1000, so the product cannot
         // overflow. A null date written as -2000000000 comes back as a Date for that many
         // seconds, not as null.
         long seconds = dis.readInt();
         timeInMillis = seconds * 1000;
        m_Time =  new Date(timeInMillis);

        }
        catch (IOException exc)
        {
            FN_IS_RPCException rpcEx = new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_5007",exc));
            FN_IS_RPC_Logging.writeLog(" ",rpcEx);
            throw rpcEx;
        }
    }
    /**
    * Accessors and misc
    */

    public Date getTime()
    {
        return m_Time;
    }

    public void setTime(Date date)
    {
        m_Time = date;
    }

    public int getLength(String charSetEncoding)
    {
        return 4; // int
    }

    public String toString()
    {
       // Requires a time to be set; with m_Time null, this and getMilliSecs throw
       // NullPointerException.
       return m_Time.toString();
    }

    public String getMilliSecs()
    {
        long timeMilliSec = m_Time.getTime();
       return String.valueOf(timeMilliSec) ;
    }

}
