/*
 * Gson fills these fields from one entry of the API's book list; there are no setters.
 */
package com.cydedex.pojo;

/**
 * One volume as the books API sends it; size is in MB.
 */
public class Book {
    private String url;
    private int volume;
    private String size;

    public String getUrl() {
        return url;
    }

    public int getVolume() {
        return volume;
    }

    public String getSize() {
        return size;
    }
}
