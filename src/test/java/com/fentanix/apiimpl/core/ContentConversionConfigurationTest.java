package com.fentanix.apiimpl.core;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.admin.CmContentConversionConfiguration;
import com.fentanix.api.admin.SubsystemConfiguration;
import com.fentanix.api.util.Id;

import org.junit.jupiter.api.Test;

/**
 * A domain's content conversion configuration, an item of its SubsystemConfigurations list, is made
 * as a content conversion configuration, which is what the subsystem configuration persister
 * checks before it validates the temporary directory path.
 */
public class ContentConversionConfigurationTest {

    @Test
    public void theSubsystemConfigurationItemIsMadeAsAContentConversionConfiguration() {
        EngineObjectImpl item = ObjectFactory.getDependentInstance(null, "CmContentConversionConfiguration",
            new String[] { "SubsystemConfiguration" }, ObjectFactory.getGlobalReference("Domain", Id.createId()),
            "SubsystemConfigurations", 0);
        assertTrue(item instanceof CmContentConversionConfiguration);
        assertTrue(item instanceof SubsystemConfiguration);
    }
}
