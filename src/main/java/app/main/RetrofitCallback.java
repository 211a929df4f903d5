package app.main;

import com.bytedance.retrofit2.Call;

/** Callback of Call.enqueue; the stand-in calls onResponse or onFailure on a background thread. */
public interface RetrofitCallback<T> {
    void onSuccess(Call<T> call, RetrofitResponse<T> result);

    void onError(RetrofitError error);

    void onResponse(Call<T> call, RetrofitResponse<T> response);

    /**
     * Runs off the main thread, like onResponse, so post any view work.
     */
    void onFailure(Call<T> call, Throwable t);
}
