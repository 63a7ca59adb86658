package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * What the security service reports about a security object: its three-part name.
 */
public class FN_IS_SEC_SecurityInfo implements FN_IS_Serializable
{
    private FN_IS_ThreePartName m_securityName = null;

    public FN_IS_SEC_SecurityInfo()
    {
    }

    /**
     * @return the name of the security object, or null before the service filled it in
     */
    public FN_IS_ThreePartName getSecurityName()
    {
        return m_securityName;
    }

    public void serialize(DataOutputStream dos, String charSetEncoding) throws FN_IS_RPCException
    {
        if (m_securityName == null)
        {
            m_securityName = new FN_IS_ThreePartName();
        }
        m_securityName.serialize(dos, charSetEncoding);
    }

    public void deSerialize(DataInputStream dis, String charSetEncoding) throws FN_IS_RPCException
    {
        if (m_securityName == null)
        {
            m_securityName = new FN_IS_ThreePartName();
        }
        m_securityName.deSerialize(dis, charSetEncoding);
    }
}
