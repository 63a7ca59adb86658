/*
 * Writes a GCDVersion as indented XML in the element layout that XMLInput reads back. storeAsXML
 * sets up a JAXP SAX transformer handler over the stream, opens a version element carrying the
 * epoch, and passes the top object to storeObjectAsXML. That method recurses through the tree and
 * writes, for each object, its attribute elements with one value element per stored value,
 * followed by its children nested inside the object element. All element and attribute names come
 * from XMLInput's constants, so both directions share one vocabulary. Configuration and SAX errors
 * are wrapped in EngineRuntimeException, and the stream is closed in a finally block.
 */
package com.fentanix.engine.gcd;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Class responsible for serialising GCDVersion into XML.
 *
 */
public class XMLOutput
{
    /**
     * Save an GCD record as XML to the given output stream.
     * 
     * @param ver
     *            The GCDVersion to store.
     * @param out
     *            The output stream to write XML to.
     */
    protected static void storeAsXML(GCDVersion ver, OutputStream out)
    {
        try
        {
            TransformerHandler transformerHandler;
            // The factory is cast to SAXTransformerFactory to obtain a TransformerHandler; SAX
            // events fed to it are serialised by an identity transform, with no DOM built first.
            transformerHandler = ((SAXTransformerFactory) SAXTransformerFactory.newInstance())
                    .newTransformerHandler();

            Transformer transformer = transformerHandler.getTransformer();
            // Indentation is set on the handler's own transformer, which is the one serialising
            // the events below.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");

            transformerHandler.setResult(new StreamResult(out));

            transformerHandler.startDocument();

            AttributesImpl attrs = new AttributesImpl();
            // The epoch goes on the version element, where XMLInput.handleVersion reads it before
            // the first object element creates the version.
            attrs.addAttribute(XMLInput.XML_URI, XMLInput.XML_LOCAL_NAME, XMLInput.XML_ATTR_EPOCH,
                    XMLInput.XML_TYPE_CDATA, Long.toString(ver.getEpoch()));
            transformerHandler.startElement(XMLInput.XML_URI, XMLInput.XML_LOCAL_NAME,
                    XMLInput.XML_ELE_VERSION, attrs);

            // The whole object tree sits inside this single version element.
            storeObjectAsXML(ver.getTop(), transformerHandler);

            transformerHandler.endElement(XMLInput.XML_URI, XMLInput.XML_LOCAL_NAME,
                    XMLInput.XML_ELE_VERSION);
            transformerHandler.endDocument();
        }
        catch (TransformerConfigurationException e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
        catch (SAXException e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
        finally
        {
            try
            {
                // The stream is closed after success and after failure alike, so the caller cannot
                // write more to out; an IOException from close is wrapped like the other errors.
                out.close();
            }
            catch (IOException e)
            {
                throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            }
        }
    }

    /**
     * Write given object to output as XML.
     * 
     * @param obj
     *            The GCDObject to write. Will be written out recursively.
     * 
     * @param handler
     *            The XML handler to write to.
     * 
     * @throws SAXException
     *             If any problems occur dumping XML.
     */
    private static void storeObjectAsXML(GCDObject obj, TransformerHandler handler)
            throws SAXException
    {
        GCDAttribute attr;
        GCDAttributeId id;
        AttributesImpl attrs = new AttributesImpl();
        // Flags is the only object-level attribute that XMLInput reads back; ObjectTypeName below
        // is not read on input, and an unrecognised type is written as "<unknownType>".
        attrs.addAttribute(XMLInput.XML_URI, XMLInput.XML_LOCAL_NAME, XMLInput.XML_ATTR_FLAGS,
                XMLInput.XML_TYPE_CDATA, Long.toString(obj.getFlags()));

        // We add the object type's name as an XML attribute in the object.
        attrs.addAttribute(XMLInput.XML_URI, XMLInput.XML_LOCAL_NAME, "ObjectTypeName",
                XMLInput.XML_TYPE_CDATA,
                GCDSchema.getObjectTypeName(obj.getIdValue(GCDAttributeId.OBJECT_TYPE, 0)));

        // The object element stays open until all its attributes and children are written, and
        // this nesting is how XMLInput finds the parent of each nested object.
        handler.startElement(XMLInput.XML_URI, XMLInput.XML_LOCAL_NAME, XMLInput.XML_ELE_OBJECT,
                attrs);

        // One attribute element for each attribute id on the object, carrying its numeric id,
        // optional name and flags; XMLInput uses the id and consults the name only when no id was
        // resolved.
        Iterator iter = obj.getAttributeIdSet().iterator();
        while (iter.hasNext())
        {
            id = (GCDAttributeId) iter.next();

            attr = obj.getAttribute(id);
            attrs = new AttributesImpl();
            attrs.addAttribute(XMLInput.XML_URI, XMLInput.XML_LOCAL_NAME, XMLInput.XML_ATTR_ID,
                    XMLInput.XML_TYPE_CDATA, Integer.toString(id.getId()));
            if (null != attr.getName())
            {
                attrs.addAttribute(XMLInput.XML_URI, XMLInput.XML_LOCAL_NAME,
                        XMLInput.XML_ATTR_NAME, XMLInput.XML_TYPE_CDATA, attr.getName());
            }
            attrs.addAttribute(XMLInput.XML_URI, XMLInput.XML_LOCAL_NAME, XMLInput.XML_ATTR_FLAGS,
                    XMLInput.XML_TYPE_CDATA, Long.toString(attr.getFlags()));

            handler.startElement(XMLInput.XML_URI, XMLInput.XML_LOCAL_NAME,
                    XMLInput.XML_ELE_ATTRIBUTE, attrs);
            // Each value becomes an empty value element whose attributes hold both the numeric
            // type code and the value under a key chosen by type.
            for (int idx = 0; idx < attr.getValuesCount(); idx++)
            {
                AttributesImpl valueAttrs = new AttributesImpl();
                String value;

                // The numeric type is written for each value, but XMLInput takes the type from the
                // key name instead.
                valueAttrs.addAttribute(XMLInput.XML_URI, XMLInput.XML_LOCAL_NAME,
                        XMLInput.XML_ATTR_TYPE, XMLInput.XML_TYPE_CDATA,
                        Integer.toString(attr.getValueType(idx)));

                switch (attr.getValueType(idx))
                {
                case GCDAttribute.VALUE_TYPE_STRING:
                    valueAttrs.addAttribute(XMLInput.XML_URI, XMLInput.XML_LOCAL_NAME,
                            XMLInput.XML_ATTR_STRING, XMLInput.XML_TYPE_CDATA,
                            attr.getStringValue(idx));
                    break;

                case GCDAttribute.VALUE_TYPE_BINARY:
                    byte[] val = attr.getBinaryValue(idx);
                    // Sized for exactly two characters per byte.
                    StringBuffer sb = new StringBuffer(2 * val.length);

                    for (int count = 0; count < val.length; count++)
                    {
                        byte b = val[count];

                        // High nibble first, then low, as lowercase hex; the & 0xf masks drop the
                        // sign bits that >> 4 brings in from a negative byte, so (byte) -1 gives
                        // "ff" and 10 gives "0a", pairs that XMLInput turns back into the same
                        // bytes.
                        sb.append(Integer.toHexString((b >> 4) & 0xf));
                        sb.append(Integer.toHexString(b & 0xf));
                    }

                    valueAttrs.addAttribute(XMLInput.XML_URI, XMLInput.XML_LOCAL_NAME,
                            XMLInput.XML_ATTR_BLOB, XMLInput.XML_TYPE_CDATA, sb.toString());
                    break;

                case GCDAttribute.VALUE_TYPE_LONG:
                    value = attr.getLongValue(idx).toString();

                    valueAttrs.addAttribute(XMLInput.XML_URI, XMLInput.XML_LOCAL_NAME,
                            XMLInput.XML_ATTR_LONG, XMLInput.XML_TYPE_CDATA, value);
                    break;

                case GCDAttribute.VALUE_TYPE_ID:
                    value = attr.getIdValue(idx).toString();

                    valueAttrs.addAttribute(XMLInput.XML_URI, XMLInput.XML_LOCAL_NAME,
                            XMLInput.XML_ATTR_ID, XMLInput.XML_TYPE_CDATA, value);
                    break;

                case GCDAttribute.VALUE_TYPE_DATE:
                    // Same pattern as XMLInput.DATE_FORMAT, with the US locale and GMT zone, so
                    // the text does not depend on the host's default zone or locale and matches
                    // the settings used for parsing.
                    SimpleDateFormat dateFormatter = new SimpleDateFormat(
                            XMLInput.DATE_FORMAT, Locale.US);
                    dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                    value = dateFormatter.format(attr.getDateValue(idx));

                    valueAttrs.addAttribute(XMLInput.XML_URI, XMLInput.XML_LOCAL_NAME,
                            XMLInput.XML_ATTR_DATE, XMLInput.XML_TYPE_CDATA, value);
                    break;

                case GCDAttribute.VALUE_TYPE_INTEGER:
                    value = attr.getIntegerValue(idx).toString();

                    valueAttrs.addAttribute(XMLInput.XML_URI, XMLInput.XML_LOCAL_NAME,
                            XMLInput.XML_ATTR_INTEGER, XMLInput.XML_TYPE_CDATA, value);
                    break;

                // An unknown type code stops the whole write with E_BAD_VALUE naming the code; the
                // finally block in storeAsXML still closes the stream.
                default:
                    throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null,
                            ExceptionContext.GCD_VALUE_TYPE,
                            new Object[] { Integer.toString(attr.getValueType(idx)) });
                }

                // Everything is carried in attributes, so the value element is opened and closed
                // at once with no text content.
                handler.startElement(XMLInput.XML_URI, XMLInput.XML_LOCAL_NAME,
                        XMLInput.XML_ELE_VALUE, valueAttrs);
                handler.endElement(XMLInput.XML_URI, XMLInput.XML_LOCAL_NAME,
                        XMLInput.XML_ELE_VALUE);
            }

            handler.endElement(XMLInput.XML_URI, XMLInput.XML_LOCAL_NAME,
                    XMLInput.XML_ELE_ATTRIBUTE);
        }

        // Children are written inside this object's element, so when each one closes, XMLInput's
        // endElement moves back to this object.
        iter = obj.getChildren().iterator();
        while (iter.hasNext())
        {
            GCDObject child = (GCDObject) iter.next();

            storeObjectAsXML(child, handler);
        }

        handler.endElement(XMLInput.XML_URI, XMLInput.XML_LOCAL_NAME, XMLInput.XML_ELE_OBJECT);
    }
}
