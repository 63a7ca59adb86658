/*
 * Stand-in for the application server's member manager helper that creates the data objects of
 * its requests. Plain stand-in: the member manager's schema is not rebuilt. Its data objects are
 * open: any property can be set on them, and a property that is not set reads as null (a list
 * property as a new empty list). The root's "contexts", "entities" and "controls" are lists, as
 * are the properties that already hold a list when a data object is created in them.
 */
package com.ibm.websphere.wim.util;

import commonj.sdo.DataObject;
import commonj.sdo.Property;
import commonj.sdo.Type;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates the root, entity and control data objects of member manager requests.
 */
public class SDOHelper {

    /** The namespace of the member manager's types. */
    private static final String WIM_NS_URI = "urn:stand-in:member-service";

    private SDOHelper() {
    }

    /** Creates an empty request or result root, with empty contexts, entities and controls. */
    public static DataObject createRootDataObject() {
        DataObject root = newDataObject(new OpenType(WIM_NS_URI, "Root"), null);
        root.set("contexts", new ArrayList());
        root.set("entities", new ArrayList());
        root.set("controls", new ArrayList());
        return root;
    }

    /**
     * Adds an entity of the given type to the root's entities.
     * @param nsURI the type's namespace, or null for the member manager's
     */
    public static DataObject createEntityDataObject(DataObject root, String nsURI, String entityType) {
        return root.createDataObject("entities", nsURI != null ? nsURI : WIM_NS_URI, entityType);
    }

    /**
     * Adds a control of the given type to the root's controls.
     * @param nsURI the type's namespace, or null for the member manager's
     */
    public static DataObject createControlDataObject(DataObject root, String nsURI, String controlType) {
        return root.createDataObject("controls", nsURI != null ? nsURI : WIM_NS_URI, controlType);
    }

    private static DataObject newDataObject(Type type, DataObject container) {
        return (DataObject) Proxy.newProxyInstance(SDOHelper.class.getClassLoader(),
            new Class[] { DataObject.class }, new OpenDataObject(type, container));
    }

    /**
     * The type of an open data object: its properties are those set on the instance.
     */
    private static class OpenType implements Type {

        private final String uri;
        private final String name;

        OpenType(String uri, String name) {
            this.uri = uri;
            this.name = name;
        }

        public String getName() { return name; }
        public String getURI() { return uri; }
        public Class getInstanceClass() { return DataObject.class; }
        public boolean isInstance(Object object) {
            return object instanceof DataObject && ((DataObject) object).getType() == this;
        }
        public List getProperties() { return Collections.EMPTY_LIST; }
        public Property getProperty(String propertyName) { return null; }
        public boolean isDataType() { return false; }
        public boolean isOpen() { return true; }
        public boolean isSequenced() { return false; }
        public boolean isAbstract() { return false; }
        public List getBaseTypes() { return Collections.EMPTY_LIST; }
        public List getDeclaredProperties() { return Collections.EMPTY_LIST; }
        public List getAliasNames() { return Collections.EMPTY_LIST; }
        public List getInstanceProperties() { return Collections.EMPTY_LIST; }
        public Object get(Property property) { return null; }
        public String toString() { return uri + "#" + name; }
    }

    /**
     * The behaviour of an open data object: its values by property name, its type and its
     * container. The DataObject methods that take a property name are served; those that take a
     * Property, an index or a path, and the graph, sequence and change summary methods, are not.
     */
    private static class OpenDataObject implements InvocationHandler {

        private final Type type;
        private DataObject container;
        private final Map values = new LinkedHashMap();

        OpenDataObject(Type type, DataObject container) {
            this.type = type;
            this.container = container;
        }

        public Object invoke(Object self, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            int argc = (args == null) ? 0 : args.length;
            Class[] params = method.getParameterTypes();

            if (argc == 0) {
                if (name.equals("getType"))
                    return type;
                if (name.equals("getContainer"))
                    return container;
                if (name.equals("delete")) {
                    delete((DataObject) self);
                    return null;
                }
                if (name.equals("toString"))
                    return type.getName() + values;
                if (name.equals("hashCode"))
                    return Integer.valueOf(System.identityHashCode(self));
            }
            if (name.equals("equals") && argc == 1)
                return Boolean.valueOf(self == args[0]);

            if (argc >= 1 && params[0] == String.class) {
                String prop = (String) args[0];
                if (argc == 1 && name.equals("getList"))
                    return getList(prop);
                if (argc == 1 && name.startsWith("get"))
                    return convert(values.get(prop), method.getReturnType());
                if (argc == 2 && name.startsWith("set")) {
                    values.put(prop, args[1]);
                    return null;
                }
                if (argc == 1 && name.equals("isSet"))
                    return Boolean.valueOf(values.containsKey(prop));
                if (argc == 1 && name.equals("unset")) {
                    values.remove(prop);
                    return null;
                }
                if (name.equals("createDataObject") && (argc == 1 || argc == 3)) {
                    Type childType = (argc == 3)
                        ? new OpenType((String) args[1], (String) args[2])
                        : new OpenType(type.getURI(), prop);
                    DataObject child = newDataObject(childType, (DataObject) self);
                    Object current = values.get(prop);
                    if (current instanceof List)
                        ((List) current).add(child);
                    else
                        values.put(prop, child);
                    return child;
                }
            }
            throw new UnsupportedOperationException("DataObject." + name + " with " + Arrays.toString(params));
        }

        private List getList(String prop) {
            Object value = values.get(prop);
            if (value == null) {
                value = new ArrayList();
                values.put(prop, value);
            }
            return (List) value;
        }

        /** Takes the data object out of its container. */
        private void delete(DataObject self) {
            if (container == null)
                return;
            OpenDataObject parent = (OpenDataObject) Proxy.getInvocationHandler(container);
            for (Iterator it = parent.values.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                if (e.getValue() == self)
                    it.remove();
                else if (e.getValue() instanceof List)
                    ((List) e.getValue()).remove(self);
            }
            container = null;
        }

        /** Converts a stored value to the return type of a typed getter. */
        private static Object convert(Object value, Class to) {
            if (to == int.class)
                return Integer.valueOf(value == null ? 0 : ((Number) value).intValue());
            if (to == long.class)
                return Long.valueOf(value == null ? 0 : ((Number) value).longValue());
            if (to == boolean.class)
                return Boolean.valueOf(value != null && ((Boolean) value).booleanValue());
            if (to == String.class)
                return (value == null) ? null : value.toString();
            if (to.isPrimitive())
                throw new UnsupportedOperationException("typed getter for " + to);
            return value;
        }
    }
}
