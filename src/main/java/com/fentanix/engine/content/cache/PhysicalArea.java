package com.fentanix.engine.content.cache;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.Stakefile;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Event;
import com.fentanix.pch.Meter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.HashMap;

/**
 * Represents the directory of a content cache area in the file system.  It
 * holds the in-memory view of the area's counters files ("1.cntr" and
 * "2.cntr"), the state read from the area's global control file (".glbctl"),
 * the element manager for the area and the PCH meters and events of the area.
 */
final class PhysicalArea
{
    private final static Logger logger = Logger.getLogger(PhysicalArea.class, SubSystem.ContentCache);

    private final static int MIN_MAX_ELEMS_CACHED = 30;

    // Dictates how often the global control file for this area needs to be
    // read again to check for a change in state.
    private static final long GLOBAL_CTL_TTL = 60000;
    /**
     * The configured value overrides the 60000 ms default. It throttles both the access checks and
     * the re-reads of the global control file.
     */
    private static final long globalControlFileTTL = ConfigValueLookup.getValueAsLong("Content.CacheGlobalControlFileTTL", GLOBAL_CTL_TTL);

    private String rootDirPath;
    private final CountersHolder countersHolder = new CountersHolder();
    private ElementManager elemMgr;
    /**
     * Volatile because isAccessible reads it without taking the object's lock.
     */
    private volatile boolean initialized;
    private volatile Stakefile stakefile;
    private volatile GCDObject areaGCDObj;

    private volatile long lastTimeAccessChecked = 0;

    private CountersFile countersFileConts;
    private long lastTimeRefreshed;

    /**
     * A separate lock, so global control file calls do not block on the object's lock.
     */
    private final Object globCtlCallLock = new Object();
    private FileLock globCtlFileLock;
    private RandomAccessFile globCtlRaf;
    private int globCtlOpType;
    private long lastTimeGlobCtl;
    private File globCtlFile;
    private boolean globCtlWritable;

    // PerfCounters
    private Meter pchAreaContentElementCount;
    private Meter pchAreaTotalContentSize;
    private Meter pchAreaContentElementsAdded;
    private Meter pchAreaContentElementsRemoved;
    private Meter pchAreaRetrievalHits;
    private Meter pchAreaRetrievalMisses;
    /**
     * Maps a group name to a map from counter name to Event, guarded by its own monitor.
     */
    private final HashMap pchGeneralEvents = new HashMap();

    /**
     * 0 when the version file is missing or cannot be read.
     */
    private int version = 0;

    // Constructor - class is created given its config and area.
    private PhysicalArea() { }
    PhysicalArea(GCDObject configGCDObj, GCDObject areaGCDObj)
    {
        // rootDirPath is set first because configChange uses it, and configChange must run before
        // initialize since it sets areaGCDObj.
        this.rootDirPath = CacheUtil.getRootDirectoryPath(areaGCDObj);
        configChange(configGCDObj, areaGCDObj);
    }

    /**
     * Makes sure the physical area has been initialized.
     */
    synchronized void verifyInitialized()
    {
        initialize();
    }

    /**
     * Check for accessibility of the area, if not previously known to be accessible.
     * If it is not known whether the cache is accessible or not then this
     * check attempts access and updates cached information about accessibility
     * to be used in subsequent calls.  The known cached state is not updated based
     * on future failures to access.
     *
     * @return  True if the cache was accessible after the call, false if it was not
     */
    public boolean isAccessible()
    {
        // Once initialized, the area stays accessible for this method. Later failures do not reset
        // the flag.
        if (initialized)
            return true;
        long currentTime = System.currentTimeMillis();
        // Access is retried at most once per TTL. For example, with the default 60000 ms and a
        // failed check at 10000, the next attempt is after 70000. Never checked is marked by zero.
        if (lastTimeAccessChecked == 0 || lastTimeAccessChecked + globalControlFileTTL < currentTime)
        {
            // Set before the attempt, so a failure also waits a full TTL before the next try.
            lastTimeAccessChecked = currentTime;
            if (logger.isDetailTraceEnabled())
                logger.traceDetail("Checking if physical cache area is accessible for root " + rootDirPath);
            try
            {
                verifyInitialized();
            }
            catch (Exception e)
            {
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail("Physical cache area is not accessible for root " + rootDirPath + ".  Exception=" + e);
            }
        }
        // Failures are swallowed, so a false return is the only signal.
        return initialized;
    }

    /**
     * Determines if the cache area is operational, i.e. the operation type in
     * the global control file is neither 4 nor 2.
     */
    synchronized boolean isOperational()
    {
        // Lock order here is the object's lock first, then globCtlCallLock. Code already holding
        // globCtlCallLock must not then lock the object.
        initialize();
        int opType = getGlobalControlOperationType();
        // Every other operation type counts as operational.
        if (!(opType == 4 ||
              opType == 2))
            return true;
        return false;
    }

    /**
     * Performs initialization on a physical area.  This is done lazily.  It
     * verifies the area ID in the stakefile, reads the version of the area,
     * loads the counters and reads the global control file.
     */
    private synchronized void initialize()
    {
        // Do nothing if already initialized.
        if (initialized)
            return;

        // Need to validate the contents of the Stakefile.
        this.stakefile = Stakefile.readStakefile(rootDirPath);
        Id cacheAreaIdInStakeFile = stakefile.getAreaId();
        Id cacheAreaGCDId = areaGCDObj.getId();
        // A failure here leaves initialized false, so isAccessible and later calls retry the whole
        // initialization.
        if (!cacheAreaGCDId.equals(cacheAreaIdInStakeFile))
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCA_CACHE_STAKE_FILE_INVALID_ID, new Object[]{
                cacheAreaIdInStakeFile, rootDirPath, cacheAreaGCDId});

