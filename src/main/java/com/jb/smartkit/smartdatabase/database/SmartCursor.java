/*
 * Reads typed values from one row of an Android Cursor for a Table, finding every column by the
 * name alias + "." + column, so the alias given at construction must match the prefix the query
 * used. Query.findCursor builds it, and Query.loadDataFromCursor reads each row through getObject
 * and getReferenceWithoutData. getObject picks a getter by the field's class, and the "O" getters
 * and the blob, string and date getters turn SQL NULL into null. Foreign keys are rebuilt as model
 * instances that hold only their primary key values. Row movement, closing, counting and observers
 * pass straight to the wrapped Cursor, which the caller must move onto a row before reading and
 * close afterwards.
 */
package com.jb.smartkit.smartdatabase.database;

import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;

import com.jb.smartkit.smartdatabase.utils.LibUtils;

import java.util.Date;
import java.util.List;

public class SmartCursor {

    /**
     * Supplies foreignKeysMap, which resolves a column name to its foreign key description for
     * getReferenceWithoutData and getReference.
     */
    private Table table; //Table of query
    private Cursor data; //Cursor
    /**
     * Prefix for every column lookup: Query passes its own alias, or, for a joined or raw query,
     * the alias with "1" appended, such as "p1", which makes a lookup of "name" ask for "p1.name".
     */
    private String alias; //Table alias
    
    public SmartCursor(Cursor data, Table table, String alias){
        this.data=data;
        this.table=table;
        this.alias=alias;
    }
    
    //Fetch Primary datatypes
    public short getShort(String columnName){
        // getColumnIndexOrThrow throws when no column of that name exists, so a wrong alias fails
        // here rather than reading another column; the plain primitive getters make no NULL check
        // and leave that case to the Cursor.
        int idx=data.getColumnIndexOrThrow(this.alias+"."+columnName);
        return data.getShort(idx);
    }
    public int getInt(String columnName){
        int idx=data.getColumnIndexOrThrow(this.alias+"."+columnName);
        return data.getInt(idx);
    }
    public long getLong(String columnName){
        int idx=data.getColumnIndexOrThrow(this.alias+"."+columnName);
        return data.getLong(idx);
    }
    public float getFloat(String columnName){
        int idx=data.getColumnIndexOrThrow(this.alias+"."+columnName);
        return data.getFloat(idx);
    }
    public double getDouble(String columnName){
        int idx=data.getColumnIndexOrThrow(this.alias+"."+columnName);
        return data.getDouble(idx);
    }
    public boolean getBoolean(String columnName){
        int idx=data.getColumnIndexOrThrow(this.alias+"."+columnName);
        // NULL reads as false, and only a stored 1 is true, so a stored 2 also reads as false.
        if(data.isNull(idx)){
            
            return false;
            
        }else{
            
            return data.getInt(idx)==1;
            
        }
    }
    
    //Fetch Nullable Primary datatypes
    public Short getShortO(String columnName){
        int idx=data.getColumnIndexOrThrow(this.alias+"."+columnName);
        // Checked first so that SQL NULL becomes null instead of a number.
        if(data.isNull(idx)){
            
            return null;
            
        }else{
            
            return data.getShort(idx);
            
        }
    }
    public Integer getIntO(String columnName){
        int idx=data.getColumnIndexOrThrow(this.alias+"."+columnName);
        if(data.isNull(idx)){
            
            return null;
            
        }else{
            
            return data.getInt(idx);
            
        }
    }
    public Long getLongO(String columnName){
        int idx=data.getColumnIndexOrThrow(this.alias+"."+columnName);
        if(data.isNull(idx)){
            
            return null;
            
        }else{
            
            return data.getLong(idx);
            
        }
    }
    public Float getFloatO(String columnName){
        int idx=data.getColumnIndexOrThrow(this.alias+"."+columnName);
        if(data.isNull(idx)){
            
            return null;
            
        }else{
            
            return data.getFloat(idx);
            
        }
    }
    public Double getDoubleO(String columnName){
        int idx=data.getColumnIndexOrThrow(this.alias+"."+columnName);
        if(data.isNull(idx)){
            
            return null;
            
        }else{
            
            return data.getDouble(idx);
            
        }
    }
    public Boolean getBooleanO(String columnName){
        int idx=data.getColumnIndexOrThrow(this.alias+"."+columnName);
        if(data.isNull(idx)){
            
            return null;
            
        }else{
            
            return data.getInt(idx)==1;
            
        }
    }
    
