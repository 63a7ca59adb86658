/*
 * Wraps one content conversion action with the object store id it came from, and caches three
 * handler capabilities that are looked up on first use. Each getter tests a volatile Boolean and,
 * while it is still null, asks HandlerFactory for the action's handler and stores the answers.
 * setCapabilities fills all three flags, while setIsTrusted fills only the trust flag.
 */
package com.fentanix.engine.conversion;

import com.fentanix.api.engine.ContentConversionHandler;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.CmContentConversionActionImpl;
import com.fentanix.engine.handlers.ContentConversionWrapper;
import com.fentanix.engine.handlers.HandlerFactory;

/**
 * Class providing access to various ContentConversionAction properties.
 * 
 */
public class ContentConversionActionData
{
   private CmContentConversionActionImpl action;
   private Id osId;
   /**
    * Null means not yet fetched; volatile makes a value written under the lock visible to readers
    * that test it without the lock.
    */
   private volatile Boolean requiresFile;
   private volatile Boolean isSynchronous;
   private volatile Boolean isTrusted;
   
   public ContentConversionActionData( Id osId, CmContentConversionActionImpl action )
   {
      this.osId = osId;
      this.action = action;
      this.requiresFile = null;
      this.isSynchronous = null;
      this.isTrusted = null;
   }
   
   public CmContentConversionActionImpl getConversionAction()
   {
      return action;
   }
   
   /**
    * The output class name is used only on the first fetch, so the flags it yields are returned
    * for every later name as well.
    */
   public boolean isSynchronous( String outputConversionClassName )
   {
      if( isSynchronous == null )
      {
         setCapabilities(outputConversionClassName);
      } 
      return isSynchronous;

   }
   
   public boolean isTrusted()
   {
      if( isTrusted == null )
      {
         setIsTrusted();
      } 
      return isTrusted;
   }
   
   public boolean requiresFile( String outputConversionClassName )
   {
      if( requiresFile == null )
      {
         setCapabilities(outputConversionClassName);
      } 
      return requiresFile;
   }
   
   /**
    * Also sets isTrusted, so a later isTrusted call needs no handler lookup; the handler must be a
    * ContentConversionWrapper or the cast throws ClassCastException.
    */
   private synchronized void setCapabilities( String outputConversionClassName )
   {
      // Unlikely duplicate initialization could occur under stress condition.
      ContentConversionHandler handler = HandlerFactory.getHandler( ContentConversionHandler.class, action, osId );
      isSynchronous = handler.isSynchronous( outputConversionClassName );
      requiresFile = handler.requiresFile( outputConversionClassName );
      isTrusted = ((ContentConversionWrapper)handler).isTrustedHandler();
   }
   
   private synchronized void setIsTrusted()
   {
      ContentConversionHandler handler = HandlerFactory.getHandler( ContentConversionHandler.class, action, osId );
      isTrusted = ((ContentConversionWrapper)handler).isTrustedHandler();
   }
}
