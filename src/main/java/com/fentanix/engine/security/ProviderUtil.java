package com.fentanix.engine.security;

import com.fentanix.api.engine.DirectoryInfo;
import com.fentanix.api.engine.DirectoryServiceProvider;
import com.fentanix.api.engine.RealmInfo;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SIDConversion;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;

public class ProviderUtil {
    
    public static final String UPN_Attribute_Key = "com.fentanix.engine.security.UPNAttribute"; 
    
    public static final String LEGACY_UNIQUE_ID = "com.fentanix.engine.security.LegacyUniqueId";
    public static final String WALTZ_IMPL = "ibm.filenet.security.vmmProvider.waltzImpl";

    private static final Logger logger =  Logger.getLogger(ProviderUtil.class, SubSystem.Security);
    /**
     * Static fields initialize once, in declaration order. Only "true" in any case enables legacy
     * mode; a missing value means off.
     */
    private static final boolean isLegacyUniqueId = getLegacyUniqueId();

    /**
     * Read from JVM system properties, not ConfigValueLookup.
     */
    public static final boolean useWaltzImpl = waltzImpl();
    
    public static final boolean readParentGroupFromCache = 
        ConfigValueLookup.getValueAsBoolean("ibm.filenet.security.storeParentGroupToCache", true);

    /**
     * Set this property to true to disable the "Duplicates detected on server" error.
     */
    public static final boolean disableDuplicatesError = 
        ConfigValueLookup.getValueAsBoolean("ibm.filenet.ds.disableDuplicatesError", false);

    /**
     * The default evaluates to 300000.
     */
    public static final long tokenRetryTTL = ConfigValueLookup.getValueAsLong(
        "ibm.filenet.security.tokenRetryTTL", 5 * 60 * 1000);
        
    /**
     * Set this property to true to allow a user to hold tokens from two domains.
     * This is set to false by default.
     */
    public static final boolean tokenInTwoDomains = 
        ConfigValueLookup.getValueAsBoolean("ibm.filenet.security.tokenInTwoDomains", false);

    
    private static boolean getLegacyUniqueId() {
        String s = ConfigValueLookup.lookupValue(LEGACY_UNIQUE_ID);
        return "true".equalsIgnoreCase(s);
    }

    private static boolean waltzImpl() {
        String useWaltzImpl = System.getProperty(WALTZ_IMPL, "false");
        return "true".equalsIgnoreCase(useWaltzImpl);
    }
    
    public static String getAttribute(Attributes attrs,  String attrName ) throws NamingException 
    {
        String value = null;
             
        Attribute attr = attrs.get( attrName );
        if ( null != attr )  
        {
            // Only the first value is returned; the cast fails for non-String values such as byte
            // arrays.
            value = (String) attr.get( 0 );
        }
      
        return value;
    }

    public static String getRequiredAttribute(Attributes attrs,  String attrName ) throws NamingException 
    {
        String value = getAttribute(attrs, attrName);
        // An empty string counts as missing.
        if ( null == value || value.equals("") )  
        {
            throw new EngineRuntimeException( 
                    ExceptionCode.SECURITY_MISSING_REQUIRED_LDAP_ATTRIBUTE_VALUE,
                    null,
                    ExceptionContext.E_MISSING_REQUIRED_PARAMETER,
                        new Object[] { attrName });
        }
        return value;
    } 
    
    public static byte[] getRequiredByteAttribute(Attributes attrs, String attrName)
            throws NamingException {
        Attribute attr = attrs.get(attrName);
        if (null == attr) {
            throw new EngineRuntimeException(
                    ExceptionCode.SECURITY_MISSING_REQUIRED_LDAP_ATTRIBUTE_VALUE,
                    null, ExceptionContext.E_MISSING_REQUIRED_PARAMETER,
                    new Object[] { attrName });
        }
        // Binary attribute values come back as byte arrays.
        byte[] value = (byte[]) attr.get(0);
        // A zero-length array counts as missing.
        if (null == value || value.length == 0) {
            throw new EngineRuntimeException(
                    ExceptionCode.SECURITY_MISSING_REQUIRED_LDAP_ATTRIBUTE_VALUE,
                    null, ExceptionContext.E_MISSING_REQUIRED_PARAMETER,
                    new Object[] { attrName });
        }
        return value;
    }
        
    /**
     * Returns the class name without its package.
     * @param clz
     * @return
     */
    public static String getClassName(Class clz) {
        // Nested classes keep the '$', e.g. "Outer$Inner".
        String fullName = clz.getName();
        int pos = fullName.lastIndexOf('.');
        if (pos < 0)
            return fullName;
        return fullName.substring(pos + 1);
    }


    public static SearchControls createSearchControlsEx(String[] searchAttributes)
    {
        SearchControls controls = new SearchControls();
        controls.setSearchScope(javax.naming.directory.SearchControls.SUBTREE_SCOPE);
        controls.setReturningAttributes( searchAttributes );
        return controls;
    }
    
    public static SearchControls createSearchControls(String[] searchAttributes, int searchScope)
    {
        SearchControls controls = new SearchControls();
        controls.setSearchScope(searchScope);
        controls.setReturningAttributes( searchAttributes );
        return controls;
    } 
    
    public static PrincipalNameFormat getNameFormat(String principalName)
    {
        PrincipalNameFormat format;
        int pos = principalName.indexOf('=');
        if (pos >= 0)
            format = PrincipalNameFormat.DN;
        else
        {
            pos = principalName.lastIndexOf('@');
            if (pos >= 0 && principalName.indexOf('.', pos + 1) > 0)
                format = PrincipalNameFormat.UPN;
            else
                format = PrincipalNameFormat.ShortName;
        }
        return format;
    }
    
    /**
     * Normalization does the following transformations:
     * <ul>
     * <li>force attribute names and values to lowercase</li>
     * <li>remove spaces around attribute names and values</li>
     * <li>replace <code>;</code> separators with <code>,</code></li>
     * <li>validate escape sequences. Only the escaped characters
     * <code>,;+"\<>#/=</code>, an escaped space and hexadecimal character
     * equivalents (<code>\xx</code>) are allowed.</li>
     * </ul>  
     * <p>This method cannot be used to normalize partial DNs (prefixes or suffixes).
     * Remove the prefix or suffix prior to normalization.
     * @param dn
     * @return the normalized DN, or null when dn is null or empty
     */
    public static String normalizeDN(String dn)
    {
        String normalizedDN = normalizeDNInternal(dn);
        // Only null input returns null; an empty or malformed DN throws SECURITY_INVALID_DN.
        if (dn != null && normalizedDN == null) {
            throw new EngineRuntimeException(ExceptionCode.SECURITY_INVALID_DN, dn);
        }
        return normalizedDN;
    }
    
