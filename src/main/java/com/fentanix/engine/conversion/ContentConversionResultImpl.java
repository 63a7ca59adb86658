/*
 * Mutable holder whose type records which outcome was set last: stream, deferred, unable or
 * abandoned. Type is null until a setter runs, and setDeferralData replaces only the bytes.
 */
package com.fentanix.engine.conversion;

import com.fentanix.api.engine.ContentConversionResult;

import java.io.InputStream;

/**
 * Holds the result of a content conversion.
 * 
 */
public class ContentConversionResultImpl implements ContentConversionResult
{
   private ResultType type;
   
   private InputStream resultStream;
   
   private byte[] deferralData;
   
   private int deferralSeconds;
   
   @Override
   public ResultType getResultType()
   {
      return type;
   }

   public void setStreamResult(InputStream s)
   {
      resultStream = s;
      type = ResultType.STREAM;
   }
   
   @Override
   public InputStream getStreamResult()
   {
      return resultStream;
   }

   public void setDeferral( byte[] deferralData, int deferralSeconds )
   {
      this.deferralData = deferralData;
      this.deferralSeconds = deferralSeconds;
      type = ResultType.DEFERRED;
   }

   /**
    * Replaces the bytes without touching the type or the delay.
    */
   void setDeferralData( byte[] deferralData )
   {
      this.deferralData = deferralData;
   }

   @Override
   public byte[] getDeferralData()
   {
      return deferralData;
   }

   @Override
   public int getDeferralDelay()
   {
      return deferralSeconds;
   }

   /**
    * Leaves any stream or deferral fields set earlier in place, so their getters still return
    * them.
    */
   public void setUnableResult()
   {
      type = ResultType.UNABLE;
   }
   
   public void setAbandonedResult()
   {
      type = ResultType.ABANDONED;
   }

}
