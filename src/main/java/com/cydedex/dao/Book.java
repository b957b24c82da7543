/*
 * Holds one stored volume as a row of DatabaseManager's books table, with one field per column.
 * DatabaseManager builds Book objects from query results and reads them back into column values.
 * Only id and downloadStatus can change after construction.
 */
package com.cydedex.dao;

/**
 * A stored volume. downloadStatus is one of AppElements.NOT_DOWNLOADED, DOWNLOADED or IN_PROCESS.
 */
public class Book {
    /**
     * This is null for a book that has not been stored yet. DatabaseManager.insertBook sets it to
     * the new row id, or to -1 if the insert fails.
     */
    private Long id;
    private String title;
    private String name;
    private String volume;
    private String downloadURL;
    private String size;
    /**
     * This is boxed, so it can be null when a value is written from the object into the table.
     */
    private Integer downloadStatus;

    public Book(Long id, String title, String name, String volume, String downloadURL, String size,
                Integer downloadStatus) {
        this.id = id;
        this.title = title;
        this.name = name;
        this.volume = volume;
        this.downloadURL = downloadURL;
        this.size = size;
        this.downloadStatus = downloadStatus;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public String getVolume() {
        return volume;
    }

    public String getDownloadURL() {
        return downloadURL;
    }

    public String getSize() {
        return size;
    }

    public Integer getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(Integer downloadStatus) {
        this.downloadStatus = downloadStatus;
    }
}
