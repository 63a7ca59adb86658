/*
 * Exercises subscription-filter evaluation. Each test passes a filter string to the matches
 * helper, which parses it with FilterProcessor.parseFilter and evaluates the tree against one
 * in-memory object that carries a text, an integer and a double property. A server call context is
 * installed on CallState before each test and cleared after it. The assertions fix four areas of
 * behaviour: three-valued logic for a property the object lacks, the LIKE wildcard and case rules,
 * left-to-right arithmetic that mixes integers and doubles, and IN lists. They also fix the
 * exception code for a filter that cannot be parsed or has mismatched types.
 */
package com.fentanix.engine.queueitem;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.query.parser.SimpleNode;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.ServerCallContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A subscription filter is parsed and evaluated against the properties of the object an event
 * is about.
 */
public class FilterProcessorTest {

    static {
        // The engine's logger names the server it runs in; a plain JVM has none.
        System.setProperty("com.fentanix.gcd.VirtualServerName", "test");
        System.setProperty("com.fentanix.gcd.ServerInstanceName", "test");
    }

    /**
     * The object every filter is evaluated against. It is rebuilt before each test, so a property
     * that one test adds, such as Code, does not carry over into another.
     */
    private EngineObjectImpl target;

    @BeforeEach
    public void setUp() {
        // Installs a call context with a fixed caller name, with its other arguments null or
        // false. tearDown resets it to null so that no later test sees it.
        CallState.setCallContext(new ServerCallContext(() -> "alice", null, null, null, false, false));
        target = new EngineObjectImpl();
        // The title contains an underscore, which the LIKE test uses. Pages is an Integer and
        // Price is a Double, so the arithmetic tests can mix the two types.
        target.getProperties().putValue("DocumentTitle", "Quarterly_Report 2024");
        target.getProperties().putValue("Pages", Integer.valueOf(12));
        target.getProperties().putValue("Price", Double.valueOf(2.5));
    }

    @AfterEach
    public void tearDown() {
        CallState.setCallContext(null);
    }

    /**
     * The FilterProcessor is built from the same filter string, with null for its other two
     * arguments. A filter that does not parse throws EngineRuntimeException here, before
     * evaluation starts.
     */
    private boolean matches(String filter) {
        SimpleNode wp = FilterProcessor.parseFilter(filter);
        return new FilterProcessor(filter, null, null).evaluateFilter(wp, target);
    }

    @Test
    public void subscriptionFilterMatchesObjectProperties() {
        // Pages is 12, so "> 10" holds here and "> 12" fails on the next line, although the LIKE
        // conjunct matches in both.
        assertTrue(matches("DocumentTitle LIKE 'Quarterly%' AND Pages > 10"));
        assertFalse(matches("DocumentTitle LIKE 'Quarterly%' AND Pages > 12"));
    }

    @Test
    public void missingPropertyIsUnknownInThreeValuedLogic() {
        // Missing has no value, so its comparison is unknown. OR with a true side is true, OR with
        // a false side does not match, and NOT of unknown stays unknown and so does not match.
        assertTrue(matches("Missing > 1 OR Pages = 12"));
        assertFalse(matches("Missing > 1 OR Pages = 1"));
        assertFalse(matches("NOT (Missing > 1)"));
        assertFalse(matches("NOT (Missing > 1) AND Pages = 12"));
        // The inner AND is unknown AND false, which is false, so its NOT matches.
        assertTrue(matches("NOT (Missing > 1 AND Pages = 1)"));
        assertTrue(matches("Missing IS NULL AND Pages IS NOT NULL"));
    }

    @Test
    public void likeTreatsOnlyPercentAsWildcardAndMatchesWholeCaseSensitiveValue() {
        target.getProperties().putValue("Code", "AxB");
        // The title contains "_Report", so this pattern matches with '_' taken literally, while
        // 'A_B' does not match the value AxB.
        assertTrue(matches("DocumentTitle LIKE '%_Report%'"));
        assertFalse(matches("Code LIKE 'A_B'"));
        // With no trailing '%', the pattern must cover the whole value, so the rest of the title
        // makes it fail. The next line fails only because of the lower-case q.
        assertFalse(matches("DocumentTitle LIKE 'Quarterly_Report'"));
        assertFalse(matches("DocumentTitle LIKE 'quarterly%'"));
        assertTrue(matches("Code LIKE 'A%B'"));
    }

    @Test
    public void arithmeticRunsLeftToRightAndMixesIntegersAndDoubles() {
        // Worked example: 12 - 2 - 4 is read as (12 - 2) - 4 = 6. On the next line, 20 can only
        // come from (12 - 2) * 2, so * does not bind tighter than -.
        assertTrue(matches("Pages - 2 - 4 = 6"));
        assertTrue(matches("Pages - 2 * 2 = 20"));
        // 12 / 5 = 2 shows integer division when both operands are integers, while Pages + Price
        // gives the double 14.5.
        assertTrue(matches("Pages / 5 = 2"));
        assertTrue(matches("Pages + Price = 14.5"));
        assertTrue(matches("Price * 2 = 5"));
        assertTrue(matches("Pages = 12.0 AND Price < 3 AND Pages <> 13"));
        // 12 >= 12.5 is false, so an integer is compared against a double by value.
        assertFalse(matches("Pages >= 12.5"));
    }

    @Test
    public void arithmeticOverPropertyWithoutValueIsUnknown() {
        // Arithmetic on a property without a value gives unknown, not an error. An unknown side of
        // an OR is enough for the OR to fail unless its other side holds, as the third case shows.
        assertTrue(matches("Missing * 2 > 1 OR Pages = 12"));
        assertTrue(matches("-Missing + 1 > 0 OR Pages = 12"));
        assertFalse(matches("Missing / 2 < 1"));
    }

    @Test
    public void negatedIntegerStaysInteger() {
        // -12 / 5 equals -2 only if the negated value stays an integer and the division truncates;
        // as a double the result would be -2.4.
        assertTrue(matches("-Pages / 5 = -2"));
    }

    @Test
    public void inListMatchesMembersAndIsFalseOtherwise() {
        assertTrue(matches("Pages IN (11, 12)"));
        assertFalse(matches("Pages IN (1, 2)"));
        // A property without a value is not a member of any IN list.
        assertFalse(matches("Missing IN (1, 2)"));
        assertTrue(matches("DocumentTitle IN ('x', 'Quarterly_Report 2024')"));
    }

    @Test
    public void badFilterIsReportedAsBadFilterExpression() {
        // Each of the three failures is reported as E_BAD_FILTER_EXPRESSION: a parse error, a null
        // filter, and a type mismatch that verifyFilter finds between a string and a number.
        EngineRuntimeException e = assertThrows(EngineRuntimeException.class,
                () -> FilterProcessor.parseFilter("Pages > AND"));
        assertEquals(ExceptionCode.E_BAD_FILTER_EXPRESSION, e.getExceptionCode());
        e = assertThrows(EngineRuntimeException.class, () -> FilterProcessor.parseFilter(null));
        assertEquals(ExceptionCode.E_BAD_FILTER_EXPRESSION, e.getExceptionCode());
        e = assertThrows(EngineRuntimeException.class,
                () -> FilterProcessor.verifyFilter(null, null, "'a' = 1", false));
        assertEquals(ExceptionCode.E_BAD_FILTER_EXPRESSION, e.getExceptionCode());
        // An integer plus a double compared with an integer passes verification, and verifyFilter
        // returns a non-null result.
        assertNotNull(FilterProcessor.verifyFilter(null, null, "1 + 2.5 > 3", false));
    }
}
