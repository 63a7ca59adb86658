/*
 * Decides, for one cached element identified by object store id, object id and sequence number,
 * whether the cache can serve it, must populate it, or must invalidate it. analyze() first asks
 * the physical area's element manager for the in-memory element state. It reloads that state from
 * the on-disk buddy file when the state is missing, unloaded or invalid, is in state 4 or 5, or
 * carries a mismatched create date. It then sets flags and an optional open element stream, which
 * the caller reads through the getters, and hands invalid elements to InvalidElementHandler.
 * deleteElement() reuses the paths and size left by the last analyze() call and computes any that
 * are missing.
 */
package com.fentanix.engine.content.cache;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.RetryableFileIO;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Event;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

final class ElementAnalyzer
{
   private static final Logger logger = Logger.getLogger( ElementAnalyzer.class,
         SubSystem.ContentCache );

   private GCDObject cacheAreaGCDObj;
   private PhysicalArea physArea;
   private Id objStoreId;
   private Id objId;
   private int seqNo;
   private String retrievalName;
   /**
    * Creation time the caller expects the cached object to have; 0 means unknown and turns off the
    * create-date check.
    */
   private long objCreateDateMillis;
   /**
    * Passed straight to the element manager's getElementState lookup.
    */
   private boolean recordInMemStateHitMiss;
   /**
    * When true, analyze() opens the element file and hands the open stream to the caller instead
    * of only testing whether the file exists.
    */
   private boolean wantElemStream;

   /**
    * Results of analyze(), reset at its start and read by the caller through the getters.
    */
   private boolean needsPopulation;
   private boolean assumeFreshPopulation;
   /**
    * Open stream given to the caller when the element file exists and wantElemStream is set;
    * analyze() does not close a stream it has handed over.
    */
   private FileInputStream elemStream;
   /**
    * Stays true unless analyze() throws for an aborting element or a create-date mismatch, where
    * it is cleared.
    */
   private boolean chargedAsRetry;

   /**
    * Details kept by analyze() for a later deleteElement(); elementSize stays -1 unless a buddy
    * file was read.
    */
   private boolean elementExists;
   private String elementFilePath;
   private String buddyFilePath;
   private boolean populating;
   private long elementSize;

   ElementAnalyzer( GCDObject cacheAreaGCDObj, PhysicalArea physArea, Id objStoreId, Id objId, int seqNo, String retrievalName,
         long objCreateDateMillis, boolean recordInMemStateHitMiss, boolean wantElemStream )
   {
      this.cacheAreaGCDObj = cacheAreaGCDObj;
      this.physArea = physArea;
      this.objStoreId = objStoreId;
      this.objId = objId;
      this.seqNo = seqNo;
      this.retrievalName = retrievalName;
      this.objCreateDateMillis = objCreateDateMillis;
      this.recordInMemStateHitMiss = recordInMemStateHitMiss;
      this.wantElemStream = wantElemStream;
   }

   boolean isPopulating()
   {
      return populating;
   }

   boolean isNeedsPopulation()
   {
      return needsPopulation;
   }

   boolean isAssumeFreshPopulation()
   {
      return assumeFreshPopulation;
   }

   FileInputStream getElementStream()
   {
      return elemStream;
   }

   public boolean elemExists()
   {
      return elementExists;
   }

   public String getElemFilePath()
   {
      return elementFilePath;
   }