    //Fetch blob
    public byte[] getBlob(String columnName){
        int idx=data.getColumnIndexOrThrow(this.alias+"."+columnName);
        if(data.isNull(idx)){
            
            return null;
            
        }else{
            
            return data.getBlob(idx);
            
        }
    }
    
    //Fetch String
    public String getString(String columnName){
        int idx=data.getColumnIndexOrThrow(this.alias+"."+columnName);
        if(data.isNull(idx)){
            
            return null;
            
        }else{
            
            return data.getString(idx);
            
        }
    }
    
    //Fetch Date
    public Date getDate(String columnName){
        int idx=data.getColumnIndexOrThrow(this.alias+"."+columnName);
        if(data.isNull(idx)){
            
            return null;
            
        }else{
            
            // Dates are held as milliseconds, the same form Query binds a Date in when building a
            // where clause.
            return new Date(data.getLong(idx));
            
        }
    }
    
    //Fetch Models
    /**
     * Create and return object of the Model type without data of the object
     * @param columnName
     * @return
     */
    public <T extends SmartModel> T getReferenceWithoutData(String columnName){
        
        // Returns null when the name is not a foreign key of this table.
        AColumn c=table.foreignKeysMap.get(columnName);
        if(c==null){
            
            return null;
            
        }
        return getReferenceWithoutData(c);
        
    }
    
    @SuppressWarnings("unchecked")
    protected <T extends SmartModel> T getReferenceWithoutData(AColumn c){
        
        // The referenced model's table gives the types of the foreign key columns, matched by
        // position to the column names read below.
        Table instanceTable=Table.DATABASE_TABLES_CACHE.get(c.field.getType());
        
        List<Class<?>> foreignColumnsTypes=c.getForeignColumnsTypes(instanceTable);
        List<String> foreignColumns=c.getForeignColumns();
        
        Object[] prims=new Object[foreignColumns.size()];
        
        int i=0;
        for(String column: foreignColumns){
            
            Class<?> columnType=foreignColumnsTypes.get(i++);
            
            // Each part of the key is read with getObject, using the referenced primary key's
            // type.
            Object fk=this.getObject(column,columnType);
            
            // If any part of the key is NULL, the whole reference is null: with a two-column key
            // reading 5 and NULL, no instance is made.
            if(fk==null){
                
                return null;
                
            }
            // i was already incremented when the type was taken, so i-1 is this column's slot.
            prims[i-1]=fk;
            
        }
        // Only the primary key fields of the new instance are set; every other field keeps what
        // instance creation gave it.
        T instance=(T) LibUtils.createInstanceOf(c.field.getType());
        i=0;
        // Relies on primaryKeys being in the same order as the foreign columns, since prims was
        // filled by position.
        for(AColumn prim:instanceTable.primaryKeys){
            prim.field.setAccessible(true);
            try {
                
                prim.field.set(instance, prims[i++]);
                
            } catch (IllegalAccessException e) {
                
                e.printStackTrace();
                return null;
                
            }
        }
        // Marked as stored, so the instance counts as an existing row even though its data is not
        // loaded.
        instance.setInDatabase(true);
        return instance;
        
    }
    
    @SuppressWarnings("unused")
    private <T extends SmartModel> T getReferenceWithContent(String columnName)throws SmartException{
        
        return getReference(columnName,true);
        
    }
    
    @SuppressWarnings("unused")
    private <T extends SmartModel> T getReferenceWithoutContent(String columnName)throws SmartException{
        
        return getReference(columnName,false);
        
    }
    
