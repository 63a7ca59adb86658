/*
 * Turns query text into a tree of SimpleNode subclasses by recursive descent over a token list.
 * The first public call reads the whole Reader once and tokenizes it. Each public call then sets
 * the position back to the first token, so later calls parse the same text again. Most parse
 * methods note the index of their first token, link children with add and wrap, and finish with
 * close, which stores the first and last token and the text between them. Errors come from error,
 * which names the current token and what was expected; only parsePredicate backtracks, by
 * resetting pos.
 */
package com.fentanix.apiimpl.query.parser;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Parses the engine's query language into a tree of {@link SimpleNode}s. The language is SQL-like:
 * <pre>
 * SELECT [DISTINCT | ALL] [TOP n] items FROM classes [WHERE condition]
 *        [GROUP BY properties] [ORDER BY sort columns] [OPTIONS (option, ...)]
 * </pre>
 * where the FROM clause is a class with an optional alias and WITH conditions, joined to more
 * classes by [INNER] JOIN, LEFT|RIGHT|FULL [OUTER] JOIN ... ON a comparison. Conditions combine
 * predicates with AND, OR, NOT and parentheses. Predicates are comparisons (=, &lt;&gt;, &lt;,
 * &lt;=, &gt;, &gt;=), [NOT] LIKE, [NOT] IN, IS [NOT] NULL, INFOLDER, INSUBFOLDER, INTERSECTS,
 * SATISFIES, EXISTS, ISCLASS, ISOFCLASS, ISMODIFIED, CONTAINS and FREETEXT. Values are
 * properties (optionally qualified by a class name or alias), literals (strings in single quotes,
 * numbers, dates, ids in {8-4-4-4-12} form, TRUE, FALSE, UNKNOWN, search parameters in
 * @name@ form), arithmetic with + - * /, OBJECT(), TIMESPAN(), NOW(), LOWER(), UPPER(), ABS(),
 * COUNT(), MAX(), MIN(), SUM(), CURRENTUSER(), SID() (also written SECURITYPRINCIPAL()) and search
 * functions written prefix::name(...). Names may be delimited by [brackets] or "double quotes";
 * keywords are not case sensitive.
 * <p>
 * The node types and the order of children are those of {@link QueryParserTreeConstants} and of
 * the node classes. A text that does not follow the language raises a {@link ParseException} that
 * tells where.
 */
public class QueryParser implements QueryParserTreeConstants
{
    /** Words that cannot be used as names unless delimited. */
    private static final Set<String> RESERVED = new HashSet<String>(Arrays.asList(new String[] {
        "SELECT", "DISTINCT", "ALL", "TOP", "FROM", "WHERE", "GROUP", "ORDER", "BY", "ASC", "DESC",
        "AND", "OR", "NOT", "LIKE", "IN", "IS", "NULL", "AS", "ON", "JOIN", "INNER", "LEFT", "RIGHT",
        "FULL", "OUTER", "WITH", "OPTIONS", "INFOLDER", "INSUBFOLDER", "INTERSECTS", "SATISFIES",
        "EXISTS", "TRUE", "FALSE", "UNKNOWN" }));

    /** Extended function types, as ExtendedFunction reports them. */
    private static final String[] EXTENDED_FUNCTIONS = { null, "COUNT", "MAX", "MIN", "SUM", "CURRENTUSER", "SID" };

    /**
     * Matched against a symbol token's whole image, so "<=" counts as an operator only when it
     * arrives as a single symbol token.
     */
    private static final String[] COMPARISON_OPS = { "=", "<>", "<", "<=", ">", ">=" };

    /**
     * Read only by the first call to start; after that text is non-null and the reader is not
     * touched again.
     */
    private Reader reader;
    /**
     * The full query text; close cuts each node's text out of it using the token offsets.
     */
    private String text;
    /**
     * cur, peek and advance stay inside this list only if it ends with an EOF token, because
     * advance stops there and peek clamps to the last index.
     */
    private List<Token> tokens;
    /**
     * Index of the current token. Parse methods move it forward through advance, and
     * parsePredicate moves it back when it retries a parenthesis.
     */
    private int pos;

    public QueryParser(Reader reader)
    {
        // Nothing is read here; the text and tokens are loaded by the first parse call.
        this.reader = reader;
    }

    /** Parses a whole query. */
    public DaphneQuery query() throws ParseException
    {
        // start sets pos to 0 on every call, so query() can run again on the same text without
        // rereading the reader.
        start();
        DaphneQuery q = parseQuery();
        // Rejects leftover tokens; for "SELECT a FROM b )" the ")" stays unread and the error
        // names "the end of the query".
        expectEnd();
        return q;
    }

    /** Parses a filter expression, a condition without the WHERE keyword. */
    public WhereClause parseWhereClause() throws ParseException
    {
        start();
        // The condition is built exactly as after WHERE in a full query, as a WhereClause over the
        // Or, And or predicate node.
        WhereClause w = parseWhereCondition();
        expectEnd();
        return w;
    }

    // ------------------------------------------------------------------ query

