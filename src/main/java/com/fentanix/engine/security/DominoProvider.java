/*
 * Directory provider that reaches LDAP directories through JNDI, with attribute names and flags
 * fixed by the constructor. initializeProvider maps user and group property names to attributes
 * and stores the resolved realms in mRealmInfoArr. createRealmForDirInfo connects to each
 * configured directory, checks that its user and group base DNs name suffix-type entries, and keys
 * the directory by the trailing part the two DNs share. getRealmInfoByPrincipalDN later uses
 * mRealmInfoArr to pick the realm whose base DN is the longest suffix of a principal's DN.
 * getSearchFilter builds the LDAP filter for finding an entry by its unique ID.
 */
package com.fentanix.engine.security;

import com.fentanix.api.engine.DirectoryContext;
import com.fentanix.api.engine.DirectoryInfo;
import com.fentanix.api.engine.RealmInfo;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.naming.CompositeName;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;

/*
 * The DominoProvider provides functionality to communicate with a Lotus Domino
 * repository using LDAP.
 */
public class DominoProvider extends BaseDirectoryProvider {

    private static final Logger logger = Logger.getLogger(DominoProvider.class, SubSystem.Security);

    /**
     * Lower-case object class values, any one of which makes an entry acceptable as a base DN in
     * checkDN.
     */
    private static final String[] SUFFIX_ATTRS = { "country", "organization",
        "organizationalunit" };

    public DominoProvider() {
        this.DIRECTORY_PROVIDER_NAME = "Domino";
        this.ATTR_CN = "cn";
        // The distinguished-name attribute is the inherited DUMMY_ATTR_DISTINGUISHED_NAME, which
        // the property maps and getSearchFilter reuse.
        this.ATTR_DISTINGUISHED_NAME = DUMMY_ATTR_DISTINGUISHED_NAME;
        this.DEFAULT_ATTR_OBJECT_SID = "dominounid";
        this.ATTR_MEMBER = "member";
        this.ATTR_EMAIL = "mail";
        this.ATTR_OBJECT_CLASS = "objectClass";
        this.ATTR_ENTRY_PERSON = "person";
        this.ATTR_ENTRY_GROUP_OF_NAMES = "groupOfNames";
        this.NAMING_CONTEXTS = "namingContexts";
        
        this.DUPLICATES_LENGTH = 10;
        
        this.checkSidAttrDN = true;
        this.usePrincipalByDNEx = true;

        this.serverSideSortControlDisabled = true;
        setSidDashIndexes(new Integer[] {});
    }