   /**
    * Returns false without touching disk when the last analyze() found neither an existing element
    * nor a population in progress. Paths that analyze() did not compute are derived from the
    * stakefile layout, and a missing file counts as deleted. When both files are gone, the removal
    * counter and PCH event are updated only for an element that was not populating. If either
    * delete fails, cleanup is handed to InvalidElementHandler and its result is returned.
    */
   public boolean deleteElement( long elemSize )
   {
      if ( !elementExists
            && !populating )
      {
         return false;
      }

      boolean buddyFileDeleted = false;
      // Null when analyze() used the in-memory state without refreshing it, or returned early, so
      // the path is derived here.
      if ( buddyFilePath == null )
      {
         buddyFilePath = CacheUtil.getBuddyFilePath( physArea.getRootDirectoryPath(), objStoreId, objId, seqNo, physArea.getStakefile().getStructureType(),
               physArea.getStakefile().getDirectoriesPerLevel(), physArea.getStakefile().getBitsPerSlice() );
      }
      File buddyFile = new File( buddyFilePath );
      if ( RetryableFileIO.checkFileExists( buddyFile ) )
      {
         buddyFileDeleted = buddyFile.delete();
      }
      else
      {
         buddyFileDeleted = true;
      }

      boolean elementFileDeleted = false;
      if ( elementFilePath == null )
      {
         elementFilePath = CacheUtil.getElementFilePath( physArea.getRootDirectoryPath(), objStoreId, objId, seqNo, retrievalName, physArea.getStakefile()
               .getStructureType(), physArea.getStakefile().getDirectoriesPerLevel(), physArea.getStakefile().getBitsPerSlice() );
      }
      File elementFile = new File( elementFilePath );
      if ( RetryableFileIO.checkFileExists( elementFile ) )
      {
         elementFileDeleted = elementFile.delete();
      }
      else
      {
         elementFileDeleted = true;
      }

      if ( buddyFileDeleted
            && elementFileDeleted )
      {
         if ( !populating )
         {
            // The element size wasn't read from the buddy file,
            // so use the caller's value (elemSize).
            if ( elementSize == -1 )
            {
               elementSize = elemSize;
            }
            physArea.getCountersHolder().elementRemoved( elementSize );
            if ( PCH.isRunning )
            {
               Event e = physArea.getPCHEventByGroup( "Deletions", "Completed Elements Removed" );
               e.recordEvent();
            }
         }
         if ( logger.isDetailTraceEnabled() )
         {
            logger.traceDetail( "CacheArea.deleteElement: Sucessfully deleted buddy file [" + buddyFilePath + "] and element file [" + elementFilePath
                  + "].  populating=" + populating + "; elementSize=" + elementSize );
         }
         return true;
      }
      else
      {
         if ( logger.isDetailTraceEnabled() )
         {
            logger.traceDetail( "CacheArea.deleteElement: Unable to delete buddy file(deleted=" + buddyFileDeleted + "): " + buddyFilePath
                  + " or element file(deleted=" + elementFileDeleted + "): " + elementFilePath + ".  Deletion will be done via InvalidElementHandler" );
         }
         // Passes false as the last argument, unlike the date-mismatch path in analyze(), which
         // passes true.
         return InvalidElementHandler.handleInvalidElement( cacheAreaGCDObj, physArea, objStoreId, objId, seqNo, retrievalName, false );
      }
   }

   boolean isChargedAsRetry()
   {
      return chargedAsRetry;
   }

