/*
 * Binds the static ContentConversion operations to one temp files directory fixed at construction,
 * and forwards every argument unchanged. The directory goes only to the three convert overloads;
 * the availability check, settings creation, settings copy and resume calls never receive it.
 */
package com.fentanix.engine.conversion;

import com.fentanix.api.admin.CmContentConversionSettings;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.engine.ContentConversionResult;
import com.fentanix.api.engine.ContentConversionServices;

import java.io.InputStream;

/**
 * Content Conversion Services implementation for content conversion.
 * 
 */
public class ContentConversionServicesImpl implements ContentConversionServices
{
   /**
    * Set only by the constructor, so it is null only if null was passed there.
    */
   private String tempFilesDirectory = null;
   
   public ContentConversionServicesImpl( String tempFilesDirectory )
   {
      this.tempFilesDirectory = tempFilesDirectory;
   }

   @Override
   public ContentConversionResult convert(ObjectStore objStore, IndependentlyPersistableObject sourceObject,
         int elementSequenceNumber, CmContentConversionSettings outputSettings, boolean allowAsync )
   {
      return ContentConversion.convert( objStore, sourceObject, elementSequenceNumber, outputSettings, tempFilesDirectory, allowAsync );
   }

   
   /**
    * Same flow as the object variant, but the source content is the file named by
    * inputContentFile, whose content type the caller gives explicitly.
    */
   public ContentConversionResult convert(ObjectStore objStore, String inputContentFile, String inputContentType,
         String retrievalName, CmContentConversionSettings outputSettings, boolean allowAsync )
   {
      return ContentConversion.convert( objStore, inputContentFile, inputContentType, retrievalName, outputSettings, tempFilesDirectory, allowAsync );
   }

   
   /**
    * Stream variant: the caller supplies the content as an InputStream together with its content
    * type.
    */
   public ContentConversionResult convert( ObjectStore objStore, InputStream inputContentStream, String inputContentType,
         String retrievalName, CmContentConversionSettings outputSettings, boolean allowAsync )
   {
      return ContentConversion.convert( objStore, inputContentStream, inputContentType, retrievalName, outputSettings, tempFilesDirectory, allowAsync );
   }

   @Override
   public boolean isConversionAvailable(ObjectStore objStore, String inputContentType,
         String conversionSettingsClass, boolean allowAsync )
   {
      return ContentConversion.isConversionAvailable( objStore, inputContentType, conversionSettingsClass, allowAsync );
   }

   
   public CmContentConversionSettings createDefaultSettings(ObjectStore objStore,
         String conversionSettingsClass)
   {
      return ContentConversion.createDefaultSettings( objStore, conversionSettingsClass );
   }

   @Override
   public CmContentConversionSettings copySettings(CmContentConversionSettings src)
   {
      return ContentConversion.copySettings( src );
   }

   /**
    * No temp directory is passed on this path; only the store, the deferral bytes and the settings
    * are forwarded.
    */
   @Override
   public ContentConversionResult resume(ObjectStore objStore, byte[] deferralData,
         CmContentConversionSettings outputSettings)
   {
      return ContentConversion.resume( objStore, deferralData, outputSettings );
   }
}
