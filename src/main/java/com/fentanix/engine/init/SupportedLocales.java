/*
 * Loads the locale index res/locales.properties, which maps each locale name to a file suffix,
 * then builds parallel arrays of locale names, languages and countries. It also builds two maps
 * from message key to per-locale text, one read from files named smd.<suffix> and one from
 * pd.<suffix>. The default locale comes from LocaleUtils at class initialization; during loading
 * it may be narrowed to its language or replaced by en-us. The array and map accessors load
 * everything on first use. getOperativeLocaleIndex picks a slot in the arrays, and that slot also
 * indexes each LocaleString array held in the maps.
 */
package com.fentanix.engine.init;

import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.LocaleUtils;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.ExecutionValues;
import com.fentanix.engine.metadatacache.LocaleString;
import com.fentanix.engine.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

/**
 * This utility class is used for initializing and retrieving info regarding
 * locales supported by the engine.
 * 
 */
public class SupportedLocales
{
   // Properties file listing all supported locales
   public final static String LOCALE_INDEX = "res/locales.properties";

   /**
    * Used when neither the default locale nor its language alone is in the index; its file also
    * supplies the key set and the text for any missing translation.
    */
   private final static String FALLBACK_LOCALE = "en-us";   // root locale
   /**
    * Starts as the configured default, but loadSpecificResources may rewrite it, so it can change
    * after class initialization.
    */
   private static String defaultLocale = null;

   /**
    * When true, no per-key warning lists the locales whose file lacks that key.
    */
   private static boolean silenceWarnings = ConfigValueLookup.getValueAsBoolean(
      "com.fentanix.engine.init.SilenceLocaleWarnings",false);
   /**
    * When true, each key logs the locales whose text equals the en-us text.
    */
   private static boolean dumpNontranslated = ConfigValueLookup.getValueAsBoolean(
      "com.fentanix.engine.init.DumpNontranslated", false);

   /**
    * Slot of en-us in the arrays; it stays 0 when en-us is the default locale, because slot 0 is
    * then filled before the loop that sets this.
    */
   private static int enUsIndex = 0;

   // Locale info
   private static String[] localesSupported = null;
   private static String[] languages = null;
   private static String[] countries = null;

   /**
    * Language at [0] and country at [1] of the default locale; [1] may be null and is cleared when
    * the default is narrowed to its language.
    */
   private static String[] localeParts = null;

   /**
    * Keyed by type_name_modifier, each value holding one LocaleString per supported slot.
    */
   private static HashMap<String,LocaleString[]> smdInfo;
   /**
    * Keyed by permission token, with the same slot layout as smdInfo.
    */
   private static HashMap<String,LocaleString[]> pdInfo;

   private static final Logger logger = Logger.getLogger(SupportedLocales.class,SubSystem.Engine);

   static
   {
      defaultLocale = LocaleUtils.getDefaultLocaleName();
      localeParts = LocaleUtils.validateLocaleName(defaultLocale, true);   // check and adjust locale format
   }

   public static String[] localesSupported()
   {
      // All three array accessors share one loader, so whichever runs first fills all three arrays
      // and both maps.
      if (localesSupported == null)
         loadLocalizationResources();

      return localesSupported;
   }

   public static String[] languagesSupported()
   {
      if (languages == null)
         loadLocalizationResources();

      return languages;
   }

   public static String[] countriesSupported()
   {
      if (countries == null)
         loadLocalizationResources();

      return countries;
   }

