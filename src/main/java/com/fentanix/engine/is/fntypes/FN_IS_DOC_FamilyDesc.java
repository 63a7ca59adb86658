package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_LocaleException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Logging;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The FN_IS_DOC_FamilyDesc is a FileNet Image Services type which is
 * used by FileNet Image Services API calls. Data received from the
 * FN_IS_RPC Server is captured in instances of this class.
 * 
 */
public class FN_IS_DOC_FamilyDesc implements FN_IS_Serializable
{
    /**
     * Both fields stay null until they are set by the constructor or by deSerialize.
     */
    private FN_IS_String         m_familyName = null;
    private FN_IS_LongCardinal   m_familyID   = null;
    
    /**
     * The default FN_IS_DOC_FamilyDesc constructor.
     */
    public FN_IS_DOC_FamilyDesc()
    {
        // This space left intentionally blank.
    } // end default constructor
    
    /**
     * FN_IS_DOC_FamilyDesc constructor.
     * 
     * @param familyName Family name to be stored in instance.
     * @param familyID Family ID to be stored in instance.
     */
    public FN_IS_DOC_FamilyDesc( FN_IS_String familyName,
                                 FN_IS_LongCardinal familyID )
    {
        
        m_familyName = familyName;
        m_familyID   = familyID;
        
    } // end FN_IS_DOC_FamilyDesc() constructor
    

    /**
     * serialize 
     * This class is purposely non-serializable.
     * A user application should not serialize this class.
     * 
     * @see com.fentanix.engine.is.fntypes.FN_IS_Serializable#serialize(DataOutputStream,
     *      String)
     */
    @Override
	public void serialize( DataOutputStream dos, 
                           String charSetEncoding ) throws FN_IS_RPCException
    {

        // This type is only read. serialize always fails with IS_SSI_7001 and writes nothing to
        // the stream.
        FN_IS_RPCException rpcEx = new FN_IS_RPCException( FN_IS_RPC_LocaleException.findMessage("IS_SSI_7001",
                                                                                                 null,
                                                                                                 "serialize()" ),
                                                           "IS_SSI_7001" );

        // The error is logged before it is thrown, so the failure is recorded even if the caller
        // catches the exception and carries on.
        FN_IS_RPC_Logging.writeLog( " ", rpcEx );
        throw rpcEx;

    } // end of serialize()
    

    /**
     * deSerialize 
     * 
     * @see com.fentanix.engine.is.fntypes.FN_IS_Serializable#deSerialize(DataInputStream,
     *      String)
     */
    @Override
	public void deSerialize( DataInputStream dis, 
                             String charSetEncoding ) throws FN_IS_RPCException
    {

        // Stream order is the family name, then the family ID. A member already held, including
        // one from the constructor, is the instance read into; only a null member is replaced
        // first.
        if ( m_familyName == null )
        {
            m_familyName = new FN_IS_String();
        } 

        m_familyName.deSerialize( dis, 
                                  charSetEncoding );
        
        if ( m_familyID == null )
        {
            m_familyID = new FN_IS_LongCardinal();
        } 

        m_familyID.deSerialize( dis,
                                charSetEncoding );
        

    } // end of deSerialize()
    


    /**
     * getFamilyName() 
     * 
     * @return The family name.
     */
    public FN_IS_String getFamilyName()
    {
        return m_familyName;
    } // end getFamilyName()


    /**
     * getFamilyID() 
     * 
     * @return The family ID.
     */
    public FN_IS_LongCardinal getFamilyID()
    {
        return m_familyID;
    } // end getFamilyID()
    


    /**
     * toString 
     * 
     * @see com.fentanix.engine.is.fntypes.FN_IS_Serializable#toString()
     */
    @Override
	public String toString()
    {
        String message = new String( "" );

        // The result is empty unless both members are set. After a successful deSerialize, both
        // always are.
        if ( m_familyName  != null &&
             m_familyID    != null )
        {
            message = message + ( "\n" + "    FN_IS_DOC_FamilyDesc  \n" +
                                  "      m_familyName          " + m_familyName.getString() + "\n" +
                                  "      m_familyID            " + m_familyID.getLongCardinal() + "\n" +
                                  "      FN_IS_DOC_FamilyDesc  \n");

        } // end all members != null
        
        return message;

    } // end toString()

} // end class FN_IS_DOC_FamilyDesc
