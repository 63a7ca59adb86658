/*
 * Holds the settings for one directory server: how to connect (host, port as text, bind principal
 * and credential, SSL with an optional socket factory class), where and how users and groups are
 * searched, and optional dynamic group settings. The three constructors take growing sets of
 * options. The two shorter ones fill the missing options with null or false and delegate to the
 * full one, which alone assigns the final fields. The Active Directory and global catalog fields
 * are never constructor arguments. They keep their Java defaults (0, false or null) until a setter
 * is called, and unlike the rest they can change after construction.
 */
package com.fentanix.api.engine;

/**
 * The configuration of one directory server: how to connect to it and how users and groups are
 * found in it. The AD and GC settings apply to Active Directory only.
 */
public class DirectoryInfo {

    private final DirectoryServiceProvider provider;
    private final String host;
    /**
     * Kept as the configured text; nothing here parses it or checks its range.
     */
    private final String port;
    /**
     * Bind identity and its secret, stored as plain strings and returned unchanged by their
     * getters.
     */
    private final String principal;
    private final String credential;
    private final boolean sslEnabled;
    /**
     * Class name of a custom SSL socket factory; null selects the default factory.
     */
    private final String sslSocketFactory;
    private final String userBaseDN;
    private final String userSearchFilter;
    private final String userShortNameAttribute;
    private final String userDisplayNameAttribute;
    private final String userUniqueIDAttribute;
    /**
     * Only the full constructor can set this; the two shorter constructors pass false.
     */
    private final boolean userUniqueIDAttributeIsBinary;
    private final String groupBaseDN;
    private final String groupSearchFilter;
    private final String groupMembershipFilter;
    private final String groupShortNameAttribute;
    private final String groupDisplayNameAttribute;
    private final String groupUniqueIDAttribute;
    private final boolean groupUniqueIDAttributeIsBinary;
    /**
     * False for configurations built by the shortest constructor, which has no parameter for it.
     */
    private final boolean restrictMembershipToConfiguredRealms;
    /**
     * The dynamic group settings can be set only through the full constructor. Configurations
     * built by the other two have searchDynamicGroup false and null for all three attribute names.
     */
    private final boolean searchDynamicGroup;
    private final String dynamicGroupMemberAttribute;
    private final String dynamicGroupQueryAttribute;
    private final String dynamicGroupObjectClass;

    /**
     * Stays 0 until setADConnectionTimeout is called; no unit or range is enforced here.
     */
    private int adConnectionTimeout;
    private boolean adReturnNameAsDN;
    private boolean adSearchCrossForestGroupMembership;
    private String adDNSSite;
    private boolean adAllowEmailOrUPNShortNames;
    /**
     * The global catalog host, port and URL are three independent fields, so setting the host and
     * port does not change gcUrl, and the reverse.
     */
    private String gcHost;
    private String gcPort;
    private String gcUrl;

    /**
     * A configuration without unique id attributes, membership restriction or dynamic groups.
     */
    public DirectoryInfo(DirectoryServiceProvider provider, String host, String port, String principal,
            String credential, boolean sslEnabled, String sslSocketFactory, String userBaseDN,
            String userSearchFilter, String userShortNameAttribute, String userDisplayNameAttribute,
            String groupBaseDN, String groupSearchFilter, String groupMembershipFilter,
            String groupShortNameAttribute, String groupDisplayNameAttribute) {
        // Maps the missing options to neutral values: both unique id attributes null, both binary
        // flags false, restrictMembershipToConfiguredRealms false, searchDynamicGroup false, and
        // the three dynamic group attribute names null.
        this(provider, host, port, principal, credential, sslEnabled, sslSocketFactory, userBaseDN,
                userSearchFilter, userShortNameAttribute, userDisplayNameAttribute, null, false, groupBaseDN,
                groupSearchFilter, groupMembershipFilter, groupShortNameAttribute, groupDisplayNameAttribute,
                false, null, false, false, null, null, null);
    }

