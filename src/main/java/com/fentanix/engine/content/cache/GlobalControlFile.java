package com.fentanix.engine.content.cache;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.IOException;

/**
 * The global control file, which is manipulated by GlobalOperationWorker
 * threads.
 * 
 */
final class GlobalControlFile extends ControlFile
{
  //////////////////////////////////////////////////////////////////////////////
  // Static Variables
  //////////////////////////////////////////////////////////////////////////////

  private static final Logger logger =
    Logger.getLogger( GlobalControlFile.class, SubSystem.ContentCache );

  /**
   * Layout version of the custom fields. validateLoadedVersion accepts only this exact value, so a
   * file written with any other version is rejected on load. Bump it whenever fields are added,
   * removed or reordered.
   */
  static final short VERSION = 100;

  /**
   * Operation codes are stored on disk as an int. isValidOperationType must list every constant
   * here; a code missing from it is refused by setOperationType and reset to OPTYPE_NONE on load.
   */
  static final int OPTYPE_NONE   = 0;
  static final int OPTYPE_PRUNE  = 1;
  static final int OPTYPE_CLEAR  = 2;
  static final int OPTYPE_SWEEP  = 3;
  static final int OPTYPE_CREATE = 4;

  /**
   * Fixed on-disk width of the area id field, taken from the byte length of Id.ZERO_ID. Load reads
   * exactly this many bytes, so every saved id must have the same length.
   */
  private static final int GUID_BYTE_LEN = Id.ZERO_ID.getBytes().length;

  //////////////////////////////////////////////////////////////////////////////
  // Instance Variables
  //////////////////////////////////////////////////////////////////////////////

  // Fields contributed by this subclass
  //////////////////////////////////////////////////////////////////////////////

  // The current operation type:
  //   0 = no operation (ignored)
  //   1 = run prune
  //   2 = run clear
  //   3 = run sweep
  //   4 = create an area
  private int opType;

  // The time of the last prune or sweep operation.
  private long period;

  // Whether there is a live operation at hand.
  private boolean opOwned;

  // The id of the area in question.
  private Id areaId;

  // The epoch this collection needs to be for the operation to proceed.
  private long areaEpoch;

  // Indicates if the LRU lists of areas are up-to-date.
  private boolean pruneLRUListsAvail;

  // The last time the initial prune took place.
  private long lastInitialPrune;

  // Number of elements to prune in next granular SQL operation.
  private long granularElementsToPrune;

  // Size of file (bytes) to prune in next granular SQL operation.
  private long granularSizeToPrune;

  // The time of the last sweep.
  private long sweepPeriod;

  // Whether the initial delay has completed.
  private boolean sweepInitialDelayComplete;

  // Whether the clear job is complete on the inbound directory.
  private boolean clearInboundDirComplete;

  // Whether the clear job is complete on expired files in the inbound
  // directory.
  private boolean clearInboundDirPhaseOneComplete;

  // The cycle number of the clear operation on the inbound directory.
  private int clearInboundDirCycleNumber;

  // Whether the clear job is complete on the outbound directory.
  private boolean clearOutboundDirComplete;

  // Whether the clear job is complete on expired files in the outbound
  // directory.
  private boolean clearOutboundDirPhaseOneComplete;

  // The cycle number of the clear operation on the outbound directory.
  private int clearOutboundDirCycleNumber;

  //////////////////////////////////////////////////////////////////////////////
  // Constructors
  //////////////////////////////////////////////////////////////////////////////

  GlobalControlFile()
  {
    // A fresh control file starts with OPTYPE_CREATE rather than OPTYPE_NONE, with period and
    // lastInitialPrune set to the current time.
    commonInit();
  }

  // Other Methods
  //////////////////////////////////////////////////////////////////////////////

