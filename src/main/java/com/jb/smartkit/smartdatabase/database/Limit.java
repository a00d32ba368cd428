/*
 * Row count and offset for a query. The one-argument constructor stores -1 as the offset, meaning
 * none.
 */
package com.jb.smartkit.smartdatabase.database;

public class Limit {

    private int limit;
    private int offset;

    /**
     * Limit without offset
     *
     * @param limit
     */
    public Limit(int limit) {
        this(limit, -1);
    }

    public Limit(int limit, int offset) {
        this.limit = limit;
        this.offset = offset;
    }

    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        return offset;
    }
}
