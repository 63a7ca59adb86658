/*
 * Stands in for the application server's start: sets the host up and deploys the engine's
 * connector (Host.deploy), prints what the engine reported at its start and stays up until the
 * process is stopped, when it undeploys the connector. A failed start ends the process.
 */
package host;

import java.util.Map;
import java.util.TreeMap;

public class Launcher
{
    public static void main(String[] args) throws Exception
    {
        if (System.getProperty("java.naming.factory.initial") == null)
            System.setProperty("java.naming.factory.initial", "org.jboss.as.naming.InitialContextFactory");
        Runtime.getRuntime().addShutdownHook(new Thread("host shutdown")
        {
            public void run()
            {
                Host.undeploy();
            }
        });
        try
        {
            Host.deploy();
        }
        catch (Throwable t)
        {
            // the host's services keep the process alive: a failed start ends it
            t.printStackTrace();
            System.exit(1);
        }
        for (Map.Entry<?, ?> e : new TreeMap<Object, Object>(Host.startupContext()).entrySet())
            System.out.println(e.getKey() + ": " + e.getValue());
        Thread.currentThread().join();
    }
}
