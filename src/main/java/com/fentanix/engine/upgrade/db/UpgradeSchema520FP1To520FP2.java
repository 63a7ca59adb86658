/*
 * Supplies the upgrade step for the schema between the two fix-pack levels, which makes no
 * changes. The static getInstance builds an instance only when the base class reports one is
 * needed, and the base class then returns the object to use. Each instance gets its UpgradeSchema
 * helper from the same object store name, context and revision prefix.
 */
package com.fentanix.engine.upgrade.db;

import com.fentanix.engine.dbpersist.DBContext;

/**
 * 5.2.0 FP1 -> FP2 db schema upgrader.  
 */
public class UpgradeSchema520FP1To520FP2 extends UpgradeDb
{	
	private UpgradeSchema upgradeSchema = null;    
    protected UpgradeSchema520FP1To520FP2(String objectStoreName, DBContext dbContext, String inRevisionPrefix)
    {
    	super(objectStoreName, dbContext, inRevisionPrefix);
        
        upgradeSchema = UpgradeSchema.getInstance(objectStoreName, dbContext, inRevisionPrefix);
    }

    public static UpgradeSchema520FP1To520FP2 getInstance(String objectStoreName, DBContext dbContext, String inRevisionPrefix)
    {
        UpgradeSchema520FP1To520FP2 upgradeSchema520FP1To520FP2 = null;
        // When no new instance is needed, null goes on to the base getInstance, which decides what
        // to return for this context and prefix.
        if (needsCreateInstance(dbContext, inRevisionPrefix, UpgradeSchema520FP1To520FP2.class))
        {
        	upgradeSchema520FP1To520FP2 = new UpgradeSchema520FP1To520FP2(objectStoreName, dbContext, inRevisionPrefix);
        }

        return getInstance(dbContext, inRevisionPrefix, UpgradeSchema520FP1To520FP2.class, upgradeSchema520FP1To520FP2);
    }
    
    /**
     * No schema changes are needed for this step.
     */
    public void miscSchemaChange520FP1To520FP2()
    {
	}
}
