package com.fentanix.engine.notification.persister;

import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.CmAbstractPersistable;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.security.User;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.engine.notification.NotificationUserInfo;
import com.fentanix.engine.notification.constants.NotificationConstants;

import java.util.Date;

/**
 * The ClbNotificationUser class represents a subscription user.  It uses the following attributes:
 * 
 * 		ClbUser						Identifies the User				
 * 		ClbLastDailySweep			Last time the daily summary task was run for this user.
 * 		ClbLastWeeklySweep			Last time the weekly summary task was run for this user.
 * 		ClbDailySweepRequired		Indicates daily summary is required
 * 		ClbWeeklySweepRequired		Indicates weekly summary is required
 *
 */
public class NotificationUserPersister
{
	/*
	**	A hidden "disable" setting that will prevent the lastSweep property from being updated
	*/
	protected static boolean disableLastSweepUpdate =  ConfigValueLookup.getValueAsBoolean("disableNotificationUserLastSweepUpdate", false);

	
	/**
	 * Creates and saves a ClbNotificationUser object for the given user
	 * 
	 * @param 	os				ObjectStore
	 * @param	currentUser		User to create notification object for
	 * @param	interestObject	Interest whose notification method decides which summary is required
	 */
	public static CmAbstractPersistable createNotificationUser(ObjectStore os, User currentUser, IndependentObject interestObject)
	{
		CmAbstractPersistable user = null;

		try
		{
			Date now = new Date();
			
			// The interest must have ClbNotificationMethod set. A null value fails at the equals
			// call below, and only EngineRuntimeException is caught here.
			Integer notificationMethod = interestObject.getProperties().getInteger32Value("ClbNotificationMethod");

			user = Factory.CmAbstractPersistable.createInstance(os, "ClbNotificationUser");

			user.getProperties().putValue("ClbUser", currentUser);
			// Both sweep dates start at the creation time. Only the daily or weekly method sets
			// its required flag, and any other method leaves both flags unset.
			user.getProperties().putValue("ClbLastDailySweep",  now);
			user.getProperties().putValue("ClbLastWeeklySweep", now);

			if (notificationMethod.equals(NotificationConstants.NOTIFICATION_METHOD_DAILY_SUMMARY))
			{
				user.getProperties().putValue("ClbDailySweepRequired", Boolean.TRUE);
			}
			else if (notificationMethod.equals(NotificationConstants.NOTIFICATION_METHOD_WEEKLY_SUMMARY))
			{
				user.getProperties().putValue("ClbWeeklySweepRequired", Boolean.TRUE);
			}

			// The save uses REFRESH, so the returned object reflects the saved state.
			user.save(RefreshMode.REFRESH);

			HandlerCallContext hcc = HandlerCallContext.getInstance();
			if (hcc.isDetailTraceEnabled()) 
			{
				hcc.traceDetail(" Notifications: Notification User object created for User: "  + currentUser.get_Id());
			}
		}
		catch (EngineRuntimeException e)
		{
			EngineRuntimeException toThrow = e;

			/*
			** A DB_NOT_UNIQUE error means the notification user already exists; rethrow it as a
			** deadlock error so the sync operation is retried.
			*/ 
			if (toThrow.getExceptionCode() == ExceptionCode.DB_NOT_UNIQUE)
			{
				HandlerCallContext hcc = HandlerCallContext.getInstance();
				if (hcc.isDetailTraceEnabled()) 
				{
					hcc.traceDetail(" Notifications: DB_NOT_UNIQUE exception thrown, rethrow as E_DEADLOCK_ERROR to retry synch operation");
				}

				// The original exception is not kept; only the deadlock code is passed on. Every
				// other code is rethrown unchanged.
				toThrow = new EngineRuntimeException(ExceptionCode.E_DEADLOCK_ERROR);
			}

			throw toThrow;
		}

		return user;
	}
	
	
	/**
	 * Updates the NotificationUser record for the given User
	 * 
	 * @param 	os							ObjectStore
	 * @param	userInfo					NotificationUserInfo
	 * @param	lastSweepSymbolicPropName	Symbolic name of the last sweep property to update
	 */
	public static void updateNotificationUserSweepStatus(ObjectStore os, NotificationUserInfo userInfo, String lastSweepSymbolicPropName)
	{		
		Id id = userInfo.getId();
		Date now = new Date();		

		// With the hidden setting on, this object is never saved and no date is written.
		CmAbstractPersistable user = Factory.CmAbstractPersistable.getInstance(os, "ClbNotificationUser", id);

		// The flag is read once when the class loads.
		if (!disableLastSweepUpdate)
		{
			user.getProperties().putValue(lastSweepSymbolicPropName, now);
			user.save(RefreshMode.NO_REFRESH);
		}
	}

}
