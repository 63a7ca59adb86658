/*
 * Stand-in for the repository bridge client's item class. Part of a plain in-memory stand-in of the
 * bridge client (see Repository): no bridge server is reached.
 */
package com.venetica.vbr.client;

/**
 * An item class, known by its name.
 */
public class ItemClass {
    private final String name;

    ItemClass(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
