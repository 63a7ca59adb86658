/*
 * Stands in for an application server's data source bound under java:/<name>, on an H2 database
 * (one file per database, MODE=Oracle). An XA data source hands out, inside a running JTA
 * transaction, one connection per transaction, enlisted in it (H2's XA) and closed when the
 * transaction completes; outside one, and for a plain data source, a new connection. Every
 * connection answers as Oracle's driver would (OracleJdbc).
 */
package host;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.h2.jdbcx.JdbcDataSource;

public class HostDataSource implements DataSource
{
    /** Databases set up in this process, by URL. */
    private static final Set<String> prepared = ConcurrentHashMap.newKeySet();

    private final String name;
    private final boolean xa;
    private final TransactionManager tm;
    private final JdbcDataSource h2 = new JdbcDataSource();
    private final Map<Transaction, Connection> enlisted = new ConcurrentHashMap<Transaction, Connection>();

    HostDataSource(String name, String url, boolean xa, TransactionManager tm)
    {
        this.name = name;
        this.xa = xa;
        this.tm = tm;
        h2.setURL(url);
    }

    public Connection getConnection() throws SQLException
    {
        Transaction tx = null;
        try
        {
            if (xa && tm.getStatus() == Status.STATUS_ACTIVE)
                tx = tm.getTransaction();
        }
        catch (Exception e)
        {
            throw new SQLException("Transaction service failed for data source " + name, e);
        }
        if (tx == null)
            return OracleJdbc.connection(open(), false);
        Connection c = enlisted.get(tx);
        if (c == null)
        {
            final XAConnection xc = h2.getXAConnection();
            c = xc.getConnection();
            prepare(c);
            final Transaction t = tx;
            try
            {
                tx.enlistResource(xc.getXAResource());
                tx.registerSynchronization(new Synchronization()
                {
                    public void beforeCompletion()
                    {
                    }

                    public void afterCompletion(int status)
                    {
                        enlisted.remove(t);
                        try
                        {
                            xc.close();
                        }
                        catch (SQLException e)
                        {
                            // the connection is gone either way
                        }
                    }
                });
            }
            catch (Exception e)
            {
                xc.close();
                throw new SQLException("Cannot enlist a connection of " + name + " in the transaction", e);
            }
            enlisted.put(tx, c);
        }
        return OracleJdbc.connection(c, true);
    }

    public Connection getConnection(String user, String password) throws SQLException
    {
        return getConnection();
    }

    private Connection open() throws SQLException
    {
        Connection c = h2.getConnection();
        prepare(c);
        return c;
    }

    /**
     * Gives a database, once per process, what Oracle's catalog holds and the engine reads: the
     * function SYS_EXTRACT_UTC and the views ALL_INDEXES, USER_USERS and ALL_USERS.
     */
    private void prepare(Connection c) throws SQLException
    {
        if (prepared.contains(h2.getURL()))
            return;
        try (Statement s = c.createStatement())
        {
            s.execute("CREATE ALIAS IF NOT EXISTS SYS_EXTRACT_UTC FOR '" + OracleJdbc.class.getName() + ".sysExtractUtc'");
            s.execute("CREATE OR REPLACE VIEW ALL_INDEXES AS SELECT INDEX_NAME, TABLE_NAME, TABLE_SCHEMA AS TABLE_OWNER"
                      + " FROM INFORMATION_SCHEMA.INDEXES");
            s.execute("CREATE OR REPLACE VIEW USER_USERS AS SELECT CURRENT_SCHEMA AS USERNAME FROM DUAL");
            s.execute("CREATE OR REPLACE VIEW ALL_USERS AS SELECT SCHEMA_NAME AS USERNAME FROM INFORMATION_SCHEMA.SCHEMATA");
        }
        prepared.add(h2.getURL());
    }

    public PrintWriter getLogWriter()
    {
        return null;
    }

    public void setLogWriter(PrintWriter out)
    {
    }

    public void setLoginTimeout(int seconds)
    {
    }

    public int getLoginTimeout()
    {
        return 0;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        if (iface.isInstance(this))
            return iface.cast(this);
        throw new SQLException("Not a wrapper of " + iface);
    }

    public boolean isWrapperFor(Class<?> iface)
    {
        return iface.isInstance(this);
    }

    public String toString()
    {
        return "data source " + name + (xa ? " (XA)" : "") + " on " + h2.getURL();
    }
}
