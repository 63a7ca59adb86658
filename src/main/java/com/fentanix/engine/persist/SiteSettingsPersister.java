package com.fentanix.engine.persist;

import com.fentanix.api.action.Create;
import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.retrieve.SiteSettingsRetriever;

import java.util.Map;

/**
 * Persister for the SiteSettings Database classes.
 *
 */

public class SiteSettingsPersister extends DependentGCDPersister
{
    /**
     * Constructor for SiteSettingsPersister.
     * 
     * @param parentPersister the parent Persister object
     * @param parentGcdObj the parent GCD Object
     * @param eoc the Containee Object Collection
     */
    SiteSettingsPersister(BaseGCDPersister parentPersister, GCDObject parentGcdObj, EngineCollection eoc)
    {
        super(parentPersister, parentGcdObj, eoc);
    }

    
    /**
     * Reset the persister for reuse rather than create a new one.
     */
    public void reset()
    {
        super.reset();
    }


    /**
     * (non-Javadoc)
     *
     * @see com.fentanix.engine.persist.DependentGCDPersister#getGCDPropertyMap()
     */
    protected Map getGCDPropertyMap()
    {
        return SiteSettingsRetriever.GCDProperties;
    }


    /**
     * (non-Javadoc)
     *
     * @see com.fentanix.engine.persist.DependentGCDPersister#getContainingCollectionType()
     */
    protected GCDObjectType getContainingCollectionType()
    {
        return GCDObjectType.SITE_SETTINGS;
    }
    

    /**
     * (non-Javadoc)
     *
     * @see com.fentanix.engine.persist.DependentGCDPersister#getObjectFlags()
     */
    protected long getObjectFlags()
    {
        // Site settings objects carry no object flags.
        return 0;
    }


    /**
     * (non-Javadoc)
     *
     * @see com.fentanix.engine.persist.DependentGCDPersister#getObjectType(java.lang.String)
     */
    protected GCDObjectType getObjectType(String className)
    {
        return SiteSettingsRetriever.getObjectType(className);
    }


    /**
     * (non-Javadoc)
     *
     * @see com.fentanix.engine.persist.DependentGCDPersister#initializeNewObject(com.fentanix.api.action.Create)
     */
    protected void initializeNewObject(Create ca)
    {
        // The base initialization runs first, so the Site check below sees any values it has
        // already set.
        super.initializeNewObject(ca);

        //** set the Site property to the default site if no value has been set
        if (!obj.getProperties().isPropertyPresent("Site") || 
                obj.getProperties().get("Site").getState().equals(PropertyState.NO_VALUE))
        {
            GlobalIdentity siteReference = ObjectFactory.getGlobalReference("Site", 
                    GCDHelper.getDefaultSiteId()); 
            
            // putObjectValue is called on PropertiesImpl, so the properties object must be that
            // implementation or the cast throws ClassCastException.
            PropertiesImpl pi = obj.getProperties();
            pi.putObjectValue("Site", siteReference);
        }
    }
}
