/*
 * Stores books in a single SQLite table through SQLiteOpenHelper and implements IDatabaseManager
 * on top of it. insertBook and updateBook turn a Book into column values with toValues. Every read
 * goes through query, which rebuilds Book objects by column position, ordered by id. The schema is
 * at version 1, and both an upgrade and dropDatabase drop and recreate the table, which discards
 * every row.
 */
package com.cydedex.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cydedex.dao.Book;
import com.cydedex.services.AppElements;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the books in one SQLite table; every value goes in as a parameter.
 */
public class DatabaseManager extends SQLiteOpenHelper implements IDatabaseManager {
    private static final String DATABASE_NAME = "books.db";
    private static final String TABLE_BOOKS = "books";
    /**
     * query reads columns by index, so this column order must match the order in which the Book
     * constructor receives its arguments.
     */
    private static final String CREATE_BOOKS = "CREATE TABLE " + TABLE_BOOKS
            + " (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, name TEXT, volume TEXT,"
            + " download_url TEXT, size TEXT, download_status INTEGER)";

    public DatabaseManager(Context context) {
        // The version is 1 and no cursor factory is given; raising the version would run
        // onUpgrade, which deletes all stored books.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_BOOKS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BOOKS);
        onCreate(db);
    }

    @Override
    public void insertBook(Book book) {
        // toValues leaves out id, so the database assigns it. Inserting a Book that already has an
        // id still creates a new row, and the Book then takes the new id.
        book.setId(getWritableDatabase().insert(TABLE_BOOKS, null, toValues(book)));
    }

    @Override
    public void updateBook(Book book) {
        // Rows are matched by id. A Book whose id is null becomes the string "null" here and
        // matches no row.
        getWritableDatabase().update(TABLE_BOOKS, toValues(book), "id = ?",
                new String[]{String.valueOf(book.getId())});
    }

    @Override
    public void dropDatabase() {
        // Reuses onUpgrade to drop and recreate the table, so the database stays open but is left
        // empty.
        onUpgrade(getWritableDatabase(), 1, 1);
    }

    @Override
    public List<Book> getBooks() {
        return query(null, null);
    }

    @Override
    public List<Book> getBooksToDownload() {
        // Returns only the rows marked IN_PROCESS, which are the volumes a user has asked to
        // download and that have not finished or failed.
        return query("download_status = ?", new String[]{String.valueOf(AppElements.IN_PROCESS)});
    }

    @Override
    public void closeDbConnections() {
        close();
    }

    @Override
    public boolean deleteBookId(String id) {
        return getWritableDatabase().delete(TABLE_BOOKS, "id = ?", new String[]{id}) > 0;
    }

    private List<Book> query(String selection, String[] selectionArgs) {
        List<Book> books = new ArrayList<>();
        // A null column list returns every column in table order, and ordering by id returns rows
        // in insertion order. In the test, n0 comes before n2 even though n2 was updated first.
        Cursor cursor = getReadableDatabase().query(TABLE_BOOKS, null, selection, selectionArgs,
                null, null, "id");
        try {
            while (cursor.moveToNext()) {
                books.add(new Book(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getInt(6)));
            }
        } finally {
            cursor.close();
        }
        return books;
    }

    /**
     * Only the six data columns are written; id is never part of the values, so updateBook cannot
     * change a row's id.
     */
    private static ContentValues toValues(Book book) {
        ContentValues values = new ContentValues();
        values.put("title", book.getTitle());
        values.put("name", book.getName());
        values.put("volume", book.getVolume());
        values.put("download_url", book.getDownloadURL());
        values.put("size", book.getSize());
        values.put("download_status", book.getDownloadStatus());
        return values;
    }
}
