package com.fentanix.engine.security;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.TimerMeasurement;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.ServerCallContext;
import com.fentanix.engine.util.J2EEServerUtil;
import com.fentanix.engine.util.Logger;

import java.util.Collections;
import java.util.List;

/**
 * Security configuration.  This is a access point that can be used by classes
 * to access the authentication providers of the current server configuration.
 */
public class SecurityConfiguration
{
   private static final Logger logger = Logger.getLogger(SecurityConfiguration.class, SubSystem.Engine);

   /**
    * Timeout in milliseconds. 60000 ms is reported in the error as 60 seconds.
    */
   private static final long PROVIDER_RETRIEVAL_TIMEOUT = 60000;
   /**
    * Set only after a successful retrieval, and then reused by every later call.
    */
   static List allProviders;
   /**
    * Retriever started by an earlier call that may still be running, and its exception holder.
    */
   private static Thread pendingRetriever;
   private static ExceptionHolder pendingHolder;

   /**
    * Get the list of all authentication providers.
    */
   public static synchronized List getProviders()
   {
      // Synchronized, so at most one retrieval runs at a time. A failed attempt leaves the field
      // null, so the next call tries again.
      if (null != allProviders)
      {
          return allProviders;
      }

      /*
       * retrieve the providers on a separate thread and wait for it with a timeout
       */

      // The caller's call context is handed to the worker, which installs it before retrieving.
      // A retriever still running from an earlier call is waited on again instead of starting another.
      if (null == pendingRetriever || !pendingRetriever.isAlive())
      {
         pendingHolder = new ExceptionHolder();
         pendingRetriever = new Thread(new ProvidersThread(CallState.getCallContext(), pendingHolder), "SecurityConfiguration");
         pendingRetriever.setDaemon(true);
         pendingRetriever.start();
      }
      ExceptionHolder exceptionHolder = pendingHolder;
      Thread retrieverThread = pendingRetriever;
      logger.traceDetail("Waiting for the provider retriever to finish");

      long startTime = 0;
      long endTime = 0;

      try
      {
         startTime = TimerMeasurement.getMillis();
         // join returns at the timeout even if the worker is still running. The worker is not
         // stopped.
         retrieverThread.join(PROVIDER_RETRIEVAL_TIMEOUT);
         endTime = TimerMeasurement.getMillis();
      }
      catch (Throwable t)
      {
         Throwable newThrowable = EngineRuntimeException.mergeStackTraces(new Throwable(), t);
         throw new EngineRuntimeException(newThrowable, ExceptionCode.SECURITY_INVALID_CONFIGURATION, null, ExceptionContext.SECURITY_CANNOT_GET_PROVIDERS, null);
      }
      finally
      {
         logger.traceDetail("Wait for provider retriever completed");
      }

      // A failure the worker recorded is reported before any timeout check.
      EngineRuntimeException ere = exceptionHolder.getException();
      if (null != ere)
      {
         EngineRuntimeException newThrowable = (EngineRuntimeException) EngineRuntimeException.mergeStackTraces(new Throwable(), ere);
         throw newThrowable;
      }
      // The timeout is detected from whether the worker is still alive, not from elapsed time.
      if (retrieverThread.isAlive())
      {
         throw new EngineRuntimeException(ExceptionCode.SECURITY_INVALID_CONFIGURATION, null, ExceptionContext.SECURITY_PROVIDER_RETRIEVAL_TIMEOUT,
               new Object[] { new Long(PROVIDER_RETRIEVAL_TIMEOUT / 1000) });
      }
      // Reached only after the worker finished without error, so the list has been set.
      return allProviders;
   }

   private static void internalGetProviders()
   {
      List providers = J2EEServerUtil.getInstance().getAuthenticationProviders();
      // A null or empty provider list counts as a configuration error.
      if (providers != null && providers.size() > 0)
      {
         allProviders = Collections.unmodifiableList(providers);
      }
      else
      {
         throw new EngineRuntimeException(ExceptionCode.SECURITY_INVALID_CONFIGURATION, null, ExceptionContext.SECURITY_NO_PROVIDERS_CONFIGURED, null);
      }
   }

   /**
    * Carries the worker's exception back to the waiting caller.
    */
   private static class ExceptionHolder
   {
      EngineRuntimeException mException = null;

      public void setException(EngineRuntimeException ex)
      {
         mException = ex;
      }

      public EngineRuntimeException getException()
      {
         return mException;
      }

   }

   private static class ProvidersThread implements Runnable
   {
      private static final Logger logger = Logger.getLogger(ProvidersThread.class, SubSystem.Security);

      ServerCallContext currentContext;
      ExceptionHolder exceptionHolder;

      ProvidersThread(ServerCallContext scc, ExceptionHolder excepHolder)
      {
         currentContext = scc;
         exceptionHolder = excepHolder;
      }

      @Override
      public void run()
      {

         try
         {
            logger.traceDetail("Provider retriever started");
            /*
             * Provide the caller's call context to the new thread
             */
            CallState.setCallContext(currentContext);
            internalGetProviders();
         }
         catch (EngineRuntimeException ere)
         {
           exceptionHolder.setException(ere);
         }
         catch (Throwable t)
         {
           // Non-engine failures are wrapped as SECURITY_CANNOT_GET_PROVIDERS, so the caller
           // always rethrows an EngineRuntimeException.
           exceptionHolder.setException(new EngineRuntimeException(t, ExceptionCode.SECURITY_INVALID_CONFIGURATION, null, ExceptionContext.SECURITY_CANNOT_GET_PROVIDERS, null));
         }
         finally
         {
            // A failure while tracing is ignored so that it cannot replace the recorded result.
            try
            {
               logger.traceDetail("Provider retriever finished");
            }
            catch (Exception ex)
            {
            }
         }
         return;
      }
   }

}
