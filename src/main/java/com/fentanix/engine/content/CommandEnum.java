/*
 * Defines a fixed set of command codes as singleton instances keyed by int, in the manner of a
 * typesafe enum. Each constant registers itself in a shared static map when it is constructed.
 * getInstanceFromInt looks a code up in that map through ToInstance. Equality and hashing use the
 * int value alone.
 */
package com.fentanix.engine.content;

import com.fentanix.apiimpl.constants.ToInstance;

import java.util.HashMap;
import java.util.Map;

public class CommandEnum
{
        /**
         * Must stay declared above the constants: static initializers run in textual order, so the
         * map exists before the first constructor writes to it. A constant with a repeated value
         * would replace the earlier entry.
         */
        private static Map instances = new HashMap();
        private int value;
        
        public boolean equals (Object other)
        {
            if (this == other)
                return true;
            
            if (!(other instanceof CommandEnum))
            {
                return false;
            }
            
            CommandEnum that = (CommandEnum) other;
            // Compares codes only, so two instances with the same int are equal.
            return (that.value == this.value);
        }
        
        public int hashCode()
        {
            // Returning the code keeps hashCode consistent with equals.
            return value;
        }
        
        public static CommandEnum getInstanceFromInt(int value)
        {
            return (CommandEnum) ToInstance.toInstance(instances, value);
        }
        
        public int intValue()
        {
            return value;
        }
        
        private CommandEnum(int value)
        {
            this.value = value;
            // The int is autoboxed as the map key, and registration happens during class
            // initialization.
            instances.put(value, this);
        }
        
        public String toString()
        {
            // For example, FINALIZE_CONTENT prints as com.fentanix.engine.content.CommandEnum:
            // 100.
            return getClass().getName() + ": " + value;
        }
        
        public static final CommandEnum FINALIZE_CONTENT = new CommandEnum(100);
        public static final CommandEnum FINALIZE_MOVE_CONTENT = new CommandEnum(101);
        public static final CommandEnum DELETE_CONTENT_ELEMENT = new CommandEnum(110);
        public static final CommandEnum DELETE_ALL_ELEMENTS = new CommandEnum(111);
        public static final CommandEnum MIGRATE_CONTENT = new CommandEnum(200);
        public static final CommandEnum MIGRATE_CONTENT_2 = new CommandEnum(201);
        public static final CommandEnum DELETE_FIXED_CONTENT = new CommandEnum(221);
        public static final CommandEnum LOCKDOWN_FEDERATED_CONTENT = new CommandEnum(300);
        public static final CommandEnum ALTER_RETENTION_PERIOD = new CommandEnum(400);
        public static final CommandEnum SET_RETENTION_HOLD = new CommandEnum(401);
        public static final CommandEnum RELEASE_RETENTION_HOLD = new CommandEnum(402);
        public static final CommandEnum CREATE_FILE_STORAGE_AREA = new CommandEnum(700);
        public static final CommandEnum UPDATE_TSM_MGMT_CLASS = new CommandEnum(701);
}
