/*
 * Rebuilds a GCDVersion tree from a SAX parse of the XML that XMLOutput writes. startElement
 * matches tag names without regard to case and sends each to one handler: a version element
 * records the epoch, object elements create GCDObject nodes nested under the current one,
 * attribute elements add a GCDAttribute to the current object, and value elements append typed
 * values to that attribute. endElement moves lastObj back to its parent and clears lastAttr, so
 * these two cursor fields track the innermost open object and attribute. Once parsing is done,
 * getGCDVersion builds the lookup table a single time and returns the finished version.
 */
package com.fentanix.engine.gcd;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX Content Handler for parsing GCD XML into GCDVersion.
 * 
 */
public class XMLInput extends DefaultHandler
{
    /**
     * Empty namespace URI and local name; XMLOutput passes these with every element and attribute,
     * so names are carried only as qualified names, which is what getQName reads here.
     */
    protected static final String XML_URI = "";
    protected static final String XML_LOCAL_NAME = "";

    /**
     * Attribute type that XMLOutput declares for each attribute it writes.
     */
    protected static final String XML_TYPE_CDATA = "CDATA";

    protected static final String XML_ATTR_BLOB = "blob";
    protected static final String XML_ATTR_DATE = "date";
    protected static final String XML_ATTR_EPOCH = "epoch";
    protected static final String XML_ATTR_FLAGS = "flags";
    /**
     * Value elements accept both this key and XML_ATTR_ID, and each yields an Id value; XMLOutput
     * writes only XML_ATTR_ID.
     */
    protected static final String XML_ATTR_Id = "guid";
    protected static final String XML_ATTR_ID = "id";
    protected static final String XML_ATTR_INTEGER = "int";
    protected static final String XML_ATTR_LONG = "long";
    protected static final String XML_ATTR_NAME = "name";
    protected static final String XML_ATTR_STRING = "string";
    protected static final String XML_ATTR_TYPE = "type";
    protected static final String XML_ELE_ATTRIBUTE = "attribute";
    protected static final String XML_ELE_OBJECT = "object";
    protected static final String XML_ELE_VALUE = "value";
    protected static final String XML_ELE_VERSION = "version";

    /**
     * Shared with XMLOutput, which formats dates with this pattern, the US locale and the GMT
     * zone, the same settings handleValue parses with.
     */
    protected static final String DATE_FORMAT = "yyyy-MM-dd kk:mm:ss.SSS";

    /** The XML's version contents are loaded into this instance. */
    private GCDVersion gcdVersion;

    /** Current epoch. */
    private long epoch;

    /** Reference to the last object created. */
    private GCDObject lastObj;

    /** Reference to the last attribute created. */
    private GCDAttribute lastAttr;

    /** Flag set after building lookup table. */
    private boolean lookupTableBuilt = false;

    /**
     * Get the post-processed GCDVersion.
     * 
     * @return The completed version.
     */
    protected GCDVersion getGCDVersion()
    {
        // GCDVersion's constructor builds its table when the top object has no children yet, and
        // children are added afterwards during parsing, so the table is rebuilt here to cover the
        // full tree before the version is returned.
        conditionallyBuildLookupTable();
        return this.gcdVersion;
    }

    /**
     * Conditionally build the lookup table for non-linear operations. If the lookup table has
     * already been built we don't do anything.
     */
    private synchronized void conditionallyBuildLookupTable()
    {
        // Check flag.
        if (!lookupTableBuilt)
        {
            // The flag limits this to one rebuild per handler; later calls return the same version
            // without rescanning.
            gcdVersion.buildLookupTable();
            lookupTableBuilt = true;
        }
    }

    /**
     * Handle start element.
     * 
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String,
     *      java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    public void startElement(String uri, String localName, String tagName, Attributes attrs)
            throws SAXException
    {
        // Elements with any other tag are ignored here and in endElement.
        if (XML_ELE_ATTRIBUTE.equalsIgnoreCase(tagName))
        {
            handleAttribute(attrs);
        }
        else if (XML_ELE_OBJECT.equalsIgnoreCase(tagName))
        {
            handleObject(attrs);
        }
        else if (XML_ELE_VALUE.equalsIgnoreCase(tagName))
        {
            handleValue(attrs);
        }
        else if (XML_ELE_VERSION.equalsIgnoreCase(tagName))
        {
            handleVersion(attrs);
        }
    }

    /**
     * Handle end element.
     * 
     * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String,
     *      java.lang.String)
     */
    @Override
    public void endElement(String uri, String localName, String tagName) throws SAXException
    {
        if (XML_ELE_OBJECT.equalsIgnoreCase(tagName))
        {
            // The root has no parent, so lastObj stays on it after the outermost object closes; a
            // nested object steps back to its parent, so later siblings and attributes attach to
            // the enclosing object.
            if ((null != lastObj) && (null != lastObj.getParent()))
            {
                lastObj = lastObj.getParent();
            }
        }
        else if (XML_ELE_ATTRIBUTE.equalsIgnoreCase(tagName))
        {
            // Once its attribute has closed, a value element has no attribute to attach to.
            lastAttr = null;
        }
    }

