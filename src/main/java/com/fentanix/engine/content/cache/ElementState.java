package com.fentanix.engine.content.cache;

/**
 * Read-only view; ElementManager replaces instances instead of changing them.
 */
interface ElementState
{
    ElementKey getElementKey();

    // whether information about the element was loaded,
    // i.e. whether the object creation date and element state are set in the state object.
    boolean isElementInformationLoaded();

    long getObjectCreateDateMillis();

    // last modification after buddy file written/deleted, or explicit invalidation
    long getElementLastModified();

    // information based on buddy file validity:
    boolean isBuddyFileValid();
    int getElementState();
}
