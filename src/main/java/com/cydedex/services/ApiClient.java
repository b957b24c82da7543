/*
 * Builds a new Retrofit instance on every call, based at AppElements.BASE_URL, with Gson turning
 * JSON bodies into objects.
 */
package com.cydedex.services;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    public static Retrofit getClient() {
        return new Retrofit.Builder()
                .baseUrl(AppElements.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
