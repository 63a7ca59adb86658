/*
 * Holds the Active Directory settings of one realm on top of the generic directory settings kept
 * by RealmInfo. The constructor hands the generic LDAP values to the superclass and routes the
 * connection timeout, DN handling, cross-forest search, DNS site, short-name option and the global
 * catalog host, port and URL through superclass setters. The forest, global catalog account, trust
 * and domain identity values stay in this class's own fields. The trust domain setters pair each
 * list with a lower-cased lookup map, which isIncomingTrustDomain and isOutgoingTrustDomain query,
 * and toString renders the settings as tab-indented labelled lines.
 */
package com.fentanix.engine.security;

import com.fentanix.api.engine.DirectoryServiceProvider;
import com.fentanix.api.engine.RealmInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Extension of RealmInfo class to include additional info about Active
 * Directory.
 */
public class ADRealmInfo extends RealmInfo
{
    private String mForestName = null;
    private String mGCprincipal = null;
    private String mGCcredential = null;
    /**
     * The trust domain lists are kept as given, or as an empty list when given null. The two maps
     * below hold the lower-cased text of their entries for case-insensitive lookup.
     */
    private List mIncomingTrustDomains = null;
    private List mOutgoingTrustDomains = null;
    private Map mIncomingTrustDomainMap = null;
    private Map mOutgoingTrustDomainMap = null;
    /**
     * Set only by the constructor and read back through isGC.
     */
    private boolean mIsServerGC;
    private String mConfigurationDN = null;
    private String mDNSHostName = null;
    private byte[] mDomainSID = null;

    /**
     * The constructor does not set this, so it stays null until setIncomingTrustForests is called.
     */
    private String[] mTrustForests = null;

    public ADRealmInfo(String domainName, DirectoryServiceProvider provider, String host,
            String port, String url, String principal, String credential, boolean sslEnabled,
            String sslSocketFactoryClass, String baseDN, String searchFilter, String principalName,
            String principalDisplayName, String principalUniqueIdAttrName, String groupBaseDN,
            String groupSearchFilter, String groupMembershipSearchFilter, String groupName,
            String groupDisplayName, String groupUniqueIdAttrName,
            boolean fRestrictMembershipToConfiguredRealms, int connectionTimeout,
            boolean useDNAttrForMultivaluedAttrInSearchResults,
            boolean searchCrossForestGroupMembership, boolean allowMorphingToLDAPFormat,
            String dnsSite, String forestName, String gcHost, String gcPort, String gcUrl,
            String gcPrincipal, String gcCredential, List incomingTrustDomains,
            List outgoingTrustDomains, boolean isThisServerGC, String configurationDN,
            String dnsHostName, byte[] domainSID)
    {
        super(domainName, provider, host, port, url, principal, credential, sslEnabled,
                sslSocketFactoryClass, baseDN, searchFilter, principalName, principalDisplayName,
                principalUniqueIdAttrName, groupBaseDN, groupSearchFilter,
                groupMembershipSearchFilter, groupName, groupDisplayName, groupUniqueIdAttrName,
                fRestrictMembershipToConfiguredRealms);

        // These values are stored by RealmInfo through its setters rather than in fields of this
        // class, which is why toString reads them back with the superclass getters.
        this.setADConnectionTimeout(connectionTimeout); 
        this.setADReturnNameAsDN(useDNAttrForMultivaluedAttrInSearchResults);
        this.setADSearchCrossForestGroupMembership(searchCrossForestGroupMembership);
        this.setADDNSSite(dnsSite);
        this.setADAllowEmailOrUPNShortNames(allowMorphingToLDAPFormat);

        this.setGCHost(gcHost);
        this.setGCPort(gcPort);
        this.setGCUrl(gcUrl);

        this.mForestName = forestName;
        this.mGCprincipal = gcPrincipal;
        this.mGCcredential = gcCredential;

        // Going through the setters instead of assigning the fields builds the lookup maps.
        // Without this, isIncomingTrustDomain and isOutgoingTrustDomain would call containsKey on
        // a null map and throw.
        this.setIncomingTrustDomains(incomingTrustDomains);
        this.setOutgoingTrustDomains(outgoingTrustDomains);

        this.mIsServerGC = isThisServerGC;
        this.mConfigurationDN = configurationDN;

        this.mDNSHostName = dnsHostName;

        // The SID array is stored as given, so the caller and getDomainSID share the same array.
        this.mDomainSID = domainSID;
    }

    public String getForestName()
    {
        return this.mForestName;
    }

    public String getGCPrincipal()
    {
        return this.mGCprincipal;
    }

    public String getGCCredential()
    {
        return this.mGCcredential;
    }

    public List getIncomingTrustDomains()
    {
        return mIncomingTrustDomains;
    }

    public void setIncomingTrustDomains(List incomingTrustDomains)
    {
        mIncomingTrustDomains = incomingTrustDomains;

        // A null list is replaced by an empty one, so getIncomingTrustDomains returns a non-null
        // list after any call to this setter.
        if (mIncomingTrustDomains == null)
        {
            mIncomingTrustDomains = new ArrayList();
        }

        // A fresh map on each call drops the keys of any earlier list. Keys and values are both
        // the lower-cased text, so entries that differ only in case, such as DC=A,DC=B and
        // dc=a,dc=b, become one key.
        mIncomingTrustDomainMap = new LinkedHashMap();

        for (final Iterator iter = mIncomingTrustDomains.iterator(); iter.hasNext();)
        {
            // Each element is turned into text with toString, so the list need not hold Strings,
            // but a null element throws NullPointerException.
            String trustDomain = iter.next().toString();
            trustDomain = trustDomain.toLowerCase();

            mIncomingTrustDomainMap.put(trustDomain, trustDomain);
        }
    }

