package com.fentanix.engine.sweep.handler;

import com.fentanix.api.constants.DurationUnits;
import com.fentanix.api.constants.FilteredPropertyType;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.constants.RetentionConstants;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.sweep.CmRetentionUpdateJob;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.util.DateCompare;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Container;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Event;

import java.security.PrivilegedExceptionAction;
import java.util.Calendar;
import java.util.Date;

/**
 * Sweep handler that sets CmRetentionDate on candidate objects, from either the policy's specific
 * retention date or a base date property plus a duration.
 */
public class RetentionUpdateSweepHandler extends SweepHandlerBase {
	private static Logger logger = Logger.getLogger(RetentionUpdateSweepHandler.class, SubSystem.SweepFramework);
	private Event retentionUpdateEvt = null;
	private Event retentionUpdateFailEvt = null;
	private boolean allowRetentionReduction = false;
	private Date specificDate = null;
	private String baseDatePropName = null;

	@Override
	public void initialize(int epochId, String key, EngineObjectImpl policy, ObjectStoreCache osc) {
		super.initialize(epochId, key, policy, osc);

		// AllowRetentionReduction is read only for CmRetentionUpdateJob policies; for any other
		// policy reduction stays disabled.
		if (policy instanceof CmRetentionUpdateJob) {
			Property allowRetentionReductionProp = policy.getProperties().find("AllowRetentionReduction");
			// A property missing from the local cache is fetched by refreshing the policy with the
			// filter from getPolicyPropertyFilter, before its value is read.
			if (allowRetentionReductionProp == null) {
				((IndependentlyPersistableObject) policy).refresh(getPolicyPropertyFilter());
			}
			this.allowRetentionReduction = policy.getProperties().getBooleanValue("AllowRetentionReduction");
		}

		Property bdpnProp = policy.getProperties().find("BaseDatePropertyName");
		if (bdpnProp == null) {
			((IndependentlyPersistableObject) policy).refresh(getPolicyPropertyFilter());
		}
		this.baseDatePropName = policy.getProperties().getStringValue("BaseDatePropertyName");

		Property specificDateProp = policy.getProperties().find("SpecificRetentionDate");
		if (specificDateProp == null) {
			((IndependentlyPersistableObject) policy).refresh(getPolicyPropertyFilter());
		}
		this.specificDate = policy.getProperties().getDateTimeValue("SpecificRetentionDate");
	}

	@Override
	public String[] getQueryPropertyNames(EngineObject policy) {
		// CmRetentionDate is always at index 0, and the base date property is appended when
		// configured, giving a length of 1 or 2.
		int hardCodedNames = 1;
		String[] names = null;
		if (this.baseDatePropName == null) {
			names = new String[hardCodedNames];
		} else {
			names = new String[hardCodedNames + 1];
		}
		names[0] = "CmRetentionDate";
		if (this.baseDatePropName != null) {
			names[hardCodedNames] = this.baseDatePropName;
		}
		return names;
	}

