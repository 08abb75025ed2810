/*
 * Receives the result of an API call: the parsed data on success, or the ApiResponse on error.
 */
package app.auth;

import app.sync.ApiClient.ApiResponse;

public interface ResponseListener<T> {
    void onError(ApiResponse response);
    void onSuccess(T data);
}
