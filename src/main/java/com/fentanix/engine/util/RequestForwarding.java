package com.fentanix.engine.util;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.property.UnevaluatedPropertyValue;
import com.fentanix.apiimpl.transport.ChangeRequest;
import com.fentanix.apiimpl.transport.ClientCallContext;
import com.fentanix.apiimpl.transport.ExecuteChangesRequest;
import com.fentanix.apiimpl.transport.GetObjectRequest;
import com.fentanix.apiimpl.transport.ObjectRequest;
import com.fentanix.apiimpl.transport.Request;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDAttribute;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This Util class is used to determine the request forwarding URI.
 */
public class RequestForwarding
{
    /**
     * Seed for next(). randomSelectVirtualServer resets it from the clock and this object's hash
     * code before every draw, so no sequence carries over from one selection to the next.
     */
    private long randomInit = 0L;
    /**
     * Computed once, when the class loads. This is the value put in "fsrc" when a call is
     * forwarded.
     */
    private static String hostName = getLocalHostName();

    /**
     * Decides if a request should be forwarded.
     * @param ccc the client call context from which one gets the "fsrc" param. 
     * @param message the request to be evaluated.
     * @return the URI String of a server at another site to forward to, or null.
     */
    public String getRequestForwardingURI(ClientCallContext ccc, Request message)
    {
        String uri = null;
        // Forwarding is considered only while the GCD domain is available; otherwise the result is
        // always null.
        if (GCD.isDomainAvailable())
        {
            uri = getURI(ccc, message);
            if (uri != null && ccc != null)
            {
                // getURI returns null for any context that already carries "fsrc", so a context
                // marked here is not chosen for forwarding again.
                ccc.putParam("fsrc", hostName);
            }
        }
        return uri;
    }

    /**
     * Tries this host's IP address first, then its host name, then the server instance name, and
     * finally "Unknown host". It never returns null.
     */
    private static String getLocalHostName()
    {
        String localHostName = null;
        try
        {
            localHostName = InetAddress.getLocalHost().getHostAddress();
        }
        catch (Throwable t)
        {
            try
            {
                localHostName = InetAddress.getLocalHost().getHostName();
            }
            catch (Throwable tr)
            {
                try
                {
                    localHostName = GCDHelper.getServerInstanceName();
                }
                catch (Throwable trw)
                {
                    localHostName = null;
                }
            }
        }

        // Should never come out null. If it does, use a default message.
        if (localHostName == null)
        {
            localHostName = "Unknown host";
        }
        return localHostName;
    }

