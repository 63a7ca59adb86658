package com.fentanix.engine.security;

import com.fentanix.api.security.SecurityPrincipal;
import com.fentanix.apiimpl.util.ConfigValueLookup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A UserAccessToken maintains the users security ID and all the groups it belongs to
 * (direct group memberships).
 * It is similar to Windows NT Security token to indicate access. 
 */
public class UserAccessToken 
{
    /**
     * Stored without copying, so later changes by the caller show through here; getUATSet hands
     * out a copy. getUATList asserts the set holds both the user sid and the Authenticated Users
     * sid.
     */
    private final Set uatSet;  // a set of security ids
    private final SecurityId userSid;  // user security Id
    private final String shortName; // shorname for the user
    private HashSet<String> shortNames = null; // lazily computed, use getShortNames to get to it
    private boolean mCompleteMembership;
    private long mNextRetryTime = 0; // zero signifies that retry time not set yet
    /**
     * Read once at class load. With false, getShortNames resolves every group through the provider
     * again on each call.
     */
    private static boolean cacheShortNameSet =
        ConfigValueLookup.getValueAsBoolean("com.fentanix.engine.security.CacheUATShortNames", true);
    private static long retryTTL = ProviderUtil.tokenRetryTTL; // in milliseconds

    public UserAccessToken(Set secIdSet, SecurityId userSecId, String userShortName,
        boolean completeMembership) 
    {
        uatSet = secIdSet;
        userSid = userSecId;
        shortName = userShortName;
        mCompleteMembership = completeMembership;
    }

    /**
     * Check if a security id is in this tokens "group".
     * @param sid
     * @return true if sid is in this token.
     */
    public boolean isSidInToken(SecurityId sid) {
        boolean result = false;
        if (sid != null) {
            result = uatSet.contains(sid);
        }
        return result;
    }

    /**
     * Return a list of SecurityIds in this UserAccessToken.
     * @return List of SecurityIds with the user SecurityId first.
     */
    public List getUATList() 
    {
        int len = uatSet.size();
        List sids = new ArrayList(len);
        boolean isUserNotFound = true; // find user in the set only if yet 'to-find'
        boolean isAUNotFound = true;   // find AU in the set only if yet 'to-find'

        // Result order is the user sid, then the other members in set iteration order, then
        // Authenticated Users. Both are skipped when met in the set, so each appears exactly once.
        sids.add(userSid);
        Iterator it = uatSet.iterator();
        while (it.hasNext()) { // ignore user and AU, if in the set
            SecurityId sid =  (SecurityId) it.next();
            if (isUserNotFound && userSid.equals(sid)) {
                isUserNotFound = false;
                continue; // do not include
            }

            if (isAUNotFound && SecurityId.AUTHENTICATED_USERS_ID.equals(sid)) {
                isAUNotFound = false;
                continue; // do not include
            }

            sids.add(sid);
        }
        // Add AU sid
        assert ((!isUserNotFound) && (!isAUNotFound));
        sids.add( SecurityId.AUTHENTICATED_USERS_ID);

        // the user and AU sids appear only once; any other duplicates are left for the caller to handle
        return sids;
    }

    /**
     * Get the SecurityId of the user.
     * @return  Returns the userSid.
     */
    public SecurityId getUserSid() {
        return userSid;
    }

    /**
     * Gets the shortname for the user.
     * @return Returns the shortname.
     */
    public String getShortname() 
    {
        return shortName;
    }

    /**
     * Returns a copy of the set of SecurityIds in this UserAccessToken.
     * @return Set of SecurityIds.
     */
    public Set getUATSet() {
        return new HashSet(uatSet);
    }

    /**
     * Return set of shortnames, including all of itself
     * Remove any group that could not be resolved though provider.
     * Shortname for a single principal could be a duplicate, ignore duplicate SIDs, have no
     * guarantees that dups do not exist.
     * Set is lazily computed on the first call and cache it by default or depends on configuration
     * duplicate shortnames that can represent two groups will only be returned once  as it is a set
     * @return set of shortnames for the user and all of its groups. Shortnames may be a duplicate for a
     * user and a group: need to be verified by caller and remove duplicates if necessary.
     */
    public HashSet<String> getShortNames() 
    {
        HashSet<String> res = shortNames;
        if (res == null) {
            // The capacity is one less than the set size, leaving out the Authenticated Users
            // entry that is skipped below.
            res = new HashSet<String>(uatSet.size() - 1);   // minus AU
            boolean lookupFailed = false;
            Iterator it = uatSet.iterator();
            while (it.hasNext()) { // lookup for each SID
                SecurityId  sid = (SecurityId) it.next();

                if (SecurityId.AUTHENTICATED_USERS_ID.equals(sid)) {
                    continue;
                }

                if (userSid.equals(sid)) {  // userSid is also in the set, just use the field in the obj
                    res.add(shortName);
                } else  { // group
                    try {
                        // One provider lookup per group sid on each uncached call. Unresolved or
                        // failing groups are silently left out, so the result can be incomplete.
                        SecurityPrincipal prin = SecurityProvider.getPrincipalById(sid,PrincipalType.UNKNOWN);
                        if (prin != null) {  // found
                            String sn = prin.getProperties().getStringValue("ShortName");
                            res.add(sn);
                        } // not found: skip it
                    } catch (Exception e) {
                        // principal could not be resolved: skip it
                        lookupFailed = true;
                    }
                }
            }

            // A result with groups skipped as not found is cached and reused for the token's
            // lifetime; a result with a failed lookup is not cached, so a later call tries again.
            if (cacheShortNameSet && !lookupFailed) {
                shortNames = res;
            }
        }

        return res;
    }

    /**
     * Indicates whether this principal information is complete.
     * @return true if the membership is complete.
     */
    public boolean isCompleteMembership() {
        return mCompleteMembership;
    }

    /**
     * Sets whether the membership is complete.
     * @param completeMembership
     */
    public void setCompleteMembership(boolean completeMembership) {
        mCompleteMembership = completeMembership;
    }

    /**
     * Creates a time to retry
     * @param failTime
     */
    public void setNextRetryTime(long failTime) {
        // Has no effect once membership is complete. For example, failTime 1000 with a retryTTL of
        // 60000 gives a next retry time of 61000.
        if (!mCompleteMembership)  { // set only when not complete
            mNextRetryTime = failTime + retryTTL;
        }
    }

    /**
     * A token is set to expire only if failed; first time fail will set the retry timer
     * @return true if the membership is incomplete and the retry time has been reached.
     */
    public boolean isExpired() {
        if(mCompleteMembership)
            return false;
        long now = System.currentTimeMillis();
        // An incomplete token whose retry time was never set is still 0, so it is already expired.
        return now >= mNextRetryTime;
    }
}
