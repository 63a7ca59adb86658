/*
 * Maps VirtualServer properties to GCD attributes and tells the inherited GCD retrieval that a
 * virtual server's parent is a Site object, linked through the SITE attribute.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.util.Id;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.PropertyInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates objects of type VirtualServer.
 */
public class VirtualServerClassRetriever
        extends BaseGCDRetriever
{
    /**
     * Shared by every instance and filled once in the static block. Site has an attribute id but
     * no Java type, and ServerInstances and SubsystemConfigurations have neither.
     */
    public static final Map GCDProperties = new HashMap();

    static {
        GCDProperties.put("Id",                                 new GCDHelper.GCDProperty(GCDAttributeId.OBJECT_ID, Id.class));
        GCDProperties.put("Creator",                            new GCDHelper.GCDProperty(GCDAttributeId.CREATOR, String.class));
        GCDProperties.put("DateCreated",                        new GCDHelper.GCDProperty(GCDAttributeId.DATE_CREATED, Date.class));
        GCDProperties.put("DateLastModified",                   new GCDHelper.GCDProperty(GCDAttributeId.DATE_LAST_MODIFIED, Date.class));
        GCDProperties.put("LastModifier",                       new GCDHelper.GCDProperty(GCDAttributeId.LAST_MODIFIER, String.class));
        GCDProperties.put("Name",                               new GCDHelper.GCDProperty(GCDAttributeId.NAME, String.class));
        GCDProperties.put("Site",                               new GCDHelper.GCDProperty(GCDAttributeId.SITE, null));
        GCDProperties.put("ServerInstances",                    new GCDHelper.GCDProperty(null, null));
        GCDProperties.put("EJBForwardingEndpoint",              new GCDHelper.GCDProperty(GCDAttributeId.EJB_FORWARDING_ENDPOINT, String.class));
        GCDProperties.put("ServerCommunicationURL",             new GCDHelper.GCDProperty(GCDAttributeId.SERVER_COMMUNICATION_URL, String.class));
        GCDProperties.put("ServerCommunicationCertificateValidationEnabled",
                                                                new GCDHelper.GCDProperty(GCDAttributeId.SERVER_COMMUNICATION_VALIDATE_CERT, Boolean.class));
        GCDProperties.put("SubsystemConfigurations",            new GCDHelper.GCDProperty(null, null));
    }

    public Map getGCDPropertyMap()
    { return GCDProperties; }

    /**
     * SITE for every parent class and property; the arguments are ignored.
     */
    protected GCDObjectType getParentObjectType(ClassInfo parentClassInfo, PropertyInfo parentPropInfo)
    { return GCDObjectType.SITE; }

    /**
     * The SITE attribute is the one the base class uses to link a virtual server to its parent,
     * whatever the parent class or property passed in.
     */
    protected GCDAttributeId getReflectiveAttribute(ClassInfo parentClassInfo, PropertyInfo parentPropInfo)
    { return GCDAttributeId.SITE; }

    public GCDObjectType getObjectType()
    { return GCDObjectType.VIRTUAL_SERVER; }

}
