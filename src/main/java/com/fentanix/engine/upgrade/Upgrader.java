package com.fentanix.engine.upgrade;

import com.fentanix.api.exception.ExceptionCode;

/**
 * Interface that defines the method Upgraders implement.
 *
 */
public interface Upgrader
{
    /**
     * This method executes the upgrade logic of the implementing upgrader.
     */
    void doUpgrade(int upgradeStatus, ExceptionCode error);
    
    
    /** This method should return 'true' if the upgrader is 'done',
     * where 'done' indicates successfully upgraded.
     * 
     * @return True if done, false otherwise
     */
    boolean isComplete();
}