    /**
     * True when the request must stay local because it targets GCD objects or ClassDescription
     * metadata. In a GetObjectRequest, a GlobalIdentity counts only until a regular reference has
     * been seen. After that, each regular entry resets the result to false, so a mixed batch takes
     * the verdict of its last entries. A ClassDescription match returns true at once. An empty
     * batch, or any other request type, gives false.
     */
    private boolean isGCDorMetadataRelated(Request message)
    {
        boolean result = false;
        boolean foundRegularRequest = false;
        if (message instanceof GetObjectRequest)
        {
            GetObjectRequest getRequest = (GetObjectRequest)message;
            ObjectRequest[] batch = getRequest.getBatch();
            int len = batch.length;
            for (int i = 0; i < len; i++)
            {
                ObjectRequest objectRequest = batch[i];
                ObjectReferenceBase objectReference = objectRequest.getObjectReference();
                // A GlobalIdentity that follows a regular reference falls through to the class
                // check below.
                if (!foundRegularRequest && objectReference instanceof GlobalIdentity)
                {
                    result = true;
                } else
                {
                    if (objectReference instanceof UnevaluatedPropertyValue)
                    {
                        UnevaluatedPropertyValue upv = (UnevaluatedPropertyValue)objectReference;
                        ObjectReferenceBase parentReference = (ObjectReferenceBase)upv.getParentReference();
                        if (!foundRegularRequest && parentReference instanceof GlobalIdentity)
                        {
                            result = true;
                        }
                        if (upv.getPropertyName() != null && upv.getPropertyName().indexOf("ClassDescription") >= 0)
                        {
                            // eg. property description & index description for document and folder.
                            result = true;
                            break;
                        }
                    } else
                    {
                        if (objectReference.getClassIdentity() != null &&
                            (objectReference.getClassIdentity().indexOf("ClassDescription") >= 0 ||
                             objectReference.getClassIdentity().indexOf(Constants.Class_ClassDescription.toString()) >= 0))
                        {
                            // eg. folder and document class description.
                            result = true;
                            break;
                        } else
                        {
                            foundRegularRequest = true;
                            result = false;
                        }
                    }
                }
            }
        } else if (message instanceof ExecuteChangesRequest)
        {
            ExecuteChangesRequest changesRequest = (ExecuteChangesRequest)message;
            ChangeRequest[] batch = changesRequest.getBatch();
            int len = batch.length;
            for (int i = 0; i < len; i++)
            {
                ChangeRequest changeRequest = batch[i];
                ObjectReferenceBase objectReference = changeRequest.getObjectReference();
                // For change requests, any GlobalIdentity target keeps the whole batch local,
                // whatever its position.
                if (objectReference instanceof GlobalIdentity)
                {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns a URI only if all of these hold: the call is not already forwarded, the domain has
     * more than one site, the request is not GCD or metadata work, this site allows forwarding, no
     * referenced object store is local, and the chosen site has a usable endpoint.
     */
    private String getURI(ClientCallContext ccc, Request message)
    {
        // Bail if an "fsrc" param found in ClientCallContext.
        if (ccc != null && ccc.getParam("fsrc") != null)
        {
            return null;
        }

        // Bail if the domain contains just one site.
        if (GCDHelper.getSites().size() == 1)
        {
            return null;
        }

        // Bail if request is GCD or metadata related.
        if (isGCDorMetadataRelated(message))
        {
            return null;
        }

        // look at site attribute to find out if request forwarding is enabled for it
        GCDObject currentSite = GCDHelper.getServerSite();
        // A missing value (null) is treated as forwarding disabled.
        Boolean canForward = currentSite.getBooleanValue(GCDAttributeId.CAN_FORWARD_REQUESTS, 0);
        if (canForward != null && canForward.booleanValue())
        {
            // Get a map of OS reference counts.
            Map objectStoreReferences = getObjectStoreReferences(message);

            // Check to see whether any are non-local.
            Id targetSiteId = getRequestForwardSiteId(objectStoreReferences, currentSite.getId());
            if ( targetSiteId != null )
            {
                return getTargetURI(targetSiteId);
            }
        }
        return null;
    }

    private Map getObjectStoreReferences(Request message)
    {
        // Get all the global object store references.
        ArrayList refs = new ArrayList();
        message.getObjectStoreReferences(refs);
        int len = refs.size();

        // For each reference, compute the object store id and add to the map.
        Map objectStoreReferences = new HashMap();
        for (int i = 0; i < len; i++)
        {
            GlobalIdentity objectStoreRef = (GlobalIdentity)refs.get(i);
            getReferencedObjectStore(objectStoreRef, objectStoreReferences);
        }
        return objectStoreReferences;
    }

    /**
     * Picks the site with the most object-store references. Returns null if any referenced store
     * is at the current site, or if no store has a site, including an empty map. Example: stores A
     * (2 refs) and B (1 ref) at site S2, and C (2 refs) at S3, give S2 a total of 3, so S2 wins.
     * The comparison is strict, so a tie goes to whichever site reached the count first in HashMap
     * order.
     */
    private Id getRequestForwardSiteId(Map objectStoreReferences, Id currentSiteId)
    {
        // create a map of sites and the number of reference the request has for the site
        Map siteReferences = new HashMap();

        // look at all the Object stores referenced by the requests and get their sites.
        int maxRefs = 0; // Num refs for the site with most refs. Initialize to 0 to handle case of no xref sites.
        Id targetSiteId = null; // ID of site with most refs.
        Iterator it = objectStoreReferences.keySet().iterator();
        while (it.hasNext())
        {
            Id objStoreId = (Id)it.next();

            // Get the object store definition from the GCD.
            GCDObject objStore = GCDHelper.getObject(objStoreId);

            // Get the site for this OS. If it's local, bail.
            Id siteId = GCDHelper.getObjectSiteId(objStore);
            // Stores without a site are skipped and do not affect the choice.
            if (siteId != null)
            {
                if (siteId.equals(currentSiteId))
                {
                    return null;
                }

                // create an entry in the site and add the number of reference this object raised
                if (siteReferences.get(siteId) == null)
                {
                    // The store's own Counter object is placed in this map. Later additions for
                    // the same site therefore also raise that store's count in
                    // objectStoreReferences.
                    siteReferences.put(siteId, objectStoreReferences.get(objStoreId));
                } else // site id already exists in the site references. so add the number of references
                {
                    Counter sourceCount = (Counter)objectStoreReferences.get(objStoreId);
                    Counter targetCount = (Counter)siteReferences.get(siteId);
                    targetCount.value += sourceCount.value;
                }

                // Check for the site with more external refs.
                Counter refCount = (Counter)siteReferences.get(siteId);
                if (refCount.value > maxRefs)
                {
                    maxRefs = refCount.value;
                    targetSiteId = siteId;
                }
            }
        }
        return targetSiteId;
    }

    /**
     * Returns null unless the site accepts forwarded requests (integer attribute above zero) and
     * has at least one forwarding virtual server with a non-empty endpoint.
     */
    private String getTargetURI(Id targetSiteId)
    {
        String uri = null;

        // check if the site has any servers with forwarding enabled and pick one at random to forward request to
        GCDObject site = GCDHelper.getObject(targetSiteId);
        GCDAttribute attr = site.getAttribute(GCDAttributeId.CAN_ACCEPT_FORWARDED_REQUESTS);

        if (attr != null)
        {
            Integer accepts = attr.getIntegerValue(0);
            if (accepts.intValue() > 0)
            {
                List virtualServers = GCDHelper.getVirtualServersSupportingForwarding(targetSiteId);
                // select a random virtual server from the list of candidates to forward the request
                int maxServers = virtualServers.size();
                if (maxServers > 0)
                {
                    int randomIndex = randomSelectVirtualServer(maxServers);
                    GCDObject vs = (GCDObject)virtualServers.get(randomIndex);
                    GCDAttribute endpoint = vs.getAttribute(GCDAttributeId.EJB_FORWARDING_ENDPOINT);
                    uri = endpoint.getStringValue(0);
                    // An empty endpoint is reported the same as no endpoint.
                    if( uri != null && uri.length() == 0 )
                    {
                        uri = null;
                    }
                }
            }
        }
        return uri;
    }

    /**
     * Returns an index in [0, maxServers). A non-positive argument is returned unchanged.
     */
    private int randomSelectVirtualServer(int maxServers)
    {
        if (maxServers > 0)
        {
            // get a random number between 0 and (maxServers-1)
            randomInit = System.currentTimeMillis() + hashCode();
            maxServers = nextRandomNumber(maxServers);
        }
        return maxServers;
    }

    /**
     * Counts one reference to the store, identified by its object id if present, otherwise by its
     * name. A reference with neither throws RETRIEVE_BAD_GLOBAL_IDENTITY.
     */
    private void getReferencedObjectStore(GlobalIdentity objectStoreRef, Map objectStoreReferences)
    {
        Id osId = null;
        if (null != objectStoreRef.getObjectId())
        {
            osId = objectStoreRef.getObjectId();
        } else if (null != objectStoreRef.getName())
        {
            osId = GCDHelper.getObjectStoreId(objectStoreRef.getName());
        } else
        {
            throw new EngineRuntimeException(ExceptionCode.RETRIEVE_BAD_GLOBAL_IDENTITY);
        }

        // Update the count of times this object store is referenced.
        Counter count = (Counter)objectStoreReferences.get(osId);
        if (count == null)
        {
            count = new Counter();
            count.value = 1;
            objectStoreReferences.put(osId, count);
        } else
        {
            ++count.value;
        }
    }

    /**
     * One step of the 48-bit linear congruential generator used by java.lang.Random, returning the
     * top bits of the state. By precedence, this is (seed * multiplier + addend) masked to 48
     * bits, and the shift is by (48 - bits).
     */
    private int next(int bits)
    {
        randomInit = randomInit * 0x5DEECE66DL + 0xBL & 0xFFFFFFFFFFFFL;
        return (int)(randomInit >>> 48 - bits);
    }

    // Same unbiased bounded random number algorithm as java.lang.Random.nextInt(int)
    private int nextRandomNumber(int n)
    {
        // Check whether n is a power of 2
        if ((n & -n) == n)
        {
            // For a power of two, scaling the 31-bit value and keeping the high bits gives an
            // unbiased index. For example, n = 4 and next(31) = 2^30 give 2.
            return (int)(((long)n * next(31)) >> 31);
        }

        int bits;
        int value;
        // Rejects draws from the final partial block of 2^31 values, where bits - value + (n - 1)
        // overflows to negative, so every remainder is equally likely.
        do
        {
            bits = next(31);
            value = bits % n;
        }
        while (bits - value + (n - 1) < 0);

        return value;
    }

    /**
     * Mutable so that totals can be updated in place inside the maps.
     */
    private static class Counter
    {
        public int value = 0;
    }
}
