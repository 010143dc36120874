/*
 * Reports a request's outcome: the parsed body on success, or an error message.
 */
package org.valrovia.jdbc.unitTest;

public interface CallBack<T> {
    void onSuccess(T response);
    void onError(String error);
}