    private DaphneQuery parseQuery() throws ParseException
    {
        // start is the index of SELECT itself, so the query node's text and first token include
        // the keyword.
        int start = pos;
        expectKeyword("SELECT");
        DaphneQuery q = new DaphneQuery(JJTDAPHNEQUERY);
        if (acceptKeyword("DISTINCT"))
        {
            q.setQueryDistinct(true);
        }
        else
        {
            // ALL is consumed but changes nothing on the node.
            acceptKeyword("ALL");
        }
        if (acceptKeyword("TOP"))
        {
            // TOP takes only an INTEGER token; a value too big for an int becomes a ParseException
            // at that token through parseIntValue.
            q.setTopRows(parseIntValue(expect(Token.INTEGER, "a row count")));
        }
        // Children come in a fixed order: PropertyList, ClassReference, then WhereClause,
        // GroupClause, OrderClause and Options, each only when present. A child's index alone does
        // not tell which optional clause it is.
        add(q, parsePropertyList());
        expectKeyword("FROM");
        add(q, parseClassReference());
        if (acceptKeyword("WHERE"))
        {
            add(q, parseWhereCondition());
        }
        // GROUP is only checked here, not consumed, because parseGroupClause expects GROUP BY
        // itself; ORDER and OPTIONS work the same way.
        if (isKeyword(cur(), "GROUP"))
        {
            add(q, parseGroupClause());
        }
        if (isKeyword(cur(), "ORDER"))
        {
            add(q, parseOrderClause());
        }
        if (isKeyword(cur(), "OPTIONS"))
        {
            add(q, parseOptions());
        }
        return close(q, start);
    }

    private PropertyList parsePropertyList() throws ParseException
    {
        int start = pos;
        PropertyList list = new PropertyList(JJTPROPERTYLIST);
        // The do-while needs at least one item; each comma asks for one more.
        do
        {
            add(list, parseSelectProp());
        }
        while (acceptSymbol(","));
        return close(list, start);
    }

    private SelectProp parseSelectProp() throws ParseException
    {
        int start = pos;
        SelectProp sp = new SelectProp(JJTSELECTPROP);
        // A lone * is built here because parsePrimary accepts only names, so parseValue would
        // reject it. It gets the same PropertyExp over PropertySpec shape as a named property.
        if (isSymbol(cur(), "*"))
        {
            int specStart = pos;
            advance();
            // Closed at specStart with only the * consumed, so both nodes cover just that token.
            PropertySpec spec = close(new PropertySpec(JJTPROPERTYSPEC), specStart);
            spec.setPropertyName("*");
            add(sp, close(wrap(new PropertyExp(JJTPROPERTYEXP), spec), specStart));
        }
        else
        {
            add(sp, parseValue());
        }
        String alias = null;
        // The alias may follow with or without AS: "SELECT a b FROM c" gives the alias b. FROM is
        // reserved, so isName rejects it and it ends the item instead.
        if (acceptKeyword("AS"))
        {
            alias = expectName("an alias");
        }
        else if (isName(cur()))
        {
            alias = advance().value;
        }
        close(sp, start);
        sp.setAlias(alias);
        return sp;
    }

    // ------------------------------------------------------------------ FROM

    private ClassReference parseClassReference() throws ParseException
    {
        int start = pos;
        ClassReference ref = new ClassReference(JJTCLASSREFERENCE);
        // A ClassReference always has exactly one child: a FromClass or the outermost
        // QualifiedJoin.
        add(ref, parseJoinedClasses());
        return close(ref, start);
    }

    private SimpleNode parseJoinedClasses() throws ParseException
    {
        int start = pos;
        SimpleNode left;
        // A leading parenthesis groups a join chain, as in "(A JOIN B ON x) JOIN C ON y"; the
        // inner result becomes the left side.
        if (acceptSymbol("("))
        {
            left = parseJoinedClasses();
            expectSymbol(")");
        }
        else
        {
            left = parseFromClass();
        }
        // Builds a left-deep tree. "A JOIN B ON x JOIN C ON y" gives
        // QualifiedJoin(QualifiedJoin(A, B, x), C, y). Every join closes from the same start, so
        // each one's text runs from the first class.
        while (true)
        {
            int joinType;
            if (acceptKeyword("INNER"))
            {
                joinType = 0;
            }
            else if (acceptKeyword("LEFT"))
            {
                joinType = 1;
            }
            else if (acceptKeyword("RIGHT"))
            {
                joinType = 2;
            }
            else if (acceptKeyword("FULL"))
            {
                joinType = 3;
            }
            else if (isKeyword(cur(), "JOIN"))
            {
                // A bare JOIN is only checked, not consumed, because expectKeyword("JOIN") below
                // takes it for every join type.
                joinType = 0;
            }
            else
            {
                // No join keyword follows, so the chain ends and the last join, or the single
                // class, is returned.
                return left;
            }
            // OUTER adds 4: LEFT OUTER JOIN is 5, RIGHT OUTER JOIN 6, FULL OUTER JOIN 7.
            if (joinType != 0 && acceptKeyword("OUTER"))
            {
                joinType += 4;
            }
            // For "INNER OUTER JOIN" the OUTER is never accepted, since joinType is 0, so this
            // line reports the error at OUTER.
            expectKeyword("JOIN");
            QualifiedJoin join = new QualifiedJoin(JJTQUALIFIEDJOIN);
            join.setJoinType(joinType);
            add(join, left);
            // The right side is always one FromClass; a parenthesized group is accepted only on
            // the left.
            add(join, parseFromClass());
            expectKeyword("ON");
            // The ON part is a single comparison, so AND and OR cannot appear there.
            add(join, parseComparison());
            left = close(join, start);
        }
    }