  /**
   * Copies all field values considered part of the log record data from the
   * source to this instance.
   * 
   * @param that Source instance data.
   */
  void copy(GlobalControlFile that)
  {
    // The base class fields are copied first. Any field added to this class must also be added
    // here, and to loadCustomFields, saveCustomFields, accumulateCustomChecksumFields and
    // commonInit, or the copy will silently drop it.
    super.copyControlFile(that);
    this.opType = that.opType;
    this.period = that.period;
    this.opOwned = that.opOwned;
    // The Id reference is shared with the source rather than duplicated.
    this.areaId = that.areaId;
    this.areaEpoch = that.areaEpoch;
    this.pruneLRUListsAvail = that.pruneLRUListsAvail;
    this.lastInitialPrune = that.lastInitialPrune;
    this.granularElementsToPrune = that.granularElementsToPrune;
    this.granularSizeToPrune = that.granularSizeToPrune;
    this.sweepPeriod = that.sweepPeriod;
    this.sweepInitialDelayComplete = that.sweepInitialDelayComplete;
    this.clearInboundDirComplete = that.clearInboundDirComplete;
    this.clearInboundDirPhaseOneComplete = that.clearInboundDirPhaseOneComplete;
    this.clearInboundDirCycleNumber = that.clearInboundDirCycleNumber;
    this.clearOutboundDirComplete = that.clearOutboundDirComplete;
    this.clearOutboundDirPhaseOneComplete = that.clearOutboundDirPhaseOneComplete;
    this.clearOutboundDirCycleNumber = that.clearOutboundDirCycleNumber;
  }

  // opType //////////////////////////////////////////////////////////////////

  /**
   * Sets the current operation type:
   * 
   * <pre>
   *   0 = no operation (ignored)
   *   1 = run prune
   *   2 = run clear
   *   3 = run sweep
   *   4 = create an area
   * </pre>
   * 
   * @param opType The operation type.
   */
  void setOperationType(int opType)
  {
    // An unknown code throws before assignment, so the stored type and the modified state stay
    // unchanged.
    if (!isValidOperationType(opType))
      throw new IllegalArgumentException();
    this.opType = opType;
    // Every setter ends with modified(); new setters should follow the same pattern.
    modified();
  }

  /**
   * @return The operation type.
   * @see #setOperationType(int)
   */
  int getOperationType()
  {
    return this.opType;
  }

  // period //////////////////////////////////////////////////////////////////

  /**
   * Sets the time of the last prune or sweep operation.
   * 
   * @param period The time of the last operation.
   */
  void setPeriod(long period)
  {
    this.period = period;
    modified();
  }

  /**
   * @return The time of the last prune or sweep operation.
   * @see #setPeriod(long)
   */
  long getPeriod()
  {
    return this.period;
  }

  // opOwned /////////////////////////////////////////////////////////////////

  /**
   * Sets whether a global operation is at hand.
   * 
   * @param owned <code>true</code> indicates that there is a live operation;
   *          <code>false</code> indicates the contrary.
   */
  void setOperationOwned(boolean owned)
  {
    this.opOwned = owned;
    modified();
  }

  /**
   * @return Whether a global operation is at hand.
   * @see #setOperationOwned(boolean)
   */
  boolean isOperationOwned()
  {
    return this.opOwned;
  }

  // areaId //////////////////////////////////////////////////////////////////

  /**
   * Sets the id of the area in question.
   * 
   * @param areaId The area id.
   */
  void setAreaId(Id areaId)
  {
    this.areaId = areaId;
    modified();
  }

  /**
   * @return The area id.
   * @see #setAreaId(Id)
   */
  Id getAreaId()
  {
    return this.areaId;
  }

  // areaEpoch ///////////////////////////////////////////////////////////////

  /**
   * Sets the epoch this collection needs to be for the operation to proceed.
   * 
   * @param epoch The epoch of the area.
   */
  void setAreaEpoch(long epoch)
  {
    this.areaEpoch = epoch;
    modified();
  }

  /**
   * @return The epoch of the area.
   * @see #setAreaEpoch(long)
   */
  long getAreaEpoch()
  {
    return this.areaEpoch;
  }

  // pruneLRUListsAvail //////////////////////////////////////////////////////

  /**
   * Sets whether the LRU lists of areas are up-to-date.
   * 
   * @param avail <code>true</code> indicates that they are up-to-date, while
   *          <code>false</code> indicates the contrary.
   */
  void setPruneLRUListsAvailable(boolean avail)
  {
    this.pruneLRUListsAvail = avail;
    modified();
  }