	@Override
	public SweepHandlerResult[] processObjects(EngineObject policy, IndependentlyPersistableObject[] candidateObjects) {
		if (logger.isDetailTraceEnabled()) {
			logger.traceDetail("RetentionUpdateSweepHandler.processObjects, Job ="
					+ ((EngineObjectImpl) policy).getObjectId() + ", candidate count=" + candidateObjects.length);
		}

		// Counter events are looked up once per handler instance. With rollup on (the default),
		// every retention update job shares one counter container.
		if (this.retentionUpdateEvt == null) {
			String pchname = policy.getProperties().getStringValue("DisplayName");
			if (policy instanceof CmRetentionUpdateJob) {
				boolean pchRollup = ConfigValueLookup.getValueAsBoolean("SweepFramework.RollupJobCounters", true);
				if (pchRollup) {
					pchname = "All Retention Update Jobs";
				}
			}
			ObjectStoreCache osc = getObjectStoreCache();
			String objectStoreName = osc.getObjectStoreName();
			Container pchContainer = PCH.lookupChildContainerByObjectStore(objectStoreName, "Retention Update Jobs",
					pchname);
			this.retentionUpdateEvt = PCH.lookupUserEventByContainer(pchContainer, "Objects Successfully Processed");
			this.retentionUpdateFailEvt = PCH.lookupUserEventByContainer(pchContainer, "Retention Update Failures");
		}

		int inPreviewModeStatus = getInPreviewModeStatus();
		SweepHandlerResult[] results = null;
		// Security checking stays off for the whole batch and is restored to its prior state in
		// the finally block, even when a shutdown aborts the loop.
		boolean priorState = CallState.getCallContext().setSecurityCheckingDisabled(true);
		try {
			String principalName = getValidOwnerToImpersonate();
			results = SweepHandlerResult.allocate(candidateObjects.length);
			for (int i = 0; i < results.length; i++) {
				HandlerCallContext hcc = HandlerCallContext.getInstance();
				// Thrown outside the per-object try, so a shutdown ends the whole batch instead of
				// being recorded as a failure of one object.
				if ((hcc != null) && (hcc.isShuttingDown())) {
					throw new EngineRuntimeException(ExceptionCode.E_BACKGROUND_TASK_TERMINATED, null,
							ExceptionContext.E_HANDLER_SHUTDOWN, new Object[] { getClass().getSimpleName() });
				}
				try {
					if (filterObject(policy, candidateObjects[i])) {
						IndependentlyPersistableObjectImpl ipo = (IndependentlyPersistableObjectImpl) candidateObjects[i];
						Date dateVal = null;
						if (this.allowRetentionReduction) {
							dateVal = computeNewRetentionDateAllowReduction(policy, ipo);
						} else {
							dateVal = computeNewRetentionDate(policy, ipo);
						}

						if (dateVal != null) {
							// Only status 1 saves. Any other preview status records the object as
							// selected, without changing it.
							if (inPreviewModeStatus == SweepHandlerResult.PROCESSED) {
								final Date updateValue = dateVal;
								try {
									CallState.doAs(principalName, new PrivilegedExceptionAction() {
										@Override
										public Object run() {
											// Checking is turned back on inside doAs, so the save
											// is checked against the impersonated owner. Reduction
											// is allowed only for this save.
											CallState.getCallContext().setSecurityCheckingDisabled(false);
											boolean prev = CallState.getCallContext()
													.setRetentionReductionAllowed(allowRetentionReduction);
											try {
												executeUpdateRetention(ipo, updateValue);
											} finally {
												CallState.getCallContext().setSecurityCheckingDisabled(true);
												CallState.getCallContext().setRetentionReductionAllowed(prev);
											}
											return null;
										}
									});
									results[i].set(SweepHandlerResult.PROCESSED);
								} catch (EngineRuntimeException ere) {
									// A retention constraint violation marks the object as not
									// processed (0) rather than failed. Other errors reach the
									// outer catch as failures (2).
									if (ere.getExceptionCode().equals(ExceptionCode.PERSIST_RETENTION_CONSTRAINT_VIOLATED)) {
										results[i].set(SweepHandlerResult.IGNORED);
									} else {
										throw ere;
									}
								}
							} else {
								results[i].set(inPreviewModeStatus, SweepHandlerBase.SELECTED_IN_PREVIEW_MODE_REASON,
										getOwnerShortName());
							}

						} else {
							results[i].set(SweepHandlerResult.IGNORED);
						}

					} else {
						results[i].set(SweepHandlerResult.IGNORED);
					}
				} catch (Exception e) {
					logger.error("An unexpected exception was raised while attempting retention update ", e);
					results[i].set(SweepHandlerResult.FAILED, e.getMessage(), getOwnerShortName());
					this.retentionUpdateFailEvt.recordEvent();
				}
			}
		} finally {
			CallState.getCallContext().setSecurityCheckingDisabled(priorState);
		}
		return results;
	}