    private FromClass parseFromClass() throws ParseException
    {
        int start = pos;
        FromClass fc = new FromClass(JJTFROMCLASS);
        // WITH is reserved, so after the class name the alias checks below never take it as an
        // alias.
        fc.setClassId(expectName("a class name"));
        if (acceptKeyword("AS"))
        {
            fc.setClassAlias(expectName("an alias"));
        }
        else if (isName(cur()))
        {
            fc.setClassAlias(advance().value);
        }
        while (isKeyword(cur(), "WITH"))
        {
            int condStart = pos;
            advance();
            WithCondition wc = new WithCondition(JJTWITHCONDITION);
            // These three words are not in RESERVED. They match here as keywords in any case, and
            // elsewhere they could still be names.
            if (acceptKeyword("INCLUDESUBCLASSES"))
            {
                wc.setExcludeSubclasses(Boolean.FALSE);
            }
            else if (acceptKeyword("EXCLUDESUBCLASSES"))
            {
                wc.setExcludeSubclasses(Boolean.TRUE);
            }
            else if (acceptKeyword("ALLACCESSGRANTED"))
            {
                // The parentheses around the mask are optional: "ALLACCESSGRANTED 5" and
                // "ALLACCESSGRANTED(5)" give the same node.
                boolean paren = acceptSymbol("(");
                wc.setAllAccessGranted(Integer.valueOf(parseIntValue(expect(Token.INTEGER, "an access mask"))));
                if (paren)
                {
                    expectSymbol(")");
                }
            }
            else
            {
                throw error("INCLUDESUBCLASSES, EXCLUDESUBCLASSES or ALLACCESSGRANTED");
            }
            // Each WITH condition becomes one more child of the FromClass, in the order written.
            add(fc, close(wc, condStart));
        }
        return close(fc, start);
    }

    /** The ON condition of a join: one comparison. */
    private ComparisonPredicate parseComparison() throws ParseException
    {
        int start = pos;
        SimpleNode lhs = parseValue();
        // A lone value is a valid predicate elsewhere, but not in ON, so the operator is checked
        // here before comparison consumes it.
        if (!isComparisonOp(cur()))
        {
            throw error("a comparison operator");
        }
        return comparison(start, lhs);
    }

    // ------------------------------------------------------------------ GROUP BY, ORDER BY, OPTIONS

    private GroupClause parseGroupClause() throws ParseException
    {
        expectKeyword("GROUP");
        expectKeyword("BY");
        // start is taken after GROUP BY, so the GroupClause text holds only the property list.
        // ORDER BY works the same way, while Options starts before its keyword.
        int start = pos;
        GroupClause gc = new GroupClause(JJTGROUPCLAUSE);
        do
        {
            add(gc, parsePropertySpec());
        }
        while (acceptSymbol(","));
        return close(gc, start);
    }

    private OrderClause parseOrderClause() throws ParseException
    {
        expectKeyword("ORDER");
        expectKeyword("BY");
        int start = pos;
        OrderClause oc = new OrderClause(JJTORDERCLAUSE);
        do
        {
            int propStart = pos;
            OrderProperty op = new OrderProperty(JJTORDERPROPERTY);
            // COALESCE is treated as a function only when "(" follows. Otherwise it is read as a
            // property name, since it is not reserved. The CoalesceExp children are the
            // PropertySpec and then the default Literal.
            if (isKeyword(cur(), "COALESCE") && isSymbol(peek(1), "("))
            {
                int coalesceStart = pos;
                advance();
                advance();
                CoalesceExp ce = new CoalesceExp(JJTCOALESCEEXP);
                add(ce, parsePropertySpec());
                expectSymbol(",");
                add(ce, parseLiteral());
                expectSymbol(")");
                add(op, close(ce, coalesceStart));
            }
            else
            {
                add(op, parsePropertySpec());
            }
            if (acceptKeyword("DESC"))
            {
                // Only DESC changes the node; ASC or no direction leaves it as it was built.
                op.setDirectionAscending(false);
            }
            else
            {
                acceptKeyword("ASC");
            }
            add(oc, close(op, propStart));
        }
        while (acceptSymbol(","));
        return close(oc, start);
    }

    private Options parseOptions() throws ParseException
    {
        int start = pos;
        expectKeyword("OPTIONS");
        expectSymbol("(");
        Options options = new Options(JJTOPTIONS);
        do
        {
            int optStart = pos;
            Option opt = new Option(JJTOPTION);
            // The name must be a plain IDENTIFIER token, so a delimited name is rejected. Because
            // expect checks only the kind, a reserved word is accepted here.
            opt.setOptionName(expect(Token.IDENTIFIER, "an option name").value);
            if (cur().kind == Token.INTEGER)
            {
                // The integer value is optional; without one the option holds just its name.
                opt.setOptionValue(parseIntValue(advance()));
            }
            add(options, close(opt, optStart));
        }
        while (acceptSymbol(","));
        expectSymbol(")");
        return close(options, start);
    }

    // ------------------------------------------------------------------ conditions

    private WhereClause parseWhereCondition() throws ParseException
    {
        int start = pos;
        WhereClause w = new WhereClause(JJTWHERECLAUSE);
        // The WhereClause has one child, the top node of the condition.
        add(w, parseOr());
        return close(w, start);
    }

    private SimpleNode parseOr() throws ParseException
    {
        int start = pos;
        SimpleNode first = parseAnd();
        // An Or node is made only when OR follows, so a single operand is returned bare. "a OR b
        // OR c" gives one Or with three children, not nested pairs.
        if (!isKeyword(cur(), "OR"))
        {
            return first;
        }
        SimpleNode or = new SimpleNode(JJTOR);
        add(or, first);
        while (acceptKeyword("OR"))
        {
            add(or, parseAnd());
        }
        return close(or, start);
    }

    private SimpleNode parseAnd() throws ParseException
    {
        int start = pos;
        // parseOr calls this for each operand, so AND binds tighter: "a OR b AND c" gives Or(a,
        // And(b, c)).
        SimpleNode first = parseNot();
        if (!isKeyword(cur(), "AND"))
        {
            return first;
        }
        SimpleNode and = new SimpleNode(JJTAND);
        add(and, first);
        while (acceptKeyword("AND"))
        {
            add(and, parseNot());
        }
        return close(and, start);
    }