    /**
     * Does the work of normalizeDN.
     * @param origDN is the DN in the format of attr=value, seperated by [,;] or "+".
     * @return The normalized dn, or null when origDN is empty or not a valid DN.
     */
    private static String normalizeDNInternal(String origDN)
    {
        // Example: " CN = Bob ; OU=X " becomes "cn=bob,ou=x". Null or empty returns null.
        if (null==origDN || 0==origDN.length())
            return null;
        int length = origDN.length();
        StringBuffer dn = new StringBuffer(length);
        for (int start = 0; start < length;) {
            int end = origDN.indexOf('=', start);
            // A segment without '=', including text after the last separator, makes the whole DN
            // invalid.
            if (-1 == end)
                return null;
            String attrName = origDN.substring(start, end).trim().toLowerCase();
            dn.append(attrName);
            dn.append('=');
            
            for (start = end + 1; start < length;) {
                char ch =origDN.charAt(start);
                if (!Character.isWhitespace(ch)) break;
                ++start; 
            }
            // Nothing but whitespace after the last '=' is invalid, e.g. "cn=".
            if (start >= length) return null;
            // look for next separator or end of dn.
            int countSpace = 0;
            int pos = start;
            for (; pos < length; ++pos) {
                char ch = origDN.charAt(pos);
                // countSpace counts the trailing whitespace run. Any other char, separators
                // included, resets it, so it only matters when the scan reaches the end of input.
                if (Character.isWhitespace(ch)) { ++countSpace; continue; }
                countSpace = 0;
                // Escaped chars are stepped over so that an escaped ',' ';' or '+' does not end
                // the value.
                if ('\\'==ch) {
                    if (++pos >= length) return null;
                    ch = origDN.charAt(pos);
                    if (     ','==ch || ';'==ch || '+'==ch || '"'==ch || '\\'==ch
                          || '<'==ch || '>'==ch || ' '==ch || '#'==ch || '/'==ch 
                          || '='==ch) 
                        continue;
                    // otherwise only a pair of hex digits may follow the '\'
                    if (Character.digit(ch, 16) > -1) {
                        // A hex escape needs two hex digits: "\41" passes, while "\4" at the end
                        // or "\4g" fails.
                        if (    (++pos < length) 
                             && (-1 != Character.digit(origDN.charAt(pos), 16)) ) 
                            continue;
                    }
                    // invalid escape sequence, so the dn is not valid.
                    return null;
                }
                // Only unescaped ',' ';' or '+' end a value; '=' and '"' do not.
                if (','==ch || ';'==ch || '+'==ch) break;
            }
            end = pos - countSpace;
            if (end < start) 
                return null;
            String value = origDN.substring(start, end).trim().toLowerCase();
            dn.append(value);
            // ';' and ',' both become ','; '+' joining a multi-valued RDN is kept.
            if (pos < length) {
                if (    (',' == origDN.charAt(pos)) 
                     || (';' == origDN.charAt(pos)) ) 
                    dn.append(',');
                else dn.append('+');
            }
            // Skips the separator; a trailing separator leaves the output ending in ','.
            start = pos + 1;
        }
        return dn.toString();
    }

    
    public static String getDNSnameFromDN (String dn)
    {
        StringBuffer buf = new StringBuffer();
        // Splits on every comma, escaped ones too. Each element contributes the text after its
        // first '=', or the whole element when it has none. Example: "dc=ex,dc=com" gives
        // "ex.com".
        String[] elements = dn.split(",");
        for (int i=0; i<elements.length; i++ ) {
            String elem = elements[i];
            String dc = elem.substring(elem.indexOf('=')+1);
            if (i > 0)
                buf.append(".");
            buf.append(dc.trim());
        }
        return buf.toString();
    }
    
    public static void copyAttribute (Attributes toEntry, Attributes fromEntry, String toAttributeName,  String fromAttributeName) throws NamingException
    {
        Attribute fromAttr = fromEntry.get(fromAttributeName);
        if (fromAttr == null)
            return;  // that attribute does not exist
        for (NamingEnumeration fromValues = fromAttr.getAll(); fromValues.hasMore(); ) {
            Object fromVal = fromValues.next();
            // Fetched on each pass because the first put creates it. Values already present are
            // skipped, so repeated calls add no duplicates.
            Attribute toAttr = toEntry.get(toAttributeName);
            if (toAttr == null) {
                // first time
                toEntry.put(toAttributeName, fromVal);
            } else if (!(toAttr.contains(fromVal))) {
                // don't store duplicates in multi-valued attributes
                toAttr.add(fromVal);
            }
        }
    }

    public static void copyAttribute (Attributes toEntry, Attributes fromEntry, String attributeName ) throws NamingException
    {
        copyAttribute(toEntry, fromEntry, attributeName, attributeName);
    }
    
    
    /**
     * Converts a DNS name such as <code>a.b</code> to <code>dc=a,dc=b</code>.
     * @param realmDNSName
     * @return
     */
    public static String convertRealmDNSName2RealmDN (String realmDNSName) {
        StringBuffer buf = new StringBuffer();
        // "ex.com" gives "dc=ex,dc=com". split drops trailing empty labels, so "ex.com." gives the
        // same, while "a..b" gives "dc=a,dc=,dc=b".
        String[] elements = realmDNSName.split("[.]");
        for (int i=0; i<elements.length; i++ ) {            
            if (i > 0)
                buf.append(',');
            buf.append("dc=");
            buf.append(elements[i].trim());
        }
        return buf.toString();
    }
    
    /**
     * Escape search <code>char</code>s with a single backslash.
     */
    public static String escapeForSearchEx(String search) 
    {
        return escapeForSearch(search, 1);
    }

    /**
     * Call SIDConversion.escapeForSearch.
     * @param search
     * @param bsCount number of backslashes the caller wants the escaped string padded to.
     * @return escaped string
     */
    public static String escapeForSearch(String search, int bsCount) {
        return SIDConversion.escapeForSearch(search, bsCount);
    }


