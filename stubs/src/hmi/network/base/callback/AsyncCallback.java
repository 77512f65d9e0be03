/*
 * Replacement of the maker's network library (hmi.network): the result of an asynchronous call.
 */
package hmi.network.base.callback;

public interface AsyncCallback {

    void onSuccess(Object result);

    void onFailure(Exception e);
}
