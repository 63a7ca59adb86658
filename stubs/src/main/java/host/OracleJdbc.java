/*
 * Stands in for Oracle's JDBC driver in front of H2 (MODE=Oracle), so that the engine's Oracle
 * dialect reads the answers it expects: vendor error codes in place of H2's, NUMBER values
 * (such as COUNT(*)) as BigDecimal, booleans bound as the NUMBER(1) values 1 and 0, and the
 * function SYS_EXTRACT_UTC, Oracle's session settings (ALTER SESSION SET), accepted without
 * effect, and its global temporary tables, whose rows H2 keeps on commit as asked (but shares
 * between sessions). A connection enlisted in a JTA transaction refuses commit and
 * rollback and stays open until the transaction ends, as an application server's does.
 */
package host;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class OracleJdbc implements InvocationHandler
{
    /** H2 error codes and the Oracle codes that stand for the same fault. */
    private static final Map<Integer, Integer> CODES = new HashMap<Integer, Integer>();
    static
    {
        CODES.put(42102, 942);   // table or view not found
        CODES.put(42103, 942);
        CODES.put(42104, 942);
        CODES.put(42101, 955);   // name already used by an existing object
        CODES.put(42111, 955);   // index already exists
        CODES.put(23505, 1);     // unique constraint violated
        CODES.put(42121, 1430);  // column being added already exists
        CODES.put(42122, 904);   // invalid identifier
        CODES.put(42112, 1418);  // index does not exist
        CODES.put(90036, 2289);  // sequence does not exist
        CODES.put(50200, 54);    // lock wait timed out: resource busy
        CODES.put(40001, 60);    // deadlock detected
        CODES.put(22001, 1401);  // value too large for column
        CODES.put(22003, 1426);  // numeric overflow
    }

    private final Object target;
    private final Connection connection;
    private final boolean enlisted;
    private boolean closed;

    private OracleJdbc(Object target, Connection connection, boolean enlisted)
    {
        this.target = target;
        this.connection = connection;
        this.enlisted = enlisted;
    }

    /** A connection answering as Oracle's; enlisted: part of a JTA transaction. */
    static Connection connection(Connection c, boolean enlisted)
    {
        OracleJdbc h = new OracleJdbc(c, null, enlisted);
        return (Connection) Proxy.newProxyInstance(OracleJdbc.class.getClassLoader(), new Class[] {Connection.class}, h);
    }

    private Object wrap(Object o, Connection proxy)
    {
        Class<?> iface = (o instanceof CallableStatement) ? CallableStatement.class
                       : (o instanceof PreparedStatement) ? PreparedStatement.class
                       : (o instanceof Statement) ? Statement.class
                       : (o instanceof ResultSet) ? ResultSet.class : null;
        if (iface == null)
            return o;
        return Proxy.newProxyInstance(OracleJdbc.class.getClassLoader(), new Class[] {iface},
                                      new OracleJdbc(o, proxy, enlisted));
    }

    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
    {
        String op = m.getName();
        Connection conn = (connection != null) ? connection : (Connection) proxy;
        if (target instanceof Connection && enlisted)
        {
            if (op.equals("close"))
            {
                closed = true;
                return null;
            }
            if (op.equals("isClosed"))
                return closed;
            if (op.equals("commit") || op.equals("rollback")
                || (op.equals("setAutoCommit") && Boolean.TRUE.equals(args[0])))
                throw new SQLException("You cannot " + op + " a connection enlisted in a JTA transaction");
            if (op.equals("setAutoCommit"))
                return null;
        }
        if (target instanceof PreparedStatement && args != null && args.length >= 2 && args[1] instanceof Boolean
            && (op.equals("setBoolean") || op.equals("setObject")))
        {
            ((PreparedStatement) target).setInt((Integer) args[0], ((Boolean) args[1]) ? 1 : 0);
            return null;
        }
        if (op.equals("getConnection") && !(target instanceof Connection))
            return conn;
        if (args != null && args.length > 0 && args[0] instanceof String
            && ((String) args[0]).regionMatches(true, 0, "alter session set ", 0, 18))
        {
            args = args.clone();
            args[0] = "SET @ORACLE_SESSION_SETTING = 0";   // a session setting of Oracle's: no H2 counterpart
        }
        else if (args != null && args.length > 0 && args[0] instanceof String)
        {
            // H2 keeps a temporary table's rows on commit and knows no ON COMMIT PRESERVE ROWS
            args = args.clone();
            args[0] = ((String) args[0]).replaceAll("(?i)\\s+ON\\s+COMMIT\\s+PRESERVE\\s+ROWS\\s*$", "");
        }
        Object result;
        try
        {
            result = m.invoke(target, args);
        }
        catch (InvocationTargetException e)
        {
            Throwable x = (e.getCause() instanceof SQLException) ? oracle((SQLException) e.getCause()) : e.getCause();
            if (op.equals("prepareStatement") && x instanceof SQLException && ((SQLException) x).getErrorCode() == 942)
                return deferred(conn, m, args);
            throw x;
        }
        if (target instanceof ResultSet && op.equals("getObject") && args.length == 1)
            return number(result);
        return wrap(result, conn);
    }

    /**
     * A statement naming a table that doesn't exist yet: Oracle's driver parses a statement when it
     * first runs (H2 when it is prepared), so one that a statement before it creates the table for
     * is prepared at its first run, with the parameters set before.
     */
    private PreparedStatement deferred(Connection conn, Method prepare, Object[] prepareArgs)
    {
        List<Object[]> calls = new ArrayList<Object[]>();
        PreparedStatement[] real = new PreparedStatement[1];
        return (PreparedStatement) Proxy.newProxyInstance(OracleJdbc.class.getClassLoader(), new Class[] {PreparedStatement.class}, (p, m, a) -> {
            try
            {
                if (real[0] == null && m.getName().equals("close"))
                    return null;
                if (real[0] == null && (m.getName().startsWith("set") || m.getName().equals("clearParameters")))
                {
                    calls.add(new Object[] {m, a});
                    return null;
                }
                if (real[0] == null)
                {
                    real[0] = (PreparedStatement) wrap(prepare.invoke(target, prepareArgs), conn);
                    for (Object[] c : calls)
                        ((Method) c[0]).invoke(real[0], (Object[]) c[1]);
                }
                return m.invoke(real[0], a);
            }
            catch (InvocationTargetException e)
            {
                throw (e.getCause() instanceof SQLException) ? oracle((SQLException) e.getCause()) : e.getCause();
            }
        });
    }

    /** NUMBER values come back from Oracle's driver as BigDecimal. */
    private static Object number(Object o)
    {
        if (o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte)
            return BigDecimal.valueOf(((Number) o).longValue());
        if (o instanceof BigInteger)
            return new BigDecimal((BigInteger) o);
        return o;
    }

    /** The same fault with the vendor code Oracle's driver gives for it. */
    static SQLException oracle(SQLException e)
    {
        Integer code = CODES.get(e.getErrorCode());
        if (code == null)
            return e;
        String msg = String.format("ORA-%05d: %s", code, e.getMessage());
        SQLException o = (e instanceof BatchUpdateException)
            ? new BatchUpdateException(msg, e.getSQLState(), code, ((BatchUpdateException) e).getUpdateCounts(), e)
            : new SQLException(msg, e.getSQLState(), code, e);
        return o;
    }

    /** SYS_EXTRACT_UTC: the UTC date and time of a time stamp with time zone. */
    public static LocalDateTime sysExtractUtc(OffsetDateTime t)
    {
        return (t == null) ? null : t.withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
    }
}
