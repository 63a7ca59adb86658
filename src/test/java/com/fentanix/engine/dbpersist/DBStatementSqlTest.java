/*
 * Builds select, update and insert statements against connection-less contexts of Oracle, MSSQL
 * and DB2. Each test compares the SQL text from getSQL and the input bindings from getInBinding
 * with expected values. pageOfNames gives a shared starting point: a sorted select limited to 10
 * rows with one bound where value. Tests vary it through setters such as setAdhoc or
 * setUseUpdateLock and then call getSQL. Bindings are read by index after the text is built.
 */
package com.fentanix.engine.dbpersist;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.engine.context.DBHandle;

import org.junit.jupiter.api.Test;

/**
 * Select, insert and update statements build the SQL text of each database dialect and keep
 * their bindings in the order of the parameter markers.
 */
public class DBStatementSqlTest {

    static {
        // The engine's logger names the server it runs in; a plain JVM has none.
        System.setProperty("com.fentanix.gcd.VirtualServerName", "test");
        System.setProperty("com.fentanix.gcd.ServerInstanceName", "test");
    }

    /** A context of the dialect, without a connection (only SQL text is built). */
    static DBContext context(DatabaseType type) {
        // A handle with every value null except the dialect.
        return DBContext.getInstance(new DBHandle(null, null, null, type, null, false), null);
    }

    /**
     * Two select items, a table alias, one bound where value, a sort and a limit of 10: enough to
     * show how each dialect writes a limit.
     */
    private static DBStatementSelect pageOfNames(DatabaseType type) {
        DBStatementSelect s = new DBStatementSelect(context(type));
        s.addToSelectList("T1.object_id");
        s.addToSelectList("T1.name");
        s.setFromClause("DocVersion T1");
        s.appendWhereClauseWithBinding("T1.home_id = ?", "H");
        s.setOrderBy("T1.name");
        s.setTopN(10);
        return s;
    }

    @Test
    public void selectsASortedPageOfRowsInEachDialect() {
        // Oracle sorts in an inner query and limits outside it with ROWNUM, so the select items
        // get the aliases sl0 and sl1, which the outer query can name.
        assertEquals("SELECT sl0, sl1 FROM (SELECT T1.object_id AS sl0, T1.name AS sl1 FROM DocVersion T1"
            + " WHERE (T1.home_id = ?) ORDER BY T1.name) WHERE ROWNUM <= 10",
            pageOfNames(DatabaseType.ORACLE).getSQL());
        // MSSQL puts TOP 10 right after SELECT; DB2 appends FETCH FIRST and an OPTIMIZE FOR hint
        // with the same count.
        assertEquals("SELECT TOP 10 T1.object_id, T1.name FROM DocVersion T1 WHERE (T1.home_id = ?)"
            + " ORDER BY T1.name", pageOfNames(DatabaseType.MSSQL).getSQL());
        assertEquals("SELECT T1.object_id, T1.name FROM DocVersion T1 WHERE (T1.home_id = ?) ORDER BY T1.name"
            + " FETCH FIRST 10 ROWS ONLY OPTIMIZE FOR 10 ROWS", pageOfNames(DatabaseType.DB2).getSQL());
    }

    @Test
    public void adhocOracleLimitIsBoundAfterTheWhereValues() {
        DBStatementSelect s = pageOfNames(DatabaseType.ORACLE);
        // In adhoc mode the Oracle limit becomes a marker, so 10 moves into the bindings after the
        // where value: H at 0 and 10 at 1.
        s.setAdhoc(true);
        assertTrue(s.getSQL().endsWith(") WHERE ROWNUM <= ?"));
        assertEquals(2, s.getInBindingSize());
        assertEquals("H", s.getInBinding(0));
        assertEquals(10, s.getInBinding(1));
        // without ORDER BY the limit joins the condition of the query itself
        s = new DBStatementSelect(context(DatabaseType.ORACLE), "object_id", "Folder", "parent_id = ?");
        // The where text comes from the constructor, so its value is bound separately, and the
        // limit 5 then lands at index 1.
        s.addWhereInBinding("P");
        s.setTopN(5);
        s.setAdhoc(true);
        // No inner query here: ROWNUM is joined to the bracketed condition with AND.
        assertEquals("SELECT object_id FROM Folder WHERE (parent_id = ?) AND ROWNUM <= ?", s.getSQL());
        assertEquals(5, s.getInBinding(1));
    }

