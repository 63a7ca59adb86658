package com.fentanix.engine.is.pd;

import com.fentanix.api.util.Id;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ExternalMappingCache;
import com.fentanix.engine.metadatacache.ExternalPropertyMap;

import java.util.Iterator;

/**
 * The class and property mappings between one object store and one IS repository, as held by
 * the object store's external mapping cache.
 */
public class MappingConfig
{
    private final ExternalMappingCache m_mappings;

    /**
     * @param isConfig the configuration of the IS system; the mappings themselves are read from
     *        the object store's cache
     */
    public MappingConfig(Id objectStoreId, Id repositoryId, ImageServicesConfig isConfig)
    {
        m_mappings = ExternalMappingCache.getExternalMappingCache(objectStoreId, repositoryId);
    }

    /**
     * @param ceClassId id of an object store class
     * @return the IS document class mapped to the class, outbound or else inbound, or null when
     *         the class is not mapped
     */
    public String getISDclName(String ceClassId)
    {
        ClassInfo ci = m_mappings.getObjectStoreCache().getClassInfoNoError(new Id(ceClassId));
        if (ci == null)
        {
            return null;
        }
        String ceClassName = ci.getSymbolicClassName();
        String isClass = m_mappings.getOutboundClassMapping(ceClassName);
        if (isClass != null)
        {
            return isClass;
        }
        for (Iterator<String> it = m_mappings.getInboundMappedExternalClasses().iterator(); it.hasNext();)
        {
            String candidate = it.next();
            if (ceClassName.equals(m_mappings.getInboundClassMapping(candidate)))
            {
                return candidate;
            }
        }
        return null;
    }

    /**
     * @return the property map for replicating the IS class into the object store class, or null
     */
    public ExternalPropertyMap getInboundProps(String isClassName, String ceClassName)
    {
        return m_mappings.getInboundPropertyMap(isClassName, ceClassName);
    }

    /**
     * @return the property map for replicating the object store class to the IS class, or null
     */
    public ExternalPropertyMap getOutboundProps(String ceClassName, String isClassName)
    {
        return m_mappings.getOutboundPropertyMap(ceClassName, isClassName);
    }
}