    private SimpleNode parseNot() throws ParseException
    {
        int start = pos;
        if (acceptKeyword("NOT"))
        {
            Not not = new Not(JJTNOT);
            // NOT calls itself, so "NOT NOT a" gives two nested Not nodes.
            add(not, parseNot());
            return close(not, start);
        }
        return parsePredicate();
    }

    private SimpleNode parsePredicate() throws ParseException
    {
        int start = pos;
        Token t = cur();
        // These predicate forms need an identifier followed directly by "("; the word is compared
        // in upper case, so its case does not matter.
        if (t.kind == Token.IDENTIFIER && isSymbol(peek(1), "("))
        {
            String name = t.image.toUpperCase();
            if (name.equals("EXISTS"))
            {
                advance();
                advance();
                ExistenceTest et = new ExistenceTest(JJTEXISTENCETEST);
                // parseQuery requires SELECT, so the text inside EXISTS( ) must be a full
                // subquery.
                add(et, parseQuery());
                expectSymbol(")");
                return close(et, start);
            }
            if (name.equals("ISCLASS") || name.equals("ISOFCLASS"))
            {
                advance();
                advance();
                SimpleNode test = new SimpleNode(name.equals("ISCLASS") ? JJTISCLASS : JJTISOFCLASS);
                // The TestObject and TestClass nodes get the bare name as text through
                // parseNamedNode.
                add(test, parseNamedNode(new TestObject(JJTTESTOBJECT), "an alias or property name"));
                expectSymbol(",");
                add(test, parseNamedNode(new TestClass(JJTTESTCLASS), "a class name"));
                expectSymbol(")");
                return close(test, start);
            }
            if (name.equals("ISMODIFIED"))
            {
                advance();
                advance();
                SimpleNode test = new SimpleNode(JJTISMODIFIED);
                add(test, parseValue());
                expectSymbol(")");
                return close(test, start);
            }
            if (name.equals("CONTAINS") || name.equals("FREETEXT"))
            {
                advance();
                advance();
                ContentTest ct = new ContentTest(JJTCONTENTTEST);
                add(ct, parsePropertySpec());
                expectSymbol(",");
                String search = expect(Token.STRING, "the search string").value;
                String dialect = null;
                if (acceptSymbol(","))
                {
                    dialect = expect(Token.STRING, "the dialect").value;
                }
                expectSymbol(")");
                // close must run before setText, because close stores the covered text; the
                // ContentTest's text ends up as the search string.
                close(ct, start);
                ct.setText(search);
                ct.setDialect(dialect);
                ct.setIsFreeText(name.equals("FREETEXT"));
                return ct;
            }
        }
        if (isSymbol(t, "("))
        {
            // Either a parenthesized condition or a value in parentheses that a predicate
            // operator follows, such as (a + b) > 3. The condition is tried first.
            ParseException conditionError = null;
            try
            {
                advance();
                SimpleNode cond = parseOr();
                expectSymbol(")");
                // After the ")" an operator means the parentheses held a value, as in "(a + b) >
                // 3". There the inner "a + b" was read as a lone-value predicate, so the reading
                // is dropped.
                if (!startsPredicateOperator(cur()))
                {
                    return cond;
                }
            }
            catch (ParseException e)
            {
                conditionError = e;
            }
            // Moves back to the "(" so parsePrimary reads the parentheses as a grouped value.
            pos = start;
            try
            {
                return parseValuePredicate();
            }
            catch (ParseException e)
            {
                // Report whichever reading got further into the text.
                if (conditionError != null && conditionError.errorOffset > e.errorOffset)
                {
                    // On a tie the value reading's error is thrown.
                    throw conditionError;
                }
                throw e;
            }
        }
        return parseValuePredicate();
    }

    /** A predicate that starts with a value: the value and the operator that follows it. */
    private SimpleNode parseValuePredicate() throws ParseException
    {
        int start = pos;
        SimpleNode lhs = parseValue();
        Token t = cur();
        if (isComparisonOp(t))
        {
            return comparison(start, lhs);
        }
        boolean negated = false;
        // NOT counts as negation here only before LIKE or IN; otherwise it is left unread and the
        // value is returned alone.
        if (isKeyword(t, "NOT") && (isKeyword(peek(1), "LIKE") || isKeyword(peek(1), "IN")))
        {
            advance();
            negated = true;
            t = cur();
        }
        if (acceptKeyword("LIKE"))
        {
            LikePredicate like = new LikePredicate(JJTLIKEPREDICATE);
            add(like, lhs);
            add(like, parseLikePattern());
            // "a NOT LIKE 'x%'" gives Not over LikePredicate; both close from the same start, so
            // they cover the same text.
            return negate(close(like, start), negated, start);
        }
        if (acceptKeyword("IN"))
        {
            InTest in = new InTest(JJTINTEST);
            add(in, lhs);
            add(in, parseSetOperand());
            return negate(close(in, start), negated, start);
        }
        if (acceptKeyword("IS"))
        {
            NullTest nt = new NullTest(JJTNULLTEST);
            // IS NOT NULL sets a flag on the NullTest instead of wrapping it in Not, unlike NOT
            // LIKE and NOT IN.
            nt.setNotNull(acceptKeyword("NOT"));
            expectKeyword("NULL");
            add(nt, lhs);
            return close(nt, start);
        }
        if (isKeyword(t, "INFOLDER") || isKeyword(t, "INSUBFOLDER"))
        {
            FolderPredicate fp = new FolderPredicate(JJTFOLDERPREDICATE);
            add(fp, lhs);
            int opStart = pos;
            advance();
            // The FolderOp covers just the INFOLDER or INSUBFOLDER token, so its text tells which
            // of the two was written. Children: value, FolderOp, folder value.
            add(fp, close(new FolderOp(JJTFOLDEROP), opStart));
            add(fp, parseValue());
            return close(fp, start);
        }
        if (acceptKeyword("INTERSECTS"))
        {
            IntersectsPredicate ip = new IntersectsPredicate(JJTINTERSECTSPREDICATE);
            add(ip, lhs);
            add(ip, parseSetOperand());
            return close(ip, start);
        }
        if (acceptKeyword("SATISFIES"))
        {
            SatisfiesPredicate sp = new SatisfiesPredicate(JJTSATISFIESPREDICATE);
            add(sp, lhs);
            String alias = null;
            // The alias before the parenthesis is optional; the condition inside becomes a
            // WhereClause child.
            if (isName(cur()))
            {
                alias = advance().value;
            }
            expectSymbol("(");
            add(sp, parseWhereCondition());
            expectSymbol(")");
            close(sp, start);
            sp.setSatisfiesAlias(alias);
            return sp;
        }
        // A value alone, such as TRUE or a boolean property, is a predicate by itself.
        return lhs;
    }