   /**
    * Get an index for the best locale for use in providing localized resources. This index can be used to retrieve 
    * localized strings from the various localized info arrays.
    * 
    * @param language
    * @param country
    * @return index to locale best matching the local and country passed.  This is never < 0
    */
   public static int getOperativeLocaleIndex(String language, String country)
   {
      // Check for special case language-country combinations that require product-specific mapping
      String[] lc = { language, country };
      // The helper may rewrite both parts in place, which is why they travel in lc and are copied
      // back.
      boolean didChange = LocaleUtils.localeSpecialCaseSwitcheroo(lc);
      if (didChange)
      {
         language = lc[0];
         country = lc[1];   
      }   
         
      // Reads the arrays directly without loading them, so a loading accessor must have run first.
      // Matching has three levels: exact language and country, then language alone, then slot 0.
      int languageMatch = -1;
      for (int l = 0; l < localesSupported.length; l++)
      {
         if (languages[l].equalsIgnoreCase(language)) // language match
         {
            if (country == null)
            {
               if (countries[l] == null) // both language country
               {
                  traceOperativeLocale(l, language, country);
                  return l; // level0
               }
            }
            else // (country != null)
            {
               if (country.equalsIgnoreCase(countries[l])) // match country
               {
                  traceOperativeLocale(l, language, country);
                  return l; // level0
               }
            }
            // A language-only entry replaces an earlier country variant as the fallback. E.g. with
            // slots [en-us, pt-br, pt] and a request for pt-pt, slot 1 is taken first, then slot 2
            // because its country is null, so 2 is returned.
            if (languageMatch < 0 || countries[l] == null)
            {
               languageMatch = l; // match on language, can try country
               // e.g. for pt-br, return pt
            }
         } // if lang equal
      } // for localesSupported
      if (languageMatch >= 0) // level1
      {
         traceOperativeLocale(languageMatch, language, country);
         return languageMatch;
      }
      // Level2 (or level0 for nomatch) is just return the 0th item in the resource list
      traceOperativeLocale(0, language, country);
      // Slot 0 holds the default locale when its file loaded, otherwise the first index entry
      // reached by key iteration.
      return 0;
   }

   private static void traceOperativeLocale(int idx, String language, String country)
   {
      if (logger.isDetailTraceEnabled())
      {
         // Only results other than en-us are traced.
         if (idx != enUsIndex)
            logger.traceDetail("Operative locale from language = '" 
               + language + "', country = '" + country + "' is '" + localesSupported[idx] + "'");
      }
   }

   public static LocaleString[] getLocalizedMetadata(String type, String name, String modifier)
   {
      if (smdInfo == null)
         loadLocalizationResources();

      // A null part is concatenated as the text null, and the result is null when no entry has the
      // key.
      String smdKey = type + "_" + name + "_" + modifier;
      return smdInfo.get(smdKey);
   }

   public static String getLocalizedPermissionDescription(String token)
   {
      if (pdInfo == null)
         loadLocalizationResources();

      LocaleString[] localizedPDs = pdInfo.get(token);
      ExecutionValues ev = CallState.getCallContext().getExecutionValues();
      // Uses the slot chosen for the current call, so the text is in that call's locale; that
      // index must fall inside the array built at load time.
      return localizedPDs[ev.getOperativeLocaleIndex()].text;
   }

   public static String getDefaultLocale()
   {
      return defaultLocale;
   }

   public static String getDefaultLocaleLanguage()
   {
      return localeParts[0]; // language
   }

   public static String getDefaultLocaleCountry()
   {
      return localeParts[1]; // country, may be null
   }

   private static void loadLocalizationResources()
   {
      // Both maps are replaced before loading, so after a failure they are empty rather than null
      // and the lazy checks on them do not retry.
      smdInfo = new HashMap();
      pdInfo = new HashMap();

      InputStream is = 
         SupportedLocales.class.getClassLoader().getResourceAsStream(LOCALE_INDEX);
      Properties props = new Properties();
      try
      {
         if (logger.isSummaryTraceEnabled())
            logger.traceSummary("Loading master localization resource index - " + LOCALE_INDEX + " ...");

         // A missing index leaves is null, and Properties.load then throws NullPointerException,
         // which the catch below logs.
         props.load(is);

         // Each pass rebuilds the shared arrays and may adjust defaultLocale, so the pd pass sees
         // the default already settled by the smd pass.
         loadSpecificResources("smd", props, smdInfo );
         loadSpecificResources("pd", props, pdInfo );
      }
      catch (Throwable t)
      {
         logger.warn("Unable to load master localized resource index - " + LOCALE_INDEX, t); 
      }
      finally
      {
         try
         {
            if (is != null)
               is.close();
         }
         catch (IOException e)
         {
         }
      }
   }