   /**
    * Sets needsPopulation, assumeFreshPopulation, populating, elementExists, elementFilePath,
    * elementSize and elemStream. Throws EngineRuntimeException for an aborting element, a
    * create-date mismatch, a buddy-file I/O failure, or a complete element whose file is missing.
    * In every case except the I/O failure, the finally block first passes the element to
    * InvalidElementHandler. Any buddy file or element stream still owned by this method is closed
    * on exit.
    */
   void analyze()
   {
      needsPopulation = false;
      assumeFreshPopulation = false;
      elemStream = null;
      chargedAsRetry = true;
      RandomAccessFile buddyRaf = null;
      FileInputStream tempElemStream = null;
      boolean invalidateElem = false;
      // Set only on the date-mismatch path and forwarded to InvalidElementHandler as its last
      // argument.
      boolean assumedInvalidOwned = false;
      // Reset the state left from any earlier analysis.
      elementExists = false;
      elementFilePath = null;
      buddyFilePath = null;
      populating = false;
      elementSize = -1;
      try
      {
         // Built from the raw id bytes, so it matches a stored key by content rather than by array
         // identity.
         ElementKey elemKey = new ElementKey( objStoreId.getBytes(), objId.getBytes(), seqNo );
         ElementState elemState = physArea.getElementManager().getElementState( elemKey, recordInMemStateHitMiss );
         boolean refresh = false;
         // See if we need to refresh the element state from the buddy file.
         if ( elemState == null
               || !elemState.isElementInformationLoaded()
               || !elemState.isBuddyFileValid()
               || elemState.getElementState() == 4
               || elemState.getElementState() == 5 )
         {
            refresh = true;
            if ( logger.isDetailTraceEnabled() )
            {
               logger.traceDetail( "Refreshing element state analyzing cached element file." );
               if ( elemState == null )
               {
                  logger.traceDetail( "Element state doesn't exist yet or in-memory state is not maintained." );
               }
               else if ( !elemState.isElementInformationLoaded() )
               {
                  logger.traceDetail( "Element state hasn't been loaded yet." );
               }
               else if ( !elemState.isBuddyFileValid() )
               {
                  logger.traceDetail( "Element state buddy file is not valid" );
               }
               else
               {
                  logger.traceDetail( "Element state: " + elemState.getElementState() );
               }
            }
         }

         // Even if the in-memory element state is complete, refresh it from the buddy file
         // if its object create date doesn't match the one the caller supplied.
         if ( !refresh
               && elemState.getElementState() == 3
               && !validateStateObjectCreateDateMillis( elemState.getObjectCreateDateMillis() ) )
         {
            refresh = true;
            logger.traceDetail( "Refreshing element state because object create date does not match." );
         }

         BuddyFile buddyFileConts = null;
         if ( refresh )
         {
            // Recorded in the field so a later deleteElement() can reuse the path.
            buddyFilePath = CacheUtil.getBuddyFilePath( physArea.getRootDirectoryPath(), objStoreId, objId, seqNo, physArea.getStakefile().getStructureType(),
                  physArea.getStakefile().getDirectoriesPerLevel(), physArea.getStakefile().getBitsPerSlice() );
            try
            {
               // A missing buddy file is not an error here; it leaves buddyRaf null, and any stale
               // in-memory state is then removed below.
               buddyRaf = new RandomAccessFile( buddyFilePath, "r" );
            }
            catch ( FileNotFoundException fnfe )
            {
               buddyRaf = null;
            }
            if ( buddyRaf != null )
            {
               buddyFileConts = new BuddyFile();
               try
               {
                  buddyFileConts.load( buddyRaf, true );
               }
               catch ( IOException ioe )
               {
                  throw new EngineRuntimeException( ioe, ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR,
                        null, ExceptionContext.CONTENT_CACHE_LOAD_BUDDY_FILE, new Object[]
                        { objId, seqNo } );
               }
               // Replaces the in-memory state with the reloaded buddy contents; the checks below
               // use the returned state.
               elemState = physArea.getElementManager().refreshElementState( elemKey, 0, buddyFileConts );
               if ( logger.isWarnEnabled() && !buddyFileConts.isFileValid() )
               {
                  logger.warn( "Buddy file is invalid, possibly starting a new population.  Obj " + objId + ", elem " + seqNo );
                  try
                  {
                     // A pointer still at 0 after load indicates that nothing was read.
                     long fp = buddyRaf.getFilePointer();
                     if ( fp == 0 )
                     {
                        logger.warn( "File is empty, probably a new file." );
                     }
                  }
                  catch ( IOException ioe )
                  {
                     logger.warn( "Problem getting buddy file pointer.  Obj " + objId + ", elem " + seqNo, ioe );
                  }
               }
               try
               {
                  // buddyRaf is cleared before close so the finally block cannot close it a second
                  // time, even if this close throws.
                  RandomAccessFile tmpRaf = buddyRaf;
                  buddyRaf = null;
                  tmpRaf.close();
               }
               catch ( IOException ioe )
               {
                  throw new EngineRuntimeException( ioe, ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR,
                        null, ExceptionContext.CONTENT_CACHE_CLOSE_BUDDY_FILE, new Object[]
                        { objId, seqNo } );
               }
            }
            else if (elemState != null)
            {
               // We previously thought there was a buddy file, but now there
               // isn't.
               physArea.getElementManager().removeElementState( elemState.getElementKey() );
               elemState = null;
            }
         }

         if ( elemState == null
               && buddyFileConts == null )
         {
            logger.traceDetail( "Needs population because buddy file missing." );
            // Neither memory nor disk knows the element, so population starts from scratch.
            needsPopulation = true;
            assumeFreshPopulation = true;
         }
         else if ( ( elemState != null
               && !elemState.isBuddyFileValid() )
               || ( buddyFileConts != null
                     && !buddyFileConts.isFileValid() ) )
         {
            // An invalid buddy file, whether held in memory or just loaded, forces population but
            // not a fresh one.
            logger.traceDetail( "Needs population because buddy file is invalid." );
            needsPopulation = true;
         }
         else if ( ( elemState != null
               && elemState.getElementState() == 1 )
               || ( elemState != null
                     && elemState.getElementState() == 2 )
               || ( buddyFileConts != null
                     && buddyFileConts.getState() == 1 )
               || ( buddyFileConts != null
                     && buddyFileConts.getState() == 2 ) )
         {
            // Element is starting or populating; let the caller know.
            logger.traceDetail( "Needs population because buddy file STARTING or POPULATING." );
            needsPopulation = true;
            populating = true;
         }
         else if ( ( elemState != null
               && elemState.getElementState() == 4 )
               || ( buddyFileConts != null
                     && buddyFileConts.getState() == 4 ) )
         {
            // State 4 leads to an aborting-element exception; the finally block invalidates the
            // element before the exception reaches the caller.
            invalidateElem = true;
            chargedAsRetry = false; // charges this iteration as a miss
            throw new EngineRuntimeException( ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null, ExceptionContext.CONTENT_CACHE_ELEMENT_ABORTING, new Object[]
                  { objId, seqNo } );
         }
         else if ( !validateStateObjectCreateDateMillis( elemState != null ? elemState.getObjectCreateDateMillis() : buddyFileConts.getObjectCreateDateMillis() ) )
         {
            // elemState or buddyFileConts is non-null here because the first branch handled both
            // being null. Example: the caller supplies 10,000 ms and the stored date is 12,500 ms;
            // the difference of 2,500 exceeds 1,000, so the element is invalidated with
            // assumedInvalidOwned set.
            invalidateElem = true;
            assumedInvalidOwned = true;
            chargedAsRetry = false; // charges this iteration as a miss
            throw new EngineRuntimeException( ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null, ExceptionContext.CONTENT_CACHE_ELEMENT_DATE_MISMATCH, new Object[]
                  { objId, seqNo } );
         }
         else
         {
            // We don't think there is an outstanding request to populate
            // the element.  Check to see if the element file is actually there.
            elementFilePath = CacheUtil.getElementFilePath( physArea.getRootDirectoryPath(), objStoreId, objId, seqNo, retrievalName, physArea.getStakefile()
                  .getStructureType(), physArea.getStakefile().getDirectoriesPerLevel(), physArea.getStakefile().getBitsPerSlice() );
            File elemf = new File( elementFilePath );
            boolean elemExists = false;
            Exception checkEx = null;
            try
            {
               if ( wantElemStream )
               {
                  // Opening the stream both proves that the file exists and gives the caller a
                  // ready stream; FileNotFoundException means the file is absent.
                  tempElemStream = new FileInputStream( elemf );
                  elemExists = true;
               }
               else
               {
                  elemExists = elemf.exists();
               }
            }
            catch ( FileNotFoundException fnfe )
            {
               checkEx = fnfe;
            }

            // The element is invalid if its file is missing although the
            // state just refreshed from the buddy file says it is complete.
            if ( !elemExists
                  && refresh
                  && ( ( elemState != null
                  && elemState.getElementState() == 3 ) || ( buddyFileConts != null
                  && buddyFileConts.getState() == 3 ) ) )
            {
               // checkEx carries the FileNotFoundException as the cause only when a stream was
               // requested; otherwise it is null.
               invalidateElem = true;
               throw new EngineRuntimeException( checkEx, ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR,
                     null, ExceptionContext.CONTENT_CACHE_ELEMENT_FILE_MISSING, new Object[]
                     { objId, seqNo } );
            }

            if ( !elemExists )
            {
               logger.traceDetail( "Needs population because element file doesn't exist." );
               needsPopulation = true;
               // Without a refresh the complete state may be stale,
               // so assume a fresh population.
               if ( !refresh
                     && ( ( elemState != null && elemState.getElementState() == 3 )
                           || ( buddyFileConts != null && buddyFileConts.getState() == 3 ) ) )
               {
                  assumeFreshPopulation = true;
               }
            }
            // Ownership of the open stream passes to the caller; clearing tempElemStream stops the
            // finally block from closing it.
            elemStream = tempElemStream;
            tempElemStream = null;
            elementExists = elemExists;
            if ( buddyFileConts != null )
            {
               // Only a refreshed buddy file supplies the size; otherwise elementSize stays -1 and
               // deleteElement() falls back to its argument.
               elementSize = buddyFileConts.getElementSize();
            }
         }
      }
      finally
      {
         if ( invalidateElem )
         {
            // Runs before the resources below are closed and before any thrown exception leaves
            // the method.
            InvalidElementHandler.handleInvalidElement( cacheAreaGCDObj, physArea, objStoreId, objId, seqNo, retrievalName, assumedInvalidOwned );
         }

         // Close failures are only logged, so they cannot replace an exception already
         // propagating.
         Throwable t = null;
         if ( buddyRaf != null )
         {
            try
            {
               buddyRaf.close();
            }
            catch ( Throwable thr )
            {
               t = thr;
            }
            if ( t != null )
            {
               if ( logger.isWarnEnabled() )
               {
                  logger.warn( "Problem closing buddy file after failing to analyze cached element.  Obj " + objId + ", elem " + seqNo, t );
               }
            }
         }

         t = null;
         if ( tempElemStream != null )
         {
            try
            {
               tempElemStream.close();
            }
            catch ( Throwable thr )
            {
               t = thr;
            }
            if ( t != null )
            {
               if ( logger.isWarnEnabled() )
               {
                  logger.warn( "Problem closing element stream after failing to analyze cached element.  Obj " + objId + ", elem " + seqNo, t );
               }
            }
         }
      }
   }