    private ComparisonPredicate comparison(int start, SimpleNode lhs) throws ParseException
    {
        // Callers check that the current token is a comparison operator; this method consumes it
        // without looking. The ComparisonOp node covers just the operator token.
        ComparisonPredicate cp = new ComparisonPredicate(JJTCOMPARISONPREDICATE);
        add(cp, lhs);
        int opStart = pos;
        advance();
        add(cp, close(new ComparisonOp(JJTCOMPARISONOP), opStart));
        add(cp, parseValue());
        return close(cp, start);
    }

    private SimpleNode negate(SimpleNode node, boolean negated, int start)
    {
        // With no preceding NOT the node is returned unchanged.
        if (!negated)
        {
            return node;
        }
        Not not = new Not(JJTNOT);
        add(not, node);
        return close(not, start);
    }

    /** The pattern of LIKE: a value, or LOWER or UPPER around one. */
    private SimpleNode parseLikePattern() throws ParseException
    {
        int start = pos;
        Token t = cur();
        // LOWER and UPPER here become bare LowerExp and UpperExp nodes, without the
        // BuiltInFunction, FunctionExp and PropertyExp wrappers that parseFunction adds.
        if (t.kind == Token.IDENTIFIER && isSymbol(peek(1), "(")
                && (t.image.equalsIgnoreCase("LOWER") || t.image.equalsIgnoreCase("UPPER")))
        {
            advance();
            advance();
            SimpleNode f = t.image.equalsIgnoreCase("LOWER") ? (SimpleNode)new LowerExp(JJTLOWEREXP)
                    : (SimpleNode)new UpperExp(JJTUPPEREXP);
            add(f, parseValue());
            expectSymbol(")");
            return close(f, start);
        }
        return parseValue();
    }

    /**
     * What IN and INTERSECTS test against: a subquery or a list in parentheses, a search
     * parameter, or a value (normally a multi-valued property).
     */
    private SimpleNode parseSetOperand() throws ParseException
    {
        int start = pos;
        if (isSymbol(cur(), "("))
        {
            advance();
            // A subquery is returned as the DaphneQuery itself. Its text starts at SELECT, not at
            // the "(".
            if (isKeyword(cur(), "SELECT"))
            {
                DaphneQuery q = parseQuery();
                expectSymbol(")");
                return q;
            }
            SimpleNode list = new SimpleNode(JJTOBJECTLIST);
            // The list is an object list only if every item is OBJECT(...). "(OBJECT('x'), 3)"
            // becomes a literal list. OBJECT items stay bare ObjectExp nodes in either case.
            boolean allObjects = true;
            do
            {
                SimpleNode item;
                if (isKeyword(cur(), "OBJECT") && isSymbol(peek(1), "("))
                {
                    item = parseObjectExp();
                }
                else
                {
                    item = parseValue();
                    allObjects = false;
                }
                add(list, item);
            }
            while (acceptSymbol(","));
            expectSymbol(")");
            if (!allObjects)
            {
                // The node id is set directly, so the node keeps its plain SimpleNode class.
                list.id = JJTLITERALLIST;
            }
            return close(list, start);
        }
        // Without parentheses the operand is one value, such as a multi-valued property or a
        // search parameter.
        return parseValue();
    }

    // ------------------------------------------------------------------ values

    /**
     * A value: terms joined by +, -, * and /. They form one ArithExp, whose operators the engine
     * applies left to right (the filter evaluator reads 2 + 3 * 4 as (2 + 3) * 4); parentheses
     * group.
     */
    private SimpleNode parseValue() throws ParseException
    {
        int start = pos;
        SimpleNode first = parseFactor();
        if (!isArithOp(cur()))
        {
            return first;
        }
        // Children alternate operand and ArithOp: "1 - 2 * 3" gives 1, -, 2, *, 3 under one
        // ArithExp.
        ArithExp exp = new ArithExp(JJTARITHEXP);
        add(exp, first);
        while (isArithOp(cur()))
        {
            int opStart = pos;
            advance();
            add(exp, close(new ArithOp(JJTARITHOP), opStart));
            add(exp, parseFactor());
        }
        return close(exp, start);
    }

    private boolean isArithOp(Token t)
    {
        return isSymbol(t, "+") || isSymbol(t, "-") || isSymbol(t, "*") || isSymbol(t, "/");
    }