        // Check version
        String versionFileName = rootDirPath + File.separator + "system" + File.separator + ".version";
        // A missing version file leaves version at 0.
        File versionFile = new File(versionFileName);
        if (versionFile.exists())
        {
            BufferedReader fr = null;
            try
            {
                fr = new BufferedReader(new InputStreamReader(new FileInputStream(versionFile), "UTF-8"));
                String versionStr = fr.readLine();
                // An empty file makes readLine return null and the parse throw, so an empty or
                // unparseable file also gives version 0.
                version = new Integer(versionStr).intValue();
            }
            catch (Exception e)
            {
                logger.warn("Failed to read the version number of cache area from file " + versionFileName);
                version = 0;
            }
            finally
            {
                if (fr != null)
                {
                    try
                    {
                        fr.close();
                    }
                    catch (Exception e)
                    {
                        // ignore
                    }
                }
            }
        }

        // The counters for this area are kept in a pair of files named
        // "1.cntr" (master) and "2.cntr" (secondary).  The master file is
        // always written first and the secondary file second with the same
        // contents, so that one of them stays valid if a write is interrupted.
        // Local counter values are held separately as deltas and get merged
        // into the contents of these files.

        // Load the counters.
        refreshCounters(false, 0);

        // Read the global control file.
        readGlobalControlFile(new GlobalControlFile());

