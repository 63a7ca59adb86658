/*
 * Stand-in for the repository bridge client's item retrieval options. Part of a plain in-memory stand-in of the
 * bridge client (see Repository): no bridge server is reached.
 */
package com.venetica.vbr.client;

/**
 * Which properties and security information a retrieval fetches. The stand-in's items carry
 * neither, so the options are kept and change nothing.
 */
public class ItemRetrievalOptions {
    /**
     * How much of a kind of information to fetch.
     */
    public enum OptionType {
        NONE, ALL
    }

    private OptionType propertyOption = OptionType.ALL;
    private OptionType securityOption = OptionType.ALL;

    public void setPropertyOption(OptionType option) {
        this.propertyOption = option;
    }

    public void setSecurityOption(OptionType option) {
        this.securityOption = option;
    }

    public String toString() {
        return "properties=" + propertyOption + ", security=" + securityOption;
    }
}