	private void executeUpdateRetention(IndependentlyPersistableObjectImpl ipo, Date updateValue) {
		Duration dur = PCH.lookupDurationByEvent(this.retentionUpdateEvt, "Duration");
		String prevOverride = overrideInitiatingUser();
		// Forces objects marked for deletion to load during the save; the previous setting is
		// restored in the finally block.
		boolean prevLoadMFD = CallState.getCallContext().setForceLoadMarkForDeleted(true);
		try {
			dur.start();
			int numAttempts = 1;
			// The new value is put before every attempt, so attempts made after refreshForRetry
			// still save the new date. Only retryable codes are retried.
			while (numAttempts <= MAXIMUM_RETRY) {
				ipo.getProperties().putValue("CmRetentionDate", updateValue);
				try {
					ipo.save(RefreshMode.NO_REFRESH);
					break;
				} catch (EngineRuntimeException ert) {
					if (!isRetryable(ert.getExceptionCode()) || numAttempts >= MAXIMUM_RETRY) {
						throw ert;
					}
					refreshForRetry(ipo);
					numAttempts++;
				}
			}

			this.retentionUpdateEvt.recordEvent();
		} finally {
			dur.stop();
			resetOverrideInitiatingUser(prevOverride);
			CallState.getCallContext().setForceLoadMarkForDeleted(prevLoadMFD);
		}
	}

	private static final Date MINIMUM_RETENTION_DATE = ObjectStoreCache.getMinDateValue();
	private static final long maxRetentionMs = 253401263999000L;
	private static final Date MAXIMUM_RETENTION_DATE = new Date(253401263999000L);

