/*
 * Declares Retrofit calls: one fetches a book by API name and book name as query parameters on a
 * path relative to the base URL, and one fetches any absolute URL as a raw response body.
 */
package com.cydedex.interfaces;

import com.cydedex.pojo.BookResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface ApiInterface {
    @GET("IslamicApps/")
    Call<BookResponse> getBook(
            @Query("ApiName") String apiName,
            @Query("BookName") String bookName);

    // when using a dynamic url
    @GET
    Call<ResponseBody> downloadFileWithDynamicUrlSync(@Url String fileUrl);
}