    /**
     * This method is for debugging only. Use when needed.
     * @param entry
     * @throws NamingException
     */
    public static void printEntry(Attributes entry) throws NamingException {
        NamingEnumeration all = entry.getAll();
        while (all.hasMore()) {
            Attribute attr = (Attribute) all.next();
            String attrId = attr.getID();
            System.out.print(attrId + '=');
            Object val = "<EMPTY>";
            if (attr.size() > 0) {
                boolean firstOne = true;
                StringBuffer buf = new StringBuffer();
                for (NamingEnumeration values = attr.getAll(); values.hasMore();) {
                    Object value = values.next();
                    if (!firstOne) buf.append("\n\t ");
                    firstOne = false;
                    if (attrId.equals("Id")) {
                        // Values of an attribute named "Id" must be byte arrays; other values
                        // print via toString.
                        value = ActiveDirectoryProvider.convertSidToSearchableSid((byte[]) value);
                    }
                    buf.append(value);
                }
                    buf.append(" ");
                    val = buf.toString();
            }
            System.out.println(val.toString());
        }
        System.out.println();
    }

    
    /**
     * Return the exact name of the attribute used for short names.
     * @param realmInfo must be the runtime configuration information for the
     *  relevant realm.
     * @param isGroup is true when the search should be for group attributes
     *  and false when the search should be in user attributes.
     * @return the name of the attribute.  
     */
    public static String getShortNameAttribute( RealmInfo realmInfo, boolean isGroup)
    {
        if (isGroup) return realmInfo.getGroupShortNameAttribute();
        else return realmInfo.getUserShortNameAttribute();
    }

    /**
     * Return the exact name of the attribute used for display names.
     * @param realmInfo must be the runtime configuration information for the
     *  relevant realm.
     * @param isGroup is true when the search should be for group attributes
     *  and false when the search should be in user attributes.
     * @return the name of the attribute.   
     */
    public static String getDisplayNameAttribute( RealmInfo realmInfo, boolean isGroup)
    {
        if (isGroup) return realmInfo.getGroupDisplayNameAttribute();
        else return realmInfo.getUserDisplayNameAttribute();
    }

    
    /**
     * Return the exact name of the attribute used for sids.
     * @param realmInfo must be the runtime configuration information for the
     *  relevant realm.
     * @param isGroup is true when the search should be for group attributes
     *  and false when the search should be in user attributes.
     * @return the name of the attribute.   
     */
    public static String getSidAttribute( RealmInfo realmInfo, boolean isGroup)
    {
        if (isGroup) return realmInfo.getGroupUniqueIDAttribute();
        else return realmInfo.getUserUniqueIDAttribute();
    }

        /**
     * Get the value of the short name attribute.
     * @param realmInfo must be the runtime configuration information for the
     *  relevant realm.
     * @param isGroup is true when the search should be for group attributes
     *  and false when the search should be in user attributes.   
     */
    public static String getShortNameValue( RealmInfo realmInfo, Attributes entry, boolean isGroup) 
    throws NamingException
    {   
        String attrName = getShortNameAttribute(realmInfo, isGroup);
        String attrValue = ProviderUtil.getAttribute(entry, attrName);
        return attrValue;
    }
    
    /**
     * Get the value of the display name attribute.
     * @param realmInfo must be the runtime configuration information for the
     *  relevant realm.
     * @param isGroup is true when the search should be for group attributes
     *  and false when the search should be in user attributes.   
     */
    public static String getDisplayNameValue( RealmInfo realmInfo, Attributes entry, boolean isGroup)
    throws NamingException
    {   
        String attrName = getDisplayNameAttribute(realmInfo, isGroup);
        String attrValue = ProviderUtil.getAttribute(entry, attrName);
        return attrValue;
    }
    
    

    /**
     * Try getCause continually until we have the root cause.
     * @return the message of the root cause.
     */
    public static String getRootCause(Throwable err) {
        // Returns the deepest cause's message, which may itself be null; a null err gives "".
        String rootCause = "";
        for (Throwable t=err; t!=null; t=t.getCause()) {
            rootCause = t.getMessage();
        }
        return rootCause;
    }
    

    
    public static Attribute getMandatoryAttribute(Attributes entry, String attributeName) {
        Attribute attr = entry.get(attributeName);
        // Unlike getRequiredAttribute, this reports invalid configuration; an attribute with no
        // values counts as missing.
        if (attr == null || attr.size() == 0)
            throw new EngineRuntimeException(
                ExceptionCode.SECURITY_INVALID_CONFIGURATION, null,
                ExceptionContext.E_MISSING_REQUIRED_PARAMETER,
                new Object[] { attributeName });
        return attr;
    }


    public static boolean AttributeContains(Attribute attr, String valueName)
        throws NamingException 
    {
    if (attr == null)
        return false;
    
    String val;
    for(
        NamingEnumeration valList = attr.getAll(); 
        valList.hasMore();
        )
    {
        Object obj = valList.next();
        if (obj == null)
            continue; 
        val = obj.toString();
        
        // Case-insensitive; null values are skipped, and a null attr gives false.
        if (valueName.equalsIgnoreCase(val))
            return true;
    }

    return false;
}

    /**
     * Formats the array as {a,b,c}; returns an empty string for a null or empty array.
     * @param arr
     * @return
     */
    public static String arrayToString(Object[] arr) {
        // Null elements print as "null".
        if (arr == null || arr.length == 0)
            return "";
        StringBuffer buf = new StringBuffer();
        int len = arr.length;
        buf.append("{");
        for (int i=0; i<len; i++) {
            if (i > 0)
                buf.append(",");
            buf.append(arr[i]);            
        }
        buf.append("}");
        return buf.toString();
    }
    

    public static boolean needProperty(String[] requestedProperties, String proptyName)
    {
        // requestedProperties must not be null; names match ignoring case.
        int len = requestedProperties.length;
        for (int i = 0; i < len; i++) {
            if (proptyName.equalsIgnoreCase(requestedProperties[i])) {
                return  true;
            }
        }
        return false;
    }
    