	// Logic:
	// If a specific retention date is specified, use it.
	// Else, if a base date property is specified, determine what it is and
	// update from there.
	// Else, bail and do nothing.
	private Date computeNewRetentionDate(EngineObject policy, IndependentlyPersistableObject ipo) {
		Date newDate = null;
		Date currRetentionDate = ipo.getProperties().getDateTimeValue("CmRetentionDate");

		// An object whose current date is permanent is never changed in this mode. The specific
		// date takes priority over the base date.
		if (currRetentionDate != null
				&& 0 == DateCompare.compareDates(currRetentionDate, RetentionConstants.PERMANENT)) {
			// Never choose an object whose retention date is permanent
			return null;
		} else if (this.specificDate != null) {
			if (currRetentionDate != null) {
				// If there is a current explicit retention, we only update
				// it if
				// the new date is later. However, if it's indefinite, then
				// we update it to the new specific date unless the new
				// specific date is indefinite.
				// Permanent does not require a check against minimum date.
				if (0 == DateCompare.compareDates(currRetentionDate, RetentionConstants.INDEFINITE)) {
					// curr retention date is indefinite.
					if (0 == DateCompare.compareDates(this.specificDate, RetentionConstants.INDEFINITE)) {
						// Don't update to indefinite. Bail.
						newDate = null;
					} else if (0 == DateCompare.compareDates(this.specificDate, RetentionConstants.PERMANENT)) {
						// If the new specific date is permanent, update to
						// that..
						newDate = this.specificDate;
					} else {
						// new specific date will always be later, so update
						// to that
						// subject to maximum constraint..
						newDate = handleMinMax(this.specificDate);
					}
				}
				// If the new specific date is later, update it.
				else if (DateCompare.compareDates(this.specificDate, currRetentionDate) > 0) {
					if (0 == DateCompare.compareDates(this.specificDate, RetentionConstants.INDEFINITE)) {
						// Don't update to indefinite. Bail.
						newDate = null;
					} else if (0 == DateCompare.compareDates(this.specificDate, RetentionConstants.PERMANENT)) {
						// If the new specific date is permanent, update to
						// that.
						newDate = this.specificDate;
					} else {
						// new specific date will always be later, so update
						// to that
						// subject to maximum constraint.
						newDate = handleMinMax(this.specificDate);
					}
				} else { // do nothing.
					newDate = null;
				}

			} else { // no current explicit retention date here
				if (0 == DateCompare.compareDates(this.specificDate, RetentionConstants.INDEFINITE)) {
					// Indefinite is applied as is.
					newDate = this.specificDate;
				} else if (0 == DateCompare.compareDates(this.specificDate, RetentionConstants.PERMANENT)) {
					// If new specific date is permanent, update to that.
					newDate = this.specificDate;
				} else {
					// Update to the new specific date,
					// subject to min/max constraints.
					newDate = handleMinMax(this.specificDate);
				}
			}
		} else {
			// Get automatic retention update information.
			Property baseDateProp = ipo.getProperties().find(this.baseDatePropName);
			Date baseDate = baseDateProp.getDateTimeValue();
			if (baseDate != null) {
				// Never compute from a base date that is indefinite or permanent.
				if ((DateCompare.compareDates(baseDate, RetentionConstants.INDEFINITE) != 0)
						&& (DateCompare.compareDates(baseDate, RetentionConstants.PERMANENT) != 0)) {
					Date computedDate = null;
					Calendar cal = Calendar.getInstance();
					cal.setTime(baseDate);

					int dur = 0;
					// The duration may be negative, which moves the date earlier. Without
					// reduction, such a date is used only if it is still later than the current
					// one.
					Property durProp = policy.getProperties().find("RetentionDurationUpdate");
					if (durProp == null) {
						((IndependentlyPersistableObject) policy).refresh(getPolicyPropertyFilter());
					}
					dur = policy.getProperties().getInteger32Value("RetentionDurationUpdate");

					Property unitsProp = policy.getProperties().find("RetentionPeriodUnits");
					if (unitsProp == null) {
						((IndependentlyPersistableObject) policy).refresh(getPolicyPropertyFilter());
					}
					DurationUnits du = DurationUnits
							.getInstanceFromInt(policy.getProperties().getInteger32Value("RetentionPeriodUnits"));

					// 1..7: seconds, minutes, hours, days, weeks, months, years
					switch (du.getValue()) {
					case 1:
						cal.add(Calendar.SECOND, dur);
						break;
					case 2:
						cal.add(Calendar.MINUTE, dur);
						break;
					case 3:
						cal.add(Calendar.HOUR, dur);
						break;
					case 4:
						cal.add(Calendar.DAY_OF_YEAR, dur);
						break;
					case 5:
						cal.add(Calendar.WEEK_OF_YEAR, dur);
						break;
					case 6:
						// Calendar clamps to month end, e.g. base Jan 31 plus 1 month gives Feb 28
						// (Feb 29 in a leap year).
						cal.add(Calendar.MONTH, dur);
						break;
					case 7:
						cal.add(Calendar.YEAR, dur);
						break;
					}
					computedDate = cal.getTime();
					if (currRetentionDate != null) {
						// If there is a current explicit retention, we only
						// update it if
						// the new date is later. However, if it's indefinite, then
						// we update it.
						if (0 == DateCompare.compareDates(currRetentionDate, RetentionConstants.INDEFINITE)) {
							// Retention date is indefinite.
							// Update it to a finite computed date.
							newDate = handleMinMax(computedDate);
						} else if (DateCompare.compareDates(computedDate, currRetentionDate) > 0) {
							newDate = handleMinMax(computedDate);
						} else {
							// do nothing.
							newDate = null;
						}
					} else {
						// There is no current explicit retention date..are
						// always going to update to the computed date,
						// subject to min/max constraints.
						newDate = handleMinMax(computedDate);
					}
				} else { // Base date is indefinite or permanent.
					// Bail out. Do nothing.
					newDate = null;
				}
			} else { // Base date is null.
				// Bail out. Do nothing.
				newDate = null;
			}
		}
		// Skips the save when the new date equals the current one, so the object is reported as
		// not processed (0).
		if (newDate != null && currRetentionDate != null
				&& 0 == DateCompare.compareDates(newDate, currRetentionDate)) {
			// No update when the new date equals the current one.
			newDate = null;
		}
		return newDate;
	}

