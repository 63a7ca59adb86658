package com.fentanix.api.query;

import java.io.Serializable;

/**
 * The SQL statement of a repository search. It is either given as a whole, or built from a
 * select list, a from clause, a where clause and a maximum number of rows:
 * "SELECT [TOP n] select FROM class [alias] WITH INCLUDESUBCLASSES|EXCLUDESUBCLASSES [WHERE where]".
 */
public class SearchSQL implements Serializable {

    private static final long serialVersionUID = 1L;

    private String queryString;

    private String selectList;

    private String fromClass;

    private String fromAlias;

    private boolean includeSubclasses;

    private String whereClause;

    private Integer maxRecords;

    public SearchSQL() {
    }

    public SearchSQL(String queryString) {
        this.queryString = queryString;
    }

    /**
     * Sets the whole statement; the parts set before are no longer used.
     */
    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    /**
     * Sets the select list, for example "d.Id, d.DocumentTitle"; the whole statement set before is
     * no longer used.
     */
    public void setSelectList(String selectList) {
        this.selectList = selectList;
        this.queryString = null;
    }

    /**
     * Sets the class searched, its alias (may be null) and whether its subclasses are searched too.
     */
    public void setFromClauseInitialValue(String className, String alias, boolean includeSubclasses) {
        this.fromClass = className;
        this.fromAlias = alias;
        this.includeSubclasses = includeSubclasses;
        this.queryString = null;
    }

    public void setWhereClause(String whereClause) {
        this.whereClause = whereClause;
        this.queryString = null;
    }

    /**
     * Limits the number of rows returned.
     */
    public void setMaxRecords(int maxRecords) {
        this.maxRecords = Integer.valueOf(maxRecords);
        this.queryString = null;
    }

    /**
     * Returns the statement.
     */
    public String toString() {
        if (queryString != null) {
            return queryString;
        }
        StringBuilder sql = new StringBuilder("SELECT ");
        if (maxRecords != null) {
            sql.append("TOP ").append(maxRecords).append(' ');
        }
        sql.append(selectList == null ? "*" : selectList);
        sql.append(" FROM ").append(fromClass);
        if (fromAlias != null) {
            sql.append(' ').append(fromAlias);
        }
        sql.append(includeSubclasses ? " WITH INCLUDESUBCLASSES" : " WITH EXCLUDESUBCLASSES");
        if (whereClause != null && whereClause.length() > 0) {
            sql.append(" WHERE ").append(whereClause);
        }
        return sql.toString();
    }
}