  /**
   * @return Whether the LRU lists of areas are up-to-date.
   * @see #setPruneLRUListsAvailable(boolean)
   */
  boolean isPruneLRUListsAvailable()
  {
    return this.pruneLRUListsAvail;
  }

  // lastInitialPrune ////////////////////////////////////////////////////////

  /**
   * Sets the time set when the area is entered into prune.
   * 
   * @param lastInitialPrune The timestamp.
   */
  void setLastInitialPrune(long lastInitialPrune)
  {
    this.lastInitialPrune = lastInitialPrune;
    modified();
  }

  /**
   * @return The time set when the area is entered into prune.
   * @see #setLastInitialPrune(long)
   */
  long getLastInitialPrune()
  {
    return this.lastInitialPrune;
  }

  // granularElementsToPrune /////////////////////////////////////////////////

  /**
   * Sets the number of elements to prune in next granular SQL operation.
   * 
   * @param elems The number of elements to prune.
   */
  void setGranularElementsToPrune(long elems)
  {
    this.granularElementsToPrune = elems;
    modified();
  }

  /**
   * @return The number of elements to prune in next granular SQL operation.
   * @see #setGranularElementsToPrune(long)
   */
  long getGranularElementsToPrune()
  {
    return this.granularElementsToPrune;
  }

  // granularSizeToPrune /////////////////////////////////////////////////////

  /**
   * Sets the size (bytes) to prune in next granular SQL operation.
   * 
   * @param size The number of bytes to prune.
   */
  void setGranularSizeToPrune(long size)
  {
    this.granularSizeToPrune = size;
    modified();
  }

  /**
   * @return The size of file (bytes) to prune in next granular SQL operation.
   * @see #setGranularSizeToPrune(long)
   */
  long getGranularSizeToPrune()
  {
    return this.granularSizeToPrune;
  }

  // sweepPeriod /////////////////////////////////////////////////////////////

  /**
   * Sets the time of the last sweep operation.
   * 
   * @param sweepPeriod The timestamp.
   */
  void setSweepPeriod(long sweepPeriod)
  {
    this.sweepPeriod = sweepPeriod;
    modified();
  }

  /**
   * @return The time of the last sweep operation.
   * @see #setSweepPeriod(long)
   */
  long getSweepPeriod()
  {
    return this.sweepPeriod;
  }

  // Methods related to sweep operations /////////////////////////////////////

  /**
   * Sets whether the initial delay has completed.
   * 
   * @param sweepInitialDelayComplete <code>true</code> if initial delay was
   *          completed.
   */
  void setSweepInitialDelayComplete(boolean sweepInitialDelayComplete)
  {
    this.sweepInitialDelayComplete = sweepInitialDelayComplete;
    modified();
  }

  /**
   * @return Whether the initial delay has completed.
   * @see #setSweepInitialDelayComplete(boolean)
   */
  boolean isSweepInitialDelayComplete()
  {
    return this.sweepInitialDelayComplete;
  }

  // Methods related to the clear operations /////////////////////////////////

  /**
   * Records whether the clear job is complete on the inbound directory.
   * 
   * @param clearInboundDirComplete <code>true</code> if the job is complete.
   */
  void setClearInboundDirComplete(boolean clearInboundDirComplete)
  {
    this.clearInboundDirComplete = clearInboundDirComplete;
    modified();
  }

  /**
   * @return Whether the clear job is complete on the inbound directory.
   * @see #setClearInboundDirComplete(boolean)
   */
  boolean isClearInboundDirComplete()
  {
    return this.clearInboundDirComplete;
  }

  /**
   * Records whether the clear job is complete on expired files in the inbound
   * directory.
   * 
   * @param clearInboundDirPhaseOneComplete <code>true</code> if the job is
   *          complete.
   */
  void setClearInboundDirPhaseOneComplete(
    boolean clearInboundDirPhaseOneComplete)
  {
    this.clearInboundDirPhaseOneComplete = clearInboundDirPhaseOneComplete;
    modified();
  }

