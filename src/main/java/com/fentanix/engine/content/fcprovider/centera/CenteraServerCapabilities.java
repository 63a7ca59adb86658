/*
 * Carries sixteen capability values for one Centera server, each kept as a String rather than a
 * boolean or number, so any parsing or comparison falls to the caller. Every field starts null and
 * has one getter and one setter with nothing linking them. toString lists the values one per line,
 * and CenteraPoolInfo.toString appends that text as its last block.
 */
package com.fentanix.engine.content.fcprovider.centera;

/**
 * Represents the capabilities of a particular Centera server.
 * <p>
 * Note: The setter methods store the passed in strings unchanged.
 */
public class CenteraServerCapabilities
{
    //===========================================================================
    // Instance Fields
    //===========================================================================

    private String read = null;
    private String write = null;
    private String purge = null;
    private String delete = null;
    private String exist = null;
    private String clipEnum = null;
    private String retention = null;
    /**
     * The four retention bounds are independent strings; nothing here checks that a minimum is
     * below its maximum or that either is numeric.
     */
    private String fixedRetentionMax = null;
    private String fixedRetentionMin = null;
    private String variableRetentionMax = null;
    private String variableRetentionMin = null;
    private String eventBasedRetention = null;
    private String blobNaming = null;
    private String privilegedDelete = null;
    private String monitor = null;
    private String deletionLogging = null;

    /**
     * Each get/set pair has no validation, so a null or empty string is stored and returned as
     * given.
     */
    public String getBlobNaming()
    {
        return this.blobNaming;
    }

    public void setBlobNaming(String blobNaming)
    {
        this.blobNaming = blobNaming;
    }

    public String getClipEnum()
    {
        return this.clipEnum;
    }

    public void setClipEnum(String clipEnum)
    {
        this.clipEnum = clipEnum;
    }

    public String getDelete()
    {
        return this.delete;
    }

    public void setDelete(String delete)
    {
        this.delete = delete;
    }

    public String getDeletionLogging()
    {
        return this.deletionLogging;
    }

    public void setDeletionLogging(String deletionLogging)
    {
        this.deletionLogging = deletionLogging;
    }

    public String getExist()
    {
        return this.exist;
    }

    public void setExist(String exist)
    {
        this.exist = exist;
    }

    public String getMonitor()
    {
        return this.monitor;
    }

    public void setMonitor(String monitor)
    {
        this.monitor = monitor;
    }

    public String getPrivilegedDelete()
    {
        return this.privilegedDelete;
    }

    public void setPrivilegedDelete(String privilegedDelete)
    {
        this.privilegedDelete = privilegedDelete;
    }

    public String getPurge()
    {
        return this.purge;
    }

    public void setPurge(String purge)
    {
        this.purge = purge;
    }

    public String getRetention()
    {
        return this.retention;
    }

    public void setRetention(String retention)
    {
        this.retention = retention;
    }

    public String getFixedRetentionMax()
    {
        return this.fixedRetentionMax;
    }

    /**
     * The parameter is named retention but only fixedRetentionMax changes; the general retention
     * field is left as it was.
     */
    public void setFixedRetentionMax(String retention)
    {
        this.fixedRetentionMax = retention;
    }

    public String getFixedRetentionMin()
    {
        return this.fixedRetentionMin;
    }

    public void setFixedRetentionMin(String retention)
    {
        this.fixedRetentionMin = retention;
    }

    public String getVariableRetentionMax()
    {
        return this.variableRetentionMax;
    }

    /**
     * Same pattern: only variableRetentionMax is written here.
     */
    public void setVariableRetentionMax(String retention)
    {
        this.variableRetentionMax = retention;
    }

    public String getVariableRetentionMin()
    {
        return this.variableRetentionMin;
    }

    public void setVariableRetentionMin(String retention)
    {
        this.variableRetentionMin = retention;
    }

    public String getEventBasedRetention()
    {
        return this.eventBasedRetention;
    }

    /**
     * Sets only eventBasedRetention, not the general retention value.
     */
    public void setEventBasedRetention(String retention)
    {
        this.eventBasedRetention = retention;
    }

    public String getRead()
    {
        return this.read;
    }

    public void setRead(String read)
    {
        this.read = read;
    }

    public String getWrite()
    {
        return this.write;
    }

    public void setWrite(String write)
    {
        this.write = write;
    }

    /**
     * Builds the text in a StringBuffer; a null field prints as the word null because each entry
     * is built by string concatenation.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        // The first entry starts with a tab and each entry ends with newline-tab, so every later
        // line takes its indent from the previous entry's tail, matching the layout of
        // CenteraPoolInfo.toString.
        sb.append("\tRead Allowed: " + this.getRead() + "\n\t");
        sb.append("Write Allowed: " + this.getWrite() + "\n\t");
        sb.append("Purge Allowed: " + this.getPurge() + "\n\t");
        sb.append("Delete Allowed: " + this.getDelete() + "\n\t");
        sb.append("Exist Allowed: " + this.getExist() + "\n\t");
        sb.append("Clip Enumeration Allowed: " + this.getClipEnum() + "\n\t");
        sb.append("Privileged Delete Allowed: " + this.getPrivilegedDelete() + "\n\t");
        sb.append("Monitor Allowed: " + this.getMonitor() + "\n\t");
        sb.append("Deletion Logging Supported: " + this.getDeletionLogging() + "\n\t");
        // Retention values follow the access permissions: the general retention comes first, then
        // the fixed and variable bounds, with the maximum before the minimum.
        sb.append("Retention: " + this.getRetention() + "\n\t");
        sb.append("FixedRetentionMax: " + this.getFixedRetentionMax() + "\n\t");
        sb.append("FixedRetentionMin: " + this.getFixedRetentionMin() + "\n\t");
        sb.append("VariableRetentionMax: " + this.getVariableRetentionMax() + "\n\t");
        sb.append("VariableRetentionMin: " + this.getVariableRetentionMin() + "\n\t");
        // The final entry has no trailing newline, so the caller decides what follows;
        // CenteraPoolInfo.toString appends this text last.
        sb.append("Blob Nameing Schema: " + this.getBlobNaming());

        return new String(sb);
    }

}