    @SuppressWarnings("unchecked")
    private <T extends SmartModel> T getReference(String columnName, boolean withContent)throws  SmartException{
        
        AColumn c=table.foreignKeysMap.get(columnName);
        if(c==null){
            
            return null;
            
        }
        
        List<Class<?>> foreignColumnsTypes=c.getForeignColumnsTypes(Table.DATABASE_TABLES_CACHE.get(c.field.getType()));
        List<String> foreignColumns=c.getForeignColumns();
        
        // Key values are collected as in getReferenceWithoutData, then handed with withContent to
        // c.fetchReference, which builds the model.
        Object[] args=new Object[foreignColumns.size()];
        
        int i=0;
        for(String column: foreignColumns){
            
            Class<?> columnType=foreignColumnsTypes.get(i++);
            
            Object fk=this.getObject(column,columnType);
            
            if(fk==null){
                
                return null;
                
            }
            args[i-1]=fk;
            
        }
        // Any failure from fetchReference is wrapped in a SmartException.
        try{
            return(T) c.fetchReference(args,withContent);
        }catch(Exception e){
            throw new SmartException(e);
        }
        
    }
    
    //Fetch Generic data
    /**
     *
     * Allow fetc data in generic way by its class
     * @param name
     * @param type
     * @return
     */
    public Object getObject(String name, Class<?> type){
        
        // Primitive and wrapper types share the nullable getters, so a NULL column yields null for
        // either, and the result is boxed.
        if(type==int.class || type==Integer.class){
            
            return this.getIntO(name);
            
        }else if(type==short.class || type==Short.class){
            
            return this.getShortO(name);
            
        }else if(type==long.class || type==Long.class){
            
            return this.getLongO(name);
            
        }else if(type==float.class || type==Float.class){
            
            return this.getFloatO(name);
            
        }else if(type==double.class || type==Double.class){
            
            return this.getDoubleO(name);
            
        }else if(type==String.class){
            
            return this.getString(name);
            
        }else if(type==Byte[].class || type==byte[].class){
            
            return this.getBlob(name);
            
        }else if(type==boolean.class || type==Boolean.class){
            
            return this.getBooleanO(name);
            
        }else if(type==Date.class){
            
            return this.getDate(name);
            
        }else{
            
            // Any other class, model types included, ends the read with a RuntimeException;
            // foreign keys are read through getReferenceWithoutData instead.
            throw new RuntimeException("Not supported column type");
            
        }
    }
    
    //Make moving around data
    public boolean moveToNext(){
        // Query.findList calls moveToFirst, then moveToNext until isAfterLast, reading one model
        // per row.
        return data.moveToNext();
    }
    public boolean isAfterLast(){
        return data.isAfterLast();
    }
    public boolean moveToFirst(){
        return data.moveToFirst();
    }
    public boolean moveToLast(){
        return data.moveToLast();
    }
    public boolean move(int offset){
        return data.move(offset);
    }
    public boolean moveToPosition(int position){
        return data.moveToPosition(position);
    }
    public boolean moveToPrevious(){
        return data.moveToPrevious();
    }
    public boolean isFirst(){
        return data.isFirst();
    }
    public boolean isLast(){
        return data.isLast();
    }
    public boolean isBeforeFirst(){
        return data.isBeforeFirst();
    }
    public int getColumnCount(){
        return data.getColumnCount();
    }
    
    //Close cursor
    public void close(){
        // Closes the wrapped Cursor; Query.findList and Query.fetch do this once reading is done.
        data.close();
    }
    public boolean isClosed(){
        return data.isClosed();
    }
    
    //Return number of items
    public int getCount(){
        return data.getCount();
    }
    
    //Observer opration
    public void registerContentObserver(ContentObserver observer){
        data.registerContentObserver(observer);
    }
    public void unregisterContentObserver(ContentObserver observer){
        data.unregisterContentObserver(observer);
    }
    public void registerDataSetObserver(DataSetObserver observer){
        data.registerDataSetObserver(observer);
    }
    public void unregisterDataSetObserver(DataSetObserver observer){
        data.unregisterDataSetObserver(observer);
    }

}