    private SimpleNode parseFactor() throws ParseException
    {
        int start = pos;
        // A minus sign counts as unary only where a factor starts; after an operand it is an
        // ArithOp.
        if (isSymbol(cur(), "-"))
        {
            Token next = peek(1);
            if (next.kind == Token.INTEGER || next.kind == Token.FLOAT)
            {
                // A minus sign before a number belongs to the number.
                advance();
                advance();
                // The literal keeps the number's image with "-" in front, so "-5" is one Literal
                // whose text is "-5". "-a" instead becomes a UnaryMinusExp, and "--5" a
                // UnaryMinusExp over the Literal "-5".
                return literal(start, next.kind == Token.INTEGER ? Literal.INTEGER : Literal.FLOAT, "-" + next.image);
            }
            advance();
            UnaryMinusExp minus = new UnaryMinusExp(JJTUNARYMINUSEXP);
            add(minus, parseFactor());
            return close(minus, start);
        }
        return parsePrimary();
    }

    private SimpleNode parsePrimary() throws ParseException
    {
        int start = pos;
        Token t = cur();
        // These token kinds are literals by kind alone; parseLiteral sets the Literal type from
        // the kind.
        switch (t.kind)
        {
            case Token.STRING:
            case Token.INTEGER:
            case Token.FLOAT:
            case Token.ISO_DATE:
            case Token.W3C_DATE:
            case Token.GUID:
            case Token.PARAMETER:
                return parseLiteral();
            default:
                break;
        }
        if (isSymbol(t, "("))
        {
            // No node is made for the parentheses, so the inner value's text excludes them. In "(1
            // + 2) * 3" the inner ArithExp becomes an operand of the outer one, which keeps the
            // grouping.
            advance();
            SimpleNode value = parseValue();
            expectSymbol(")");
            return value;
        }
        // Checked before the name tests; TRUE, FALSE and UNKNOWN are reserved, so isName would
        // reject them anyway.
        if (isBooleanLiteral(t))
        {
            return parseLiteral();
        }
        // Any identifier followed by "(" goes to parseFunction, reserved or not; unknown names
        // fail there.
        if (t.kind == Token.IDENTIFIER && isSymbol(peek(1), "("))
        {
            return parseFunction();
        }
        if (isName(t) && isSymbol(peek(1), "::"))
        {
            return parseCustomFunction();
        }
        if (isName(t))
        {
            PropertySpec spec = parsePropertySpec();
            // A plain property becomes PropertyExp over PropertySpec, closed from the same start.
            return close(wrap(new PropertyExp(JJTPROPERTYEXP), spec), start);
        }
        throw error("a value");
    }

    private SimpleNode parseFunction() throws ParseException
    {
        int start = pos;
        Token nameToken = cur();
        String name = nameToken.image.toUpperCase();
        if (name.equals("OBJECT"))
        {
            // OBJECT(...) as a value sits directly under PropertyExp, without the FunctionExp
            // layer of other functions.
            return close(wrap(new PropertyExp(JJTPROPERTYEXP), parseObjectExp()), start);
        }
        if (name.equals("TIMESPAN"))
        {
            advance();
            advance();
            TimeSpanExp ts = new TimeSpanExp(JJTTIMESPANEXP);
            String value;
            // A leading minus is folded into the value string. The value may be a number or a
            // string, and the unit a string or a bare identifier. Both are stored as strings, and
            // the node gets no children.
            if (isSymbol(cur(), "-"))
            {
                advance();
                value = "-" + expectNumberOrString("the time span value");
            }
            else
            {
                value = expectNumberOrString("the time span value");
            }
            expectSymbol(",");
            Token unit = cur();
            if (unit.kind != Token.STRING && unit.kind != Token.IDENTIFIER)
            {
                throw error("the time span unit");
            }
            advance();
            expectSymbol(")");
            close(ts, start);
            ts.setValueExpression(value);
            ts.setUnitExpression(unit.value);
            return ts;
        }
        if (name.equals("NOW"))
        {
            advance();
            advance();
            expectSymbol(")");
            return close(new NowExp(JJTNOWEXP), start);
        }
        if (name.equals("LOWER") || name.equals("UPPER") || name.equals("ABS"))
        {
            advance();
            advance();
            SimpleNode f = name.equals("LOWER") ? (SimpleNode)new LowerExp(JJTLOWEREXP)
                    : name.equals("UPPER") ? (SimpleNode)new UpperExp(JJTUPPEREXP) : (SimpleNode)new AbsExp(JJTABSEXP);
            add(f, parseValue());
            expectSymbol(")");
            close(f, start);
            // f, BuiltInFunction, FunctionExp and PropertyExp are all closed from the same start,
            // so all four layers cover the same text.
            SimpleNode builtIn = close(wrap(new BuiltInFunction(JJTBUILTINFUNCTION), f), start);
            return functionValue(builtIn, start);
        }
        // SECURITYPRINCIPAL is looked up as SID. Index 0 holds null, so a known name gets 1 to 6
        // and an unknown one -1. MAX gives 2 and SID 6.
        int type = Arrays.asList(EXTENDED_FUNCTIONS).indexOf(name.equals("SECURITYPRINCIPAL") ? "SID" : name);
        if (type > 0)
        {
            advance();
            advance();
            ExtendedFunction ef = new ExtendedFunction(JJTEXTENDEDFUNCTION);
            // The name keeps the case it was written in, while type is found from the upper-case
            // form.
            ef.setFunctionName(nameToken.image);
            ef.setFunctionType(type);
            // Types 1 to 4 are COUNT, MAX, MIN and SUM; each takes a PropertySpec, so COUNT(*)
            // works through the "*" case of parsePropertySpec.
            if (type <= 4)
            {
                // An aggregate is taken over one property.
                add(ef, parsePropertySpec());
            }
            else if (cur().kind == Token.STRING && isSymbol(peek(1), ")"))
            {
                ef.setLiteralExpression(advance().value);
            }
            else if (!isSymbol(cur(), ")"))
            {
                add(ef, parseValue());
            }
            expectSymbol(")");
            close(ef, start);
            return functionValue(ef, start);
        }
        throw error("a known function (or a search function written prefix::name)");
    }

