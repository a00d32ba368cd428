/*
 * Prints three things from the Library fixture: the books priced over 15, the books of Ann, and
 * each title with its author's key read through a cursor. Library.open must run first, because it
 * creates the data and registers both Tables.
 */
package com.jb.smartkit.smartdatabase;

import com.jb.smartkit.smartdatabase.Library.Author;
import com.jb.smartkit.smartdatabase.Library.Book;
import com.jb.smartkit.smartdatabase.database.Query;
import com.jb.smartkit.smartdatabase.database.SmartCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library at work on Robolectric's Android runtime: mvn -B -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {

        Library.open();

        System.out.println("Books over 15:");
        for (Book book : new Query<Book>(Book.class).whereGrater("price", 15).findList()) {
            System.out.println("  " + book.title + " " + book.price);
        }

        Author ann = new Query<Author>(Author.class).whereEqual("name", "Ann").findList().get(0);
        System.out.println("Books of " + ann.name + ":");
        for (Book book : new Query<Book>(Book.class).whereEqual("author", ann).findList()) {
            System.out.println("  " + book.title + " by author " + book.author.id);
        }

        // The cursor selects author_id, the column that stores the author field, and orders the
        // rows Alpha, Beta, Delta, Gamma.
        SmartCursor cursor = new Query<Book>(Book.class).selectOnly("title", "author_id")
                .orderBy("title").findCursor();
        System.out.println("Titles by cursor:");
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            // Delta's author_id is null, so no Author comes back and the line prints none.
            Author author = cursor.getReferenceWithoutData("author");
            System.out.println("  " + cursor.getString("title") + ", author "
                    + (author == null ? "none" : author.id));
        }
        cursor.close();
    }
}