    /**
     * A configuration without dynamic groups.
     */
    public DirectoryInfo(DirectoryServiceProvider provider, String host, String port, String principal,
            String credential, boolean sslEnabled, String sslSocketFactory, String userBaseDN,
            String userSearchFilter, String userShortNameAttribute, String userDisplayNameAttribute,
            String userUniqueIDAttribute, String groupBaseDN, String groupSearchFilter,
            String groupMembershipFilter, String groupShortNameAttribute, String groupDisplayNameAttribute,
            String groupUniqueIDAttribute, boolean restrictMembershipToConfiguredRealms) {
        // The full constructor takes restrictMembershipToConfiguredRealms before
        // groupUniqueIDAttribute, while this one declares them the other way round. They therefore
        // appear swapped here so that each value lands in its own field. Both binary flags are
        // false and dynamic groups are off.
        this(provider, host, port, principal, credential, sslEnabled, sslSocketFactory, userBaseDN,
                userSearchFilter, userShortNameAttribute, userDisplayNameAttribute, userUniqueIDAttribute, false,
                groupBaseDN, groupSearchFilter, groupMembershipFilter, groupShortNameAttribute,
                groupDisplayNameAttribute, restrictMembershipToConfiguredRealms, groupUniqueIDAttribute, false,
                false, null, null, null);
    }

    /**
     * A full configuration.
     */
    public DirectoryInfo(DirectoryServiceProvider provider, String host, String port, String principal,
            String credential, boolean sslEnabled, String sslSocketFactory, String userBaseDN,
            String userSearchFilter, String userShortNameAttribute, String userDisplayNameAttribute,
            String userUniqueIDAttribute, boolean userUniqueIDAttributeIsBinary, String groupBaseDN,
            String groupSearchFilter, String groupMembershipFilter, String groupShortNameAttribute,
            String groupDisplayNameAttribute, boolean restrictMembershipToConfiguredRealms,
            String groupUniqueIDAttribute, boolean groupUniqueIDAttributeIsBinary, boolean searchDynamicGroup,
            String dynamicGroupMemberAttribute, String dynamicGroupQueryAttribute,
            String dynamicGroupObjectClass) {
        // Values are stored exactly as given, with no null, empty or format checks. A null base DN
        // or filter is passed on unchanged to every code that reads it.
        this.provider = provider;
        this.host = host;
        this.port = port;
        this.principal = principal;
        this.credential = credential;
        this.sslEnabled = sslEnabled;
        this.sslSocketFactory = sslSocketFactory;
        this.userBaseDN = userBaseDN;
        this.userSearchFilter = userSearchFilter;
        this.userShortNameAttribute = userShortNameAttribute;
        this.userDisplayNameAttribute = userDisplayNameAttribute;
        this.userUniqueIDAttribute = userUniqueIDAttribute;
        this.userUniqueIDAttributeIsBinary = userUniqueIDAttributeIsBinary;
        this.groupBaseDN = groupBaseDN;
        this.groupSearchFilter = groupSearchFilter;
        this.groupMembershipFilter = groupMembershipFilter;
        this.groupShortNameAttribute = groupShortNameAttribute;
        this.groupDisplayNameAttribute = groupDisplayNameAttribute;
        this.groupUniqueIDAttribute = groupUniqueIDAttribute;
        this.groupUniqueIDAttributeIsBinary = groupUniqueIDAttributeIsBinary;
        this.restrictMembershipToConfiguredRealms = restrictMembershipToConfiguredRealms;
        this.searchDynamicGroup = searchDynamicGroup;
        this.dynamicGroupMemberAttribute = dynamicGroupMemberAttribute;
        this.dynamicGroupQueryAttribute = dynamicGroupQueryAttribute;
        this.dynamicGroupObjectClass = dynamicGroupObjectClass;
    }

