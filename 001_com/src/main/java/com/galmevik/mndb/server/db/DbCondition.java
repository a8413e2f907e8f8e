/*
 * Holds one WHERE-clause term: a column value, its comparison and the and/or that joins it to the
 * preceding term. Db's select, delete and update write the column name, the operator and a ?
 * placeholder, then bind getTableValue() there.
 */
package com.galmevik.mndb.server.db;

public class DbCondition {

    private final ConditionType type;
    private final ComparisonType comparison;
    private final DbTableValue value;

    public enum ConditionType {
        AND, OR
    }
    public enum ComparisonType {
        EQUALS, LIKE, GREATER, GREATER_OR_EQUAL, MINOR, MINOR_OR_EQUAL
    }

    public DbCondition(ConditionType aType, ComparisonType aComparisonType, DbTableValue aValue ) {
        this.type = aType;
        this.comparison = aComparisonType;
        this.value = aValue;
    }

    /**
     * Db skips this joiner for the first condition in a list, so the first condition's type has no
     * effect.
     */
    public String getConditionStr(){
        return type == ConditionType.AND ? "and" : "or";
    }

    public String getComparisonStr() {
        switch (comparison) {
            case GREATER:
                return ">";
            case GREATER_OR_EQUAL:
                return ">=";
            case MINOR:
                return "<";
            case MINOR_OR_EQUAL:
                return "<=";
            case LIKE:
                return "like";
        }
        // EQUALS is reached here and gives "=".
        return "=";
    }

    public String getColumnName() {
        return this.value.getName();
    }

    public DbTableValue getTableValue() {
        return this.value;
    }
}
