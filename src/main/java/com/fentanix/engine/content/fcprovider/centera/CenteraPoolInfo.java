/*
 * Groups three results held for one Centera pool: the library's FPPoolInfo, the pool's
 * configurations and its server capabilities. Each is held by reference through a plain getter and
 * setter and stays null until set. toString joins them into indented multi-line text, which
 * CenteraPoolCacheItem.toString embeds in its detailed dump.
 */
package com.fentanix.engine.content.fcprovider.centera;

import com.filepool.fplibrary.FPPoolInfo;

/**
 * Represents the results of doing a FPLibrary query on a Centera server.
 */
public class CenteraPoolInfo
{
    //===========================================================================
    // Instance Fields
    //===========================================================================

    private FPPoolInfo fpPoolInfo = null;
    private CenteraConfigurations configurations = null;
    private CenteraServerCapabilities serverCapabilities = null;

    public FPPoolInfo getFpPoolInfo()
    {
        return this.fpPoolInfo;
    }

    public void setFpPoolInfo(FPPoolInfo fpPoolInfo)
    {
        this.fpPoolInfo = fpPoolInfo;
    }

    public CenteraConfigurations getConfigurations()
    {
        return this.configurations;
    }

    public void setConfigurations(CenteraConfigurations configs)
    {
        this.configurations = configs;
    }

    public CenteraServerCapabilities getServerCapabilities()
    {
        return this.serverCapabilities;
    }

    public void setServerCapabilities(CenteraServerCapabilities serverCapabilities)
    {
        this.serverCapabilities = serverCapabilities;
    }

    /**
     * Reads six values from fpPoolInfo, so fpPoolInfo must be set first or a NullPointerException
     * results; a null configurations or capabilities value prints as the text null instead.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        // The leading tab and each trailing newline-tab indent every pool line under the header
        // line that CenteraPoolCacheItem.toString writes before this text.
        sb.append("\tCapacity: " + this.getFpPoolInfo().getCapacity() + "\n\t");
        sb.append("Cluster ID:" + this.getFpPoolInfo().getClusterID() + "\n\t");
        sb.append("Cluster Name:" + this.getFpPoolInfo().getClusterName() + "\n\t");
        sb.append("Free Space: " + this.getFpPoolInfo().getFreeSpace() + "\n\t");
        sb.append("Replicate Address: " + this.getFpPoolInfo().getReplicaAddress() + "\n\t");
        sb.append("Version: " + this.getFpPoolInfo().getVersion() + "\n");
        sb.append(this.getConfigurations() + "\n");
        sb.append(this.getServerCapabilities());

        return new String(sb);
    }
}
