package com.fentanix.engine.persist;

import com.fentanix.api.admin.CMODFixedContentDevice;
import com.fentanix.api.admin.FixedContentDevice;
import com.fentanix.api.admin.FixedStorageArea;
import com.fentanix.api.admin.IICEFixedContentDevice;
import com.fentanix.api.admin.IMFixedContentDevice;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.constants.RetentionConstants;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.AnnotationImpl;
import com.fentanix.apiimpl.core.CustomObjectImpl;
import com.fentanix.apiimpl.core.DocumentImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.FolderImpl;
import com.fentanix.apiimpl.core.StorageAreaImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.BaseContentArea;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.util.Logger;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * This class manages document retention constraint enforcement.
 */

public class RetentionHelper {

  private static final Logger logger = Logger.getLogger(RetentionHelper.class, SubSystem.Engine);

  private static final String cmRetentionDateName = "CmRetentionDate";
  private static final String cmRetentionModeName = "CmDeviceRetentionMode";

  // Some private property names that are used as indicators
  private static final String allowSetRetentionPeriod = "@ALLOW_SET_RETENTION_PERIOD";
  /**
   * Marker set by the upgrader call and consumed by the next validation of the same object.
   */
  private static final String upgradeProcessing = "@UPGRADE_PROCESSING";

  // Internal enumeration values for retention mode:
  private static final int retentionModeNotAlignedAsInt = 0;
  private static final int retentionModeAlignedAsInt = 1;

  // Setting this configuration option allows masking of the
  // CmRetentionDate property for users without modify retention rights
  private static boolean suppressIfNoModifyAccess = ConfigValueLookup.getValueAsBoolean(
      "Retention.SuppressIfNoModifyAccess", false);

  // Return codes for processing by EngineObject
  public static final int RETENTION_DISABLED = 1;
  public static final int VALUE_EXPLICITLY_SET = 2;
  public static final int DEFAULT_NOT_DEFINED = 3;
  public static final int DEFAULT_APPLIED = 4;

  public static final String LEGACY_RETENTION_DATE = "@LEGACY.RETENTION.DATE";
  public static final String DEFAULTED_RETENTION_DATE = "@DEFAULTED.RETENTION.DATE";

  /**
   * This method checks whether to mask CmRetentionDate for a user lacking
   * modify retention rights
   * 
   * @param hasModifyRetentionRight input indicator of modify retention rights
   * @return true, if CmRetentionDate should be suppresed
   */
  public static boolean suppressCmRetentionDate(boolean hasModifyRetentionRight) {
    // The setting is read once at class load, so a change takes effect only after a restart.
    if (!hasModifyRetentionRight && suppressIfNoModifyAccess) {
      // suppression is configured, mask the property for this user
      if (logger.isDetailTraceEnabled()) {
        logger.traceDetail("suppress CmRetentionDate for user w/o modify retention rights");
      }
      return true;
    }
    return false;
  }

  public static String getCmRetentionDateName() {
    return cmRetentionDateName;
  }

  public static String getCmRetentionModeName() {
    return cmRetentionModeName;
  }

  public static int getLegacyRetentionModeAsInt() {
    // Database and file retention is never supported, so this always returns the not-aligned value
    // 0.
    if (isDatabaseFileRetentionSupported()) {
      return retentionModeAlignedAsInt;
    } else {
      return retentionModeNotAlignedAsInt;
    }
  }

  /**
   * Database and file retention is not supported.
   * 
   * @return boolean specifying support for database/file retention
   */
  public static boolean isDatabaseFileRetentionSupported() {

    return false;
  }

  /*
   * Return the indication of rights for retention date modification, always
   * true
   */
  public static boolean validRetentionLicense(Id objectStoreId) {
    return true;
  }

  /*
   * Check for permanent date indication by comparing with special value
   */
  public static boolean isPermanentDate(Date d) {
    if (d != null) {
      // Millisecond values are compared rather than identity, so any Date with the same time
      // matches. Null is never permanent.
      if (RetentionConstants.PERMANENT.getTime() == d.getTime()) {
        return true;
      }
    }
    return false;
  }

  /*
   * Check for indefinite date indication by comparing with special value
   */
  public static boolean isIndefiniteDate(Date d) {
    if (d != null) {
      if (RetentionConstants.INDEFINITE.getTime() == d.getTime()) {
        return true;
      }
    }
    return false;
  }

  /*
   * Check for no minimum date indication (null)
   */
  public static boolean isNoMinimumDate(Date d) {
    // Only null means no minimum.
    if (d == null) {
      return true;
    }
    return false;
  }

