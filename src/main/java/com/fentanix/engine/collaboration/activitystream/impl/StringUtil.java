package com.fentanix.engine.collaboration.activitystream.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is for string utilities for Activity Stream project. 
 */
public class StringUtil 
{        
    /**
     * Returns a string representation of the contents of the specified array.  
     * Any objects embedded in the array delimted are converted to String by using their toString() method.
     * Null items decode to empty strings.
     */
    public static String arrayToString(Object[] array)
    {
        // A null array gives "". Null elements give "", so [a, null, b] with "," gives "a,,b".
        return arrayToString(array, " ");
    }

    public static String arrayToString(Object [] array, String delim)
    {
        StringBuffer result = new StringBuffer();
        for (int i = 0; array != null && i < array.length; i++)
        {
        	if(i != 0)
        	{
        		//useful when the delim is not length one.ex. for xml encode the delim may has length greater than 1.
        		result.append(delim != null?delim:"");
        	}
        	
            Object ob = array[i];
            result.append(ob != null?ob.toString():"");
        }
        return result.toString();
    }
    
    public static Set stringToSet(String str, String delim)
    {
    	Set result = new HashSet();
    	// delim is a regular expression, because it goes to String.split. Trailing empty pieces
    	// are dropped and duplicates collapse, so "a,b,,a," gives {a, b, ""}. A null str gives an
    	// empty set.
    	String[] strs = str != null?str.split(delim) : null;
    	for (int i = 0; strs != null && i < strs.length; i++)
        {
			result.add(strs[i]);
        }
    	
    	return result;
    }
    
    public static String arrayToString(long [] array, String delim)
    {
        // delim must not be null when array is non-null, because the capacity estimate reads its
        // length.
        StringBuffer res = new StringBuffer(array != null?array.length + delim.length() * array.length : 0);
        for (int i = 0; array != null && i < array.length; i++)
        {
            if(i != 0)
            {
                // useful when delim is not length one.ex. for xml encode the delim may has length greater than 1.
                res.append(delim);
            }
            res.append(array[i]);
        }
        
        return(res.toString());
    }
    
    public static String arrayToString( long [] array )
    {
        return arrayToString( array, " " );
    }


    /*
     * Escape XML special characters before inserting into the XML data.
     */
    public static String xmlEncode(String source) 
    {
        if (source == null) {
            return null;
        }

        // The capacity is only an estimate, and the buffer grows for longer entities. Each
        // character is escaped once in a single pass, so an entity is never escaped again.
        final StringBuffer target = new StringBuffer(source.length() * 2);
        final char[] chars = source.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            switch (chars[i]) {
            case '&':
                target.append("&amp;");
                break;
            case '<':
                target.append("&lt;");
                break;
            case '>':
                target.append("&gt;");
                break;
            case '"':
                target.append("&quot;");
                break;
            case '\'':
                target.append("&apos;");
                break;
            default:
                target.append(chars[i]);
            }

        }

