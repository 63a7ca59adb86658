package com.fentanix.engine.is.pd;

import com.fentanix.pch.Container;
import com.fentanix.pch.Meter;

/**
 * Performance counters of the link to one IS system. Its "Health" meter reads 1 while the IS
 * system answers and 0 while it cannot be reached.
 */
public class ImageServicesPCH extends Container
{
    private final Meter m_health;

    public ImageServicesPCH()
    {
        super("Image Services");
        m_health = lookupMeter("Health");
    }

    /**
     * @param healthy whether the IS system last answered
     */
    public void setHealth(boolean healthy)
    {
        m_health.setValue(healthy ? 1 : 0);
    }
}