  /**
   * Enforces that a stored retention date can only be kept or extended. A thread-level reduction
   * override skips every ordering rule. Otherwise a null stored date accepts anything, a permanent
   * new date is always accepted, and a null new date is rejected over any non-null stored date. An
   * indefinite new date passes only over an indefinite stored date. A concrete new date must not
   * precede a concrete stored one, and is accepted over an indefinite stored date after the clock
   * check.
   */
  public static void validateNewRetentionDate(Date oldDate, Date newDate, Id objectStoreId, EngineObjectImpl engineObject) {

    Id objectId = engineObject.getObjectId();

    if (logger.isDetailTraceEnabled()) {
      logger.traceDetail("validateNewRetentionDate, oldValue=" + oldDate + ", newValue=" + newDate + ", objectStoreId="
          + objectStoreId + ", objectId=" + objectId + ", current time=" +
          String.valueOf(new Date(System.currentTimeMillis())));
    }

    // check for admin override temporarily granted at the thread level
    if (CallState.getCallContext().getRetentionReductionAllowed()) {
      if (logger.isDetailTraceEnabled()) {
        logger.traceDetail("CallState RetentionReductionAllowed is enabled");
      }

      // only a concrete date requires the clock check
      if ((newDate == null) || (isNoMinimumDate(newDate))) {
        // no op
      }
      else if ((isPermanentDate(newDate)) || (isIndefiniteDate(newDate))) {
        // no op
      }
      else {
        // Only a concrete date depends on the current time, so null, permanent and indefinite
        // values skip the clock skew check.
        validateRetentionClock(objectStoreId);
      }
      // Returning here bypasses every reduction check below, so under the override a date may be
      // shortened or cleared.
      return;
    }

    // current stored date is NoMinimum, allow any date
    if (isNoMinimumDate(oldDate)) {
      // validate clock and return
      validateRetentionClock(objectStoreId);
    }
    // new date is permanent, always OK
    else if (isPermanentDate(newDate)) {
      // A permanent date is accepted over any stored date, with no clock check.
      return;
    }
    // null is the equivalent of setting to No Minimum
    else if (isNoMinimumDate(newDate)) {
      if (isNoMinimumDate(oldDate)) {
        // nothing to do
        return;
      }
      else if (newDate != null) {
        if (isIndefiniteDate(oldDate)) {
          if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("new retention date is No Minimum, change from indefinite is allowed");
          }
          return;
        }
      }

      // Reached when the new date is null and the stored date is not, so clearing a set date is a
      // violation.
      logger.error("New retention date value is null, previous value must also be null");

      throw new EngineRuntimeException(
          ExceptionCode.PERSIST_RETENTION_CONSTRAINT_VIOLATED,
          null,
          ExceptionContext.PERSIST_RETENTION_CONSTRAINT_NULL,
          new Object[] { newDate, oldDate, objectId });
    }
    // new date is indefinite, pass if old date is no minimum or indefinite
    else if (isIndefiniteDate(newDate)) {
      // The first branch already accepted any date over a null stored date, so here an indefinite
      // new date passes only over an indefinite stored date.
      if (!(isNoMinimumDate(oldDate) || isIndefiniteDate(oldDate))) {
        logger.error("New retention date value is indefinte, previous value must be null or indefinte");

        throw new EngineRuntimeException(
            ExceptionCode.PERSIST_RETENTION_CONSTRAINT_VIOLATED,
            null,
            ExceptionContext.PERSIST_RETENTION_CONSTRAINT_INDEFINITE,
            new Object[] { newDate, oldDate, objectId });
      }
    }
    else {
      // validate clock
      validateRetentionClock(objectStoreId);

      // for concrete old dates, it is an error to reduce the date
      if ((!isNoMinimumDate(oldDate)) && (!isIndefiniteDate(oldDate))) {
        // Date.after is strict, so an unchanged concrete date passes. An earlier time fails, even
        // by one millisecond.
        if (oldDate.after(newDate)) {
          logger.error("New retention date is earlier than the previous value (" + newDate + " vs " + oldDate + ")");

          throw new EngineRuntimeException(
              ExceptionCode.PERSIST_RETENTION_CONSTRAINT_VIOLATED,
              null,
              ExceptionContext.PERSIST_RETENTION_CONSTRAINT_GT,
              new Object[] { newDate, oldDate, objectId });
        }
      }
    }

  }

  /**
   * Check specifically for APIImpl Document
   */
  public static boolean isDocumentObject(EngineObjectImpl engineObject) {
    if (logger.isDetailTraceEnabled()) {
      logger.traceDetail("isDocumentObject, className=" + engineObject.getClassName());
    }

    if (engineObject instanceof DocumentImpl) {
      return true;
    }
    return false;
  }

  /**
   * Check for objects that are protected or prevent protection, filtering out
   * classes not recognized as supporting CmRetentionDate property.
   */
  public static boolean isSupportedObject(EngineObjectImpl engineObject, boolean includeDocument) {
    if (logger.isDetailTraceEnabled()) {
      logger.traceDetail("isSupportedObject, className=" + engineObject.getClassName());
    }

    // Supported base object types:
    if (engineObject instanceof FolderImpl) {
      return true;
    }
    if (engineObject instanceof CustomObjectImpl) {
      return true;
    }
    if (engineObject instanceof AnnotationImpl) {
      return true;
    }
    // Document is supported, if requested:
    if (includeDocument) {
      // Documents count only when includeDocument is true. Types other than folder, custom object,
      // annotation and document are unsupported.
      if (engineObject instanceof DocumentImpl) {
        return true;
      }
    }
    return false;
  }

  /**
   * Return whether the property is a member of the cache, in terms of state or
   * dirty
   */
  public static boolean isRetentionDateExplicitlySet(EngineObjectImpl engineObject) {
    // A NO_VALUE state that is not dirty counts as unset, so a class default can still be applied.
    // A property absent from the cache also counts as unset.
    Property property = engineObject.getProperty(cmRetentionDateName);

    if (property != null) {
      PropertyState state = property.getState();

      if (state.equals(PropertyState.VALUE)) {
        return true;
      }
      else if (state.equals(PropertyState.NO_VALUE) && property.isDirty()) {
        // This indicates that a null value was set on the property
        return true;
      }
    }
    else if (logger.isDetailTraceEnabled()) {
      logger.traceDetail("isRetentionDateExplicitlySet, property not in cache=not set");
    }
    return false;
  }

  public static boolean isStrictMode(BaseContentArea area) {
    int retentionMode = area.getRetentionMode();

    return isStrictMode(retentionMode);
  }

  public static boolean isStrictMode(int retentionMode) {
    // Only the aligned mode 1 is strict.
    if (retentionMode == retentionModeAlignedAsInt) {
      return true;
    }
    return false;
  }

  /**
   * @param mode, the retention mode inquired from a fixed area
   * @return retention period special value corresponding to specified mode
   */
  public static long retentionModeToPeriod(int mode) {

    // 0 maps to -501 and 1 to -502. Any other mode throws E_UNEXPECTED.
    if (mode == retentionModeNotAlignedAsInt) {
      return -501L;
    }
    else if (mode == retentionModeAlignedAsInt) {
      return -502L;
    }
    else {
      // shouldn't happen, software error:
      throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED, "Internal error, unsupported RetentionMode:" + mode);
    }
  }

  /**
   * @param retentionPeriod
   * @return false if retentionPeriod is one of the special values -101 or -102
   */
  public static boolean isValidRetentionPeriod(long retentionPeriod) {

    // Only -101 and -102 are rejected. Any other value, including other negatives, is valid here.
    if ((retentionPeriod != -102L) && (retentionPeriod != -101L)) {
      return true;
    }
    return false;
  }

  /**
   * Validate that the deletion of an object is allowed, based on the
   * CmRetentionDate property
   * 
   * @param engineObject
   * @param objectStoreId
   */
  public static void validateDeletion(EngineObjectImpl engineObject, Id objectStoreId) {
    Date retentionTime;

    if (logger.isDetailTraceEnabled()) {
      logger.traceDetail("validateDeletion, objectId=" + engineObject.getObjectId() + ", objectStoreId="
          + objectStoreId);
    }

    if (engineObject instanceof DocumentImpl) {
      if (engineObject.isReservation()) {
        // document reserve objects allow delete, ignoring retention date
        if (logger.isDetailTraceEnabled()) {
          logger.traceDetail("processing Document object in the reservation state, retention date doesn't prevent deletion");
        }
        return;
      }
    }

    // Check retention date, if any
    Property prop = engineObject.getProperty(cmRetentionDateName);
    // An absent property differs from a null value: absence blocks deletion, null allows it.
    if (prop == null) {
      // The retention date property does not exist on the object, prevent
      // the delete.
      logger.error("The retention date property doesn't exist on the object (" +
          engineObject.getObjectId() + "), delete is prevented");
      throw new EngineRuntimeException(ExceptionCode.PERSIST_RETENTION_DELETE_PREVENTED, null,
          ExceptionContext.PERSIST_RETENTION_DELETE, new Object[] { "missing value", engineObject.getObjectId() });
    }

    // Allow deletion if the date is set to null at this point
    retentionTime = prop.getDateTimeValue();
    if (retentionTime == null) {
      return;
    }

    // Prevent deletion if the retention time is permanent or indefinite
    if (retentionTime.equals(RetentionConstants.PERMANENT)) {
      logger.error("The retention date is permanent, delete is prevented");

      if (engineObject instanceof DocumentImpl) {
        throw new EngineRuntimeException(
            ExceptionCode.CONTENT_CA_DELETE_FAILED_RETENTION_CHECK,
            new Object[] { new Date(), retentionTime });
      }
      else {
        throw new EngineRuntimeException(ExceptionCode.PERSIST_RETENTION_DELETE_PREVENTED, null,
            ExceptionContext.PERSIST_RETENTION_DELETE, new Object[] { retentionTime, engineObject.getObjectId() });
      }
    }
    if (retentionTime.equals(RetentionConstants.INDEFINITE)) {
      logger.error("The retention date is indefinite, delete is prevented");

      if (engineObject instanceof DocumentImpl) {
        throw new EngineRuntimeException(
            ExceptionCode.CONTENT_CA_DELETE_FAILED_RETENTION_CHECK,
            new Object[] { new Date(), retentionTime });
      }
      else {
        throw new EngineRuntimeException(ExceptionCode.PERSIST_RETENTION_DELETE_PREVENTED, null,
            ExceptionContext.PERSIST_RETENTION_DELETE, new Object[] { retentionTime, engineObject.getObjectId() });
      }
    }

    // The retention clock is validated first, so a skewed clock throws before any date comparison.
    Date currentTime = getSystemTime(objectStoreId, 0L);

    // Allow deletion if and only if the retention time is strictly before
    // the current time
    if (currentTime.after(retentionTime)) {
      return;
    }

    logger.error("The retention date is in the future, delete is prevented (" + currentTime + " vs " + retentionTime
        + ")");

    if (engineObject instanceof DocumentImpl) {
      throw new EngineRuntimeException(
          ExceptionCode.CONTENT_CA_DELETE_FAILED_RETENTION_CHECK,
          new Object[] { new Date(), retentionTime });
    }
    else {
      throw new EngineRuntimeException(ExceptionCode.PERSIST_RETENTION_DELETE_PREVENTED, null,
          ExceptionContext.PERSIST_RETENTION_DELETE, new Object[] { retentionTime, engineObject.getObjectId() });
    }

  }

  /**
   * Apply default date from the class to the CmRetentionDate property of the
   * object
   * 
   * @param engineObject
   * @param classInfo
   * @param objectStoreId
   * @return int indicating the action taken (or not)
   */
  public static int setDefaultDateFromClass(EngineObjectImpl engineObject, ClassInfo classInfo, Id objectStoreId) {
    return _setDefaultDateFromClass(engineObject, classInfo, objectStoreId, true);
  }

  /**
   * Same functionality as setDefaultDateFromClass, but without actually setting
   * the CmRetentionDate property - query only. The int reported is the same as
   * if the value has been set.
   * 
   * @param engineObject
   * @param classInfo
   * @param objectStoreId
   * @return int indicating the action determined
   */
  public static int queryDefaultDateFromClass(EngineObjectImpl engineObject, ClassInfo classInfo, Id objectStoreId) {
    return _setDefaultDateFromClass(engineObject, classInfo, objectStoreId, false);
  }

  /**
   * Precedence: an explicitly set CmRetentionDate wins, including an explicit null, then the class
   * default, then the legacy temp date. With setProperty false nothing is written or removed, but
   * the same code is returned.
   */
  private static int _setDefaultDateFromClass(EngineObjectImpl engineObject, ClassInfo classInfo, Id objectStoreId,
      boolean setProperty) {
    Date d;
    Date legacyRetentionDate = null;

    // Pick up any legacy retention date from the temp property, so that it
    // can be applied to CmRetentionDate when the class has no default.
    if (engineObject.getProperties().isPropertyPresent(LEGACY_RETENTION_DATE)) {
      legacyRetentionDate = engineObject.getProperties().getDateTimeValue(LEGACY_RETENTION_DATE);

      // The temp property is removed before the explicit-set check, so when setting, the legacy
      // date is discarded even if the caller's explicit value is kept. Query mode leaves it in
      // place so a later set call can still use it.
      if (setProperty) {
        engineObject.getProperties().removeFromCache(LEGACY_RETENTION_DATE);
      }
    }

    // Should not take the default if the date property was explicitly set
    // (state==VALUE or NO_VALUE/dirty).
    if (isRetentionDateExplicitlySet(engineObject)) {
      if (logger.isDetailTraceEnabled()) {
        d = null;
        Property property = engineObject.getPropertyWithValueSet(cmRetentionDateName);
        if (property != null) {
          d = property.getDateTimeValue();
        }

        logger.traceDetail("setDefaultDateFromClass: CmRetentionDate is explicitly set, " +
            String.valueOf(d)
            + ", and will not be defaulted, : " + " objectId: " + engineObject.getObjectId());
      }

      return VALUE_EXPLICITLY_SET;
    }

    // Get non-null from setting in class, or null
    d = getDefaultDateFromClass(engineObject, classInfo, objectStoreId);

    // Apply default or legacy if no default from class
    if (d == null) {
      // DEFAULT_NOT_DEFINED leaves the property untouched.
      if (legacyRetentionDate == null) {
        return DEFAULT_NOT_DEFINED;
      }
      else {
        // apply legacy date instead of null from class default
        d = legacyRetentionDate;
      }
    }

    // Set the retention date property with the new value (non-null from class or legacy)
    if (logger.isDetailTraceEnabled()) {
      logger.traceDetail("_setDefaultDateFromClass, set retention date to default=" + d + ", setProperty flag="
          + setProperty);
    }

    if (setProperty) {
      engineObject.getProperties().putValue(cmRetentionDateName, d);
    }

    return DEFAULT_APPLIED;
  }

  /**
   * Get the defaultRetentionPeriod class property and compute the date
   * 
   * @param engineObject
   * @param classInfo
   * @param objectStoreId
   * @return Date with computed date or null for no default
   */
  protected static Date getDefaultDateFromClass(EngineObjectImpl engineObject, ClassInfo classInfo, Id objectStoreId) {
    if (logger.isDetailTraceEnabled()) {
      logger.traceDetail("getDefaultDateFromClass, objectId=" + engineObject.getObjectId()
          + ", classId=" + classInfo.getClassId() + ", objectStoreId=" + objectStoreId);
    }

    Integer defaultRetentionPeriod = classInfo.getDefaultRetentionPeriod();
    int retentionUnits = classInfo.getRetentionUnits();

    if (defaultRetentionPeriod == null) {
      return null;
    }

    // Compute the default date on the basis of class settings
    Date d = null;

    // -1 denotes permanent, -2 indefinite
    if (defaultRetentionPeriod.intValue() == -1) {
      // Special periods map to the marker dates without reading the units or the clock. Any other
      // period goes through the clock check and unit conversion, which can throw.
      d = RetentionConstants.PERMANENT;
    }
    else if (defaultRetentionPeriod.intValue() == -2) {
      d = RetentionConstants.INDEFINITE;
    }
    else {
      // Make sure to use special system clock method to compute the date
      d = getSystemRetentionTime(objectStoreId, defaultRetentionPeriod, retentionUnits);
    }

    if (logger.isDetailTraceEnabled()) {
      logger.traceDetail("defaultDateFromClass period: " + defaultRetentionPeriod.toString() + ", units: "
          + retentionUnits + " = " + d + " [current timestamp: " + new Date() + "]");
    }

    return d;
  }

  /**
   * Validation for StorageArea objects, legacy retention mode and period
   * property on other entities not supported
   */
  public static boolean validateRetentionMode(EngineObjectImpl engineObject, Id objectStoreId, boolean isCreateAction) {
    return validateRetentionMode(engineObject, objectStoreId, isCreateAction, false);
  }

  /**
   * Returns whether a modify-access check is needed. Only a dirty CmDeviceRetentionMode on a
   * FixedStorageArea makes it true, except that a device missing from the cache forces true and
   * upgrade processing always gives false. Invalid settings are mostly logged as warnings. The
   * only throw is a dirty RetentionPeriod other than -102 on a non-fixed area when the allow
   * marker is absent.
   */
  public static boolean validateRetentionMode(EngineObjectImpl engineObject, Id objectStoreId, boolean isCreateAction,
      boolean isUpgrade) {
    String areaname;
    boolean propertyCanBeSet = false;
    boolean accessCheckNeeded = false;
    boolean isRetentionLicensed = false;
    Property property;
    boolean supplyDefaultRetentionMode = false;

    if (logger.isDetailTraceEnabled()) {
      logger.traceDetail("validateRetentionMode, id=" + engineObject.getObjectId()
          + ", objectStoreId=" + objectStoreId
          + ", supplyDefaultMode=" + ", createAction=" + isCreateAction + ", upgrade=" + isUpgrade);
    }

    // When called by the upgrader, only mark the object for later processing
    if (isUpgrade) {
      if (logger.isDetailTraceEnabled()) {
        logger.traceDetail("validateRetentionMode, called by upgrader, insert magic property");
      }
      // The upgrader call only stores this marker and returns. The next ordinary call finds the
      // marker and runs in upgrade mode.
      engineObject.getProperties().putValue(upgradeProcessing, true);
      return false;
    }

    // Log prefix only: the object id followed by a colon.
    areaname = engineObject.getObjectId().toString() + ":";

    // The allow marker is removed from the cache, so it applies to this one validation and is not
    // stored with the object.
    if (engineObject.getProperties().isPropertyPresent(allowSetRetentionPeriod)) {
      propertyCanBeSet = true;

      // Avoid storing extra temp prop - remove from cache
      engineObject.getProperties().removeFromCache(allowSetRetentionPeriod);

      if (logger.isDetailTraceEnabled()) {
        logger.traceDetail(areaname + "validateRetentionMode, " + allowSetRetentionPeriod
            + " property is present, allow setting retention period");
      }
    }

    // Check whether the upgrader magic property is set
    if (engineObject.getProperties().isPropertyPresent(upgradeProcessing)) {
      isUpgrade = true;

      // Avoid storing extra temp prop - remove from cache
      engineObject.getProperties().removeFromCache(upgradeProcessing);

      if (logger.isDetailTraceEnabled()) {
        logger.traceDetail(areaname + "validateRetentionMode, " + upgradeProcessing
            + " property is present, called during upgrade processing");
      }
    }

    // Retention is always licensed
    isRetentionLicensed = true;

    boolean retentionPeriodDirty = false, retentionModeDirty = false;
    Integer retentionPeriod = null, retentionMode = null;

    if ((engineObject instanceof FixedStorageArea)
        && engineObject.getProperties().isPropertyPresent(cmRetentionModeName)) {
      property = engineObject.getProperty(cmRetentionModeName);

      if (property.getState().equals(PropertyState.VALUE)) {
        retentionMode = property.getInteger32Value();
      }

      if (property.isDirty()) {
        retentionModeDirty = true;
        accessCheckNeeded = true;
      }
    }

    if (engineObject.getProperties().isPropertyPresent("RetentionPeriod")) {
      property = engineObject.getProperty("RetentionPeriod");

      if (property.getState().equals(PropertyState.VALUE)) {
        retentionPeriod = property.getInteger32Value();
      }

      if (property.isDirty()) {
        retentionPeriodDirty = true;
      }
    }

    // Display debug info about the object - many combinations of inputs...
    if (logger.isDetailTraceEnabled()) {
      logger.traceDetail(areaname + "validateRetentionMode, retentionPeriod=" + retentionPeriod + " <dirty="
          + retentionPeriodDirty + ">, retentionMode=" + retentionMode + " <dirty="
          + retentionModeDirty
          + ">");
    }

    if (!isRetentionLicensed && retentionPeriodDirty) {
      propertyCanBeSet = true;
    }

    // RetentionPeriod is allowed if -102, NOT_ALLOWED
    if (retentionPeriodDirty) {
      // A null period or any value other than -102 counts as a change that needs the allow marker.
      if (!((retentionPeriod != null) &&
      (retentionPeriod == -102))) {
        if (propertyCanBeSet) {
          if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(areaname + "validateRetentionMode, allow RetentionPeriod to be set");
          }
        }
        else {
          if (engineObject instanceof FixedStorageArea) {
            logger.warn(areaname + "validateRetentionMode, the StorageArea.RetentionPeriod (" + retentionPeriod
                + ") is invalid for a 5.0.1 storage area - must be set to NOT_ALLOWED");
          }
          else {

            throw new EngineRuntimeException(
                ExceptionCode.PERSIST_RETENTION_PERIOD_PREVENTED,
                new Object[] { retentionPeriod });
          }
        }
      }
    }
    else {
      // During upgrade, a clean period other than -102 on a non-fixed area is only warned about.
      if (isUpgrade && !(engineObject instanceof FixedStorageArea)) {
        if ((retentionPeriod != null) &&
        (retentionPeriod != -102)) {
          logger.warn(areaname +
              "validateRetentionMode, the StorageArea.RetentionPeriod (" + retentionPeriod + ") is invalid" +
              " for a File/Database storage area - must be set to NOT_ALLOWED");
        }
      }
    }

    // accessCheckNeeded is set only for fixed areas, so other areas always return false here.
    if (!(engineObject instanceof FixedStorageArea)) {
      // For all other types, RetentionMode isn't present.
      return accessCheckNeeded;
    }

    // For FixedStorageArea type from here on.
    boolean invalidRetentionMode = false;

    // Only 0 and 1 are valid modes.
    if ((retentionMode != null) &&
    ((retentionMode == retentionModeNotAlignedAsInt) ||
    (retentionMode == retentionModeAlignedAsInt))) {
      if (logger.isDetailTraceEnabled()) {
        logger.traceDetail(areaname + "validateRetentionMode, the StorageArea.RetentionMode (" + retentionMode
            + ") is a valid value");
      }
    }
    else {
      // retentionMode is null or invalid
      if (!isUpgrade && retentionModeDirty) {
        // Outside upgrade, a dirty invalid mode is warned about and the method returns early,
        // without supplying a default.
        logger.warn(areaname + "validateRetentionMode, the StorageArea.RetentionMode (" + retentionMode
            + ") is invalid, must be Aligned or Not Aligned");
        return accessCheckNeeded;
      }
      else {
        // Reached for a null or invalid mode that is clean, or for any invalid mode during
        // upgrade. A default may then be supplied below.
        invalidRetentionMode = true;
      }
    }

    // Get the FixedContentDevice to validate and/or supply the mode default.
    FixedContentDevice fcd = null;

    // On update the device reference is fetched. On create it must already be in the cache;
    // otherwise the check below forces an access check.
    if (!(engineObject.getProperties().isPropertyPresent("FixedContentDevice")) && !isCreateAction) {
      if (logger.isDetailTraceEnabled()) {
        logger.traceDetail(areaname + "validateRetentionMode, fetch FixedContentDevice");
      }

      String[] fetchNames = { "FixedContentDevice" };
      ((StorageAreaImpl) engineObject).fetchProperties(fetchNames);
    }

    if (engineObject.getProperties().isPropertyPresent("FixedContentDevice")) {
      fcd = (FixedContentDevice) engineObject.getProperty("FixedContentDevice").getEngineObjectValue();

      if (fcd == null) {
        // Rely on BasePersister to do the throwing and exit.
        logger.error("validateRetentionMode, unable to fetch the FixedContentDevice for area " + areaname
            + ", BasePersister will throw object not found exception");
        return false;
      }
    }

    // An unknown device cannot be validated, so true is returned to force the access check.
    if (fcd == null) {
      logger.warn(areaname + "validateRetentionMode, unable to fetch the FixedContentDevice "
          + "object, property not in cache (forcing access check)");

      return true;
    }

    if (isUpgrade) {
      supplyDefaultRetentionMode = true;
    }
    else if (isCreateAction && !isRetentionLicensed) {
      supplyDefaultRetentionMode = true;
    }

    // These device types accept only the not-aligned mode. A missing or invalid mode is replaced
    // with 0 on upgrade or create, and is otherwise only warned about.
    if ((fcd instanceof CMODFixedContentDevice)
        || (fcd instanceof IICEFixedContentDevice)
        || (fcd instanceof IMFixedContentDevice)) {
      if (invalidRetentionMode) {
        if (isUpgrade || isCreateAction) {
          // only not aligned mode is allowed
          engineObject.getProperties().putValue(cmRetentionModeName, retentionModeNotAlignedAsInt);

          if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(areaname + "validateRetentionMode, supplied NOT_ALIGNED mode default value");
          }
        }
        else {
          logger.warn(areaname + "validateRetentionMode, the StorageArea.RetentionMode (" + retentionMode
              + ") is invalid for a federated or IS area, must be Not Aligned");
        }
      }
      else {
        // Mode is valid, but specified value must be Non-Aligned
        if (retentionMode != retentionModeNotAlignedAsInt) {
          logger.warn(areaname + "validateRetentionMode, the StorageArea.RetentionMode (" + retentionMode
              + ") is invalid for a federated or IS area, must be Not Aligned");
        }
      }
    }
    else {
      // Other fixed content devices: supply strict mode default if requested
      if (invalidRetentionMode) {
        // Other devices get the aligned mode 1 only when supplyDefaultRetentionMode is set.
        // Because isRetentionLicensed is always true, only upgrade sets it.
        if (supplyDefaultRetentionMode) {
          engineObject.getProperties().putValue(cmRetentionModeName, retentionModeAlignedAsInt);

          if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(areaname + "validateRetentionMode, supply STRICT mode default value");
          }
        }
        else if (retentionModeDirty) {
          logger.warn(areaname + "validateRetentionMode, the StorageArea.RetentionMode (" + retentionMode
              + ") is invalid for a fixed area, must be Strict or Not Aligned");
        }
      }
    }

    // Upgrade never asks for an access check, even when the mode was dirty.
    if (isUpgrade) {
      // no access check during upgrade processing
      return false;
    }

    return accessCheckNeeded;
  }

  /**
   * Validation for DefaultRetentionPeriod property
   */
  public static boolean validateDefaultRetentionPeriod(EngineObjectImpl engineObject, Id objectStoreId) {
    Property property;

    // Check dirty property for access
    if (logger.isDetailTraceEnabled()) {
      logger.traceDetail("validateDefaultRetentionPeriod, objectId=" + engineObject.getObjectId());
    }
    // True only when the property is in the cache and dirty. A clean or absent property needs no
    // access check.
    if (engineObject.getProperties().isPropertyPresent("DefaultRetentionPeriod")) {

      property = engineObject.getProperties().get("DefaultRetentionPeriod");
      if (property != null) {
        if (property.isDirty()) {
          if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("validateDefaultRetentionPeriod property is dirty,  access check needed");
          }
          return true;
        }
      }

    }

    return false;
  }

  /**
   * Return the current system time plus an offset, after checking the
   * retention clock.
   * 
   * Throws Retention Clock Skew exception if conditions exist.
   * 
   * @param objectStoreId
   * @param offsetMilliseconds - time in milliseconds to add to the current time
   * @return current system time
   */
  private static Date getSystemTime(Id objectStoreId, long offsetMilliseconds) {
    // The clock is checked on every call, so this method can throw a clock skew exception.
    validateRetentionClock(objectStoreId);

    if (offsetMilliseconds == 0) {
      return new Date();
    }
    else {
      return new Date(System.currentTimeMillis() + offsetMilliseconds);
    }

  }

  /**
   * Get the current system time advanced by the given retention period.
   * 
   * @param objectStoreId
   * @param retentionPeriod, retention period value
   * @param retentionPeriodUnit
   * @return system retention time
   */
  private static Date getSystemRetentionTime(Id objectStoreId, Integer retentionPeriod, int retentionPeriodUnit) {
    // Skew is checked before the JVM clock is read, since the result is measured from it.
    validateRetentionClock(objectStoreId);

    GregorianCalendar gCal = new GregorianCalendar();

    // A zero period returns the current time before the unit switch, so an unknown unit paired
    // with zero does not throw.
    if (retentionPeriod.intValue() == 0) {
      return gCal.getTime();
    }

    // Now, add the input period to it (units 1..7: seconds .. years)
    switch (retentionPeriodUnit) {
    // Units 1 to 7 map to seconds, minutes, hours, days, weeks, months and years. For example,
    // period 30 with unit 4 gives the current time plus 30 days. Calendar arithmetic makes months
    // and years vary in length, and month addition clamps to the last valid day of the month.
    // Negative periods move backwards.
    case 1:
      gCal.add(Calendar.SECOND, retentionPeriod.intValue());
      break;
    case 2:
      gCal.add(Calendar.MINUTE, retentionPeriod.intValue());
      break;
    case 3:
      gCal.add(Calendar.HOUR, retentionPeriod.intValue());
      break;
    case 4:
      gCal.add(Calendar.DAY_OF_YEAR, retentionPeriod.intValue());
      break;
    case 5:
      gCal.add(Calendar.WEEK_OF_YEAR, retentionPeriod.intValue());
      break;
    case 6:
      gCal.add(Calendar.MONTH, retentionPeriod.intValue());
      break;
    case 7:
      gCal.add(Calendar.YEAR, retentionPeriod.intValue());
      break;
    default:
      // Any other unit with a non-zero period throws.
      throw new EngineRuntimeException(
          ExceptionCode.E_UNEXPECTED,
          "The DurationUnits value [" + retentionPeriodUnit
              + " ] is an unexpected and unsupported value, object store="
              + objectStoreId);
    }

    return gCal.getTime();
  }

  /**
   * This method checks the time skew and raises an exception if the threshold
   * has been reached
   */
  private static void validateRetentionClock(Id objectStoreId) {
    // Every path that compares with or computes from the current time goes through here. It throws
    // PERSIST_RETENTION_CLOCK_SKEW, carrying the skew in seconds, when the object store cache
    // reports the server and database clocks as skewed.
    ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(objectStoreId);

    if (osc.isTimeSkewed()) {
      logger.error("The system clock and RDBMS clock are skewed by " + osc.getTimeSkewSeconds() + " seconds");

      throw new EngineRuntimeException(
          ExceptionCode.PERSIST_RETENTION_CLOCK_SKEW,
          new Object[] { Long.valueOf(osc.getTimeSkewSeconds()) });
    }
  }
}
