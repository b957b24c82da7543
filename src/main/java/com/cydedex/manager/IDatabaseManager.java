/*
 * Persistence contract for Book records: insert, update, query all books or those awaiting
 * download, delete by id, drop everything and close connections.
 */
package com.cydedex.manager;

import com.cydedex.dao.Book;

import java.util.List;

public interface IDatabaseManager {
    void insertBook(Book book);

    void updateBook(Book book);

    void dropDatabase();

    List<Book> getBooks();

    List<Book> getBooksToDownload();

    void closeDbConnections();

    boolean deleteBookId(String id);
}
