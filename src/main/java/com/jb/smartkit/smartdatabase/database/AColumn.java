package com.jb.smartkit.smartdatabase.database;

import android.text.TextUtils;

import com.jb.smartkit.smartdatabase.utils.LibUtils;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;

/**
 * One mapped field of a model. A field whose type is a SmartModel is a foreign key, stored as one
 * column per primary key of the referenced model's table, named field + "_" + key.
 */
class AColumn {

    Field field;

    AColumn(Field field) {
        this.field = field;
        // Model fields may be package-private and are read from another package, so get and set
        // need access switched on.
        field.setAccessible(true);
    }

    String getName() {
        return field.getName();
    }

    /**
     * Key column names of a foreign key, in the referenced table's key order
     */
    List<String> getForeignColumns() {

        List<String> foreignColumns = new LinkedList<String>();
        // The referenced model's Table must already be in DATABASE_TABLES_CACHE; otherwise get
        // returns null and the loop throws NullPointerException.
        for (AColumn key : Table.DATABASE_TABLES_CACHE.get(field.getType()).primaryKeys) {
            // For example, field "author" with key "id" gives "author_id", and Shelf keys "row",
            // "room" give "shelf_row", "shelf_room".
            foreignColumns.add(getName() + "_" + key.getName());
        }
        return foreignColumns;
    }

    List<Class<?>> getForeignColumnsTypes(Table referencedTable) {

        List<Class<?>> types = new LinkedList<Class<?>>();
        for (AColumn key : referencedTable.primaryKeys) {
            types.add(key.field.getType());
        }
        return types;
    }

    String getForeignColumnsForWhere(Query.WHERE_TYPE type) {
        return getForeignColumnsCondition(type, "?");
    }

    String getForeignColumnsForHaving(Query.WHERE_TYPE type) {
        return getForeignColumnsCondition(type, "%s");
    }

    private String getForeignColumnsCondition(Query.WHERE_TYPE type, String value) {

        List<String> conditions = new LinkedList<String>();
        for (String column : getForeignColumns()) {
            // There is one placeholder per key column, so a WHERE needs one bound value for each
            // key, in key order.
            conditions.add(column + " " + type.getConn() + " " + value);
        }
        return TextUtils.join(" AND ", conditions);
    }

    /**
     * A model of the referenced class with the given keys set, marked in the database; with
     * content its row is loaded too, and null is returned where there is none.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    SmartModel fetchReference(Object[] keys, boolean withContent) throws IllegalAccessException {

        SmartModel instance = (SmartModel) LibUtils.createInstanceOf(field.getType());
        Query query = new Query(field.getType());
        int i = 0;
        for (AColumn key : Table.DATABASE_TABLES_CACHE.get(field.getType()).primaryKeys) {
            // keys is read in the same primary key order and must have at least that many entries.
            key.field.set(instance, keys[i]);
            query.whereEqual(key.getName(), keys[i++]);
        }
        instance.setInDatabase(true);
        if (withContent && !query.fetch(instance)) {
            return null;
        }
        return instance;
    }
}
