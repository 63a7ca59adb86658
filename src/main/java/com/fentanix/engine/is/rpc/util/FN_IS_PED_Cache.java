package com.fentanix.engine.is.rpc.util;

/**
 * JVM-wide settings of the PED service of the RPC layer: the directory of its files and the
 * character set of the IS system it was first set up for.
 */
public class FN_IS_PED_Cache
{
    private final String m_tempFileDir;
    private final String m_charSet;

    public FN_IS_PED_Cache(String tempFileDir, String charSet)
    {
        m_tempFileDir = tempFileDir;
        m_charSet = charSet;
    }
}
