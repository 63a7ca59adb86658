package com.fentanix.engine.upgrade;

import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.ErrorLayout;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.spi.LoggingEvent;

/**
 * Error log layout that also keeps the most recent upgrade messages for each domain or
 * object store, sorted by the prefix written by UpgradeLogger.
 *
 */
public class UpgraderLayout extends ErrorLayout
{
    protected static final String OSUpgradeStarter = "ObjectStoreUpgrade(";

    protected static final String DomUpgradeStarter = "DomainUpgrade(";
    
    // The maximum number of messages to store for display in the servlet --
    // only keeps this many of the most recent.
    private static final int maxMessages = ConfigValueLookup.getValueAsInt("com.fentanix.engine.upgrade.MaxServletMessages", 100);
    
    /**
     * Formats the event and records a copy of it when it is an upgrade message.
     * @see org.apache.log4j.Layout#format(LoggingEvent)
     */
    public String format(LoggingEvent event)
    {
        // Formatted first so the full line is returned even if recording below fails.
        String fullMessage = super.format(event);
        try
        {
            String objectStoreName = null;
            String domainName = null;
            
            // Store messages for each upgrader instance by sorting on prefix
            String message = event.getRenderedMessage();
            // Only messages carrying an UpgradeLogger prefix are recorded; others just pass
            // through.
            if (message.startsWith(OSUpgradeStarter))
            {
                // The name is the text up to the first ')', e.g. "ObjectStoreUpgrade(OS1) started"
                // gives "OS1".
                objectStoreName = 
                    message.substring(OSUpgradeStarter.length(), message.indexOf(')'));

                // getKey uses the logging thread's DomainContext.
                storeMessage(UpgradeLogger.getKey(objectStoreName), 
                             UpgradeLogger.getObjectStoreMessages(), 
                             fullMessage);
            }
            else if (message.startsWith(DomUpgradeStarter))
            {
                domainName = 
                    message.substring(DomUpgradeStarter.length(), message.indexOf(')'));

                storeMessage(UpgradeLogger.getKey(domainName), 
                            UpgradeLogger.getDomainMessages(), 
                            fullMessage);
            }
        }
        catch (Throwable t)
        {
            // we're still returning the fullMessage -- just so it doesn't get lost
            System.out.println("The following exception was encountered while recording uprade servlet messages: ");
            // Any failure, such as a missing ')', is only printed, and logging continues.
            t.printStackTrace();
        }
        
        return fullMessage;
    }
    
    private void storeMessage(String targetName, HashMap targetMap, String message)
    {
        // The map is shared by every logger, so adds are made under its lock.
        synchronized (targetMap)
        {
            ArrayList messages = (ArrayList)targetMap.get(targetName);
            if (messages == null)
            {
                messages = new ArrayList(maxMessages);
                targetMap.put(targetName, messages);
            }
            messages.add(message);
            // Keeps only the newest maxMessages (default 100): the 101st message drops the oldest.
            while (messages.size() > maxMessages)
            {
                messages.remove(0);
            }
        }
    }

    /**  No header is written by this layout.
     */
    public String getHeader()
    {
        return null;
    }
    
}
