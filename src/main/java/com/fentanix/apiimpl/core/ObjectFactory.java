package com.fentanix.apiimpl.core;

import com.fentanix.api.action.Create;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes engine objects. The implementation class of a class is the class of this package named
 * after it with "Impl" appended; a class without one (a subclass defined in the metadata) is
 * made as the first of its superclasses that has one, nearest first. A class named by the id of
 * a system class stands for that class. A class none of whose
 * classes has an implementation is made as the base class that fits its reference.
 */
public final class ObjectFactory {

    private static final String IMPL_PACKAGE = ObjectFactory.class.getPackage().getName() + ".";

    /** Implementation class by class name; classes without one map to NONE. */
    private static final Map implClasses = new ConcurrentHashMap();
    private static final Object NONE = new Object();

    /** Symbolic names of the system classes, by their ids (the Class_ ids of Constants). */
    private static final Map classNamesById = new HashMap();

    static {
        Field[] fields = Constants.class.getFields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().startsWith("Class_") && fields[i].getType() == Id.class) {
                try {
                    classNamesById.put(fields[i].get(null), fields[i].getName().substring("Class_".length()));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private ObjectFactory() {
    }

    /** @return a reference to an object that does not live in an object store */
    public static GlobalIdentity getGlobalReference(String className, Id id) {
        return new GlobalIdentity(className, id);
    }

    /** @return a reference to an object of an object store */
    public static RepositoryIdentity getRepositoryReference(String className, GlobalIdentity objectStore, Id id) {
        return new RepositoryIdentity(className, objectStore, id);
    }

    /** Makes an object that does not live in an object store, by id. */
    public static EngineObjectImpl getInstance(ConnectionImpl connection, String className, String[] superClasses,
            Id id, DomainImpl domain) {
        return getInstance(new GlobalIdentity(className, id), superClasses, connection);
    }

    /** Makes an object that does not live in an object store, by name. */
    public static EngineObjectImpl getInstance(ConnectionImpl connection, String className, String[] superClasses,
            String name, DomainImpl domain) {
        return getInstance(new GlobalIdentity(className, name), superClasses, connection);
    }

    /** Makes an object of the object store, by id. */
    public static EngineObjectImpl getInstance(ObjectStoreImpl os, String className, String[] superClasses, Id id) {
        return getInstance(new RepositoryIdentity(className, (GlobalIdentity) os.getObjectReference(), id),
            superClasses, os.getConnection());
    }

    /** Makes an object of the object store, by path (a name starting with "/"), by id (an id string) or by name. */
    public static EngineObjectImpl getInstance(ObjectStoreImpl os, String className, String[] superClasses,
            String nameOrPath) {
        Id id = Id.asIdOrNull(nameOrPath);
        if (id != null)
            return getInstance(os, className, superClasses, id);
        GlobalIdentity osRef = (GlobalIdentity) os.getObjectReference();
        ObjectReferenceBase ref = nameOrPath != null && nameOrPath.startsWith("/")
            ? (ObjectReferenceBase) new ObjectByPath(className, osRef, nameOrPath)
            : new ObjectByName(className, osRef, nameOrPath);
        return getInstance(ref, superClasses, os.getConnection());
    }

    /** Makes a dependent object: the item at an index of a list property of the parent. */
    public static EngineObjectImpl getDependentInstance(ConnectionImpl connection, String className,
            String[] superClasses, ObjectReferenceBase parent, String propertyName, Integer index) {
        return getInstance(new DependentIdentity(className, parent, propertyName, index), superClasses, connection);
    }

    /**
     * Makes a new object, to be created when it is saved.
     *
     * @param createAction the object's Create, or null for a plain Create of the reference's class
     *        and id; a new object of an object store named without an id gets a new id
     */
    public static EngineObjectImpl createInstance(ObjectReferenceBase reference, String[] superClasses,
            ConnectionImpl connection, Create createAction) {
        if (reference instanceof RepositoryIdentity && reference.getObjectId() == null)
            reference = new RepositoryIdentity(reference.getClassIdentity(), reference.getObjectStoreReference(), Id.createId());
        EngineObjectImpl eo = getInstance(reference, superClasses, connection);
        if (createAction == null)
            createAction = new Create(reference.getClassIdentity(),
                reference.getObjectId() == null ? null : reference.getObjectId().toString(), null, null, null, null);
        eo.addPendingAction(createAction);
        return eo;
    }

    /**
     * Makes the object a reference names (not fetched: it holds no properties).
     *
     * @param superClasses the names of the class's superclasses, nearest first, or null
     */
    public static EngineObjectImpl getInstance(ObjectReferenceBase reference, String[] superClasses,
            ConnectionImpl connection) {
        String className = reference.getClassIdentity();
        Class impl = findImplClass(className, superClasses);
        if (impl == null)
            impl = reference instanceof DependentIdentity ? EngineObjectImpl.class
                : reference instanceof GlobalIdentity ? IndependentObjectImpl.class
                : IndependentlyPersistableObjectImpl.class;
        EngineObjectImpl eo;
        try {
            eo = (EngineObjectImpl) impl.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new EngineRuntimeException(e, ExceptionCode.API_UNSUPPORTED_API_CLASS, new Object[] { className });
        }
        eo.setClassName(className);
        eo.setSuperClasses(superClasses);
        eo.setObjectReference(reference);
        eo.setObjectId(reference.getObjectId());
        eo.setConnection(connection);
        return eo;
    }

    private static Class findImplClass(String className, String[] superClasses) {
        Class c = implClass(className);
        for (int i = 0; c == null && superClasses != null && i < superClasses.length; i++)
            c = implClass(superClasses[i]);
        return c;
    }

    private static Class implClass(String className) {
        if (className == null)
            return null;
        Id classId = Id.asIdOrNull(className);
        if (classId != null) {
            String name = (String) classNamesById.get(classId);
            if (name == null)
                return null;
            className = name;
        }
        Object c = implClasses.get(className);
        if (c == null) {
            try {
                Class k = Class.forName(IMPL_PACKAGE + className + "Impl");
                c = EngineObjectImpl.class.isAssignableFrom(k) ? k : NONE;
            } catch (ClassNotFoundException e) {
                c = NONE;
            } catch (LinkageError e) {
                c = NONE;
            }
            implClasses.put(className, c);
        }
        return c == NONE ? null : (Class) c;
    }
}