    /**
     * Several properties share one attribute: Name, DistinguishedName and MemberOfGroups all map
     * to the distinguished-name attribute, and Groups and Users both map to member.
     * EngineRuntimeException passes through unchanged, while any other Throwable, errors included,
     * is wrapped as E_UNEXPECTED_EXCEPTION.
     */
    public void initializeProvider(DirectoryInfo[] dirInfos) {

        try {
            mUserPropertyToAttributeMap.put("Name", ATTR_DISTINGUISHED_NAME);
            mUserPropertyToAttributeMap.put("DistinguishedName",
                    ATTR_DISTINGUISHED_NAME);
            mUserPropertyToAttributeMap.put("Email", ATTR_EMAIL);
            mUserPropertyToAttributeMap.put("MemberOfGroups", ATTR_DISTINGUISHED_NAME);

            mGroupPropertyToAttributeMap.put("Name", ATTR_DISTINGUISHED_NAME);
            mGroupPropertyToAttributeMap.put("DistinguishedName",
                    ATTR_DISTINGUISHED_NAME);
            mGroupPropertyToAttributeMap.put("MemberOfGroups", ATTR_DISTINGUISHED_NAME);
            mGroupPropertyToAttributeMap.put("Groups", ATTR_MEMBER);
            mGroupPropertyToAttributeMap.put("Users", ATTR_MEMBER);

            // mRealmInfoArr is assigned only if resolution returns normally; if it throws, the
            // field keeps its previous value.
            mRealmInfoArr = resolveRealmInfos(dirInfos);
        } catch (EngineRuntimeException e) {
            throw e;
        } catch (Throwable t) {
            throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
    }

    /**
     * Builds an insertion-ordered map from each directory's realm key to its DirectoryInfo,
     * checking both base DNs against the live directory first. Any failed check aborts the whole
     * call with an exception.
     */
    @SuppressWarnings("unchecked")
    protected Map createRealmForDirInfo(DirectoryInfo[] dirInfos) throws NamingException {
        Map dirInfoMap = new LinkedHashMap();
        DirectoryInfo dirInfo;
        for (int i = 0; i < dirInfos.length; i++) {
            dirInfo = dirInfos[i];
            DirectoryContext dirContext = null;
            Attributes rootSuffixEntry = null;
            InitialLdapContext context = null;
            String userBaseDN = dirInfo.getUserBaseDN();
            // A null or empty base DN becomes the empty string. checkDN skips it, and it matches
            // every DN in getRealmInfoByPrincipalDN, because every string ends with "".
            userBaseDN = userBaseDN == null || userBaseDN.length() <= 0 ? ""
                    : ProviderUtil.normalizeDN(userBaseDN);
            String groupBaseDN = dirInfo.getGroupBaseDN();
            groupBaseDN = groupBaseDN == null || groupBaseDN.length() <= 0 ? ""
                    : ProviderUtil.normalizeDN(groupBaseDN);

            // The connection exists only to validate the two base DNs. The finally block closes it
            // even when checkDN throws.
            try {
                    dirContext = getContext(dirInfo.getHost(),
                            dirInfo.getPort(), dirInfo.getPrincipal(),
                            dirInfo.getCredential(), dirInfo.isSSLEnabled(),
                            null);
                    checkDN(userBaseDN, dirContext);
                    checkDN(groupBaseDN, dirContext);
            } finally {
                closeResources(null, dirContext);
            }

            // The realm key is the user base DN, or, when the group base DN differs, the trailing
            // part the two share beginning just after a shared comma.
            String minNC = userBaseDN;
            if (!userBaseDN.equals(groupBaseDN)) {
                // try to find the naming context for the two DNs.
                int uLastComma = -1;
                // The loop walks both strings backwards in step while characters match, and
                // records the position after each shared comma; the last one recorded is the
                // leftmost. Example: with 'ou=users,o=example' and 'ou=groups,o=example', the
                // match runs past ',o=example' and stops at 'r' against 'p', so minNC becomes
                // 'o=example'.
                for (int userIdx = userBaseDN.length(), groupIdx = groupBaseDN
                        .length(); userIdx > 0 && groupIdx > 0; userIdx--, groupIdx--) {
                    char userChar = userBaseDN.charAt(userIdx - 1);
                    if (userChar == groupBaseDN.charAt(groupIdx - 1)) {
                        if (userChar == ',') {
                            uLastComma = userIdx;
                        }
                    } else {
                        break;
                    }
                }
                // If no comma is shared, for example when either DN is empty, the key stays the
                // full user base DN.
                if (uLastComma != -1)
                    minNC = userBaseDN.substring(uLastComma);
            }

            if (minNC == null) {
                throw new EngineRuntimeException(
                        ExceptionCode.E_OBJECT_NOT_FOUND,
                        null,
                        ExceptionContext.SECURITY_REALM_NOT_FOUND,
                        new Object[] { " for base DN '" + userBaseDN
                                + "'" });
            }

            if (logger.isSummaryTraceEnabled()) {
                logger.traceSummary(" Found Security Realm: " + minNC);
            }

            // Only the first DirectoryInfo seen for a key is kept; later directories with the same
            // key are ignored.
            if (!dirInfoMap.containsKey(minNC)) {
                dirInfoMap.put(minNC, dirInfo);
            }
        }

        return dirInfoMap;
    }

    /**
     * A base DN is accepted only when its entry's objectclass values include one of SUFFIX_ATTRS,
     * ignoring case. A lookup failure, or an entry with none of them, throws
     * SECURITY_REALM_NOT_FOUND naming the DN.
     */
    private static void checkDN(String baseDN, DirectoryContext context) {
        // skip empty string.
        if (baseDN == "") {
            return;
        }

        InitialLdapContext ctx = context.getInitialLdapContext();

        // check suffix on given context.
        try {
            Attributes atts = ctx.getAttributes(new CompositeName(baseDN),
                    new String[] { "objectclass" });
            Attribute ocAtt = atts.get("objectclass");
            NamingEnumeration ocVals = ocAtt.getAll();
            while (ocVals.hasMore()) {
                // Lower-casing with Locale.US keeps the comparison independent of the default
                // locale.
                String val = ocVals.next().toString().toLowerCase(Locale.US);
                for (int i = 0; i < SUFFIX_ATTRS.length; i++) {
                    if (SUFFIX_ATTRS[i].equals(val)) {
                        return;
                    }
                }
            }
        } catch (NamingException ne) {
            throw new EngineRuntimeException(ne,
                    ExceptionCode.E_OBJECT_NOT_FOUND, null,
                    ExceptionContext.SECURITY_REALM_NOT_FOUND,
                    new Object[] { " for base DN '" + baseDN + "'" });
        }

        throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null,
                ExceptionContext.SECURITY_REALM_NOT_FOUND,
                new Object[] { " for base DN '" + baseDN + "'" });
    }

