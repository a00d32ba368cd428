package com.jb.smartkit.smartdatabase.database;

import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.jb.smartkit.smartdatabase.utils.LibUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Query<T extends SmartModel> {

    // SQL comparison operators used in WHERE and HAVING clauses
    protected enum WHERE_TYPE {

        EQUAL("="),
        NOT_EQUAL("!="),
        GRATER(">"),
        LESS("<"),
        GRATER_OR_EQUAL(">="),
        LESS_OR_EQUAL("<="),
        LIKE("LIKE"),
        IN("IN");

        private String conn;

        WHERE_TYPE(String conn) {
            this.conn = conn;
        }

        public String getConn() {
            return conn;
        }
    }





    private Table table;
    private String alias;
    private String[] selectOnly;
    private List<String> where = new LinkedList<String>();
    private List<String> args = new LinkedList<String>();
    private List<String> groupby = new LinkedList<String>();
    private List<String> orderby = new LinkedList<String>();
    private List<String> having = new LinkedList<String>();
    private Limit limit;
    private boolean withSharedDependencies;
    private Map<AColumn, Object> dependenciesMap = new HashMap<AColumn, Object>();
    private List<String> sharedDependencies = new LinkedList<String>();
    private List<Query<?>> joins = new LinkedList<Query<?>>();
    private boolean rawQuery;

    /**
     * Basic constructor
     *
     * @param table
     */
    public Query(Class<T> table) {
        this(table, false, false);
    }

    /**
     * @param table
     * @param withSharedDependencies
     */
    public Query(Class<T> table, boolean withSharedDependencies) {
        this(table, false, withSharedDependencies);
    }

    /**
     * @param table
     * @param distinct
     * @param withSharedDependencies
     */
    public Query(Class<T> table, boolean distinct, boolean withSharedDependencies) {
        this.table = Table.DATABASE_TABLES_CACHE.get(table);
        this.withSharedDependencies = withSharedDependencies;
        this.distinct = distinct;

    }

    public Query<T> as(String alias) {

        this.alias = alias;
        return this;
    }

    public Query<T> join(Query<?> query) {

        joins.add(query);
        return this;
    }

    /**
     * Use for import only selected column
     *
     * @param column
     * @return
     */
    public Query<T> selectOnly(String... column) {

        this.selectOnly = column;
        return this;
    }

    /**
     * Where Left = Rigth
     *
     * @param column
     * @param value
     * @return
     */
    public Query<T> whereEqual(String column, Object value) {
        return where(column, value, WHERE_TYPE.EQUAL);
    }

    /**
     * Where Left != Rigth
     *
     * @param column
     * @param value
     * @return
     */
    public Query<T> whereNotEqual(String column, Object value) {
        return where(column, value, WHERE_TYPE.NOT_EQUAL);
    }

    /**
     * Where Left > Rigth
     *
     * @param column
     * @param value
     * @return
     */
    public Query<T> whereGrater(String column, Object value) {
        return where(column, value, WHERE_TYPE.GRATER);
    }

    /**
     * Where Left < Rigth
     *
     * @param column
     * @param value
     * @return
     */
    public Query<T> whereLess(String column, Object value) {
        return where(column, value, WHERE_TYPE.LESS);
    }

    /**
     * Where Left >= Rigth
     *
     * @param column
     * @param value
     * @return
     */
    public Query<T> whereGraterOrEqual(String column, Object value) {
        return where(column, value, WHERE_TYPE.GRATER_OR_EQUAL);
    }

    /**
     * Where Left <= Rigth
     *
     * @param column
     * @param value
     * @return
     */
    public Query<T> whereLessOrEqual(String column, Object value) {
        return where(column, value, WHERE_TYPE.LESS_OR_EQUAL);
    }

    /**
     * Where Left LIKE 'Rigth%' For strings using placeholder : BOOLEANS AND MODELS:
     * Left = Rigth
     *
     * @param column
     * @param value
     * @return
     */
    public Query<T> whereStartsLike(String column, Object value) {
        return where(column,
                value == null || value.getClass() == Boolean.class || value instanceof SmartModel
                        ? value : value + "%", WHERE_TYPE.LIKE);
    }

    /**
     * Where Left LIKE '%Rigth' For strings using placeholder : BOOLEANS AND MODELS: Left =
     * Rigth
     *
     * @param column
     * @param value
     * @return
     */
    public Query<T> whereEndsLike(String column, Object value) {
        return where(column,
                value == null || value.getClass() == Boolean.class || value instanceof SmartModel
                        ? value : "%" + value, WHERE_TYPE.LIKE);
    }

    /**
     * Where Left LIKE '%Rigth%' For strings using placeholder : BOOLEANS AND MODELS: Left
     * = Rigth
     *
     * @param column
     * @param value
     * @return
     */
    public Query<T> whereLike(String column, Object value) {
        return where(column,
                value == null || value.getClass() == Boolean.class || value instanceof SmartModel
                        ? value : "%" + value + "%", WHERE_TYPE.LIKE);
    }

    /**
     * Where Left IN Rigth
     *
     * @param column
     * @param value
     * @return
     */
    public Query<T> whereIn(String column, Object value) {
        return where(column, value, WHERE_TYPE.IN);
    }

    /**
     * Private functions for wre on differnt right values
     *
     * @param column
     * @param value
     * @param type
     * @return
     */
    private Query<T> where(String column, Object value, WHERE_TYPE type) {

        // A null value adds no condition at all, so the query silently matches as if that filter
        // had never been called.
        if (value == null) {
            return this;
        }
        // Model values are compared by the referenced row's primary key, so a multi-column key
        // expands to one condition per key column with one bound argument each.
        if (value instanceof SmartModel) {
            AColumn foreignColumn = table.foreignKeysMap.get(column);
            // A column that is not a foreign key of this table makes the model comparison a no-op
            // rather than an error.
            if (foreignColumn == null) {
                return this;
            }
            Table refTable = Table.DATABASE_TABLES_CACHE.get(foreignColumn.field.getType());
            where.add(foreignColumn.getForeignColumnsForWhere(type));
            args.addAll(refTable.getPrimaryValuesForWhere(value));
            // Only an equality gives every row the same reference, so only its column is recorded
            // for loadDataFromCursor to share one instance, in a query made withSharedDependencies.
            if (type == WHERE_TYPE.EQUAL) {
                sharedDependencies.add(column);
            }
        } else {
            // A subquery without an alias gets one derived from the current WHERE count, for
            // example "w2" when two conditions already exist, and the query is forced onto the raw
            // SQL path because the framework query call cannot embed it.
            if (value instanceof Query && TextUtils.isEmpty(((Query<?>) value).alias)) {
                ((Query<?>) value).alias = "w" + where.size();
                rawQuery = true;
            }
            if (value instanceof Query) {
                List<String> subArgs = new LinkedList<String>();
                String subSql = ((Query<?>) value).toSql(subArgs);
                // The subquery is placed in parentheses after every operator.
                where.add(String.format("%s " + type.conn + " (%s)", column, subSql));
                // Subquery arguments are appended after any earlier ones so the placeholder order
                // in the SQL matches the bound array.
                args.addAll(subArgs);
                return this;
            }
            String val = type == WHERE_TYPE.IN ? " (?)" : " ?";
            where.add(String.format("%s " + type.conn + val, column));
            // Booleans are bound as "1" or "0", matching how SmartCursor reads them back (only 1
            // is true).
            if (value.getClass() == Boolean.class || value.getClass() == boolean.class) {
                args.add(((Boolean) value).booleanValue() ? "1" : "0");
            } else {
                // Dates are bound as milliseconds, as they are stored; every other value is bound
                // as its string form; for IN this is a single placeholder, so a collection is not
                // expanded into several values.
                args.add("" + (value instanceof Date ? ((Date) value).getTime() : value));
            }

        }

        return this;
    }

    /**
     * Limit builder
     *
     * @param limit
     * @return
     */
    public Query<T> limit(Limit limit) {
        this.limit = limit;
        return this;
    }

    /**
     * Having builder
     *
     * @return
     */
    private Query<T> having(String column, Object value, WHERE_TYPE type) {

        if (value == null) {
            return this;
        }
        // Unlike WHERE, HAVING inlines its values into the SQL text instead of binding them, so
        // nothing is added to args here.
        if (value instanceof SmartModel) {
            AColumn foreignColumn = table.foreignKeysMap.get(column);
            if (foreignColumn == null) {
                return this;
            }
            Table refTable = Table.DATABASE_TABLES_CACHE.get(foreignColumn.field.getType());
            having.add(String.format(foreignColumn.getForeignColumnsForHaving(type),
                    refTable.getPrimaryValuesForWhere(value)));
        } else {
            if (value instanceof Query && TextUtils.isEmpty(((Query<?>) value).alias)) {
                ((Query<?>) value).alias = "h" + where.size();
                rawQuery = true;
            }
            // The value is quoted and escaped as a SQL string literal, so numeric comparisons in
            // HAVING compare against text.
            having.add(String.format("%s " + type.conn + " %s", column,
                    DatabaseUtils.sqlEscapeString("" + value)));
        }
        return this;
    }

    public Query<T> groupBy(String... columns) {

        // Each call replaces the previous grouping rather than adding to it.
        groupby = getColumnsGroupOrder(columns);
        return this;
    }

    public Query<T> orderBy(String... columns) {

        orderby = getColumnsGroupOrder(columns);
        return this;
    }

    /**
     * A foreign-key column name expands to all of its underlying key columns; any other name is
     * passed through unchanged.
     */
    private List<String> getColumnsGroupOrder(String... columns) {

        List<String> cols = new LinkedList<String>();

        for (String column : columns) {
            AColumn c = table.foreignKeysMap.get(column);
            if (c != null) {
                cols.addAll(c.getForeignColumns());
            } else {
                cols.add(column);
            }
        }

        return cols;
    }

    // UTILS
    private String getWhere(String pre) {

        if (where.size() == 0) {
            return null;
        } else {
            return joinWithPre(" AND ", where, pre);
        }
    }

    private String[] getArgs() {

        if (args.size() == 0) {
            return null;
        } else {
            return args.toArray(new String[0]);
        }
    }

    private String getHaving(String pre) {

        if (having.size() == 0) {
            return null;
        } else {
            return joinWithPre(" AND ", having, pre);
        }
    }

    private String getGroupBy(String pre) {

        if (groupby.size() == 0) {
            return null;
        } else {
            return joinWithPre(", ", groupby, pre);
        }
    }

    private String getOrderBy(String pre) {

        if (orderby.size() == 0) {
            return null;
        } else {
            return joinWithPre(", ", orderby, pre);
        }
    }

    /**
     * Used only for the framework query call, and yields "offset,limit" as SQLite's LIMIT reads it;
     * an offset of -1 means no offset, giving just the limit number.
     */
    private String getLimit() {

        if (limit == null) {
            return null;
        } else {
            if (limit.getOffset() == -1) {
                return String.format("%d", limit.getLimit());
            } else {
                return String.format("%d,%d", limit.getOffset(), limit.getLimit());
            }
        }
    }

    /**
     * Used for hand-built SQL, where LIMIT takes "offset,count": a limit of 10 with offset 20
     * gives "20,10", as getLimit does.
     */
    private String getLimitForSQL() {

        if (limit == null) {
            return null;
        } else {
            if (limit.getOffset() == -1) {
                return String.format("%d", limit.getLimit());
            } else {
                return String.format("%d,%d", limit.getOffset(), limit.getLimit());
            }
        }
    }

    /**
     * Joins or subqueries force raw SQL, whose main table prefix is alias + "1" (for example
     * "p1"); otherwise the framework query runs with the bare alias, so the cursor alias differs
     * between the two paths.
     */
    public SmartCursor findCursor() {

        String alias = TextUtils.isEmpty(this.alias) ? "p" : this.alias;

        if (joins.size() > 0 || rawQuery) {
            List<String> bindArgs = new LinkedList<String>();
            String sql = toSql(bindArgs);
            return new SmartCursor(table.databaseInstance.rawQuery(sql,
                    bindArgs.toArray(new String[0])), table, alias + "1");
        } else {
            // The column array is cloned before being prefixed in place, so neither the cached
            // columns nor the caller's selectOnly array is changed.
            String[] cols =
                    (selectOnly != null ? selectOnly : table.columnsForSelect).clone();
            for (int a = 0; a < cols.length; a++) {
                cols[a] = alias + "." + cols[a];
            }
            return new SmartCursor(table.databaseInstance.query(distinct, table.tableName + " "
                    + alias, cols, getWhere(alias), getArgs(), getGroupBy(alias), getHaving(alias),
                    getOrderBy(alias), getLimit()), table, alias);
        }
    }

    /**
     * Each row becomes a new model instance marked non-empty; the cursor is closed once iteration
     * ends.
     */
    public List<T> findList() {

        List<T> toReturn = new LinkedList<T>();
        SmartCursor smartCursor = findCursor();
        if (smartCursor.moveToFirst())
            while (!smartCursor.isAfterLast()) {
                T obj = this.loadDataFromCursor(null, smartCursor);
                obj.setEmpty(false);
                smartCursor.moveToNext();
                toReturn.add(obj);
            }
        smartCursor.close();
        return toReturn;

    }

    public void findInBackground(final SmartQuery.CallbackFind<T> callbackFind) {

        SmartQuery.findInBackground(new SmartQuery.FindInBackgroundJob<T>() {

            @Override
            public List<T> backgroundJob() {
                return Query.this.findList();
            }
        }, callbackFind);

    }


    @Override
    public String toString() {

        return toSql(new LinkedList<String>());
    }

    /**
     * Appends bound arguments to bindArgs in placeholder order: main WHERE first, then each join's
     * WHERE in join order.
     */
    private String toSql(List<String> bindArgs) {

        int tab = 1;
        // The FROM clause, columns and conditions use alias + number (1 for this query, 2 onward
        // for each join), and table.getJoinCondition is handed both the alias + "1" and alias +
        // number forms.
        String alias = TextUtils.isEmpty(this.alias) ? "p" : this.alias;

        String mDistinct = distinct ? "DISTINCT " : "";
        String mColumns =
                joinWithPre(", ", selectOnly != null ? selectOnly : table.columnsForSelect, alias + tab);
        String mTable = table.tableName + " " + alias + tab;
        String mWhere =
                where.size() > 0 ? " WHERE " + getWhere(alias + tab) : "";
        if (where.size() > 0) {
            bindArgs.addAll(args);
        }
        String mGroupBy =
                groupby.size() > 0 ? " GROUP BY " + getGroupBy(alias + tab) : "";
        String mHaving =
                having.size() > 0 ? " HAVING " + getHaving(alias + tab) : "";
        String mOrderBy =
                orderby.size() > 0 ? " ORDER BY " + getOrderBy(alias + tab) : "";
        String mLimit = limit != null ? " LIMIT " + getLimitForSQL() : "";

        StringBuilder mJoin = new StringBuilder();

        if (joins.size() > 0) {

            List<String> whereJ = new LinkedList<String>();
            List<String> groupJ = new LinkedList<String>();
            List<String> havingJ = new LinkedList<String>();
            List<String> orderJ = new LinkedList<String>();

            for (Query<?> join : joins) {
                // The counter is raised before use, so the first join gets suffix 2 and never
                // clashes with the main query's 1.
                tab++;
                if (join.where.size() > 0) {
                    whereJ.add("(" + join.getWhere(alias + tab) + ")");
                    bindArgs.addAll(join.args);
                }
                if (join.groupby.size() > 0) {
                    groupJ.add(join.getGroupBy(alias + tab));
                }
                if (join.having.size() > 0) {
                    havingJ.add("(" + join.getHaving(alias + tab) + ")");
                }
                if (join.orderby.size() > 0) {
                    orderJ.add(join.getOrderBy(alias + tab));
                }
                mJoin.append(table.getJoinCondition(alias + "1", alias + tab, join.table));

            }

            // Join conditions are wrapped in parentheses and combined with the main WHERE using
            // AND.
            if (whereJ.size() > 0) {
                if (!TextUtils.isEmpty(mWhere)) {
                    mWhere = mWhere + " AND " + TextUtils.join(" AND ", whereJ);
                } else {
                    mWhere = " WHERE " + TextUtils.join(" AND ", whereJ);
                }
            }

            if (groupJ.size() > 0) {
                if (!TextUtils.isEmpty(mGroupBy)) {
                    mGroupBy = mGroupBy + ", " + TextUtils.join(", ", groupJ);
                } else {
                    mGroupBy = " GROUP BY " + TextUtils.join(", ", groupJ);
                }
            }

            if (havingJ.size() > 0) {
                if (!TextUtils.isEmpty(mHaving)) {
                    mHaving = mHaving + " AND " + TextUtils.join(" AND ", havingJ);
                } else {
                    mHaving = " HAVING " + TextUtils.join(" AND ", havingJ);
                }
            }

            if (orderJ.size() > 0) {
                if (!TextUtils.isEmpty(mOrderBy)) {
                    mOrderBy = mOrderBy + ", " + TextUtils.join(", ", orderJ);
                } else {
                    mOrderBy = " ORDER BY " + TextUtils.join(", ", orderJ);
                }
            }

        }

        return String.format("SELECT %s%s FROM %s%s%s%s%s%s%s", mDistinct, mColumns, mTable,
                mJoin, mWhere, mGroupBy, mHaving, mOrderBy, mLimit);
    }

    /**
     * Loads only the first matching row into the given object and reports whether one existed.
     */
    boolean fetch(T obj) {

        SmartCursor smartCursor = findCursor();
        if (smartCursor.moveToFirst()) {

            this.loadDataFromCursor(obj, smartCursor);
            smartCursor.close();
            return true;
        } else {
            smartCursor.close();
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private T loadDataFromCursor(T obj, SmartCursor smartCursor) {
        // When refreshing an existing object its primary keys are kept and only the other columns
        // and references are overwritten.
        boolean fetch = obj != null;
        if (!fetch) {
            obj = (T) LibUtils.createInstanceOf(table.modelClass);
        }
        try {
            if (!fetch) {
                for (AColumn c : table.primaryKeys) {
                    c.field.setAccessible(true);
                    c.field.set(obj, smartCursor.getObject(c.getName(), c.field.getType()));
                }
            }
            for (AColumn c : table.columns) {
                c.field.setAccessible(true);
                c.field.set(obj, smartCursor.getObject(c.getName(), c.field.getType()));
            }
            for (AColumn c : table.foreignKeys) {
                c.field.setAccessible(true);
                // With withSharedDependencies, references on columns used in a model equality
                // are built once per query and then shared by every loaded row.
                if (withSharedDependencies && sharedDependencies.contains(c.getName())) {
                    Object dep = dependenciesMap.get(c);
                    if (dep == null) {
                        dep = smartCursor.getReferenceWithoutData(c);
                        dependenciesMap.put(c, dep);
                    }
                    c.field.set(obj, dep);
                } else
                    c.field.set(obj, smartCursor.getReferenceWithoutData(c));

            }
            obj.setInDatabase(true);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Joins the tokens with the delimiter, prefixing each token with pre and a dot
     *
     * @param delimiter
     * @param tokens
     * @param pre
     * @return
     */
    private static String joinWithPre(CharSequence delimiter, Iterable tokens, String pre) {
        final StringBuilder sb = new StringBuilder();
        final Iterator<?> it = tokens.iterator();
        if (it.hasNext()) {
            sb.append(pre + "." + it.next());
            while (it.hasNext()) {
                sb.append(delimiter);
                sb.append(pre + "." + it.next());
            }
        }
        return sb.toString();
    }

    /**
     * Used for the selected column arrays; every token is written as pre.token, so an empty array
     * gives an empty string.
     */
    private static String joinWithPre(CharSequence delimiter, Object[] tokens, String pre) {
        StringBuilder sb = new StringBuilder();
        boolean firstTime = true;
        for (Object token : tokens) {
            if (firstTime) {
                firstTime = false;
            } else {
                sb.append(delimiter);
            }
            sb.append(pre + "." + token);
        }
        return sb.toString();
    }

    private boolean distinct;
}
