package com.fentanix.engine.security;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.Cache;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDObject;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * This class represents a markingSet
 */
public class MarkingSet {
    
    private final Id id;
    private final String name;
    private final boolean hierarchical;
    private final long epoch;
    private final Cache cache;
    private final boolean isTransient;
    private final LinkedHashMap markingNames;  // preserve value order from the marking list
    private final HashSet markingIds;

    /**
     * construct a markingSet
     *
     * @param id
     * @param name
     * @param hierarchical
     * @param epoch
     * @param markinglist
     * @param cache
     * @param isTransient
     */
    protected MarkingSet(Id id, String name, boolean hierarchical, long epoch, List markinglist, 
                         Cache cache, boolean isTransient) {
        
        this.id = id;
        this.name = name;
        this.hierarchical = hierarchical;
        this.epoch = epoch;
        this.cache = cache;
        this.isTransient = isTransient;
        // Every marking is also added to the shared cache under its Id. If two markings share a
        // value, markingNames keeps the later Id while markingIds keeps both, so count() reports
        // distinct values.
        int nMarkings = markinglist.size();
        this.markingNames = new LinkedHashMap(nMarkings);
        this.markingIds = new HashSet(nMarkings);

        Iterator markings = markinglist.iterator();
        while (markings.hasNext()) {
            Marking marking = (Marking)markings.next();
            Id mId = marking.getId();
            markingNames.put(marking.getValue(),
                             mId);
            markingIds.add(mId);
            cache.add(new MSCacheEntry(mId, marking));
        }
    }

    public int count() {
        return(markingNames.size());
    }

    /**
     * @param markingId
     * @return
     */
    public int evaluateMarkingAccess(Id markingId){
        // Returns 0 when markingId is not a marking of this set or cannot be loaded. Example:
        // hierarchical values A, B, C in list order, target B, allowed A=0x1, B=0x2, C=0x4, and C
        // denies 0x2. A and B give 0x1|0x2 = 0x3, then C removes 0x2, so the result is 0x1. C's
        // allowed bits are never added.
        int markingAccess = 0;
        Marking targetMarking = findMarkingById(markingId);
        if(targetMarking!=null){
            if(this.hierarchical){
                // This will turn allowed access rights on of all values prior to or matching the target
                // Once the target is reached, the denied access rights of the target and of all
                // values after it are turned off
                boolean isAbove = true;
                Iterator iter = markingNames.values().iterator();
                while (iter.hasNext()) {
                    Id mId = (Id)iter.next();
                    Marking marking = findMarkingById(mId);
                    // Markings that cannot be found or reloaded are skipped and do not affect the
                    // result.
                    if (marking == null)
                        continue;
                    SecurityDescriptor sd = marking.getSecurityDescriptor();
                    // look at the allowed and denied access rights for the marking
                    int allowed = 0;
                    int denied = 0;
                    allowed = sd.getAllowAccessRights();
                    denied = sd.getDenyAccessRights();
                    // if above the target then only turn on allowed access rights
                    if (isAbove)
                        markingAccess |= allowed;
                    // if we reached the target marking, we will restrict access from all denied access rights
                    if (marking == targetMarking)
                        isAbove = false;
                    // if it's the target or below it
                    if (!isAbove) {
                        // turn off denied access rights
                        markingAccess &= ~denied;
                    }
                }
            }else{
                // Since the marking set is not hierarchical, then
                // all we have to do is return the access for the target marking
                markingAccess = targetMarking.getSecurityDescriptor().getEffectiveAccess();
            }
        }
        return markingAccess;
    }
    
    /**
     * @param mId
     * @return
     */
    public Marking findMarkingById(Id mId){
        // On a cache miss, the marking is reloaded from the GCD only if its Id belongs to this
        // set. Any other Id yields null without a GCD read.
        Marking m = null;
        MSCacheEntry msce = (MSCacheEntry)cache.find(mId);
        if (msce == null) {
            if (this.markingIds.contains(mId)){
                GCDObject o = GCD.getObject(0, mId);
                if (o != null) {
                    m = SecurityServer.processGcdMarking(o, this.cache, this.isTransient);
                }
            }
        }
        else {
            m = msce.getMarking();
        }    
        return m;
    }
    
    /**
     * @param value
     * @return
     */
    public Marking findMarkingByValue(String value){
        Marking m = null;
        // An unknown value gives null.
        Id mId = (Id)markingNames.get(value);
        if(mId != null){
           m = findMarkingById(mId);   
        }
        return m;
    }
    
    public Id getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * helper method for marking access
     * @param propertyValue
     * @return
     */
    public boolean isAccessAllowed(String propertyValue){
        // True when security checking is disabled, or when the caller's marking access for the
        // marking of this value includes the use-marking bit.
        Marking marking = findMarkingByValue(propertyValue);
       if (!CallState.getCallContext().isSecurityCheckingDisabled()) {
            int accessRights = CallState.getCallContext().getSecurityContext().getMarkingAccess(this, marking);
            // 0x8000000 is the use-marking right
            if ((accessRights & 0x8000000) == 0x8000000)
                return true;
        } else {
            return true;
        }
        return false; 
    }

    public boolean isHierarchical() {
        return hierarchical;
    }

    public long getEpoch() {
        return epoch;
    }
}
