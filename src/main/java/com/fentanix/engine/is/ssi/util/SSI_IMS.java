package com.fentanix.engine.is.ssi.util;

import com.fentanix.engine.is.fntypes.FN_IS_Vector;
import com.fentanix.engine.is.ssi.SSI_BCB;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What the SSI layer keeps, JVM-wide, about one IS system as reached through one fixed content
 * device: its document classes, the document numbers fetched ahead, the orphaned document
 * numbers and the mapping of migrated document numbers. Each part has its own lock.
 */
public class SSI_IMS
{
    /** Name of the IS system ("DefaultIMS:domain:organization") */
    public String ims_name;

    /** Id of the fixed content device */
    public String FCD_GUID;

    /** Position of this entry in the SSI layer's list of systems */
    public int index;

    /** Character set of the IS system */
    public String char_set;

    /** All document classes (FN_IS_INX_DocClassDesc), sorted by name; null until read */
    public FN_IS_Vector allDcls;

    /** Document classes by name; null until read */
    public HashMap dclMap;

    public SSI_BCB lock_DclDesc = new SSI_BCB();

    /** Document numbers fetched ahead (SSI_docid_elt) */
    public ArrayList docid_cache = new ArrayList();

    /** The saved document numbers have been read from the cache file */
    public boolean docid_cache_read_flag = false;

    public SSI_BCB lock_docid_cache = new SSI_BCB();

    /** Document numbers (Long) given back unused */
    public ArrayList orphanids = new ArrayList();

    /** The saved orphaned numbers have been read from the cache file */
    public boolean orphanids_read_flag = false;

    /** Current document number (Long) by original system serial number and document number */
    public HashMap DocidMap = new HashMap();

    public SSI_BCB lock_DocidMap = new SSI_BCB();

    public SSI_IMS(String ims_name, String FCD_GUID, int index)
    {
        this.ims_name = ims_name;
        this.FCD_GUID = FCD_GUID;
        this.index = index;
    }
}