    // Used for finding user or group in directory based on sid
    protected String getSearchFilter(RealmInfo realmInfo, byte[] sid,
            boolean isGroup) throws Exception {
        // The template is '(attr={0})', built from the realm's user or group unique-ID attribute;
        // when that attribute is 'dn' in any case, the distinguished-name attribute is used
        // instead. {0} is then filled through MessageFormat with the value from getSearchableSid.
        // Example: attribute 'dominounid' and searchable value X give '(dominounid=X)'.
        String filter = null;
        if (!isGroup) {
            String mSidFilter = "(" + realmInfo.getUserUniqueIDAttribute()
                    + "={0})";
            if (realmInfo.getUserUniqueIDAttribute().equalsIgnoreCase(
                    "dn")) {
                mSidFilter = "(" + ATTR_DISTINGUISHED_NAME + "={0})";
            }
            try {
                Object[] searchArgs = { getSearchableSid(realmInfo, false, sid) };
                
                if (realmInfo.getUserUniqueIDAttribute().equalsIgnoreCase("dn")) {
                    filter = MessageFormat.format(mSidFilter, new Object[] { "*" });
                } 
                filter = MessageFormat.format(mSidFilter, searchArgs);
            } catch (Exception e) {
                throw e;
            }
        } else {
            String groupFilter = "(" + realmInfo.getGroupUniqueIDAttribute()
                    + "={0})";
            if (realmInfo.getGroupUniqueIDAttribute().equalsIgnoreCase(
                    "dn")) {
                groupFilter = "(" + ATTR_DISTINGUISHED_NAME + "={0})";
            }
            try {
                Object[] gsearchArgs = { getSearchableSid(realmInfo, true, sid) };
                
                if (realmInfo.getGroupUniqueIDAttribute().equalsIgnoreCase("dn")) {
                    filter = MessageFormat.format(groupFilter, new Object[] { "*" });
                }
                filter = MessageFormat.format(groupFilter, gsearchArgs);
            } catch (Exception e) {
                throw e;
            }
        }
        return filter;
    }

    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4',
        '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };


    /**
     * Picks the realm whose normalized user base DN (group base DN when isGroup) is the longest
     * suffix of the normalized principal DN. A realm with an empty base DN matches any DN and is
     * used only when no non-empty base DN matches. Example: for 'cn=a,ou=x,o=y' with realms 'o=y'
     * and 'ou=x,o=y', the second wins, length 8 over 3.
     */
    protected RealmInfo getRealmInfoByPrincipalDN(String principalDN,
            boolean forceMatch, boolean isGroup) {
        // An empty DN is left as is, so it can match only realms whose base DN is empty.
        if (principalDN.length() > 0) {
            principalDN = ProviderUtil.normalizeDN(principalDN);
        }
        int minLen = 0;
        int minIndex = -1;

        // If no suffix is matched, fall back to a
        // realm with an empty base DN
        int emptyIndex = -1;

        for (int i = 0; i < mRealmInfoArr.length; i++) {
            String realmDN = isGroup ? mRealmInfoArr[i].getGroupBaseDN(): mRealmInfoArr[i].getUserBaseDN();
            realmDN = realmDN == null || realmDN.length() <= 0 ? "": ProviderUtil.normalizeDN(realmDN);

            if (principalDN.endsWith(realmDN)) {
                int len = realmDN.length();

                // Among several empty base DNs the last one wins. Among equal-length matches the
                // first one wins, because only a strictly longer match replaces it.
                if (len == 0) {
                    emptyIndex = i;
                } else if (len > minLen) {
                    minLen = len;
                    minIndex = i;
                }
            }
        }

        if (minIndex == -1 && emptyIndex != -1)
            minIndex = emptyIndex;

        // With no match, forceMatch makes the call throw SECURITY_REALM_NOT_FOUND naming the
        // principal; without it, the call returns null.
        if (minIndex == -1 && forceMatch)
            throw new EngineRuntimeException(
                    ExceptionCode.E_OBJECT_NOT_FOUND,
                    null,
                    ExceptionContext.SECURITY_REALM_NOT_FOUND,
                    new Object[] { " for security principal '" + principalDN
                            + "'" });
        else if (minIndex >= 0)
            return mRealmInfoArr[minIndex];

        return null;
    }
}
