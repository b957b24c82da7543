/*
 * Callback contract for an asynchronous operation: success with any response object, failure with
 * a message and a class, and progress as a percentage.
 */
package com.cydedex.services;

public interface WebClient {
    <T> void onSuccess(T responseModel);

    void onFailure(String errorMessage, Class nullBody);

    void onProgressUpdate(int percentage);
}
