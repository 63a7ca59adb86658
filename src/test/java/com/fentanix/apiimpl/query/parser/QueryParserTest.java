/*
 * Checks that QueryParser turns query text into a node tree that the tests walk by child index:
 * under the root come the select list, from clause, where clause and order clause, in that order.
 * One test parses a query with a join, nested AND/OR, an IS NULL, a CONTAINS and a two-key ORDER
 * BY. The other feeds broken text and expects a ParseException that names where parsing stopped.
 */
package com.fentanix.apiimpl.query.parser;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

/**
 * Parses query text into the tree the search code walks.
 */
public class QueryParserTest implements QueryParserTreeConstants {

  /**
   * Casts the child to SimpleNode so lookups can be chained and node types read. A child of any
   * other class fails with ClassCastException.
   */
  private static SimpleNode child(Node n, int i) {
    return (SimpleNode) n.jjtGetChild(i);
  }

  @Test
  public void queryWithJoinWhereAndOrderParsesIntoTree() throws ParseException {
    String sql = "SELECT d.DocumentTitle, cs.Rank FROM Document d"
        + " INNER JOIN ContentSearch cs ON d.This = cs.QueriedObject"
        + " WHERE (d.DocumentTitle LIKE 'Report%' OR d.Creator IN ('alice', 'bob'))"
        + " AND d.DateLastModified IS NULL AND CONTAINS(d.*, 'budget', 'Lucene')"
        + " ORDER BY cs.Rank DESC, d.DocumentTitle";
    DaphneQuery q = new QueryParser(new StringReader(sql)).query();
    assertEquals(JJTDAPHNEQUERY, q.getNodeType());

    SimpleNode select = child(q, 0);
    assertEquals(JJTPROPERTYLIST, select.getNodeType());
    assertEquals(2, select.jjtGetNumChildren());

    // The from clause's only child is the join. Its children are the left class, the right class
    // and the ON condition, in that order.
    QualifiedJoin join = (QualifiedJoin) child(child(q, 1), 0);
    FromClass left = (FromClass) child(join, 0);
    FromClass right = (FromClass) child(join, 1);
    assertEquals("Document", left.getClassId());
    assertEquals("d", left.getClassAlias());
    assertEquals("ContentSearch", right.getClassId());
    assertEquals(JJTCOMPARISONPREDICATE, child(join, 2).getNodeType());

    // The three ANDed terms become children of one AND node rather than nested pairs. The
    // parenthesised OR is the first of them.
    SimpleNode and = child(child(q, 2), 0);
    assertEquals(JJTAND, and.getNodeType());
    SimpleNode or = child(and, 0);
    assertEquals(JJTOR, or.getNodeType());
    LikePredicate like = (LikePredicate) child(or, 0);
    // Child 1 of the LIKE node is the pattern, read back without its quotes.
    assertEquals("Report%", child(like, 1).getText());
    InTest in = (InTest) child(or, 1);
    // Child 1 of the IN node is the value list, which here holds two literals.
    assertEquals(2, child(in, 1).jjtGetNumChildren());
    NullTest isNull = (NullTest) child(and, 1);
    assertFalse(isNull.isTestNotNull());
    ContentTest contains = (ContentTest) child(and, 2);
    assertEquals("budget", contains.getText());
    assertEquals("Lucene", contains.getDialect());

    SimpleNode order = child(q, 3);
    assertEquals(JJTORDERCLAUSE, order.getNodeType());
    // DESC makes the first key descending. The second key names no direction and comes out
    // ascending.
    assertFalse(((OrderProperty) child(order, 0)).isDirectionAscending());
    assertTrue(((OrderProperty) child(order, 1)).isDirectionAscending());
  }

  @Test
  public void malformedQueryRaisesParseExceptionWithPlace() {
    ParseException e = assertThrows(ParseException.class, () ->
        new QueryParser(new StringReader("SELECT d.Id FROM Document d WHERE d.X LIKE ) OR d.Y = 1")).query());
    // Worked count: the stray ')' is the 44th character, the point where a LIKE pattern was
    // expected. The message doubles as the failure text.
    assertTrue(e.getMessage().contains("column 44"), e.getMessage());
    // An unterminated string literal must also end in ParseException.
    assertThrows(ParseException.class, () ->
        new QueryParser(new StringReader("SELECT d.Id FROM Document d WHERE d.Name = 'open")).query());
  }
}
