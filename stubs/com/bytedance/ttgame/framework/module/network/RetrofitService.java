// Stand-in for the host SDK's network service implementation; the host registers it.
package com.bytedance.ttgame.framework.module.network;

import com.bytedance.retrofit2.Retrofit;

public class RetrofitService implements IRetrofitService {
    /** The base url goes unused: each call's @Url gives the whole address. */
    @Override
    public Retrofit createNewRetrofit(String baseUrl) {
        return new Retrofit();
    }
}
