package com.fentanix.engine.persist;

import java.util.ArrayList;

/**
 * List of recoveryPersisters to be loaded in addition to default recoveryPersisters
*/
public class RecoveryPersisterRegistration
{
    /**
     * These are parallel lists, so index i of one matches index i of the other. Registration must
     * always add to both.
     */
    private static ArrayList<String> baseClassNames = new ArrayList<String>();
    private static ArrayList<Class>  persisterClasses = new ArrayList<Class>();
    private static final Class defaultClass = RecoveryPersister.class;

    static
    {
        registerPersisterClass("CustomObject", RecoveryPersister.class );
    }

    private static void registerPersisterClass(String baseClassName, Class persisterClass)
    {
        baseClassNames.add(baseClassName);
        persisterClasses.add(persisterClass);
    }

    /**
     * These getters return the live static lists, so changing a returned list changes lookups.
     */
    public static ArrayList getBaseClassNames()
    {
        return baseClassNames;
    }

    public static ArrayList getPersisterClasses()
    {
        return persisterClasses;
    }

    public static Class getRecoveryPersisterClass( String baseClassName )
    {
        // Unregistered names, including null, fall back to RecoveryPersister.
        int index = baseClassNames.indexOf(baseClassName);
        if( index >= 0 )
        {
            // Registered persister is found. Go with it.
            return persisterClasses.get(index);

        } else {
            // Registered persister is not found. Go with default persister.
            return defaultClass;
        }
    }
}