    public static String getURL(DirectoryInfo dirInfo)
    {
        return getURL(dirInfo.getHost(), dirInfo.getPort());
    }

    
    /**
     * <p>Function: This function get host field and port field, and return formated url string<br>
     * 1. get URL from host string <br>
     * 2. check scheme (ldap[s]://) ; if missing, would default to ldap://<br>
     * 3. Port would be separated by :
     * <p>Format: list of URL string looks like
     *  ldap://host1.example host2.example:500 <br>
     * <p>Exception: when url has error, throw out runtime error.
     */
    public static String getURL(String hostField, String portField)
    {
        if(hostField == null || hostField.trim().length() == 0)
        {
            throw new EngineRuntimeException(
                ExceptionCode.SECURITY_INVALID_CONFIGURATION, null,
                ExceptionContext.E_MISSING_REQUIRED_PARAMETER,
                new Object[] { "Host" });
        }
        
        // Items are split on runs of spaces and tabs. Leading whitespace yields an empty first
        // item, which is skipped below.
        String[] urlArr = parseUrl(hostField);
        int urlArrLen = urlArr.length;
        StringBuffer buf = new StringBuffer();

        for(int i = 0; i < urlArrLen; i++)
        {
            String urlItem = urlArr[i];
            if(urlItem == null || urlItem.trim().length() == 0) continue;
            
            String[] urlItemArr = {urlItem};
            String pair = getPair(urlItemArr);
            urlItem = urlItemArr[0];

            int pos = pair.indexOf(':');                    
            // A ':' at position 0 means a port with no host.
            if(pos == 0)
            {
                throw new EngineRuntimeException(
                    ExceptionCode.SECURITY_INVALID_CONFIGURATION, null,
                    ExceptionContext.E_MISSING_REQUIRED_PARAMETER,
                    new Object[] { "Host" });
            }

            if(pos < 0 && i == urlArrLen-1 && portField != null && portField.trim().length()>0)
            {
                urlItem += ":" + portField.trim();
            }    
            if(i > 0)
            {
                buf.append(" ");
            }
            buf.append(urlItem);
        }
        return buf.toString();
    }

    /**
     * <p>Function: get the host part of every URL in hostField, without the port. 
     * Return the host list.
     * @param hostField
     * @return
     */
    public static ArrayList<String> getHostList(String hostField)
    {
        if (hostField == null || hostField.trim().length() == 0)
        {
            throw new EngineRuntimeException(
                    ExceptionCode.SECURITY_INVALID_CONFIGURATION, null,
                    ExceptionContext.E_MISSING_REQUIRED_PARAMETER,
                    new Object[] { "Host" });
        }

        String[] urlArr = parseUrl(hostField);
        int urlArrLen = urlArr.length;
        ArrayList<String> hostList = new ArrayList<String>();

        for (int i = 0; i < urlArrLen; i++)
        {
            String urlItem = urlArr[i];
            if (urlItem == null || urlItem.trim().length() == 0) continue;

            String host = null;       
            String pair = getPairFromURLItem(urlItem);

            int pos = pair.indexOf(':');                    
            if(pos == 0)
            {
                throw new EngineRuntimeException(
                        ExceptionCode.SECURITY_INVALID_CONFIGURATION, null,
                        ExceptionContext.E_MISSING_REQUIRED_PARAMETER,
                        new Object[] { "Host" });
            }
            
            if (pos < 0)
            {
                host = pair;
            }
            else
            {
                host = pair.substring(0, pos);
            }
            
            hostList.add(host);
        }    
        return hostList;
    }
    
    /**
     * <p>Function: This function parse hostField field, and return the first host <br>
     * @param url
     * @return
     */
    public static String getFirstHost(String url)
    {
        String pair = getFirstPair(url);
        if (pair == null) return null;
        
        int pos = pair.indexOf(':');
        // ":389" is returned unchanged here, whereas getURL rejects it.
        if (pos <= 0)
        {
            return pair;
        }
        return pair.substring(0, pos);
    }
    
    /**
     * <p>Function: This function parse url field, and return the first port <br>
     * @param url
     * @return
     */
    public static String getFirstPort(String url)
    {
        String pair = getFirstPair(url);
        if (pair == null) return null;
        
        int pos = pair.indexOf(':');
        // "a.ex:389" gives "389"; without ':' the result is null.
        if (pos < 0)
        {
            return null;
        }
        return pair.substring(pos+1);
    }
    
    public static String[] parseUrl(String url)
    {
        return url.split("[ \t]+");
    }
    
    private static String getFirstPair(String url)
    {
        String[] urlArr = parseUrl(url);
        // Only the first item is examined. With leading whitespace it is empty, and null is
        // returned even if hosts follow.
        String urlItem = urlArr[0];
        if(urlItem == null || urlItem.trim().length() == 0) return null;
        
        return getPair(urlItem);
    }
        
    private static String getPair(String urlItem)
    {
        String[] urlItemArr = {urlItem};
        return getPair(urlItemArr);
    }
    
    /**
     * urlItemArr is in/out: element 0 is replaced only when there is no scheme. The scheme match
     * ignores case, but the pair keeps its original case.
     */
    private static String getPair(String[] urlItemArr)
    {
        final String schemeLdap = "ldap://";
        final String schemeLdaps = "ldaps://";

        String pair = null;
        String urlItem = urlItemArr[0];
        
        urlItem = urlItem.trim();
        String urlItemLowerCase = urlItem.toLowerCase();

        if (urlItemLowerCase.startsWith(schemeLdap))
        {
            pair = urlItem.substring(schemeLdap.length());
        }
        else if (urlItemLowerCase.startsWith(schemeLdaps))
        {
            pair = urlItem.substring(schemeLdaps.length());
        }
        else
        {
            pair = urlItem;
            urlItem = schemeLdap + pair;
            urlItemArr[0] = urlItem;
        }
        return pair;
    }

    /**
     * Get the host:port part of the url item by dropping an ldap:// or ldaps:// scheme.
     * Without a scheme, the trimmed input is returned. 
     * @param urlItem
     * @return
     */
    public static String getPairFromURLItem(String urlItem)
    {
        final String schemeLdap = "ldap://";
        final String schemeLdaps = "ldaps://";

        String pair = null;
        
        urlItem = urlItem.trim();
        String urlItemLowerCase = urlItem.toLowerCase();

        if (urlItemLowerCase.startsWith(schemeLdap))
        {
            pair = urlItem.substring(schemeLdap.length());
        }
        else if (urlItemLowerCase.startsWith(schemeLdaps))
        {
            pair = urlItem.substring(schemeLdaps.length());
        }
        else
        {
            pair = urlItem;
        }
        return pair;
    }
    
