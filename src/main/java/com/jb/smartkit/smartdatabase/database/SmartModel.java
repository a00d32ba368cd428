package com.jb.smartkit.smartdatabase.database;

/**
 * Base class of the models mapped by Table; a new model is empty and not in the database.
 */
public abstract class SmartModel {

    private boolean inDatabase;
    /**
     * A new model starts empty and outside the database until these setters say otherwise.
     */
    private boolean empty = true;

    public boolean isInDatabase() {
        return inDatabase;
    }

    public void setInDatabase(boolean inDatabase) {
        this.inDatabase = inDatabase;
    }

    public boolean isEmpty() {
        return empty;
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }
}
