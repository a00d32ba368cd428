/*
 * Checks Query against the Library fixture: comparison and pattern filters, references, ordering,
 * grouping, cursors, background finds, joins, subqueries, limits and composite keys. Before each
 * test, setUp builds a fresh database and loads Ann, author 1, whose books are Alpha and Gamma.
 * Results are compared as lists of book ids in the order findList returns them, so both membership
 * and order are checked.
 */
package com.jb.smartkit.smartdatabase;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.jb.smartkit.smartdatabase.Library.Author;
import com.jb.smartkit.smartdatabase.Library.Book;
import com.jb.smartkit.smartdatabase.database.Limit;
import com.jb.smartkit.smartdatabase.database.Query;
import com.jb.smartkit.smartdatabase.database.SmartCursor;
import com.jb.smartkit.smartdatabase.database.SmartModel;
import com.jb.smartkit.smartdatabase.database.Table;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QueryTest {

    private SQLiteDatabase db;
    private Author ann;

    @Before
    public void setUp() {
        db = Library.open();
        ann = new Query<Author>(Author.class).whereEqual("name", "Ann").findList().get(0);
    }

    private static Query<Book> books() {
        return new Query<Book>(Book.class);
    }

    private static List<Integer> ids(List<Book> books) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Book book : books) {
            ids.add(book.id);
        }
        return ids;
    }

    @Test
    public void findListFiltersByComparisonAndReadsEachFieldType() {
        assertEquals(asList(2), ids(books().whereEqual("title", "Beta").findList()));
        assertEquals(asList(1, 3, 4), ids(books().whereNotEqual("title", "Beta").findList()));
        // Of the prices 10, 20, 30 and 40, only 30 and 40 exceed 20, because the comparison is
        // strict.
        assertEquals(asList(3, 4), ids(books().whereGrater("price", 20).findList()));
        assertEquals(asList(1), ids(books().whereLess("price", 20).findList()));
        assertEquals(asList(2, 3, 4), ids(books().whereGraterOrEqual("pages", 200).findList()));
        // The ratings are 4.5, 3.5, 2.5 and 1.5, so at most 2.5 keeps Gamma and Delta.
        assertEquals(asList(3, 4), ids(books().whereLessOrEqual("rating", 2.5).findList()));
        // A Date matches by its milliseconds, since published is stored as an integer; 2000 is
        // Beta's value.
        assertEquals(asList(2), ids(books().whereEqual("published", new Date(2000)).findList()));

        // available true matches Alpha and Gamma, which store 1. Alpha comes first, so each field
        // type is checked against its row.
        Book alpha = books().whereEqual("available", true).findList().get(0);
        assertEquals("Alpha", alpha.title);
        assertEquals(100, alpha.pages);
        assertEquals(1000L, alpha.sold);
        assertEquals(4.5f, alpha.rating, 0);
        assertEquals(10.0, alpha.price, 0);
        assertTrue(alpha.available);
        assertEquals(new Date(1000), alpha.published);
        assertArrayEquals(new byte[]{1}, alpha.cover);
        assertEquals(Integer.valueOf(5), alpha.stock);
        assertTrue(alpha.isInDatabase());
        assertFalse(alpha.isEmpty());

        Book beta = books().whereEqual("available", false).findList().get(0);
        assertFalse(beta.available);
        // Beta stores null for cover and stock, and both come back as null for the array and the
        // Integer.
        assertNull(beta.cover);
        assertNull(beta.stock);
    }

    @Test
    public void patternFilters() {
        // amm occurs only in Gamma, De starts only Delta, and ta ends Beta and Delta.
        assertEquals(asList(3), ids(books().whereLike("title", "amm").findList()));
        assertEquals(asList(4), ids(books().whereStartsLike("title", "De").findList()));
        assertEquals(asList(2, 4), ids(books().whereEndsLike("title", "ta").findList()));
    }

    @Test
    public void referencesComeBackAsKeyOnlyModels() {
        // Alpha's author carries only its key, id 1. Its name stays null, and the model is marked
        // in the database but still empty. Delta's null author_id gives no Author at all.
        List<Book> all = books().findList();
        Author author = all.get(0).author;
        assertEquals(1, author.id);
        assertNull(author.name);
        assertTrue(author.isInDatabase());
        assertTrue(author.isEmpty());
        assertNull(all.get(3).author);

        assertEquals(asList(1, 3), ids(books().whereEqual("author", ann).findList()));
        // Delta's null author_id sorts first, because SQLite puts nulls lowest in ascending order.
        // Then come author 1's books 1 and 3, followed by author 2's book 2.
        assertEquals(asList(4, 1, 3, 2), ids(books().orderBy("author", "id").findList()));
    }

    @Test
    public void sortGroupAndDistinct() {
        assertEquals(asList(4, 3, 2, 1), ids(books().orderBy("rating").findList()));
        // The author_id values 1, 2, 1 and null form three groups, with null as a group of its
        // own.
        assertEquals(3, books().selectOnly("author_id").groupBy("author").findCursor().getCount());
        // The four available values 1, 0, 1 and 0 collapse to two rows.
        assertEquals(2, new Query<Book>(Book.class, true, false).selectOnly("available")
                .findCursor().getCount());
    }

    @Test
    public void smartCursorReadsSelectedColumns() {
        // Columns are read by name. getDate turns the stored milliseconds into a Date, and the
        // author reference is built from author_id; the last row, Delta, yields none.
        SmartCursor cursor = books().selectOnly("id", "title", "price", "published", "author_id")
                .findCursor();
        assertEquals(4, cursor.getCount());
        assertTrue(cursor.moveToFirst());
        assertEquals(1, cursor.getInt("id"));
        assertEquals("Alpha", cursor.getString("title"));
        assertEquals(10.0, cursor.getDouble("price"), 0);
        assertEquals(new Date(1000), cursor.getDate("published"));
        assertEquals(1, cursor.<Author>getReferenceWithoutData("author").id);
        assertTrue(cursor.moveToLast());
        assertEquals(4, cursor.getInt("id"));
        assertNull(cursor.getReferenceWithoutData("author"));
        cursor.close();
    }

    @Test
    public void findInBackgroundCallsBackOnTheMainThread() throws InterruptedException {
        final List<List<Book>> found = new ArrayList<List<Book>>();
        books().whereEqual("author", ann).findInBackground(result -> {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            found.add(result);
        });
        // The result is posted to the main looper, which runs posted tasks only when idled. This
        // loop polls every 10 ms, up to 500 times, until the callback has stored a result.
        for (int i = 0; i < 500 && found.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(asList(1, 3), ids(found.get(0)));
    }

    @Test
    public void toStringGivesSqlWithPlaceholders() {
        // The books table is aliased p1, and the compared value stays a ? placeholder.
        assertEquals("SELECT p1.title FROM books p1 WHERE p1.price > ? ORDER BY p1.title",
                books().selectOnly("title").whereGrater("price", 20).orderBy("title").toString());
    }

    @Test
    public void joinsFilterByTheJoinedTable() {
        // Book's author field references Author, so Ann's books 1 and 3 remain.
        assertEquals(asList(1, 3), ids(books()
                .join(new Query<Author>(Author.class).whereEqual("name", "Ann")).findList()));
        // Author has no field that references Book, so the link comes from Book's author key in
        // the other direction; Beta's author is Bob.
        List<Author> authors = new Query<Author>(Author.class)
                .join(books().whereEqual("title", "Beta")).findList();
        assertEquals(1, authors.size());
        assertEquals("Bob", authors.get(0).name);
    }

    @Test
    public void subqueriesFilterInAndComparisons() {
        Query<Author> annIds = new Query<Author>(Author.class).selectOnly("id")
                .whereEqual("name", "Ann");
        assertEquals(asList(1, 3), ids(books().whereIn("author_id", annIds).findList()));
        // Beta's price, 20, becomes the compared value, which leaves the books priced 30 and 40.
        Query<Book> betaPrice = books().selectOnly("price").whereEqual("title", "Beta");
        assertEquals(asList(3, 4), ids(books().whereGrater("price", betaPrice).findList()));
    }

    @Test
    public void limitPagesRows() {
        // Ordered by id, an offset of 1 skips book 1 before two rows are taken.
        assertEquals(asList(2, 3), ids(books().orderBy("id").limit(new Limit(2, 1)).findList()));
        assertEquals(asList(1, 2), ids(books().orderBy("id").limit(new Limit(2)).findList()));
    }

    @Test
    public void selectOnlyQueryRunsTwice() {
        // The first findCursor must leave the query able to run again with the same result.
        Query<Book> titles = books().selectOnly("title").whereEqual("id", 2);
        titles.findCursor().close();
        SmartCursor cursor = titles.findCursor();
        assertTrue(cursor.moveToFirst());
        assertEquals("Beta", cursor.getString("title"));
        cursor.close();
    }

    @Test
    public void referencesAreSharedOnlyWhenAsked() {
        // author_id at least 1 matches books 1, 2 and 3, because Delta's null fails the
        // comparison.
        List<Book> own = books().whereGraterOrEqual("author", ann).findList();
        assertEquals(asList(1, 2, 1), asList(own.get(0).author.id, own.get(1).author.id,
                own.get(2).author.id));
        // With the second argument true, Ann's two books get the same Author object.
        List<Book> shared = new Query<Book>(Book.class, true).whereEqual("author", ann).findList();
        assertSame(shared.get(0).author, shared.get(1).author);
        // Sharing still keeps different keys apart: Beta's author has id 2.
        List<Book> other =
                new Query<Book>(Book.class, true).whereGraterOrEqual("author", ann).findList();
        assertEquals(2, other.get(1).author.id);
    }

    /**
     * Shelf has no id. Its key is the pair row, room, given in that order when its Table is made.
     */
    public static class Shelf extends SmartModel {
        int room;
        int row;
    }

    public static class Item extends SmartModel {
        int id;
        Shelf shelf;
    }

    @Test
    public void compositeKeysTakeOneColumnEachInKeyOrder() {
        db.execSQL("CREATE TABLE shelves (room INTEGER, row INTEGER)");
        // The columns shelf_row and shelf_room follow Shelf's key order. Item 1 sits on room 1,
        // row 2, and item 2 on room 2, row 1.
        db.execSQL("CREATE TABLE items (id INTEGER, shelf_row INTEGER, shelf_room INTEGER)");
        db.execSQL("INSERT INTO shelves VALUES (?, ?), (?, ?)", new Object[]{1, 2, 2, 1});
        db.execSQL("INSERT INTO items VALUES (?, ?, ?), (?, ?, ?)", new Object[]{1, 2, 1, 2, 1, 2});
        new Table(db, "shelves", Shelf.class, "row", "room");
        new Table(db, "items", Item.class, "id");

        // Room 1 holds the shelf at row 2, so only item 1 matches both key columns.
        Shelf shelf = new Query<Shelf>(Shelf.class).whereEqual("room", 1).findList().get(0);
        List<Item> items = new Query<Item>(Item.class).whereEqual("shelf", shelf).findList();
        assertEquals(1, items.size());
        assertEquals(1, items.get(0).shelf.room);
        assertEquals(2, items.get(0).shelf.row);
        // Room 2, row 1 links through both key columns to item 2.
        assertEquals(2, new Query<Item>(Item.class)
                .join(new Query<Shelf>(Shelf.class).whereEqual("room", 2)).findList().get(0).id);
    }
}
