package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
* This Represents the Capabilities of the Application Serving 
* Environment (ASE) Required by the Document Imaging Server.
* This object is used to exchange capability information between
* Document Imaging Server and Application Servers.
* 
*/
public class FN_IS_ASE_Capability implements FN_IS_Serializable
{


//----------------------- PRIVATE DATA MEMBERS -------------------------------

/**
*  initialized to null in order for us to determine if the reference
*  passed by the user was actually initialized.
*/
private FN_IS_LongCardinal[] m_capability = null; 


//----------------------- PUBLIC METHODS -------------------------------

/**
* Default Constructor
*/
public FN_IS_ASE_Capability()
{

} // FN_IS_ASE_Capability()

/**
* Creates an FN_IS_ASE_Capability object with a capability collection,
* which normally holds 5 entries
*
* @param adCapability Capability's collection
*/
public FN_IS_ASE_Capability(FN_IS_LongCardinal[] adCapability)
{

   // The caller's array is stored as is, so later changes to it show up here.
   m_capability = adCapability;

} // FN_IS_ASE_Capability(FN_IS_LongCardinal[] adCapability)

/**
* Prepares the packet data to be transmitted onto the network 
* This method is implemented from the FN_IS_Serializable Interface  
*
* @param out stream the capabilities are written to
* @see #deSerialize( DataInputStream in,String )
*/
public void serialize(DataOutputStream out,String asciiType) 
                       throws FN_IS_RPCException
{
int count;

   if(m_capability == null)
   {
      // With nothing set, five zero entries are sent and kept, so getCapability returns them
      // afterward.
      m_capability = new FN_IS_LongCardinal[5];

      for(count=0;count < m_capability.length;count++)
      {    
         m_capability[count] = new FN_IS_LongCardinal(0L);
      } //for(int count=0
                
   }

   for(count=0;count < m_capability.length;count++)
   {    
      m_capability[count].serialize(out,asciiType);
   } //for(int count=0

} //serialize(DataOutputStream out,String asciiType) 

/**
* DeSerializes the packet data after it is received on the network 
* This method is implemented from the FN_IS_Serializable Interface  
* 
* @param in stream the capabilities are read from
* @see #serialize( DataOutputStream out,String )
*/
public void deSerialize(DataInputStream in,String asciiType) 
                         throws FN_IS_RPCException
{
int count;

   if(m_capability == null)
   {
      // Only an unset array gets the size of five. An existing array is reused at its own length,
      // so that length must match what the sender wrote.
      m_capability = new FN_IS_LongCardinal[5];
   }
   for(count=0;count < m_capability.length;count++)
   {    
      // The elements of an existing array are replaced with fresh objects before reading, so a
      // caller holding that array sees the new values.
      m_capability[count] = new FN_IS_LongCardinal(0L);
   } //for(count=0...
                
   for(count=0;count < m_capability.length;count++)
   {    
      m_capability[count].deSerialize(in,asciiType);
   } //for(count=0...
   
} //deSerialize(DataInputStream in,String asciiType) 

/**
*  Gets the ASE capability 's collection
*  
*  @return m_capability The collection of the ASE capabilities
* 
*/ 
public FN_IS_LongCardinal[] getCapability()
{
   return m_capability;
} //getCapability()

/**
*  Sets the ASE capability 's collection
*  
*  @param adCapability The collection of the ASE capabilities
* 
*/ 
public void setCapability(FN_IS_LongCardinal[] adCapability)
{
   // Stores the reference; the caller's array is shared.
   m_capability =  adCapability;
} //setCapability(FN_IS_LongCardinal[] adCapability)

/**
* Gets the length of the packet buffer.
*
* @return length of the packet buffer
* @param asciiType
*/
public int getLength(String asciiType)
{
int length,count;

   length = 0;
   if (m_capability != null)
   {
      // Sum of the entries' own lengths for this encoding.
      for(count=0;count < m_capability.length;count++)
      {    
         length += m_capability[count].getLength(asciiType);
      } //for(count=0;...
   }
   else
   {
      // An unset array is sent as five zero entries by serialize.
      length = 5 * new FN_IS_LongCardinal(0L).getLength(asciiType);
   }
   return length;
   
} //getLength(String asciiType)

/**
* Gets string representation of FN_IS_ASE_Capability.
*
* @return String FN_IS_ASE_Capability string representation
*/
public String toString()
{
String message = " ";
int count;

   if (m_capability != null)
   {
      message = "\nFN_IS_ASE_Capability :\n";
      for(count=0;count < m_capability.length;count++)
      {    
         message += "m_capability["+count+"]="+m_capability[count]+"\n";
      } //for(count=0...
   }
   return message;
   
} // toString()

} // FN_IS_ASE_Capability

// E.O.F
