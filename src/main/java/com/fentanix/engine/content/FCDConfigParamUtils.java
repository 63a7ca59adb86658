/*
 * Converts provider configuration parameters between an XML text form and a GCDObject, in both
 * directions. For parsing, a SAX parser feeds callbacks to ConfigXMLInput, which collects one
 * FnProviderAttribute at a time (name, id, flags, Datatype and value texts) and adds it to a
 * GCDObject when its closing tag arrives. For writing, each attribute id of the object becomes an
 * FnProviderAttribute element with one AttrValue child per value, chosen by the value's type code.
 * The time pattern "yyyy-MM-dd kk:mm:ss:SSS" is used on both paths, so writing and parsing must
 * keep it identical.
 */
package com.fentanix.engine.content;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.gcd.GCDAttribute;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.util.Logger;

import java.io.StringReader;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Utility class to convert between FCD configuration parameter (RUC) format and
 * GCD object structure.
 *
 */
public class FCDConfigParamUtils {
	/**
	 * Bit that parsing ORs into the attribute flags when Encoded64='true'; writing keeps it only
	 * through the numeric flags value.
	 */
	public static final int GCD_ATTRIBUTE_FLAG_ENCODED64 = 0x4;

	private static final Logger logger = Logger.getLogger(FCDConfigParamUtils.class,
			SubSystem.ContentStorage);