    public static long nanoTime()
    {
        return System.nanoTime();
    }
    
    public static void logTime(long sTime, long eTime, Logger theLogger, String msg1, String msg2)
    {
        // Nanoseconds to milliseconds: 1,500,000 ns prints "1.500 ms". %,.3f groups thousands by
        // the default locale, e.g. "1,234.568 ms".
        double millis = (eTime - sTime) / 1000000.0;
        String msg = String.format("Timer: It takes %,.3f ms to %s [%s]", millis, msg1, msg2);
        theLogger.traceTimer(msg);
    }    


/**
 * convert the user unique id to the format expected in our system (which is always as a sid)
 * @param ldapIdBinary The uniqueid attribute value returned from the LDAP server.
 * @return a sid always
 */
    public static byte[] bytesToSidFormat(byte[] ldapIdBinary) {
        if (ldapIdBinary == null || ldapIdBinary.length == 0)
            throw new EngineRuntimeException(
                    ExceptionCode.SECURITY_MISSING_REQUIRED_LDAP_ATTRIBUTE_VALUE,
                    null, 
                    ExceptionContext.SECURITY_MISSING_REQUIRED_SID_VALUE, null);

        // isLegacyUniqueId is read once at class initialization; later changes to the setting are
        // not seen.
        if (!isLegacyUniqueId) {
        	 // Index 7 of the returned array is overwritten, so it must hold at least 8 bytes.
        	 byte[] sid = SIDConversion.ldapIdBinaryToSid(ldapIdBinary);
            // mark the sid as converted from a binary unique id
            sid[7] = 'c';
            return sid;

        }
            
        return _byteToLegacySidFormat(ldapIdBinary);
    }

    /**
     * Convert a String representation of an attribute's value to its byte representation. 
     * In the case of SIDs, convert the String object's value to the byte array that corresponds
     * to a SID whose subauthorities match the bytes in the String value's bytes.
     * @param ldapIdString
     * @return
     */
    public static byte[] stringToSidFormat(String ldapIdString) {
        if (ldapIdString == null || ldapIdString.length() == 0)
            throw new EngineRuntimeException(
                    ExceptionCode.SECURITY_MISSING_REQUIRED_LDAP_ATTRIBUTE_VALUE,
                    null, 
                    ExceptionContext.SECURITY_MISSING_REQUIRED_SID_VALUE, null);

        if (!isLegacyUniqueId) {
            return SIDConversion.ldapIdStringToSidBinary(ldapIdString);
        }
            
        byte[] ldapIdBytes = null;
        try {
            ldapIdBytes = ldapIdString.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);                
            }