    private SimpleNode parseCustomFunction() throws ParseException
    {
        int start = pos;
        CustomFunction cf = new CustomFunction(JJTCUSTOMFUNCTION);
        // The caller has already checked that this token is a name followed by "::".
        cf.setFunctionPrefix(advance().value);
        expectSymbol("::");
        cf.setFunctionName(expectName("a function name"));
        expectSymbol("(");
        // An empty argument list is allowed; otherwise the arguments are comma-separated values.
        if (!isSymbol(cur(), ")"))
        {
            do
            {
                add(cf, parseValue());
            }
            while (acceptSymbol(","));
        }
        expectSymbol(")");
        close(cf, start);
        return functionValue(cf, start);
    }

    /** Puts a function node under FunctionExp and PropertyExp, as values hold them. */
    private SimpleNode functionValue(SimpleNode function, int start)
    {
        SimpleNode fe = close(wrap(new FunctionExp(JJTFUNCTIONEXP), function), start);
        return close(wrap(new PropertyExp(JJTPROPERTYEXP), fe), start);
    }

    /** OBJECT(...) with a string, an id or a property. */
    private ObjectExp parseObjectExp() throws ParseException
    {
        int start = pos;
        // Consumes the OBJECT token, which the callers have already matched.
        advance();
        expectSymbol("(");
        ObjectExp oe = new ObjectExp(JJTOBJECTEXP);
        String literal = null;
        Token t = cur();
        if (t.kind == Token.STRING || t.kind == Token.GUID)
        {
            // A string or id is kept only as the literal expression; a property instead becomes
            // the ObjectExp's child.
            literal = advance().value;
        }
        else if (isName(t))
        {
            add(oe, parsePropertySpec());
        }
        else
        {
            throw error("an id, a path or a property");
        }
        expectSymbol(")");
        close(oe, start);
        oe.setLiteralExpression(literal);
        return oe;
    }

    /** A property: name, class.name, class.* or *. */
    private PropertySpec parsePropertySpec() throws ParseException
    {
        int start = pos;
        PropertySpec spec = new PropertySpec(JJTPROPERTYSPEC);
        String name;
        // Accepts "*", "name", "cls.name" and "cls.*". The part before the dot goes to the class
        // name, so it may be a class name or an alias.
        if (acceptSymbol("*"))
        {
            name = "*";
        }
        else
        {
            name = expectName("a property name");
            if (acceptSymbol("."))
            {
                spec.setClassName(name);
                name = acceptSymbol("*") ? "*" : expectName("a property name");
            }
        }
        spec.setPropertyName(name);
        return close(spec, start);
    }

    private Literal parseLiteral() throws ParseException
    {
        int start = pos;
        Token t = cur();
        int type;
        // The Literal text comes from the token's value. Only negative numbers use the image
        // instead, with "-" in front.
        String value = t.value;
        switch (t.kind)
        {
            case Token.STRING:
                type = Literal.STRING;
                break;
            case Token.INTEGER:
                type = Literal.INTEGER;
                break;
            case Token.FLOAT:
                type = Literal.FLOAT;
                break;
            case Token.ISO_DATE:
                type = Literal.ISO_DATE;
                break;
            case Token.W3C_DATE:
                type = Literal.W3C_DATE;
                break;
            case Token.GUID:
                type = Literal.GUID;
                break;
            case Token.PARAMETER:
                type = Literal.PARAMETER;
                break;
            default:
                // Reached from the COALESCE default in parseOrderClause, which calls this method
                // directly. parseFactor handles a minus for ordinary values itself.
                if (isSymbol(t, "-") && (peek(1).kind == Token.INTEGER || peek(1).kind == Token.FLOAT))
                {
                    advance();
                    Token number = cur();
                    advance();
                    return literal(start, number.kind == Token.INTEGER ? Literal.INTEGER : Literal.FLOAT,
                            "-" + number.image);
                }
                if (!isBooleanLiteral(t))
                {
                    throw error("a literal");
                }
                type = Literal.BOOLEAN;
                break;
        }
        // Every kind that reaches this point is a single token, consumed here after its type is
        // known.
        advance();
        return literal(start, type, value);
    }

    private Literal literal(int start, int type, String value)
    {
        // close runs first; the setText after it replaces the covered text with the given value.
        Literal l = close(new Literal(JJTLITERAL), start);
        l.setType(type);
        l.setText(value);
        return l;
    }

    private SimpleNode parseNamedNode(SimpleNode node, String what) throws ParseException
    {
        int start = pos;
        String name = expectName(what);
        // close runs before setText, so the node's text is the bare name.
        close(node, start);
        node.setText(name);
        return node;
    }

    // ------------------------------------------------------------------ tokens

    private void start() throws ParseException
    {
        if (text == null)
        {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[4096];
            try
            {
                int n;
                // Stops on -1 at end of stream, and also on a read that returns 0.
                while ((n = reader.read(buf)) > 0)
                {
                    sb.append(buf, 0, n);
                }
            }
            catch (IOException e)
            {
                // The IOException becomes a ParseException, so callers handle a single exception
                // type.
                throw new ParseException("The query text cannot be read: " + e.getMessage());
            }
            text = sb.toString();
            tokens = new QueryTokenizer(text).tokenize();
        }
        // Runs on every call, including when the text was already loaded.
        pos = 0;
    }

