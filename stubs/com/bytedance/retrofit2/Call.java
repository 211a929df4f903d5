// Stand-in for the Retrofit library's asynchronous call.
package com.bytedance.retrofit2;

import app.main.RetrofitCallback;

/**
 * Only enqueue here; Retrofit's Call also has execute and cancel.
 */
public interface Call<T> {
    /** Runs the request off the calling thread; the callback is called on that background thread. */
    void enqueue(RetrofitCallback<T> callback);
}
