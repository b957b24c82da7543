/*
 * Gson fills book from the top-level "book" array, and it is null if that key is absent.
 */
package com.cydedex.pojo;

import java.util.List;

/**
 * The books API answer, read by Gson: {"book": [{"volume": 1, "size": "0.52", "url": "..."}]}.
 */
public class BookResponse {
    private List<Book> book;

    public List<Book> getBook() {
        return book;
    }
}
