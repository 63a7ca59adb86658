/*
 * Checks the SQL text that DBStatementAlter builds for Oracle, MSSQL and DB2 without touching a
 * database. Each test builds a fresh statement through alter, sets a table name and column
 * actions, and compares getSQL with the expected string. Column types, size rules, nullability and
 * storage clauses differ per dialect. Some combinations of actions are refused with
 * EngineRuntimeException, either when the action is added or when the text is built.
 */
package com.fentanix.engine.dbpersist;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.engine.context.DBHandle;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Schema statements: CREATE TABLE and ALTER TABLE text with each dialect's column types,
 * nullability and storage clauses, and the rules on mixing column actions.
 */
public class DBStatementAlterTest {

    static {
        // Set in the class initializer, so both names are in place before any test method runs.
        System.setProperty("com.fentanix.gcd.VirtualServerName", "test");
        System.setProperty("com.fentanix.gcd.ServerInstanceName", "test");
    }

    private static DBStatementAlter alter(DatabaseType type) {
        // a context of the dialect, without a connection (only SQL text is built)
        DBContext c = DBContext.getInstance(new DBHandle(null, null, null, type, null, false), null);
        return DBStatementAlter.getInstance(new DBStatementList(c), false, false);
    }

    private static String createWidget(DatabaseType type) {
        DBStatementAlter s = alter(type);
        s.createTable("Widget");
        // explicit storage locations, so no domain is read
        s.setTableLocation("TSD");
        s.setIndexLocation("TSI");
        s.setLobLocation("TSL");
        // The four-argument form with false gives NOT NULL; the shorter forms give nullable
        // columns, which DB2 writes with no NULL keyword.
        s.addNewColumn("object_id", DBStatementBase.DATATYPE_ID, 0, false);
        s.addNewColumn("name", DBStatementBase.DATATYPE_STRING, 64, false);
        // A 5000-character string maps differently by dialect: clob on Oracle, nvarchar(5000) on
        // MSSQL, dbclob(5000) on DB2.
        s.addNewColumn("body", DBStatementBase.DATATYPE_STRING, 5000);
        s.addNewColumn("cnt", DBStatementBase.DATATYPE_INTEGER32);
        return s.getSQL();
    }

    @Test
    public void createsATableInEachDialect() {
        // Oracle writes a 64-character string as varchar2(192), three times the length, and stores
        // the clob in TSL through a LOB clause; the index location TSI appears only in the DB2
        // text.
        assertEquals("CREATE TABLE Widget (object_id raw(16)  NOT NULL, name varchar2(192)  NOT NULL,"
            + " body clob  NULL, cnt number(10)  NULL)  TABLESPACE TSD  LOB ( body ) STORE AS ( TABLESPACE TSL ) ",
            createWidget(DatabaseType.ORACLE));
        // MSSQL uses only the table location, written as ON TSD.
        assertEquals("CREATE TABLE Widget (object_id uniqueidentifier  NOT NULL, name nvarchar(64)  NOT NULL,"
            + " body nvarchar(5000)  NULL, cnt int  NULL) ON TSD ", createWidget(DatabaseType.MSSQL));
        assertEquals("CREATE TABLE Widget (object_id varchar(16) for bit data  NOT NULL, name vargraphic(64)  NOT NULL,"
            + " body dbclob(5000) , cnt integer ) IN TSD  INDEX IN TSI LONG IN TSL ", createWidget(DatabaseType.DB2));
    }