   private static void loadSpecificResources(String prefix, Properties props, HashMap localeInfo)
   {
      try
      {
         int l = 0;
         int size = props.size();
         // One slot per index entry; slot 0 is reserved for the default locale and the rest follow
         // key iteration order.
         localesSupported = new String[size];
         languages = new String[size];
         countries = new String[size];

         Properties localeProps[] = new Properties[size];
         Iterator iter;
         String locale = defaultLocale;
         // Index keys are matched lowercased, e.g. a default of FR looks up fr.
         String suffix = props.getProperty(locale.toLowerCase());
         // A default with a country first falls back to its language entry, and only then to
         // en-us.
         if (suffix == null && (localeParts[1] != null && localeParts[1].length() > 0))
         {
            // default locale with country not found, e.g. fr-ca -- try language only before fallback to en-us
            suffix = props.getProperty(localeParts[0].toLowerCase()); // pick first, will get en-us otherwise, regardless of provided default locale
            if (suffix != null)
            {
               logger.info("DefaultLocale value of '" + defaultLocale + "' is not identified with a supported locale.  Setting default locale to '" + localeParts[0].toLowerCase() + "'.");
               defaultLocale = localeParts[0].toLowerCase();
               localeParts[1] = null;
            }
         }
         if (suffix == null)   // try fallback locale en-us
         {
            logger.warn("DefaultLocale value of '" + defaultLocale + "' " + "is not properly configured (no supported locale file exists).  Using '" + FALLBACK_LOCALE + "'.");
            
            defaultLocale = FALLBACK_LOCALE;
            localeParts = LocaleUtils.validateLocaleName(defaultLocale, true);
            locale = defaultLocale;
            suffix = props.getProperty(locale);
         }
         suffix = suffix.trim();
         String localeFile = prefix + "." + suffix;
         boolean defaultLocalePresent = false;
         if (suffix != null)
         {
            localesSupported[l] = locale;
            String[] tmp = locale.split("-");
            languages[l] = tmp[0].intern(); // language
            if (tmp.length > 1)
               countries[l] = tmp[1].intern(); // country
            else
               countries[l] = null;

            InputStream localeStream = SupportedLocales.class.getClassLoader().getResourceAsStream("res/" + localeFile);
            if (localeStream == null)
            {
               logger.warn("Localization resource file 'res/" + localeFile + "' " +
                  "for default locale '" + defaultLocale + "' cannot be found.  " + 
                  "Resources from first available locale will be used instead.");
            }
            else
            {
               localeProps[l] = new Properties();
               try
               {
                  if (logger.isSummaryTraceEnabled())
                     logger.traceSummary("Loading localization resource file - res/" + localeFile + " ...");

                  localeProps[l].load(localeStream);
                  // l advances only when the default file loaded; otherwise the first loop entry
                  // reuses slot 0 and defaultLocalePresent stays false.
                  l++;
                  defaultLocalePresent = true;
               }
               catch (Throwable t)
               {
                  logger.warn("Unable to load localized resource file - res/" + localeFile, t);
                  localeProps[l] = null;
               }
               finally
               {
                  try
                  {
                     localeStream.close();
                  }
                  catch (IOException e)
                  {
                  }
               }
            }
         }
         iter = props.keySet().iterator();

         while (iter.hasNext())
         {
            locale = (String)iter.next();
            locale = locale.trim();
            // The default already fills slot 0, so its index entry is skipped here to avoid a
            // second slot.
            if (defaultLocalePresent && defaultLocale.equalsIgnoreCase(locale))
               continue;

            suffix = props.getProperty(locale);
            suffix = suffix.trim();
            localesSupported[l] = locale.intern();
            // Records where en-us lands so later lookups can fall back to its text.
            if (locale.equalsIgnoreCase(FALLBACK_LOCALE))
               enUsIndex = l;

            String[] tmp = locale.split("-");
            languages[l] = tmp[0].intern(); // language
            if (tmp.length > 1)
               countries[l] = tmp[1].intern(); // country
            else
               countries[l] = null;

            localeFile = prefix + "." + suffix;
            InputStream localeStream = SupportedLocales.class.getClassLoader().getResourceAsStream("res/" + localeFile);
            if (localeStream == null)
            {
               logger.warn("Localization resource file 'res/" + localeFile + "' " +
                  "for locale '" + locale + "' cannot be found.  " +
                  "Resources from locale '" + localesSupported[enUsIndex] + "' will be used instead.");
            }
            else
            {
               localeProps[l] = new Properties();
               try
               {
                  if (logger.isSummaryTraceEnabled())
                     logger.traceSummary("Loading localization resource file - res/" + localeFile + " ...");

                  localeProps[l].load(localeStream);
               }
               catch (Throwable t)
               {
                  logger.warn("Unable to load localized resource file - res/" + localeFile, t);
                  localeProps[l] = null;
               }
               finally
               {
                  try
                  {
                     localeStream.close();
                  }
                  catch (IOException e)
                  {
                  }
               }
            }
            // Advances even when the file is missing or failed, leaving a null Properties, so
            // every key in this slot uses the en-us text without a missing-key warning.
            l++;
         }

         // Only keys defined in the en-us file become map entries; a key found only in another
         // locale's file is dropped.
         iter = localeProps[enUsIndex].keySet().iterator();

         while (iter.hasNext())
         {
            String key = ((String)iter.next()).trim();
            LocaleString[] lsa = new LocaleString[localesSupported.length];         
            StringBuffer missingLocales = null;   // no translation is provided in corresponding locale file
            StringBuffer nontranslatedLocales = null;   // translation = enUS
            for (l = 0; l < localesSupported.length; l++)
            {
               String text;
               if (localeProps[l] == null)
                  text = localeProps[enUsIndex].getProperty(key);
               else
               {
                  text = localeProps[l].getProperty(key);
                  if (text == null)
                  {
                     if (!silenceWarnings)
                     {
                        if (missingLocales == null)
                           missingLocales = new StringBuffer("");
                        if (missingLocales.length() > 0)
                           missingLocales.append(", ");

                        missingLocales.append(localesSupported[l]);
                     }
                     // For a missing key the en-us text is used, and the locale is added to a
                     // single warning issued for that key.
                     text = localeProps[enUsIndex].getProperty(key);
                  }
                  else
                  {
                     text = text.trim().intern();
                     if (dumpNontranslated)
                     {
                        if (l != enUsIndex)
                        {
                           String enUsText = localeProps[enUsIndex].getProperty(key);
                           enUsText = enUsText.trim().intern();
                           // Equal text after trimming counts as untranslated; en-us is never
                           // compared with itself.
                           if (enUsText.equals(text))
                           {
                              if (nontranslatedLocales == null)
                                 nontranslatedLocales = new StringBuffer("");
                              if (nontranslatedLocales.length() > 0)
                                 nontranslatedLocales.append(", ");

                              nontranslatedLocales.append(localesSupported[l]);
                           }
                        }
                     }
                  }
               }
               // lsa uses the same slots as the arrays, which is what getOperativeLocaleIndex
               // returns.
               lsa[l] = new LocaleString(languages[l], countries[l], text);
            }

            localeInfo.put(key, lsa);

            if (!silenceWarnings && missingLocales != null)
            {
               logger.warn("Missing locale-specific translations for key '" + key + "' " +
                  "for the following locales: " + missingLocales.toString() + ".  " + 
                  "Using '" + localesSupported[enUsIndex] + "' locale instead.");
            }
            if (dumpNontranslated && nontranslatedLocales != null)
            {
               logger.info("Key '" + key + "' is using enUS text for the following locales: " + nontranslatedLocales.toString());
            }
         }
      }
      catch (Throwable t)
      {
         // Any exception ends this pass with a warning, and entries already put into the map stay.
         logger.warn("Unable to load localized resources for prefix: " + prefix, t);
      }
   }

}
