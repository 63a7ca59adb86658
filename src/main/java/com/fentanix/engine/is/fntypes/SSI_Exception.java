/*
 * An application exception that keeps its own message, error code, cause, error tuple,
 * IMS-unavailable flag and reject reason instead of passing them to Exception. For that reason
 * getMessage, getCause and toString are overridden to read these fields. Constructors that take
 * another exception copy its code, tuple and IMS flag when it is an SSI_Exception or
 * FN_IS_RPCException. Constructors that take an FN_IS_ErrorTuple set the IMS flag by matching its
 * error number against FN_IS_RPC_ErrorConstants.IMS_NOT_AVAILABLE.
 */
package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_ErrorConstants;

public class SSI_Exception extends Exception
{
   private String            m_errormsg    = null;
   private String            m_errorCode   = null;
   private Exception         m_excObj      = null;
   private boolean           m_isImsUnavailable = false;
   private FN_IS_ErrorTuple  m_errorTuple  = null;
   /**
    * Stays -1 unless it is set through the setter or copied from an FN_IS_RPCException by the
    * single-exception constructor.
    */
   private short             m_rejectReason = -1;    // Associated reject reason

   public SSI_Exception()
   {
      super();
   }

   /**
    * excObj must be non-null, because its message is read immediately and becomes this exception's
    * message. Only the FN_IS_RPCException branch also copies the reject reason.
    */
   public SSI_Exception(Exception excObj)
   {
      super();
      this.m_excObj = excObj;
      this.m_errormsg = excObj.getMessage();
      // if provided exception is an ssi exception, copy some of the data from it
      if (excObj instanceof SSI_Exception)
      {
         this.m_errorCode = ((SSI_Exception)excObj).getErrorCode();
         this.m_errorTuple = ((SSI_Exception)excObj).getErrorTuple();
         this.m_isImsUnavailable = ((SSI_Exception)excObj).isImsUnavailable();
      }
      else if (excObj instanceof FN_IS_RPCException)
      {
         this.m_errorCode = ((FN_IS_RPCException)excObj).getErrorCode();
         this.m_errorTuple = ((FN_IS_RPCException)excObj).getErrorTuple();
         this.m_isImsUnavailable = ((FN_IS_RPCException)excObj).isImsUnavailable();
         this.m_rejectReason = ((FN_IS_RPCException)excObj).getRejectReason();
      }
   }

   public SSI_Exception(Exception excObj, FN_IS_ErrorTuple err)
   {
      super();
      this.m_excObj = excObj;
      this.m_errormsg = excObj.getMessage();

      // if provided exception is an ssi exception, copy some of the data from it
      if (excObj instanceof SSI_Exception)
      {
         this.m_errorCode = ((SSI_Exception)excObj).getErrorCode();
         this.m_errorTuple = ((SSI_Exception)excObj).getErrorTuple();
         this.m_isImsUnavailable = ((SSI_Exception)excObj).isImsUnavailable();
      }
      else if (excObj instanceof FN_IS_RPCException)
      {
         this.m_errorCode = ((FN_IS_RPCException)excObj).getErrorCode();
         this.m_errorTuple = ((FN_IS_RPCException)excObj).getErrorTuple();
         this.m_isImsUnavailable = ((FN_IS_RPCException)excObj).isImsUnavailable();
      }

      // set m_isImsUnavailable if the provided FN_IS_ErrorTuple indicates that IMS is not available
      if ((err != null) && (!err.isSuccess()))
      {
         int n = FN_IS_RPC_ErrorConstants.IMS_NOT_AVAILABLE.length;
         long error = err.getErrNum();
      
         for (int i = 0; i < n; i++)
         {
            if (FN_IS_RPC_ErrorConstants.IMS_NOT_AVAILABLE[i] == error)
               {
                  m_isImsUnavailable = true;
                  break;
               }
         }
         this.setErrorTuple(err);
      }
   }

   public SSI_Exception(FN_IS_ErrorTuple err)
   {
      super();

      // set m_isImsUnavailable if the provided FN_IS_ErrorTuple indicates that IMS is not available
      if ((err != null) && (!err.isSuccess()))
      {
         int n = FN_IS_RPC_ErrorConstants.IMS_NOT_AVAILABLE.length;
         long error = err.getErrNum();
      
         for (int i = 0; i < n; i++)
         {
            if (FN_IS_RPC_ErrorConstants.IMS_NOT_AVAILABLE[i] == error)
               {
                  m_isImsUnavailable = true;
                  break;
               }
         }
         this.setErrorTuple(err);
      }
   }

   public SSI_Exception(String errorMessage)
   {
      super();
      m_errormsg = errorMessage;
   }

   public SSI_Exception(String errorMessage, String errorCode)
   {
      super();
      m_errormsg  = errorMessage;
      m_errorCode = errorCode;
   }

   public SSI_Exception(String errorMessage, Exception excObj)
   {
      super();
      m_errormsg   = errorMessage;
      m_excObj    = excObj;
   }

   public SSI_Exception(String errorMessage, String errorCode, Exception excObj)
   {
      super();
      m_errormsg   = errorMessage;
      m_errorCode  = errorCode;
      m_excObj     = excObj;
   }

   public void setMessage(String errorMessage)
   {
      this.m_errormsg = errorMessage;
   }

   public void setErrorCode(String strErrorCode)
   {
      this.m_errorCode = strErrorCode;
   }

   public void setImsUnavailable(boolean imsUnavailable)
   {
      this.m_isImsUnavailable = imsUnavailable;
   }

   public String getMessage()
   {
      // Concatenating with "" turns an unset message into the text "null" instead of returning
      // null.
      return ("" + m_errormsg);
   }

   public Throwable getCause()
   {
      // Returns the wrapped exception, since super() is never given a cause.
      return m_excObj;
   }

   public String getErrorCode()
   {
      return m_errorCode;
   }

   public boolean isImsUnavailable()
   {
      return m_isImsUnavailable;
   }

   public String toString()
   {
      // Joins the code, message and cause text, adding each part only when it is non-null. For
      // example, code IS_SSI_8405 with message "failed" and no cause gives "IS_SSI_8405: failed".
      String message = "";

      if (m_errorCode != null)
         message += (m_errorCode + ": ");

      if (m_errormsg != null)
         message += m_errormsg;

      if(m_excObj != null)
         message += "\r\n" + m_excObj.toString();

      return (message);
   }

   public FN_IS_ErrorTuple getErrorTuple()
   {
      return this.m_errorTuple;
   }

   public void setErrorTuple(FN_IS_ErrorTuple errorTuple)
   {
      this.m_errorTuple = errorTuple;
   }

   /**
    * Get the reject reason
    * @return short reason  --  Reject reason
    */
   public short getRejectReason()
   {
      return m_rejectReason;
   }

   /**
    * Set the reject reason
    * @param rejectReason  --  Short reason for failure
    */
   public void setRejectReason(short rejectReason)
   {
      m_rejectReason = rejectReason;
   }
}