  /**
   * @return Whether the clear job is complete on expired files in the inbound
   *         directory.
   * @see #setClearInboundDirPhaseOneComplete(boolean)
   */
  boolean isClearInboundDirPhaseOneComplete()
  {
    return this.clearInboundDirPhaseOneComplete;
  }

  /**
   * Records the cycle number of the clear operation on the inbound directory.
   * 
   * @param clearInboundDirCycleNumber The cycle number.
   */
  void setClearInboundDirCycleNumber(int clearInboundDirCycleNumber)
  {
    this.clearInboundDirCycleNumber = clearInboundDirCycleNumber;
    modified();
  }

  /**
   * @return The cycle number of the clear operation on the inbound directory.
   * @see #setClearInboundDirCycleNumber(int)
   */
  int getClearInboundDirCycleNumber()
  {
    return this.clearInboundDirCycleNumber;
  }

  /**
   * Records whether the clear job is complete on the outbound directory.
   * 
   * @param clearOutboundDirComplete <code>true</code> if the job is complete.
   */
  void setClearOutboundDirComplete(boolean clearOutboundDirComplete)
  {
    this.clearOutboundDirComplete = clearOutboundDirComplete;
    modified();
  }

  /**
   * @return Whether the clear job is complete on the outbound directory.
   * @see #setClearOutboundDirComplete(boolean)
   */
  boolean isClearOutboundDirComplete()
  {
    return this.clearOutboundDirComplete;
  }

  /**
   * Records whether the clear job is complete on expired files in the outbound
   * directory.
   * 
   * @param clearOutboundDirPhaseOneComplete <code>true</code> if the job is
   *          complete.
   */
  void setClearOutboundDirPhaseOneComplete(
    boolean clearOutboundDirPhaseOneComplete)
  {
    this.clearOutboundDirPhaseOneComplete = clearOutboundDirPhaseOneComplete;
    modified();
  }

  /**
   * @return Whether the clear job is complete on expired files in the outbound
   *         directory.
   * @see #setClearOutboundDirPhaseOneComplete(boolean)
   */
  boolean isClearOutboundDirPhaseOneComplete()
  {
    return this.clearOutboundDirPhaseOneComplete;
  }

  /**
   * Records the cycle number of the clear operation on the outbound directory.
   * 
   * @param clearOutboundDirCycleNumber The cycle number.
   */
  void setClearOutboundDirCycleNumber(int clearOutboundDirCycleNumber)
  {
    this.clearOutboundDirCycleNumber = clearOutboundDirCycleNumber;
    modified();
  }

  /**
   * @return The cycle number of the clear operation on the outbound directory.
   * @see #setClearOutboundDirCycleNumber(int)
   */
  int getClearOutboundDirCycleNumber()
  {
    return this.clearOutboundDirCycleNumber;
  }

  // Abstract Method Implementations
  //////////////////////////////////////////////////////////////////////////////

  /**
   * Obtains the logger. This provides support for common control file methods
   * in the abstract class.
   * 
   * @return The logger
   */
  protected Logger getLogger()
  {
    return logger;
  }

  /**
   * Loads the custom fields from the control file. This provides support for
   * common control file methods in the abstract class.
   * 
   * @throws IOException If a serious I/O error occurs.
   */
  protected void loadCustomFields()
    throws IOException
  {
    // Fields are positional with no tags. The read order here must match saveCustomFields and
    // accumulateCustomChecksumFields exactly, or every later field is misread.
    this.opType = readFieldInt();
    this.period = readFieldLong();
    this.opOwned = readFieldBoolean();
    // The id is read as a raw block of GUID_BYTE_LEN bytes.
    byte[] areaIdBytes = new byte[GUID_BYTE_LEN];
    readFieldBytes( areaIdBytes );
    this.areaId = new Id( areaIdBytes );
    // A stored Id.ZERO_ID means "no area", because saveCustomFields writes ZERO_ID for a null id.
    // An area whose id equals ZERO_ID would therefore load back as null.
    if ( this.areaId.equals( Id.ZERO_ID ) )
      this.areaId = null;
    this.areaEpoch = readFieldLong();
    this.pruneLRUListsAvail = readFieldBoolean();
    this.lastInitialPrune = readFieldLong();
    this.granularElementsToPrune = readFieldLong();
    this.granularSizeToPrune = readFieldLong();
    this.sweepPeriod = readFieldLong();
    this.sweepInitialDelayComplete = readFieldBoolean();
    this.clearInboundDirComplete = readFieldBoolean();
    this.clearInboundDirPhaseOneComplete = readFieldBoolean();
    this.clearInboundDirCycleNumber = readFieldInt();
    this.clearOutboundDirComplete = readFieldBoolean();
    this.clearOutboundDirPhaseOneComplete = readFieldBoolean();
    this.clearOutboundDirCycleNumber = readFieldInt();
  }

