/*
 * Wraps the retention settings of one management class, read from a GCD object, so they can sit in
 * a cache. The constructor reads the class name and three integer attributes once. The cache looks
 * entries up by the caller's class name through getId and reads retint through getValue. The other
 * settings are exposed through the protected accessors.
 */
package com.fentanix.engine.content.fcprovider.tsm;

/**
 * Each of these objects represents an instance of a Management Class in TSM.
 * It extends apiimpl.util.CacheEntry so that they may be entered into a cache
 * and their properties reused.
 */
public class TsmMgmtClassCacheEntry extends com.fentanix.apiimpl.util.CacheEntry
{
    /**
     * Cache key supplied by the caller; kept apart from mcName, which comes from the GCD attribute
     * and is what get_MgmtClassName returns.
     */
    private String mgmtClassName = null;
    private String mcName = null;
    private int retint = 0;
    private int retver = 0;
    private int retmin = 0;

    public TsmMgmtClassCacheEntry(String mgmtClassName, com.fentanix.engine.gcd.GCDObject g)
    {
        this.mgmtClassName = mgmtClassName;

        com.fentanix.engine.gcd.GCDAttribute mcNameAtb = g.getAttribute(com.fentanix.engine.gcd.GCDAttributeId.PROV_TSM_MGMTCLASS_NAME);
        com.fentanix.engine.gcd.GCDAttribute mcDescAtb = g.getAttribute(com.fentanix.engine.gcd.GCDAttributeId.PROV_TSM_MGMTCLASS_DESCR);
        com.fentanix.engine.gcd.GCDAttribute retintAtb = g.getAttribute(com.fentanix.engine.gcd.GCDAttributeId.PROV_TSM_RETINIT);
        com.fentanix.engine.gcd.GCDAttribute retverAtb = g.getAttribute(com.fentanix.engine.gcd.GCDAttributeId.PROV_TSM_RETVER);
        com.fentanix.engine.gcd.GCDAttribute retminAtb = g.getAttribute(com.fentanix.engine.gcd.GCDAttributeId.PROV_TSM_RETMIN);

        // Each value is taken from index 0 of its attribute, the first value it holds.
        mcName = mcNameAtb.getStringValue(0);
        mcDescAtb.getStringValue(0);
        retint = retintAtb.getIntegerValue(0);
        retver = retverAtb.getIntegerValue(0);
        retmin = retminAtb.getIntegerValue(0);
    }


    public Object getId()
    {
        return mgmtClassName;
    }

    @Override
    public Object getValue()
    {
        // The cached value is retint, boxed as an Integer, so a cache lookup by class name yields
        // that number directly.
        return retint;
    }


    protected int get_RETVER()
    {
        return retver;
    }

    protected int get_RETMIN()
    {
        return retmin;
    }

    protected String get_MgmtClassName()
    {
        return mcName;
    }
}
