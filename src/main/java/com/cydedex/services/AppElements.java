/*
 * Shared constants: preference keys, the polling delay, the storage folder and file extension, and
 * download status codes, plus a few static values that can be reassigned at runtime.
 */
package com.cydedex.services;

public class AppElements {

    // connectivity parameters
    public static final String BASE_URL = "http://books-api.example/";
    public static final String API_GET_BOOK = "getBook";
    public static String IS_DOWNLOAD_PROCESS = "download_in_process";
    public static String IS_DOWNLOAD_REQUESTED = "download_requested";
    /**
     * Milliseconds, as used by Handler.sendMessageDelayed in DownloadService, so each poll waits 5
     * seconds.
     */
    public static final long TIME_DELAY = 5000;
    public static final String IS_FIRST = "is_first_time";
    public static final String IS_INITIAL = "is_initial";

    // storage parameters
    public static final String SKYELECTRIC_DIRECTORY = "/IslamicBooks/";
    public static final String PDF_EXTENSION = ".pdf";
    public static final String BOOK_TITLE = "Mishkat Shareef";


    /**
     * Download status values stored on a Book; DownloadService writes DOWNLOADED on success and
     * NOT_DOWNLOADED on failure.
     */
    public static final int NOT_DOWNLOADED = 0;
    public static final int DOWNLOADED = 1;
    public static final int IN_PROCESS = 2;
    public static String ITEM_ID_STRING = "com.cydedex";
    public static int REQUEST_PASSPORT_PURCHASE = 9999;
    public static String APP_PURCHASED = "APP_PURCHASED";
    public static boolean shouldShowAtResume = false;
    public static boolean isFirstTime = true;
}
