/*
 * Gives each node type of a parsed query a fixed number and, in jjtNodeName, a display name at the
 * same index. SimpleNode.toString looks a node's name up by its id, and prints "#" and the id when
 * the id falls outside the array.
 */
package com.fentanix.apiimpl.query.parser;

/**
 * The node types of a parsed query, with their names. The engine's tree walkers switch on these
 * numbers, so they are fixed. Ids 0, 1, 2 and 24 are given to no node the parser builds.
 */
public interface QueryParserTreeConstants
{
    /**
     * The reserved ids keep their slots so that every later constant still equals its name's index
     * in jjtNodeName.
     */
    int JJTRESERVED0 = 0;
    int JJTRESERVED1 = 1;
    int JJTRESERVED2 = 2;
    int JJTDAPHNEQUERY = 3;
    int JJTPROPERTYLIST = 4;
    int JJTSELECTPROP = 5;
    int JJTPROPERTYEXP = 6;
    int JJTFUNCTIONEXP = 7;
    int JJTCUSTOMFUNCTION = 8;
    int JJTBUILTINFUNCTION = 9;
    int JJTEXTENDEDFUNCTION = 10;
    int JJTPROPERTYSPEC = 11;
    int JJTCLASSREFERENCE = 12;
    int JJTQUALIFIEDJOIN = 13;
    int JJTFROMCLASS = 14;
    int JJTWITHCONDITION = 15;
    int JJTWHERECLAUSE = 16;
    int JJTOR = 17;
    int JJTAND = 18;
    int JJTNOT = 19;
    int JJTCOMPARISONPREDICATE = 20;
    int JJTARITHEXP = 21;
    int JJTARITHOP = 22;
    int JJTUNARYMINUSEXP = 23;
    /**
     * Without this slot, FolderPredicate and every type after it would be off by one in
     * jjtNodeName, and their nodes would print the wrong names.
     */
    int JJTRESERVED24 = 24;
    int JJTFOLDERPREDICATE = 25;
    int JJTLIKEPREDICATE = 26;
    int JJTCOMPARISONOP = 27;
    int JJTFOLDEROP = 28;
    int JJTNULLTEST = 29;
    int JJTINTEST = 30;
    int JJTEXISTENCETEST = 31;
    int JJTISCLASS = 32;
    int JJTTESTOBJECT = 33;
    int JJTTESTCLASS = 34;
    int JJTISOFCLASS = 35;
    int JJTISMODIFIED = 36;
    int JJTCONTENTTEST = 37;
    int JJTINTERSECTSPREDICATE = 38;
    int JJTSATISFIESPREDICATE = 39;
    int JJTOBJECTEXP = 40;
    int JJTLOWEREXP = 41;
    int JJTUPPEREXP = 42;
    int JJTABSEXP = 43;
    int JJTTIMESPANEXP = 44;
    int JJTNOWEXP = 45;
    int JJTGROUPCLAUSE = 46;
    int JJTORDERCLAUSE = 47;
    int JJTORDERPROPERTY = 48;
    int JJTCOALESCEEXP = 49;
    int JJTLITERAL = 50;
    int JJTLITERALLIST = 51;
    int JJTOBJECTLIST = 52;
    int JJTOPTIONS = 53;
    int JJTOPTION = 54;

    /**
     * The index must equal the constant: JJTLITERAL is 50, and jjtNodeName[50] is "Literal". A new
     * node type needs its constant and its name added at the same position, and there are 55 of
     * each now, for ids 0 to 54.
     */
    String[] jjtNodeName = {
        "Reserved0",
        "Reserved1",
        "Reserved2",
        "DaphneQuery",
        "PropertyList",
        "SelectProp",
        "PropertyExp",
        "FunctionExp",
        "CustomFunction",
        "BuiltInFunction",
        "ExtendedFunction",
        "PropertySpec",
        "ClassReference",
        "QualifiedJoin",
        "FromClass",
        "WithCondition",
        "WhereClause",
        "Or",
        "And",
        "Not",
        "ComparisonPredicate",
        "ArithExp",
        "ArithOp",
        "UnaryMinusExp",
        "Reserved24",
        "FolderPredicate",
        "LikePredicate",
        "ComparisonOp",
        "FolderOp",
        "NullTest",
        "InTest",
        "ExistenceTest",
        "IsClass",
        "TestObject",
        "TestClass",
        "IsOfClass",
        "IsModified",
        "ContentTest",
        "IntersectsPredicate",
        "SatisfiesPredicate",
        "ObjectExp",
        "LowerExp",
        "UpperExp",
        "AbsExp",
        "TimeSpanExp",
        "NowExp",
        "GroupClause",
        "OrderClause",
        "OrderProperty",
        "CoalesceExp",
        "Literal",
        "LiteralList",
        "ObjectList",
        "Options",
        "Option",
    };
}
