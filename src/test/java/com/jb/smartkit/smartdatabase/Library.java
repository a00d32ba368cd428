/*
 * Builds the shared fixture: a fresh in-memory SQLite database holding two authors and four books,
 * with a Table registered for each model. Each call makes a new database and registers both Tables
 * again, which replaces the earlier cache entries for the two classes.
 */
package com.jb.smartkit.smartdatabase;

import android.database.sqlite.SQLiteDatabase;

import com.jb.smartkit.smartdatabase.database.SmartModel;
import com.jb.smartkit.smartdatabase.database.Table;

import java.util.Date;

/**
 * Data of the tests and the example: authors and their books in an in-memory database, with
 * their Tables registered.
 */
public class Library {

    public static class Author extends SmartModel {
        int id;
        String name;
    }

    public static class Book extends SmartModel {
        int id;
        String title;
        short pages;
        long sold;
        float rating;
        double price;
        boolean available;
        Date published;
        byte[] cover;
        Integer stock;
        Author author;
    }

    public static SQLiteDatabase open() {

        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE authors (id INTEGER PRIMARY KEY, name TEXT)");
        // The columns follow Book's field order. The author field is stored in author_id, the
        // field name joined to Author's key id.
        db.execSQL("CREATE TABLE books (id INTEGER PRIMARY KEY, title TEXT, pages INTEGER,"
                + " sold INTEGER, rating REAL, price REAL, available INTEGER, published INTEGER,"
                + " cover BLOB, stock INTEGER, author_id INTEGER REFERENCES authors (id))");
        String author = "INSERT INTO authors VALUES (?, ?)";
        db.execSQL(author, new Object[]{1, "Ann"});
        db.execSQL(author, new Object[]{2, "Bob"});
        String book = "INSERT INTO books VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // published holds milliseconds and available holds 1 or 0. Beta has no cover or stock, and
        // Delta has no author.
        db.execSQL(book, new Object[]{1, "Alpha", 100, 1000, 4.5, 10, 1, 1000, new byte[]{1}, 5, 1});
        db.execSQL(book, new Object[]{2, "Beta", 200, 2000, 3.5, 20, 0, 2000, null, null, 2});
        db.execSQL(book, new Object[]{3, "Gamma", 300, 3000, 2.5, 30, 1, 3000, new byte[]{3}, 7, 1});
        db.execSQL(book, new Object[]{4, "Delta", 400, 4000, 1.5, 40, 0, 4000, null, 9, null});

        // Authors must be registered first, because mapping Book's author field looks up Author's
        // keys in the shared cache.
        new Table(db, "authors", Author.class, "id");
        new Table(db, "books", Book.class, "id");
        return db;
    }
}
