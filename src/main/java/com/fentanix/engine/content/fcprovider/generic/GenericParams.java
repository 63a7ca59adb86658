package com.fentanix.engine.content.fcprovider.generic;

import com.fentanix.api.admin.FixedContentDevice;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses device configuration into a hash map
 */
public class GenericParams extends DefaultHandler
{
	private static final Logger logger = Logger.getLogger(GenericFCP.class, SubSystem.FixedContentProvider);
	private static final String charsetName = "UTF-8"; 
	
	/**
	 * Convert the ConfigurationParameters property value into a hash map 
	 * 
	 * @param fcd
	 * @return
	 */
	private static Map<String, Object> paramCache = new HashMap<String, Object>();
	protected static Object[] 
	load(FixedContentDevice fcd, Id siteId)
    {		
		boolean traceEnabled = logger.isDetailTraceEnabled();
		
		// check the cache to see if these parameters were parsed in the past
		String key = fcd.get_Id().toString() + siteId.toString() + fcd.getUpdateSequenceNumber();
		if (traceEnabled) {
			logger.traceDetail("GenericParams.load, fcd=" + fcd.get_DisplayName() + ", key=" + key);
		}
	
		// lookup in cache
		Object paramClone = null;
		// The lock covers only the lookup and the insert. Parsing runs unlocked, so two threads
		// may parse the same key, and the first to insert wins.
		synchronized(GenericParams.paramCache)
		{
			paramClone = GenericParams.paramCache.get(key);
		}

		// If the configuration parameters were already parsed, use the cached value instead of parsing again.
		if (paramClone != null)
		{
			if (traceEnabled) {
				logger.traceDetail("GenericParams.load, return values from cache");
			}
			// The cached map is never returned directly. cloneParams copies it so callers can
			// change their map without affecting the cache.
			return GenericParams.cloneParams((Map<String, Object>)paramClone, fcd);
		}
		
		// obtain the parameters from the fcd properties
		String cfgParams = null;
		// A missing or empty ConfigurationParameters property yields an empty map, which is cached
		// like a parsed one.
		if (fcd.getProperties().isPropertyPresent("ConfigurationParameters"))
		{
			String pValue = fcd.getProperties().getStringValue("ConfigurationParameters");
			if (pValue != null && pValue.length() > 0)
			{
				cfgParams = pValue;
			}
		}

		Map<String, Object> configMap = null;
		if(cfgParams != null)
		{
			String context = ", FixedContentDevice Id="+fcd.get_Id()+", Name="+fcd.get_DisplayName();
			if(traceEnabled) {		
				logger.traceDetail("generic FCD, parse ConfigurationParameters"+context);
			}
			
    		ByteArrayInputStream inputStream = null;
    		try
    		{
    			// Every Java runtime supports UTF-8, so this catch is not expected to run.
    			inputStream = new ByteArrayInputStream(cfgParams.getBytes(GenericParams.charsetName));
    		}
    		catch(UnsupportedEncodingException ex)
    		{
    			logger.error("GenericParameters failed parsing ConfigurationParameters, UnsupportedEncodingException"+context, ex);
    			throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, ex);
    		}

    		// parse the configuration string
    		GenericParams handler = new GenericParams();
    		SAXParser spp = null;
    		try
    		{
    			// do not resolve external entities or DTDs
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// With these features off, a configuration that refers to an external DTD or
				// entity is parsed without loading it.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				spp = factory.newSAXParser();
        		spp.parse(inputStream, handler);
    		}
    		catch(Throwable ex)
    		{
    			// Any failure lands here, including a NumberFormatException from a malformed typed
    			// value in endElement, and is reported as E_BAD_PARAMETER.
    			logger.error("GenericParameters failed  parsing ConfigurationParameters"+context, ex);
    			throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, ex);
    		}
    		
