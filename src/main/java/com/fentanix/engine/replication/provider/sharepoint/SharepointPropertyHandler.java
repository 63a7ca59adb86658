package com.fentanix.engine.replication.provider.sharepoint;

import com.fentanix.api.core.Document;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Simple class to convert a set of Sharepoint properties to P8 properties.
 */
public class SharepointPropertyHandler {
    /**
     * Fallback table from SharePoint name to CE name, consulted only when the configured map is
     * null or has no entry for a name.
     */
    private static HashMap<String, String> staticMap = new HashMap<String, String>();

    /**
     * Converts Sharepoint properties to P8 properties using either the configured property map, or if none is
     * provided to this method or there is no mapping for the given property, a static mapping table.
     */
    public static void applyProperties(Document doc, Map<String, Object> spProps, Map<String, String> pmap,
                                       String xmlPropertyName) {
        // never filled in: properties without a mapping are skipped
        StringBuilder xml = null;

        Iterator<Map.Entry<String, Object>> iter = spProps.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Object> entry = iter.next();
            String spName = entry.getKey();
            String ceName = null;

            // A configured mapping takes precedence over the static table. A name found in neither
            // map is skipped, and its value is dropped.
            if (pmap != null) {
                ceName = pmap.get(spName);
            }
            if (ceName != null) {
                doc.getProperties().putObjectValue(ceName, entry.getValue());
            } else {
                ceName = staticMap.get(spName);
                if (ceName != null) {
                    doc.getProperties().putObjectValue(ceName, entry.getValue());
                }
            }
        }

        if (xml != null && xml.length() > 0) {
            doc.getProperties().putValue(xmlPropertyName, xml.toString());
        }
    }
}