    /**
     * Handle attribute element.
     * 
     * @param attrs
     *            XML attributes.
     */
    private void handleAttribute(Attributes attrs)
    {
        String property;
        String value;

        // Stays -1 when the element has no flags attribute, and is passed to addAttribute as is.
        long flags = -1;
        GCDAttributeId attrId = null;

        // The id branch assigns attrId whatever it held before, while a name is looked up only
        // while attrId is null; so when both are present and the id is known, the id's lookup
        // decides, whichever comes first.
        for (int idx = 0; idx < attrs.getLength(); idx++)
        {
            property = attrs.getQName(idx);
            value = attrs.getValue(idx);

            if (XML_ATTR_FLAGS.equalsIgnoreCase(property))
            {
                flags = Long.parseLong(value);
            }
            else if (XML_ATTR_ID.equalsIgnoreCase(property))
            {
                attrId = GCDAttributeId.lookupById(Integer.parseInt(value));
            }
            else if ((attrId == null) && XML_ATTR_NAME.equalsIgnoreCase(property))
            {
                attrId = GCDAttributeId.lookupByName(value);
            }
        }

        // Attaches to the innermost open object, so an attribute element must sit inside an object
        // element; the new attribute receives the value elements that follow.
        lastAttr = lastObj.addAttribute(attrId, flags);
    }

    /**
     * Handle object element.
     * 
     * @param attrs
     *            XML attributes.
     */
    private void handleObject(Attributes attrs)
    {
        String property;
        String value;

        GCDObject obj = new GCDObject();

        // The first object element becomes the top of a new GCDVersion and takes the epoch already
        // read from the version element, so that element must start before it; each later object
        // becomes a child of the current object and then the current object itself.
        if (null == gcdVersion)
        {
            gcdVersion = new GCDVersion(epoch, obj);
            lastObj = obj;
        }
        else
        {
            lastObj.addObject(obj);
            lastObj = obj;
        }

        // Only flags is read; the ObjectTypeName attribute that XMLOutput writes is not used here.
        for (int idx = 0; idx < attrs.getLength(); idx++)
        {
            property = attrs.getQName(idx);
            value = attrs.getValue(idx);

            if (XML_ATTR_FLAGS.equalsIgnoreCase(property))
            {
                obj.setFlags(Long.parseLong(value));
            }
        }
    }

    /**
     * Handle value element.
     * 
     * @param attrs
     *            XML attributes.
     * 
     * @throws SAXException
     *             If a problem occurs parsing data.
     */
    private void handleValue(Attributes attrs) throws SAXException
    {
        String property;
        String value;

        // Each recognised key on one value element adds its own value, in attribute order; the
        // type attribute XMLOutput writes is not read, because the value type follows from which
        // key is present.
        for (int idx = 0; idx < attrs.getLength(); idx++)
        {
            property = attrs.getQName(idx);
            value = attrs.getValue(idx);

            if (XML_ATTR_BLOB.equalsIgnoreCase(property))
            {
                // Hex pairs become bytes: "0aff" has length 4 and gives 2 bytes, 0x0a = 10 and
                // 0xff = 255, which is stored as (byte) -1; with an odd length the final digit
                // lies beyond blob.length and is not read.
                byte[] blob = new byte[value.length() / 2];

                for (int count = 0; count < blob.length; count++)
                {
                    int hexVal = Integer.parseInt(value.substring(2 * count, 2 * count + 2), 16);
                    blob[count] = (byte) (hexVal & 0xFF);
                }

                lastAttr.addValue(blob);
            }
            else if (XML_ATTR_DATE.equalsIgnoreCase(property))
            {
                try
                {
                    // A new formatter for each value, with the same pattern, locale and zone that
                    // XMLOutput formats with.
                    SimpleDateFormat dateValueFormatter = new SimpleDateFormat(DATE_FORMAT,
                            new Locale("en", "US"));

                    dateValueFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                    lastAttr.addValue(dateValueFormatter.parse(value));
                }
                catch (ParseException e)
                {
                    // ParseException is checked, so it is wrapped in the engine's runtime
                    // exception, which propagates out of the SAX callback.
                    throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                }
            }
            else if (XML_ATTR_ID.equalsIgnoreCase(property))
            {
                lastAttr.addValue(new Id(value));
            }
            else if (XML_ATTR_Id.equalsIgnoreCase(property))
            {
                lastAttr.addValue(new Id(value));
            }
            else if (XML_ATTR_INTEGER.equalsIgnoreCase(property))
            {
                lastAttr.addValue(Integer.parseInt(value));
            }
            else if (XML_ATTR_LONG.equalsIgnoreCase(property))
            {
                lastAttr.addValue(Long.parseLong(value));
            }
            else if (XML_ATTR_STRING.equalsIgnoreCase(property))
            {
                lastAttr.addValue(value);
            }
        }
    }

    /**
     * Handle version element.
     * 
     * @param attrs
     *            XML attributes.
     */
    private void handleVersion(Attributes attrs)
    {
        String property;
        String value;

        for (int idx = 0; idx < attrs.getLength(); idx++)
        {
            property = attrs.getQName(idx);
            value = attrs.getValue(idx);

            if (XML_ATTR_EPOCH.equalsIgnoreCase(property))
            {
                // Kept in a field until the first object element creates the GCDVersion with it; a
                // version element met after that leaves the existing version's epoch unchanged.
                epoch = Long.parseLong(value);
            }
        }
    }
}
