package com.jb.smartkit.smartdatabase.database;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * One model class mapped to one table. Each table registers itself in DATABASE_TABLES_CACHE, and
 * the table of a referenced model has to be registered first.
 */
public class Table {

    /**
     * This map is static, so it is shared across all databases. Registering a class again replaces
     * its earlier Table.
     */
    static final Map<Class<?>, Table> DATABASE_TABLES_CACHE = new HashMap<Class<?>, Table>();

    SQLiteDatabase databaseInstance;
    String tableName;
    Class<? extends SmartModel> modelClass;
    List<AColumn> primaryKeys = new LinkedList<AColumn>();
    List<AColumn> columns = new LinkedList<AColumn>();
    List<AColumn> foreignKeys = new LinkedList<AColumn>();
    Map<String, AColumn> foreignKeysMap = new HashMap<String, AColumn>();
    String[] columnsForSelect;

    /**
     * Maps the model's non-static declared fields: a SmartModel field is a foreign key, every
     * other field a column of its own name
     *
     * @param databaseInstance
     * @param tableName
     * @param modelClass
     * @param primaryKeys      field names of the primary key, in key order
     */
    public Table(SQLiteDatabase databaseInstance, String tableName,
                 Class<? extends SmartModel> modelClass, String... primaryKeys) {

        this.databaseInstance = databaseInstance;
        this.tableName = tableName;
        this.modelClass = modelClass;
        try {
            // The varargs order is the key order. Foreign key columns and fetchReference keys
            // follow it, e.g. Shelf "row", "room".
            for (String key : primaryKeys) {
                this.primaryKeys.add(new AColumn(modelClass.getDeclaredField(key)));
            }
        } catch (NoSuchFieldException e) {
            // An unknown key name fails at construction, not at query time.
            throw new IllegalArgumentException(e);
        }
        // Only declared fields are mapped, so SmartModel's own inDatabase and empty never become
        // columns. The order of getDeclaredFields is not fixed by the language.
        for (Field field : modelClass.getDeclaredFields()) {
            // Key fields are already in primaryKeys and are skipped so they are not mapped twice.
            if (Modifier.isStatic(field.getModifiers())
                    || Arrays.asList(primaryKeys).contains(field.getName())) {
                continue;
            }
            AColumn column = new AColumn(field);
            if (SmartModel.class.isAssignableFrom(field.getType())) {
                foreignKeys.add(column);
                foreignKeysMap.put(column.getName(), column);
            } else {
                columns.add(column);
            }
        }
        // The table is registered before the select list is built, so a foreign key to its own
        // model finds this table.
        DATABASE_TABLES_CACHE.put(modelClass, this);

        List<String> names = new LinkedList<String>();
        for (AColumn c : this.primaryKeys) {
            names.add(c.getName());
        }
        for (AColumn c : columns) {
            names.add(c.getName());
        }
        for (AColumn c : foreignKeys) {
            // Each foreign key adds one column per referenced key, so the referenced Table has to
            // be registered first.
            names.addAll(c.getForeignColumns());
        }
        // The select order is keys, then plain columns, then foreign key columns; for Book that is
        // id, title, …, stock, author_id.
        columnsForSelect = names.toArray(new String[0]);
    }

    /**
     * The model's primary key values as strings, in key order
     */
    List<String> getPrimaryValuesForWhere(Object model) {

        List<String> values = new LinkedList<String>();
        try {
            for (AColumn key : primaryKeys) {
                // A null key value becomes the string "null". If access fails, the values read so
                // far are returned.
                values.add("" + key.field.get(model));
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * " JOIN joinTable joinAlias ON ..." through this table's foreign key to the joined model or,
     * where it has none, the joined table's foreign key to this model
     */
    String getJoinCondition(String alias, String joinAlias, Table joinTable) {

        // This side is tried first. Authors joined with books find no foreign key on Author, so
        // books' author_id is used the other way round.
        List<String> on = getKeyConditions(alias, joinAlias, joinTable);
        if (on.isEmpty()) {
            on = joinTable.getKeyConditions(joinAlias, alias, this);
        }
        return " JOIN " + joinTable.tableName + " " + joinAlias + " ON "
                + TextUtils.join(" AND ", on);
    }

    /**
     * alias.keyColumn = refAlias.primaryKey for the first foreign key to refTable's model
     */
    private List<String> getKeyConditions(String alias, String refAlias, Table refTable) {

        List<String> on = new LinkedList<String>();
        for (AColumn c : foreignKeys) {
            if (c.field.getType() == refTable.modelClass) {
                int i = 0;
                for (String column : c.getForeignColumns()) {
                    // The i-th foreign column pairs with the i-th referenced key, e.g.
                    // "b.author_id = a.id", because both follow the key order.
                    on.add(alias + "." + column + " = " + refAlias + "."
                            + refTable.primaryKeys.get(i++).getName());
                }
                // Only the first foreign key to that model is used.
                break;
            }
        }
        return on;
    }
}