    @Test
    public void addsAndModifiesColumnsInEachDialect() {
        // Only new non-LOB columns are added, so the LOB location set below appears in none of
        // these texts.
        String[] expected = {
            "ALTER TABLE Widget ADD (a number(1)  NULL, b timestamp  NULL) ",
            "ALTER TABLE Widget ADD a tinyint  NULL, b datetime  NULL",
            // DB2 repeats the keyword before each column
            "ALTER TABLE Widget ADD COLUMN a smallint ADD COLUMN b timestamp ",
        };
        DatabaseType[] types = { DatabaseType.ORACLE, DatabaseType.MSSQL, DatabaseType.DB2 };
        for (int i = 0; i < types.length; i++) {
            DBStatementAlter s = alter(types[i]);
            s.setTableName("Widget");
            s.setLobLocation("TSL");
            // A boolean becomes number(1), tinyint or smallint by dialect; Oracle wraps the new
            // columns in parentheses, while MSSQL lists them after one ADD.
            s.addNewColumn("a", DBStatementBase.DATATYPE_BOOLEAN);
            s.addNewColumn("b", DBStatementBase.DATATYPE_DATETIME);
            assertEquals(expected[i], s.getSQL());
        }
        DBStatementAlter m = alter(DatabaseType.DB2);
        m.setTableName("Widget");
        m.addModifyColumn("name", DBStatementBase.DATATYPE_STRING, 32);
        // a repeated modify of the same column replaces its definition
        m.addModifyColumn("name", DBStatementBase.DATATYPE_STRING, 128);
        // Only the last definition of name remains, and DB2 changes a type with ALTER COLUMN ...
        // SET DATA TYPE.
        assertEquals("ALTER TABLE Widget ALTER COLUMN name SET DATA TYPE vargraphic(128) ", m.getSQL());
    }

    /**
     * Runs x, requires an EngineRuntimeException and compares its code with the expected one.
     */
    private static void fails(ExceptionCode code, Executable x) {
        assertEquals(code, assertThrows(EngineRuntimeException.class, x).getExceptionCode());
    }

    @Test
    public void refusesStatementsItCannotWrite() {
        // Oracle and DB2 accept a dropped column when it is added but refuse it when the text is
        // built.
        for (DatabaseType t : new DatabaseType[] { DatabaseType.ORACLE, DatabaseType.DB2 }) {
            DBStatementAlter d = alter(t);
            d.setTableName("Widget");
            d.addDropColumn("a");
            fails(ExceptionCode.DB_INVALID_EXECUTION, d::getSQL);
        }
        DBStatementAlter d = alter(DatabaseType.MSSQL);
        d.setTableName("Widget");
        d.addDropColumn("a");
        d.addDropColumn("b");
        // MSSQL lists several dropped columns after one DROP COLUMN, separated by commas.
        assertEquals("ALTER TABLE Widget DROP COLUMN a, b", d.getSQL());

        DBStatementAlter s = alter(DatabaseType.MSSQL);
        fails(ExceptionCode.DB_INVALID_EXECUTION, s::getSQL); // no table
        s.setTableName("Widget");
        fails(ExceptionCode.DB_INVALID_EXECUTION, s::getSQL); // no column
        // A string column of length 0 is refused at once, with an argument error rather than an
        // execution error.
        fails(ExceptionCode.E_INVALID_ARGUMENT,
            () -> s.addNewColumn("s", DBStatementBase.DATATYPE_STRING, 0));
        s.addNewColumn("a", DBStatementBase.DATATYPE_BOOLEAN);
        // Once a new column is added, a modify, a drop or a table drop on the same statement is
        // refused at the call.
        fails(ExceptionCode.DB_INVALID_EXECUTION, () -> s.addModifyColumn("b", DBStatementBase.DATATYPE_BOOLEAN));
        fails(ExceptionCode.DB_INVALID_EXECUTION, () -> s.addDropColumn("b"));
        fails(ExceptionCode.DB_INVALID_EXECUTION, () -> s.dropTable("Widget"));

        DBStatementAlter m = alter(DatabaseType.MSSQL);
        m.setTableName("Widget");
        m.addModifyColumn("a", DBStatementBase.DATATYPE_BOOLEAN);
        // One modify per statement: a second column cannot be modified, whereas a repeated modify
        // of the same column replaces the first.
        fails(ExceptionCode.DB_INVALID_EXECUTION, () -> m.addModifyColumn("b", DBStatementBase.DATATYPE_BOOLEAN));
    }
}