  /**
   * Validate that the loaded version is supported. This can obviously be
   * overriden should multiple versions need to be supported. This provides
   * support for common control file methods in the abstract class.
   * 
   * @param ver The loaded version.
   * @return Whether the version is supported.
   */
  protected boolean validateLoadedVersion( int ver )
  {
    // Only an exact match is accepted. For example, a file with version 99 or 101 is reported
    // unsupported, and there is no migration path.
    return ( ver == VERSION );
  }

  /** @return The current version. Drives storage as well as validation. */
  protected short getCurrentVersion()
  {
    return VERSION;
  }

  /**
   * Validate the loaded fields, and initialize subclass fields if necessary.
   * 
   * @return Whether the loaded values are valid.
   */
  protected boolean validateLoadedCustomFields()
  {
    // Only the operation type is checked. An unknown code is replaced with OPTYPE_NONE and the
    // load is reported invalid; all other fields are accepted as read.
    boolean valid = true;
    if ( !isValidOperationType( this.opType ) )
    {
      valid = false;
      this.opType = OPTYPE_NONE;
    }
    return valid;
  }

  /**
   * Save all custom fields of the control file to the file. This provides
   * support for common control file methods in the abstract class.
   * 
   * @throws IOException If an unexpected error occurs.
   */
  protected void saveCustomFields()
    throws IOException
  {
    // The trace string is built only when detail tracing is on, which avoids the concatenation
    // cost on every save.
    if ( logger.isDetailTraceEnabled() )
      logger.traceDetail( "Saving global control file: " + "timestamp="
          + getTimestamp() + "; opType=" + this.opType + "; period="
          + this.period + "; opOwned=" + this.opOwned + "; areaId="
          + this.areaId + "; areaEpoch=" + this.areaEpoch
          + "; pruneLRUListsAvail=" + this.pruneLRUListsAvail
          + "; granular{ElementsToPrune,SizeToPrune}={"
          + this.granularElementsToPrune + "," + this.granularSizeToPrune + "}"
          + "; sweep{Period,InitialDelayComplete}={" + this.sweepPeriod + ","
          + this.sweepInitialDelayComplete + "}"
          + "; clearInboundDir{Complete,PhaseOneComplete,CycleNumber}={"
          + this.clearInboundDirComplete + ","
          + this.clearInboundDirPhaseOneComplete + ","
          + this.clearInboundDirCycleNumber + "}"
          + "; clearOutboundDir{Complete,PhaseOneComplete,CycleNumber}={"
          + this.clearOutboundDirComplete + ","
          + this.clearOutboundDirPhaseOneComplete + ","
          + this.clearOutboundDirCycleNumber + "}" );
    // The write order must stay identical to the read order in loadCustomFields and to the
    // checksum order.
    writeFieldInt( this.opType );
    writeFieldLong( this.period );
    writeFieldBoolean( this.opOwned );
    byte[] areaIdBytes;
    // A null id is written as ZERO_ID so the field always occupies GUID_BYTE_LEN bytes and reads
    // back as null.
    if ( this.areaId != null )
      areaIdBytes = this.areaId.getBytes();
    else
      areaIdBytes = Id.ZERO_ID.getBytes();
    writeFieldBytes( areaIdBytes );
    writeFieldLong( this.areaEpoch );
    writeFieldBoolean( this.pruneLRUListsAvail );
    writeFieldLong( this.lastInitialPrune );
    writeFieldLong( this.granularElementsToPrune );
    writeFieldLong( this.granularSizeToPrune );
    writeFieldLong( this.sweepPeriod );
    writeFieldBoolean( this.sweepInitialDelayComplete );
    writeFieldBoolean( this.clearInboundDirComplete );
    writeFieldBoolean( this.clearInboundDirPhaseOneComplete );
    writeFieldInt( this.clearInboundDirCycleNumber );
    writeFieldBoolean( this.clearOutboundDirComplete );
    writeFieldBoolean( this.clearOutboundDirPhaseOneComplete );
    writeFieldInt( this.clearOutboundDirCycleNumber );
  }