	/**
	 * Reduction mode ignores the current date, even a permanent one. The new date may be earlier,
	 * and the save decides whether that is accepted. Indefinite and permanent specific dates are
	 * applied unchanged.
	 */
	private Date computeNewRetentionDateAllowReduction(EngineObject policy, IndependentlyPersistableObject ipo) {
		Date newDate = null;
		Date currRetentionDate = ipo.getProperties().getDateTimeValue("CmRetentionDate");

		if (this.specificDate != null) {
			if (0 == DateCompare.compareDates(this.specificDate, RetentionConstants.INDEFINITE)) {
				// Indefinite is applied as is.
				newDate = this.specificDate;
			} else if (0 == DateCompare.compareDates(this.specificDate, RetentionConstants.PERMANENT)) {
				// If new specific date is permanent, update to that.
				newDate = this.specificDate;
			} else {
				// Update to the new specific date,
				// subject to min/max constraints.
				newDate = handleMinMax(this.specificDate);
			}
		} else {
			// Get automatic retention update information.
			Date baseDate = ipo.getProperties().getDateTimeValue(this.baseDatePropName);
			// A null base date leaves newDate null, so nothing is updated.
			if (baseDate != null) {
				// Never compute from a base date that is indefinite or permanent.
				if ((DateCompare.compareDates(baseDate, RetentionConstants.INDEFINITE) != 0)
						&& (DateCompare.compareDates(baseDate, RetentionConstants.PERMANENT) != 0)) {
					Date computedDate = null;
					Calendar cal = Calendar.getInstance();
					cal.setTime(baseDate);

					int dur = 0;
					Property durProp = policy.getProperties().find("RetentionDurationUpdate");
					if (durProp == null) {
						((IndependentlyPersistableObject) policy).refresh(getPolicyPropertyFilter());
					}
					dur = policy.getProperties().getInteger32Value("RetentionDurationUpdate");

					Property unitsProp = policy.getProperties().find("RetentionPeriodUnits");
					if (unitsProp == null) {
						((IndependentlyPersistableObject) policy).refresh(getPolicyPropertyFilter());
					}
					DurationUnits du = DurationUnits
							.getInstanceFromInt(policy.getProperties().getInteger32Value("RetentionPeriodUnits"));

					// 1..7: seconds, minutes, hours, days, weeks, months, years
					switch (du.getValue()) {
					case 1:
						cal.add(Calendar.SECOND, dur);
						break;
					case 2:
						cal.add(Calendar.MINUTE, dur);
						break;
					case 3:
						cal.add(Calendar.HOUR, dur);
						break;
					case 4:
						cal.add(Calendar.DAY_OF_YEAR, dur);
						break;
					case 5:
						cal.add(Calendar.WEEK_OF_YEAR, dur);
						break;
					case 6:
						cal.add(Calendar.MONTH, dur);
						break;
					case 7:
						cal.add(Calendar.YEAR, dur);
						break;
					}
					computedDate = cal.getTime();
					// No later-than-current check here, so a computed date earlier than the
					// current one is still applied.
					newDate = handleMinMax(computedDate);
				} else { // Base date is indefinite or permanent.
					// Bail out. Do nothing.
					newDate = null;
				}
			}
		}
		if (newDate != null && currRetentionDate != null
				&& 0 == DateCompare.compareDates(newDate, currRetentionDate)) {
			// No update when the new date equals the current one.
			newDate = null;
		}
		return newDate;
	}

	// Clamp the date to the allowed retention range.
	private Date handleMinMax(Date theDate) {
		if (DateCompare.compareDates(theDate, MINIMUM_RETENTION_DATE) <= 0)
			return MINIMUM_RETENTION_DATE;
		else if (DateCompare.compareDates(theDate, MAXIMUM_RETENTION_DATE) >= 0)
			return MAXIMUM_RETENTION_DATE;
		else
			return theDate;
	}

	/**
	 * Filter that includes properties of any type, used to load policy properties not yet present
	 * in the cache.
	 */
	private PropertyFilter getPolicyPropertyFilter() {
		PropertyFilter pf = new PropertyFilter();
		pf.addIncludeType(1, null, Boolean.valueOf(false), FilteredPropertyType.ANY, null);
		return pf;
	}
}