    @Test
    public void lockAndHintRules() {
        DBStatementSelect s = pageOfNames(DatabaseType.MSSQL);
        // Together with the limit of 10 from pageOfNames, the update lock makes getSQL throw.
        s.setUseUpdateLock(true);
        // a limited result cannot hold update locks
        EngineRuntimeException e = assertThrows(EngineRuntimeException.class, s::getSQL);
        assertEquals(ExceptionCode.DB_INVALID_STATEMENT, e.getExceptionCode());

        // reduced isolation wins over the update lock in the table hint
        s = new DBStatementSelect(context(DatabaseType.MSSQL), "object_id", "Folder", null);
        // MSSQL writes the index hint and the isolation hint in one WITH list.
        s.setIndexHint("I1");
        s.setUseUpdateLock(true);
        s.setIsolLevel(DBStatementSelect.isolLevelReduced);
        assertEquals("SELECT object_id FROM Folder WITH (INDEX (I1), readcommitted)", s.getSQL());

        s = new DBStatementSelect(context(DatabaseType.ORACLE), "object_id", "Folder", null);
        s.setUseUpdateLock(true);
        // Oracle takes the update lock as a trailing for update clause.
        assertEquals("SELECT object_id FROM Folder  for update", s.getSQL());
        // A variable that is never reassigned, because the lambda below cannot capture s, which is
        // assigned more than once.
        DBStatementSelect oracle = s;
        // Oracle rejects an index hint as soon as it is set, not when the text is built.
        e = assertThrows(EngineRuntimeException.class, () -> oracle.setIndexHint("I1"));
        assertEquals(ExceptionCode.E_INVALID_ARGUMENT, e.getExceptionCode());
    }

    @Test
    public void updateBindsSetValuesBeforeWhereValues() {
        DBStatementUpdate u = new DBStatementUpdate(context(DatabaseType.DB2));
        u.setTableName("DocVersion");
        u.addInsertOrUpdateValue("a", 1);
        u.addInsertOrUpdateValue("b", null);
        // A plain value becomes a marker, a null value is written inline as null and an expression
        // is copied as text, so only a is bound among the SET items.
        u.addInsertOrUpdateExpr("c", "c + 1");
        u.appendWhereClauseWithBinding("object_id = ?", "ID");
        // Where clauses are joined with and, and their values follow the SET value, so the
        // bindings run 1, ID, 7.
        u.appendWhereClauseWithBinding("update_seq = ?", 7);
        assertEquals("UPDATE DocVersion SET a=?, b=null, c=c + 1 WHERE object_id = ? and update_seq = ?",
            u.getSQL());
        assertEquals(3, u.getInBindingSize());
        assertEquals(1, u.getInBinding(0));
        assertEquals("ID", u.getInBinding(1));
        assertEquals(7, u.getInBinding(2));
        // Index 3 is past the three bindings and fails with a binding-index code.
        EngineRuntimeException e = assertThrows(EngineRuntimeException.class, () -> u.getInBinding(3));
        assertEquals(ExceptionCode.DB_BAD_INPUT_BINDING_INDEX, e.getExceptionCode());
    }

    @Test
    public void insertPutsBoundColumnsBeforeExpressions() {
        DBStatementInsert i = new DBStatementInsert(context(DatabaseType.ORACLE));
        // The missing table is reported before the missing columns.
        EngineRuntimeException e = assertThrows(EngineRuntimeException.class, i::getSQL);
        assertEquals(ExceptionCode.DB_NO_INSERT_TABLE, e.getExceptionCode());
        i.setTableName("Folder");
        e = assertThrows(EngineRuntimeException.class, i::getSQL);
        assertEquals(ExceptionCode.DB_NOTHING_TO_INSERT, e.getExceptionCode());

        i.addInsertOrUpdateValue("a", 1);
        i.addInsertOrUpdateValue("b", null);
        i.addInsertOrUpdateValue("c", "x");
        // Bound columns come first and the null column b moves after them, so only a and c are
        // bound and x sits at index 1.
        assertEquals("INSERT INTO Folder (a, c, b) VALUES (?, ?, null)", i.getSQL());
        assertEquals(2, i.getInBindingSize());
        assertEquals("x", i.getInBinding(1));
    }

    @Test
    public void closedInsertIsReusedWithoutItsEarlierColumns() {
        DBStatementInsert i = new DBStatementInsert(context(DatabaseType.ORACLE));
        i.setTableName("Folder");
        i.addInsertOrUpdateValue("a", 1);
        i.addInsertOrUpdateValue("b", null);
        i.getSQL();
        // After close the earlier columns a and b are gone; the table name is set again before the
        // reuse.
        i.close();
        i.setTableName("Folder");
        i.addInsertOrUpdateValue("c", "x");
        assertEquals("INSERT INTO Folder (c) VALUES (?)", i.getSQL());
    }

    @Test
    public void limitWithUpdateLockIsRefusedOnEveryRequest() {
        DBStatementSelect s = pageOfNames(DatabaseType.DB2);
        s.setUseUpdateLock(true);
        assertThrows(EngineRuntimeException.class, s::getSQL);
        // A second getSQL fails with the same code, so the first failure leaves no state that lets
        // a later call pass.
        EngineRuntimeException e = assertThrows(EngineRuntimeException.class, s::getSQL);
        assertEquals(ExceptionCode.DB_INVALID_STATEMENT, e.getExceptionCode());
    }
}