        return _byteToLegacySidFormat(ldapIdBytes);
    }

    /**
     * Return the subauths bytes as a SID
     * @param subauths
     * @return
     */
    private static byte[] _byteToLegacySidFormat(byte[] subauths) {
        // create array of bytes to return to caller as a SID of known structure.
            int rawLen = subauths.length;
            // one subauthority holds the raw length, the rest hold the bytes
            // padded to a 4-byte boundary.
            int subAuthCount = (rawLen + 3) / 4 + 1;
            // The count goes into the signed byte sid[1] and is read back as an int, so it must
            // stay at or below 127. That allows at most 504 raw bytes ((504+3)/4+1 = 127).
            if (subAuthCount > 127) {
                String svalue = null;
                try {
                     // The value is decoded only for the error message. "UTF-8" is always
                     // supported, so the catch does not run.
                     svalue = new String(subauths, "UTF-8");
                 }
                catch (UnsupportedEncodingException e) {
                     // intentional no error handling.
                 }
                throw new EngineRuntimeException(
                        ExceptionCode.SECURITY_SID_ATTRIBUTE_VALUE_SIZELIMIT_EXCEEDED, 
                        new Object[] { svalue, "508" });
            }
            // Layout: byte 0 is revision 1, byte 1 the subauthority count, bytes 2-6 zero, byte 7
            // 'a', bytes 8-11 the raw length little-endian, then the raw bytes zero-padded to a
            // multiple of 4. Example: 10 raw bytes give (10+3)/4+1 = 4 subauthorities and 8+16 =
            // 24 bytes, with 2 padding zeros.
            int sidLen = 8 + 4*subAuthCount;
            byte[] sid = new byte[sidLen];
            // revision, subauthority count and authority
            sid[0] = 1;
            sid[1] = 0;
            sid[2] = 0;
            sid[3] = 0;
            sid[4] = 0;
            sid[5] = 0;
            sid[6] = 0;
            // Byte 7 tells the two encodings shown here apart: 'a' for legacy, 'c' in
            // bytesToSidFormat.
            sid[7] ='a';
            int rl = rawLen;
            // Writes rawLen least-significant byte first, matching getInt32Le(sid, 8); e.g. 300
            // gives 2C 01 00 00.
            for (int i = 8; i < 12; ++i) {
                sid[i] = (byte) (rl & 0xff);
                rl = rl >> 8;
            }
            System.arraycopy(subauths, 0, sid, 12, rawLen);
            for (int i = rawLen + 12; i < sidLen; ++i) sid[i] = 0;
            // sid[1] is filled last; the range check above guarantees the count fits.
            sid[1] = (byte) subAuthCount;
            return sid;
    }
    
    
    /**
     * Extract a little-endian int32 from a byte array.
     * @param bytes input array
     * @param offset where to find the low order byte
     * @return int
     */
    private static int getInt32Le(byte[] bytes, int offset) {
        int val = 0;
        for (int i = 3; i >= 0; --i) {
            // Assembles from the highest byte down; e.g. {0A,00,00,00} gives 10. Needs offset+3 <
            // bytes.length.
            val = (val << 8)  + (bytes[offset+i] & 0xff);
        }
        return val;
    }
    
    /**
     *  return the unique id stored in the sid as an escaped search string
     *  
     **/
    public static String getSearchableSidForStringSidAttribute(byte[] sid)
    {
        if (!isLegacyUniqueId) {
        	return SIDConversion.sidBinaryToLdapIdString(sid);
        }
            
        int subAuthCount = sid[1];
        int bytesPadded = sid[sid.length-1];
            
        // Legacy layout: the length sits in bytes 8-11 and the UTF-8 text starts at byte 12.
        int length = getInt32Le(sid, 8);
        int offset = 12;
        String strSid = null;
        try {
             strSid = new String(sid, offset, length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
             throw new RuntimeException(e);                
        }
        String escapedStrSid = escapeForSearchEx(strSid); 

        return escapedStrSid;
    }

    /**
     * Convert the unique ID bytes to an escaped hex string so that we can search the directory
     * with it.
     */
    public static String getSearchableSidForBinarySidAttribute(byte[] sid)
    {
        int subAuthCount = sid[1];
        int bytesPadded = sid[sid.length-1];
            
        // Non-legacy: the value starts at byte 8, and its length is 4 × sid[1] minus the last byte
        // of the sid. For example, sid[1]=3 with last byte 2 gives 10 bytes. Legacy: the length
        // comes from bytes 8-11 and the data from byte 12.
        int length = 4*subAuthCount - bytesPadded;
        int offset = 8;
            
        if (isLegacyUniqueId) {
            length = getInt32Le(sid, 8);
            offset = 12;
        }
            
        StringBuffer buf = new StringBuffer(length*3);

        for (int i=0; i<length; ++i) {
            // '+' binds before '&', so this is sid & 0xFF, giving 0-255 instead of a sign-extended
            // negative.
            int val = 0 + sid[offset+i] & 0xFF;
            buf.append('\\');
            // format the hex so that each has two digits.
            if (val <= 0x0F) buf.append('0');
            buf.append(Integer.toHexString(val).toUpperCase());
        }

        return buf.toString();
    }

    

    /** 
     * Get the names of the attributes that have binary data in them.
     * @param userUniqueIdAttribute from the runtime configuration (the DirectoryInfo)
     * @param groupUniqueIdAttribute from the runtime configuration (the DirectoryInfo)
     * @return the set of the attribute names (containing the user and group unique
     *    IDs) which are stored in binary format in the directory.
     *    Return null when no attributes are binary.
     */
    public static String[] getBinaryAttributesNames( 
        String userUniqueIdAttribute,
        String groupUniqueIdAttribute,
        String knownBinarySidAttributeName)
    {
        Set bAttrs = new HashSet();
        if (isSidAttributeBinary(userUniqueIdAttribute, false, knownBinarySidAttributeName)) {
            bAttrs.add(userUniqueIdAttribute.trim());
        }
        if (isSidAttributeBinary(groupUniqueIdAttribute, true, knownBinarySidAttributeName)) {
            bAttrs.add(groupUniqueIdAttribute.trim());
        }

        // The HashSet collapses identical trimmed names, so an attribute shared by users and
        // groups appears once; names differing only in case both stay.
        if (bAttrs.size() > 0) {
            String[] attributes = new String[bAttrs.size()];
            return (String[])bAttrs.toArray(attributes);
        }
        
        return null;
    }
    
    /**
     * Determine whether the SID or Unique Id attribute is a binary stream of data.
     * @param attrName the name of the directory attribute which contains the unique ID
     * @param isGroup is the DirectoryInfo information for groups or users. 
     * @return boolean, when false it is known that the SID can be handled as string data 
     */
    public static boolean isSidAttributeBinary(String attrName, boolean isGroup, String knownBinarySidAttributeName) {
        // A matching known binary name wins, ignoring case. Otherwise the settings are looked up
        // on every call.
        if (knownBinarySidAttributeName != null && knownBinarySidAttributeName.equalsIgnoreCase(attrName)) {
        	return true;
        }
        
        
        String value = null;
        if (!isGroup) {
            value = ConfigValueLookup.lookupValue("com.fentanix.engine.security.userUniqueIdAttributeIsBinary");
        }
        else {
            value = ConfigValueLookup.lookupValue("com.fentanix.engine.security.groupUniqueIdAttributeIsBinary");
        }
        if (value == null) {
            if (logger.isDetailTraceEnabled()) {
                String msg =
                    "Treating attribute "+attrName+" as String. If this is considered wrong, "+
                    "please override it by setting "+
                    "com.fentanix.engine.security.userUniqueIdAttributeIsBinary"+
                    " and "+
                    "com.fentanix.engine.security.groupUniqueIdAttributeIsBinary"+
                    " property to \"true\" or \"false\"";
                logger.traceDetail(msg);
            }

            return false; //default 
        }
        // Only "true" or "false" is recognized, trimmed and ignoring case. Anything else is
        // treated as string data after a summary trace.
        value = value.trim();
        if (value.equalsIgnoreCase("true")) return true;
        if (value.equalsIgnoreCase("false")) return false;
        if (logger.isSummaryTraceEnabled()) {
        	String msg = "There is a typo in com.fentanix.engine.security.userUniqueIdAttributeIsBinary and/or com.fentanix.engine.security.groupUniqueIdAttributeIsBinary settings (accepted value true|false). System proceeds with treating "+ attrName + " as String"; 
        	logger.traceSummary(msg);
        }
        return false;
    }

    

    /**
     * Join all the names of binary sid attributes with space. 
     * Handles duplicate names, case insensitive.
     * @param binaryAttrs
     * @return return null if input is empty or null
     */
    public static String getSpaceSeperatedBinaryAttributes(String[] binaryAttrs ) {
    	if ( (binaryAttrs == null) || (binaryAttrs.length == 0))
    	{
    		return null;
    	}
    	// handle duplicate names while keeping the original case of the attributes
    	HashMap map = new HashMap();
        for ( int i=0; i<binaryAttrs.length; i++ ) {
            // The uppercased key collapses names that differ only in case, and the last spelling
            // wins. HashMap order is unspecified, so the output order may differ from the input.
            String key = binaryAttrs[i].trim().toUpperCase();  
            map.put(key, binaryAttrs[i].trim());            
        }
        
    	final StringBuffer buf = new StringBuffer(); 
		// put space between two names
		for (Iterator it = map.keySet().iterator(); it.hasNext(); ) {
		    String attr = (String) map.get(it.next());
		    if (attr.contains(" ")) {
		    	// A name with an inner space would split into two names in the space-separated
		    	// result.
		    	throw new RuntimeException("there is space character in the binary attribute, this is wrong! Attribute=\""+attr.trim()+"\"");
		    }
	    	buf.append(attr.trim()+" ");
        }
		// All-blank input yields "", which is returned as null.
		String bv = buf.toString().trim();
		
		// if bv is an empty string, return null
		if (bv == null || bv.equals(""))
		{
			return null;
		}
		else
		{
			return bv;
		}
    }
    
    /**
     * Compose the LDAP url from host and port.
     * When port is null or empty, port is not included in url.
     * @param host
     * @param port
     * @return
     */
    public static String composeLDAPURL(String host, String port) {
        StringBuffer buf = new StringBuffer();
        buf.append("ldap://");
        // host is appended as given; port is trimmed and left out when blank.
        buf.append(host);
        if (port != null && port.trim().length() > 0) {
            buf.append(':');
            buf.append(port.trim());
        }
        return buf.toString();
    }

    public static boolean isCommunityDN(String dn) {
        if (dn == null) return false;
        // Both the prefix and the suffix are matched case-sensitively.
        if (dn.startsWith("lotusCommId=") && dn.endsWith(",dc=CollaborationRealm")) {
            return true;
        } else {
            return false;
        }
    }

    private static int mCommIdStartIdx = "lotusCommId=".length();

    public static String getIdFromCommDn(String commDn) {
        int mCommIdEndIdx = commDn.indexOf(",dc=");
        // Assumes commDn starts with "lotusCommId=" and contains ",dc="; otherwise substring
        // throws. "lotusCommId=abc,dc=CollaborationRealm" gives "abc".
        String commId = commDn.substring(mCommIdStartIdx, mCommIdEndIdx);
        return commId;
    }
    
    public static boolean isWaltzProvider(DirectoryServiceProvider provider) {
        // ConnectionsProvider always counts; VMMProvider counts only when the system property was
        // "true" at class initialization.
        if (!(provider instanceof ConnectionsProvider)) {
            if (useWaltzImpl) { 
                if (provider instanceof VMMProvider) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
    
    public static boolean isCommunityRoleID(String waltzId) {
        if (waltzId == null) return false;
        String id = waltzId.toUpperCase();
        // Prefix match ignoring case.
        if (id.startsWith("$IC-")) {
            return true;
        } else
            return false;

    }

    
    /**
     * Implementations return the naming context used as the initial realm name. A null return is
     * turned into a realm-not-found error by resolveRealmInfos.
     */
    static interface RealmDNValidator {
        /**
         * Validate the realm DN.
         * 
         * @param dirInfo the secdir plus the provider-specific property
         * @param dn the normalized user base DN
         * @return the base naming context validated
         */
        String validate(DirectoryInfo dirInfo, String dn) throws NamingException;
    }

    /**
     * Realm information resolver for LDAP-like adapters
     */
    static RealmInfo[] resolveRealmInfos(DirectoryInfo[] dirInfos, RealmDNValidator rdv, final boolean isTest) throws NamingException {
        // 1. check for duplicate user base DNs - use the first one
        // 2. order realms by their reversed user base DN
        // 3. qualify each realm name with the naming context that separates it
        //    from its neighbour, and warn when one base DN contains another
        int dirCnt = dirInfos.length;
        // This list keeps the input order minus duplicates and is what gets returned. The TreeMap
        // order is used only to choose realm names.
        List realmInfoList = new ArrayList(dirCnt);

        // Realms are sorted by comparing base DNs from their last character backwards. DNs that
        // share a naming-context tail end up next to each other, and a DN sorts right before any
        // longer DN that ends with it. Equal DNs compare as 0, which is what makes the containsKey
        // duplicate check work. Keys are normalized first, so that check ignores case.
        Map realmInfoMap = new TreeMap(new Comparator() {
            /**
             * Comparison is used to order the realms for searching. Returns sign
             * of lexicographic ordering after reversing the strings.
             * 
             * @param o1 one realm baseDN
             * @param o2 another realm baseDN
             * @return -, 0, or + depending on relative location
             */
            public int compare(Object o1, Object o2) {
                String s1 = (String)o1;
                String s2 = (String)o2;

                int inx1 = s1.length();
                int inx2 = s2.length();
                int minInx = inx1 < inx2 ? inx1 : inx2;

                while (minInx > 0) {
                    char c1 = s1.charAt(--inx1);
                    char c2 = s2.charAt(--inx2);
                    if (c1 != c2) {
                        // The chars are promoted to int, so the subtraction cannot overflow; only
                        // the sign is used.
                        return c1 - c2;
                    }
                    --minInx;
                }

                // When one string is a tail of the other, the one with fewer remaining chars sorts
                // first, e.g. "dc=ex" before "ou=a,dc=ex".
                return inx1 - inx2;
            }
        });

        // Build the realm list, checking for duplicate user base DNs
        for (int i = 0; i < dirCnt; ++i) {
            DirectoryInfo dirInfo = dirInfos[i];

            String baseDN = dirInfo.getUserBaseDN();

            // The map key is the normalized DN, while RealmInfo keeps the raw user base DN.
            baseDN = normalizeDN(baseDN);

            String minNC = rdv.validate(dirInfo, baseDN);
            
            if (minNC == null) {
                // can't do anything without this
                throw new EngineRuntimeException(
                    ExceptionCode.E_OBJECT_NOT_FOUND, null,
                    ExceptionContext.SECURITY_REALM_NOT_FOUND,
                    new Object[] {" for base DN '"+baseDN+"'"});
            }

            RealmInfo realmInfo = new RealmInfo(
                minNC /* realm name */,
                dirInfo.getProvider(),
                dirInfo.getHost(),
                dirInfo.getPort(),
                dirInfo.getPrincipal(),
                dirInfo.getCredential(),
                dirInfo.isSSLEnabled(),
                dirInfo.getSSLSocketFactory(),
                dirInfo.getUserBaseDN(),
                dirInfo.getUserSearchFilter(),
                dirInfo.getUserShortNameAttribute(),
                dirInfo.getUserDisplayNameAttribute(),
                dirInfo.getUserUniqueIDAttribute(),
                dirInfo.getGroupBaseDN(),
                dirInfo.getGroupSearchFilter(),
                dirInfo.getGroupMembershipFilter(),
                dirInfo.getGroupShortNameAttribute(),
                dirInfo.getGroupDisplayNameAttribute(),
                dirInfo.getGroupUniqueIDAttribute(),
                dirInfo.isRestrictMembershipToConfiguredRealms());

            // The first realm with a given normalized base DN wins. Later ones are logged and
            // dropped, or rejected with IllegalArgumentException when isTest.
            if (!realmInfoMap.containsKey(baseDN)) {
                realmInfoMap.put(baseDN, realmInfo);
                realmInfoList.add(realmInfo);
            }
            else {
                logger.error("The same user base DN '"+baseDN+"' is used in two realms. The second realm is ignored.");
                if (isTest) throw new IllegalArgumentException();
            }
        }
        
        // Only reached with zero directories, since each directory that passes validation adds or
        // matches a key.
        if (realmInfoMap.size() == 0) {
            // can't do anything without this
            throw new EngineRuntimeException(
                    ExceptionCode.E_FAILED, null);
        }

        // Walk neighbouring realms in order and qualify each realm name
        Iterator it = realmInfoMap.entrySet().iterator();
        // The map is non-empty here, so next() cannot fail. Each step compares a realm with its
        // right-hand neighbour, while min1 carries the cut index found against its left-hand
        // neighbour.
        Map.Entry ent = (Map.Entry)it.next();
        String baseDN1 = (String)ent.getKey();
        RealmInfo info1 = (RealmInfo)ent.getValue();
        // Starting at the full length means the first realm's name depends only on its right
        // neighbour, since every cut index found later is smaller.
        int min1 = baseDN1.length();
        if (it.hasNext()) while (true) {
            ent = (Map.Entry)it.next();
            String baseDN2 = (String)ent.getKey();
            RealmInfo info2 = (RealmInfo)ent.getValue();

            // min0 saves baseDN1's cut against its left neighbour before min1 is reused for this
            // pair.
            int min0 = min1;
            min1 = baseDN1.length();
            int min2 = baseDN2.length();
            // normalizeDN throws on an empty DN, so both keys have at least one char.
            assert min1 > 0 && min2 > 0;

            // Walks both DNs from the end while the chars match. The indices stop on the first
            // differing char, or at 0.
            while (min1 > 0 && min2 > 0) {
                if (baseDN1.charAt(--min1) != baseDN2.charAt(--min2)) break;
            }

            // Holds when the walk reached index 0 of baseDN1 and baseDN2 has a comma just before
            // min2. That is the case when baseDN1 is a whole-RDN tail of baseDN2.
            if (min1 == 0 && min2 > 0 && baseDN2.charAt(min2-1) == ',') {
                logger.error("One realm's user base DN '"+baseDN2+"' is entirely contained within another realm's user base DN '"+baseDN1+"'. This might lead to duplicate shortnames.");
                if (isTest) throw new IllegalArgumentException();
            }

            // if we found separate NC, set min1/min2 at the start of last common NC
            while (baseDN1.charAt(min1) != ',' && --min1>=0) ;
            while (baseDN2.charAt(min2) != ',' && --min2>=0) ;

            // figure out a base NC which separates different realms
            int theMin = min1;
            // The two loops above move min1 and min2 back to the comma that starts the RDN holding
            // the mismatch, or to -1 when there is none. theMin is the smaller of the cuts against
            // both neighbours, so substring(theMin+1) is the shortest whole-RDN tail that tells
            // baseDN1 apart from both. Example: "ou=a,dc=ex" and "ou=b,dc=ex" differ at index 3,
            // both cuts become -1, and each candidate name is the full DN.
            if (min1 >= min0)
                theMin = min0;

            // the realm name starts after the ',' at theMin
            qualifyRealmName(info1, baseDN1.substring(theMin+1), isTest);

            // advance to the next element and see if there is another one
            baseDN1 = baseDN2;
            info1 = info2;
            // The cut found in baseDN2 becomes its left-neighbour cut for the next step, and after
            // the loop it names the last realm.
            min1 = min2;
            if (!it.hasNext()) break;
        } else min1 = baseDN1.lastIndexOf(',');
        // With a single realm the candidate is only its last RDN, e.g. "ou=a,dc=ex" gives "dc=ex".
        // Otherwise the last realm uses its cut against the left neighbour.
        qualifyRealmName(info1, baseDN1.substring(min1+1), isTest);

        RealmInfo[] realmInfos = new RealmInfo[realmInfoList.size()];
        realmInfos = (RealmInfo[])realmInfoList.toArray(realmInfos);

        return realmInfos;
    }
    
    private static void qualifyRealmName(RealmInfo info, String qualName, final boolean isTest) {
        String realmName = info.getRealmName();
        
        // qualify the realm name just a little bit
        if (realmName.length() < qualName.length()) {
            realmName = qualName;
            info.setRealmName(realmName);
        }

        // also, the group base DN must be a subtree of the realm
        boolean isNotOk = true;
        String groupBaseDN = info.getGroupBaseDN();
        // Requires a non-null group base DN: normalizeDN returns null for null, and endsWith would
        // then throw.
        groupBaseDN = normalizeDN(groupBaseDN);
        if (groupBaseDN.endsWith(realmName)) {
            int lenRealmName = realmName.length();
            int lenGroupBaseDN = groupBaseDN.length();
            // Accepts equality or a ',' right before the matching tail. So "ou=g,dc=ex" lies under
            // "dc=ex", but "ou=g,xdc=ex" does not.
            if (lenRealmName == lenGroupBaseDN
                    || groupBaseDN.charAt(lenGroupBaseDN - lenRealmName - 1) == ',') {
                isNotOk = false;
            }
        }
        if (isNotOk) {
            logger.error("A realm's group base DN '"+groupBaseDN+"' is not a subtree of the realm's DN '"+realmName+"'. This will make DN lookups for the group fail.");
            if (isTest) throw new IllegalArgumentException();            
        }
    }



    /**
     * SID DN Pair.<br> Helper class to carry matched unique ids and DNs.
     */
    public static class SidDnPair {
        public String mSID;

        public String mDN;
        
        public SidDnPair(String sid, String dn) {
            mSID = sid;
            mDN = dn;
        }
        
        public String toString() {
            return String.format("SID: %s DN: %s", mSID, mDN);
        }
    }

}