        // Set last, so any exception above leaves the area uninitialized and every step runs again
        // on the next call.
        initialized = true;
    }

    // Accessors.
    String getRootDirectoryPath() { return rootDirPath; }
    GCDObject getAreaGCDObject() { return areaGCDObj; }
    CountersHolder getCountersHolder() { return countersHolder; }
    ElementManager getElementManager() { return elemMgr; }
    int getVersion() { return version; }

    Stakefile getStakefile()
    {
        return stakefile;
    }

    /**
     * Performs configuration changes for the physical area.
     *
     * @param configGCDObj  The GCD object representing the config object for this
     *                      server.
     * @param cacheAreaGCDObj  The GCD object the represents the CCA object that
     *                      is associated with this directory.
     */
    synchronized void configChange(GCDObject configGCDObj, GCDObject cacheAreaGCDObj)
    {
        if (logger.isDetailTraceEnabled())
            logger.traceDetail("Configuration change for physical area "+ rootDirPath);

        // Save the CCA object
        areaGCDObj = cacheAreaGCDObj;

        // Look at our config stuff.
        int maxElems = 0;
        Id serverCcaId = configGCDObj.getIdValue(GCDAttributeId.CONTENT_CACHE_AREA, 0);
        // Only the area named in this server's config keeps elements in memory. For any other area
        // maxElems stays 0.
        boolean serverConfigedCache = (serverCcaId != null && serverCcaId.equals(cacheAreaGCDObj.getId()));
        if (serverConfigedCache)
        {
            maxElems = CacheUtil.getMaxInMemoryElementState(configGCDObj);
            // Enforces a floor. For example, a configured 10 becomes 30.
            if (maxElems < MIN_MAX_ELEMS_CACHED)
                maxElems = MIN_MAX_ELEMS_CACHED;
        }

        // Handle element manager stuff.
        if (elemMgr == null)
            elemMgr = new ElementManager(CacheUtil.getDisplayName(cacheAreaGCDObj), maxElems);
        else
            elemMgr.configChange(CacheUtil.getDisplayName(cacheAreaGCDObj), maxElems);

        // Reset some PCH objects.
        pchAreaContentElementCount = null;
        // The meters are cleared so they are looked up again under the area's possibly changed
        // display name on the next counters update.
        pchAreaTotalContentSize = null;
        pchAreaContentElementsAdded = null;
        pchAreaContentElementsRemoved = null;
        pchAreaRetrievalHits = null;
        pchAreaRetrievalMisses = null;
        // Events are guarded by the map's own monitor, the same one getPCHEventByGroup uses.
        synchronized(pchGeneralEvents)
        {
            pchGeneralEvents.clear();
        }
    }

    /**
     * Returns the counters file contents for the area, with the local holder
     * deltas merged in.
     *
     * @param   refresh  Set to true to force a reload of the counters from disk
     *                   (the secondary file is used if the master file is
     *                   invalid).
     * @return  The most current counters file contents for the physical area.
     */
    CountersFile getCountersFileContents(boolean refresh)
    {
        if (refresh)
            refreshCounters(false, 0);

        // Take a snapshot of the current contents to use.
        CountersFile cf = null;
        CountersHolder curHolderVals = null;
        synchronized(this)
        {
            if (countersHolder.isUpdated())
            {
                // We have counters we will need to blend in.  But first,
                // get a snapshot of the counters held in the local holder.
                curHolderVals = countersHolder.snapshot();

                // Prepare working counters file contents
                cf = new CountersFile();
                if (countersFileConts != null)
                    cf.copy(countersFileConts);
            }
            else
                cf = countersFileConts;
        }

        // If we have counter values in the holder, merge them into the
        // in-memory copy before returning it.
        if (curHolderVals != null)
            mergeHolderVals(cf, curHolderVals);

        return cf;
    }

    /**
     * Merges the local holder deltas into the counters files and reads them
     * from disk if needed.
     *
     * @param   wantLatest  If 0, the counters are always reloaded.  If negative,
     *                      they are not reloaded unless there are holder deltas
     *                      to write.  Otherwise they are not reloaded until this
     *                      many milliseconds have passed since the last refresh,
     *                      unless there are holder deltas to write.
     * @return  True if the files were read, false if they were not.
     */
    boolean refreshCounters(long wantLatest)
    {
        return refreshCounters(true, wantLatest);
    }


    /**
     * Clears the values held in the counters (element count, content size etc.)
     * on disk and ends a sweep in progress.  Does not clear the local counter
     * deltas held in memory.
     */
    synchronized void clearCounters()
    {
        FileLock mastLock = null;
        RandomAccessFile mastRaf = null;
        RandomAccessFile secondRaf = null;

        try
        {
            // Open both files.
            File mastFile = new File(rootDirPath + File.separator + "1.cntr");
            File secondFile = new File(rootDirPath + File.separator + "2.cntr");
            mastRaf = new RandomAccessFile(mastFile, "rw");
            // The master file is locked exclusively before the secondary is opened. The pair is
            // always written under this lock.
            mastLock = mastRaf.getChannel().lock();
            secondRaf = new RandomAccessFile(secondFile, "rw");

            // Refresh file contents.
            CountersFile cf = new CountersFile();
            cf.load(mastRaf, false);
            if (!cf.isFileValid())
            {
                // If master file fails, use contents from second file.
                logger.warn("Clearing counters file, master file was invalid.");
                cf.load(secondRaf, false);
                if (!cf.isFileValid())
                {
                    logger.warn("Secondary file invalid too.");
                    cf = new CountersFile();
                }
            }

            // Reset a few values
            cf.setElements(0);
            cf.setSize(0);
            cf.setSweepElementsDelta(0);
            cf.setSweepSizeDelta(0);
            cf.setAdds(0);
            cf.setDeletes(0);
            cf.setHits(0);
            cf.setMisses(0);

            // Force exit from a sweep in progress.
            cf.setInSweep(false);
            cf.setLastSweep(System.currentTimeMillis());

            // Write updated contents to both files and update in-memory
            // contents; master file is written first, and only second
            // after in-memory part of the object is updated.
            cf.save(mastRaf, false);
            // Memory is updated after the master save and before the secondary save, matching the
            // write order used everywhere else.
            setCountersFileContents(cf);
            cf.save(secondRaf, false);
        }
        catch (IOException e)
        {
            throw new EngineRuntimeException(e,
                    ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null, ExceptionContext.CONTENT_CACHE_CLEAR_COUNTERS_FILE, null);
        }
        finally
        {
            // Cleanup.
            if (secondRaf != null)
                CacheUtil.safeClose(secondRaf);
            if (mastLock != null)
                CacheUtil.safeUnlock(mastLock);
            if (mastRaf != null)
                CacheUtil.safeClose(mastRaf);
        }
    }

     /**
     * Puts the physical area counters files into sweep state.  The counters
     * file is locked exclusively while the state is changed.
     *
     * @param   curCounters The current counters the caller took as the starting
     *                      point for its decision to sweep.  If another sweep
     *                      was completed since then, the sweep is not entered.
     * @return  Returns true if the area is in a sweep period after the call,
     *          false if not (in which case the current sweep effort is
     *          abandoned).
     */
    boolean enterSweepPeriod(CountersFile curCounters)
    {
        if (logger.isDetailTraceEnabled())
            logger.traceDetail("Entering sweep period, cur elements=" +
                curCounters.getElements()+ ", cur size=" + curCounters.getSize());

        return enterExitSweepPeriod(true, curCounters, 0, 0);
    }

     /**
     * Indicates to the physical area that we completed the sweep we entered
     * into for the physical area.
     *
     * @param   elements    The total elements in the physical area detected by the sweeper.
     * @param   size        The total size of content in the physical area detected by the
     *                      sweeper.
     */
    void exitSweepPeriod(long elements, long size)
    {
        if (logger.isDetailTraceEnabled())
            logger.traceDetail("Exiting sweep period, elements="+ elements + ", size="+ size);

        enterExitSweepPeriod(false, null, elements, size);
    }


    /**
     * Obtains the specified PCH event for the given group and counter.  All
     * events returned are for events categorized for this physical area.
     *
     * @param   group   The name of the PCH group to obtain the specified event
     *                  for.
     * @param   counter The name of the counter of the PCH event to obtain.
     * @return  The specified PCH event object.
     */
    Event getPCHEventByGroup(String group, String counter)
    {
        synchronized(this.pchGeneralEvents)
        {
            HashMap groupMap = (HashMap)this.pchGeneralEvents.get(group);
            if (groupMap == null)
            {
                groupMap = new HashMap();
                this.pchGeneralEvents.put(group, groupMap);
            }
            Event e = (Event)groupMap.get(counter);
            if (e == null)
            {
                e = PCH.lookupEventByServerCategory(
                        CacheUtil.getPCHServerCategory(CacheUtil.getDisplayName(areaGCDObj)),
                        group,
                        counter);
                groupMap.put(counter, e);
            }
            return e;
        }
    }


    /**
     * This method gets called to initiate or finish a sweep operation request
     * to the current physical area.
     *
     * @param   enter   Set to true if we are to enter a sweep period, false if we
     *                  are exiting a sweep period.
     * @param   enterCFConts  Contains the counters file contents the caller took
     *                  as starting point for its decision to sweep, to compare
     *                  with the current on-disk values.  This should be null
     *                  when the caller is exiting a sweep period.
     * @param   exitElements    If the caller is exiting a sweep period, the
     *                  actual total number of elements the physical area has
     *                  been found to contain.  Should be zero if the caller
     *                  is entering a sweep period.
     * @param   exitSize    If the caller is exiting a sweep period, the
     *                  actual total content size that the physical area
     *                  has been found to contain.  Should be zero if the caller
     *                  is entering a sweep period.
     * @return  True if we were able to begin the sweep period, false if not
     *                  (because the view of the counters was shown to be stale
     *                  from the perspective of the caller thinking it was going
     *                  to perform a sweep operation on them).  If we are exiting
     *                  a sweep period then this will always be false.
     */
    private synchronized boolean enterExitSweepPeriod(boolean enter, CountersFile enterCFConts, long exitElements, long exitSize)
    {
        FileLock mastLock = null;
        RandomAccessFile mastRaf = null;
        RandomAccessFile secondRaf = null;
        CountersHolder counterVals = null;

        try
        {
            // Open both files.  Although we may not ultimately update the
            // files, the counter files will be open for write access.
            File mastFile = new File(rootDirPath + File.separator + "1.cntr");
            File secondFile = new File(rootDirPath + File.separator + "2.cntr");
            mastRaf = new RandomAccessFile(mastFile, "rw");
            // The exclusive lock on the master file also guards the secondary file. Every write to
            // the pair happens while this lock is held, and the lock is taken before the secondary
            // is opened.
            mastLock = mastRaf.getChannel().lock();
            secondRaf = new RandomAccessFile(secondFile, "rw");

            // Refresh file contents.
            CountersFile cf = new CountersFile();
            cf.load(mastRaf, false);
            if (!cf.isFileValid())
            {
                // If master file fails, use contents from second file.
                if (logger.isWarnEnabled())
                {
                    if (enter)
                        logger.warn("Entering counters file sweep period, master file was invalid.");
                    else
                        logger.warn("Exiting counters file sweep period, master file was invalid.");
                }
                cf.load(secondRaf, false);
                if (!cf.isFileValid())
                {
                    logger.warn("Secondary file invalid too.");
                    cf = new CountersFile();
                }
            }

            // Save file contents
            setCountersFileContents(cf);

            // Nothing to do if a sweep is already in progress.
            if (enter && cf.isInSweep())
            {
                logger.traceDetail("Counters file already in a sweep period.");
                return true;
            }

            // Check to see if we have a fresh view of counters from the perspective
            // of the caller - i.e. if proposing we enter a sweep, then there must
            // not have been a sweep completed by someone since the caller gave
            // us cur counters for which it made the decision to sweep the physical
            // area.
            if (enter && enterCFConts.getSweepPeriod() < cf.getSweepPeriod())
            {
                logger.traceDetail("Decision to enter sweep period was made with " +
                    "stale view of counters.  Not entering sweep period.");
                return false;
            }

            // If not in a sweep and not entering one (i.e. exiting one)
            // then we should warn.
            if (logger.isWarnEnabled() && !enter && !cf.isInSweep())
            {
                logger.warn("Counters file not in a sweep period, but will " +
                    "configure end of a new sweep period.");
            }

            // Get the latest holder counter values - we must make sure to write
            // these values into the file
            counterVals = this.countersHolder.reset();
            if (counterVals != null)
                mergeHolderVals(cf, counterVals);

            if (enter)
            {
                // Advance the sweep period
                cf.setSweepPeriod(cf.getSweepPeriod() + 1);
                cf.setInSweep(true);
                logger.traceDetail("Entering counters file into sweep period");
            }
            else
            {
                // Exiting sweep, update last swept physical area timestamp to
                // the current time.
                logger.traceDetail("Exiting counters file from sweep period.");
                // Exiting without a matching entry still advances the period. Holders that
                // recorded deltas under the old period then no longer match, and their element and
                // size deltas are not merged.
                if (!cf.isInSweep())
                    cf.setSweepPeriod(cf.getSweepPeriod() + 1);
                cf.setInSweep(false);
                cf.setLastSweep(System.currentTimeMillis());
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("Adding sweep elements delta "+
                        cf.getSweepElementsDelta() +" to "+ cf.getElements());
                    logger.traceDetail("Adding sweep size delta "+
                        cf.getSweepSizeDelta() +" to "+ cf.getSize());
                }
                // The sweeper's count is taken as the new total, plus the changes recorded while
                // the sweep ran. For example, 100 elements found and a sweep delta of 5 give 105.
                cf.setElements(exitElements + cf.getSweepElementsDelta());
                cf.setSize(exitSize + cf.getSweepSizeDelta());
                cf.setSweepElementsDelta(0);
                cf.setSweepSizeDelta(0);
            }

            // Write updated contents to both files and update in-memory
            // contents; master file is written first, and only second
            // after in-memory part of the object is updated.
            cf.save(mastRaf, false);
            // From here on the deltas are in the master file and must not be restored to the
            // holder, even if the secondary save fails.
            counterVals = null;     // Consider no longer a retriable snapshot
            setCountersFileContents(cf);
            cf.save(secondRaf, false);

            // True when a sweep period was entered, false when one was exited.
            return enter;
        }
        catch (IOException e)
        {
            throw new EngineRuntimeException(e,
                    ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null, ExceptionContext.CONTENT_CACHE_MANAGE_COUNTERS_SWEEP, null);
        }
        finally
        {
            // If we are exiting without merging the counters, reset back the
            // counters to the local holder.
            if (counterVals != null)
                countersHolder.restoreCounters(counterVals);

            // Cleanup
            if (secondRaf != null)
                CacheUtil.safeClose(secondRaf);
            if (mastLock != null)
                CacheUtil.safeUnlock(mastLock);
            if (mastRaf != null)
                CacheUtil.safeClose(mastRaf);
        }
    }

    // Central location for assigning cache counter file contents.
    private void setCountersFileContents(CountersFile cf)
    {
        // Every caller holds the object's lock, which guards countersFileConts and
        // lastTimeRefreshed.
        lastTimeRefreshed = System.currentTimeMillis();
        countersFileConts = cf;

        // Pass the file's sweep parameters on to the counters holder.
        countersHolder.setFileSweepParams(cf.getSweepPeriod(), cf.isInSweep());

        if (PCH.isRunning)
        {
            // Meters are looked up only when first needed, and again after configChange clears
            // them.
            loadPCHCounters();

            pchAreaContentElementCount.setValue(cf.getElements());
            pchAreaTotalContentSize.setValue(cf.getSize());
            pchAreaContentElementsAdded.setValue(cf.getAdds());
            pchAreaContentElementsRemoved.setValue(cf.getDeletes());
            pchAreaRetrievalHits.setValue(cf.getHits());
            pchAreaRetrievalMisses.setValue(cf.getMisses());
        }
    }

    /**
     * Creates the master counters file for the physical area if it is
     * missing.
     *
     * @param   cntrsFile   The master counters file.
     * @return  True if we did create the new file, false if not (file
     *          already exists).
     */
    private boolean createMissingMasterCountersFile(File cntrsFile)
    {
        boolean initialCreate = false;
        try
        {
            if (!cntrsFile.exists())
            {
                logger.traceDetail("Creating new master counters file.");
                // createNewFile returns false when another process made the file after the exists
                // check. That case reports no create.
                initialCreate = cntrsFile.createNewFile();
                if (logger.isDetailTraceEnabled() && !initialCreate)
                    logger.traceDetail("Master counters file already created");
            }
            return initialCreate;
        }
        catch (IOException e)
        {
            throw new EngineRuntimeException(e,
                    ExceptionCode.CONTENT_CACHE_AREA_ACCESS_FAILED, null, ExceptionContext.CONTENT_CACHE_CREATE_MASTER_COUNTERS_FILE, null);
        }
    }

    /**
     * Reads the counters files from disk when needed and writes the holder
     * deltas into them.  Takes an exclusive lock on the master file only if an
     * update will be required, otherwise takes a shared lock only.
     *
     * @param   mergeHolder Set to true to indicate that the holder contents are
     *                      expected to be merged into the counters
     * @param   wantLatest  If 0, the counters are always reloaded.  If negative,
     *                      they are not reloaded unless there are holder deltas
     *                      to write.  Otherwise they are not reloaded until this
     *                      many milliseconds have passed since the last refresh,
     *                      unless there are holder deltas to write.
     * @return True if the files were read from disk and the in-memory contents
     *              updated, false if they were not read or their contents had
     *              not changed.
     */
    private synchronized boolean refreshCounters(boolean mergeHolder, long wantLatest)
    {
        FileLock mastLock = null;
        RandomAccessFile mastRaf = null;
        RandomAccessFile secondRaf = null;
        CountersHolder counterVals = null;

        try
        {
            // Take the pending holder deltas to merge into the files.
            if (mergeHolder)
                counterVals = countersHolder.reset();

            // Check if we actually need to read from disk.  If we have
            // counter values from the holder we always have to write to disk.
            if ((wantLatest < 0 ||
                    (lastTimeRefreshed != 0 && wantLatest != 0 &&
                     lastTimeRefreshed + wantLatest > System.currentTimeMillis())) &&
                counterVals == null)
            {
                // Our counter file contents are considered valid.
                return false;
            }

            // Open both files.  Although we may not ultimately update the
            // file, tentatively we assume we may.  This is why here we will
            // always create a master file if it is missing up front.
            File mastFile = new File(rootDirPath + File.separator + "1.cntr");
            File secondFile = new File(rootDirPath + File.separator + "2.cntr");
            boolean initialCreate = createMissingMasterCountersFile(mastFile);
            // Writing is needed for holder deltas or for a master file this call just created
            // empty.
            boolean toWrite = (counterVals != null || initialCreate);
            mastRaf = new RandomAccessFile(mastFile, (toWrite) ? "rw" : "r");
            // A shared lock needs a channel open for reading and an exclusive lock needs one open
            // for writing, so the open mode must match the lock type chosen here. The master file
            // is opened "rw" only when this call will write.
            mastLock = mastRaf.getChannel().lock(0, Long.MAX_VALUE, !toWrite);

            // Refresh file contents.
            CountersFile cf = new CountersFile();
            cf.load(mastRaf, false);
            // The secondary file is read here only on the read-only path. When writing, it is
            // opened "rw" and loaded further down, under the exclusive master lock.
            if (!cf.isFileValid() && !toWrite)
            {
                // If master file fails, use contents from second file, if it
                // exists.
                logger.traceDetail("Attempting read of secondary counters file because master was invalid.");
                // A missing secondary file is not an error here. The contents stay invalid and are
                // handled by the validity check that follows.
                try { secondRaf = new RandomAccessFile(secondFile, "r"); }
                catch (FileNotFoundException ee) { }

                if (secondRaf != null)
                    cf.load(secondRaf, false);
                else if (logger.isWarnEnabled())
                    logger.warn("Secondary file does not exist yet.");
            }
            if (!cf.isFileValid())
            {
                // If the counters files are invalid, they can only be
                // rectified under an exclusive lock by writing them.
                if (!toWrite)
                {
                    logger.warn("Counters files are invalid.");

                    // Obtain an exclusive lock to write the main file since this
                    // file is invalid.
                    mastLock.release();
                    mastLock = null;
                    mastRaf.close();
                    mastRaf = null;
                    if (secondRaf != null)
                    {
                        secondRaf.close();
                        secondRaf = null;
                    }

                    // Re-obtain file locks
                    mastRaf = new RandomAccessFile(mastFile, "rw");
                    toWrite = true;
                    mastLock = mastRaf.getChannel().lock();

                    // Try the load again from the main file.
                    cf.load(mastRaf, false);
                    if (cf.isFileValid())
                    {
                        // Apparently it was fixed by another user.
                        logger.traceDetail("Master counters file valid after all after obtaining lock.");
                        // Another process repaired the file while no lock was held, so its
                        // contents are used as loaded and nothing is written.
                        toWrite = false;
                    }
                }
                else if (logger.isWarnEnabled() && !initialCreate)
                {
                    // Since caller is updating file anyway, the invalid contents
                    // will be rewritten below.
                    logger.warn("Counters file is invalid after loading.");
                }
            }
            else if (initialCreate)
            {
                // We just re-read a valid file after creating a new one, so we don't need
                // reset it.
                logger.traceDetail("File is valid after creating new file, no need to initialize");
                // createNewFile made an empty file, yet it loaded as valid, so another process
                // wrote it between the create and our lock. It must not be overwritten with fresh
                // contents. A write is still needed when there are holder deltas.
                initialCreate = false;
                if (counterVals == null)
                    toWrite = false;
            }

            if (toWrite)
            {
                // Set up the second file
                secondRaf = new RandomAccessFile(secondFile, "rw");

                // Load second file only if we have not loaded valid contents from any
                // file yet.
                if (!cf.isFileValid())
                    cf.load(secondRaf, false);

                if (!cf.isFileValid())
                {
                    // Don't have good data from either master or second file for
                    // the counter values - reset new counter values and if we
                    // just created the counter file, note it as the last swept
                    // time.
                    cf = new CountersFile();
                    // When neither file holds valid data, the counters restart from zero. A newly
                    // created area records now as its last sweep.
                    if (initialCreate)
                        cf.setLastSweep(System.currentTimeMillis());
                }

                // Take the holder deltas now if we have not taken them yet.
                if (counterVals == null)
                    counterVals = this.countersHolder.reset();

                // If we have counter values in the holder, merge them into the
                // contents we just loaded.
                if (counterVals != null)
                    mergeHolderVals(cf, counterVals);

                // Write updated contents to both files and update in-memory
                // contents; master file is written first, and only second
                // after in-memory part of the object is updated.
                cf.save(mastRaf, false);
                // The master file now holds the deltas, so the finally block must not hand them
                // back to the holder. Restoring them would count them twice.
                counterVals = null;     // Tell finally block we got it merged.
                setCountersFileContents(cf);
                cf.save(secondRaf, false);
            }
            else if (countersFileConts != null && cf.getTimestamp() == countersFileConts.getTimestamp())
            {
                // Contents unchanged; only note the time of the refresh.
                lastTimeRefreshed = System.currentTimeMillis();

                return false;
            }
            else
            {
                // Use whatever we loaded
                setCountersFileContents(cf);
            }
        }
        catch (IOException e)
        {
            throw new EngineRuntimeException(e,
                    ExceptionCode.CONTENT_CACHE_AREA_ACCESS_FAILED, null, ExceptionContext.CONTENT_CACHE_ACCESS_COUNTERS_FILES, null);
        }
        finally
        {
            // If we are exiting without merging the counters, reset back the
            // counters to the local holder.
            if (counterVals != null)
                countersHolder.restoreCounters(counterVals);

            // Cleanup
            if (secondRaf != null)
                CacheUtil.safeClose(secondRaf);
            if (mastLock != null)
                CacheUtil.safeUnlock(mastLock);
            if (mastRaf != null)
                CacheUtil.safeClose(mastRaf);
        }

        // Updated file.
        return true;
    }

    /**
     * This method merges the values presently held in holder into the passed
     * full counters file representation.
     *
     * @param   cf  Counters file contents to merge into.
     * @param   holderVals  Values held by the holder.
     */
    private void mergeHolderVals(CountersFile cf, CountersHolder holderVals)
    {
        // Element and size deltas are merged only if the sweep parameters of
        // the file and the holder fit together.
        boolean mergeCounterDeltas = false;
        // Element and size deltas are merged only when the holder's sweep period lines up with the
        // file's. When they do not, the deltas are dropped with a warning, because the file totals
        // were recounted since.
        if (!cf.isInSweep())
        {
            if (!holderVals.isInSweep())
            {
                // If file is not in sweep and holder not in sweep, we match if
                // the sweep period is the same.
                if (cf.getSweepPeriod() == holderVals.getSweepPeriod())
                    mergeCounterDeltas = true;
                else if (logger.isWarnEnabled())
                    logger.warn("Missed merging counters from completed sweep " +
                        "period number "+ holderVals.getSweepPeriod() +
                        " to completed number "+ cf.getSweepPeriod());
            }
            else
            {
                // File is not in sweep, but holder is in sweep.  The sweep the
                // holder saw has since been completed.
                if (cf.getSweepPeriod() == holderVals.getSweepPeriod())
                {
                    // Add the sweep deltas into the current totals.
                    cf.setElements(cf.getElements() + holderVals.getSweepElementsDeltaDelta());
                    cf.setSize(cf.getSize() + holderVals.getSweepSizeDeltaDelta());
                }
                else if (logger.isWarnEnabled())
                    logger.warn("Missed merging counters from in-progress sweep " +
                        "period number "+ holderVals.getSweepPeriod() +
                        " to completed number "+ cf.getSweepPeriod());
            }
        }
        else
        {
            // File is in sweep period
            if (holderVals.isInSweep())
            {
                // If this is the same sweep period, add the holder's sweep
                // deltas to the sweep deltas in the file.
                if (cf.getSweepPeriod() == holderVals.getSweepPeriod())
                {
                    mergeCounterDeltas = true;
                    cf.setSweepElementsDelta(cf.getSweepElementsDelta() +
                        holderVals.getSweepElementsDeltaDelta());
                    cf.setSweepSizeDelta(cf.getSweepSizeDelta() +
                        holderVals.getSweepSizeDeltaDelta());
                }
                else if (logger.isWarnEnabled())
                    logger.warn("Missed merging counters from in-progress sweep " +
                        "period number "+ holderVals.getSweepPeriod() +
                        " to in-progress number "+ cf.getSweepPeriod());
            }
            else
            {
                // The holder saw the completed period right before the sweep
                // now in progress.
                if (cf.getSweepPeriod() == holderVals.getSweepPeriod() + 1)
                    mergeCounterDeltas = true;
                else if (logger.isWarnEnabled())
                    logger.warn("Missed merging counters from completed sweep " +
                        "period number "+ holderVals.getSweepPeriod() +
                        " to in-progress number "+ cf.getSweepPeriod());
            }
        }

        // Element and size deltas only apply when the sweep parameters matched.
        if (mergeCounterDeltas)
        {
            cf.setElements(cf.getElements() + holderVals.getElementsDelta());
            cf.setSize(cf.getSize() + holderVals.getSizeDelta());
        }

        // These will always accrete
        cf.setAdds(cf.getAdds() + holderVals.getAddsDelta());
        cf.setDeletes(cf.getDeletes() + holderVals.getDeletesDelta());
        cf.setHits(cf.getHits() + holderVals.getHitsDelta());
        cf.setMisses(cf.getMisses() + holderVals.getMissesDelta());
    }

    private void loadPCHCounters()
    {
        // Load PCH for the meters.
        if (pchAreaContentElementCount == null)
        {
            String cat = CacheUtil.getPCHServerCategory(CacheUtil.getDisplayName(areaGCDObj));
            pchAreaContentElementCount = PCH.lookupMeterByServerCategory(cat, "Area Summary", "Number of Content Elements");
            pchAreaTotalContentSize = PCH.lookupMeterByServerCategory(cat, "Area Summary", "Size of Content Elements");
            pchAreaContentElementsAdded = PCH.lookupMeterByServerCategory(cat, "Area Summary", "Content Elements Added");
            pchAreaContentElementsRemoved = PCH.lookupMeterByServerCategory(cat, "Area Summary", "Content Elements Removed");
            pchAreaRetrievalHits = PCH.lookupMeterByServerCategory(cat, "Area Summary", "Retrieval Hits");
            pchAreaRetrievalMisses = PCH.lookupMeterByServerCategory(cat, "Area Summary", "Retrieval Misses");
        }
    }

    /**
     * Opens the global control file for the physical area.  If the file
     * cannot be opened, it is created and opened writable.  An exception is
     * thrown if the file is already open.
     *
     * @param   writable    True if want a writable file object, false if not.
     */
    void openGlobalControlFile(boolean writable)
    {
        synchronized(globCtlCallLock)
        {
            if (globCtlRaf != null)
                throw new EngineRuntimeException(ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR);
            try
            {
                globCtlWritable = writable;
                globCtlFile = new File(rootDirPath + File.separator + ".glbctl");
                try { globCtlRaf = new RandomAccessFile(globCtlFile, (globCtlWritable) ? "rw" : "r"); }
                catch (FileNotFoundException fnfe)
                {
                    if (logger.isDetailTraceEnabled())
                        logger.traceDetail("Global control file could not be opened, attempting to create it.");
                }
                // Opening read-only fails when the file does not exist. It is then created with
                // "rw", so the handle is writable whatever the caller asked for.
                if (globCtlRaf == null)
                {
                    globCtlRaf = new RandomAccessFile(globCtlFile, "rw");
                    globCtlWritable = true;
                }
            }
            catch (IOException e)
            {
                throw new EngineRuntimeException(e,
                    ExceptionCode.CONTENT_CACHE_AREA_ACCESS_FAILED, null);
            }
            finally
            {
                // globCtlRaf was null on entry, so null here means this call failed to open the
                // file. The other fields are cleared to keep the closed state consistent.
                if (globCtlRaf == null)
                {
                    globCtlFile = null;
                    globCtlWritable = false;
                }
            }
        }
    }

    /**
     * Changes the global control file that was originally opened in read-only
     * mode into writable state.  If the file was opened as writable, then this
     * action is ignored.
     */
    void makeGlobalControlFileWritable()
    {
        synchronized(globCtlCallLock)
        {
            if (globCtlWritable)
                return;

            // Verify file is open
            if (globCtlRaf == null)
                throw new EngineRuntimeException(ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR);

            // Reopen file as writable
            globCtlRaf = CacheUtil.reopenFileAsWritable(globCtlFile, globCtlRaf);
            globCtlWritable = true;
        }
    }

    /**
     * Takes an exclusive lock on the global control file in order to process
     * it with atomicity.  The file must be open already.  If a lock is already
     * obtained, an exception is thrown.  Make sure you always pass through
     * unlockGlobalControlFile()!
     */
    void lockGlobalControlFile()
    {
        // Must be paired with unlockGlobalControlFile. A second lock without an unlock throws.
        synchronized(globCtlCallLock)
        {
            try
            {
                // If file is locked, throw exception
                if (globCtlFileLock != null)
                    throw new EngineRuntimeException(ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR);

                // Make sure we have a writable file to obtain proper locks.
                if (!globCtlWritable)
                    makeGlobalControlFileWritable();

                // Lock our file
                globCtlFileLock = globCtlRaf.getChannel().lock();
            }
            catch (IOException e)
            {
                throw new EngineRuntimeException(e,
                        ExceptionCode.CONTENT_CACHE_AREA_ACCESS_FAILED, null);
            }
        }
    }

    /**
     * Unlocks the global control file - an exception is NOT thrown if this
     * function is called when the file is not locked.
     */
    void unlockGlobalControlFile()
    {
        synchronized(globCtlCallLock)
        {
            if (globCtlFileLock != null)
            {
                CacheUtil.safeUnlock(globCtlFileLock);
                globCtlFileLock = null;
            }
        }
    }

    /**
     * Closes the global control file - unlocking it first if necessary.  An
     * exception is NOT thrown if this function is called when the file is not
     * open.
     */
    void closeGlobalControlFile()
    {
        synchronized(globCtlCallLock)
        {
            // The lock is released before its file is closed.
            unlockGlobalControlFile();
            if (globCtlRaf != null)
            {
                CacheUtil.safeClose(globCtlRaf);
                globCtlRaf = null;
                globCtlWritable = false;
                globCtlFile = null;
            }
        }
    }

    /**
     * Reads in the global control file for a physical area.  It opens and
     * locks the file itself if the caller did not already do so, and releases
     * only what it obtained.  If the contents are invalid, the file is read
     * again under an exclusive lock and, if still invalid, reset and written.
     *
     * @param   globFileConts Will be populated as a result of the call.
     */
    void readGlobalControlFile(GlobalControlFile globFileConts)
    {
        synchronized(globCtlCallLock)
        {
            // The caller's open and lock state is recorded so the finally block undoes only what
            // this call set up.
            boolean callerOpened = (globCtlRaf != null);
            boolean callerLocked = (globCtlFileLock != null);

            try
            {
                // Open the file if the caller has not.
                if (!callerOpened)
                    openGlobalControlFile(false);

                // Read file contents.
                globFileConts.load(globCtlRaf, globCtlFileLock == null);
                if (!globFileConts.isFileValid())
                {
                    // The contents are re-read under the exclusive lock, since another process may
                    // have written the file after the first load. Only a file still invalid under
                    // the lock is reset and rewritten.
                    if (!callerLocked)
                        lockGlobalControlFile();

                    // Read again under the lock (file could have been just created now).
                    globFileConts.load(globCtlRaf, false);
                    if (!globFileConts.isFileValid())
                    {
                        if (logger.isDetailTraceEnabled() || logger.isWarnEnabled())
                        {
                            // A zero length means the file is new.
                            long len = globCtlRaf.length();
                            if (logger.isDetailTraceEnabled())
                            {
                                logger.traceDetail("Global control file is invalid, generating a new one.");
                                if (len == 0)
                                    logger.traceDetail("This is probably the first time the control file has been generated.");
                            }
                            if (logger.isWarnEnabled() && len != 0)
                                logger.warn("Global control file is invalid but does not appear to be generated for the first time.");
                        }
                        globFileConts.reset();
                        globFileConts.save(globCtlRaf, false);
                    }
                    else if (logger.isDetailTraceEnabled())
                        logger.traceDetail("Global control file is valid after lock is obtained.");
                }

                // Save last contents
                globCtlOpType = globFileConts.getOperationType();
                // Resets the TTL clock used by getGlobalControlOperationType.
                lastTimeGlobCtl = System.currentTimeMillis();
            }
            catch (IOException e)
            {
                throw new EngineRuntimeException(e,
                        ExceptionCode.CONTENT_CACHE_AREA_ACCESS_FAILED, null);
            }
            finally
            {
                if (!callerLocked)
                    unlockGlobalControlFile();
                if (!callerOpened)
                    closeGlobalControlFile();
            }
        }
    }

    /**
     * Writes the global control file to the disk.  An exception is thrown if
     * the file has not been opened.  No check is made as to whether a lock has
     * been taken before hand.
     *
     * @param   globFileConts   The contents to be written to the file.
     */
    void saveGlobalControlFile(GlobalControlFile globFileConts)
    {
        synchronized(globCtlCallLock)
        {
            if (globCtlRaf == null)
                throw new EngineRuntimeException(ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR);
            try
            {
                globFileConts.save(globCtlRaf, globCtlFileLock == null);
                // The cached type is updated so operational checks see the new value without
                // reading the file again.
                globCtlOpType = globFileConts.getOperationType();
                lastTimeGlobCtl = System.currentTimeMillis();
            }
            catch (IOException e)
            {
                throw new EngineRuntimeException(e,
                        ExceptionCode.CONTENT_CACHE_AREA_ACCESS_FAILED, null);
            }
        }
    }

    /**
     * Returns the present operation type that applies to the cache area.  The
     * type is cached for the global control file TTL before the file is read
     * again.
     *
     * @return  The current operation type for the area.
     */
    private int getGlobalControlOperationType()
    {
        synchronized(globCtlCallLock)
        {
            // Check time of last contact.
            long now = System.currentTimeMillis();
            // For example, with a TTL of 60000 ms and a last read at 1000, the file is read again
            // only once the time passes 61000. A failed read leaves lastTimeGlobCtl unchanged, so
            // the next call tries again.
            if (now > lastTimeGlobCtl + globalControlFileTTL)
            {
                GlobalControlFile gcf = new GlobalControlFile();
                readGlobalControlFile(gcf);
            }
            return globCtlOpType;
        }
    }
}
