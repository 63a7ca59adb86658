/*
 * Stand-in for the application server's binder of read-only security MBeans. Plain stand-in: the
 * server's configuration loader is not rebuilt.
 */
package weblogic.management.internal.mbean;

import weblogic.utils.codegen.AttributeBinder;

/**
 * A binder for read-only security configuration, which binds blank values too.
 */
public abstract class SecurityReadOnlyMBeanBinder implements AttributeBinder {
}
