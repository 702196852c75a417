/*
 * Callback that receives a response of type T on success, or a message string on failure.
 */
package com.lanmeza.framework.utils.http;

public interface IResponseHandler<T> {
    public void onSuccess(T response) throws Exception;

    public void onFailure(String ex);
}
