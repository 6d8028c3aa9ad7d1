package dalbenex.irongrudge3.model;

/**
 * One search filter: the text shown in the filter list and the SQL condition it adds.
 */
public class ConstraintData {
    private String name;
    private String sql;

    public String getName() {
        return name;
    }

    public String getSql() {
        return sql;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }
}