   /**
    * Returns true when the two create dates differ by at most 1000 ms, or when either date is 0
    * and cannot be compared. Example: 5,000 against 5,800 differs by 800 and passes; 5,000 against
    * 6,200 differs by 1,200 and fails.
    */
   private boolean validateStateObjectCreateDateMillis( long stateObjCreateDateMillis )
   {
      // If the caller did not supply the object's create time then
      // we cannot verify the object's identity.
      if ( objCreateDateMillis == 0 )
      {
         if ( logger.isDetailTraceEnabled() )
         {
            logger.traceDetail( "The object create date is not available, cannot validate it with the buddy file.  Obj " + objId + ", elem " + seqNo );
         }
         return true;
      }

      // Without a stored create date the element can't be fully validated; accept it.
      if ( stateObjCreateDateMillis == 0 )
      {
         if ( logger.isDetailTraceEnabled() )
         {
            logger.traceDetail( "Create date does not exist in the buddy file so cannot fully validate element.  Obj " + objId + ", elem " + seqNo );
         }
         return true;
      }

      // Absolute difference, taken by branching so the result is never negative.
      long diff;
      if ( objCreateDateMillis > stateObjCreateDateMillis )
      {
         diff = objCreateDateMillis - stateObjCreateDateMillis;
      }
      else
      {
         diff = stateObjCreateDateMillis - objCreateDateMillis;
      }
      return diff <= 1000;
   }
}