     /**
      * @return A fully formed GCDObject representing the provided XML formatted
      *			configuration parameters.
      */
	public static GCDObject convertXMLToGCDObject(String xml)
	{
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser parser = factory.newSAXParser();
			ConfigXMLInput handler = new ConfigXMLInput();

			// The handler builds the object during this call, so the result is complete only once
			// parse returns.
			parser.parse(new InputSource(new StringReader(xml)),
					handler);
			return handler.getGCDObject();
		}
		catch (Exception e)
		{
			// Any failure, from factory setup, malformed XML, an unparseable time or a bad number
			// in an Id, flags or value, surfaces as this single configuration error.
			throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FXCA_INVALID_CONFIGURATION, null,
					ExceptionContext.CONTENT_FXCA_FAILED_PARSING_CONFIG_PARAMS, null);
		}
	}

     /**
      * @return A string representing the configuration parameters (aka provider
      * 		attributes) contained in the provided GCDObject, XML formatted.
      */
	public static String convertGCDObjectToXML(GCDObject gcdObject)
	{
		StringBuffer xmlBuffer = new StringBuffer();
		xmlBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-16\"?>\n");
		xmlBuffer.append("<FnProviderAttributes>\n");
		// A null id set still yields a well-formed empty FnProviderAttributes root.
		Set attributeIdSet = gcdObject.getAttributeIdSet();
		if (attributeIdSet != null)
		{
			Iterator attributeIdIterator = attributeIdSet.iterator();
			while (attributeIdIterator.hasNext())
			{
				GCDAttributeId attributeId = (GCDAttributeId) attributeIdIterator.next();
				GCDAttribute gcdAttribute = gcdObject.getAttribute(attributeId);
				xmlBuffer.append(convertGCDAttributeToXML(gcdAttribute));
			}
		}
		xmlBuffer.append("</FnProviderAttributes>\n");
		return xmlBuffer.toString();
	}

     /**
      * @return A string representing a single GCD attribute, XML formatted.
      */
	private static String convertGCDAttributeToXML(GCDAttribute gcdAttribute)
	{
		StringBuffer xmlBuffer = new StringBuffer();
		xmlBuffer.append("<FnProviderAttribute Name='" + gcdAttribute.getName() + "' " + "Id" + "="
				+ "'" + gcdAttribute.getId() + "'");

		long flags = gcdAttribute.getFlags();
		// Bit 1 marks a protected attribute and is written twice, as Protected='true' and inside
		// flags; for flags 5 the output is Protected='true' flags='5'.
		if ((flags & 1) == 1)
		{
			xmlBuffer.append(" Protected='true'");
		}

		// Only a positive flags value is written; zero or a negative value omits the flags
		// attribute entirely.
		if (gcdAttribute.getFlags() > 0)
		{
			xmlBuffer.append(" flags='" + Long.toString(flags) + "'");
		}

		xmlBuffer.append(">\n");
		xmlBuffer.append(convertGCDAttributeValueToXML(gcdAttribute));
		xmlBuffer.append("</FnProviderAttribute>\n");

		return xmlBuffer.toString();

	}

     /**
      * @return A string representing a list of values of a single attribute in a GCD object.
      *		This string is XML formatted.
      */
	private static String convertGCDAttributeValueToXML(GCDAttribute gcdAttribute)
	{
		StringBuffer xmlBuffer = new StringBuffer();
		int valueCount = gcdAttribute.getValuesCount();

		// Each value goes on its own line between newlines, so the parser must trim them; an
		// attribute with zero values yields an element with no children.
		for (int i = 0; i < valueCount; i++)
		{
			xmlBuffer.append("<AttrValue Datatype='");

			// Type codes: 1 string, 3 64-bit long, 4 guid, 5 date, 6 integer; the Datatype text
			// written here is what the parser's endElement switches on.
			switch (gcdAttribute.getValueType(i))
			{
				case 1: // string
					{
						xmlBuffer.append("string'>\n");
						xmlBuffer.append(escapeXmlText(gcdAttribute.getStringValue(i)));
						break;
					}
				case 3: // 64-bit integer
					{
						xmlBuffer.append("long'>\n");
						xmlBuffer.append(gcdAttribute.getLongValue(i));
						break;
					}
				case 4: // guid
					{
						xmlBuffer.append("guid'>\n");
						xmlBuffer.append(gcdAttribute.getIdValue(i).toString());
						break;
					}
				case 5: // date
					{
						xmlBuffer.append("time'>\n");
						// kk is hour-in-day 1 to 24, so midnight is written as 24; the parser uses
						// the same pattern to read it back.
						SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss:SSS");
						xmlBuffer.append(dateParser.format(gcdAttribute.getDateValue(i)));
						break;
					}
				case 6: // integer
					{
						xmlBuffer.append("integer'>\n");
						xmlBuffer.append(gcdAttribute.getIntegerValue(i));
						break;
					}
				default:
					{
						break;
					}

			}
			xmlBuffer.append("\n");
			xmlBuffer.append("</AttrValue>\n");
		}

		return xmlBuffer.toString();
	}

	/**
	 * Only &, < and > are replaced, which is enough for element text; quotes are left as they are,
	 * and null is returned unchanged.
	 */
	private static String escapeXmlText(String text)
	{
		if (text == null)
		{
			return text;
		}
		StringBuffer escaped = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '&')
			{
				escaped.append("&amp;");
			}
			else if (c == '<')
			{
				escaped.append("&lt;");
			}
			else if (c == '>')
			{
				escaped.append("&gt;");
			}
			else
			{
				escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * Holds one attribute's worth of parse state at a time, so FnProviderAttribute elements are
	 * handled one after another and are never nested.
	 */
	private static class ConfigXMLInput extends DefaultHandler
	{
		private static final String XML_ELE_PROVIDER_ATTRIBUTES = "FnProviderAttributes";
		private static final String XML_ELE_PROVIDER_ATTRIBUTE = "FnProviderAttribute";
		private static final String XML_ELE_ATTR_VALUE = "AttrValue";

		private static final String XML_ATTR_NAME = "Name";
		private static final String XML_ATTR_ID = "Id";
		private static final String XML_ATTR_FLAG = "flags";
		private static final String XML_ATTR_PROTECTED = "Protected";
		private static final String XML_ATTR_READ_ONLY = "ReadOnly";
		private static final String XML_ATTR_ENCODED64 = "Encoded64";
		private static final String XML_ATTR_TYPE = "Datatype";

		private GCDObject gcdObj;
		private String attrName;
		private GCDAttributeId attrId;
		private String attrType;
		private long attrFlags;
		private List attrValueList;
		private StringBuffer attrValue;

		ConfigXMLInput()
		{
			gcdObj = new GCDObject();
			attrValueList = new ArrayList();
			attrValue = new StringBuffer();
		}

		protected GCDObject getGCDObject()
		{
			return gcdObj;
		}

		// ========================= Overwriting
		// DefaultHandler
		// Methods============================ //
		public void startElement(String uri, String localName, String tagName, Attributes attrs)
				throws SAXException
		{

			// The root element carries nothing, so it only needs to be recognized to avoid the
			// unexpected-element log.
			if (XML_ELE_PROVIDER_ATTRIBUTES.equalsIgnoreCase(tagName))
			{
				// do nothing
			}
			else if (XML_ELE_PROVIDER_ATTRIBUTE.equalsIgnoreCase(tagName))
			{
				// Order matters: flags assigns attrFlags, while Protected and Encoded64 OR bits
				// into it, so a flags attribute that comes later overwrites those bits. Written
				// output puts Protected before flags, and the flags value already includes bit 1.
				for (int idx = 0; idx < attrs.getLength(); idx++)
				{
					String property = attrs.getQName(idx);
					String value = attrs.getValue(idx);
					if (XML_ATTR_NAME.equalsIgnoreCase(property))
					{
						attrName = value;
					}
					else if (XML_ATTR_ID.equalsIgnoreCase(property))
					{
						// Integer.parseInt throws NumberFormatException for a non-numeric Id,
						// which ends the whole parse.
						attrId = GCDAttributeId.lookupById(Integer.parseInt(value));
					}
					else if (XML_ATTR_FLAG.equalsIgnoreCase(property))
					{
						attrFlags = Long.parseLong(value);
					}
					else if (XML_ATTR_PROTECTED.equalsIgnoreCase(property))
					{
						if (Boolean.valueOf(value).equals(Boolean.TRUE))
						{
							// protected flag
							attrFlags |= 1L;
						}
					}
					else if (XML_ATTR_READ_ONLY.equalsIgnoreCase(property))
					{
						if (Boolean.valueOf(value).equals(Boolean.TRUE))
						{
							logger.warn("GCD doesn't support read only attribute currently");
						}
					}
					else if (XML_ATTR_ENCODED64.equalsIgnoreCase(property))
					{
						if (Boolean.valueOf(value).equals(Boolean.TRUE))
						{
							attrFlags |= GCD_ATTRIBUTE_FLAG_ENCODED64;
						}
					}
					else
					{
						logger.info("Ignoring unexpected attribute: " + property);
					}
				}
			}
			else if (XML_ELE_ATTR_VALUE.equalsIgnoreCase(tagName))
			{
				for (int idx = 0; idx < attrs.getLength(); idx++)
				{
					String property = attrs.getQName(idx);
					String value = attrs.getValue(idx);
					if (XML_ATTR_TYPE.equalsIgnoreCase(property))
					{
						attrType = value;
					}
					else
					{
						logger.info("Ignoring unexpected attribute: " + property);
					}
				}
			}
			else
			{
				logger.info("Ignoring unexpected element: " + tagName);
			}
		}

		public void endElement(String uri, String localName, String tagName) throws SAXException
		{

			// Nothing is stored until name, id and Datatype are all known; when an incomplete
			// FnProviderAttribute closes, all state is reset so the next one starts clean.
			if (null == attrName || null == attrType || null == attrId)
			{
				if (XML_ELE_PROVIDER_ATTRIBUTE.equalsIgnoreCase(tagName))
				{
					attrName = null;
					attrId = null;
					attrType = null;
					attrFlags = 0;
					attrValue = new StringBuffer();
					attrValueList = new ArrayList();
				}
				return;
			}

			// Values are committed only when the attribute element closes and at least one value
			// text was collected.
			if (XML_ELE_PROVIDER_ATTRIBUTE.equalsIgnoreCase(tagName) && attrValueList.size() > 0)
			{
				// If the object already has this id, the existing attribute is reused: values from
				// a repeated element are appended and its flags are ignored.
				GCDAttribute gcdAttr = gcdObj.getAttribute(attrId);
				if (gcdAttr == null)
				{
					// Optimize attribute update - Create attribute only if
					// needed
					gcdAttr = gcdObj.addAttribute(attrId, attrFlags);
				}
				Iterator it = attrValueList.iterator();

				// attrType holds the Datatype of the last AttrValue opened, so that one type is
				// applied to every value collected for the attribute.
				if ("guid".equalsIgnoreCase(attrType))
				{
					while (it.hasNext())
					{
						gcdAttr.addValue(new Id((String) it.next()));
					}
				}
				else if ("integer".equalsIgnoreCase(attrType))
				{
					while (it.hasNext())
					{
						gcdAttr.addValue(Integer.parseInt((String) it.next()));
					}
				}
				else if ("int64".equalsIgnoreCase(attrType) || "long".equalsIgnoreCase(attrType))
				{
					while (it.hasNext())
					{
						gcdAttr.addValue(Long.parseLong((String) it.next()));
					}
				}
				else if ("string".equalsIgnoreCase(attrType))
				{
					while (it.hasNext())
					{
						gcdAttr.addValue((String) it.next());
					}
				}
				else if ("time".equalsIgnoreCase(attrType))
				{
					while (it.hasNext())
					{
						SimpleDateFormat dateParser = new SimpleDateFormat(
								"yyyy-MM-dd kk:mm:ss:SSS");
						// With a ParsePosition, an unparseable date yields null instead of an
						// exception, so that case is reported as a parse error.
						Date date = dateParser.parse((String) it.next(), new ParsePosition(0));
						if (date == null)
						{
							throw new SAXException("Unparseable time value");
						}
						gcdAttr.addValue(date);
					}
				}
				else if ("unsigned long"
						.equalsIgnoreCase(attrType))
				{
					while (it.hasNext())
					{
						gcdAttr.addValue(Long.parseLong((String) it.next()));
					}
				}
				else
				{
					logger.info("Ignoring unexpected data type: " + attrType);
				}

				// attrValue is not reset here because each AttrValue end already starts a new
				// buffer after storing its text.
				attrName = null;
				attrId = null;
				attrType = null;
				attrFlags = 0;
				attrValueList = new ArrayList();
			}
			else if (XML_ELE_ATTR_VALUE.equalsIgnoreCase(tagName))
			{
				// Whitespace between elements also lands in attrValue, for example the newline
				// after the FnProviderAttribute start tag. Trimming removes it, so "\nabc\n" is
				// stored as "abc". Leading and trailing spaces of a real string value are lost the
				// same way.
				if (attrValue.length() > 0)
				{
					String value = attrValue.toString().trim();
					attrValueList.add(value);
					attrValue = new StringBuffer();
				}
			}
		}

		public void characters(char[] chars, int start, int length)
		{

			// Text is appended whatever element is current, because SAX may split one text node
			// across several calls; the buffer is emptied only at an AttrValue end.
			String text = new String(chars, start, length);

			if (text.length() > 0)
			{
				attrValue.append(text);
			}
		}
	}

}
