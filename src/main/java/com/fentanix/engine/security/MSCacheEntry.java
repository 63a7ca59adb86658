package com.fentanix.engine.security;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.CacheEntry;

/**
 * This class represents a MarkingSet or a Marking as a cache object
 */
public class MSCacheEntry extends CacheEntry {
    
    /**
     * An entry holds either a marking set or a marking, never both, and the other field stays
     * null. It is keyed by id, and callers use the typed getter, since getValue gives nothing.
     */
    private Id id;
    private MarkingSet ms;
    private Marking m;
    /**
     * Constructor for a marking set
     * @param msIdVal
     * @param msVal
     */
    public MSCacheEntry(Id msIdVal, MarkingSet msVal){
        super();
        this.id = null;
        this.ms = null;
        this.m = null;
        this.id = msIdVal;
        this.ms = msVal;
    }
    
    /**
     * Constructor for a marking
     * @param mIdVal
     * @param mVal
     */
    public MSCacheEntry(Id mIdVal, Marking mVal){
        super();
        this.id = null;
        this.ms = null;
        this.m = null;
        this.id = mIdVal;
        this.m = mVal;
    }
    
    public Object getId() {
        return this.id;
    }

    /**
     * always returns null
     * @return
     */
    @Override
    public Object getValue() {
        return null;
    }
    
    /**
     * used by constructor for a marking set only
     * @return
     */
    public MarkingSet getMarkingSet(){
        return this.ms;            
    }
    
    /**
     * used by the constructor for a marking only
     * @return
     */
    public Marking getMarking(){
        return this.m;
    }
}