    public DirectoryServiceProvider getProvider() {
        return provider;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getPrincipal() {
        return principal;
    }

    public String getCredential() {
        return credential;
    }

    public boolean isSSLEnabled() {
        return sslEnabled;
    }

    /**
     * Returns the class name of the SSL socket factory, or null for the default one.
     */
    public String getSSLSocketFactory() {
        return sslSocketFactory;
    }

    public String getUserBaseDN() {
        return userBaseDN;
    }

    public String getUserSearchFilter() {
        return userSearchFilter;
    }

    public String getUserShortNameAttribute() {
        return userShortNameAttribute;
    }

    public String getUserDisplayNameAttribute() {
        return userDisplayNameAttribute;
    }

    public String getUserUniqueIDAttribute() {
        return userUniqueIDAttribute;
    }

    public String getGroupBaseDN() {
        return groupBaseDN;
    }

    public String getGroupSearchFilter() {
        return groupSearchFilter;
    }

    public String getGroupMembershipFilter() {
        return groupMembershipFilter;
    }

    public String getGroupShortNameAttribute() {
        return groupShortNameAttribute;
    }

    public String getGroupDisplayNameAttribute() {
        return groupDisplayNameAttribute;
    }

    public String getGroupUniqueIDAttribute() {
        return groupUniqueIDAttribute;
    }

    public boolean isRestrictMembershipToConfiguredRealms() {
        return restrictMembershipToConfiguredRealms;
    }

    /**
     * Named get rather than is, unlike the other boolean getters. It returns false unless the full
     * constructor was called with true.
     */
    public boolean getSearchDynamicGroup() {
        return searchDynamicGroup;
    }

    public String getDynamicGroupMemberAttribute() {
        return dynamicGroupMemberAttribute;
    }

    public String getDynamicGroupQueryAttribute() {
        return dynamicGroupQueryAttribute;
    }

    public String getDynamicGroupObjectClass() {
        return dynamicGroupObjectClass;
    }

    /**
     * Returns 0 when setADConnectionTimeout has never been called on this instance.
     */
    public int getADConnectionTimeout() {
        return adConnectionTimeout;
    }

    public void setADConnectionTimeout(int adConnectionTimeout) {
        this.adConnectionTimeout = adConnectionTimeout;
    }

    /**
     * False until setADReturnNameAsDN(true) is called.
     */
    public boolean getADReturnNameAsDN() {
        return adReturnNameAsDN;
    }

    public void setADReturnNameAsDN(boolean adReturnNameAsDN) {
        this.adReturnNameAsDN = adReturnNameAsDN;
    }

    public boolean getADSearchCrossForestGroupMembership() {
        return adSearchCrossForestGroupMembership;
    }

    public void setADSearchCrossForestGroupMembership(boolean adSearchCrossForestGroupMembership) {
        this.adSearchCrossForestGroupMembership = adSearchCrossForestGroupMembership;
    }

    /**
     * Null until setADDNSSite is called; any value, including null, is stored as given.
     */
    public String getADDNSSite() {
        return adDNSSite;
    }

    public void setADDNSSite(String adDNSSite) {
        this.adDNSSite = adDNSSite;
    }

    public boolean getADAllowEmailOrUPNShortNames() {
        return adAllowEmailOrUPNShortNames;
    }

    public void setADAllowEmailOrUPNShortNames(boolean adAllowEmailOrUPNShortNames) {
        this.adAllowEmailOrUPNShortNames = adAllowEmailOrUPNShortNames;
    }

    public String getGCHost() {
        return gcHost;
    }

    public void setGCHost(String gcHost) {
        this.gcHost = gcHost;
    }

    public String getGCPort() {
        return gcPort;
    }

    public void setGCPort(String gcPort) {
        this.gcPort = gcPort;
    }

    /**
     * Returns only what setGCUrl stored. It is not built from gcHost and gcPort.
     */
    public String getGCUrl() {
        return gcUrl;
    }

    public void setGCUrl(String gcUrl) {
        this.gcUrl = gcUrl;
    }
}
