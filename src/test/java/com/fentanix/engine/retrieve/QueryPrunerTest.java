/*
 * Builds a ClassInfo by reflection with four properties of known queryability and cardinality,
 * makes it the merged class of an AdHocTableInfo, and passes WHERE clauses parsed from real query
 * text to QueryPruner.pruneWhereClause. The assertions fix how pruning behaves. A dropped conjunct
 * is removed from its AND, and a new clause is returned that reuses the original child nodes. A
 * pruned operand removes the whole comparison, OR or NOT around it, and a clause with nothing left
 * becomes null. A clause with nothing pruned is returned as the same object.
 */
package com.fentanix.engine.retrieve;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.query.parser.DaphneQuery;
import com.fentanix.apiimpl.query.parser.QueryParser;
import com.fentanix.apiimpl.query.parser.QueryParserTreeConstants;
import com.fentanix.apiimpl.query.parser.SimpleNode;
import com.fentanix.apiimpl.query.parser.WhereClause;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.ServerCallContext;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.PropertyInfo;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * For post-filtering, a search's WHERE clause is pruned for its first table: conditions on
 * properties the table cannot query are dropped before the SQL is built.
 */
public class QueryPrunerTest implements QueryParserTreeConstants {

    static {
        // The engine's logger names the server it runs in; a plain JVM has none.
        System.setProperty("com.fentanix.gcd.VirtualServerName", "test");
        System.setProperty("com.fentanix.gcd.ServerInstanceName", "test");
    }

    /**
     * Rebuilt before each test, with subclasses excluded, so each clause is pruned against exactly
     * the four properties.
     */
    private AdHocTableInfo table;

    @BeforeEach
    public void setUp() throws Exception {
        CallState.setCallContext(new ServerCallContext(() -> "alice", null, null, null, false, false));
        // Title and Pages are queryable, Notes is not, Keywords is a queryable list.
        Constructor<ClassInfo> cc = ClassInfo.class.getDeclaredConstructor(Id.class);
        cc.setAccessible(true);
        ClassInfo ci = cc.newInstance(Id.createId());
        Method add = ClassInfo.class.getDeclaredMethod("addPropertyInfo", PropertyInfo.class);
        add.setAccessible(true);
        add.invoke(ci, property("Title", true, Cardinality.SINGLE));
        add.invoke(ci, property("Pages", true, Cardinality.SINGLE));
        add.invoke(ci, property("Notes", false, Cardinality.SINGLE));
        add.invoke(ci, property("Keywords", true, Cardinality.LIST));
        table = new AdHocTableInfo();
        table.mergedClass = ci;
        table.includeSubClasses = false;
    }

    @AfterEach
    public void tearDown() {
        CallState.setCallContext(null);
    }

    /**
     * Fills PropertyInfo fields by name. A renamed field makes setUp fail with
     * NoSuchFieldException.
     */
    private static PropertyInfo property(String name, boolean queryable, Cardinality card) throws Exception {
        PropertyInfo pi = new PropertyInfo(Id.createId());
        set(pi, "aasymbolicPropertyName", name);
        set(pi, "isQueryable", queryable);
        set(pi, "cardinality", card);
        return pi;
    }

    /**
     * The field is always looked up on PropertyInfo, so this helper works only for PropertyInfo
     * targets.
     */
    private static void set(Object o, String field, Object value) throws Exception {
        Field f = PropertyInfo.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(o, value);
    }

    private static WhereClause where(String condition) throws Exception {
        // Wraps the condition in a full query and returns the first WhereClause child of the
        // parsed tree. It throws AssertionError if the parser produced none.
        DaphneQuery q = new QueryParser(new StringReader("SELECT d.Id FROM Document d WHERE " + condition)).query();
        for (int i = 0; i < q.jjtGetNumChildren(); i++) {
            if (q.jjtGetChild(i) instanceof WhereClause) {
                return (WhereClause) q.jjtGetChild(i);
            }
        }
        throw new AssertionError("no WHERE clause");
    }

    @Test
    public void conjunctOnNonQueryablePropertyIsDroppedFromAnd() throws Exception {
        WhereClause in = where("d.Title = 'x' AND d.Notes = 'y' AND d.Pages > 3");
        // Notes is not queryable, so the middle conjunct of the three-way AND is dropped and a new
        // clause is returned.
        WhereClause out = QueryPruner.pruneWhereClause(in, table);
        assertNotSame(in, out);
        SimpleNode and = (SimpleNode) out.jjtGetChild(0);
        assertEquals(JJTAND, and.getNodeType());
        assertEquals(2, and.jjtGetNumChildren());
        SimpleNode first = (SimpleNode) and.jjtGetChild(0);
        SimpleNode second = (SimpleNode) and.jjtGetChild(1);
        // The surviving conjuncts are the very node objects from the input, the first and third
        // children, not copies.
        assertSame(((SimpleNode) in.jjtGetChild(0)).jjtGetChild(0), first);
        assertSame(((SimpleNode) in.jjtGetChild(0)).jjtGetChild(2), second);
    }

    @Test
    public void prunedOperandRemovesWholeEnclosingCondition() throws Exception {
        // A pruned side of an OR prunes the OR; with nothing left the clause is gone.
        assertNull(QueryPruner.pruneWhereClause(where("d.Title = 'x' OR LOWER(d.Notes) = 'y'"), table));
        // Both sides refer to Notes, so the AND loses every conjunct and the result is null.
        assertNull(QueryPruner.pruneWhereClause(where("d.Notes = 'a' AND NOT (d.Notes = 'b')"), table));
        // Queryable properties stay; an untouched clause comes back as is.
        WhereClause kept = where("d.Pages = 1 OR d.Title LIKE 'a%'");
        // assertSame shows that a clause with nothing to prune is returned without being copied.
        assertSame(kept, QueryPruner.pruneWhereClause(kept, table));
    }

    @Test
    public void satisfiesTestIsKeptOnlyForQueryableListProperty() throws Exception {
        WhereClause onList = where("d.Keywords SATISFIES (x = 'a')");
        // SATISFIES stays only on a queryable list property. On the single-valued Title it is
        // dropped, even though Title is queryable.
        assertSame(onList, QueryPruner.pruneWhereClause(onList, table));
        assertNull(QueryPruner.pruneWhereClause(where("d.Title SATISFIES (x = 'a')"), table));
    }
}