    		// Return configuration values
        	configMap = handler.getMapping();
		}
		else 
		{
			if(traceEnabled) {		
				logger.traceDetail("not a generic FCD, configuration map will be empty");
			}
			configMap = new HashMap<String, Object>();
		}
		
		// enter the result into the cache
		synchronized(GenericParams.paramCache)
		{
			// skip if another thread already enter the result.
			if(!paramCache.containsKey(key))
			{
				if (traceEnabled) {
					logger.traceDetail("GenericParams.load, add new key to cache");
				}
				paramCache.put(key, configMap);
			}
		}
		
		// return a clone of the parameters
		return GenericParams.cloneParams(configMap, fcd);
    }
	
	/**
	 * Create a shallow clone of the parameters and return the parameter elements in an 
	 * object array [parameters, capabilities]
	 * 
	 * @param params
	 * @param fcd
	 * @return
	 */
	private static Object[] 
	cloneParams(Map<String, Object> params, FixedContentDevice fcd)
	{
		// Create the clone
		Map<String, Object> config = new HashMap<String, Object>(params);
		
		// obtain capabilities from the clone of the parameters
		GenericCapabilities capabilities = new GenericCapabilities(config, fcd); 

		// create an array of the config with the capabilities 
		Object[] result = new Object[] {config, capabilities};
		return result;
	}
	
	// the XML parameter properties
	private Map<String, Object> parsedProperties = new HashMap<String, Object>();
	private String currentName = null; // the current parameter name
	private String currentValue = null; // the current parameter value
	private String currentType = null; // the current parameter type
	private StringBuffer text = new StringBuffer();
	
	// Constructor
	public GenericParams() {
	}
	
	/**
	 * Called with the start tag
	 */
	public void startElement(String uri, String localName, String tagName, Attributes attrs) throws SAXException
	{
		if (logger.isDetailTraceEnabled()) {
			logger.traceDetail("GenericParams.startElement, tagName="+tagName);
		}
		
		// check for a new parameter
		if(tagName != null)
		{
			// check for parameter tag
			if(tagName.compareToIgnoreCase("Parameter") == 0)
			{
				// Each Parameter element starts a fresh entry, so a name, value or type from an
				// earlier parameter cannot carry over.
				this.currentName = null;
				this.currentValue = null;
				this.currentType = null;
			}
		}
	}
	
	/**
	 * Called with the end tag
	 */
	public void endElement(String uri, String localName, String tagName) throws SAXException
	{
		if (logger.isDetailTraceEnabled()) {
			logger.traceDetail("GenericParams.endElement, tagName="+tagName);
		}
		
		// check for text
    	if(this.text.length()>0 && tagName != null) {

			// text holds everything since the last end tag that had text, including whitespace
			// between tags, so trimming is needed. For example, "\n  X" becomes "X".
			String value = this.text.toString().trim();
			this.text = new StringBuffer();
			
			// keep label values
	    	if(tagName.compareToIgnoreCase("name") == 0)
	    	{
	    		this.currentName = value;
	    	}
	    	if(tagName.compareToIgnoreCase("value") == 0)
	    	{
	    		this.currentValue = value;
	    	}
	    	if(tagName.compareToIgnoreCase("type") == 0)
	    	{
	    		this.currentType = value;
	    	}
    	}
    	
		// check for the end of a parameter
		if(tagName != null)
		{
			boolean entryComplete = false;

			// check for parameter tag
			if(tagName.compareToIgnoreCase("Parameter") == 0)
			{
				// Name and value are required, and a parameter missing either is dropped. Without
				// a type, the value is stored as a String. A repeated name replaces the earlier
				// entry.
				if(this.currentName != null &&
				   this.currentValue != null)
				{
					entryComplete = true;
				}
			}
			
			// store the completed parameter with its typed value
			if(entryComplete)
			{
				// store the value
				if (logger.isDetailTraceEnabled()) {
					logger.traceDetail("GenericParams.PROPERTY: " + this.currentName + "=" + this.currentValue + ", currentType=" + this.currentType);
				}
				if ("Boolean".equalsIgnoreCase(this.currentType))
				{
					// Any value other than "true" in any case, such as "yes" or "1", is stored as
					// false.
					if (this.currentValue.compareToIgnoreCase("true") == 0) {
						this.parsedProperties.put(this.currentName, true);
					}
					else {
						this.parsedProperties.put(this.currentName, false);
					}
				}
				else if ("Integer".equalsIgnoreCase(this.currentType))
				{
					this.parsedProperties.put(this.currentName, Integer.valueOf(this.currentValue));
				}
				else if ("Long".equalsIgnoreCase(this.currentType))
				{
					this.parsedProperties.put(this.currentName, Long.valueOf(this.currentValue));
				}
				else if ("Double".equalsIgnoreCase(this.currentType))
				{
					this.parsedProperties.put(this.currentName, Double.valueOf(this.currentValue));
				}
				else if ("Id".equalsIgnoreCase(this.currentType))
				{
					this.parsedProperties.put(this.currentName, new Id(this.currentValue));
				}
				else
				{
					this.parsedProperties.put(this.currentName, this.currentValue);
				}				
			}
		}
	}
	
	/**
     * Receive notification of character data inside an element.
     * 
     * @param ch The characters.
     * @param start The start position in the character array. 
     * @param length The number of characters to use from the
     *               character array.
     * @see org.xml.sax.ContentHandler#characters
     */ 
	public void characters(char[] ch, int start, int length)
	{
		String s = new String(ch, start, length);
		
		if (logger.isDetailTraceEnabled()) {
			logger.traceDetail("GenericParams.characters=["+s+"]");
		}
		
		// SAX may deliver one text node across several calls, so pieces are appended rather than
		// replaced.
		if(s.length()>0) {
			this.text.append(s);
		}
	}

	/**
	 * Return a map representation of the parameters
	 * 
	 */
	private Map<String, Object> getMapping()
	{
		// Returns the live map, which load puts straight into the cache.
		return this.parsedProperties;
	}
}
