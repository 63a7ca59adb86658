package com.fentanix.engine.retrieve;

/**
 * StorageDeviceRetriever
 * 
 * Retrieves StorageDevice objects.
 *
 */
public class StorageDeviceRetriever extends SubscribableClassRetriever
{

}
