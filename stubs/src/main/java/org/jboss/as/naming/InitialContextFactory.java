/*
 * Stands in for the naming factory of the application server (JBoss EAP 6) that deploys the
 * engine's connector: it hands out the host's in-memory naming (host.Naming), which the host
 * (host.Host) fills with its transaction service and data sources.
 */
package org.jboss.as.naming;

import host.Host;
import host.Naming;

import java.util.Hashtable;

import javax.naming.Context;

public class InitialContextFactory implements javax.naming.spi.InitialContextFactory
{
    public Context getInitialContext(Hashtable<?, ?> environment)
    {
        Host.init();
        return Naming.context(environment);
    }
}
