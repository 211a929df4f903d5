/*
 * Declares one Retrofit-style POST call whose full URL, header list and body are supplied per
 * call, returning a Call that yields the raw response body.
 */
package com.bytedance.ttgame.module.im.utils;

import com.bytedance.retrofit2.Call;
import com.bytedance.retrofit2.http.Body;
import com.bytedance.retrofit2.http.HeaderList;
import com.bytedance.retrofit2.http.POST;
import com.bytedance.retrofit2.http.Url;

import app.main.HttpHeader;
import app.main.RequestBody;
import app.main.ResponseBody;

import java.util.List;

public interface IMHttpApi {
    @POST
    Call<ResponseBody> doPost(@Url String url, @HeaderList List<HttpHeader> headers,
                              @Body RequestBody requestBody);
}
