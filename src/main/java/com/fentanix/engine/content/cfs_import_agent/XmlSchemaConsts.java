/*
 * Holds, as string constants, the element tag and attribute names of the XML format read and
 * written in this package; protected access keeps them visible to classes in the package and to
 * subclasses.
 */
package com.fentanix.engine.content.cfs_import_agent;

/**
 * These are compile-time constants, so each class that reads them gets a copy of the value when it
 * is compiled, and a changed value reaches that class only after it is recompiled.
 */
public class XmlSchemaConsts
{
	// XML Element Tags
    protected static final String ELE_DOCUMENT = "document";
    /**
     * XML names are case-sensitive, so each value must match the tag text exactly, for example
     * contentId rather than contentid.
     */
    protected static final String ELE_CONTENT_ID = "contentId";
    protected static final String ELE_MIME_TYPE = "mimeType";
    protected static final String ELE_USER_PROPERTIES = "properties";
    protected static final String ELE_USER_PROPERTY = "property";
    protected static final String ELE_PROP_VAL = "value";
    protected static final String ELE_URN = "urn";
    protected static final String ELE_CONTENT_ELEMENTS = "contentElements";
    protected static final String ELE_CONTENT_ELEMENT = "contentElement";
    protected static final String ELE_RETRIEVAL_NAME = "retrievalName";
    protected static final String ELE_DOC_ID = "docId";
    protected static final String ELE_VERSION_SERIES = "versionSeries";
	protected static final String ELE_TARGET_FOLDER_ID = "targetFolderId";
	protected static final String ELE_CLASS_NAME = "className";
	protected static final String ELE_STORAGE_AREA_ID = "storageAreaId";
	protected static final String ELE_CONTAINMENT_NAME = "containmentName";
	protected static final String ELE_OBJECT_STORE_NAME = "objectStoreName";
	protected static final String ELE_PROPERTIES_CHECK_SUM = "propertiesCheckSum";
	protected static final String ELE_IS_CONTENT_VOLATILE = "isContentVolatile";
	/**
	 * The tag text here is contentBehavior, not the constant's name, so a search of the XML must
	 * use the value.
	 */
	protected static final String ELE_VOLATILE_CONTENT_BEHAVIOR = "contentBehavior";
	protected static final String ELE_IS_MINOR_VERSION = "isMinorVersion";
	protected static final String ELE_IS_FIRST_SIGNIFICANT_VERSION = "isFirstSignificantVersion";
	protected static final String ELE_CONTENT_LOCATION = "contentLocation";
	
	// XML Attributes
	protected static final String ATTR_IS_NULL = "isnull";
    protected static final String ATTR_PROP_NAME = "name";
    protected static final String ATTR_PROP_FORMAT = "format";
    protected static final String ATTR_URN_ENCODING = "encoding";
}