        return target.toString();
    }

    
    /*
     * To URL encode the specified term using UTF-8
     */
    public static String urlencode( String term )
    {
        String encodedTerm = term;
        
        if ( term == null )
        {
            return( encodedTerm );
        }
        
        try
        {
            // This is form encoding, so a space becomes '+'. Null is returned unchanged. UTF-8 is
            // a required charset on every Java platform, so the catch does not run in practice.
            encodedTerm = URLEncoder.encode(term, "UTF-8");
        }
        catch ( UnsupportedEncodingException ex ) 
        {
        }
        
        return( encodedTerm );
    }
    
    
    /*
     * To URL decode the specified term using UTF-8
     */
    public static String urldecode( String term )
    {
        String decodedTerm = term;
        
        if ( decodedTerm == null )
        {
            return decodedTerm;
        }
        
        try
        {
            // '+' decodes to a space. A malformed % sequence throws IllegalArgumentException from
            // URLDecoder.
            decodedTerm = URLDecoder.decode( term, "UTF-8" );
        }
        catch ( UnsupportedEncodingException e) 
        {
        }
        
        return( decodedTerm );
    }

    

    public static boolean encodeUTF8( String input, StringBuffer buf )
    {
        boolean isASCII = false;
        
        if ( input != null )     
        {       
            try 
            {       
                byte []bytes = input.getBytes("UTF-8");
                int len = bytes.length;  
                int nByte;
                
                for (int i = 0 ; i < len; i ++)    
                {    
                    nByte = bytes [i];                          
                    // This maps the signed byte into the range 0 to 255. For example, é is UTF-8
                    // C3 A9, and -61 becomes 195, which appends "%c3".
                    if (nByte < 0)
                        nByte += 256;  
                    // Every byte is percent-encoded, ASCII letters included, so "a" becomes "%61".
                    // Null input appends nothing.
                    buf.append('%');       
                    if (nByte < 16)
                        buf.append('0');
                    buf.append(Integer.toHexString(nByte));
                }  
            } 
            catch (UnsupportedEncodingException e) 
            {
                buf.append(input);
                isASCII = false;
            } 
        }

        return isASCII;
    }
    
    public static String encodeUTF8(String input)
    {
        StringBuffer buf = new StringBuffer();
        encodeUTF8(input, buf);
        return buf.toString();
    }

    /**
     * Produces a return string with HTML special characters escaped. This is meant to preclude
     * inadvertent markup within the return string.
     * 
     * @return the input string with HTML special characters escaped.
     */
    public static String htmlEncode(String content)
    {
        if (content == null)
        {
            return null;
        }

        final char[] chars = content.toCharArray();
        final StringBuffer result = new StringBuffer(chars.length + chars.length / 10);

        // Single quotes pass through unchanged, unlike in xmlEncode.
        for (final char theByte : chars)
        {
            switch (theByte)
            {
            case '&':
                result.append("&amp;");
                break;
            case '<':
                result.append("&lt;");
                break;
            case '>':
                result.append("&gt;");
                break;
            // special javascript delimiters
            case '\"':
                result.append("&quot;");
                break;
            default:
                result.append(theByte);
            }
        }

        return result.toString();
    }

    /**
     *  To escape special characters '\' and '"' for JSON error message
     */
    public static String jsonEscape(String messageWithNoEscape)
    {
        String messageWithEscape = null;
        
        if (messageWithNoEscape != null)
        {
            // Backslashes must be doubled before quotes are escaped. Otherwise the backslash added
            // before a quote would itself be doubled. For example, a"b\ becomes a\"b\\.
            messageWithEscape = messageWithNoEscape.replace("\\", "\\\\");
            messageWithEscape = messageWithEscape.replace("\"", "\\\"");
        }
        
        return messageWithEscape;
    }

    public static boolean safeEquals( String s1, String s2 )
    {
        // Two nulls are equal, and a null compared with a non-null value is not.
        return ( s1 != null ) ? s1.equals( s2 ) : s2 == null;
    }

    // Covers null, zero length, and white space only cases
    public static boolean isEmpty( String s )
    {
        return isEmpty( s, true );
    }

    public static boolean isEmpty( String s, boolean trim )
    {
        // With trim set, a string made only of characters at or below U+0020 counts as empty.
        return ( ( s == null ) || ( s.length() == 0 ) || ( trim && ( s.trim().length() == 0 ) ) );
    }
    
    /**
     * Dump map object. This is used specifically for Map containing name value pair where the value is expected to be a String or String array.
     * @return String format of the input map
     */
    public static String toString(Map map)
    {
    	
    	@SuppressWarnings({ "rawtypes", "unchecked" })
		Iterator<Map.Entry<Object, Object>> iter = map.entrySet().iterator();
    	StringBuffer sb = new StringBuffer();
    	sb.append("{");
    	while(iter.hasNext())
    	{
    		Map.Entry<Object, Object> entry = iter.next();
    		Object name = entry.getKey();
    		Object value = entry.getValue();
    		sb.append(name != null?name.toString():"null").append("=");
    		if(value instanceof String)
    		{
    			sb.append(value);
    		}
    		else if(value instanceof String[])
    		{
    			String[] values = (String[])value;
    			sb.append("{");
    			for(int i = 0; i < values.length; i++)
    			{
    				sb.append(values[i]).append(",");
    			}
    			sb.append("}");
    		}
    		sb.append(", ");
    	}
    	sb.append("}");
    	
    	return sb.toString();
    }
    
    public static String arrayToString(boolean [] array)
    {
        return arrayToString(array, " ");
    }    
    
    public static String arrayToString(boolean [] array, String delim)
    {
        StringBuffer result = new StringBuffer(array != null?array.length + delim.length() * array.length : 0);
        for (int i = 0; array != null && i < array.length; i++)
        {
            if(i != 0)
            {
                // useful when delim is not length one.ex. for xml encode the delim may has length greater than 1.
                result.append(delim != null?delim:"");
            }
            result.append(array[i]);
        }
        
        return(result.toString());
    }  
    
    public static String arrayToString(double [] array)
    {
        return arrayToString(array, " ");
    }     
    
    public static String arrayToString(double [] array, String delim)
    {
        StringBuffer result = new StringBuffer(array != null?array.length + delim.length() * array.length : 0);
        for (int i = 0; array != null && i < array.length; i++)
        {
            if(i != 0)
            {
                // useful when delim is not length one.ex. for xml encode the delim may has length greater than 1.
                result.append(delim != null?delim:"");
            }
            result.append(array[i]);
        }
        
        return(result.toString());
    }

    /**
     * Strip the hostname from uri. 
     * @param uri such as image URL or any other URLs. 
     * @return the hostname in the uri if there is one. Return null if there is no hostname in the uri.
     */
    public static String getHostName(String uri)
    {
        // match format like: http://server.example:9444
        String urlPattern = "[a-zA-Z]+://([a-zA-Z0-9.-]+)(:[0-9]+)?(/.*)?";
        Pattern p = Pattern.compile(urlPattern);
        Matcher m = p.matcher(uri);
        String result = null;
        
        // take the host group if the uri matches
        if (m.matches())
           result = m.group(1);

        return result;
    }
    
    /**
     * Strip the port from uri. 
     * @param uri such as image URL or any other URLs. 
     * @return the port in the uri if there is one, otherwise the default port for http or https. Return null if neither applies.
     */
    public static String getHostPort(String uri)
    {
        // match format like: http://server.example:9444
        String urlPattern = "[a-zA-Z]+://([a-zA-Z0-9.-]+)(:[0-9]+)?(/.*)?";
        Pattern p = Pattern.compile(urlPattern);
        // uri must not be null, because the matcher call runs before the null check below.
        Matcher m = p.matcher(uri);
        String result = null;
        
        // take the port group if the uri matches
        if (m.matches()){
           // This pattern has three groups, so the check always passes. group(2) is null when no
           // port is given.
           if(m.groupCount()>1){
        	   result = m.group(2);
           }
        }
        if(result!=null && result.startsWith(":")){
        	result = result.substring(1);
        }
        
        //when no port number in url, it will use port 80 for http, 443 for https.
        if(result==null && uri!=null){
        	if(uri.startsWith("http://".toLowerCase(Locale.ENGLISH))){
        		result = "80";
        	}else if(uri.startsWith("https://".toLowerCase(Locale.ENGLISH))){
        		result = "443";
        	}
        }
        return result;
    }

    // Standard format "yyyy-MM-dd'T'HH:mm:ss'Z'"
    public static final String ISO_DATE_PATTERN_UTC_SEP = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    public static final String ISO_DATE_PATTERN_UTC_NOSEP = "yyyyMMdd'T'HHmmss'Z'";

    public static DateFormat getISO8601FormatterUTC( boolean useSeparator )
    {
        // The 'Z' is a literal, so the output is only correct because the zone is set to UTC. A
        // new instance is made on each call, because SimpleDateFormat is not thread-safe.
        DateFormat formatter = new SimpleDateFormat( useSeparator ? ISO_DATE_PATTERN_UTC_SEP : ISO_DATE_PATTERN_UTC_NOSEP );
        formatter.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
        return formatter;
    }
    
    /**
     * Reads the whole input stream into a string and closes the stream.
     * @return input stream as string
     */
    public static String toString(InputStream is, String encoding) {
        Scanner scanner = null;
        String str = null;
        if (is != null) {
        	// The delimiter \A matches only the start of input, so the single token is the whole
        	// stream. An empty or null stream returns null.
        	scanner = new Scanner(is, encoding).useDelimiter("\\A");
            if (scanner.hasNext())
                str = scanner.next();
            
            try {
				// The stream is closed here on every path that has a stream, including success.
				is.close();
			} catch (IOException e) {
				//ignore the exception
			}
        }
        return str;
    	
    }

}
