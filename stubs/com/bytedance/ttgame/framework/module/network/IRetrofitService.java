// Stand-in for the host SDK's network service that hands out Retrofit instances.
package com.bytedance.ttgame.framework.module.network;

import com.bytedance.retrofit2.Retrofit;
import com.bytedance.ttgame.framework.module.spi.IService;

public interface IRetrofitService extends IService {
    Retrofit createNewRetrofit(String baseUrl);
}