    private Token cur()
    {
        // No bounds check; pos stays valid only because advance never moves past EOF.
        return tokens.get(pos);
    }

    private Token peek(int ahead)
    {
        // A look past the end returns the last token rather than failing.
        return tokens.get(Math.min(pos + ahead, tokens.size() - 1));
    }

    private Token advance()
    {
        Token t = tokens.get(pos);
        // At EOF pos stays put, so further calls keep returning EOF and errors point at the end of
        // the text.
        if (t.kind != Token.EOF)
        {
            pos++;
        }
        return t;
    }

    private static boolean isSymbol(Token t, String symbol)
    {
        // Exact, case-sensitive match on the image.
        return t.kind == Token.SYMBOL && t.image.equals(symbol);
    }

    private static boolean isKeyword(Token t, String keyword)
    {
        // Case-insensitive, and only for plain identifiers, so a delimited [SELECT] is never a
        // keyword.
        return t.kind == Token.IDENTIFIER && t.image.equalsIgnoreCase(keyword);
    }

    /** A name: an identifier that is no reserved word, or a delimited one. */
    private static boolean isName(Token t)
    {
        // The reserved check uses the upper-case image, so "from" is no name either.
        return t.kind == Token.DELIMITED_IDENTIFIER
                || (t.kind == Token.IDENTIFIER && !RESERVED.contains(t.image.toUpperCase()));
    }

    private static boolean isBooleanLiteral(Token t)
    {
        return isKeyword(t, "TRUE") || isKeyword(t, "FALSE") || isKeyword(t, "UNKNOWN");
    }

    private static boolean isComparisonOp(Token t)
    {
        return t.kind == Token.SYMBOL && Arrays.asList(COMPARISON_OPS).contains(t.image);
    }

    /** True when the token continues a value into a predicate, so the value was no condition. */
    private static boolean startsPredicateOperator(Token t)
    {
        // NOT is included because NOT LIKE and NOT IN begin with it after a value.
        return isComparisonOp(t) || isSymbol(t, "+") || isSymbol(t, "-") || isSymbol(t, "*") || isSymbol(t, "/")
                || isKeyword(t, "LIKE") || isKeyword(t, "IN") || isKeyword(t, "IS") || isKeyword(t, "NOT")
                || isKeyword(t, "INFOLDER") || isKeyword(t, "INSUBFOLDER") || isKeyword(t, "INTERSECTS")
                || isKeyword(t, "SATISFIES");
    }

    private boolean acceptSymbol(String symbol)
    {
        if (isSymbol(cur(), symbol))
        {
            advance();
            return true;
        }
        return false;
    }

    private boolean acceptKeyword(String keyword)
    {
        if (isKeyword(cur(), keyword))
        {
            advance();
            return true;
        }
        return false;
    }

    private void expectSymbol(String symbol) throws ParseException
    {
        if (!acceptSymbol(symbol))
        {
            throw error("\"" + symbol + "\"");
        }
    }

    private void expectKeyword(String keyword) throws ParseException
    {
        if (!acceptKeyword(keyword))
        {
            // The message names the keyword itself as what was expected.
            throw error(keyword);
        }
    }

    private Token expect(int kind, String what) throws ParseException
    {
        if (cur().kind != kind)
        {
            // Checks only the token kind, not its text.
            throw error(what);
        }
        return advance();
    }

    private String expectName(String what) throws ParseException
    {
        if (!isName(cur()))
        {
            throw error(what);
        }
        // Returns the token's value, not its raw image.
        return advance().value;
    }

    private String expectNumberOrString(String what) throws ParseException
    {
        Token t = cur();
        if (t.kind != Token.INTEGER && t.kind != Token.FLOAT && t.kind != Token.STRING)
        {
            throw error(what);
        }
        return advance().value;
    }

    private void expectEnd() throws ParseException
    {
        // Only checks; nothing is consumed.
        if (cur().kind != Token.EOF)
        {
            throw error("the end of the query");
        }
    }

    private int parseIntValue(Token t) throws ParseException
    {
        try
        {
            // Parses the raw image, so "99999999999", beyond the int range, fails here and becomes
            // a ParseException asking for an integer.
            return Integer.parseInt(t.image);
        }
        catch (NumberFormatException e)
        {
            throw new ParseException(t.image, t.beginLine, t.beginColumn, t.offset, "an integer");
        }
    }

    private ParseException error(String expected)
    {
        Token t = cur();
        // At EOF the found text is null. Line, column and offset still come from the EOF token.
        return new ParseException((t.kind == Token.EOF) ? null : t.image, t.beginLine, t.beginColumn, t.offset,
                expected);
    }

    // ------------------------------------------------------------------ nodes

    private static void add(SimpleNode parent, SimpleNode child)
    {
        // Appends after the existing children, so children keep the order they were parsed in; the
        // parent link is set both ways.
        parent.jjtAddChild(child, parent.jjtGetNumChildren());
        child.jjtSetParent(parent);
    }

    private static <T extends SimpleNode> T wrap(T parent, SimpleNode child)
    {
        add(parent, child);
        return parent;
    }

    /** Records the tokens from start up to the last one read, and the text they span. */
    private <T extends SimpleNode> T close(T node, int start)
    {
        // last is the token before pos, but never before start. A node that consumed nothing, such
        // as a list item checked without advancing, gets first equal to last.
        Token first = tokens.get(start);
        Token last = tokens.get(Math.max(start, pos - 1));
        node.setTokens(first, last);
        // For "a = 1" with start 0 and pos 3, last is token 2 and the text runs from a's offset to
        // the end of 1. The max keeps substring from getting an end before its start.
        node.setText(text.substring(first.offset, Math.max(first.offset, last.endOffset)));
        return node;
    }
}
