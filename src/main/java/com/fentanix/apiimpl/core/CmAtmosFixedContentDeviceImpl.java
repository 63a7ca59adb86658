/*
 * Reads the connection settings of this fixed content device from the property collection. These
 * are the URL, uid, subtenant, shared secret, connection limit, certificate validation flag and
 * retrieval timeout.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.CmAtmosFixedContentDevice;
import com.fentanix.api.constants.PropertyNames;

/**
 * Implementation of {@link CmAtmosFixedContentDevice}: its properties are read and written through the object's
 * property collection.
 */
public class CmAtmosFixedContentDeviceImpl extends FixedContentDeviceImpl implements CmAtmosFixedContentDevice {

    public byte[] getInternalAtmosSharedSecret() {
        // Unlike the get_ accessors, this reads through getInternal with a literal key rather than
        // a PropertyNames constant. It casts the result to byte[], so a value of another type
        // throws ClassCastException.
        return (byte[]) getInternal("AtmosSharedSecret");
    }

    public byte[] get_AtmosSharedSecret() {
        return getProperties().getBinaryValue(PropertyNames.AtmosSharedSecret);
    }

    public String get_AtmosSubtenant() {
        return getProperties().getStringValue(PropertyNames.AtmosSubtenant);
    }

    public String get_AtmosUid() {
        return getProperties().getStringValue(PropertyNames.AtmosUid);
    }

    public String get_AtmosUrl() {
        return getProperties().getStringValue(PropertyNames.AtmosUrl);
    }

    public Integer get_HttpMaxConnections() {
        return getProperties().getInteger32Value(PropertyNames.HttpMaxConnections);
    }

    public Boolean get_HttpsCertValidationEnabled() {
        // The result is a Boolean object, so unboxing it directly throws NullPointerException if
        // it is null.
        return getProperties().getBooleanValue(PropertyNames.HttpsCertValidationEnabled);
    }

    // ---- property accessors ----

    public Integer get_RetrievalTimeout() {
        return getProperties().getInteger32Value(PropertyNames.RetrievalTimeout);
    }
}