    public boolean isIncomingTrustDomain(String domainDN)
    {
        // The argument is lower-cased the same way as the keys, so DC=A,DC=B matches a stored
        // dc=a,dc=b. A null domainDN throws NullPointerException.
        return mIncomingTrustDomainMap.containsKey(domainDN.toLowerCase());
    }

    public List getOutgoingTrustDomains()
    {
        return mOutgoingTrustDomains;
    }

    /**
     * Mirrors setIncomingTrustDomains for the outgoing list and map: null becomes an empty list
     * and every key is lower-cased.
     */
    public void setOutgoingTrustDomains(List incomingTrustDomains)
    {
        mOutgoingTrustDomains = incomingTrustDomains;

        if (mOutgoingTrustDomains == null)
        {
            mOutgoingTrustDomains = new ArrayList();
        }

        mOutgoingTrustDomainMap = new LinkedHashMap();

        for (final Iterator iter = mOutgoingTrustDomains.iterator(); iter.hasNext();)
        {
            String trustDomain = iter.next().toString();
            trustDomain = trustDomain.toLowerCase();

            mOutgoingTrustDomainMap.put(trustDomain, trustDomain);
        }
    }

    public boolean isOutgoingTrustDomain(String domainDN)
    {
        // Same case-insensitive test as isIncomingTrustDomain, made against the outgoing map.
        return mOutgoingTrustDomainMap.containsKey(domainDN.toLowerCase());
    }

    /**
     * The array is stored as given and returned as is by getIncomingTrustForests. Unlike the trust
     * domains it has no lookup map, and toString does not show it.
     */
    public void setIncomingTrustForests(String[] trustForests)
    {
        this.mTrustForests = trustForests;
    }

    public String[] getIncomingTrustForests()
    {
        return mTrustForests;
    }

    public boolean isGC()
    {
        return mIsServerGC;
    }

    public String getConfigurationDN()
    {
        return this.mConfigurationDN;
    }

    public String getDNSHostName()
    {
        return this.mDNSHostName;
    }

    public byte[] getDomainSID()
    {
        return this.mDomainSID;
    }

    /**
     * Appends one labelled line per setting, each followed by a newline and a tab, with a blank
     * line after the connection, AD option and user attribute groups. The principal names are
     * printed, but neither credential passed to the constructor is appended.
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer();

        buf.append("RealmName: ").append(this.getRealmName()).append("\n\t");
        buf.append("Host: ").append(this.getHost()).append("\n\t");
        buf.append("Port: ").append(this.getPort()).append("\n\t");
        buf.append("Url : ").append(this.getUrl()).append("\n\t");
        buf.append("UserName: ").append(this.getPrincipal()).append("\n\t");
        buf.append("SSLEnabled: ").append(this.isSSLEnabled()).append("\n\n\t");

        buf.append("ForestName: ").append(this.getForestName()).append("\n\t");
        buf.append("GCHost: ").append(this.getGCHost()).append("\n\t");
        buf.append("GCPort: ").append(this.getGCPort()).append("\n\t");
        buf.append("GCUrl : ").append(this.getGCUrl()).append("\n\t");
        buf.append("GCUserName: ").append(this.getGCPrincipal()).append("\n\t");
        buf.append("DNSSite: ").append(this.getADDNSSite()).append("\n\t");

        buf.append("ReturnNameAsDN: ").append(this.getADReturnNameAsDN()).append("\n\t");
        buf.append("ConnectionTimeout: ").append(this.getADConnectionTimeout()).append("\n\t");
        buf.append("CrossForestGroupMembership: ").append(
                this.getADSearchCrossForestGroupMembership()).append("\n\t");
        buf.append("AllowEmailOrUPNShortNames: ").append(this.getADAllowEmailOrUPNShortNames())
                .append("\n\n\t");

        buf.append("UserBaseDN: ").append(this.getUserBaseDN()).append("\n\t");
        buf.append("UserSearchFilter: ").append(this.getUserSearchFilter()).append("\n\t");
        buf.append("UserShortNameAttribute: ").append(this.getUserShortNameAttribute())
                .append("\n\t");
        buf.append("UserDisplayNameAttribute: ").append(this.getUserDisplayNameAttribute()).append(
                "\n\n\t");

        buf.append("GroupBaseDN: ").append(this.getGroupBaseDN()).append("\n\t");
        buf.append("GroupSearchFilter: ").append(this.getGroupSearchFilter()).append("\n\t");
        buf.append("GroupMembershipSearchFilter: ").append(this.getGroupMembershipFilter()).append(
                "\n\t");
        buf.append("GroupShortNameAttribute: ").append(this.getGroupShortNameAttribute()).append(
                "\n\t");
        buf.append("GroupDisplayNameAttribute: ").append(this.getGroupDisplayNameAttribute())
                .append("\n\t");
        buf.append("RestrictMembershipToConfiguredRealms: ").append(
                this.isRestrictMembershipToConfiguredRealms()).append("\n\t");

        // The null check keeps toString from throwing on a null list and prints [] in its place.
        List trustDomains = this.getIncomingTrustDomains();
        if (trustDomains == null)
        {
            trustDomains = new ArrayList();
        }
        buf.append("IncomingTrustDomains: ").append(trustDomains.toString()).append("\n\t");

        trustDomains = this.getOutgoingTrustDomains();
        if (trustDomains == null)
        {
            trustDomains = new ArrayList();
        }
        buf.append("OutgoingTrustDomains: ").append(trustDomains.toString()).append("\n\t");

        final String str = buf.toString();

        return str;
    }
}