  /**
   * Accumulate checksum of all custom fields of the control file. This provides
   * support for common control file methods in the abstract class.
   */
  protected void accumulateCustomChecksumFields()
  {
    // The checksum covers the same fields in the same order as saveCustomFields. Reordering one
    // without the other changes the checksum of identical data.
    accumChecksumInt( this.opType );
    accumChecksumLong( this.period );
    accumChecksumBoolean( this.opOwned );
    // This uses the same null-to-ZERO_ID substitution as saveCustomFields, so a record saved with
    // a null area produces the same checksum when it is reloaded.
    Id calcAreaId = ( areaId != null ) ? areaId : Id.ZERO_ID;
    accumChecksumBytes( calcAreaId.getBytes() );
    accumChecksumLong( this.areaEpoch );
    accumChecksumBoolean( this.pruneLRUListsAvail );
    accumChecksumLong( this.lastInitialPrune );
    accumChecksumLong( this.granularElementsToPrune );
    accumChecksumLong( this.granularSizeToPrune );
    accumChecksumLong( this.sweepPeriod );
    accumChecksumBoolean( this.sweepInitialDelayComplete );
    accumChecksumBoolean( this.clearInboundDirComplete );
    accumChecksumBoolean( this.clearInboundDirPhaseOneComplete );
    accumChecksumInt( this.clearInboundDirCycleNumber );
    accumChecksumBoolean( this.clearOutboundDirComplete );
    accumChecksumBoolean( this.clearOutboundDirPhaseOneComplete );
    accumChecksumInt( this.clearOutboundDirCycleNumber );
  }

  /**
   * Reset all fields, including those of this subclass, to their default
   * values.
   */
  protected void resetFields()
  {
    // The base fields are reset before this class's defaults are applied.
    super.resetFields();
    commonInit();
  }

  /** Common field initialization for guard against redundancy. */
  private void commonInit()
  {
    // The reset default is OPTYPE_CREATE, not OPTYPE_NONE, so a reset file asks for area creation.
    this.opType = OPTYPE_CREATE;
    // period and lastInitialPrune start at the current time, while sweepPeriod starts at 0.
    this.period = System.currentTimeMillis();
    this.opOwned = false;
    this.areaId = null;
    this.areaEpoch = -1;
    this.pruneLRUListsAvail = false;
    this.lastInitialPrune = System.currentTimeMillis();
    this.granularElementsToPrune = 0;
    this.granularSizeToPrune = 0;
    this.sweepPeriod = 0;
    this.sweepInitialDelayComplete = false;
    this.clearInboundDirComplete = false;
    this.clearInboundDirPhaseOneComplete = false;
    this.clearInboundDirCycleNumber = 0;
    this.clearOutboundDirComplete = false;
    this.clearOutboundDirPhaseOneComplete = false;
    this.clearOutboundDirCycleNumber = 0;
  }

  /**
   * Prepares to update the control file, executed before save.
   */
  protected void prepareSave()
  {
    super.prepareSave();
    // we don't need to do anything here
  }

  // Private Methods
  //////////////////////////////////////////////////////////////////////////////

  /** Validates the specified operation type */
  private boolean isValidOperationType( int chkOpType )
  {
    // This must name every OPTYPE_ constant, because the setter and validateLoadedCustomFields
    // both rely on it.
    boolean valid = chkOpType == OPTYPE_NONE || chkOpType == OPTYPE_PRUNE
      || chkOpType == OPTYPE_CLEAR || chkOpType == OPTYPE_SWEEP
      || chkOpType == OPTYPE_CREATE;
    return valid;
  }
}
